/*
 * Lists one organization's activities, fetched from the server by the "oid" intent extra, and
 * opens a detail screen for a tapped row. The same loadActivities call serves the first load,
 * which shows a loading overlay, and every pull-to-refresh; the firstLoad flag tells the reply
 * handlers which of the two to finish. Requests go through the requestQueue field inherited from
 * BaseActivity, which onDestroy stops.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.ActivityAdapter;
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

public class OrganizationActivityListActivity extends BaseActivity {

	private RelativeLayout titleLeftButton = null;
	private TextView titleText = null;

	private String organizationId = "";
	/**
	 * Null until the first successful reply; each success replaces it and the adapter together.
	 */
	private List<ActivityModel> activityList = null;
	private ActivityAdapter adapter = null;

	private PullToRefreshLayout refreshLayout = null;
	private PullableListView listView = null;
	private RelativeLayout loadingLayout = null;

	/**
	 * True only until the first reply, success or error; while true, replies hide the loading
	 * overlay instead of ending a pull-to-refresh.
	 */
	private boolean firstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.organization_activity_layout);

		organizationId = this.getIntent().getStringExtra("oid");

		titleText = (TextView) this.findViewById(R.id.title);
		titleText.setText("机构活动");

		titleLeftButton = (RelativeLayout) this
				.findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.loadingLayout = (RelativeLayout) this
				.findViewById(R.id.loadingLayout);
		this.loadingLayout.setVisibility(View.VISIBLE);
		

		this.listView = (PullableListView) this.findViewById(R.id.content_view);
		// Only pull-to-refresh is used; each load replaces the whole list and no further pages are
		// fetched.
		this.listView.setCanLoadMore(false);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows become clickable only once an adapter exists, and activityList is assigned
				// in the same step, so position always indexes a loaded entry; the detail screen
				// gets the fixed "from" value 1 and that entry's aid.
				if (!ClickUtil.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.putExtra("from", 1);
					intent.putExtra("aid", activityList.get(position).getAid());
					intent.setClass(OrganizationActivityListActivity.this,
							ActivityDetailActivity.class);
					startActivity(intent);
				}
			}
		});
		
		this.refreshLayout = (PullToRefreshLayout) this
				.findViewById(R.id.refresh_view);
		this.refreshLayout
				.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {

					@Override
					public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
						// If building the parameters fails, the refresh is ended at once so the
						// pull indicator does not stay open waiting for a request that was never
						// sent.
						try {
							JSONObject params = new JSONObject();
							params.put("oid", organizationId);
							loadActivities(params);
						} catch (JSONException e) {
							// 1 表示刷新失败
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
							e.printStackTrace();
						}
					}
				});

		try {
			firstLoad = true;
			JSONObject params = new JSONObject();
			params.put("oid", organizationId);
			loadActivities(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the parameters and turns a reply whose "res" is "0" into a new list and adapter. Both
	 * handlers first finish whichever loading state is active, so that happens even when the reply
	 * is rejected or fails to parse.
	 */
	private void loadActivities(JSONObject params) {
		JsonObjectRequest request = new JsonObjectRequest(
				"http://203.0.113.10/BaseServer/client/organizationActivity.do",
				params, new Listener() {

					@Override
					public void onSuccess(Object jsonObject) {
						try {
							JSONObject json = (JSONObject) jsonObject;
							// On the first load no refresh is running, so only later replies end
							// one.
							if (!firstLoad) {
								// 0 表示刷新成功
								refreshLayout
										.refreshFinish(PullToRefreshLayout.SUCCEED);
							}
							refreshLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
							firstLoad = false;

							String res = json.getString("res");
							// Any other "res" value keeps the previously shown list.
							if ("0".equals(res)) {
								// Rows are built into a separate list and assigned only after the
								// loop, so a JSONException on any row leaves the old list and
								// adapter in place.
								List<ActivityModel> newList = new ArrayList<ActivityModel>();
								JSONArray array = json.getJSONArray("activity");
								int len = array.length();
								for (int i = 0; i < len; i++) {
									JSONObject obj = array.getJSONObject(i);

									ActivityModel model = new ActivityModel();

									model.setAid(obj.getString("aid"));
									model.setTitle(obj.getString("title"));
									model.setLogo(obj.getString("logo"));
									model.setTimedescription(obj.getString("timedescription"));
									model.setAddress(obj.getString("address"));

									// An empty count becomes 0; otherwise the label is appended,
									// so "12" becomes "12" followed by the sign-up label text. The
									// interest count below follows the same rule.
									String singupNum = obj.getString("signNum");
									if (singupNum != null && !"".equals(singupNum)) {
										singupNum = singupNum + "人报名";
									} else {
										singupNum = "0人报名";
									}
									model.setSignNum(singupNum);

									String num = obj.getString("attentionNum");
									if (num != null && !"".equals(num)) {
										num = num + "感兴趣";
									} else {
										num = "0感兴趣";
									}
									model.setAttentionNum(num);

									model.setFee(obj.getString("fee"));
									model.setType(obj.getString("type"));
									model.setName(obj.getString("name"));

									newList.add(model);
								}

								activityList = newList;
								adapter = new ActivityAdapter(OrganizationActivityListActivity.this,
										activityList);
								listView.setAdapter(adapter);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(NetroidError error) {
						// A failed first load still hides the overlay and shows the empty list, so
						// a later pull-to-refresh can retry.
						if (!firstLoad) {
							// 1 表示刷新失败
							refreshLayout
									.refreshFinish(PullToRefreshLayout.FAIL);
						} else {
							firstLoad = false;
							refreshLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
						}
					}
				});
		// Second argument is 0 here, versus 1 for the follow requests on the organization screen.
		request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
	}

	/**
	 * 按键销毁事件处理
	 * 
	 * @param keyCode
	 *            钮（100多个，包含音量键、导航键、字母键），keyCode相当于键盘对应的键码，系统会为其自动生成对应的常量，并以KEYCODE开头
	 * @param event
	 *            KeyEvent类则包含了诸如按键对应的字符串、重复次数等按键的附加信息
	 * @return 返回true处理掉了该事件，不会继续传递事件了，否则继续向下传递 1、keyCode 按键码。 2、event
	 *         该事件所包含的所有按键信息描述。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and returns false; every other key goes to the superclass and
		// its result is returned.
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/*
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		// Stops the inherited queue before the base class tears down, so replies arriving
		// afterwards are not delivered to this screen's views.
		requestQueue.stop();
		super.onDestroy();
	}
}
