/*
 * Shows the list of on-site posts for one event, whose id arrives as the "aid" extra, and lets the
 * signed-in user add a post or delete their own. onCreate wires the title bar, pull-to-refresh and
 * long-press handlers, then calls loadSites once with initialLoad set; later pulls call it again
 * with the flag cleared. The shared sites list and its adapter are replaced wholesale on each
 * successful load, trimmed in place by deleteSite, and prepended to in onActivityResult when the
 * edit screen returns a new post. The initialLoad flag tells the request callbacks whether to
 * close the pull gesture or to swap the loading overlay for the list.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.ActivitySiteAdapter;
import com.melvetro.huangqiu.dawm.model.ActivitySiteModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySiteActivity extends BaseActivity {
	
	private RelativeLayout leftButton = null;
	
	private TextView titleView = null;
	
	private RelativeLayout rightButton = null;
	
	private ImageView rightButtonIcon = null;
	
	private RelativeLayout loadingLayout = null;
	
	private List<ActivitySiteModel> sites = null;
	
	private ActivitySiteAdapter adapter = null;
	
	private PullToRefreshLayout refreshLayout = null;
	
	private PullableListView listView = null;
	
	/**
	 * Read by the loadSites callbacks: true means the first load behind the loading overlay, false
	 * means a user pull that must be closed with refreshFinish.
	 */
	private boolean initialLoad = true;
	
	/**
	 * Event id sent with every list and delete request and passed on to the edit screen.
	 */
	private String activityId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_list_layout);
		
		Intent extra = getIntent();
		activityId = extra.getStringExtra("aid");
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("活动现场");
		
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		rightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
		rightButtonIcon = (ImageView) findViewById(R.id.titleRightButtonChild);
		rightButtonIcon.setImageResource(R.drawable.icon_edit);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an event id the edit screen has nothing to post to, so the tap is
				// ignored.
				if (activityId == null || activityId.trim().equals("")) {
					return;
				}
				
				if (ClickUtil.isFastDoubleClick()) {
					return;
				}
				
				if (!ChatDao.hasLoginUser()) {
					CustomToast.makeTextOnTop(ActivitySiteActivity.this, "请先登录", 2000).show();
					return;
				}
				
				Intent newIntent = new Intent();
				newIntent.setClass(ActivitySiteActivity.this, EditActivitySiteActivity.class);
				newIntent.putExtra("aid", activityId);
				// Request code 0 is what onActivityResult checks to pick up the newly posted
				// entry.
				startActivityForResult(newIntent, 0);
			}
		});
		
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Every early return still calls refreshFinish so the pull header does not stay
				// open; no network reports FAIL, while a too-quick repeat closes as SUCCEED
				// without reloading.
				if (!ClickUtil.isNetworkAvailable(ActivitySiteActivity.this)) {
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
					return;
				} else if (ClickUtil.isFastDoubleClick()) {
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					return;
				}
				
				try {
					JSONObject params = new JSONObject();
					// Cleared before the request so its callbacks finish the pull gesture instead
					// of touching the loading overlay.
					initialLoad = false;
					params.put("aid", activityId);
					
					loadSites(params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
						
			}
		});
		
		listView = (PullableListView) findViewById(R.id.content_view);
		listView.setCanLoadMore(false);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Only an entry whose account equals a non-blank logged-in account can be deleted;
				// long presses on other entries are still consumed by returning true.
				if (ChatDao.getLoginAccount() != null && !ChatDao.getLoginAccount().trim().equals("") 
						&& ChatDao.getLoginAccount().equals(sites.get(position).getAccount())) {
					confirmDelete(position);
    			}
				return true;
			}
		});
		
		// setEmptyView shows this view in place of the list while it has no adapter or an empty
		// one, for example before the first load succeeds.
		View emptyView = LayoutInflater.from(ActivitySiteActivity.this).inflate(R.layout.empty_data_layout, null);
		addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyText);
		emptyText.setText("活动现场暂时无数据");
		
		listView.setEmptyView(emptyView);
		
		// The overlay stays up until a loadSites callback hides it and shows the refresh layout.
		loadingLayout.setVisibility(View.VISIBLE);
		
		JSONObject params = new JSONObject();
		
		try {
			initialLoad = true;
			params.put("aid", activityId);
			
			loadSites(params);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected final void confirmDelete(final int position) {
		// The entry is looked up by position only when the right-hand button is confirmed;
		// cancelling or touching outside just closes the dialog.
		TwoButtonDialog dialog = new TwoButtonDialog(
				ActivitySiteActivity.this,
				R.style.dialog, "温馨提示", "确定要删除吗？",
				112);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {
			@Override
			public void onRightClicked() {
				deleteSite(sites.get(position));
			}
		});
		dialog.show();
	}
	
	protected final void deleteSite(ActivitySiteModel model) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", model.getId());
			params.put("aid", activityId);
			
			// The request has no listener, so the local list is updated right after queuing,
			// without waiting for the server's answer.
			JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/activitySiteDelete.do", params, null);
			// 5000 ms timeout, no retries and a backoff multiplier of 1.0, the same policy as the
			// list request.
			request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
			request.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(request);
			
			int size = sites.size();
			// Matches by id rather than by object, removes only the first match and hands the
			// shortened list back to the adapter; if no id matches, nothing changes.
			for (int i = 0; i < size; i++) {
				ActivitySiteModel nth = sites.get(i);
				if (model.getId().equals(nth.getId())) {
					sites.remove(i);
					adapter.setSites(sites);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public final void loadSites(JSONObject params) {
		JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/activitySiteList.do", params, new Listener() {
			@SuppressWarnings("unused")
			@Override
			public void onSuccess(Object jsonres) {
				JSONObject response = (JSONObject) jsonres;
				
				// For the first load the edit button appears only here, so a failed or cancelled
				// first load leaves it hidden.
				if (!initialLoad) {
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				} else {
					rightButton.setVisibility(View.VISIBLE);
				}
				
				try {
					// Any other "res" value keeps the current list; the overlay is still hidden
					// further down.
					if ("0".equals(response.getString("res"))) {
						List<ActivitySiteModel> loaded = new ArrayList<ActivitySiteModel>();
						JSONArray array = response.getJSONArray("site");
						int length = array.length();
						for (int i = 0; i < length; i++) {
							JSONObject nth = array.getJSONObject(i);
							ActivitySiteModel model = new ActivitySiteModel();
							model.setId(nth.optString("id"));
							model.setAccount(nth.optString("acc"));
							model.setAvatar(nth.optString("avatar"));
							model.setContent(nth.optString("content"));
							model.setName(nth.optString("name"));
							model.setTime(nth.optString("time"));
							
							List<String> pictures = new ArrayList<String>();
							// The comma-separated "pictures" value becomes one list entry per
							// name, e.g. "a.jpg,b.jpg" gives two entries.
							String[] pictureNames = nth.optString("pictures").split(",");
							for (String pic : pictureNames) {
								pictures.add(pic);
							}
							model.setPictures(pictures);
							
							loaded.add(model);
						}
						
						// A fresh list and adapter replace the old ones, so entries added or
						// removed locally are overwritten by the server's copy.
						sites = loaded;
						adapter = new ActivitySiteAdapter(ActivitySiteActivity.this, sites);
						listView.setAdapter(adapter);
						
						loadingLayout.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs after success, a non-zero "res" and a parse error alike, so the overlay
				// never stays up once a response arrives.
				loadingLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onError(NetroidError error) {
				// Same split as onSuccess: a pull is closed as FAIL, while the first load just
				// drops the overlay and shows whatever the list held.
				if (!initialLoad) {
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				} else {
					loadingLayout.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onCancel() {
				if (!initialLoad) {
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				} else {
					loadingLayout.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		// 5000 ms timeout and no retries, as for deletion.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes directly and returns false instead of handing the key to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the request queue used by loadSites and deleteSite before the superclass teardown.
		requestQueue.stop();
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 comes from the edit button; only a RESULT_OK return carries a new post, using the
		// same keys as the list response.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				ActivitySiteModel model = new ActivitySiteModel();
				model.setId(data.getStringExtra("id"));
				model.setAccount(data.getStringExtra("acc"));
				model.setAvatar(data.getStringExtra("avatar"));
				model.setContent(data.getStringExtra("content"));
				model.setName(data.getStringExtra("name"));
				model.setTime(data.getStringExtra("time"));
				
				List<String> pictures = new ArrayList<String>();
				String[] pictureNames = data.getStringExtra("pictures").split(",");
				for (String pic : pictureNames) {
					pictures.add(pic);
				}
				model.setPictures(pictures);
				// sites is still null if no load has succeeded yet, so a list and adapter are
				// created on demand.
				if (sites == null) {
					sites = new ArrayList<ActivitySiteModel>();
				}
				// Inserted at index 0 so the new post shows at the top without reloading.
				sites.add(0, model);
				
				if (adapter == null) {
					adapter = new ActivitySiteAdapter(ActivitySiteActivity.this, sites);
					listView.setAdapter(adapter);
				} else {
					adapter.setSites(sites);
				}
			}
		}
	}
	
}
