/*
 * Lists the charitable organizations for the app's current city. The copy stored by LocalDataStore
 * is shown first, then the server is asked once on open and again on each pull-to-refresh. A
 * successful reply is saved, replaces both the list and the adapter's data, and updates the empty
 * view. Tapping a row opens OrganizationActivity with that row's oid.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.OrganizationListAdapter;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.OrganizationModel;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.LocalDataStore;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公益机构列表：先显示本机缓存，再从服务器刷新
 */
public class OrganizationListActivity extends BaseActivity {

	private View emptyView = null;
	private PullToRefreshLayout refreshLayout = null;
	private OrganizationListAdapter adapter = null;
	private List<OrganizationModel> organizations = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jion_organization_list_layout);

		((TextView) findViewById(R.id.title)).setText("公益机构");
		RelativeLayout titleLeftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The stored list is shown at once, so the loading view stays hidden.
		findViewById(R.id.loadingLayout).setVisibility(View.GONE);
		emptyView = findViewById(R.id.empty);
		((TextView) findViewById(R.id.emptyText)).setText("暂无机构");

		organizations = LocalDataStore.loadOrganizations();
		adapter = new OrganizationListAdapter(this, organizations);
		PullableListView listView = (PullableListView) findViewById(R.id.content_view);
		// Load-more is off; only pull-to-refresh fetches again.
		listView.setCanLoadMore(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps for which ClickUtil.isFastDoubleClick reports true are ignored.
				if (!ClickUtil.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.setClass(OrganizationListActivity.this, OrganizationActivity.class);
					// position indexes organizations, which always holds the same list the adapter
					// was last given.
					intent.putExtra("oid", organizations.get(position).getOid());
					startActivity(intent);
				}
			}
		});
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setVisibility(View.VISIBLE);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout view) {
				loadOrganizations(true);
			}
		});
		updateEmptyView();
		// The first load passes false because no pull gesture is running whose indicator would
		// need finishing.
		loadOrganizations(false);
	}

	/**
	 * 从服务器加载所在城市的机构列表并保存到本机
	 */
	private void loadOrganizations(final boolean pulled) {
		JSONObject params = new JSONObject();
		try {
			params.put("city", DawmApplication.getInstance().getCity());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/organizationList.do", params, new Listener() {
			@Override
			public void onSuccess(Object response) {
				// Only a pull started the refresh indicator, so only then is it finished, on
				// success or on error.
				if (pulled) {
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
				// Only a res of "0" counts as success; any other reply leaves the shown list as it
				// is.
				if ("0".equals(((JSONObject) response).optString("res"))) {
					List<OrganizationModel> saved = LocalDataStore.saveOrganizations((JSONObject) response);
					// null: the save failed and the stored organizations, still shown, stay.
					if (saved != null) {
						organizations = saved;
						adapter.setOrganizations(organizations);
						updateEmptyView();
					}
				}
			}

			@Override
			public void onError(NetroidError error) {
				if (pulled) {
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				}
			}
		});
		// Five-second timeout with no retries, so a slow server ends the pull quickly.
		request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0F));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
	}

	private void updateEmptyView() {
		// A null or empty list shows the empty view; otherwise it is hidden.
		emptyView.setVisibility(organizations == null || organizations.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
