/*
 * Shows the home screen: a pull-to-refresh list of recommended activities under a header that
 * holds an auto-scrolling ad carousel with page dots. onActivityCreated wires the listeners and
 * shows cached activities at once. It then requests fresh ads and activities; each reply is saved
 * through LocalDataStore and read back before it is displayed. The carousel loop is a handler
 * message that posts AutoScrollTask 5000 ms later. That task advances the page and sends another
 * message, and onDestroy removes the pending task. The ads, pageViews and dots fields are rebuilt
 * together in populateGuide and must stay the same length, because the page listener, the
 * adapter's clicks and the scroll task index into them by page position. The host must be a
 * BeeMainActivity.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melvetro.huangqiu.dawm.AboutMineActivity;
import com.melvetro.huangqiu.dawm.ActivityDetailActivity;
import com.melvetro.huangqiu.dawm.ActivityListActivity;
import com.melvetro.huangqiu.dawm.ActivityMessageActivity;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.OrganizationDetailActivity;
import com.melvetro.huangqiu.dawm.OrganizationListActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.VoiceHelpActivity;
import com.melvetro.huangqiu.dawm.adapter.ActivityAdapter;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.ActivityModel;
import com.melvetro.huangqiu.dawm.model.AdsModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.LocalDataStore;
import com.melvetro.huangqiu.widget.ActivityListView;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the anonymous Handler below, which holds a reference to this
 * fragment.
 */
@SuppressLint("HandlerLeak")
public final class HomeFragment extends Fragment {
	private ActivityListView listView = null;
	private ActivityAdapter listAdapter = null;
	/**
	 * Backing list of the adapter, replaced wholesale after each successful load; item clicks
	 * index it with position - 1.
	 */
	private List<ActivityModel> activities = null;
	private RequestQueue requestQueue;
	private ProgressBar progressBar = null;

	View headView = null;
	private LinearLayout dotLayout;
	/**
	 * One dot per ad, rebuilt in populateGuide; its length is the page count used when the scroll
	 * task wraps around.
	 */
	private ImageView[] dots;
	/**
	 * Index of the page shown now; written by both PageChangeListener and AutoScrollTask.
	 */
	private int currentPage;
	private ViewPager guidePager;
	private ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Ads in page order; a page click reads the entry at its position.
	 */
	List<AdsModel> ads = null;
	private AutoScrollTask autoScrollTask = new AutoScrollTask();
	
	private RelativeLayout titleLeftLayout = null;
	private ImageView titleLeftIcon = null;

