/*
 * Shows a city-scoped list of help topics with their replies, and lets a logged-in user post
 * topics, reply by text or voice, accept a reply, delete their own topics and replies, and report
 * others' replies. Topics first come from the local HelpDao cache, then `loadTopics` replaces them
 * from the server, and load-more appends pages parsed off the main thread by `ParseTopicsTask`.
 * The `topics` list is shared by every listener and handed back to `topicAdapter` after each
 * change. `currentTopic` and `currentReply` carry context from the adapter callbacks into
 * `onActivityResult`, `deleteReply` and `acceptReply`. `requestQueue` and `imageLoader` are set in
 * `onActivityCreated`, which must run before any request or avatar load.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.EditActivity;
import com.melvetro.huangqiu.dawm.EditHelpTopicActivity;
import com.melvetro.huangqiu.dawm.HelpItemDetailActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.VoiceHelpActivity;
import com.melvetro.huangqiu.dawm.adapter.HelpTopicAdapter;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.util.CacheRequestTask;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.util.HelpDao;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.huangqiu.widget.MenuDialog;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.RequestQueue;
import com.garrivan.refresh_view.BaseCommunityRefresh;
import com.garrivan.refresh_view.CommunityHeaderView;
import com.garrivan.refresh_view.CommunityRefresh;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning raised by the non-static anonymous Handler assigned to
 * `messageHandler`, which keeps a reference to this fragment.
 */
@SuppressLint("HandlerLeak")
public final class HelpFragment extends Fragment
{
	/**
	 * Values for `Message.what` that `messageHandler` uses to update the loading flags and the
	 * progress bar on the main thread.
	 */
	private static final int LOAD_TOPICS = 0;
	private static final int LOAD_MORE_TOPICS_START = 1;
	private static final int LOAD_MORE_TOPICS_COMPLETE = 2;

	/**
	 * Request codes passed to `startActivityForResult`, which `onActivityResult` uses to dispatch
	 * each result. The values only need to differ from one another.
	 */
	private static final int RESULT_NEW_TOPIC = 23;
	private static final int RESULT_TOPIC_REFRESH = 24;
	private static final int RESULT_TOPIC_ANSWER = 25;
	private static final int RESULT_TOPIC_REPLY = 26;
	
	/**
	 * Context for the next reply, accept or delete: the adapter callbacks set both before opening
	 * EditActivity or a menu. A null `currentReply` means the reply targets the topic itself.
	 */
	HelpTopicModel currentTopic = null;
	HelpReplyModel currentReply = null;
	
	private MenuDialog menuDialog = null;
	
	/**
	 * Pull-to-refresh list container that hosts the header, the topic rows and the load-more
	 * footer. Every request callback must call its finish method so the spinner stops.
	 */
	CommunityRefresh refreshView = null;
	private CommunityHeaderView headerView = null;
	private RelativeLayout rightButtonLayout = null;
	private ImageView rightButtonIcon = null;
	private ProgressBar progressBar = null;
	HelpTopicAdapter topicAdapter = null;
	/**
	 * Backing list for `topicAdapter`. It is mutated in place and then passed back through
	 * `setTopics`, except after a full refresh, where it is replaced by the list HelpDao returns.
	 */
	List<HelpTopicModel> topics = null;
	private RelativeLayout leftButtonLayout = null;
	private ImageView leftButtonIcon = null;
	
    // 当前是否正在加载数据
    private boolean loadingTopics = false;
    /**
     * Both loading flags guard against overlapping requests. `loadingTopics` is set directly in
     * `loadTopics`. Both are cleared, and `loadingMore` is also set, only when `messageHandler`
     * processes the matching message.
     */
    private boolean loadingMore = false;
    
    // 声明一个请求队列对象
	RequestQueue requestQueue;
	/**
	 * Built in `onActivityCreated` from the shared request queue, so it is null until then.
	 * `loadAvatar` depends on it.
	 */
	private com.melvetro.network.netroid.loader.ImageLoader imageLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Only inflates the layout and wires the listeners here. Data and network objects are set
		// up later in `onActivityCreated`, after the host activity exists.
		View view = inflater.inflate(R.layout.help_layout, container, false);
		
		refreshView = (CommunityRefresh) view.findViewById(R.id.communityRefresh);
		headerView = (CommunityHeaderView) refreshView.getHeaderView();

