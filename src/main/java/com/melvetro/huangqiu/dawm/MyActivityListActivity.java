/*
 * Shows the activities the logged-in account has signed up for, fetched from the server with the
 * account sent as "acc". onCreate wires the back button, the item tap that opens
 * ActivityDetailActivity, and pull-to-refresh, then shows the loading layout and sends the first
 * request. Both the first load and each pull go through requestMyActivities. Its callbacks hide
 * the loading layout, rebuild the list when "res" is "0", and call updateEmptyState. The shared
 * initialLoad flag tells the callbacks whether a pull started the request and so must be finished.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.ActivityListAdapter;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.model.ActivityModel;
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

public class MyActivityListActivity extends BaseActivity {
	
	private RelativeLayout titleLeftLayout = null;
	private TextView titleText = null;
	private RelativeLayout loadingLayout = null;
	
	private View emptyView = null;
	private TextView emptyText = null;
	
	private List<ActivityModel> activities = null;
	private ActivityListAdapter adapter = null;
	
	private PullToRefreshLayout refreshLayout  = null;
	private PullableListView listView = null;
	
	/**
	 * True while the first request from onCreate is pending; onRefresh sets it false, so callbacks
	 * end the pull animation only when a pull started the request.
	 */
	private boolean initialLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jion_organization_list_layout);
		
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("参与的活动");
		
		titleLeftLayout = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		
		emptyView = findViewById(R.id.empty);
		emptyText = (TextView) findViewById(R.id.emptyText);
		emptyText.setText("你还未报名参加活动哦");
		
		listView = (PullableListView) findViewById(R.id.content_view);
		// Load-more is off because each response carries the whole list.
		listView.setCanLoadMore(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps that ClickUtil.isFastClick flags are ignored, so one tap opens a single
				// detail screen.
				if(!ClickUtil.isFastClick()){
					Intent intent = new Intent();
					intent.putExtra("from", 0);
					// The tapped position indexes activities, which stays in step with the list
					// view because the list and adapter are replaced together.
					intent.putExtra("aid", activities.get(position).getAid());
					intent.setClass(MyActivityListActivity.this, ActivityDetailActivity.class);
					startActivity(intent);
				}
			}
		});
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {
			
			public void onRefresh(PullToRefreshLayout pullToRefreshView) {
				JSONObject jsonObject = new JSONObject();
				try {
					initialLoad = false;
					jsonObject.put("acc", ChatDao.getLoginAccount());
					requestMyActivities(jsonObject);
				} catch (JSONException e) {
					// If building the body throws, no request is sent and no callback will end the
					// pull, so it is ended here.
					refreshLayout.refreshFinish(3);
					e.printStackTrace();
				}
			}
		});
		
		// The loading layout stays up until one of the three request callbacks hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		JSONObject jsonObject = new JSONObject();
		try {
			initialLoad = true;
			jsonObject.put("acc", ChatDao.getLoginAccount());
			requestMyActivities(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the given body; the response listener updates the list and empty view, and any
	 * callback ends a pull that started the request.
	 */
	public final void requestMyActivities(JSONObject jsonObject){
		JsonObjectRequest netroidRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/myActivity.do",
				jsonObject, new Listener() {
			
			public void onSuccess(Object response) {
				JSONObject resObject = (JSONObject) response;
				TrafficLogger.logTraffic("MyActivityListActivity请求：刷新参与过的活动");
				loadingLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
				if(!initialLoad){
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
				try{
					// Only "res" equal to "0" replaces the list; any other code keeps the old list
					// and leaves the empty view as it was.
					if("0".equals(resObject.getString("res"))){
						List<ActivityModel> loaded = new ArrayList<ActivityModel>();
						JSONArray jsonArray = resObject.getJSONArray("activity");
						int count = jsonArray.length();
						for(int i = 0 ; i < count ; i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							ActivityModel activity = new ActivityModel();
							// Every entry must carry all six keys. A missing key throws, and the
							// catch then judges emptiness from the previous list, which the
							// list view still shows through its previous adapter.
							activity.setAid(jsonObject.getString("aid"));
							activity.setTitle(jsonObject.getString("title"));
							activity.setLogo(jsonObject.getString("logo"));
							activity.setType(jsonObject.getString("isSelect"));
							activity.setName(jsonObject.getString("name"));
							activity.setFlag(jsonObject.getString("flag"));
							loaded.add(activity);
						}
						// A fresh list and a fresh adapter replace the old ones only after every
						// entry has parsed, so a failure part way never shows half a list.
						activities = loaded;
						adapter = new ActivityListAdapter(MyActivityListActivity.this, activities);
						listView.setAdapter(adapter);
						updateEmptyState();
					}
				}
				catch(JSONException e){
					// On a parse error activities is unchanged: after a failed first load it is
					// still null and the empty view shows.
					updateEmptyState();
					e.printStackTrace();
				}
			}
			
			public void onError(NetroidError error) {
				loadingLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
				if(!initialLoad){
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				}
				// A failed request keeps whatever list was loaded before; on a first load that
				// fails, activities is null and the empty message appears.
				updateEmptyState();
			}
			
			@Override
			public void onCancel() {
				loadingLayout.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
				if(!initialLoad){
					refreshLayout.refreshFinish(3);
				}
			}
		});
		// 5000 ms timeout, no retries, backoff multiplier 1.0.
		netroidRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
		netroidRequest.addHeader("Accept-Charset", "UTF-8");
		// requestQueue comes from BaseActivity.
		requestQueue.add(netroidRequest);
	}
	
	
	/**
	 * Shows the empty view when nothing has loaded yet (null) or the server returned zero entries,
	 * and hides it otherwise.
	 */
	private void updateEmptyState(){
		if(activities == null || activities.size() == 0){
			emptyView.setVisibility(View.VISIBLE);
		}
		else{
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stops the shared request queue as the screen goes away, before the base class tears
		// down.
		requestQueue.stop();
		super.onDestroy();
	}
}