	/**
	 * Each message posts the scroll task 5000 ms later. AutoScrollTask.run sends a new message, so
	 * the two form a repeating five-second cycle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// schedules the next guide page switch
			handler.postDelayed(autoScrollTask, 5000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_layout, container, false);
		listView = (ActivityListView) view.findViewById(R.id.activityListView);
		// Refresh is on and load-more is off: the whole list arrives in one request.
		listView.setCanRefresh(true);
		listView.setCanLoadMore(false);
		listView.setAutoLoadMore(false);

		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		
		titleLeftLayout = (RelativeLayout) view.findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ClickUtil.isFastDoubleClick()) {
					return;
				}
				// Voice help needs a logged-in user; otherwise a top toast is shown for 2000 ms.
				if (!ChatDao.hasLoginUser()) {
					CustomToast.makeTextOnTop(HomeFragment.this.getActivity(), "请先登录", 2000).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass((BeeMainActivity) HomeFragment.this.getActivity(), VoiceHelpActivity.class);
				startActivity(intent);
			}
		});
		
		titleLeftIcon = (ImageView) view.findViewById(R.id.titleLeftButtonChild);
		titleLeftIcon.setImageResource(R.drawable.icon_urgency);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		requestQueue = ((BeeMainActivity) this.getActivity()).getRequestQueue();
		
		// Without a header the carousel is skipped entirely and the auto-scroll cycle never
		// starts.
		headView = listView.getHeadView();
		if (headView != null) {
			guidePager = (ViewPager) headView.findViewById(R.id.guidePages);
			dotLayout = (LinearLayout) headView.findViewById(R.id.viewGroup);
			guidePager.setOnPageChangeListener(new PageChangeListener());
			populateGuide();
			// Starts the cycle; the first automatic page change comes about 5 s later.
			handler.sendEmptyMessage(0);
		}

		listView.setOnMenuListner(new ActivityListView.ActivityMenuListner() {
			public void onMenuClicked(int tag) {
				// Only tags 11, 22, 33 and 44 open a screen; any other tag is ignored.
				switch (tag) {
				case 11:
					Intent intent = new Intent();
					intent.setClass((BeeMainActivity) HomeFragment.this.getActivity(), ActivityListActivity.class);
					startActivity(intent);
					break;
				case 22:
					Intent intent1 = new Intent();
					intent1.setClass((BeeMainActivity) HomeFragment.this.getActivity(), OrganizationListActivity.class);
					startActivity(intent1);
					break;
				case 33:
					Intent intent2 = new Intent();
					intent2.setClass((BeeMainActivity) HomeFragment.this.getActivity(), ActivityMessageActivity.class);
					startActivity(intent2);
					break;
				case 44:
					Intent intent3 = new Intent();
					intent3.setClass((BeeMainActivity) HomeFragment.this.getActivity(), AboutMineActivity.class);
					startActivity(intent3);
					break;
				default:
					break;
				}
			}
		});

		listView.setOnRefreshListener(new ActivityListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadActivities();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				if (position != 0) {
					Intent detailIntent = new Intent();
					// Shifts past the header row: clicked position 1 opens activities.get(0).
					detailIntent.putExtra("aid", activities.get(position - 1).getAid());
					detailIntent.putExtra("from", 0);
					detailIntent.setClass((BeeMainActivity) HomeFragment.this.getActivity(), ActivityDetailActivity.class);
					startActivity(detailIntent);
				}
			}
		});

		activities = new ArrayList<ActivityModel>();
		// The empty list is replaced at once by the cached one, so the screen shows stored data
		// before the network replies.
		activities = LocalDataStore.loadRecommendActivities();
		listAdapter = new ActivityAdapter((BeeMainActivity) this.getActivity(), activities);
		listView.setAdapter(listAdapter);

		try {
			JSONObject jsonObject = new JSONObject();
			String city = DawmApplication.getInstance().getCity();
			jsonObject.put("city", city);
			com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/getActivityAdvert.do", jsonObject, new com.melvetro.network.netroid.Listener() {
				@Override
				public void onSuccess(Object response) {
					JSONObject result = (JSONObject) response;
					if (result != null) {
						// The carousel is rebuilt only when "res" is 0, the ads were saved, and
						// the fragment is still attached with a header.
						if (result.optInt("res") == 0 && LocalDataStore.saveAds(result)) {
							if (headView != null && getActivity() != null) {
								populateGuide();
							}
						}
					}
				}
			});
			request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1f));
			request.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Fetches activities on every creation, in addition to each pull-to-refresh.
		loadActivities();
	}

	/**
	 * Rebuilds the carousel from stored ads, or from the defaults when none are stored. A fresh
	 * adapter and fresh dots replace the old ones on every call.
	 */
	final void populateGuide() {
		dotLayout.removeAllViews();
		ads = new ArrayList<AdsModel>();
		pageViews = new ArrayList<View>();
		ads = LocalDataStore.loadAds();
		if (ads == null || ads.size() == 0) {
			ads = LocalDataStore.defaultAds();
		}
		// This single size drives both the page count and the dot count, which keeps them equal.
		final int size = ads.size();
		for (int i = 0; i < size; ++i) {
			ImageView view = new ImageView((BeeMainActivity) this.getActivity());
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoader.getInstance().displayImage(ads.get(i).getImg(), view, DawmApplication.getInstance().createAdOptions());
			pageViews.add(view);
		}

		guidePager.setAdapter(new GuidePagerAdapter(pageViews));
		dots = new ImageView[size];
		for (int i = 0; i < size; i++) {
			ImageView view = new ImageView(this.getActivity());
			// Each dot is 20 by 20 px with 5 px of horizontal padding; only the first starts
			// focused.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(20, 20);
			view.setLayoutParams(params);
			view.setPadding(5, 0, 5, 0);
			
			dots[i] = view;
			if (i == 0) {
				dots[i].setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
			} else {
				dots[i].setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
			}
			dotLayout.addView(dots[i]);
		}
	}

