/*
 * Shows one help topic with its replies, and lets the user post text or voice replies and delete
 * or report replies. onCreate fills the header from the topic stored locally by HelpDao and then
 * draws the stored replies. When the screen is opened with from set to PUSH, it also fetches the
 * topic from the server, saves it and redraws from the store. Refresh, send and delete each post
 * JSON through requestQueue; when res is "0" they update HelpDao, update the replies list and call
 * showReplies, which rebuilds every row. parentId is shared state: topic-level entry points clear
 * it, and reply rows set it to their rid, so the next send answers that reply.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.melvetro.huangqiu.widget.MsgListPopupWindow.MsgListPoppupWindowListener;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReplyItemDetailActivity extends BaseActivity implements OnClickListener {

	/**
	 * Created lazily by the first showReplies call that has a reply to draw, then reused for every
	 * later rebuild.
	 */
	private LayoutInflater inflater;

	private RelativeLayout leftButton = null;
	private TextView titleView = null;
	private RelativeLayout rightButton = null;
	private ImageView rightButtonChild = null;

	/**
	 * Read from the "tid" extra in onCreate. It keys every HelpDao lookup and every request this
	 * screen sends.
	 */
	String topicId = "";
	/**
	 * Null when HelpDao has no stored topic for topicId. Code that builds requests and rows checks
	 * for this before reading it.
	 */
	HelpTopicModel topic = null;

	/**
	 * The list last passed to showReplies. Refresh and delete replace it with the list HelpDao
	 * returns; a successful send inserts the new reply at index 0.
	 */
	List<HelpReplyModel> replies = new ArrayList<HelpReplyModel>();
	private RelativeLayout replyLayout = null;
	/**
	 * Parent of the next reply sent. An empty string means a reply to the topic itself; a reply's
	 * rid means a reply to that reply.
	 */
	String parentId = "";

	NetworkImageView avatarView;
	TextView nameView;
	ImageView sexView;
	TextView timeView;
	TextView contentView;
	NoScrollGridView pictureGrid;
	PlayBubble voiceBubble;
	TextView answerNumView;
	ImageView solveView;
	ImageView urgencyView;
	EmotionView emotionView = null;
	RefreshScrollView scrollView = null;

	/**
	 * The reply bubble that most recently started playing. showReplies uses it to stop the earlier
	 * bubble when another one starts.
	 */
	PlayBubble currentBubble = null;

	ProgressBar progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup would return
		// null.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_item_detail_layout);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		scrollView = (RefreshScrollView) findViewById(R.id.scrollview);
		// Pull-to-refresh asks the server for this topic's replies by tid. The spinner is shown
		// now and hidden again in both callbacks.
		scrollView.setonRefreshListener(new OnRefreshListener() {
			public final void onRefresh() {
				progressBar.setVisibility(View.VISIBLE);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("tid", topicId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JsonObjectRequest request = new JsonObjectRequest(
						"http://203.0.113.10/AppBaseServer/client/refreshReply.do",
						jsonObject, new Listener() {
							public final void onSuccess(Object jsonObject) {
								JSONObject json = (JSONObject) jsonObject;
								progressBar.setVisibility(View.GONE);
								// The refresh header is reset before the response is parsed, so a
								// parse failure still leaves the list usable.
								scrollView.onRefreshComplete();
								try {
									String res = json.getString("res");
									// Only res "0" updates anything. Any other code leaves the
									// current rows and counts unchanged.
									if ("0".equals(res)) {
										String backid = json
												.getString("backid");
										if (topic != null) {
											// The new backid must be stored on topic before
											// showReplies runs, because each row compares its rid
											// with topic.getBackid() to choose between the accept
											// icon and the reply controls.
											topic.setBackid(backid);
										}
										// HelpDao stores the fetched replies and returns the list
										// that is then drawn, so the screen shows what the store
										// now holds.
										replies = HelpDao
												.saveMyHelpReplies(json);
										showReplies(replies);
										if (replies != null) {
											// The answer count is derived from the list size, so 3
											// replies show "3" followed by the fixed suffix.
											answerNumView.setText(replies
													.size() + "人回答");
											// Here the solved icon follows backid, not
											// topic.isSolve(): a null or empty backid hides it,
											// and any other value shows it.
											if (backid == null
													|| backid.equals("")) {
												solveView.setVisibility(View.GONE);
											} else {
												solveView
														.setVisibility(View.VISIBLE);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(NetroidError volleyError) {
								progressBar.setVisibility(View.GONE);
								scrollView.onRefreshComplete();
							};
						});
				// Timeout of 8000 ms, no retries and a backoff multiplier of 1. Each request in
				// this class uses the same policy.
				request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
				request.addHeader("Accept-Charset", "UTF-8");
				requestQueue.add(request);
			}
		});

		rightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				// Rapid repeat taps are ignored, so two dialogs cannot stack.
				if (!ClickUtil.isFastDoubleClick()) {

					MoreDialog dialog = new MoreDialog(
							MyReplyItemDetailActivity.this);
					dialog.setOnButtonClickListener(new ButtonClickListener() {
						public final void onButtonClicked(int which) {
							// Button 0 opens the topic author's profile, button 1 reports the
							// topic, and button 2 starts a reply to the topic.
							switch (which) {
							case 0:
								// 查看个人资料
								Intent intent = new Intent();
								intent.setClass(MyReplyItemDetailActivity.this,
										UserDetailActivity.class);
								intent.putExtra("acc", topic.getAccount());
								startActivity(intent);
								break;
							case 1:
								// 0->话题，1->回复
								if (NetworkUtil
										.isNetworkAvailable(MyReplyItemDetailActivity.this)) {
									JSONObject jsonObject = new JSONObject();
									try {
										// Type 0 marks the report as being about a topic;
										// reporting a reply uses type 1 with a "rip" key instead.
										jsonObject.put("type", 0);
										jsonObject.put("tip", topicId);
										jsonObject.put("account",
												topic.getAccount());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// CacheRequestTask receives the JSON, the endpoint and this
									// activity, and runs as an async task; it does not go through
									// requestQueue.
									new CacheRequestTask(
											jsonObject,
											"http://203.0.113.10/AppBaseServer/client/reportHelp.do",
											MyReplyItemDetailActivity.this)
											.execute(new Object());
								}
								break;
							case 2:
								// Clearing parentId makes the next send a reply to the topic, even
								// if a reply row was tapped before.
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
		rightButtonChild = (ImageView) findViewById(R.id.titleRightButtonChild);
		rightButtonChild.setImageResource(R.drawable.more);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("我的回复详细");

		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});

		// The header views are looked up inside the scroll view, because they live in its content
		// and not in the title bar.
		avatarView = (NetworkImageView) scrollView.findViewById(R.id.avatar);
		avatarView.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				// 跳转到个人资料页面
				if (!"1".equals(topic.getType())) {
					String acc = topic.getAccount();
					if (acc != null && !acc.trim().equals("")) {
						Intent intent = new Intent();
						intent.setClass(MyReplyItemDetailActivity.this,
								UserDetailActivity.class);
						intent.putExtra("acc", acc);
						startActivity(intent);
					}
				}
			}
		});
		nameView = (TextView) scrollView.findViewById(R.id.name);
		sexView = (ImageView) scrollView.findViewById(R.id.sex);
		timeView = (TextView) scrollView.findViewById(R.id.time);
		contentView = (TextView) scrollView.findViewById(R.id.content);
		pictureGrid = (NoScrollGridView) scrollView.findViewById(R.id.gridView);
		voiceBubble = (PlayBubble) scrollView.findViewById(R.id.voice);
		answerNumView = (TextView) scrollView.findViewById(R.id.answerNum);
		solveView = (ImageView) scrollView.findViewById(R.id.solve);
		urgencyView = (ImageView) scrollView.findViewById(R.id.urgency);

		replyLayout = (RelativeLayout) findViewById(R.id.replyLayout);

		replyLayout.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				// Same as dialog button 2: reset to a topic-level reply, then open the input.
				parentId = "";
				emotionView.showInputDelayed();
			}
		});

		emotionView = (EmotionView) findViewById(R.id.emotionView);
		emotionView.setListener(new EmotionMessageListener() {

			@Override
			public void onSend(final String text) {
				// Input that is empty or only whitespace is cleared locally and not sent.
				if (text.trim().equals("")) {
					emotionView.clearText();
					return;
				}
				// Each ASCII single quote is replaced with a right double quotation mark, so
				// "it's" is sent as "it”s".
				String content = text.replaceAll("'", "”");
				String account = ChatDao.getLoginAccount();
				// With no login, the reply is sent with an empty account instead of failing.
				if (account == null) {
					account = "";
				}
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("topicid", topicId);
					jsonObject.put("parentid", parentId);
					jsonObject.put("account", account);
					// Type 0 marks a text reply. The voice path below sends type 2, and
					// showReplies draws rows by the same two codes.
					jsonObject.put("type", 0);
					jsonObject.put("content", content);
					// When topic is null these two keys are left out, because putting a null value
					// removes the key from a JSONObject.
					jsonObject.put("pacc", topic == null ? null : topic.getAccount());
					jsonObject.put("ptime", topic == null ? null : topic.getTime());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendReply(jsonObject);
			}

			@Override
			public void onVoiceRecorded(String path, String name) {
				// The recording is read from path plus name. A missing file and a failed Base64
				// read each show their own toast and send nothing.
				File file = new File(path, name);
				if (!file.exists()) {
					showToast(MyReplyItemDetailActivity.this, "发送文件失败");
				} else {
					String data = FileUtil.fileToBase64(file.getAbsolutePath());
					if (data == null) {
						showToast(MyReplyItemDetailActivity.this,
								"获取语音文件失败文件失败");
					} else {
						String account = ChatDao.getLoginAccount();
						if (account == null) {
							account = "";
						}
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("topicid", topicId);
							jsonObject.put("parentid", parentId);
							jsonObject.put("account", account);
							jsonObject.put("type", 2);
							// For voice replies, content holds the file name and data holds the
							// Base64 audio. Rows later pass content to PlayBubble.setName.
							jsonObject.put("content", name);
							jsonObject.put("data", data);
							jsonObject.put("pacc", topic == null ? null : topic.getAccount());
							jsonObject.put("ptime", topic == null ? null : topic.getTime());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendReply(jsonObject);
					}
				}
			}
		});

		Intent intent = getIntent();
		String from = intent.getStringExtra("from");

		topicId = intent.getStringExtra("tid");

		// Only the local store is read here. If nothing is stored, the header keeps its layout
		// defaults and replies stays the empty list created with the field.
		topic = HelpDao.loadMyHelpTopic(topicId);
		if (topic != null) {
			avatarView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
			// The avatar URL is the image base path followed by the stored avatar name. A rotate
			// icon is shown until it loads.
			avatarView.setImageUrl("http://www.app.example/AppResourceServer/picture/images/" + topic.getAvatar(),
					imageLoader);
			nameView.setText(topic.getName());
			String sex = topic.getSex();
			// Sex "0" shows the man icon; any other value, including null, shows the woman icon.
			if ("0".equals(sex)) {
				sexView.setImageResource(R.drawable.icon_man);
			} else {
				sexView.setImageResource(R.drawable.icon_woman);
			}
			String district = topic.getDistrict();
			String time = DateUtil.formatRelativeTime(topic.getTime());
			// A blank or null district leaves only the relative time. Otherwise, district D and
			// formatted time T give "D/T".
			if (district == null || district.trim().equals("")) {
			} else {
				time = district + "/" + time;
			}
			timeView.setText(time);

			contentView.setText(topic.getContent());

			final List<String> pictureUrls = topic.getPictureUrls();
			// The grid is shown only for a non-empty picture list. When it is hidden it cannot be
			// tapped, so the click listener below only runs with pictures.
			if (pictureUrls != null && pictureUrls.size() > 0) {
				pictureGrid.setVisibility(View.VISIBLE);
				PictureAdapter adapter = new PictureAdapter(this, pictureUrls);
				pictureGrid.setAdapter(adapter);
			} else {
				pictureGrid.setVisibility(View.GONE);
			}

			pictureGrid.setOnItemClickListener(new OnItemClickListener() {
				public final void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					List<GralleryDetailModel> list = new ArrayList<GralleryDetailModel>();
					int length = pictureUrls.size();
					for (int i = 0; i < length; i++) {
						GralleryDetailModel model = new GralleryDetailModel();
						// The gallery gets one entry per picture, using the big_ version of each
						// name: picture "a.jpg" is opened from the base path plus "big_a.jpg".
						model.setPath("http://www.app.example/AppResourceServer/picture/images/" + "big_"
								+ pictureUrls.get(i));
						list.add(model);
					}
					Intent intent = new Intent();
					// The tapped position tells the gallery which entry to open first; the key is
					// spelled as the gallery reads it.
					intent.putExtra("poisition", position);
					intent.putExtra("list", (java.io.Serializable) list);
					intent.setClass(MyReplyItemDetailActivity.this,
							BrowserImageActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter, 0);
				}
			});

			String voice = topic.getVoice();
			if (voice == null || voice.trim().equals("")) {
				voiceBubble.setVisibility(View.GONE);
			} else {
				voiceBubble.setVisibility(View.VISIBLE);
				// The header bubble is given index -1; reply bubbles get their row index instead.
				voiceBubble.setName(voice, -1);
			}

			// On first load the count text comes from topic.getAnswer(), while refresh, send and
			// delete replace it with the replies list size.
			answerNumView.setText(topic.getAnswer());
			if (topic.isSolve()) {
				solveView.setVisibility(View.VISIBLE);
			} else {
				solveView.setVisibility(View.GONE);
			}
			if ("1".equals(topic.getUrgencydegree())) {
				urgencyView.setVisibility(View.VISIBLE);
			} else {
				urgencyView.setVisibility(View.GONE);
			}
			// Replies are loaded only when a topic was found; otherwise showReplies below draws an
			// empty list.
			replies = HelpDao.loadMyHelpReplies(topicId);
		}

		showReplies(replies);

		// A push launch also fetches the topic from the server. The locally stored content drawn
		// above stays visible until the response arrives.
		if ("PUSH".equals(from)) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("tid", topicId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/AppBaseServer/client/getHelpDetail.do",
					jsonObject, new Listener() {
						public final void onSuccess(Object jsonObject) {
							JSONObject json = (JSONObject) jsonObject;
							dismissProgress();
							try {
								String res = json.getString("res");
								if ("0".equals(res)) {
									// The response is written to the store first, and the header
									// and replies are then reloaded from the store, so both paths
									// show the same data.
									boolean isSave = HelpDao
											.saveMyHelpTopicWithReplies(json);
									// If the save fails, the screen keeps what it already shows
									// and only displays a toast.
									if (!isSave) {
										showToast(
												MyReplyItemDetailActivity.this,
												"很抱歉，获取数据失败");
									} else {
										topic = HelpDao
												.loadMyHelpTopic(topicId);
										if (topic != null) {
											avatarView
													.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
											avatarView
													.setImageUrl(
															"http://www.app.example/AppResourceServer/picture/images/"
																	+ topic.getAvatar(),
															imageLoader);
											nameView.setText(topic.getName());
											String sex = topic.getSex();
											if ("0".equals(sex)) {
												sexView.setImageResource(R.drawable.icon_man);
											} else {
												sexView.setImageResource(R.drawable.icon_woman);
											}
											String district = topic
													.getDistrict();
											String time = DateUtil
													.formatRelativeTime(topic
															.getTime());
											if (district == null
													|| district.trim().equals(
															"")) {
											} else {
												time = district + "/" + time;
											}
											timeView.setText(time);

											contentView.setText(topic
													.getContent());

											final List<String> pictureUrls = topic
													.getPictureUrls();
											if (pictureUrls != null
													&& pictureUrls.size() > 0) {
												pictureGrid
														.setVisibility(View.VISIBLE);
												PictureAdapter adapter = new PictureAdapter(
														MyReplyItemDetailActivity.this,
														pictureUrls);
												pictureGrid
														.setAdapter(adapter);
											} else {
												pictureGrid
														.setVisibility(View.GONE);
											}

											pictureGrid
													.setOnItemClickListener(new OnItemClickListener() {
														public final void onItemClick(
																AdapterView<?> parent,
																View view,
																int position,
																long id) {
															List<GralleryDetailModel> list = new ArrayList<GralleryDetailModel>();
															int length = pictureUrls
																	.size();
															for (int i = 0; i < length; i++) {
																GralleryDetailModel model = new GralleryDetailModel();
																model.setPath("http://www.app.example/AppResourceServer/picture/images/"
																		+ "big_"
																		+ pictureUrls
																				.get(i));
																list.add(model);
															}
															Intent intent = new Intent();
															intent.putExtra(
																	"poisition",
																	position);
															intent.putExtra(
																	"list",
																	(java.io.Serializable) list);
															// Unlike the picture listener set from local data,
															// this one also passes isClickFinish=true to the
															// gallery.
															intent.putExtra(
																	"isClickFinish",
																	true);
															intent.setClass(
																	MyReplyItemDetailActivity.this,
																	BrowserImageActivity.class);
															startActivity(intent);
															overridePendingTransition(
																	R.anim.zoom_enter,
																	0);
														}
													});

											String voice = topic.getVoice();
											if (voice == null
													|| voice.trim().equals("")) {
												voiceBubble
														.setVisibility(View.GONE);
											} else {
												voiceBubble
														.setVisibility(View.VISIBLE);
												voiceBubble.setName(voice, -1);
											}

											answerNumView.setText(topic
													.getAnswer());
											if (topic.isSolve()) {
												solveView
														.setVisibility(View.VISIBLE);
											} else {
												solveView
														.setVisibility(View.GONE);
											}
											if ("1".equals(topic
													.getUrgencydegree())) {
												urgencyView.setVisibility(View.VISIBLE);
											} else {
												urgencyView
														.setVisibility(View.GONE);
											}

										}
										// Replies are reloaded and redrawn even when the reloaded
										// topic is null; in that case every row shows reply
										// controls.
										replies = HelpDao
												.loadMyHelpReplies(topicId);
										showReplies(replies);
									}
								} else {
									showToast(MyReplyItemDetailActivity.this,
											"获取数据失败，请稍后重试");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError volleyError) {
							dismissProgress();
							showToast(MyReplyItemDetailActivity.this,
									"获取数据失败，请稍后重试");
						};
					});
			request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
			request.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(request);
			// The progress dialog is shown after the request is queued, and each callback
			// dismisses it.
			showProgress(this, "");
		}
	}

	/**
	 * Builds one row per reply, in list order, and passes the whole set to scrollView.addViews. A
	 * null list yields an empty set, and a null topic is treated as having no backid.
	 */
	private void showReplies(List<HelpReplyModel> replies) {
		// The list is rebuilt from scratch on each call, and each row gets new listeners that
		// capture its own model.
		List<View> views = new ArrayList<View>();
		if (replies != null) {
			int length = replies.size();
			for (int i = 0; i < length; i++) {
				final HelpReplyModel model = replies.get(i);
				if (inflater == null) {
					inflater = LayoutInflater
							.from(MyReplyItemDetailActivity.this);
				}
				View view = inflater.inflate(R.layout.help_reply_item_layout,
						null);
				NetworkImageView avatar = (NetworkImageView) view
						.findViewById(R.id.avatar);
				TextView nameView = (TextView) view.findViewById(R.id.name);
				TextView timeView = (TextView) view.findViewById(R.id.time);
				TextView replyWhoView = (TextView) view
						.findViewById(R.id.replyWho);
				EmotionTextView contentView = (EmotionTextView) view
						.findViewById(R.id.content);
				PlayBubble itemVoiceBubble = (PlayBubble) view
						.findViewById(R.id.voice);
				// When any reply bubble starts playing, the previously playing one is stopped, so
				// at most one reply plays at a time through this listener.
				itemVoiceBubble
						.setBubbleListener(new PlayBubble.BubbleListener() {
							public final void playStoped(PlayBubble bubble) {
							}

							public final void playStart(PlayBubble bubble) {
								if (currentBubble != null) {
									currentBubble.stopPlay();
								}
								currentBubble = bubble;
							}

							public final void playFail(PlayBubble bubble) {
							}

							public final void playCompletion(PlayBubble bubble) {

							}
						});

				ImageView accept = (ImageView) view.findViewById(R.id.accept);

				TextView reply = (TextView) view.findViewById(R.id.reply);
				ImageView replyIcon = (ImageView) view
						.findViewById(R.id.replyIcon);

				// A plain tap on a row starts a reply to that reply by setting parentId to its
				// rid.
				view.setOnClickListener(new OnClickListener() {
					public final void onClick(View v) {
						parentId = model.getRid();
						emotionView.showInputDelayed();
					}
				});

				// A long press picks its action by ownership. Without JsonObjectRequest login, or on a reply with
				// no account, it starts a reply to that reply. On the user's own reply it offers
				// delete, and on anyone else's it offers profile, report or reply. Returning true
				// keeps the plain click from firing as well.
				view.setOnLongClickListener(new OnLongClickListener() {
					public final boolean onLongClick(View v) {
						String loginAccount = ChatDao.getLoginAccount();
						if (loginAccount == null
								|| "".equals(loginAccount.trim())) {
							parentId = model.getRid();
							emotionView.showInputDelayed();
						} else {
							String replyAccount = model.getAccount();
							if (replyAccount == null
									|| "".equals(replyAccount.trim())) {
								parentId = model.getRid();
								emotionView.showInputDelayed();
							} else {
								if (loginAccount.equals(replyAccount)) {
									MsgListPopupWindow popupWindow = new MsgListPopupWindow(
											MyReplyItemDetailActivity.this,
											R.layout.msg_list_menu_pop_layout);
									// In this example, a 1080 px screen and a 400 px popup give an
									// x offset of 340; a 120 px popup on a 200 px row gives a y
									// offset of -220. This lifts the popup over the middle of the
									// row, and it is centred when the row starts at the screen's
									// left edge.
									int popupWidth = popupWindow.getWidth();
									int popupHeight = popupWindow.getHeight();
									DisplayMetrics dm = getResources().getDisplayMetrics();
									int width = dm.widthPixels;
									int width2 = (width - popupWidth) / 2;
									int height2 = popupHeight
											+ (v.getHeight() / 2);
									popupWindow
											.setOnMenuListener(new MsgListPoppupWindowListener() {
												public void onDeleteClicked() {
													// Fast repeat taps on delete are dropped, so one tap
													// sends one delete request.
													if (!ClickUtil.isFastDoubleClick()) {
														deleteReply(topicId,
																model.getRid());
													}
												}
											});
									popupWindow.showAsDropDown(v, width2,
											-height2);
								} else {
									MoreDialog dialog = new MoreDialog(
											MyReplyItemDetailActivity.this);
									dialog.setOnButtonClickListener(new ButtonClickListener() {
										public final void onButtonClicked(
												int which) {
											switch (which) {
											case 0:
												// 查看个人资料
												if (!ChatDao.hasLoginUser()) {
													showToast(
															MyReplyItemDetailActivity.this,
															"请先登录");
												} else {
													Intent intent = new Intent();
													intent.setClass(
															MyReplyItemDetailActivity.this,
															UserDetailActivity.class);
													intent.putExtra("acc",
															model.getAccount());
													startActivity(intent);
												}
												break;
											case 1:
												JSONObject jsonObject = new JSONObject();
												try {
													// Type 1 reports a reply, identified by its rid
													// under "rip", unlike the type 0 topic report.
													jsonObject.put("type", 1);
													jsonObject.put("rip", model
															.getRid());
													jsonObject.put("account", model.getAccount());
												} catch (JSONException e) {
													e.printStackTrace();
												}
												new CacheRequestTask(
														jsonObject,
														"http://203.0.113.10/AppBaseServer/client/reportHelp.do",
														MyReplyItemDetailActivity.this)
														.execute(new Object());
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
							}
						}

						return true;
					}
				});

				avatar.setDefaultImageResId(R.drawable.default_avatar);
				avatar.setImageUrl("http://www.app.example/AppResourceServer/picture/images/" + model.getAvatar(),
						imageLoader);
				avatar.setOnClickListener(new OnClickListener() {
					public final void onClick(View v) {
						// 跳转到个人详细资料页面
						if (ChatDao.hasLoginUser() && model.getAccount() != null) {
							if (model.getAccount().equals(
									ChatDao.getLoginAccount())) {
								Intent intent = new Intent();
								intent.setClass(
										MyReplyItemDetailActivity.this,
										InfoActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent();
								intent.setClass(
										MyReplyItemDetailActivity.this,
										UserDetailActivity.class);
								intent.putExtra("acc", model.getAccount());
								startActivity(intent);
							}
						}
					}
				});
				nameView.setText(model.getName());
				timeView.setText(DateUtil.formatRelativeTime(model.getTime()));

				String replyWho = model.getReplyWho();
				// The "reply to" label is shown only when replyWho is set, which marks a reply to
				// another reply.
				if (replyWho == null || "".equals(replyWho)) {
					replyWhoView.setVisibility(View.GONE);
				} else {
					replyWhoView.setText(replyWho);
					replyWhoView.setVisibility(View.VISIBLE);
				}

				String type = model.getType();
				// Type "0" shows text and type "2" shows the voice bubble. Any other type leaves
				// both views as the layout inflated them.
				if ("0".equals(type)) {
					contentView.setText(model.getContent());
					itemVoiceBubble.setVisibility(View.GONE);
					contentView.setVisibility(View.VISIBLE);
				} else if ("2".equals(type)) {
					// The row index i is passed along with the voice name; the header bubble uses
					// -1.
					itemVoiceBubble.setName(model.getContent(), i);
					itemVoiceBubble.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
				}

				// With no accepted reply, every row shows reply controls. Otherwise, only the row
				// whose rid equals backid shows the accept icon instead: with backid "r7", the r7
				// row shows accept and the rest show reply.
				String backid = topic == null ? null : topic.getBackid();
				if (backid == null || "".equals(backid)) {
					accept.setVisibility(View.GONE);
					reply.setVisibility(View.VISIBLE);
					replyIcon.setVisibility(View.VISIBLE);
				} else {
					if (backid.equals(model.getRid())) {
						accept.setVisibility(View.VISIBLE);
						reply.setVisibility(View.GONE);
						replyIcon.setVisibility(View.GONE);
					} else {
						accept.setVisibility(View.GONE);
						reply.setVisibility(View.VISIBLE);
						replyIcon.setVisibility(View.VISIBLE);
					}
				}
				views.add(view);
			}
		}
		// The whole set is handed over at once, including an empty list when there are no replies.
		scrollView.addViews(views);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The emotion view gets the back key first; finish runs only when it reports that it
			// did not use it.
			boolean isBack = emotionView.handleBackPress();
			if (!isBack) {
				finish();
			}
			// super.onKeyDown is skipped for the back key, so only this branch decides whether the
			// screen closes.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// The request queue is stopped before the activity closes.
		requestQueue.stop();
		super.finish();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Posts a reply built by onSend or onVoiceRecorded. A progress dialog covers the screen until
	 * either callback dismisses it.
	 */
	private void sendReply(JSONObject jsonObject) {
		JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/AppBaseServer/client/replyHelp.do",
				jsonObject, new Listener() {
					public final void onSuccess(Object jsonObject) {
						JSONObject json = (JSONObject) jsonObject;
						dismissProgress();
						try {
							String res = json.getString("res");
							if ("0".equals(res)) {
								// The input is cleared only when the server accepts the reply, so
								// a failed send keeps the typed text.
								emotionView.clearText();
								final HelpReplyModel model = HelpDao
										.addMyHelpReply(json);
								if (model != null) {
									if (replies == null) {
										replies = new ArrayList<HelpReplyModel>();
									}
									// The saved reply goes to the front of the list, so the newest
									// reply shows first, and the count grows by one.
									replies.add(0, model);
									showReplies(replies);
									answerNumView.setText(replies.size() + "人回答");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(NetroidError volleyError) {
						dismissProgress();
						// A network failure shows a toast and leaves the input text in place.
						showToast(MyReplyItemDetailActivity.this, "网络不给力，请稍后重试");
					};
				});
		request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
		showProgress(this, "");
	}

	/**
	 * Deletes a reply by rid within a topic. The delete popup calls this only for the logged-in
	 * user's own reply.
	 */
	private void deleteReply(String topicId, String replyId) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("rid", replyId);
			jsonObject.put("tid", topicId);
			JsonObjectRequest request = new JsonObjectRequest(
					"http://203.0.113.10/AppBaseServer/client/deleteHelpReply.do",
					jsonObject, new Listener() {
						public final void onSuccess(Object jsonObject) {
							JSONObject json = (JSONObject) jsonObject;
							dismissProgress();
							try {
								String res = json.getString("res");
								if ("0".equals(res)) {
									// HelpDao returns the list that remains after removal, which
									// replaces replies wholesale. A null return leaves the screen
									// as it is.
									List<HelpReplyModel> list = HelpDao
											.removeMyHelpReply(json);
									if (list != null) {
										replies = list;
										showReplies(replies);
										answerNumView.setText(replies.size()
												+ "人回答");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError volleyError) {
							super.onError(volleyError);
							dismissProgress();
						}

						@Override
						public void onCancel() {
							dismissProgress();
						}
					});
			request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
			request.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(request);
			showProgress(this, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Supplies the topic's picture grid from a list of picture names and loads each one from the
	 * image base path.
	 */
	final class PictureAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> pictureUrls = null;

		public PictureAdapter(Context context, List<String> pictureUrls) {
			this.inflater = LayoutInflater.from(context);
			this.pictureUrls = pictureUrls;
		}

		@Override
		public final int getCount() {
			// A null list counts as 0 pictures, so the grid draws nothing instead of failing.
			return pictureUrls == null ? 0 : pictureUrls.size();
		}

		@Override
		public final Object getItem(int position) {
			return pictureUrls.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			String pictureUrl = pictureUrls.get(position);
			// Recycled cells reuse the holder stored in their tag, so the image view lookup runs
			// only for newly inflated cells.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.picture_item_layout,
						null);
				holder.picture = (CustomImageView) convertView
						.findViewById(R.id.pictue);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The placeholder and URL are set on every bind, so a recycled cell shows this
			// position's picture and not the previous one.
			holder.picture
					.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
			holder.picture.setImageUrl("http://www.app.example/AppResourceServer/picture/images/" + pictureUrl,
					imageLoader);
			return convertView;
		}

		/**
		 * Holds the image view of one grid cell, stored as that cell's tag.
		 */
		final class ViewHolder {
			public CustomImageView picture;
		}
	}

}
