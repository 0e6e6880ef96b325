/*
 * Shows the host organization's activities in a pull-to-refresh list and opens an activity's
 * detail screen when a row is tapped. onCreateView builds the views with the loading panel shown
 * and the list hidden. onActivityCreated takes the host's request queue and sends the first load,
 * and each pull-to-refresh sends the same request with the organization id. Each successful reply
 * replaces activityList and the adapter as a whole, and the refresh indicator ends on both success
 * and failure. The host must be an OrganizationActivity, because every call casts getActivity() to
 * it.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.melvetro.huangqiu.dawm.ActivityDetailActivity;
import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.adapter.ActivityAdapter;
import com.melvetro.huangqiu.dawm.model.ActivityModel;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.RefreshListView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrganizationActivityFragment extends Fragment {

	private RequestQueue requestQueue;

	/**
	 * Rebuilt from scratch on every successful load, and row taps index into it. The list view
	 * stays hidden until that first load succeeds.
	 */
	private List<ActivityModel> activityList = null;
	private ActivityAdapter adapter = null;
	private RefreshListView listView = null;

	private RelativeLayout loadingLayout = null;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be set before loadActivities, which adds its request to this queue. onCreateView
		// has already run by this point, so listView and loadingLayout are bound.
		this.requestQueue = ((OrganizationActivity) this.getActivity()).getRequestQueue();

		try {
			JSONObject obj = new JSONObject();
			obj.put("oid", ((OrganizationActivity) this.getActivity()).getOrganizationId());
			this.loadActivities(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.organization_activity_layout, container, false);

		this.loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);
		this.loadingLayout.setVisibility(View.VISIBLE);
		this.listView = (RefreshListView) view.findViewById(R.id.listview);
		this.listView.setVisibility(View.GONE);
		// Only pull-to-refresh is enabled, because the whole list comes back in one reply keyed
		// only by oid.
		this.listView.setCanLoadMore(false);
		this.listView.setCanRefresh(true);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 maps to no entry, and positions are shifted by one, so tapping
				// position 3 opens activityList.get(2). Rapid repeat taps are dropped through
				// ClickUtil.isFastClick.
				if (position == 0 || ClickUtil.isFastClick()) {
					return;
				}

				Intent intent = new Intent();
				intent.putExtra("from", 1);
				intent.putExtra("aid", OrganizationActivityFragment.this.activityList.get(position - 1).getAid());
				intent.setClass((OrganizationActivity) getActivity(), ActivityDetailActivity.class);
				OrganizationActivityFragment.this.startActivity(intent);
			}
		});

		this.listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				try {
					JSONObject obj = new JSONObject();
					obj.put("oid", ((OrganizationActivity) OrganizationActivityFragment.this.getActivity()).getOrganizationId());
					OrganizationActivityFragment.this.loadActivities(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		return view;
	}

	private void loadActivities(JSONObject obj) {
		Listener listener = new Listener() {

			public void onSuccess(Object response) {
				// The reply may arrive after the fragment is detached, and returning here avoids
				// casting a null host when the adapter is built.
				if (OrganizationActivityFragment.this.getActivity() == null) return;
				JSONObject succObj = (JSONObject) response;
				// Called before parsing so the refresh indicator stops even when res is not "0" or
				// parsing throws.
				OrganizationActivityFragment.this.listView.onRefreshComplete();
				try {
					if ("0".equals(succObj.getString("res"))) {
						// Only a "0" reply reveals the list. Any other code leaves the previous
						// list or the loading panel as it was.
						OrganizationActivityFragment.this.listView.setVisibility(View.VISIBLE);
						OrganizationActivityFragment.this.loadingLayout.setVisibility(View.GONE);
						OrganizationActivityFragment.this.activityList = new ArrayList<ActivityModel>();
						String signNum = null;
						String attentionNum = null;
						// 解析活动数据
						JSONArray array = succObj.getJSONArray("activity");
						int len = array.length();
						for (int i = 0; i < len; i++) {
							JSONObject data = array.getJSONObject(i);
							ActivityModel model = new ActivityModel();
							model.setAid(data.getString("aid"));
							model.setTitle(data.getString("title"));
							model.setLogo(data.getString("logo"));
							model.setTimedescription(data.getString("timedescription"));
							model.setAddress(data.getString("address"));

							// An empty count becomes "0人报名", and a count of "15" becomes "15人报名".
							// The interest count below follows the same rule.
							signNum = data.getString("signNum");
							if (signNum == null || "".equals(signNum)) {
								signNum = "0人报名";
							} else {
								signNum += "人报名";
							}
							model.setSignNum(signNum);

							attentionNum = data.getString("attentionNum");
							if (attentionNum == null || "".equals(attentionNum)) {
								attentionNum = "0感兴趣";
							} else {
								attentionNum += "感兴趣";
							}
							model.setAttentionNum(attentionNum);
							model.setFee(data.getString("fee"));
							model.setType(data.getString("type"));
							model.setName(data.getString("name"));
							OrganizationActivityFragment.this.activityList.add(model);
						}
						// 根据数据更新list
						OrganizationActivityFragment.this.adapter = new ActivityAdapter((OrganizationActivity) OrganizationActivityFragment.this.getActivity(), OrganizationActivityFragment.this.activityList);
						OrganizationActivityFragment.this.listView.setAdapter(OrganizationActivityFragment.this.adapter);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onError(NetroidError error) {
				// A failure only ends the refresh. If the first load fails, the loading panel
				// stays up and the list stays hidden.
				OrganizationActivityFragment.this.listView.onRefreshComplete();
			}
		};
		JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/organizationActivity.do", obj, listener);
		request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0F));
		request.addHeader("Accept-Charset", "UTF-8");
		this.requestQueue.add(request);
	}
}
