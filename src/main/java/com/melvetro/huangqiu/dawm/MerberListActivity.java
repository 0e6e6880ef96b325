/*
 * Lists the members of the organization whose id arrives as the "oid" extra, loading them from the
 * server at start and on pull-to-refresh. A successful load puts the logged-in account first and
 * keeps the others in server order. The members field is shared by the adapter and the exit
 * handler. Long-pressing one's own row asks for confirmation and posts an exit request; on success
 * the returned account is removed from members and the adapter is given the shortened list. Back
 * and the title button finish the screen, and onDestroy cancels queued requests.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.UserListAdapter;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.RefreshListView;
import com.melvetro.huangqiu.widget.RefreshListView.OnRefreshListener;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.huangqiu.widget.TwoButtonDialog.OnRightClickListener;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerberListActivity extends BaseActivity 
{
	private RelativeLayout titleLeftLayout = null;
	private TextView titleView = null;
	
	private RelativeLayout loadingLayout = null;
	private RefreshListView listView = null;
	private List<UserModel> members = null;
	private UserListAdapter memberAdapter = null;
	
	/**
	 * Replaced in onCreate by the intent's "oid" extra, which is null if the extra is absent; that
	 * value is sent in every request.
	 */
	private String organizationId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organization_merber_list_layout);
		
		organizationId = getIntent().getStringExtra("oid");
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("会员列表");
		
		titleLeftLayout = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		titleLeftLayout.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		listView = (RefreshListView) findViewById(R.id.listview);
		// Only pull-to-refresh is enabled; the member list has no paging.
		listView.setCanLoadMore(false);
		listView.setCanRefresh(true);
		listView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() 
			{
				JSONObject params = new JSONObject();
				try 
				{
					params.put("oid", organizationId);
					loadMembers(params);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			{
				// List positions are one ahead of members indexes, so position 1 maps to
				// members.get(0).
				final String account = members.get(arg2 - 1).getAccount();
				// Only the logged-in user's own row opens the exit dialog; long-pressing anyone
				// else does nothing. Returning false leaves the long press unconsumed.
				if (ChatDao.hasLoginUser() && account.equals(ChatDao.getLoginAccount()))
				{
					TwoButtonDialog applyErrorDialog = new TwoButtonDialog(MerberListActivity.this, R.style.dialog, 
							"退出会员", "您确定要退出会员吗？", 112);
					applyErrorDialog.setOnRightButtonClickListener(new OnRightClickListener() 
					{
						
						@Override
						public void onRightClicked()
						{
							// The confirm tap is ignored when isFastClick returns true, so
							// repeated taps send one exit request.
							if (!ClickUtil.isFastClick()) 
							{
								
								try 
								{
									JSONObject params = new JSONObject();
									params.put("oid", organizationId);
									params.put("acc", account);
									exitMember(params);
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}
						}
					});
					applyErrorDialog.show();
				}
				return false;
			}
			
		});
		
		// The first load is called directly, not through the refresh listener; loadingLayout stays
		// visible and the list hidden until a "0" response arrives.
		JSONObject params = new JSONObject();
		try 
		{
			params.put("oid", organizationId);
			loadMembers(params);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取组织会员列表
	 * @param params 组织Id
	 */
	public void loadMembers(JSONObject params)
	{
		String url = "http://203.0.113.1/DawmBaseServer/client/merberList.do";
		// The refresh indicator is closed in all three callbacks, so a failed or cancelled load
		// still stops it; only a "0" result changes the list.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(url, params,
					new Listener() {

						@Override
						public void onSuccess(Object response) 
						{
							JSONObject jsonObject = (JSONObject) response;
							
							listView.onRefreshComplete();
							try 
							{
								String result = jsonObject.getString("res");
								if ("0".equals(result))
								{
									List<UserModel> loaded = new ArrayList<UserModel>();
									String currentAccount = ChatDao.getLoginAccount();
									UserModel loginModel = null;
									JSONArray array = jsonObject.getJSONArray("list");
									int k = array.length();
									for (int i = 0; i < k; i++) 
									{
										JSONObject temp = array.getJSONObject(i);
										UserModel temp2 = new UserModel();
										String account = temp.getString("acc");
										// A null or blank login account never matches, so in that
										// case every entry is added to loaded in server order.
										if (currentAccount != null && !"".equals(currentAccount.trim()) && currentAccount.equals(account))
										{
											loginModel = new UserModel();
											loginModel.setAccount(account);
											loginModel.setAvater(temp.getString("avatar"));
											loginModel.setName(temp.getString("name"));
										}
										else
										{
											temp2.setAccount(account);
											temp2.setAvater(temp.getString("avatar"));
											temp2.setName(temp.getString("name"));
											loaded.add(temp2);
										}
									}
									
									if (loginModel != null)
									{
										// Example: server order A, B, C with login account B gives
										// the list B, A, C.
										loaded.add(0, loginModel);
									}
									members = loaded;
									// A new adapter is built on every successful load, so
									// exitMember's setUsers always targets the adapter showing the
									// current members list.
									memberAdapter = new UserListAdapter(MerberListActivity.this, members);
									listView.setAdapter(memberAdapter);
									loadingLayout.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
								}
							} 
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError error) 
						{
							listView.onRefreshComplete();
						}

						@Override
						public void onCancel() 
						{
							listView.onRefreshComplete();
						}
					});
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
				0,	
				1.0f));
		jsonRequest.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(jsonRequest);
	}
	
	/**
	 * 移除会员
	 * @param params 组织ID和会员账号
	 */
	public void exitMember(JSONObject params)
	{
		String url = "http://203.0.113.1/DawmBaseServer/client/exitMerber.do";
		// The progress dialog is shown after queueing and closed in every callback; an error or
		// cancel leaves the list untouched and shows no message.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(url, params,
					new Listener() {

						@Override
						public void onSuccess(Object response) 
						{
							JSONObject jsonObject = (JSONObject) response;
							
							dismissProgress();
							try 
							{
								String result = jsonObject.getString("res");
								if ("0".equals(result))
								{
									// The account removed is the one echoed in the response, not
									// the one from the long press; only its first match is
									// removed, and if none matches the list stays as is.
									String account = jsonObject.getString("acc");
									int membersSize = members.size();
									for (int i = 0; i < membersSize; i++) 
									{
										if (account.equals(members.get(i).getAccount()))
										{
											members.remove(i);
											break;
										}
									}
									// setUsers receives the same list object that was just
									// shortened in place.
									memberAdapter.setUsers(members);
								}
							}
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError error) 
						{
							dismissProgress();
						}

						@Override
						public void onCancel() 
						{
							dismissProgress();
						}
					});
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
				0,	
				1.0f));
		jsonRequest.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(jsonRequest);
		showProgress(this, "");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean flag = true;
		// Back finishes the screen and returns false; every other key falls through to
		// super.onKeyDown.
		switch (keyCode) 
		{
	        case KeyEvent.KEYCODE_BACK:
	        {
	        	finish();
	        	flag = false;
	        	break;
	        }
	        default:
	        	flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
    protected void onDestroy() 
    {
    	// Cancels any outstanding list or exit request before the screen is destroyed.
    	requestQueue.cancelAll();
    	super.onDestroy();
    }
}
