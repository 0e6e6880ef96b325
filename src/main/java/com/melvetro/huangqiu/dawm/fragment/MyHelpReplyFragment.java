/*
 * Shows the help topics the logged-in account has replied to, in a pull-to-refresh list that first
 * shows topics loaded through HelpDao and then replaces them with the server's copy. onCreateView
 * wires pull-down refresh and pull-up paging, but the request queue and adapter those handlers use
 * are only set in onActivityCreated, which takes the queue from the hosting AboutMyHelpActivity.
 * Tapping or long-pressing a reply, or a topic's input area, stores selectedTopic and
 * selectedReply and opens EditActivity with request code 26. onActivityResult then reads those two
 * fields to post the reply. Every server response edits the shared topicList in place and hands it
 * back to the adapter.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.EditActivity;
import com.melvetro.huangqiu.dawm.MyReplyItemDetailActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.adapter.HelpTopicAdapter;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;
import com.melvetro.huangqiu.dawm.util.CacheRequestTask;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.util.HelpDao;
import com.melvetro.huangqiu.widget.MenuDialog;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyHelpReplyFragment extends Fragment {

	private View rootView = null;
	private PullToRefreshLayout refreshLayout = null;
	PullableListView listView = null;
	private RelativeLayout noHelpLayout = null;
	private TextView tipText = null;
	/**
	 * Backing list of the adapter. refreshReplies replaces it whole, while paging, replying and
	 * deleting append to it or edit it in place; it may be null if HelpDao returns nothing.
	 */
	List<HelpTopicModel> topicList = null;
	HelpTopicAdapter topicAdapter = null;
	/**
	 * Set by the adapter callbacks just before EditActivity opens and read in onActivityResult. A
	 * null selectedReply means the new reply goes to the topic itself.
	 */
	HelpTopicModel selectedTopic = null;
	HelpReplyModel selectedReply = null;
	private MenuDialog menuDialog = null;
	RequestQueue requestQueue;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_help_layout, container, false);
		
		noHelpLayout = (RelativeLayout) rootView.findViewById(R.id.nohelp);
		tipText = (TextView) rootView.findViewById(R.id.tip); 
		tipText.setText("您还没有回复哦");
		// 刷新控制
		refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				refreshReplies();
			}
		});
		// 控制ListView上拉加载更多
		listView = (PullableListView) rootView.findViewById(R.id.content_view);
		// Paging stays enabled: every load callback sets hasMoreData back to true and never turns
		// it off, so an empty page just appends nothing.
		listView.setHasMoreData(true);
	    listView.setCanLoadMore(true);
	    listView.enableAutoLoad(false);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The row position indexes topicList directly, so the adapter must present topics
				// in the same order as the list.
				intent.putExtra("tid", topicList.get(position).getTid());
				intent.setClass(getActivity(), MyReplyItemDetailActivity.class);
				startActivity(intent);
			}
		});
	    listView.setOnLoadListener(new PullableListView.OnLoadListener() {
			@Override
			public void onLoad(PullableListView pullableListView) {
				// With nothing listed there is no last id to page from, so no request is sent.
				if (topicList == null || topicList.size() ==0) {
					listView.setHasMoreData(true);
					return ;
				}
				JSONObject body = new JSONObject();
				try {
					// 以最后一条帖子的id作为分页起点
					String lastId = "";
					if (topicList != null && topicList.size() > 0) {
						lastId = topicList.get(topicList.size() - 1).getTid();
					}
					// For example, if the last listed topic has tid 42, the request carries lastId
					// 42 together with the login account.
					body.put("lastId", lastId);
					body.put("acc", ChatDao.getLoginAccount());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/loadMyReplyMoreHelp.do",body, new Listener() {
					@Override
					public void onSuccess(Object response) {
						JSONObject jObject = (JSONObject) response;
						listView.setHasMoreData(true);
						try {
							String res = jObject.optString("res");
							if ("0".equals(res)) {
								// The raw response is handed to HelpDao before it is parsed for
								// display.
								HelpDao.addMyHelpTopics(jObject);
								List<HelpTopicModel> topics = new ArrayList<HelpTopicModel>();
								JSONArray topicArray = jObject.optJSONArray("topic");
								int len = topicArray.length();
								for (int i=0; i < len; i++) {
									JSONObject topicObject = topicArray.getJSONObject(i);
									HelpTopicModel topic = new HelpTopicModel();
									topic.setTid(topicObject.optString("tid"));
									topic.setAccount(topicObject.optString("account"));
									topic.setName(topicObject.optString("name"));
									topic.setAvatar(topicObject.optString("avatar"));
									topic.setSex(topicObject.optString("sex"));
									topic.setPersonalized(topicObject.optString("personalized"));
									topic.setUpdatetime(topicObject.optString("updatetime"));
									topic.setType(topicObject.optString("type"));
									topic.setContent(topicObject.optString("content"));
									String pic = topicObject.optString("picture");
									// A comma-separated picture string becomes a list, so
									// "a.jpg,b.jpg" gives two entries. A blank string sets the
									// list to null.
									if (pic != null && !pic.trim().equals("")) {
										List<String> picList = new ArrayList<String>();
										String[] picArray = pic.split(",");
										for (String picture : picArray) {
											picList.add(picture);
										}
										topic.setPictureUrls(picList);
									} else {
										topic.setPictureUrls(null);
									}
									topic.setVoice(topicObject.optString("voice"));
									String backid = topicObject.optString("backid");
									topic.setBackid(backid);
									// A topic counts as solved exactly when its backid is
									// non-blank.
									if (backid != null && !backid.trim().equals("")) {
										topic.setSolve(true);
									} else {
										topic.setSolve(false);
									}
									topic.setUrgencydegree(topicObject.optString("urgencydegree"));
									topic.setDistrict(topicObject.optString("district"));
									String reply = topicObject.optString("reply");
									// The reply field holds a JSON array encoded as a string, so
									// it is parsed a second time. When it is blank, the reply list
									// is left unset.
									if (reply != null && !reply.trim().equals("")) {
										List<HelpReplyModel> replyList = new ArrayList<HelpReplyModel>();
										JSONArray replyArray = new JSONArray(reply);
										for (int j=0; j< replyArray.length(); j++) {
											JSONObject replyObject = replyArray.optJSONObject(j);
											HelpReplyModel replyM = new HelpReplyModel();
											replyM.setRid(replyObject.optString("rid"));
											replyM.setTopicid(replyObject.optString("topicid"));
											replyM.setParentid(replyObject.optString("parentid"));
											replyM.setType(replyObject.optString("type"));
											replyM.setContent(replyObject.optString("content"));
											replyM.setAccount(replyObject.optString("account"));
											replyM.setName(replyObject.optString("name"));
											replyM.setReplyWho(replyObject.optString("replyWho"));
											replyList.add(replyM);
										}
										topic.setReplyList(replyList);
									}
									topic.setTime(topicObject.optString("time"));
									topics.add(topic);
								}
								// New topics are appended after the existing ones, and the whole
								// list is then passed back to the adapter.
								if (topics.size() > 0) {
									if (topicList == null) {
										topicList = new ArrayList<HelpTopicModel>();
									}
									topicList.addAll(topics);
									topicAdapter.setTopics(topicList);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(NetroidError netroidError) {
						listView.setHasMoreData(true);
					}
				});
				// 8000 ms timeout with no retries.
				request.setRetryPolicy(new DefaultRetryPolicy(8000, 0 ,1.0f));
				request.addHeader("Accept-Charset", "UTF-8");
				requestQueue.add(request);
			}
	    });
		
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        requestQueue = ((AboutMyHelpActivity)getActivity()).getRequestQueue();
        // Topics from HelpDao fill the list at once, before any network call. refreshReplies,
        // called at the end of this method, replaces them with the server's copy.
        topicList = HelpDao.loadOthersHelpTopics(ChatDao.getLoginAccount());
        topicAdapter = new HelpTopicAdapter(getActivity(), topicList);
        topicAdapter.setListener(new HelpTopicAdapter.HelpItemListener() {
        	@Override
        	public void onReplyClicked(int position, int index) {
        		// Remembers the tapped reply so that onActivityResult can attach the new reply to
        		// it.
        		selectedTopic = topicList.get(position);
        		selectedReply = topicList.get(position).getReplyList().get(index);
				Intent intent = new Intent();
				intent.setClass((AboutMyHelpActivity)getActivity(), EditActivity.class);
				startActivityForResult(intent, 26);
        	}
        	@Override
        	public void onReplyLongClicked(int position, int index) {
        		selectedTopic = topicList.get(position);
        		selectedReply = topicList.get(position).getReplyList().get(index);
        		if (selectedTopic == null || selectedReply == null) {
        			return ;
        		}
        		// Replies by another account offer "report", and the account's own replies offer
        		// "delete". The first two menu entries are the same in both menus.
        		if (!ChatDao.getLoginAccount().trim().equals(selectedReply.getAccount())) {
        			String[] menuName = new String[] {"回复", "复制", "举报"};
        			menuDialog = new MenuDialog(getActivity(), menuName);
        			menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener() {
        				@Override
        				public void onMenuSelected(int which) {
        					switch (which) {
        					case 0:
        						Intent intent = new Intent();
        						intent.setClass((AboutMyHelpActivity)getActivity(), EditActivity.class);
        						startActivityForResult(intent, 26);
        						break;
        					case 1:
        						String type = selectedReply.getType();
    							// Only replies of type "0" have their content copied; for any
    							// other type, choosing copy does nothing.
    							if ("0".equals(type)) {
    								ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE); 
    						        cmb.setText(selectedReply.getContent()); 
    							}
        						break;
        					case 2:
        						try {
        							JSONObject body = new JSONObject();
        							// The report carries type 1 and the author's account, and is
        							// sent through CacheRequestTask with the fragment's activity.
        							body.put("type", 1);
        							body.put("account", selectedReply.getAccount());
        							new CacheRequestTask(body, "http://203.0.113.10/BaseServer/client/reportHelp.do", getActivity()).execute(new Object());
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}
        						break;
        					}
        				}
        			});
        			menuDialog.show();
        		} else {
        			String[] menuName = new String[] {"回复", "复制", "删除"};
        			menuDialog = new MenuDialog(getActivity(), menuName);
        			menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener() {
        				@Override
        				public void onMenuSelected(int which) {
        					switch (which) {
        					case 0:
        						Intent intent = new Intent();
        						intent.setClass((AboutMyHelpActivity)getActivity(), EditActivity.class);
        						startActivityForResult(intent, 26);
        						break;
        					case 1:
        						String type = selectedReply.getType();
    							if ("0".equals(type)) {
    								ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE); 
    						        cmb.setText(selectedReply.getContent()); 
    							}
        						break;
        					case 2:
        						try {
        							JSONObject body = new JSONObject();
        							body.put("rid", selectedReply.getRid());
        							body.put("tid", selectedTopic.getTid());
        							JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/deleteHelpReply.do", body, new Listener() {
        								@Override
        								public void onSuccess(Object response) {
        									JSONObject jObject = (JSONObject) response;
        									String res = jObject.optString("res");
        									if ("0".equals(res)) {
        										// The tid and rid echoed by the server, not the
        										// selected fields, choose which entry to remove, so
        										// a newer selection cannot change the target.
        										String topicid = jObject.optString("tid");
        										String rid = jObject.optString("rid");
        										boolean isAccept = jObject.optBoolean("isAccept", false);
        										for (int i=0; i<topicList.size(); i++) {
        											String tid = topicList.get(i).getTid();
        											if (topicid.equals(tid)) {
        												List<HelpReplyModel> replyList = topicList.get(i).getReplyList();
        												if (replyList !=null && replyList.size() > 0) {
        													for (int j=0; j<replyList.size(); j++) {
        														HelpReplyModel reply = replyList.get(j);
        														if (rid.equals(reply.getRid())) {
        															// 删除的是被采纳的回复时，帖子恢复为未解决
        															if (isAccept) {
        																topicList.get(i).setBackid(null);
        																topicList.get(i).setSolve(false);
        															}
        															// Only the first reply with a matching rid is
        															// removed in that topic; the break ends the inner
        															// scan, but the outer loop still checks the
        															// remaining topics.
        															topicList.get(i).getReplyList().remove(j);
        															topicAdapter.setTopics(topicList);
        															break;
        														}
        													}
        												}
        											}
        										}
        									} else {
        										((AboutMyHelpActivity)getActivity()).showToast(getActivity(), "删除失败");
        									}
        								}
        								@Override
        								public void onCancel() {
        								}
        								@Override
        								public void onError(NetroidError netroidError) {
        									super.onError(netroidError);
        								}
        							});
        							// 5000 ms timeout with no retries.
        							request.setRetryPolicy(new DefaultRetryPolicy(5000, 0 ,1.0f));
        							request.addHeader("Accept-Charset", "UTF-8");
        							requestQueue.add(request);
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}
        						break;
        					}
        				}
        			});
        			menuDialog.show();
        		}
        	}
        	@Override
        	public void onInputClicked(int position) {
        		selectedTopic = topicList.get(position);
        		// Clearing selectedReply makes the result post a top-level reply to the topic.
        		selectedReply = null;
				Intent intent = new Intent();
				intent.setClass((AboutMyHelpActivity)getActivity(), EditActivity.class);
				startActivityForResult(intent, 26);
        	}
        });
        // The empty-state layout is toggled here and again after each refresh, since both paths
        // may produce an empty or null list.
        listView.setAdapter(topicAdapter);
        if (topicList == null || topicList.size() == 0) {
			noHelpLayout.setVisibility(View.VISIBLE);
		} else {
			noHelpLayout.setVisibility(View.GONE);
		}
        // Runs last because it needs requestQueue and topicAdapter, which are both set above.
        refreshReplies();
    }
	
	/**
	 * Fetches the topics the account has replied to, and also serves as the pull-down handler. It
	 * relies on onActivityCreated having set requestQueue and topicAdapter.
	 */
	public void refreshReplies() {
		JSONObject body = new JSONObject();
		try {
			body.put("acc", ChatDao.getLoginAccount());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/refreshMyReplyHelp.do",body, new Listener() {
			@Override
			public void onSuccess(Object response) {
				JSONObject jObject = (JSONObject) response;
				// The pull header reports success for any response, even when res is not "0" and
				// the list stays as it was.
				refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				try {
					// A missing res throws JSONException, which is caught below and leaves the
					// list untouched.
					String res = jObject.getString("res");
					if ("0".equals(res)) {
						// HelpDao turns the response into the new list, which replaces the old
						// list reference rather than merging into it.
						topicList = HelpDao.replaceOtherMyHelpTopics(jObject, ChatDao.getLoginAccount());
						topicAdapter.setTopics(topicList);
						if (topicList == null || topicList.size() ==0) {
							noHelpLayout.setVisibility(View.VISIBLE);
						} else {
							noHelpLayout.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(NetroidError netroidError) {
				refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
			}
		});
		request.setRetryPolicy(new DefaultRetryPolicy(8000, 0 ,1.0f));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 26:
			// Without a selected topic there is nothing to reply to. The return also skips the
			// super call at the end of this method.
			if (selectedTopic == null) {
				return ;
			}
			if (Activity.RESULT_OK == resultCode) {
				int type = data.getIntExtra("type", 0);
				JSONObject body = new JSONObject();
				String acc = ChatDao.getLoginAccount();
				if (acc == null) {
					acc = "";
				}
				try {
					// 回复自己的回复时，直接作为对帖子的回复
					String parentid = "";
					if (selectedReply != null) {
						parentid = selectedReply.getRid();
						// For example, replying to reply r7 by another account sends parentid r7;
						// if r7 belongs to the logged-in account, parentid is sent empty.
						if (selectedReply.getAccount().equals(ChatDao.getLoginAccount())) {
							parentid = "";
						}
					}
					body.put("topicid", selectedTopic.getTid());
					body.put("parentid", parentid == null ? "" : parentid);
					body.put("account", acc);
					body.put("pacc", selectedTopic.getAccount());
					body.put("ptime", selectedTopic.getTime());
					// A result of type 1 is a voice file path. Its bytes are sent as base64, and
					// its file name is sent as content, so rec/a.amr gives a.amr; the request type
					// is 2.
					if (type == 1) {
						String voiceFilePath = data.getStringExtra("data");
						String base64FileData = FileUtil.fileToBase64(voiceFilePath);
						if (base64FileData == null) {
							((AboutMyHelpActivity)getActivity()).showToast(getActivity(), "获取语音文件失败");
							return ;
						}
						String[] strArr = voiceFilePath.split(File.separator);
						String content = strArr[strArr.length-1];
						body.put("type", 2);
						body.put("content", content);
						body.put("data", base64FileData);
					} else {
						String content = data.getStringExtra("data");
						// Blank text sends nothing.
						if (content.trim().equals("")) {
							return ;
						}
						// Single quotes are replaced with ” before the text is sent.
						content = content.replaceAll("'", "”");
						body.put("type", 0);
						body.put("content", content);
					}
					JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/replyHelp.do",body, new Listener() {
						@Override
						public void onSuccess(Object response) {
							JSONObject jObject = (JSONObject) response;
							try {
								String res = jObject.getString("res");
								if ("0".equals(res)) {
									// The new reply is built from the server's echo, but the
									// display name comes from the logged-in user rather than from
									// the response.
									HelpReplyModel reply = new HelpReplyModel();
									reply.setRid(jObject.optString("rid"));
									reply.setTopicid(jObject.optString("topicid"));
									reply.setParentid(jObject.optString("parentid"));
									reply.setType(jObject.optString("type"));
									reply.setContent(jObject.optString("content"));
									reply.setAccount(jObject.optString("account"));
									reply.setName(ChatDao.getLoginName());
									reply.setReplyWho(jObject.optString("replyWho"));
									// The reply is appended to the topic with a matching tid, and
									// a reply list is created if that topic has none. If no topic
									// matches, nothing changes.
									for (int i=0; i<topicList.size(); i++) {
										if (jObject.optString("topicid").equals(topicList.get(i).getTid())) {
											List<HelpReplyModel> replyList = topicList.get(i).getReplyList();
											if (replyList == null) {
												replyList = new ArrayList<HelpReplyModel>();
											}
											replyList.add(reply);
											topicList.get(i).setReplyList(replyList);
											topicAdapter.setTopics(topicList);
											break;
										}
									}
								} else if ("10".equals(res)) {
									((AboutMyHelpActivity)getActivity()).showToast(getActivity(), "评论失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError netroidError) {
							// getActivity can be null if the fragment has been detached before the
							// request fails.
							Activity activity = getActivity();
							if (activity != null) {
								((AboutMyHelpActivity)activity).showToast(activity, "网络不给力，请稍后重试");
							}
						}
					});
					request.setRetryPolicy(new DefaultRetryPolicy(8000, 0 ,1.0f));
					request.addHeader("Accept-Charset", "UTF-8");
					requestQueue.add(request);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		// Called for every request code, including ones this fragment does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