		// Pull-down runs a full reload. Pull-up requests the page after the last loaded topic.
		refreshView.setRefreshListener(new BaseCommunityRefresh.RefreshListener()
		{
			
			@Override
			public void onRefresh()
			{
				
				// A pull-down while a reload is in flight is ignored inside `loadTopics`, because
				// `loadingTopics` is still true.
				loadTopics();
				
			}
			@Override
			public void onLoadMore()
			{
				// Skips a second page request while one is pending. The flag turns true only once
				// the START message sent below has been handled.
				if(!loadingMore)
				{
					JSONObject object = new JSONObject();
					try
					{
						// With no topics there is no last id to page from, so the footer is closed
						// without any request.
						if(topics != null && topics.size() > 0)
						{
							int size = topics.size();
							// The server pages by the tid of the last row. For example, with 20
							// topics loaded, the tid of `topics.get(19)` is sent as `lastId`.
							object.put("lastId", topics.get(size-1).getTid());
							object.put("city", DawmApplication.getInstance().getCity());
							messageHandler.sendEmptyMessage(LOAD_MORE_TOPICS_START);
							com.melvetro.network.netroid.request.JsonObjectRequest topicsRequest = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/BaseServer/client/loadMoreHelp.do", object, new Listener()
							{

								@Override
								public void onSuccess(Object response)
								{
									
									JSONObject object = (JSONObject)response;
									String isSuccess = object.optString("res");
									if("0".equals(isSuccess))
									{
										JSONArray array = object.optJSONArray("topic");
										// An empty page means the end of the list: a "no more
										// data" toast is shown, and the load-more state is cleared
										// on the spot instead of through `ParseTopicsTask`.
										if(array.length()==0)
										{
											if(getActivity() != null)
											{
												Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
											}
											messageHandler.sendEmptyMessage(LOAD_MORE_TOPICS_COMPLETE);
											refreshView.finishLoadMore();
						      				refreshView.notifyDataChanged(); 
										}
										else
										{
											// Caches the raw page in HelpDao before parsing, then
											// builds the models on a background thread.
											// `ParseTopicsTask.onPostExecute` appends them and
											// clears the load-more state.
											HelpDao.addHelpTopics(object);
											new ParseTopicsTask().execute(new JSONArray[]{array});
										}
									}
									else
									{
										// Any `res` other than "0" ends the load-more without
										// changing the list.
										messageHandler.sendEmptyMessage(LOAD_MORE_TOPICS_COMPLETE);
										refreshView.finishLoadMore();
									}
									
								}
								
								@Override
								public void onError(NetroidError error)
								{
									messageHandler.sendEmptyMessage(LOAD_MORE_TOPICS_COMPLETE);
									refreshView.finishLoadMore();
								}
								
							});
							// An 8-second timeout with no retries and a backoff multiplier of 1.0.
							// Full loads use this policy, while single-item actions use 5 seconds.
							topicsRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
							topicsRequest.addHeader("Accept-Charset", "UTF-8");
							requestQueue.add(topicsRequest);
						}
						else
						{
							// Closes the footer even when no request is made, so the load-more
							// spinner does not stay visible.
							refreshView.finishLoadMore();
						}
						
					}
					catch (JSONException e)
					{
						// A failed body build only clears the flag. The footer is left as the
						// request path would leave it.
						messageHandler.sendEmptyMessage(LOAD_MORE_TOPICS_COMPLETE);
						e.printStackTrace();
					}
				}
				
			}
			
		});
		
		// Header shortcuts. Each one skips the action when ClickUtil reports a fast double click,
		// and shows a login toast when no user is logged in.
		refreshView.setHeaderClickListener(new CommunityRefresh.HeaderClickListener()
		{

			@Override
			public void onHeaderClick(int viewId)
			{
				
				switch (viewId)
				{
					case R.id.avatar:
						if(!ClickUtil.isFastDoubleClick())
						{
							if(ChatDao.hasLoginUser())
							{
								((BeeMainActivity)getActivity()).openActivity(112);
							}
							else
							{
								((BeeMainActivity)getActivity()).showToast(getActivity(), "请先登录");
							}
						}
						break;
					case R.id.topic:
						if(!ClickUtil.isFastDoubleClick())
						{
							if(ChatDao.hasLoginUser())
							{
								final Intent intent = new Intent();
								// The same AboutMyHelpActivity opens on tab 0 for the topic entry
								// and tab 1 for the reply entry.
								intent.putExtra("tab", 0);
								intent.setClass((BeeMainActivity)getActivity(), AboutMyHelpActivity.class);
								startActivity(intent);
							}
							else
							{
								((BeeMainActivity)getActivity()).showToast(getActivity(), "请先登录");
							}
						}
						break;
					case R.id.reply:
						if(!ClickUtil.isFastDoubleClick())
						{
							if(ChatDao.hasLoginUser())
							{
								final Intent intent = new Intent();
								intent.putExtra("tab", 1);
								intent.setClass((BeeMainActivity)getActivity(), AboutMyHelpActivity.class);
								startActivity(intent);
							}
							else
							{
								((BeeMainActivity)getActivity()).showToast(getActivity(), "请先登录");
							}
						}
						break;
					default:
						break;
				}
				
			}
			
		});
		
		// Opens the topic detail by tid. The result comes back as RESULT_TOPIC_ANSWER, carrying
		// the tid and the new answer count.
		refreshView.setItemClickListener(new BaseCommunityRefresh.ItemClickListener()
		{

			@Override
			public void onItemClick2(int position)
			{
				Intent intent = new Intent();
				intent.putExtra("tid", topics.get(position).getTid());
				intent.setClass((BeeMainActivity)getActivity(), HelpItemDetailActivity.class);
				startActivityForResult(intent, RESULT_TOPIC_ANSWER);
			}
		});
		
		// Long-pressing a row offers deletion only when the logged-in account matches the topic's
		// author. Otherwise nothing is shown.
		refreshView.setItemLongClickListener(new BaseCommunityRefresh.ItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick2(final int position)
			{
				final HelpTopicModel topic = topics.get(position);
				if(ChatDao.hasLoginUser())
				{
					if(ChatDao.getLoginAccount().equals(topic.getAccount()))
					{
						String menus[] = {"删除"};
						menuDialog = new MenuDialog(getActivity(), menus);
						menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener()
						{

							@Override
							public void onMenuSelected(int position2)
							{
								if(!ClickUtil.isFastDoubleClick())
								{
									// 删除
									try
									{
										JSONObject object = new JSONObject();
										// The tid is read again at selection time, and the local
										// row is later removed by the tid the server echoes, not
										// by `position`.
										object.put("tid", topics.get(position).getTid());
										com.melvetro.network.netroid.request.JsonObjectRequest jsonObjectRequest = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/BaseServer/client/deleteMyTopic.do", object, new Listener() {

											@Override
											public void onSuccess(Object response)
											{
												JSONObject object = (JSONObject) response;
												// On success, the list is scanned for the echoed tid
												// and the first match is removed. If the tid is no
												// longer in the list, nothing changes.
												if ("0".equals(object.optString("res"))) {
													String tid = object.optString("tid");
													for(int i=0; i<topics.size(); i++)
													{
														if(topics.get(i).getTid().equals(tid))
														{
															topics.remove(i);
															topicAdapter.setTopics(topics);
															break;
														}
														
													}
												} else {
													((BeeMainActivity)getActivity()).showToast(getActivity(), "删除失败");
												}
												
												
											}

											@Override
											public void onError(NetroidError error) {
												((BeeMainActivity)getActivity()).showToast(getActivity(), "删除失败");
											}
										});
										jsonObjectRequest
												.setRetryPolicy(new DefaultRetryPolicy(
														5000, 0,
														1.0f));
										jsonObjectRequest.addHeader(
												"Accept-Charset",
												"UTF-8");
										requestQueue.add(
												jsonObjectRequest);
									} catch (JSONException e)
									{
										e.printStackTrace();
									}
								}
								
							}
						});
						menuDialog.show();
					}
				}
				
				// Returning true consumes the long press in every branch, including when no menu
				// is shown.
				return true;
				
			}
			

			
		});
		
		// The right title button opens the topic editor. The new topic comes back as a JSON string
		// under the "topic" extra, which is handled in RESULT_NEW_TOPIC.
		rightButtonLayout = (RelativeLayout)view.findViewById(R.id.titleRightButton);
		rightButtonLayout.setVisibility(View.VISIBLE);
		rightButtonLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(!ClickUtil.isFastDoubleClick())
				{
					if(!ChatDao.hasLoginUser())
					{
						CustomToast.makeTextOnTop(getActivity(), "请先登录", 2000).show();
					}
					else
					{
						Intent intent = new Intent();
						intent.setClass((BeeMainActivity)getActivity(), EditHelpTopicActivity.class);
						startActivityForResult(intent, RESULT_NEW_TOPIC);
					}
				}
			}
		});
		rightButtonIcon = (ImageView)view.findViewById(R.id.titleRightButtonChild);
		rightButtonIcon.setImageResource(R.drawable.icon_edit);
		progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
		
		// The left title button opens VoiceHelpActivity for logged-in users without waiting for a
		// result, so nothing in this list updates when it closes.
		leftButtonLayout = (RelativeLayout)view.findViewById(R.id.titleLeftButton);
		leftButtonLayout.setVisibility(View.VISIBLE);
		leftButtonLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(!ClickUtil.isFastDoubleClick())
				{
					if(!ChatDao.hasLoginUser())
					{
						CustomToast.makeTextOnTop(getActivity(), "请先登录", 2000).show();
					}
					else
					{
						Intent intent = new Intent();
						intent.setClass((BeeMainActivity)getActivity(), VoiceHelpActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		leftButtonIcon = (ImageView)view.findViewById(R.id.titleLeftButtonChild);
		leftButtonIcon.setImageResource(R.drawable.icon_urgency);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after the host BeeMainActivity exists. The queue is taken from it, so every request
		// here shares the activity's queue.
		super.onActivityCreated(savedInstanceState);
		
		requestQueue = ((BeeMainActivity)getActivity()).getRequestQueue();
		
		// The bitmap cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes.
		imageLoader = new SelfImageLoader(requestQueue, 
								new com.melvetro.network.netroid.cache.BitmapImageCache(5 * 1024 * 1024), getResources(),
								((BeeMainActivity)getActivity()).getAssets());
		
		// Must come after `imageLoader` is assigned, because `loadAvatar` passes it to the header
		// avatar view.
		loadAvatar();
		// Shows the cached topics straight away, and `loadTopics` at the end replaces them once
		// the server answers with a non-empty list.
		topics = HelpDao.loadHelpTopics();
		topicAdapter = new HelpTopicAdapter(getActivity(), topics);
		
		topicAdapter.setListener(new HelpTopicAdapter.HelpItemListener()
		{

			@Override
			public void onInputClicked(int position)
			{
				// Replying to the topic itself: `currentReply` is cleared so that
				// RESULT_TOPIC_REPLY sends an empty `parentid`.
				if(ChatDao.hasLoginUser())
				{
					currentTopic = topics.get(position);
					currentReply = null;
					final Intent intent = new Intent();
					intent.setClass((BeeMainActivity)getActivity(), EditActivity.class);
					startActivityForResult(intent, RESULT_TOPIC_REPLY);
				}
				
			}

			@Override
			public void onReplyClicked(final int position1, final int position2)
			{
				if(ChatDao.hasLoginUser())
				{
					// Bounds check on the reply index: `position2` must be at most size - 1. For a
					// list of 3 replies, indexes 0 to 2 pass and 3 is ignored.
					if(topics.get(position1).getReplyList()!=null && position2<=topics.get(position1).getReplyList().size() - 1)
					{
						currentTopic = topics.get(position1);
						currentReply = topics.get(position1).getReplyList().get(position2);
						final Intent intent = new Intent();
						intent.setClass((BeeMainActivity)getActivity(), EditActivity.class);
						startActivityForResult(intent, RESULT_TOPIC_REPLY);
					}
				}
			}

			@Override
			public void onReplyLongClicked(final int position1, final int position2)
			{
				if(ChatDao.hasLoginUser())
				{
					// Same bounds check as a tap. The menu contents then depend on who wrote the
					// topic and who wrote the reply.
					if(topics.get(position1).getReplyList()!=null && position2<=topics.get(position1).getReplyList().size() - 1)
					{
						currentTopic = topics.get(position1);
						currentReply = topics.get(position1).getReplyList().get(position2);
						// 判断是不是自己的回复或者是自己的话题的评论
						if(currentTopic != null && currentReply != null)
						{
							final String account = ChatDao.getLoginAccount();
							// Topic owner branch. If the reply is also the owner's, the menu is
							// reply/copy/delete. Otherwise it is accept/reply/copy/report.
							if(account.trim().equals(currentTopic.getAccount()))
							{
								if(account.trim().equals(currentReply.getAccount()))
								{
									// Each `onMenuSelected` index follows the order of this
									// `menus` array, so reordering the array changes what each
									// index does.
									String menus[] = {"回复", "复制", "删除"};
									menuDialog = new MenuDialog(getActivity(), menus);
									menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener()
									{

										@Override
										public void onMenuSelected(int position)
										{
											switch (position)
											{
												case 0: // 回复
													final Intent intent1 = new Intent();
													intent1.setClass((BeeMainActivity)getActivity(), EditActivity.class);
													startActivityForResult(intent1, RESULT_TOPIC_REPLY);
													break;
												case 1:	// 复制
													// Copy is offered for every reply but acts only on
													// type "0" replies. Other types put nothing on the
													// clipboard.
													if("0".equals(currentReply.getType()))
													{
														ClipboardManager copy = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE); 
														copy.setText(currentReply.getContent()); 
													}
													break;
												case 2: // 删除
													deleteReply();
													break;
												default:
													break;
											}
													
										}
									});
									menuDialog.show();
								}
								else
								{
									String menus[] = {"采纳", "回复", "复制", "举报"};
									menuDialog = new MenuDialog(getActivity(), menus);
									menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener()
									{

										@Override
										public void onMenuSelected(int position)
										{
											switch (position)
											{
												case 0: // 采纳
													acceptReply();
													break;
												case 1: // 回复
													final Intent intent1 = new Intent();
													intent1.setClass((BeeMainActivity)getActivity(), EditActivity.class);
													startActivityForResult(intent1, RESULT_TOPIC_REPLY);
													break;
												case 2:	// 复制
													if("0".equals(currentReply.getType()))
													{
														ClipboardManager copy = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE); 
														copy.setText(currentReply.getContent()); 
													}
													break;
												case 3: // 举报
												{
													try
													{
														JSONObject object = new JSONObject();
														object.put("type", 1);
														object.put("account", currentReply.getAccount());
														// Reports the reply's author with type 1 through
														// CacheRequestTask instead of the shared request
														// queue. No local state changes.
														CacheRequestTask task = new CacheRequestTask(object, "http://203.0.113.10/BaseServer/client/reportHelp.do", getActivity());
														task.execute(new Object());
													}
													catch (JSONException e)
													{
														e.printStackTrace();
													}
												}
													
													break;
												default:
													break;
											}
													
										}
									});
									menuDialog.show();
								}
								
							}
							else
							{
								// Non-owner branch: someone else's reply gets reply/copy/report,
								// and the user's own reply gets reply/copy/delete.
								if(!account.trim().equals(currentReply.getAccount()))
								{
									String menus[] = {"回复", "复制", "举报"};
									menuDialog = new MenuDialog(getActivity(), menus);
									menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener()
									{

										@Override
										public void onMenuSelected(int position)
										{
											switch (position)
											{
												case 0: // 回复
													final Intent intent1 = new Intent();
													intent1.setClass((BeeMainActivity)getActivity(), EditActivity.class);
													startActivityForResult(intent1, RESULT_TOPIC_REPLY);
													break;
												case 1:	// 复制
													if("0".equals(currentReply.getType()))
													{
														ClipboardManager copy = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE); 
														copy.setText(currentReply.getContent()); 
													}
													break;
												case 2: // 举报
												{
													try
													{
														JSONObject object = new JSONObject();
														object.put("type", 1);
														object.put("account", currentReply.getAccount());
														CacheRequestTask task = new CacheRequestTask(object, "http://203.0.113.10/BaseServer/client/reportHelp.do", getActivity());
														task.execute(new Object());
													}
													catch (JSONException e)
													{
														e.printStackTrace();
													}
												}
													
													break;
												default:
													break;
											}
													
										}
									});
									menuDialog.show();
								}
								else
								{
									String menus[] = {"回复", "复制", "删除"};
									menuDialog = new MenuDialog(getActivity(), menus);
									menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener()
									{

										@Override
										public void onMenuSelected(int position)
										{
											switch (position)
											{
												case 0: // 回复
													final Intent intent1 = new Intent();
													intent1.setClass((BeeMainActivity)getActivity(), EditActivity.class);
													startActivityForResult(intent1, RESULT_TOPIC_REPLY);
													break;
												case 1:	// 复制
													if("0".equals(currentReply.getType()))
													{
														ClipboardManager copy = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE); 
														copy.setText(currentReply.getContent()); 
													}
													break;
												case 2: // 删除
													deleteReply();
													break;
												default:
													break;
											}
													
										}
									});
									menuDialog.show();
								}
								
							}
						}
						
					}
				}
				
			}
			
		});
		// Attaches the adapter only after its listener is set, then starts the network refresh.
		refreshView.setAdapter(topicAdapter);
		loadTopics();
	}

	/**
	 * Deletes `currentReply` on the server. It relies on `currentTopic` and `currentReply` having
	 * been set by `onReplyLongClicked` before the menu was shown.
	 */
	private void deleteReply()
	{
		try
		{
			JSONObject object = new JSONObject();
			object.put("rid", currentReply.getRid());
			object.put("tid", currentTopic.getTid());
			com.melvetro.network.netroid.request.JsonObjectRequest jsonObjectRequest = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/BaseServer/client/deleteHelpReply.do", object, new Listener() {

				@Override
				public void onSuccess(Object response)
				{
					JSONObject object = (JSONObject) response;
					if ("0".equals(object.optString("res"))) {
						// The server echoes tid, rid and `isAccept`. The local list is matched on
						// these returned values, not on `currentTopic`.
						String tid = object.optString("tid");
						String rid = object.optString("rid");
						boolean isAccept = object.optBoolean("isAccept", false);
						for(int i=0; i<topics.size(); i++)
						{
							if(tid.equals(topics.get(i).getTid()))
							{
								List<HelpReplyModel> replyies = topics.get(i).getReplyList();
								if(replyies != null && replyies.size() > 0)
								{
									for(int j=0; j<replyies.size(); j++)
									{
										if(rid.equals(replyies.get(j).getRid()))
										{
											// Deleting the accepted reply clears the topic's
											// accepted id and its solved flag, mirroring how
											// `parseTopics` derives solved from `backid`.
											if(isAccept)
											{
												topics.get(i).setBackid(null);
												topics.get(i).setSolve(false);
											}
											// Removes only the first reply with the matching rid,
											// then stops scanning that topic's replies. The outer
											// loop still checks the remaining topics.
											topics.get(i).getReplyList().remove(j);
											topicAdapter.setTopics(topics);
											break;
										}
									}
								}
							}
							
						}
					} else {
						((BeeMainActivity)getActivity()).showToast(getActivity(), "删除失败");
					}
					
					
				}

				@Override
				public void onCancel()
				{
				}

				@Override
				public void onError(NetroidError error)
				{
					super.onError(error);
				}
			});
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
			jsonObjectRequest.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(jsonObjectRequest);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 采纳当前回复为最佳意见
	 */
	private void acceptReply()
	{
		try
		{
			// Sends the topic id, the reply id, the reply author and the reply time.
			JSONObject object = new JSONObject();
			object.put("tid", currentTopic.getTid());
			object.put("rid", currentReply.getRid());
			object.put("acc", currentReply.getAccount());
			object.put("time", currentReply.getTime());
			com.melvetro.network.netroid.request.JsonObjectRequest jsonObjectRequest = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/BaseServer/client/acceptHelpReply.do", object, new Listener() {

				@Override
				public void onSuccess(Object response)
				{
					JSONObject object = (JSONObject) response;
					String res = object.optString("res");
					// Result codes: "0" marks the echoed topic solved with the echoed rid as its
					// accepted reply, "1" shows an already-accepted toast, "10" shows a failure
					// toast, and any other code is ignored.
					if ("0".equals(res)) {
						String rid = object.optString("rid");
						String tid = object.optString("tid");
						for(int i=0; i<topics.size(); i++)
						{
							if(tid.equals(topics.get(i).getTid()))
							{
								topics.get(i).setBackid(rid);
								topics.get(i).setSolve(true);
								topicAdapter.setTopics(topics);
								break;
							}
						}
					} else if ("1".equals(res)) {
						((BeeMainActivity)getActivity()).showToast(getActivity(), "您已经采纳了最佳意见");
					} else if ("10".equals(res)) {
						((BeeMainActivity)getActivity()).showToast(getActivity(), "采纳失败");
					}
				}

				@Override
				public void onCancel()
				{
				}

				@Override
				public void onError(NetroidError error)
				{
					super.onError(error);
				}
			});
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
			jsonObjectRequest.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(jsonObjectRequest);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载所有求助的数据
	 */
	private void loadTopics()
	{
		// Only one full load runs at a time. The flag is set here directly and cleared through a
		// LOAD_TOPICS message on success, on error or on a body-building failure.
		if(!loadingTopics)
		{
			// Setting the flag before the request is queued makes a pull-down during the request a
			// no-op.
			this.loadingTopics = true;
			progressBar.setVisibility(View.VISIBLE);
			JSONObject object = new JSONObject();
			String city = DawmApplication.getInstance().getCity();
			try
			{
				object.put("city", city);
				com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/BaseServer/client/refreshHelp.do", object, new Listener() {

					@Override
					public void onSuccess(Object response)
					{
						JSONObject object = (JSONObject)response;
						// Clears the flag and hides the progress bar before parsing, so the UI is
						// unblocked even if the parse below fails.
						messageHandler.sendEmptyMessage(LOAD_TOPICS);
						refreshView.finishRefresh();
						try
						{
							if("0".equals(object.getString("res")))
							{
								// Saves the response to HelpDao and takes the models it returns. A
								// null or empty result keeps the current list, so an empty server
								// answer does not wipe cached topics.
								List<HelpTopicModel> newTopics = HelpDao.saveHelpTopics(object);
								if(newTopics != null && newTopics.size() > 0)
								{
									topics = newTopics;
									topicAdapter.setTopics(topics);
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// Runs even when `res` is not "0" or parsing threw, so the list view is
						// always told to redraw after a refresh.
						refreshView.notifyDataChanged();
					}

					@Override
					public void onError(NetroidError error)
					{
						refreshView.finishRefresh();
						// On a network error the cached list stays on screen and only the loading
						// state is reset.
						messageHandler.sendEmptyMessage(LOAD_TOPICS);
					}
				});
				request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
				request.addHeader("Accept-Charset", "UTF-8");
				requestQueue.add(request);
			}
			catch (JSONException e)
			{
				// If the body cannot be built, the flag is still cleared so later refreshes are
				// not blocked.
				messageHandler.sendEmptyMessage(LOAD_TOPICS);
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Dispatches on the request codes above. `resultCode` -1 is `Activity.RESULT_OK`. The early
	 * returns in the reply branch skip `super.onActivityResult`.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			case RESULT_NEW_TOPIC:
				if(-1 == resultCode)
				{
					try
					{
						// The editor returns the created topic as a JSON string. It is cached in
						// the same {"topic": [...]} shape the load-more response uses, then
						// inserted at index 0.
						JSONObject object = new JSONObject(data.getStringExtra("topic"));
						HelpDao.addHelpTopics(new JSONObject().put("topic", new JSONArray().put(object)));
						HelpTopicModel topic = new HelpTopicModel();
						topic.setTid(object.optString("tid"));
						topic.setAccount(object.optString("account"));
						topic.setName(object.optString("name"));
						topic.setAvatar(object.optString("avatar"));
						topic.setPersonalized(object.optString("personalized"));
						topic.setUpdatetime(object.optString("updatetime"));
						topic.setType(object.optString("type"));
						topic.setContent(object.optString("content"));
						String pic = object.optString("picture");
						// A blank `picture` gives null picture URLs. Otherwise the value is split
						// on commas, so "a.jpg,b.jpg" gives two entries.
						if(pic!=null && !pic.trim().equals(""))
						{
							List<String> urls = new ArrayList<String>();
							String[] ns = pic.split(",");
							for (String url : ns)
							{
								urls.add(url);
							}
							topic.setPictureUrls(urls);
						}
						else
						{
							topic.setPictureUrls(null);
						}
						topic.setVoice(object.optString("voice"));
						topic.setBackid(object.optString("backid"));
						topic.setUrgencydegree(object.optString("urgencydegree"));
						topic.setAnswer(object.optString("answer"));
						topic.setDistrict(object.optString("district"));
						topic.setTime(object.optString("time"));
						// The new topic goes to the top and the list scrolls up so it is visible.
						topics.add(0, topic);
						topicAdapter.setTopics(topics);
						refreshView.scrollToTop();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				break;
			case RESULT_TOPIC_REFRESH:
				// Rebuilds the list from the HelpDao cache instead of the network.
				if(-1 == resultCode)
				{
					// 这里更新下数据源
					topics = new ArrayList<HelpTopicModel>();
					topics = HelpDao.loadHelpTopics();
					topicAdapter.setTopics(topics);
				}
				break;
			case RESULT_TOPIC_REPLY:
				// Without a current topic the result is dropped and the method returns before
				// calling super.
				if(currentTopic != null)
				{
					if(-1 == resultCode)
					{
						final int type = data.getIntExtra("type", 0);
						JSONObject object = new JSONObject();
						String loginAccount = ChatDao.getLoginAccount();
						if(loginAccount == null)
						{
							loginAccount = "";
						}
						String parentid = "";
						// A reply to another user's reply carries that reply's rid as `parentid`.
						// A reply to the user's own reply is sent with an empty `parentid`, the
						// same as replying to the topic.
						if(currentReply != null)
						{
							parentid = currentReply.getRid();
							if(currentReply.getAccount().equals(ChatDao.getLoginAccount()))
							{
								parentid = "";
							}
						}
						try
						{
							object.put("topicid", currentTopic.getTid());
							object.put("parentid", parentid == null ? "" : parentid);
							object.put("account", loginAccount);
							object.put("pacc", currentTopic.getAccount());
							object.put("ptime", currentTopic.getTime());
							// Type 1 from EditActivity means a voice recording. Its file path
							// arrives in "data", is Base64-encoded, and is sent as type 2.
							// Anything else is sent as text, type 0.
							if(type == 1)
							{
								String mp3 = data.getStringExtra("data");
								String base64Data = FileUtil.fileToBase64(mp3);
								if(base64Data == null)
								{
									((BeeMainActivity)getActivity()).showToast(getActivity(), "获取语音文件失败");
									return;
								}
								// The file name is the last path segment. For example,
								// "/sdcard/rec/a.mp3" gives "a.mp3".
								String[] mpStrings = mp3.split(File.separator);
								String mpName = mpStrings[mpStrings.length-1];
								object.put("type", 2);
								object.put("content", mpName);		
								object.put("data", base64Data);
							}
							else
							{
								String content = data.getStringExtra("data");
								if(content.trim().equals(""))
								{
									return;
								}
								// Every straight apostrophe in the text is replaced with the "”"
								// character before it is sent. Blank text is dropped above without
								// a request.
								content = content.replaceAll("'", "”");
								object.put("type", 0);
								object.put("content", content);
							}
							com.melvetro.network.netroid.request.JsonObjectRequest jsonObjectRequest = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/BaseServer/client/replyHelp.do", object, new Listener() {

								@Override
								public void onSuccess(Object response)
								{
									JSONObject object = (JSONObject) response;
									try {
										// `getString` throws when "res" is missing, and the catch
										// below then skips the local update. Code "10" shows a
										// failure toast, and any other code is ignored.
										String res = object.getString("res");
										if ("0".equals(res))
										{
											HelpReplyModel reply = new HelpReplyModel();
											reply.setRid(object.optString("rid"));
											reply.setTopicid(object.optString("topicid"));
											reply.setParentid(object.optString("parentid"));
											reply.setType(object.optString("type"));
											reply.setContent(object.optString("content"));
											reply.setAccount(object.optString("account"));
											// The author name comes from the local login, while
											// the remaining fields come from the server echo.
											reply.setName(ChatDao.getLoginName());
											reply.setReplyWho(object.optString("replyWho"));
											for(int i=0; i<topics.size(); i++) {
												if(object.optString("topicid").equals(topics.get(i).getTid())) {
													List<HelpReplyModel> replies = topics.get(i).getReplyList();
													// A topic with no reply list gets a new one, so the
													// first reply can be appended and stored back on the
													// topic.
													if(replies == null) {
														replies = new ArrayList<HelpReplyModel>();
													}
													replies.add(reply);
													topics.get(i).setReplyList(replies);
													topicAdapter.setTopics(topics);
													break;
												}
											}
											
										} else if ("10".equals(res)) {
											((BeeMainActivity)getActivity()).showToast(getActivity(), "评论失败");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}

								@Override
								public void onError(NetroidError error) {
									((BeeMainActivity)getActivity()).showToast(getActivity(), 
											"网络不给力，请稍后重试");
								}
							});
							jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
							jsonObjectRequest.addHeader("Accept-Charset", "UTF-8");
							requestQueue.add(jsonObjectRequest);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						
					}
				}
				else
				{
					return;
				}
				break;
			case RESULT_TOPIC_ANSWER:
				if(-1 == resultCode) 
				{
					// The detail screen returns the tid and an answer count. For example, num 3
					// sets the first matching topic's answer text to "3人回答".
					String tid = data.getStringExtra("tid");
					if(tid!=null)
					{
						int len = topics.size();
						boolean refresh = false;
						for(int i=0; i<len; i++)
						{
							if(tid!=null && topics.get(i).getTid().equals(tid))
							{
								String answer = String.valueOf(data.getIntExtra("num", 0))+"人回答";
								topics.get(i).setAnswer(answer);
								refresh = true;
								break;
							}
						}
						
						if(refresh)
						{
							topicAdapter.setTopics(topics);
						}
					}
				}
				break;
			default:
				break;
		}
		// Reached for every request code except the early returns in the reply branch.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy()
	{
		// The adapter is null if the fragment is destroyed before `onActivityCreated`. Otherwise
		// its playback is stopped before the fragment goes away.
		if(topicAdapter != null)
		{
			topicAdapter.stopPlaying();
		}
		super.onDestroy();
	}
	
	/**
	 * Created when the fragment is constructed, so its messages run on the looper of that thread.
	 * All flag and progress bar changes are funnelled through it from the network callbacks and
	 * the AsyncTask.
	 */
	Handler messageHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		super.handleMessage(msg);
    		switch (msg.what)
    		{
    			case LOAD_TOPICS:
    				// Ends a full load: a new refresh may start and the progress bar is hidden.
    				loadingTopics = false;
    				progressBar.setVisibility(View.GONE);
    				break;
    			case LOAD_MORE_TOPICS_START:
    				// `loadingMore` is true only from when START is handled until COMPLETE is
    				// handled.
    				loadingMore = true;
    				break;
    			case LOAD_MORE_TOPICS_COMPLETE:
    				loadingMore = false;
    				break;
    			default:
    				break;
    		}
    	}
    };
    
    /**
   	 * 异步任务----解析求助列表
   	 *
   	 */
   	private final class ParseTopicsTask extends AsyncTask
   	{

   		/**
   		 * Parses on the worker thread. `params` is the single-element JSONArray array passed by
   		 * `execute`.
   		 */
   		@Override
   		protected Object doInBackground(Object... params)
   		{
   			return parseTopics((JSONArray[])params);
   		}

   		@Override
   		protected void onPostExecute(Object result)
   		{
   			// Appends only a non-empty parsed page. A null result (no data) or an empty one leaves
   			// the list as it is.
   			List<HelpTopicModel> mHelpTopics = (List<HelpTopicModel>)result;
   			super.onPostExecute(mHelpTopics);
   			if(mHelpTopics != null && mHelpTopics.size() > 0)
			{
            	if(null != mHelpTopics && mHelpTopics.size() > 0)
				{
            		topics.addAll(mHelpTopics);
            		topicAdapter.setTopics(topics);
				}
            }
   			// Always releases the load-more state and closes the footer, whether or not anything
   			// was appended.
   			messageHandler.sendEmptyMessage(LOAD_MORE_TOPICS_COMPLETE);
   			refreshView.finishLoadMore();
      		refreshView.notifyDataChanged(); 
   		}
   	}

    /**
     * Converts one page of topic JSON into models. It is static and does not touch fragment state,
     * so it can run off the main thread. Only `arrays[0]` is read, and it returns null only when
     * that array is null.
     */
    private static List<HelpTopicModel> parseTopics(JSONArray... arrays)
    {
    	JSONArray data = arrays[0];
    	
    	List<HelpTopicModel> mHelpTopics = null;
        try 
    	{
    		// A JSONException partway through, for example from a malformed "reply" string,
    		// returns the topics built up to that point.
    		if(null != data)
    		{
    			mHelpTopics = new ArrayList<HelpTopicModel>();
				for (int i = 0; i < data.length(); i++) 
				{
					JSONObject tempTopic = data.optJSONObject(i);
		 			HelpTopicModel model = new HelpTopicModel();
		 			model.setTid(tempTopic.optString("tid"));
		 			model.setAccount(tempTopic.optString("account"));
		 			model.setName(tempTopic.optString("name"));
		 			model.setAvatar(tempTopic.optString("avatar"));
		 			model.setSex(tempTopic.optString("sex"));
		 			model.setPersonalized(tempTopic.optString("personalized"));
		 			model.setUpdatetime(tempTopic.optString("updatetime"));
		 			model.setType(tempTopic.optString("type"));
		 			model.setContent(tempTopic.optString("content"));
		 			String pic = tempTopic.optString("picture");
		 			// Pictures are a comma-separated string. A blank or missing value gives null
		 			// URLs instead of an empty list.
		 			if(pic!=null && !pic.trim().equals(""))
		 			{
		 				List<String> urls = new ArrayList<String>();
		 				String[] ns = pic.split(",");
		 				for (String url : ns)
						{
		 					urls.add(url);
						}
		 				model.setPictureUrls(urls);
		 			}
		 			else
		 			{
		 				model.setPictureUrls(null);
		 			} 
		 			model.setVoice(tempTopic.optString("voice"));
		 			String backid = tempTopic.optString("backid");
		 			model.setBackid(backid);
		 			// A topic counts as solved when it has a non-blank accepted reply id.
		 			// `acceptReply` and `deleteReply` keep `backid` and the solved flag in step in
		 			// the same way.
		 			if(backid!=null && !backid.trim().equals(""))
		 			{
		 				model.setSolve(true);
		 			}
		 			else
		 			{
		 				model.setSolve(false);
		 			}
		 			model.setUrgencydegree(tempTopic.optString("urgencydegree"));
		 			model.setDistrict(tempTopic.optString("district"));
		 			String reply = tempTopic.optString("reply");
		 			List<HelpReplyModel> replyModels = new ArrayList<HelpReplyModel>();
		 			// Replies arrive as a JSON array encoded inside a string field and are parsed
		 			// a second time. Every topic gets a non-null reply list, possibly empty.
		 			if(reply!=null && !reply.trim().equals(""))
		 			{
		 				JSONArray replyA = new JSONArray(reply);
		 				for (int j=0; j<replyA.length(); j++)
						{
		 					JSONObject replyJ = replyA.optJSONObject(j);
		 					HelpReplyModel replyM = new HelpReplyModel();
		 					replyM.setRid(replyJ.optString("rid"));
		 					replyM.setTopicid(replyJ.optString("topicid"));
		 					replyM.setParentid(replyJ.optString("parentid"));
		 					replyM.setType(replyJ.optString("type"));
		 					replyM.setContent(replyJ.optString("content"));
		 					replyM.setAccount(replyJ.optString("account"));
		 					replyM.setName(replyJ.optString("name"));
		 					replyM.setReplyWho(replyJ.optString("replyWho"));
		 					replyModels.add(replyM);
						}
		 			}
		 			model.setReplyList(replyModels);
		 			model.setTime(tempTopic.optString("time"));
		 			mHelpTopics.add(model);
				}
    		}
    	}
        catch (JSONException e) 
        {
			e.printStackTrace();
		}
        // Null only when no array was given. Otherwise a list of length 0 up to the array's
        // length.
        return mHelpTopics;
    }
    
    
    /**
     * Public entry for inserting a topic from a JSON string. It caches the topic like
     * RESULT_NEW_TOPIC and puts it at the top, but it sets fewer fields: no pictures, accepted id,
     * answer count, update time or personalized text.
     */
    public void addTopicFromJson(String jsonString)
	{
		try
		{
			JSONObject object = new JSONObject(jsonString);
			// Wraps the object as {"topic": [object]}, the shape `HelpDao.addHelpTopics` receives
			// from the load-more response.
			HelpDao.addHelpTopics(new JSONObject().put("topic", new JSONArray().put(object)));
			HelpTopicModel topic = new HelpTopicModel();
			topic.setTid(object.optString("tid"));
			topic.setAccount(object.optString("account"));
			topic.setName(object.optString("name"));
			topic.setAvatar(object.optString("avatar"));
			topic.setType(object.optString("type"));
			topic.setContent(object.optString("content"));
			topic.setVoice(object.optString("voice"));
			topic.setUrgencydegree(object.optString("urgencydegree"));
			topic.setDistrict(object.optString("district"));
			topic.setTime(object.optString("time"));
			topics.add(0, topic);
			topicAdapter.setTopics(topics);
			refreshView.scrollToTop();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * Sets the header avatar from the logged-in user's picture name. With no user it loads the
     * server's default image, and the local default resource is shown until a download finishes.
     * It needs `headerView` from `onCreateView` and `imageLoader` from `onActivityCreated`.
     */
    public void loadAvatar()
	{
		headerView.getAvatarView().setDefaultImageResId(R.drawable.default_avatar);
		String userIconUrl = null;
		UserModel user = ChatDao.getLoginUser();
		// With no logged-in user the fixed default picture is loaded, and the method returns
		// before reading any user field.
		if(user == null)
		{
			userIconUrl = "http://resource.example/ResourceServer/picture/images/default.png";
			headerView.getAvatarView().setImageUrl(userIconUrl, imageLoader);
			return;
		}
		
		userIconUrl = "http://resource.example/ResourceServer/picture/images/"+
				user.getAvater();
		headerView.getAvatarView().setImageUrl(userIconUrl, imageLoader);
	}
	
}
