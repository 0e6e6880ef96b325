/*
 * Shows a list of activities for the current city. The list comes from a local cache first and is
 * then refreshed from the server. onCreate shows whatever LocalDataStore has cached and then
 * starts a plain city request through loadActivities. The search popup, opened from the title
 * button or the menu key, sends a keyword/type/time request through the same method. The progress
 * bar's visibility is the shared in-flight flag, so only one request runs at a time. Tapping a row
 * opens ActivityDetailActivity for that row's aid.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.ActivityAdapter;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.ActivityModel;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.LocalDataStore;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;
import com.melvetro.huangqiu.widget.ActivitySearchPopupWindow;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListActivity extends BaseActivity {
	
	private RelativeLayout leftButton = null;
	private TextView titleView = null;
	private RelativeLayout rightButton = null;
	private ImageView rightButtonIcon = null;
	private ProgressBar progressBar = null;
	private RelativeLayout loadingLayout = null;
	private RelativeLayout loadFailLayout = null;
	private ListView listView = null;
	
	/**
	 * Shared by the adapter, the row-click handler and the request callbacks; replaced with the
	 * parsed list on each successful load.
	 */
	private List<ActivityModel> activities = null;
	private ActivityAdapter adapter = null;
	/**
	 * Holds the most recent popup; the title button builds a fresh one on every accepted tap,
	 * while the menu key reuses this one.
	 */
	private ActivitySearchPopupWindow searchPopup = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("最近活动");
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton = (RelativeLayout)findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButtonIcon = (ImageView)findViewById(R.id.titleRightButtonChild);
		rightButtonIcon.setImageResource(R.drawable.title_search);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps that ClickUtil.isFastClick() reports as too quick are ignored, so a double
				// tap opens only one popup.
				if(!ClickUtil.isFastClick()) {
					searchPopup = new ActivitySearchPopupWindow(ActivityListActivity.this);
					searchPopup.setOnActivitySearchListener(new ActivitySearchPopupWindow.ActivitySearchListener() {
						
						@Override
						public void onPositiveButtonClicked(String keyword, int type, int time) {
							JSONObject body = new JSONObject();
							try {
								body.put("city", DawmApplication.getInstance().getCity());
								body.put("keyword", keyword);
								body.put("type", type);
								body.put("time", time);
								// search=true plus keyword, type and time mark a filtered query;
								// the startup request sends only city with search=false.
								body.put("search", true);
								loadActivities(body);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					});
					searchPopup.showAtLocation((View) ActivityListActivity.this.findViewById(R.id.main), Gravity.BOTTOM, 0, 0); 
				}
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		loadingLayout = (RelativeLayout)findViewById(R.id.loadingLayout);
		loadFailLayout = (RelativeLayout)findViewById(R.id.loadFailLayout);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!ClickUtil.isFastClick()) {
					Intent intent = new Intent();
					intent.putExtra("from", 0);
					// position indexes the same list given to the adapter, so the row and the aid
					// stay aligned as long as both are replaced together.
					intent.putExtra("aid", activities.get(position).getAid());
					intent.setClass(ActivityListActivity.this, ActivityDetailActivity.class);
					ActivityListActivity.this.startActivity(intent);
				}
			}
		});
		// Cached items appear at once. The loading layout is shown only when the cache is null or
		// empty, and the network refresh below runs in either case.
		activities = LocalDataStore.loadActivities();
		adapter = new ActivityAdapter(ActivityListActivity.this, activities);
		listView.setAdapter(adapter);
		if(activities == null || activities.size() == 0) {
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
		}
		JSONObject params = new JSONObject();
		try {
			params.put("city", DawmApplication.getInstance().getCity());
			params.put("search", false);
			loadActivities(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void loadActivities(JSONObject params) {
		// A visible progress bar means a request is already running
		if(progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
			JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/activityList.do", params, new Listener() {
	
				@Override
				public void onCancel() {
					
				}
				@Override
				public void onSuccess(Object response) {
					JSONObject resObj = (JSONObject) response;
					TrafficLogger.logTraffic("ActivityListActivity请求：刷新活动");
					try {
						// Only res equal to "0" counts as success; any other value, or a missing
						// key (getString throws JSONException), shows the failure view.
						if("0".equals(resObj.getString("res"))) {
							// saveActivities returns the parsed list, or null, which is handled as
							// a failure.
							activities = LocalDataStore.saveActivities(resObj);
							if(activities != null) {
								adapter.setItems(activities);
								loadFailLayout.setVisibility(View.GONE);
								loadingLayout.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
							} else {
								showLoadFailed();
							}
						} else {
							showLoadFailed();
						}
					} catch(JSONException e) {
						e.printStackTrace();
						showLoadFailed();
					}
				}
				@Override
				public void onError(NetroidError error) {
					// Unlike the success path, a network error keeps an existing list on screen.
					// For example, with 5 cached items and a timeout, only the progress bar is
					// hidden.
					progressBar.setVisibility(View.GONE);
					if(activities == null || activities.size() == 0) {
						showLoadFailed();
					}
				}
			});
			// 5000 ms timeout, 0 retries and a 1.0 backoff multiplier give exactly one attempt.
			request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0F));
			request.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(request);
		}
	}
	
	/**
	 * Hiding the progress bar here also clears the in-flight flag, so a later search can run.
	 */
	private void showLoadFailed() {
		loadFailLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The first menu press builds and shows the popup; later presses only reshow it if it
			// is hidden. Returning true consumes the key.
			if(searchPopup == null){
				searchPopup = new ActivitySearchPopupWindow(ActivityListActivity.this);
				searchPopup.setOnActivitySearchListener(new ActivitySearchPopupWindow.ActivitySearchListener() {
					
					@Override
					public void onPositiveButtonClicked(String keyword, int type, int time) {
						JSONObject body = new JSONObject();
						try {
							body.put("city", DawmApplication.getInstance().getCity());
							body.put("keyword", keyword);
							body.put("type", type);
							body.put("time", time);
							body.put("search", true);
							loadActivities(body);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
				searchPopup.showAtLocation((View) ActivityListActivity.this.findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
			} else if(!searchPopup.isShowing()) {
				searchPopup.showAtLocation((View) ActivityListActivity.this.findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
			}
			result = true;
			break;
		// Back closes the screen directly and reports the key as unhandled.
		case KeyEvent.KEYCODE_BACK:
			result = false;
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		// Asks the shared queue to cancel pending requests before the views go away.
		requestQueue.cancelAll();
		super.onDestroy();
	}
}
