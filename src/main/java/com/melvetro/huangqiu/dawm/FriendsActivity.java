/*
 * Shows the logged-in account's contacts: relations of type "0" from ChatDao, each given a sort
 * letter from the first character of its converted name, sorted with UserComparator and indexed by
 * a SideBar. Pull-to-refresh sends the known contact accounts to the server and applies the
 * returned added, updated and deleted arrays to ChatDao. A tap opens ChatActivity for that
 * contact. A long-press delete asks the server first; on success the relation is marked removed
 * locally and a broadcast is sent. reloadFriends repeats the letter, sort and visibility steps of
 * onCreate and is called after both network paths change the local data.
 */
package com.melvetro.huangqiu.dawm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.adapter.UserAdapter2;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.sort.CharacterParser;
import com.melvetro.huangqiu.dawm.sort.UserComparator;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.huangqiu.widget.MsgListPopupWindow;
import com.melvetro.huangqiu.widget.SideBar;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity {

	PullToRefreshLayout refreshLayout = null;
	private PullableListView listView = null;
	private UserAdapter2 adapter = null;
	/**
	 * Kept in the adapter's order; tap and long-press positions index into it, so it must be
	 * replaced together with the adapter's data, as reloadFriends does.
	 */
	private List<UserModel> friends = null;
	private SideBar sideBar = null;
	private TextView letterDialog = null;
	private UserComparator pinyinComparator = null;
	private CharacterParser pinyinHelper;
	private RelativeLayout emptyView = null;

	private RelativeLayout leftButton = null;
	private TextView titleView = null;

	/**
	 * Called when the activity is first created.
	 */

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friends_layout);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("我的知音");
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				FriendsActivity.this.finish();
			}
		});

		emptyView = (RelativeLayout) findViewById(R.id.noFriens);
		pinyinComparator = new UserComparator();
		pinyinHelper = CharacterParser.getInstance();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		letterDialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(letterDialog);

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Every branch ends the refresh: FAIL when offline, SUCCEED without a request on a
				// fast click, and otherwise from the request callbacks.
				if (!ClickUtil.isNetworkAvailable(FriendsActivity.this)) {
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				} else {
					if (ClickUtil.isFastClick()) {
						refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					} else {
						JSONObject map = new JSONObject();
						try {
							String acc = ChatDao.getLoginAccount();
							map.put("acc", acc);
							// flist carries the type-0 relation accounts from ChatDao, and the
							// reply describes how they differ from the server's list.
							map.put("flist", ChatDao.getRelationAccounts(acc, 0));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JsonObjectRequest req = new JsonObjectRequest(
								"http://203.0.113.10/DawmBaseServer/client/refreshFriend.do",
								map,
								new Listener() {
									@Override
									public void onSuccess(Object obj) {
										JSONObject result = (JSONObject) obj;
										try {
											// All three arrays are read before any ChatDao call,
											// so a reply missing one changes nothing locally. The
											// refresh is still ended as SUCCEED after the
											// exception is printed.
											JSONArray fadd = result
													.getJSONArray("fadd");
											JSONArray fupdate = result
													.getJSONArray("fupdate");
											JSONArray fdelete = result
													.getJSONArray("fdelete");
											// Additions, updates and removals are applied in that
											// order, all as type 0, and the list is rebuilt only
											// after all three.
											ChatDao.insertRelations(fadd, 0);
											ChatDao.updateRelations(fupdate, 0);
											ChatDao.markRelationsRemoved(fdelete, 0);
											reloadFriends();
										} catch (JSONException e) {
											e.printStackTrace();
										}
										refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
									}
									@Override
									public void onError(NetroidError netroidError) {
										super.onError(netroidError);
										refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
									}
									@Override
									public void onCancel() {
										super.onCancel();
										refreshLayout.refreshFinish(3);
									}
								});
						req.setRetryPolicy(new DefaultRetryPolicy(
								5000, 0, 1.0f));
						req.addHeader("Accept-Charset", "UTF-8");
						requestQueue.add(req);
					}
				}
			}
		});

		listView = (PullableListView) findViewById(R.id.content_view);
		listView.setDividerHeight(0);
		listView.setCanLoadMore(false);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});

		friends = new ArrayList<UserModel>();
		friends = ChatDao.getRelationsByType(ChatDao.getLoginAccount(), "0");

		int length = friends.size();
		for (int i = 0; i < length; i++) {
			// The first character of the converted name, upper-cased, becomes the section letter
			// when it is A–Z. Example: a name converting to "wang" gets "W", one starting with "8"
			// gets "#".
			String pinyin = pinyinHelper.convert(friends.get(i).getName())
					.substring(0, 1).toUpperCase();
			if (pinyin.matches("[A-Z]")) {
				// 正则表达式，判断首字母是否是英文字母
				friends.get(i).setSortLetters(pinyin.toUpperCase());
			} else {
				friends.get(i).setSortLetters("#");
			}
		}
		// 根据a-z进行排序源数据
		Collections.sort(friends, pinyinComparator);
		adapter = new UserAdapter2(this, friends);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (letterDialog != null) {
					letterDialog.setVisibility(View.GONE);
				}
				Intent intent = new Intent();
				// arg2 indexes straight into friends, which holds the same order the adapter
				// shows.
				intent.putExtra("acc", friends.get(arg2).getAccount());
				intent.putExtra("name", friends.get(arg2).getName());
				intent.putExtra("avatar", friends.get(arg2).getAvater());
				intent.setClass(FriendsActivity.this, ChatActivity.class);
				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					final int position, final long arg3) {
				MsgListPopupWindow menu = new MsgListPopupWindow(
						FriendsActivity.this,
						R.layout.msg_list_menu_pop_layout);

				int popWidth = menu.getWidth();
				int offsetX = (getResources().getDisplayMetrics().widthPixels - popWidth) / 2;
				int offsetY = menu.getHeight() + v.getHeight() / 2;
				menu.setOnMenuListener(new MsgListPopupWindow.MsgListPoppupWindowListener() {
					public void onDeleteClicked() {
						// When offline, a toast is shown at the top and no request is made; a fast
						// click is silently ignored.
						if (!ClickUtil.isNetworkAvailable(FriendsActivity.this)) {
							CustomToast.makeTextOnTop(FriendsActivity.this, "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
						} else {
							if (!ClickUtil.isFastClick()) {
								// Read when delete is chosen, using the position fixed at the long
								// press.
								String account = friends.get(position).getAccount();

								JSONObject map = new JSONObject();
								try {
									map.put("myacc", ChatDao.getLoginAccount());
									map.put("acc", account);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								JsonObjectRequest req = new JsonObjectRequest(
										"http://203.0.113.10/DawmBaseServer/client/deleteFriend.do",
										map,
										new Listener() {
											@Override
											public void onSuccess(Object obj) {
												JSONObject result = (JSONObject) obj;
												try {
													if ("0".equals(result
															.getString("res"))) {
														// delete the relationship between us
														if (ChatDao.markRelationRemoved(result.getString("myacc"), result
																.getString("acc"),"0")) {
															reloadFriends();

															Intent msgIntent = new Intent();
															// Sent through the application context with the
															// action and the TAG extra shown here.
															msgIntent.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
															msgIntent.putExtra(
																	"TAG",
																	1141);
															DawmApplication
																	.getInstance()
																	.getApplicationContext()
																	.sendBroadcast(
																			msgIntent);
														}
													} else {
														showToast(FriendsActivity.this, "删除失败，请稍后重试");
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												// Runs after the try/catch, so the dialog closes
												// even when the reply cannot be parsed.
												dismissProgress();
											}
											@Override
											public void onError(NetroidError netroidError) {
												super.onError(netroidError);
												showToast(FriendsActivity.this, "网络不给力，请稍后重试");
												dismissProgress();
											}
											@Override
											public void onCancel() {
												super.onCancel();
												dismissProgress();
											}
										});
								req.setRetryPolicy(new DefaultRetryPolicy(
										5000, 0, 1.0f));
								req.addHeader("Accept-Charset", "UTF-8");
								requestQueue.add(req);
								// This request has no tag, and onKeyDown here does not cancel
								// anything; back simply finishes.
								showProgress(FriendsActivity.this, "");
							}
						}
					}
				});
				menu.showAsDropDown(v, offsetX, -offsetY);
				// Consumes the long click so it does not also count as a tap that opens the chat.
				return true;
			}
		});

		if (friends != null && friends.size() > 0) {
			sideBar.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			sideBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FriendsActivity.this.finish();
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Re-reads, re-labels and re-sorts the contacts, then swaps the list into the adapter, so the
	 * positions used by the click handlers match the new rows.
	 */
	final void reloadFriends() {
		friends = ChatDao.getRelationsByType(ChatDao.getLoginAccount(), "0");
		int length = friends.size();
		for (int i = 0; i < length; i++) {
			String pinyin = pinyinHelper.convert(friends.get(i).getName())
					.substring(0, 1).toUpperCase();
			if (pinyin.matches("[A-Z]")) {
				// 正则表达式，判断首字母是否是英文字母
				friends.get(i).setSortLetters(pinyin.toUpperCase());
			} else {
				friends.get(i).setSortLetters("#");
			}
		}
		// 根据a-z进行排序源数据
		Collections.sort(friends, pinyinComparator);
		adapter.setUsers(friends);
		// Toggles the sidebar rather than the list, so an empty list leaves only the empty view
		// visible.
		if (friends != null && friends.size() > 0) {
			sideBar.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			sideBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
}
