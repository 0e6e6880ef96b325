/*
 * Shows the logged-in account's blacklist in a pull-to-refresh list and lets the user remove
 * entries. loadBlacks fetches the whole list from the server, once from onCreate and again on each
 * accepted pull, and replaces the shared users list. A long press opens a popup menu whose delete
 * action sends a deleteBlack request; on success it removes the matching account from users. After
 * either change the adapter is given the list again and updateEmptyView toggles the placeholder.
 * The firstLoad flag tells the load callbacks whether a pull gesture is waiting to be closed.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.UserAdapter;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.MsgListPopupWindow;
import com.melvetro.huangqiu.widget.MsgListPopupWindow.MsgListPoppupWindowListener;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout.OnListViewRefreshListener;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示黑名单的界面
 */
public class BlacksActivity extends BaseActivity {

	private PullToRefreshLayout refreshLayout = null;
	private PullableListView listView = null;
	UserAdapter adapter = null;
	/**
	 * Backing list for the adapter. loadBlacks replaces it with a new list and a successful delete
	 * shrinks it in place, so adapter.setUsers must follow either change.
	 */
	List<UserModel> users = null;
	private RelativeLayout leftButton = null;
	private TextView title = null;
	private RelativeLayout loadingLayout = null;
	private View empty = null;
	private TextView emptyText = null;
	/**
	 * True only for the load started from onCreate, which shows the loading overlay instead of a
	 * pull header. When false, every load callback must call refreshFinish or the pull header
	 * stays open.
	 */
	private boolean firstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_blacks_layout);
		title = (TextView) findViewById(R.id.title);
		title.setText("黑名单");
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		empty = findViewById(R.id.empty);
		emptyText = (TextView) findViewById(R.id.emptyText);
		emptyText.setText("暂无黑名单");
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(new OnListViewRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Without a network the pull is closed at once as FAIL and no request is sent.
				if (!ClickUtil.isNetworkAvailable(BlacksActivity.this)) {
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				} else if (ClickUtil.isFastClick()) {
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				} else {
					// Cleared before loading so the callbacks close this pull's header.
					firstLoad = false;
					loadBlacks();
				}
			}
		});

		listView = (PullableListView) findViewById(R.id.content_view);
		listView.setDividerHeight(0);
		// The server returns the whole blacklist in one response, so there is no paging.
		listView.setCanLoadMore(false);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				MsgListPopupWindow popupWindow = new MsgListPopupWindow(
						BlacksActivity.this, R.layout.msg_list_menu_pop_layout);
				int popupWidth = popupWindow.getWidth();
				DisplayMetrics dm = getResources().getDisplayMetrics();
				// Centers the popup horizontally, e.g. a 1080 px screen and a 400 px popup give
				// xOffset 340.
				int xOffset = (dm.widthPixels - popupWidth) / 2;
				// Negated in showAsDropDown, this lifts the popup so its bottom lands on the row's
				// middle. For example, a 120 px row and a 200 px popup give 260, so the popup
				// spans from 260 to 60 px above the row's bottom edge.
				int yOffset = view.getHeight() / 2 + popupWindow.getHeight();
				popupWindow
						.setOnMenuListener(new MsgListPoppupWindowListener() {

							@Override
							public void onDeleteClicked() {
								if (!ClickUtil.isFastClick()) {
									// position was fixed at long-press time but users is read when
									// delete is pressed, so it indexes the list as it stands then.
									String account = users.get(position)
											.getAccount();
									JSONObject json = new JSONObject();
									try {
										json.put(
												"myacc",
												ChatDao.getLoginAccount());
										// myacc is the logged-in account and acc is the
										// blacklisted account to remove.
										json.put("acc", account);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									JsonObjectRequest request = new JsonObjectRequest(
											"http://203.0.113.10/BaseServer/client/deleteBlack.do",
											json, new Listener() {

												@Override
												public void onSuccess(Object response) {
													JSONObject data = (JSONObject) response;
													dismissProgress();
													try {
														if ("0".equals(data
																.getString("res"))) {
															// The row is found by the acc the server echoes
															// back, not by position. Only the first matching
															// account is removed, and nothing is removed if it
															// is no longer in the list.
															String acc = data
																	.getString("acc");
															if ((acc == null
																	|| acc.trim()
																			.equals("") || users == null)
																	&& users
																			.size() <= 0) {
																return;
															}
															int size = users
																	.size();
															for (int i = 0; i < size; i++) {
																String a = users
																		.get(i)
																		.getAccount();
																if (acc
																		.equals(a)) {
																	users.remove(i);
																	break;
																}
															}
															// Hands the shrunk list to the adapter, then shows
															// the placeholder if it became empty.
															adapter.setUsers(users);
															updateEmptyView();
														} else {
															// Any res other than "0" is treated as a failed
															// delete and the list is left unchanged.
															showToast(
																	BlacksActivity.this,
																	"删除失败，请稍后重试");
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}

												@Override
												public void onError(NetroidError error) {
													super.onError(error);
													showToast(
															BlacksActivity.this,
															"网络不给力，请稍后重试");
													dismissProgress();
												}

												@Override
												public void onCancel() {
													super.onCancel();
													dismissProgress();
												}

											});
									// Netroid follows Volley's argument order: a 5000 ms timeout,
									// 0 retries and a backoff multiplier of 1.0.
									request.setRetryPolicy(new DefaultRetryPolicy(
											5000, 0, 1.0f));
									request.addHeader("Accept-Charset",
											"UTF-8");
									requestQueue.add(request);
									// The progress dialog is shown after queuing; onSuccess,
									// onError and onCancel each dismiss it.
									showProgress(BlacksActivity.this, "");
								}
							}
						});
				popupWindow.showAsDropDown(view, xOffset, -yOffset);
				return false;
			}
		});
		// The adapter starts on an empty list, and the loading overlay covers the screen until the
		// first response arrives.
		users = new ArrayList<UserModel>();
		adapter = new UserAdapter(this, users);
		listView.setAdapter(adapter);
		loadingLayout.setVisibility(View.VISIBLE);
		firstLoad = true;
		loadBlacks();
	}

	/*
	 * 监听手机键盘的操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity directly; other keys get the default handling.
		case KeyEvent.KEYCODE_BACK: // 监控/拦截/屏蔽返回键
			this.finish();
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts the login account and rebuilds users from the response's list array. Entries are read
	 * with optString, so a missing field does not abort the parse. Success, error and cancel all
	 * hide the loading overlay and reveal the list layout.
	 */
	private void loadBlacks() {
		JSONObject json = new JSONObject();
		try {
			json.put("acc", ChatDao.getLoginAccount());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest(
				"http://203.0.113.10/BaseServer/client/refreshBlack.do",
				json, new Listener() {

					@Override
					public void onSuccess(Object response) {
						JSONObject data = (JSONObject) response;
						loadingLayout.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
						if (!firstLoad) {
							refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
						}
						try {
							// Rows are collected in a fresh list, so a JSONException partway
							// through leaves users unchanged.
							List<UserModel> list = new ArrayList<UserModel>();
							JSONArray array = data.getJSONArray("list");
							int count = array.length();
							for (int i = 0; i < count; i++) {
								JSONObject json = array.getJSONObject(i);
								UserModel user = new UserModel();
								user.setAccount(json.optString("acc"));
								user.setAvater(json.optString("avatar"));
								user.setName(json.optString("name"));
								user.setSex(json.optString("sex"));
								user.setPersonalized(json
										.optString("personalized"));
								list.add(user);
							}
							users = list;
							adapter.setUsers(users);
							updateEmptyView();
						} catch (JSONException e) {
							// On a parse failure the placeholder is re-checked against the
							// unchanged list.
							updateEmptyView();
							e.printStackTrace();
						}

					}

					@Override
					public void onError(NetroidError error) {
						super.onError(error);
						loadingLayout.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
						if (!firstLoad) {
							refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
						updateEmptyView();
					}

					@Override
					public void onCancel() {
						super.onCancel();
						loadingLayout.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
						if (!firstLoad) {
							refreshLayout.refreshFinish(3);
						}

					}

				});
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
	}

	/**
	 * Shows the placeholder when users is null or empty and hides it otherwise. It is called after
	 * each list change and after load errors.
	 */
	final void updateEmptyView() {
		if (users != null && users.size() > 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}
}
