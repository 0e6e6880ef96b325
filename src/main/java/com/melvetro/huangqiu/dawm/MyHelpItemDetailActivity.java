/*
 * Shows one help topic owned by the logged-in user with its replies, drawing both first from the
 * local store through HelpDao and then, when needed, from the server. onCreate binds the topic
 * header once. showReplies builds one row per reply and hands them to the RefreshScrollView, and
 * it runs again after every change to the shared replies field: pull-to-refresh, a push-launched
 * refetch, sending, deleting or accepting a reply. Each network success handler writes the
 * response through HelpDao before redrawing. parentId is shared between the row handlers and the
 * send callbacks and decides whether a new reply targets the topic or one reply. topic's backid
 * marks the accepted reply.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;
import com.melvetro.huangqiu.dawm.util.CacheRequestTask;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.util.HelpDao;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.huangqiu.widget.MoreDialog;
import com.melvetro.huangqiu.widget.MsgListPopupWindow;
import com.melvetro.huangqiu.widget.NoScrollGridView;
import com.melvetro.huangqiu.widget.RefreshScrollView;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.garrivan.emotion.widget.EmotionMessageListener;
import com.garrivan.emotion.widget.EmotionTextView;
import com.garrivan.emotion.widget.EmotionView;
import com.garrivan.mp3.PlayBubble;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHelpItemDetailActivity extends BaseActivity {
	private LayoutInflater layoutInflater;
	private RelativeLayout titleLeftButton = null;
	private TextView titleView = null;
	NetworkImageView avatarView;
	TextView nameView;
	ImageView sexView;
	TextView timeView;
	TextView contentView;
	NoScrollGridView pictureGrid;
	PlayBubble voiceBubble;
	TextView answerNumView;
	ImageView solveIcon;
	ImageView urgencyIcon;
	/**
	 * Filled from the "tid" intent extra in onCreate; it is the key for every HelpDao load and is
	 * sent in every request body that names the topic.
	 */
	String topicId = "";
	/**
	 * Loaded from HelpDao in onCreate and again after a push refetch. Its backid is the rid of the
	 * accepted reply, which showReplies compares against each row.
	 */
	HelpTopicModel topic = null;
	/**
	 * Current reply list. Refresh, delete and accept replace it wholesale, and sendReply inserts
	 * new replies at its front.
	 */
	List<HelpReplyModel> replies = new ArrayList<HelpReplyModel>();
	//发布回复
	private RelativeLayout replyLayout = null;
	/**
	 * Empty means the next reply answers the topic itself. It holds a reply's rid after that row
	 * is tapped or "reply" is chosen, and both onSend and onVoiceRecorded copy it into the request
	 * body.
	 */
	String parentId = "";
	EmotionView emotionView = null;
	
	RefreshScrollView scrollView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_item_detail_layout);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		scrollView = (RefreshScrollView)findViewById(R.id.scrollview);
		// Pull-to-refresh posts only the topic id. The progress bar and the refresh state are
		// reset in both callbacks, so a failed request never leaves the list stuck refreshing.
		scrollView.setonRefreshListener(new RefreshScrollView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				progressBar.setVisibility(View.VISIBLE);
				//刷新回复
				JSONObject jobject = new JSONObject();
				try {
					jobject.put("tid", topicId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String url = "http://203.0.113.10/BaseServer/client/refreshReply.do";
				JsonObjectRequest request = new JsonObjectRequest(url,jobject,new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject rtjson) {
						progressBar.setVisibility(View.GONE);
						scrollView.onRefreshComplete();
						try {
							String res = rtjson.getString("res");
							// Only res "0" updates anything. Any other value leaves the rows
							// unchanged, although the spinner is already hidden.
							if("0".equals(res)){
								String backid = rtjson.getString("backid");
								topic.setBackid(backid);
								
								// The returned list is stored and also replaces the replies field,
								// so later sends prepend to the refreshed list.
								replies = HelpDao.saveUnflaggedMyHelpReplies(rtjson);
								showReplies(replies);
								if(replies!=null){
									// The count comes from the list size rather than the topic's
									// answer field, so 3 returned replies show as "3" followed by
									// the suffix.
									answerNumView.setText(String.valueOf(replies.size())+"人回答");
									// A non-empty backid means some reply is accepted. Case 3 of
									// the reply dialog reads this icon's visibility as the
									// "already accepted" state.
									if(backid!=null&&!backid.equals("")){
										solveIcon.setVisibility(View.VISIBLE);
									}else{
										solveIcon.setVisibility(View.GONE);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
					@Override
					public void onError(NetroidError error) {
						progressBar.setVisibility(View.GONE);
						scrollView.onRefreshComplete();
					}
				});
				// Netroid's Volley-style policy takes the timeout in milliseconds, the retry count
				// and the backoff multiplier: one attempt of 8 seconds, no retries.
				request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
				request.addHeader("Accept-Charset", "UTF-8");
				requestQueue.add(request);
			}
		});
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText("我的帮助详细");
		titleLeftButton = (RelativeLayout)findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The header views sit inside the scroll view's content, so they are looked up through
		// scrollView.
		avatarView = (NetworkImageView)scrollView.findViewById(R.id.avatar);
		nameView = (TextView)scrollView.findViewById(R.id.name);
		sexView = (ImageView)scrollView.findViewById(R.id.sex);
		timeView = (TextView)scrollView.findViewById(R.id.time);
		contentView = (TextView)scrollView.findViewById(R.id.content);
		pictureGrid = (NoScrollGridView)scrollView.findViewById(R.id.gridView);
		voiceBubble = (PlayBubble)scrollView.findViewById(R.id.voice);
		answerNumView = (TextView)scrollView.findViewById(R.id.answerNum);
		solveIcon = (ImageView)scrollView.findViewById(R.id.solve);
		urgencyIcon = (ImageView)scrollView.findViewById(R.id.urgency);
		
		replyLayout = (RelativeLayout)findViewById(R.id.replyLayout);
		replyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing parentId here means that tapping the bottom bar always replies to the
				// topic, even after a reply row was tapped earlier.
				parentId = "";
				emotionView.showInputDelayed();
			}
		});
		emotionView = (EmotionView)findViewById(R.id.emotionView);
		emotionView.setListener(new EmotionMessageListener() {
			@Override
			public void onSend(String text) {
				// Blank or whitespace-only text is not sent; the input is reopened instead.
				if(text.trim().equals("")){
					emotionView.showInputDelayed();
					return;
				}
				// Every single quote is swapped for another quote character before sending, so
				// "it's" is sent as "it”s".
				String sendText = text.replaceAll("'", "”");
				String loginAccount = ChatDao.getLoginAccount();
				if(loginAccount == null){
					loginAccount = "";
				}
				JSONObject jobject = new JSONObject();
				try {
					jobject.put("topicid", topicId);
					jobject.put("parentid", parentId);
					jobject.put("account", loginAccount);
					// Type 0 marks text and type 2 marks voice. showReplies uses the same codes to
					// choose between the text view and the voice bubble.
					jobject.put("type", 0);
					jobject.put("content", sendText);
					// pacc and ptime carry the topic author's account and the topic time, not the
					// sender's.
					jobject.put("pacc", topic.getAccount());
					jobject.put("ptime", topic.getTime());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendReply(jobject);
			}
			
			@Override
			public void onVoiceRecorded(String dir, String filename) {
				// The recorded file is sent inline: its name goes in "content" and its Base64
				// bytes in "data".
				File file = new File(dir, filename);
				if(!file.exists()){
					showToast(MyHelpItemDetailActivity.this, "发送文件失败");
					return;
				}
				String base64 = FileUtil.fileToBase64(file.getAbsolutePath());
				// A null result from fileToBase64 is treated as a read failure, and nothing is
				// sent.
				if(base64 == null){
					showToast(MyHelpItemDetailActivity.this, "获取语音文件失败文件失败");
					return;
				}
				String loginAccount = ChatDao.getLoginAccount();
				if(loginAccount == null){
					loginAccount = "";
				}
				JSONObject jobject = new JSONObject();
				try {
					jobject.put("topicid", topicId);
					jobject.put("parentid", parentId);
					jobject.put("account", loginAccount);
					jobject.put("type", 2);
					jobject.put("content", filename);
					jobject.put("data", base64);
					jobject.put("pacc", topic.getAccount());
					jobject.put("ptime", topic.getTime());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendReply(jobject);
			}
		});
		/**
		 * intent的参数说明：
		 * from:标记是从哪里进来
		 * tid:帖子的id
		 */
		Intent intent = getIntent();
		// Only the value "PUSH" triggers the server refetch further down; any other value,
		// including a missing extra, shows cached data only.
		String from = intent.getStringExtra("from");
		topicId = intent.getStringExtra("tid");
		//向过来获取帖子和回复数据
		topic = HelpDao.loadMyHelpTopic(topicId);
		if(topic!=null){
			avatarView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
			// The avatar URL is the image base path with the stored avatar name appended; the
			// default drawable shows until it loads.
			avatarView.setImageUrl("http://images.example/ResourceServer/picture/images/"+topic.getAvatar(), imageLoader);
			nameView.setText(topic.getName());
			// Sex "0" shows the man icon. Any other value, null included, shows the woman icon.
			if("0".equals(topic.getSex())){
				sexView.setImageResource(R.drawable.icon_man);
			}else{
				sexView.setImageResource(R.drawable.icon_woman);
			}
			String district = topic.getDistrict();
			// A non-blank district is prefixed, so district D and formatted time T are shown as
			// "D/T".
			String time = DateUtil.formatRelativeTime(topic.getTime());
			if(district != null && !district.trim().equals("")){
				time = district + "/" +time;
			}
			timeView.setText(time);
			contentView.setText(topic.getContent());
			final List<String> pictures = topic.getPictureUrls();
			if(pictures != null && pictures.size() > 0){
				pictureGrid.setVisibility(View.VISIBLE);
				PictureAdapter adapter = new PictureAdapter(this, pictures);
				pictureGrid.setAdapter(adapter);
			}else{
				pictureGrid.setVisibility(View.GONE);
			}
			// Opening the viewer builds a fresh list from all pictures each time, with "big_"
			// added before each name (the grid itself loads the plain names), and passes the
			// clicked index.
			pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, 
						long id) {
					List<GralleryDetailModel> glist = new ArrayList<GralleryDetailModel>();
					int size = pictures.size();
					GralleryDetailModel model;
					for(int i=0;i<size;i++){
						model = new GralleryDetailModel();
						model.setPath("http://images.example/ResourceServer/picture/images/big_" + pictures.get(i));
						glist.add(model);
					}
					Intent intent = new Intent();
					intent.putExtra("poisition", position);
					intent.putExtra("list",(Serializable)glist);
					intent.putExtra("isClickFinish", true);
					intent.setClass(MyHelpItemDetailActivity.this, BrowserImageActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter, 0);
				}
			});
			String voice = topic.getVoice();
			if(voice != null && !voice.trim().equals("")){
				voiceBubble.setVisibility(View.VISIBLE);
				// The header bubble passes -1 where reply bubbles pass their row index.
				voiceBubble.setName(voice, -1);
			}else{
				voiceBubble.setVisibility(View.GONE);
			}
			
			// At first the count is the topic's stored answer text. The refresh, send, delete and
			// accept handlers later replace it with the reply list size.
			answerNumView.setText(topic.getAnswer());
			if(topic.isSolve()){
				solveIcon.setVisibility(View.VISIBLE);
			}else{
				solveIcon.setVisibility(View.GONE);
			}
			// Only urgency degree "1" shows the urgency icon.
			if("1".equals(topic.getUrgencydegree())){
				urgencyIcon.setVisibility(View.VISIBLE);
			}else{
				urgencyIcon.setVisibility(View.GONE);
			}
			
			//通过ID从相应的帮助列表中获取回复
			replies = HelpDao.loadMyHelpReplies(topicId);
		}
		// When no local topic is found, replies is still the initial empty list, so no row is
		// built and topic is never read there.
		showReplies(replies);
		if("PUSH".equals(from)){
			//如果是个推来的，那么需要更新信息的
			JSONObject jobject2 = new JSONObject();
			try {
				jobject2.put("tid", topicId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url2 = "http://203.0.113.10/BaseServer/client/getMyHelpDetail.do";
			JsonObjectRequest request2 = new JsonObjectRequest(url2,jobject2,new Listener<JSONObject>() {
				@Override
				public void onSuccess(JSONObject rtjson) {
					dismissProgress();
					try {
						String res = rtjson.getString("res");
						if("0".equals(res)){
							// saveMyHelpTopicWithReplies reports whether the response was stored.
							// Only on true is the topic reloaded and the screen redrawn from the
							// store.
							boolean ret = HelpDao.saveMyHelpTopicWithReplies(rtjson);
							if(!ret){
								showToast(MyHelpItemDetailActivity.this, "很抱歉，获取数据失败");
							}else{
								// The header binding below repeats the one in onCreate step for
								// step, so any change to one must be made in the other.
								topic = HelpDao.loadMyHelpTopic(topicId);
								if(topic!=null){
									avatarView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
									avatarView.setImageUrl("http://images.example/ResourceServer/picture/images/"+topic.getAvatar(), imageLoader);
									nameView.setText(topic.getName());
									if("0".equals(topic.getSex())){
										sexView.setImageResource(R.drawable.icon_man);
									}else{
										sexView.setImageResource(R.drawable.icon_woman);
									}
									String district = topic.getDistrict();
									String time = DateUtil.formatRelativeTime(topic.getTime());
									if(district != null && !district.trim().equals("")){
										time = district + "/" +time;
									}
									timeView.setText(time);
									contentView.setText(topic.getContent());
									final List<String> pictures = topic.getPictureUrls();
									if(pictures != null && pictures.size() > 0){
										pictureGrid.setVisibility(View.VISIBLE);
										PictureAdapter adapter = new PictureAdapter(MyHelpItemDetailActivity.this, pictures);
										pictureGrid.setAdapter(adapter);
									}else{
										pictureGrid.setVisibility(View.GONE);
									}
									pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view,int position, 
												long id) {
											List<GralleryDetailModel> glist = new ArrayList<GralleryDetailModel>();
											int size = pictures.size();
											GralleryDetailModel model;
											for(int i=0;i<size;i++){
												model = new GralleryDetailModel();
												model.setPath("http://images.example/ResourceServer/picture/images/big_" + pictures.get(i));
												glist.add(model);
											}
											Intent intent = new Intent();
											intent.putExtra("poisition", position);
											intent.putExtra("list",(Serializable)glist);
											intent.putExtra("isClickFinish", true);
											intent.setClass(MyHelpItemDetailActivity.this, BrowserImageActivity.class);
											startActivity(intent);
											overridePendingTransition(R.anim.zoom_enter, 0);
										}
									});
									String voice = topic.getVoice();
									if(voice != null && !voice.trim().equals("")){
										voiceBubble.setVisibility(View.VISIBLE);
										voiceBubble.setName(voice, -1);
									}else{
										voiceBubble.setVisibility(View.GONE);
									}
									
									answerNumView.setText(topic.getAnswer());
									if(topic.isSolve()){
										solveIcon.setVisibility(View.VISIBLE);
									}else{
										solveIcon.setVisibility(View.GONE);
									}
									if("1".equals(topic.getUrgencydegree())){
										urgencyIcon.setVisibility(View.VISIBLE);
									}else{
										urgencyIcon.setVisibility(View.GONE);
									}
								}
								replies = HelpDao.loadMyHelpReplies(topicId);
								showReplies(replies);
							}
						}else{
							showToast(MyHelpItemDetailActivity.this, "获取数据失败，请稍后重试");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			
				@Override
				public void onError(NetroidError error) {
					dismissProgress();
					showToast(MyHelpItemDetailActivity.this, "获取数据失败，请稍后重试");
				}
			});
			request2.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
			request2.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(request2);
			// The dialog opens after the request is queued, and each callback closes it first.
			showProgress(this, "");
		}
	}
	
	/**
	 * Inflates a new row for every reply on each call, with no reuse, wires its click, long-press
	 * and avatar handlers, and passes the whole list to scrollView.addViews. The list is passed
	 * even when it is empty.
	 */
	private void showReplies(List<HelpReplyModel> replies){
		final List<View> replyViews = new ArrayList<View>();
		if(replies != null){
			int size = replies.size();
			for(int i=0;i<size;i++){
				final HelpReplyModel model = replies.get(i);
				// The inflater is created on first use and kept in the field for later calls.
				if(layoutInflater == null){
		            layoutInflater = LayoutInflater.from(MyHelpItemDetailActivity.this);
		        }
				View view = layoutInflater.inflate(R.layout.help_reply_item_layout, null);
				NetworkImageView avatar = (NetworkImageView)view.findViewById(R.id.avatar);
				TextView name = (TextView)view.findViewById(R.id.name);
				TextView time = (TextView)view.findViewById(R.id.time);
				TextView replyWho = (TextView)view.findViewById(R.id.replyWho);
				EmotionTextView content = (EmotionTextView)view.findViewById(R.id.content);
				PlayBubble voice = (PlayBubble)view.findViewById(R.id.voice);
				voice.setBubbleListener(new PlayBubble.BubbleListener() {
					@Override
					public void playStoped(PlayBubble bubble) {
						
					}
					
					@Override
					public void playStart(PlayBubble bubble) {
						// Starting a reply's voice stops the bubble recorded as playing, so only
						// one reply bubble plays at a time. The header bubble has no listener and
						// is not tracked.
						if(playingBubble != null){
							playingBubble.stopPlay();
						}
						playingBubble = bubble;
					}
					
					@Override
					public void playFail(PlayBubble bubble) {}
					
					@Override
					public void playCompletion(PlayBubble bubble) {}
				});
				final ImageView accept = (ImageView)view.findViewById(R.id.accept);
				final TextView reply = (TextView)view.findViewById(R.id.reply);
				ImageView replyIcon = (ImageView)view.findViewById(R.id.replyIcon);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a row makes the next sent reply a reply to this reply.
						parentId = model.getRid();
						emotionView.showInputDelayed();
					}
				});
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Long-press has three branches: not logged in opens the reply input, own
						// reply shows the delete popup, and anyone else's reply opens the action
						// dialog.
						String loginAccount = ChatDao.getLoginAccount();
						if(loginAccount != null && !"".equals(loginAccount.trim())){
							if(loginAccount.equals(model.getAccount())){
								//删除
								final MsgListPopupWindow popWindow = new MsgListPopupWindow(MyHelpItemDetailActivity.this,
										R.layout.msg_list_menu_pop_layout);
								int w = popWindow.getWidth();
								// Horizontal offset is half the screen width left over beside the
								// popup: a 1080-pixel screen and a 400-pixel popup give 340.
								int w2 = (getResources().getDisplayMetrics().widthPixels - w) / 2;
								int h = popWindow.getHeight();
								// showAsDropDown places the popup below the row, and this negative
								// offset lifts it so its bottom lines up with the row's middle. A
								// 200-pixel row and a 100-pixel popup give -200, so the popup
								// spans 0 to 100 from the row's top.
								int h2 = (v.getHeight()/2 + h);
								popWindow.setOnMenuListener(new MsgListPopupWindow.MsgListPoppupWindowListener(){
									@Override
									public void onDeleteClicked() {
										// Nothing happens when isFastClick reports true, which
										// stops a quick repeat tap from sending a second delete.
										if(!ClickUtil.isFastClick())
										{
											String topicid2 = topicId;
											String rid2 = model.getRid();
											try {
												JSONObject jobject = new JSONObject();
												jobject.put("rid", rid2);
												jobject.put("tid", topicid2);
												String url2 = "http://203.0.113.10/BaseServer/client/deleteHelpReply.do";
												JsonObjectRequest request2 = new JsonObjectRequest(url2,jobject,new Listener<JSONObject>() {
													@Override
													public void onSuccess(JSONObject rtjson) {
														dismissProgress();
														try {
															String res = rtjson.getString("res");
															if("0".equals(res)){
																//涉及到删了回复去掉下面的回复选项
																List<HelpReplyModel> replies2 = HelpDao.removeMyHelpReplyAlt(rtjson);
																if(replies2 != null){
																	MyHelpItemDetailActivity.this.replies = replies2;
																	showReplies(MyHelpItemDetailActivity.this.replies);
																	answerNumView.setText(String.valueOf(MyHelpItemDetailActivity.this.replies.size())+"人回答");
																}
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												
													@Override
													public void onCancel() {
														dismissProgress();
													}
													
													@Override
													public void onError(NetroidError error) {
														super.onError(error);
														dismissProgress();
													}
												});
												request2.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
												request2.addHeader("Accept-Charset", "UTF-8");
												requestQueue.add(request2);
												showProgress(MyHelpItemDetailActivity.this, "");
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
								popWindow.showAsDropDown(v, w2, -h2);
							}else{
								//申拆、回复、查看
								final MoreDialog dialog = new MoreDialog(MyHelpItemDetailActivity.this, (long)1);
								dialog.setOnButtonClickListener(new MoreDialog.ButtonClickListener() {
									@Override
									public void onButtonClicked(int flag) {
										if(!ClickUtil.isFastClick())
										{
											switch (flag) {
												case 0:{
													//查看
													Intent intent = new Intent();
													intent.setClass(MyHelpItemDetailActivity.this, UserDetailActivity.class);
													intent.putExtra("acc", model.getAccount());
													startActivity(intent);
												}
													break;
												case 1:{
													//举报
													JSONObject jo = new JSONObject();
									    			try {
									    				// The report sends type 1, the reply's rid under key
									    				// "rip" and the reply author's account, through a
									    				// CacheRequestTask rather than the request queue.
									    				jo.put("type", 1);
									    				jo.put("rip", model.getRid());
									    				jo.put("account", model.getAccount());
									    			} catch (JSONException e) {
									    				e.printStackTrace();
									    			}
													CacheRequestTask hrt = new CacheRequestTask(jo,"http://203.0.113.10/BaseServer/client/reportHelp.do",MyHelpItemDetailActivity.this);
									    			hrt.execute(new Object());
												}
													break;
												case 2:{
													//回复
													parentId = model.getRid();
													emotionView.showInputDelayed();
												}
													break;
												case 3:
													// The solve icon's visibility acts as the local
													// "already accepted" state, so it must stay in step
													// with topic's backid wherever that changes.
													if(solveIcon.getVisibility() == View.VISIBLE){
														showToast(MyHelpItemDetailActivity.this, "您已经采纳了最佳意见");
													}else{
														String tid = model.getTopicid();
														String rid = model.getRid();
														String pacc = model.getAccount();
														String ptime = model.getTime();
														if(pacc==null){
															pacc = "";
														}
														try {
															JSONObject jobject = new JSONObject();
															jobject.put("tid", tid);
															jobject.put("rid", rid);
															jobject.put("acc", pacc);
															jobject.put("time", ptime);
															String url2 = "http://203.0.113.10/BaseServer/client/acceptHelpReply.do";
															JsonObjectRequest request2 = new JsonObjectRequest(url2,jobject,new Listener<JSONObject>() {
																@Override
																public void onSuccess(JSONObject rtjson) {
																	dismissProgress();
																	try {
																		String res = rtjson.getString("res");
																		if("0".equals(res)){
																			// The accepted rid from the response becomes the
																			// topic's backid before showReplies runs, so the
																			// redraw moves the accept badge to that row.
																			String backid = rtjson.getString("rid");
																			topic.setBackid(backid);
																			List<HelpReplyModel> replies2 = HelpDao.updateMyTopicBackid(rtjson);
																			MyHelpItemDetailActivity.this.replies = replies2;
																			showReplies(MyHelpItemDetailActivity.this.replies);
																			answerNumView.setText(String.valueOf(MyHelpItemDetailActivity.this.replies.size())+"人回答");
																			if(backid!=null&&!backid.equals("")){
																				solveIcon.setVisibility(View.VISIBLE);
																			}else{
																				solveIcon.setVisibility(View.GONE);
																			}
																		}else if("1".equals(res)){
																			showToast(MyHelpItemDetailActivity.this, "您已经采纳了最佳意见");
																		}
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
																}
															
																@Override
																public void onCancel() {
																	dismissProgress();
																}
																
																@Override
																public void onError(NetroidError error) {
																	super.onError(error);
																	dismissProgress();
																}
															});
															request2.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
															request2.addHeader("Accept-Charset", "UTF-8");
															requestQueue.add(request2);
															showProgress(MyHelpItemDetailActivity.this, "");
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
													break;
												default:
													break;
											}
										}
									}
								});
								dialog.show();
							}
						}else{
							//回复
							parentId = model.getRid();
							emotionView.showInputDelayed();
						}
						// Returning true consumes the long-press, so the row's click handler does
						// not also fire and overwrite parentId.
						return true;
					}
				});
				avatar.setDefaultImageResId(R.drawable.default_avatar);
				avatar.setImageUrl("http://images.example/ResourceServer/picture/images/"+model.getAvatar(), imageLoader);
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//进入用户详情
						if(ChatDao.hasLoginUser()){
							if(model.getAccount().equals(ChatDao.getLoginAccount())){
								Intent intent = new Intent();
								intent.setClass(MyHelpItemDetailActivity.this, InfoActivity.class);
								startActivity(intent);
							}else{
								Intent intent = new Intent();
								intent.setClass(MyHelpItemDetailActivity.this, UserDetailActivity.class);
								intent.putExtra("acc", model.getAccount());
								startActivity(intent);
							}
						}
					}
				});
				name.setText(model.getName());
				time.setText(DateUtil.formatRelativeTime(model.getTime()));
				//回复谁
				String replyWho2 = model.getReplyWho();
				// The "reply to" label is hidden when the value is null or empty.
				if(replyWho2 == null || "".equals(replyWho2)){
					replyWho.setVisibility(View.GONE);
				}else{
					replyWho.setText(replyWho2);
					replyWho.setVisibility(View.VISIBLE);
				}
				//类型
				String type2 = model.getType();
				// Type "0" shows text and "2" shows the voice bubble with this row's index. Any
				// other type leaves both views as the layout defines them.
				if("0".equals(type2)){
					content.setText(model.getContent());
					content.setVisibility(View.VISIBLE);
					voice.setVisibility(View.GONE);
				}else if("2".equals(type2)){
					voice.setName(model.getContent(), i);
					content.setVisibility(View.GONE);
					voice.setVisibility(View.VISIBLE);
				}
				//是否是选择
				String backid = topic.getBackid();
				// With no accepted reply every row shows its reply label and icon. Otherwise only
				// the row whose rid matches backid swaps them for the accept badge.
				if(backid == null || "".equals(backid)){
					accept.setVisibility(View.GONE);
					reply.setVisibility(View.VISIBLE);
					replyIcon.setVisibility(View.VISIBLE);
				}else{
					if(backid.equals(model.getRid())){
						accept.setVisibility(View.VISIBLE);
						reply.setVisibility(View.GONE);
						replyIcon.setVisibility(View.GONE);
					}else{
						accept.setVisibility(View.GONE);
						reply.setVisibility(View.VISIBLE);
						replyIcon.setVisibility(View.VISIBLE);
					}
				}
				replyViews.add(view);
			}
		}
		scrollView.addViews(replyViews);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(!emotionView.handleBackPress()){
					finish();
				}
				result = false;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the inherited request queue once the activity is destroyed, so queued requests are
		// no longer dispatched for this screen.
		requestQueue.stop();
	}
	
	/**
	 * The reply bubble that is playing now; set by the listener in showReplies.
	 */
	PlayBubble playingBubble = null;
	/**
	 * Used only by pull-to-refresh. The other requests use the showProgress and dismissProgress
	 * dialog.
	 */
	ProgressBar progressBar = null;
	/**
	 * Posts a prepared text or voice body. On res "0" it clears the input, stores the reply
	 * through addMyHelpReplyAlt and inserts it at index 0, so the newest reply comes first and 4
	 * replies become a count of 5. parentId is left as it was.
	 */
	private void sendReply(JSONObject data){
		String url2 = "http://203.0.113.10/BaseServer/client/replyHelp.do";
		JsonObjectRequest request2 = new JsonObjectRequest(url2,data,new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject rtjson) {
				dismissProgress();
				try {
					String res = rtjson.getString("res");
					if("0".equals(res)){
						//清空输入框
						emotionView.clearText();
						//数据库中增加一条
						HelpReplyModel replyModel = HelpDao.addMyHelpReplyAlt(rtjson);
						if(replyModel != null){
							replies.add(0, replyModel);
							showReplies(replies);
							//改变回复人数
							answerNumView.setText(String.valueOf(replies.size())+"人回答");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
			@Override
			public void onError(NetroidError error) {
				dismissProgress();
				// Any network failure keeps the typed text, because clearText runs only after a
				// successful response.
				showToast(MyHelpItemDetailActivity.this, "网络不给力，请稍后重试");
			}
		});
		request2.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
		request2.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request2);
		showProgress(this, "");
	}
	
	/**
	 * Grid adapter over picture names. Each cell loads the base image path plus its name, and
	 * cells are recycled through a tag holder.
	 */
	final class PictureAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<String> items = null;
		
		public PictureAdapter(Context context,List<String> items){
			inflater = LayoutInflater.from(context);
			this.items = items;
		}
		
		@Override
		public int getCount() {
			// A null list gives zero cells, so the grid stays empty instead of failing.
			return items==null?0:items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String fullpath = items.get(position);
			ViewHolder holder = null;
			// A new cell is inflated only when there is nothing to recycle. The image URL is set
			// again on every call, so a recycled cell never keeps the previous picture.
			if(null == convertView){
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.picture_item_layout, null);
				holder.pictureView = (CustomImageView)convertView.findViewById(R.id.pictue);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.pictureView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
			holder.pictureView.setImageUrl("http://images.example/ResourceServer/picture/images/"+fullpath, imageLoader);
			return convertView;
		}

		final class ViewHolder{
			public CustomImageView pictureView;
		}
	}
}
