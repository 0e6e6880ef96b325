/*
 * Shows the organizations that the logged-in account follows, in a pull-to-refresh list loaded
 * from a server that receives the account as its parameter. onCreate sets up the views and starts
 * the first load, and each pull on the list calls loadOrganizations again. The initialLoad flag
 * tells the shared response callbacks whether a pull gesture is waiting to be finished. Each
 * successful load replaces the organizations list and builds a new adapter, whose toggle callback
 * posts the changed follow state and then updates the matching entry by the oid the server sends
 * back.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.OrganizationAttentionAdapter;
import com.melvetro.huangqiu.dawm.adapter.OrganizationAttentionAdapter.OnAttentionChangedListener;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.log.LogUtil;
import com.melvetro.huangqiu.dawm.model.OrganizationModel;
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

public class AttentionOrganizationListActivity extends BaseActivity {

	private RelativeLayout titleLeftButton = null;
	private TextView titleView = null;
	private RelativeLayout loadingLayout = null;
	private View emptyView = null;
	private TextView emptyTextView = null;
	
	/**
	 * Replaced as a whole on each successful load. Row clicks and toggle callbacks index into it
	 * by adapter position, so it must stay the same list the current adapter was built from.
	 */
	List<OrganizationModel> organizations = null;
	OrganizationAttentionAdapter adapter = null;
	private PullToRefreshLayout refreshLayout = null;
	private PullableListView listView = null;
	
	/**
	 * True only for the load started from onCreate, when no pull gesture is in progress, and false
	 * for pull refreshes. The response handlers call refreshFinish only when it is false.
	 */
	private boolean initialLoad = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jion_organization_list_layout);
        
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("关注的机构");
        titleLeftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        loadingLayout = (RelativeLayout)findViewById(R.id.loadingLayout);
        emptyView = findViewById(R.id.empty);
        emptyTextView = (TextView) findViewById(R.id.emptyText);
        emptyTextView.setText("你还未添加关注机构哦");
        listView = (PullableListView) findViewById(R.id.content_view);
        // Only pull-down refresh is used, since one response returns the whole list.
        listView.setCanLoadMore(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores a rapid second tap so the detail screen is not opened twice.
				if (!ClickUtil.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.setClass(AttentionOrganizationListActivity.this, OrganizationDetailActivity.class);
					// The position maps straight into organizations because the adapter was
					// created from that same list.
					intent.putExtra("oid", organizations.get(position).getOid());
					startActivity(intent);
				}
			}
        });
        
        refreshLayout = (PullToRefreshLayout)findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener(){
			@Override
			public void onRefresh(PullToRefreshLayout view) {
				JSONObject params = new JSONObject();
				try {
					// Set before the request is queued so that the callbacks read the right value
					// when the response arrives.
					initialLoad = false;
					params.put("acc", ChatDao.getLoginAccount());
					
					loadOrganizations(params);
				} catch (JSONException e) {
					// If the parameters cannot be built, no request is sent, so the pull gesture
					// has to be closed here.
					refreshLayout.refreshFinish(3);
					e.printStackTrace();
				}
			}
        });
        
        // The spinner is shown for the first load only; the success, error and cancel handlers
        // each hide it again.
        loadingLayout.setVisibility(View.VISIBLE);
        
        JSONObject params = new JSONObject();
        try {
        	initialLoad = true;
			params.put("acc", ChatDao.getLoginAccount());
			loadOrganizations(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 加载我关注的机构列表
	 */
	public final void loadOrganizations(JSONObject params){
		// The body is the given params object, which callers fill with the account under "acc".
		// The timeout and queueing steps at the end apply to every call, whether it is the first
		// load or a refresh.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(
				"http://203.0.113.10/DawmBaseServer/client/getAttentionOrganization.do", 
				params,
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						LogUtil.traLog("AttentionOrganizationListActivity请求：刷新我关注的机构");
						// Every outcome hides the spinner and shows the list container before the
						// body is examined.
						loadingLayout.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
						if (!initialLoad) {
							refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
						}
						try {
							String res = response.getString("res");
							// Any res other than "0" leaves the previous list and adapter in place
							// and does not update the empty view.
							if ("0".equals(res)) {
								List<OrganizationModel> loaded = new ArrayList<OrganizationModel>();
								JSONArray jsonArray = response.getJSONArray("list");
								int size = jsonArray.length();
								for(int i=0; i<size; i++){
									JSONObject item = jsonArray.getJSONObject(i);
									OrganizationModel model = new OrganizationModel();
									model.setOid(item.getString("oid"));
									model.setLogo(item.getString("logo"));
									model.setName(item.getString("name"));
									model.setType(item.getString("type"));
									// Every entry comes from the followed list, so each one starts
									// marked as followed.
									model.setAttention(true);
									
									loaded.add(model);
								}
								
								// The new list is swapped in only after every item has parsed; a
								// missing field throws into the catch below and the old list is
								// kept.
								organizations = loaded;
								adapter = new OrganizationAttentionAdapter(AttentionOrganizationListActivity.this, organizations);
								adapter.setListener(new OnAttentionChangedListener(){
									@Override
									public void onAttentionChanged(boolean attention, int position) {
										JSONObject attentionMap = null;
										try {
											attentionMap = new JSONObject();
											attentionMap.put("attention", attention);
											attentionMap.put("acc", ChatDao.getLoginAccount());
											// The oid is read at the moment of the toggle. The
											// reply carries its own oid, which is used below to
											// find the entry by id rather than by position.
											attentionMap.put("oid", organizations.get(position).getOid());

											JsonObjectRequest jsonRequest = new JsonObjectRequest(
													"http://203.0.113.10/DawmBaseServer/client/attentionStatus.do",
													attentionMap,
													new Listener<JSONObject>(){
														@Override
														public void onSuccess(JSONObject response) {
															dismissProgress();
															try {
																String res = response.getString("res");
																if ("0".equals(res)) {
																	String oid = response.getString("oid");
																	int size = organizations.size();
																	int index = -1;
																	// Linear search by oid. For example, with oids A, B,
																	// C and a reply for B, index becomes 1; an oid no
																	// longer in the list leaves index at -1 and the
																	// reply is dropped.
																	for(int i=0; i<size; i++){
																		String currentOid = organizations.get(i).getOid();
																		if (oid.equals(currentOid)) {
																			index = i;
																			break;
																		}
																	}
																	
																	if (index == -1) {
																		return;
																	}
																	
																	// The stored state is the one the server confirms,
																	// not the one that was requested.
																	boolean attention = response.getBoolean("attention");
																	organizations.get(index).setAttention(attention);
																	adapter.setOrganizations(organizations);
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
														
														@Override
														public void onError(NetroidError error) {
															dismissProgress();
														}
														
														@Override
														public void onCancel() {
															dismissProgress();
														}
											});
											
											// 5-second timeout with zero retries, so the 1.0
											// backoff multiplier never comes into play.
											jsonRequest.setRetryPolicy(
													new DefaultRetryPolicy(5 * 1000, 0, 1.0F)
													);
											jsonRequest.addHeader("Accept-Charset", "UTF-8");
											requestQueue.add(jsonRequest);
											
											// The dialog is shown after the request is queued; the
											// success, error and cancel callbacks each dismiss it.
											showProgress(AttentionOrganizationListActivity.this, "");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								listView.setAdapter(adapter);
								updateEmptyView();
							}
						} catch (JSONException e) {
							// After a parse failure the empty view still updates, based on
							// whichever list was kept.
							updateEmptyView();
							e.printStackTrace();
						}
					}

					@Override
					public void onError(NetroidError error) {
						loadingLayout.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
						if (!initialLoad) {
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						// The previous list stays on error, so the empty view appears only if no
						// non-empty list was loaded before.
						updateEmptyView();
					}
					
					@Override
					public void onCancel() {
						loadingLayout.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
						if (!initialLoad) {
							refreshLayout.refreshFinish(3);
						}
					}
		});
		
		jsonRequest.setRetryPolicy(
				new DefaultRetryPolicy(5 * 1000, 0, 1.0F)
				);
		jsonRequest.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(jsonRequest);
	}
	
	private void updateEmptyView(){
		// A null list means no load has succeeded yet; it and an empty list show the same message.
		if (organizations ==null || organizations.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	boolean result = false;
    	// Back finishes the screen and returns false, leaving the key unconsumed; all other keys
    	// get the default handling.
    	switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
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
		// Stops the queue this activity created in BaseActivity.onCreate, before the superclass
		// teardown runs.
		requestQueue.stop();
		super.onDestroy();
	}
}
