/*
 * Shows one help topic with its replies and lets the user answer it by text or voice, delete their
 * own replies, report content, or open profiles. onCreate loads the topic from the HelpDao cache
 * using the "tid" intent extra, fills the header views, then renders the cached replies.
 * Pull-to-refresh fetches fresh replies from the server and renders them again. Listeners share
 * several fields: the replies list, replyCount, parentId (the reply the next answer targets, where
 * empty means the topic itself), replyPosted and playingBubble. finishWithResult hands the new
 * answer count back to the caller only after a successful post or delete.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.melvetro.huangqiu.dawm.util.NetworkUtil;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.huangqiu.widget.MoreDialog;
import com.melvetro.huangqiu.widget.MoreDialog.ButtonClickListener;
import com.melvetro.huangqiu.widget.MsgListPopupWindow;
import com.melvetro.huangqiu.widget.NoScrollGridView;
import com.melvetro.huangqiu.widget.RefreshScrollView;
import com.melvetro.huangqiu.widget.RefreshScrollView.OnRefreshListener;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.garrivan.emotion.widget.EmotionMessageListener;
import com.garrivan.emotion.widget.EmotionTextView;
import com.garrivan.emotion.widget.EmotionView;
import com.garrivan.mp3.PlayBubble;
import com.garrivan.mp3.PlayBubble.BubbleListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpItemDetailActivity extends BaseActivity implements OnClickListener{
	private RelativeLayout leftButtonLayout = null;
	private TextView titleView = null;
	private RelativeLayout rightButtonLayout = null;	
	private ImageView rightButtonIcon = null;
	/**
	 * Id read from the "tid" intent extra; it keys the cached topic, the refresh and delete
	 * requests, and every posted reply.
	 */
	String topicId = "";
	/**
	 * Cached topic shown in the header; the code dereferences it without null checks, so a topic
	 * must already be cached under topicId.
	 */
	HelpTopicModel topic = null;
	private LayoutInflater inflater;
	/**
	 * Current reply list; it is replaced on refresh and delete, prepended to on post, and
	 * re-rendered after each change.
	 */
	List<HelpReplyModel> replies = new ArrayList<HelpReplyModel>();
	private RelativeLayout replyLayout = null;
	/**
	 * Reply id that the next answer is attached to; set to a reply's rid when that reply is
	 * tapped, and cleared to "" when answering the topic directly.
	 */
	String parentId = "";
	/**
	 * Count sent back to the caller as "num"; it is recomputed from replies.size() after each
	 * refresh, post or delete.
	 */
	int replyCount = 0;
	EmotionView emotionView = null;
	
	//top
		RefreshScrollView scrollView = null;
	    private NetworkImageView avatarView;
	    private TextView nameView;
	    private ImageView sexView;
	    private TextView timeView;
	    private TextView contentView;
	    private NoScrollGridView pictureGrid;
	    private PlayBubble voiceBubble;
	    TextView answerCountView;
	    ImageView solveIcon;
	    private ImageView urgencyIcon;
		
	    /**
	     * The bubble currently playing, shared by the header bubble and every reply bubble, so
	     * that starting one stops the previous one and only one voice clip plays at a time.
	     */
	    PlayBubble playingBubble = null;
	    ProgressBar progressBar = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_item_detail_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		scrollView = (RefreshScrollView) findViewById(R.id.scrollview);
		// Pull-to-refresh posts the topic id and, on a "0" result, replaces the whole reply list
		// and the adopted-reply id from the response.
		scrollView.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				progressBar.setVisibility(View.VISIBLE);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("tid", topicId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/refreshReply.do", jsonObject, new Listener() {
					
					@Override
					public void onSuccess(Object response) {
						JSONObject jo = (JSONObject) response;
						progressBar.setVisibility(View.GONE);
						// Both the success and error paths hide the spinner and end the refresh;
						// otherwise the pull indicator would stay visible.
						scrollView.onRefreshComplete();
						try {
							if ("0".equals(jo.getString("res"))) {
								String backid = jo.getString("backid");
								topic.setBackid(backid);
								// If saveHelpReplies returns null, renderReplies gets null and
								// adds no rows, and the count and solve icon are left unchanged.
								replies = HelpDao.saveHelpReplies(jo);
								renderReplies(replies);
								if (replies != null) {
									replyCount = replies.size();
									answerCountView.setText(replyCount + "人回答");
									// A non-empty backid marks the topic as solved; the same id
									// also decides which reply row shows the adopted icon in
									// renderReplies.
									if (backid != null && !backid.equals("")) {
										solveIcon.setVisibility(View.VISIBLE);
									} else {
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
				// Uses an 8-second timeout with no retries, the same policy as the delete and post
				// requests.
				request.setRetryPolicy(new DefaultRetryPolicy(8 * 1000, 0, 1f));
				request.addHeader("Accept-Charset", "UTF-8");
				requestQueue.add(request);
			}
		});
		rightButtonLayout=(RelativeLayout) findViewById(R.id.titleRightButton);
		rightButtonLayout.setVisibility(View.VISIBLE);
		rightButtonLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!ClickUtil.isFastDoubleClick()) {
							MoreDialog dialog = new MoreDialog(HelpItemDetailActivity.this);
							// Button 0 opens the poster's profile and needs a login. Button 1
							// reports the topic (type 0 with "tip"), but only when the network is
							// available. Button 2 clears parentId so the reply goes to the topic
							// itself.
							dialog.setOnButtonClickListener(new ButtonClickListener() {
								
								@Override
								public void onButtonClicked(int buttonId) {
									switch(buttonId) {
									case 0:
										if(!ChatDao.hasLoginUser()) {
											showToast(HelpItemDetailActivity.this, "请先登录");
											break;
										}
										Intent intent1=new Intent();
										intent1.setClass(HelpItemDetailActivity.this,UserDetailActivity.class);
										intent1.putExtra("acc", topic.getAccount());
										startActivity(intent1);
										break;
									case 1:
										if(NetworkUtil.isNetworkAvailable(HelpItemDetailActivity.this)){
											JSONObject jsonObject = new JSONObject();
											try {
												jsonObject.put("type", 0);
												jsonObject.put("tip", topicId);
												jsonObject.put("account", topic.getAccount());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											CacheRequestTask task = new CacheRequestTask(jsonObject, "http://203.0.113.10/BaseServer/client/reportHelp.do", HelpItemDetailActivity.this);
											task.execute(new Object());
										}
										break;
									case 2:
										parentId = "";
										emotionView.showInputDelayed();
										break;
									}
								}
							});
							dialog.show();
						}
					}
				});
		rightButtonIcon = (ImageView) findViewById(R.id.titleRightButtonChild);
		rightButtonIcon.setImageResource(R.drawable.more);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("帮助详细");
		leftButtonLayout = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButtonLayout.setVisibility(View.VISIBLE);
		leftButtonLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		
		avatarView = (NetworkImageView) scrollView.findViewById(R.id.avatar);
		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Avatar taps do nothing for topics of type "1" or for topics with a blank
				// account.
				if ("1".equals(topic.getType())) {
					return;
				}
				String account = topic.getAccount();
				if (account == null || account.trim().equals("")) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(HelpItemDetailActivity.this, UserDetailActivity.class);
				intent.putExtra("acc", account);
				startActivity(intent);
			}
		});
		nameView = (TextView) scrollView.findViewById(R.id.name);
		sexView = (ImageView) scrollView.findViewById(R.id.sex);
		timeView = (TextView) scrollView.findViewById(R.id.time);
		contentView = (TextView) scrollView.findViewById(R.id.content);
		pictureGrid = (NoScrollGridView) findViewById(R.id.gridView);
		voiceBubble = (PlayBubble) scrollView.findViewById(R.id.voice);
		voiceBubble.setBubbleListener(new BubbleListener() {
			
			@Override
			public void playStoped(PlayBubble b) {
			}
			
			@Override
			public void playStart(PlayBubble b) {
				if (playingBubble != null) {
					playingBubble.stopPlay();
				}
				playingBubble = b;
			}
			
			@Override
			public void playFail(PlayBubble b) {																										
			}
			
			@Override
			public void playCompletion(PlayBubble b) {
			}
		});
		answerCountView = (TextView) scrollView.findViewById(R.id.answerNum);
		solveIcon = (ImageView) scrollView.findViewById(R.id.solve);
		urgencyIcon = (ImageView) scrollView.findViewById(R.id.urgency);
		
		topicId = getIntent().getStringExtra("tid");
		topic = HelpDao.loadHelpTopic(topicId);
		
		avatarView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		// The avatar file name from the topic is appended to the image base path; a rotate icon
		// shows until it loads.
		avatarView.setImageUrl("http://images.example/ResourceServer/picture/images/" + topic.getAvatar(), imageLoader);
		nameView.setText(topic.getName());
		if ("0".equals(topic.getSex())) {
			sexView.setImageResource(R.drawable.icon_man);
		} else {
			sexView.setImageResource(R.drawable.icon_woman);
		}
		String district = topic.getDistrict();
		// When a district is set it is prefixed to the relative time, so district "D" and time "T"
		// display as "D/T".
		String time = DateUtil.formatRelativeTime(topic.getTime());
		if(district != null && !district.trim().equals("")) {
			time = new StringBuilder(district).append("/").append(time).toString();
		}
		timeView.setText(time);
		contentView.setText(topic.getContent());
		
		// Declared final because the grid's click listener reads it later; the listener is
		// attached even when the grid is hidden.
		final List<String> pictureUrls = topic.getPictureUrls();
		if (pictureUrls != null && pictureUrls.size() > 0) {
			pictureGrid.setVisibility(View.VISIBLE);
			pictureGrid.setAdapter(new PictureAdapter(HelpItemDetailActivity.this, pictureUrls));
		} else {
			pictureGrid.setVisibility(View.GONE);
		}
		
		pictureGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rebuilds the full gallery list on every tap, adding the "big_" prefix to each
				// file name, so the browser can page through all pictures starting at the tapped
				// position (passed under the key "poisition").
				List<GralleryDetailModel> list = new ArrayList<GralleryDetailModel>();
				int size = pictureUrls.size();
				for (int i = 0; i < size; i++) {
					GralleryDetailModel model = new GralleryDetailModel();
					model.setPath("http://images.example/ResourceServer/picture/images/big_" + pictureUrls.get(i));
					list.add(model);
				}
				Intent intent = new Intent();
				intent.putExtra("poisition", position);
				intent.putExtra("isClickFinish", true);
				intent.putExtra("list", (Serializable)list);
				intent.setClass(HelpItemDetailActivity.this, BrowserImageActivity.class);
				startActivity(intent);
				HelpItemDetailActivity.this.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
		
		// A blank voice name hides the bubble; otherwise the bubble is given the name with index
		// -1, which is distinct from the 0-based indexes used for reply bubbles.
		String mp3 = topic.getVoice();
		if (mp3 != null && !mp3.trim().equals("")) {
			voiceBubble.setVisibility(View.VISIBLE);
			voiceBubble.setName(mp3, -1);
		} else {
			voiceBubble.setVisibility(View.GONE);
		}
		// The initial count text comes straight from the topic; after a refresh, post or delete it
		// becomes replyCount followed by the answer label.
		answerCountView.setText(topic.getAnswer());
		if(topic.isSolve()) {
			solveIcon.setVisibility(View.VISIBLE);
		} else {
			solveIcon.setVisibility(View.GONE);
		}
		if ("1".equals(topic.getUrgencydegree())) {
			urgencyIcon.setVisibility(View.VISIBLE);
		} else {
			urgencyIcon.setVisibility(View.GONE);
		}
		
		replyLayout = (RelativeLayout) findViewById(R.id.replyLayout);
		// Tapping the bottom reply bar always answers the topic itself, so any reply target chosen
		// earlier is dropped.
		replyLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parentId = "";
				emotionView.showInputDelayed();
			}
		});
		emotionView = (EmotionView) findViewById(R.id.emotionView);
		emotionView.setListener(new EmotionMessageListener() {
			
			@Override
			public void onVoiceRecorded(String path, String fileName) {
				File file = new File(path, fileName);
				if (!file.exists()) {
					showToast(HelpItemDetailActivity.this, "发送文件失败");
					return;
				}
				String voice = FileUtil.fileToBase64(file.getAbsolutePath());
				if (voice == null) {
					showToast(HelpItemDetailActivity.this, "获取语音文件失败文件失败");
					return;
				}
				String account = ChatDao.getLoginAccount();
				// A missing login is sent as an empty account rather than being left out of the
				// request.
				if (account == null) { account = ""; }
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("topicid", topicId);
					jsonObject.put("parentid", parentId);
					jsonObject.put("account", account);
					jsonObject.put("type", 2);
					jsonObject.put("content", fileName);
					jsonObject.put("data", voice);
					jsonObject.put("pacc", topic.getAccount());
					jsonObject.put("ptime", topic.getTime());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendReply(jsonObject);
			}
			
			@Override
			public void onSend(String content) {
				// Blank or whitespace-only text is not sent. Single quotes are replaced with a
				// typographic quote before the type 0 request is built.
				if(content.trim().equals("")) {
					return;
				}
				content = content.replaceAll("'", "”");
				String account = ChatDao.getLoginAccount();
				if (account == null) { account = ""; }
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("topicid", topicId);
					jsonObject.put("parentid", parentId);
					jsonObject.put("account", account);
					jsonObject.put("type", 0);
					jsonObject.put("content", content);
					jsonObject.put("pacc", topic.getAccount());
					jsonObject.put("ptime", topic.getTime());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendReply(jsonObject);
			}
		});
		
		// The first render uses the cached replies; the server is contacted only when the user
		// pulls to refresh.
		replies = HelpDao.loadHelpReplies(topicId);
		renderReplies(replies);
	}
	
	/**
	 * Builds one row view per reply and passes them all to scrollView.addViews in list order; the
	 * header is filled separately in onCreate. It is called again after each refresh, post and
	 * delete, and null produces an empty view list.
	 */
	private void renderReplies(List<HelpReplyModel> replies) {
		final List<View> views = new ArrayList<View>();
		if (replies != null) {
			for (int i = 0; i < replies.size(); i++) {
				final HelpReplyModel model = replies.get(i);
				// The inflater is created lazily on first use and then reused for later renders.
				if (inflater == null) {
					inflater = LayoutInflater.from(this);
				}
				View view = inflater.inflate(R.layout.help_reply_item_layout, null);
				NetworkImageView avatar = (NetworkImageView) view.findViewById(R.id.avatar);
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView time = (TextView) view.findViewById(R.id.time);
				TextView replyWho = (TextView) view.findViewById(R.id.replyWho);
				EmotionTextView content = (EmotionTextView) view.findViewById(R.id.content);
				PlayBubble bubble = (PlayBubble) view.findViewById(R.id.voice);
				bubble.setBubbleListener(new BubbleListener() {
					
					@Override
					public void playStoped(PlayBubble b) {
					}
					
					@Override
					public void playStart(PlayBubble b) {
						if (playingBubble != null) {
							playingBubble.stopPlay();
						}
						playingBubble = b;
					}
					
					@Override
					public void playFail(PlayBubble b) {
					}
					
					@Override
					public void playCompletion(PlayBubble b) {
					}
				});
				ImageView adoptedIcon = (ImageView) view.findViewById(R.id.accept);
				TextView replyCount = (TextView) view.findViewById(R.id.reply);
				ImageView replyIcon = (ImageView) view.findViewById(R.id.replyIcon);
				
				// A tap makes this reply the target of the next answer and opens the input.
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						parentId = model.getRid();
						emotionView.showInputDelayed();
					}
				});
				
				view.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// Without a login, or for a reply with a blank account, a long press
						// behaves like a tap. The owner gets a delete popup; anyone else gets the
						// profile/report/reply dialog.
						String login = ChatDao.getLoginAccount();
						if (login == null || "".equals(login.trim())) {
							parentId = model.getRid();
							emotionView.showInputDelayed();
							return true;
						}
						String account = model.getAccount();
						if (account == null || "".equals(account.trim())) {
							parentId = model.getRid();
							emotionView.showInputDelayed();
							return true;
						}
						if (login.equals(account)) {
							MsgListPopupWindow moreActionWindow = new MsgListPopupWindow(HelpItemDetailActivity.this, R.layout.msg_list_menu_pop_layout);
							int width = moreActionWindow.getWidth();
							// Centers the popup horizontally when the row starts at the screen's
							// left edge; for example, a 1080 px screen and a 400 px popup give
							// offsetX 340. The negated offsetY lifts the popup by its own height
							// plus half the row height: a 120 px popup over a 200 px row gives
							// -220.
							int offsetX = (getResources().getDisplayMetrics().widthPixels - width) / 2;
							int offsetY = moreActionWindow.getHeight() + (v.getHeight() / 2);
							moreActionWindow.setOnMenuListener(new MsgListPopupWindow.MsgListPoppupWindowListener() {
								@Override
								public void onDeleteClicked() {
									if(!ClickUtil.isFastDoubleClick()) {
										try {
											JSONObject jsonObject = new JSONObject();
											jsonObject.put("rid", model.getRid());
											jsonObject.put("tid", topicId);
											JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/deleteHelpReply.do", jsonObject, new Listener() {
												
												@Override
												public void onSuccess(Object response) {
													JSONObject jo = (JSONObject) response;
													dismissProgress();
													try {
														if ("0".equals(jo.getString("res"))) {
															// Setting replyPosted makes finishWithResult return
															// the reduced count to the caller.
															replyPosted = true;
															// The server response yields the new list; if it is
															// null, the screen keeps the old rows and count.
															List<HelpReplyModel> list = HelpDao.removeHelpReply(jo);
															if (list != null) {
																HelpItemDetailActivity.this.replies = list;
																HelpItemDetailActivity.this.replyCount = list.size();
																renderReplies(HelpItemDetailActivity.this.replies);
																answerCountView.setText(HelpItemDetailActivity.this.replies.size() + "人回答");
															}
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												
												@Override
												public void onError(NetroidError error) {
													super.onError(error);
													dismissProgress();
												}
												
												@Override
												public void onCancel() {
													dismissProgress();
												}
											});
											request.setRetryPolicy(new DefaultRetryPolicy(8 * 1000, 0, 1f));
											request.addHeader("Accept-Charset", "UTF-8");
											requestQueue.add(request);
											// The progress dialog is shown after the request is
											// queued, and it is dismissed on success, error or
											// cancel.
											showProgress(HelpItemDetailActivity.this, "");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
							moreActionWindow.showAsDropDown(v, offsetX, -offsetY);
						} else {
							MoreDialog dialog = new MoreDialog(HelpItemDetailActivity.this);
							dialog.setOnButtonClickListener(new ButtonClickListener() {
								@Override
								public void onButtonClicked(int buttonId) {
									switch(buttonId) {
									case 0:
										if(!ChatDao.hasLoginUser()) {
											showToast(HelpItemDetailActivity.this, "请先登录");
											break;
										}
										Intent intent1 = new Intent();
										intent1.setClass(HelpItemDetailActivity.this, UserDetailActivity.class);
										intent1.putExtra("acc", model.getAccount());
										startActivity(intent1);
										break;
									case 1:
										// Reports this reply as type 1 using its rid under "rip".
										// Unlike the topic report, no network check is made first.
										JSONObject jsonObject1 = new JSONObject();
										try {
											jsonObject1.put("type", 1);
											jsonObject1.put("rip", model.getRid());
											jsonObject1.put("account", model.getAccount());
										} catch (JSONException e) {
											e.printStackTrace();
										}
										CacheRequestTask task = new CacheRequestTask(jsonObject1, "http://203.0.113.10/BaseServer/client/reportHelp.do", HelpItemDetailActivity.this);
										task.execute(new Object());
										break;
									case 2:
										parentId = model.getRid();
										emotionView.showInputDelayed();
										break;
									}
								}
							});
							dialog.show();
						}
						return true;
					}
				});
				
				avatar.setDefaultImageResId(R.drawable.default_avatar);
				avatar.setImageUrl("http://images.example/ResourceServer/picture/images/" + model.getAvatar(), imageLoader);
				avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Avatar taps need a login. The user's own avatar opens InfoActivity; any
						// other avatar opens that account's profile.
						if (!ChatDao.hasLoginUser()) {
							return;
						}
						if (model.getAccount().equals(ChatDao.getLoginAccount())) {
							Intent intent = new Intent();
							intent.setClass(HelpItemDetailActivity.this, InfoActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClass(HelpItemDetailActivity.this, UserDetailActivity.class);
							intent.putExtra("acc", model.getAccount());
							startActivity(intent);
						}
					}
				});
				name.setText(model.getName());
				time.setText(DateUtil.formatRelativeTime(model.getTime()));
				String bWo = model.getReplyWho();
				if (bWo == null || "".equals(bWo)) {
					replyWho.setVisibility(View.GONE);
				} else {
					replyWho.setText(bWo);
					replyWho.setVisibility(View.VISIBLE);
				}
				// Type "0" shows text and type "2" shows a voice bubble indexed by row position.
				// Any other type leaves both views as the layout defines them.
				String type = model.getType();
				if ("0".equals(type)) {
					content.setText(model.getContent());
					content.setVisibility(View.VISIBLE);
					bubble.setVisibility(View.GONE);
				} else if ("2".equals(type)) {
					bubble.setName(model.getContent(), i);
					content.setVisibility(View.GONE);
					bubble.setVisibility(View.VISIBLE);
				}
				// With no adopted reply, every row shows the reply count and icon. Otherwise only
				// the row whose rid equals backid swaps them for the adopted icon.
				if (topic.getBackid() == null || "".equals(topic.getBackid())) {
					adoptedIcon.setVisibility(View.GONE);
					replyCount.setVisibility(View.VISIBLE);
					replyIcon.setVisibility(View.VISIBLE);
				} else {
					if (topic.getBackid().equals(model.getRid())) {
						adoptedIcon.setVisibility(View.VISIBLE);
						replyCount.setVisibility(View.GONE);
						replyIcon.setVisibility(View.GONE);
					} else {
						adoptedIcon.setVisibility(View.GONE);
						replyCount.setVisibility(View.VISIBLE);
						replyIcon.setVisibility(View.VISIBLE);
					}
				}
				views.add(view);
			}
		}
		scrollView.addViews(views);
	}
	
	@Override
	public void onClick(View v) {

	}
	
	/**
	 * Returns RESULT_OK with "num" and "tid" only after a successful post or delete this session;
	 * in every other case it returns RESULT_CANCELED.
	 */
	private void finishWithResult() {
		Intent data = new Intent();
		if (replyPosted) {
			data.putExtra("num", replyCount);
			data.putExtra("tid", topicId);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!emotionView.handleBackPress()) {
					finishWithResult();
					return false;
				}
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	@Override
	public void finish() {
		requestQueue.stop();
		super.finish();
	}
	
	/**
	 * Set only by a successful reply post or delete, and read only by finishWithResult.
	 */
	boolean replyPosted = false;
	/**
	 * Posts a text or voice reply built by the emotion listener. The progress dialog is shown
	 * after queuing, and each callback dismisses it.
	 */
	private void sendReply(JSONObject jsonObject) {
		JsonObjectRequest request = new JsonObjectRequest(
				"http://203.0.113.10/BaseServer/client/replyHelp.do", jsonObject,
				new Listener() {
					@Override
					public void onSuccess(Object response) {
						JSONObject jo = (JSONObject) response;
						dismissProgress();
						try {
							// On a "0" result the input is cleared and the parsed reply is
							// inserted at index 0, so it appears as the first row. The list is
							// then re-rendered and the count updated; a null parse leaves the list
							// unchanged.
							if ("0".equals(jo.getString("res"))) {
								replyPosted = true;
								emotionView.clearText();
								HelpReplyModel reply = HelpDao.addHelpReply(jo);
								if (reply != null) {
									replies.add(0, reply);
									renderReplies(replies);
									replyCount = replies.size();
									answerCountView.setText(replyCount + "人回答");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(NetroidError error) {
						dismissProgress();
						// Only network failures show a toast; a non-"0" result just dismisses the
						// progress dialog silently.
						showToast(HelpItemDetailActivity.this, "网络不给力，请稍后重试");
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(8 * 1000, 0, 1f));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
		showProgress(this, "");
	}
	
	/**
	 * Grid adapter for the topic's picture file names, which are turned into image URLs when each
	 * cell is bound.
	 */
	private final class PictureAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> pictureUrls = null;
		
		public PictureAdapter(Context context, List<String> pictureUrls) {
			this.inflater = LayoutInflater.from(context);
			this.pictureUrls = pictureUrls;
		}
		
		@Override
		public int getCount() {
			// A null list is treated as empty, so the grid shows no cells instead of throwing.
			return pictureUrls == null ? 0 : pictureUrls.size();
		}
		
		@Override
		public Object getItem(int position) {
			return pictureUrls.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String pictureUrl = pictureUrls.get(position);
			final ViewHolder holder;
			// Reuses a recycled cell through its ViewHolder tag. The default image and URL are set
			// again on every call, so a reused cell does not keep showing the previous picture
			// while loading.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.picture_item_layout, null);
				holder.imageView = (CustomImageView) convertView.findViewById(R.id.pictue);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
			holder.imageView.setImageUrl("http://images.example/ResourceServer/picture/images/" + pictureUrl, imageLoader);
			return convertView;
		}
		
		final class ViewHolder {
			public CustomImageView imageView;
		}
	}
}