	/**
	 * Shows the progress bar and requests activities for the current city. Both outcomes hide the
	 * bar and end the refresh. On success the reply is saved and then read back through
	 * LocalDataStore, so the list gets the same data that the cache path would give.
	 */
	private void loadActivities() {
		progressBar.setVisibility(View.VISIBLE);
		
		final JSONObject jsonObject = new JSONObject();
		String city = DawmApplication.getInstance().getCity();
		try {
			// A failure here is only logged, and the request is still sent.
			jsonObject.put("city", city);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/recommendActivity.do", jsonObject, new com.melvetro.network.netroid.Listener() {
			@Override
			public void onSuccess(Object response) {
				final JSONObject result = (JSONObject) response;
				progressBar.setVisibility(View.GONE);
				listView.onRefreshComplete();
				try {
					// Any "res" other than "0" leaves the current list unchanged.
					if ("0".equals(result.getString("res"))) {
						LocalDataStore.saveRecommendActivities(result);
						activities = LocalDataStore.loadRecommendActivities();
						listAdapter.setItems(activities);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(com.melvetro.network.netroid.NetroidError error) {
				progressBar.setVisibility(View.GONE);
				listView.onRefreshComplete();
			}
		});
		request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1f));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
	}

	final class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Keeps currentPage in step with manual swipes, so auto-scroll continues from the page
			// the user left.
			currentPage = position;
			for (int i = 0; i < dots.length; i++) {
				if (position == i) {
					dots[i].setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				} else {
					dots[i].setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	public final class GuidePagerAdapter extends PagerAdapter {
		private List<View> pages;

		public GuidePagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Page views are reused, and the click listener is reattached each time a page is
			// instantiated; the captured position selects the ad.
			View view = pages.get(position);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdsModel ad = ads.get(position);
					if (ad.getType() == null || "".equals(ad.getType())) {
						return;
					}
					if ("0".equals(ad.getType())) { // 外部连接
						String url = ad.getLink();
						if (url != null && !url.equals("")) {
							Uri uri = Uri.parse(url);
							Intent urlintent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(urlintent);
						}
					} else if ("1".equals(ad.getType())) { // 活动
						Intent detailIntent = new Intent();
						detailIntent.putExtra("aid", ad.getLink());
						detailIntent.setClass((BeeMainActivity) HomeFragment.this.getActivity(), ActivityDetailActivity.class);
						startActivity(detailIntent);
					} else if ("2".equals(ad.getType())) { // 机构
						Intent detailIntent = new Intent();
						detailIntent.putExtra("oid", ad.getLink());
						detailIntent.setClass((BeeMainActivity) HomeFragment.this.getActivity(), OrganizationDetailActivity.class);
						startActivity(detailIntent);
					}
				}
			});
			// The page is added at index 0, and the same View is returned as the page key.
			container.addView(view, 0);
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page key is the View itself, so an identity comparison is enough.
			return arg0 == arg1;
		}
	}
	
	private final class AutoScrollTask implements Runnable {
		@Override
		public void run() {
			// With 3 dots and currentPage 2, the next page is (2 + 1) % 3 = 0, which wraps to the
			// first page. The pager's page-selected callback then updates the dots.
			currentPage = (currentPage + 1) % dots.length;
			guidePager.setCurrentItem(currentPage);
			// Queues the next round of the cycle through the handler.
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Updates the unread-message badge each time the fragment returns to the foreground.
		refreshMessageTip();
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			// Drops the pending scroll task so the cycle does not touch views after the fragment
			// is destroyed.
			handler.removeCallbacks(autoScrollTask);
		}
		super.onDestroy();
	}
	
	public void refreshMessageTip() {
		// Counts unread messages for the logged-in account; a count above 0 is shown as a number,
		// otherwise the badge is hidden.
		int count = LocalDataStore.countUnreadMessages(ChatDao.getLoginAccount());
		if (count > 0) {
			listView.setMsgTip(String.valueOf(count));
		} else {
			listView.hideMsgTip();
		}
	}
}
