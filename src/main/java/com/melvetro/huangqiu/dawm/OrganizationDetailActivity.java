/*
 * Shows one organization's profile. onCreate reads the organization id from the launching intent,
 * wires the title bar and section views, registers a broadcast receiver and sends a detail
 * request. That request's success callback fills every section from the JSON reply and swaps the
 * loading view for the detail view. Fields it sets (name, logo, follow state and count,
 * introduction, coordinates, gallery list) are read later by click listeners that open chat, map,
 * member, activity, news, gallery and join screens. The message icon is refreshed on resume and on
 * each matching broadcast, from the unread count for this organization.
 */
package com.melvetro.huangqiu.dawm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.AvatarAdapter;
import com.melvetro.huangqiu.dawm.model.ActivityModel;
import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.dawm.model.NewsModel;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.huangqiu.widget.NoScrollGridView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses requestQueue, imageLoader and showToast from BaseActivity, and both network callbacks
 * update this activity's views and fields directly.
 */
public class OrganizationDetailActivity extends BaseActivity {

	/**
	 * Replaced in onCreate by the "oid" extra, so the empty default only holds until then. The
	 * same id goes into both requests, the unread-count lookup and the extras of every screen
	 * opened from here.
	 */
	String organizationId = "";

	/**
	 * Image file name taken from the reply's "logo" field; it is appended to the image base path
	 * for display and passed as the "logo" extra to the chat screen.
	 */
	String logoUrl = null;

	/**
	 * Assigned twice in the detail callback; the later assignment, the reply's "name" value, is
	 * what the chat and map screens receive.
	 */
	String orgName = null;
	private RelativeLayout leftButtonLayout = null;

	private TextView titleText = null;

	// 右上角按钮
	View rightButtonLayout = null;

	// 右上角消息图标
	private ImageView rightButtonIcon = null;

	/**
	 * Stays visible until the detail reply arrives; the error path hides it without showing the
	 * detail layout.
	 */
	View loadingLayout = null;

	/**
	 * Made visible only after a reply with res "0" has been fully applied.
	 */
	View detailLayout = null;

	CircleImageView logoView = null;

	TextView nameView = null;

	TextView signView = null;

	/**
	 * Visible only when the reply's "isOffLineCheck" equals "0".
	 */
	ImageView offLineCheckView = null;

	/**
	 * Always shows attentionCount as text, both after loading and after each confirmed follow
	 * toggle.
	 */
	TextView attentionNumView = null;

	TextView addrView = null;

	TextView telView = null;

	TextView emailView = null;

	ImageView attentionIcon = null;

	TextView contentDetailView = null;

	private View detailClickLayout = null;

	/**
	 * Holds at most five member avatars, even when the reply lists more members.
	 */
	NoScrollGridView gridView = null;

	AvatarAdapter memberAdapter = null;

	private View memberLayout = null;

	TextView memberText = null;

	private View activityLayout = null;

	TextView activityText = null;

	/**
	 * Shown only if a user is logged in at the moment the detail reply is applied.
	 */
	View applyView = null;

	/**
	 * Hidden when the reply has no gallery entries; its click handler also checks galleryList.
	 */
	View galleryLayout = null;
	/**
	 * The map listener on the address is attached only when this and latitude are both non-blank.
	 */
	String longitude = null;

	String latitude = null;

	/**
	 * Follower count from "attentionNum" (0 if absent), then moved by one per confirmed toggle.
	 * For example, 12 becomes 13 when the toggle reply says attention true, and 11 when it says
	 * false.
	 */
	int attentionCount = 0;

	/**
	 * Current follow state. A toggle request sends its negation, and the field changes only when
	 * the server's reply is applied.
	 */
	boolean attentionFlag = false;

	/**
	 * Raw introduction text. It is rendered here through Html.fromHtml and passed unrendered as
	 * the "content" extra. It is null until the reply arrives.
	 */
	String introduction = null;

	/**
	 * Avatar strings for the first five members only, handed to AvatarAdapter.
	 */
	List<String> memberAvatars = null;
	/**
	 * Full image paths built from the reply's "grallery" array. It stays null when that array is
	 * missing or empty, which the gallery click handler checks.
	 */
	List<GralleryDetailModel> galleryList = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
	 */
	private MessageReceiver messageReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organization_detail_layout);
		// Read before any listener or request is set up, because every one of them captures this
		// id.
		organizationId = getIntent().getStringExtra("oid");
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("机构详细");
		leftButtonLayout = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButtonLayout.setVisibility(View.VISIBLE);
		leftButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated taps within the interval ClickUtil judges as fast are dropped, so the
				// screen is not finished twice.
				if (ClickUtil.isFastClick()) {
					return;
				}
				goBack();
			}
		});

		rightButtonLayout = findViewById(R.id.titleRightButton);
		// Hidden until the detail reply has been applied and a user is logged in.
		rightButtonLayout.setVisibility(View.GONE);
		rightButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guests get no response from this button; a logged-in user opens the chat with
				// the organization's id, name and logo.
				if (ChatDao.hasLoginUser()) {
					Intent intent = new Intent();
					intent.setClass(OrganizationDetailActivity.this,
							OrganizationChatActivity.class);
					intent.putExtra("o_id", organizationId);
					intent.putExtra("name", orgName);
					intent.putExtra("logo", logoUrl);
					// Boolean true, unlike the integer "from" extra sent to the activity detail
					// screen.
					intent.putExtra("from", true);
					startActivity(intent);
				}
			}
		});
		rightButtonIcon = (ImageView) findViewById(R.id.titleRightButtonChild);
		// Starting icon; refreshMessageIcon switches to the tip icon when unread messages exist.
		rightButtonIcon.setImageResource(R.drawable.icon_msg);

		loadingLayout = findViewById(R.id.loadingLayout);
		detailLayout = findViewById(R.id.detailLayout);

		logoView = (CircleImageView) findViewById(R.id.logo);
		nameView = (TextView) findViewById(R.id.name);

		signView = (TextView) findViewById(R.id.sign);
		offLineCheckView = (ImageView) findViewById(R.id.isOffLineCheck);
		attentionNumView = (TextView) findViewById(R.id.attentionNum);

		addrView = (TextView) findViewById(R.id.addr);
		telView = (TextView) findViewById(R.id.tel);
		emailView = (TextView) findViewById(R.id.email);
		attentionIcon = (ImageView) findViewById(R.id.isAttention);
		contentDetailView = (TextView) findViewById(R.id.contentDetail);
		detailClickLayout = findViewById(R.id.viewDetail);
		detailClickLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickUtil.isFastClick()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(OrganizationDetailActivity.this,
						OrganizationContentActivity.class);
				// Sends the unrendered text, which is still null if tapped before the reply
				// arrives.
				intent.putExtra("content", introduction);
				startActivity(intent);
			}
		});
		gridView = (NoScrollGridView) findViewById(R.id.gridView);
		memberText = (TextView) findViewById(R.id.merberText);
		memberLayout = findViewById(R.id.viewMerber);
		memberLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickUtil.isFastClick()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(OrganizationDetailActivity.this,
						MerberListActivity.class);
				intent.putExtra("oid", organizationId);
				startActivity(intent);
			}
		});

		activityText = (TextView) findViewById(R.id.activityText);

		activityLayout = findViewById(R.id.viewActivity);
		activityLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickUtil.isFastClick()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(OrganizationDetailActivity.this,
						OrganizationActivityListActivity.class);
				intent.putExtra("oid", organizationId);
				startActivity(intent);
			}
		});

		applyView = findViewById(R.id.apply);

		applyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickUtil.isFastClick()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(OrganizationDetailActivity.this,
						JionOrganizationActivity.class);
				intent.putExtra("oid", organizationId);
				startActivity(intent);
			}
		});

		galleryLayout = findViewById(R.id.viewGrallery);
		
		galleryLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping before the reply, or for an organization with no gallery, does nothing.
				if(galleryList==null || galleryList.size()==0){
					return;
				}
				Intent intent = new Intent();
				// Opens the viewer at the first image, index 0. The cast selects the Serializable
				// overload of putExtra; the list is the ArrayList built in the detail callback.
				intent.putExtra("poisition", 0);
				intent.putExtra("list", (Serializable)galleryList);
				intent.putExtra("isClickFinish", true);
				intent.setClass(OrganizationDetailActivity.this, BrowserImageActivity.class);
				startActivity(intent);
				// Zoom-in animation for the entering viewer; 0 means no exit animation for this
				// screen.
				OrganizationDetailActivity.this.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});

		// Initialze broadcast reveiver.
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The priority only affects ordering when the broadcast is sent as an ordered broadcast.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(OrganizationDetailActivity.MESSAGE_RECEIVED_ACTION);
		// Registered before the request is sent, so unread-count updates are picked up even while
		// the detail is still loading.
		registerReceiver(messageReceiver, filter);

		// A guest still sends an "acc" key, holding an empty string.
		String account = ChatDao.getLoginAccount();
		if (account == null) {
			account = "";
		}
		try {
			JSONObject requestJson = new JSONObject();
			requestJson.put("acc", account);
			requestJson.put("oid", organizationId);

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					"http://203.0.113.10/BaseServer/client/organizationDetail.do",
					requestJson, new Listener() {

						@Override
						public void onSuccess(Object response) {
							// The request type delivers a JSONObject, so the cast is expected to
							// hold.
							JSONObject result = (JSONObject) response;
							TrafficLogger
									.logTraffic("OrganizationDetailActivity请求：加载完成机构详细");
							// Any exception while filling the views, such as a non-object array
							// entry, is caught by the empty handler below. The update stops where
							// it occurred, and the loading view stays up.
							try {
								String res = result.optString("res");
								// Any res other than "0" leaves the loading view showing and the
								// detail layout hidden.
								if ("0".equals(res)) {
									logoUrl = result.optString("logo");
									orgName = result.optString("logo");
									logoView.setDefaultImageResId(R.drawable.logo);
									logoView.setImageUrl(
											"http://images.example/ResourceServer/picture/images/"
													+ logoUrl, imageLoader);
									String isOffLineCheck = result
											.optString("isOffLineCheck");
									if ("0".equals(isOffLineCheck)) {
										offLineCheckView
												.setVisibility(View.VISIBLE);
									} else {
										offLineCheckView
												.setVisibility(View.GONE);
									}
									// optBoolean yields false when the key is missing, so the icon
									// then shows the not-following drawable.
									attentionFlag = result
											.optBoolean("isAttention");
									if (attentionFlag) {
										attentionIcon
												.setImageResource(R.drawable.icon_unattention);
									} else {
										attentionIcon
												.setImageResource(R.drawable.icon_attention);
									}

									// Attached only after the reply is applied, so a toggle always
									// starts from a known attentionFlag.
									attentionIcon
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													// Guests are ignored silently here; a logged-in user
													// with a blank account gets a toast instead.
													if (ChatDao
															.hasLoginUser() == false) {
														// 未登录
														return;
													}
													if (ClickUtil.isFastClick()) {
														return;
													}
													String account = ChatDao
															.getLoginAccount();
													if (account == null
															|| "".equals(account
																	.trim())) {
														showToast(
																OrganizationDetailActivity.this,
																"请先登录");
														return;
													}
													try {
														JSONObject requestJson = new JSONObject();
														// Asks for the opposite of the current state;
														// attentionFlag itself waits for the server's
														// answer.
														requestJson.put(
																"attention",
																!attentionFlag);
														requestJson.put("acc",
																account);
														requestJson.put(
																"oid",
																organizationId);

														JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
																"http://203.0.113.10/BaseServer/client/attentionStatus.do",
																requestJson,
																new Listener() {
																	@Override
																	public void onSuccess(
																			Object response) {
																		JSONObject result = (JSONObject) response;
																		try {
																			String res = result
																					.getString("res");
																			if ("0".equals(res)) {
																				// getBoolean throws when "attention" is missing; the
																				// catch below then leaves the state, icon and count
																				// unchanged.
																				attentionFlag = result
																						.getBoolean("attention");
																				if (attentionFlag) {
																					attentionCount++;
																					attentionIcon
																							.setImageResource(R.drawable.icon_unattention);
																				} else {
																					attentionCount--;
																					attentionIcon
																							.setImageResource(R.drawable.icon_attention);
																				}
																				attentionNumView
																						.setText(attentionCount
																								+ "");
																			}
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																	}

																	// A failed toggle leaves the flag, icon and count as
																	// they were.
																	@Override
																	public void onError(
																			NetroidError error) {
																	}
																});
														// 5000 ms timeout with 0 retries, so a toggle is
														// sent at most once. The detail request below allows
														// one retry.
														jsonObjectRequest
																.setRetryPolicy(new DefaultRetryPolicy(
																		5000,
																		0,
																		1.0F));
														jsonObjectRequest
																.addHeader(
																		"Accept-Charset",
																		"UTF-8");
														requestQueue
																.add(jsonObjectRequest);
													} catch (JSONException e) {
														e.printStackTrace();
													}

												}
											});

									if (ChatDao.hasLoginUser()) {
										applyView.setVisibility(View.VISIBLE);
									} else {
										applyView.setVisibility(View.GONE);
									}

									orgName = result.optString("name");
									nameView.setText(orgName);
									signView.setText("签名:"
											+ result.optString("signature"));
									final String address = result
											.optString("addr");
									// The address is padded with a leading space and a trailing "
									// >>".
									addrView.setText(" " + address + " >>");
									latitude = result.optString("latitude");
									longitude = result.optString("longitude");
									// The two empty branches skip the map listener when either
									// coordinate is blank, leaving the address unclickable.
									if (longitude == null
											|| longitude.trim().equals("")) {

									} else if (latitude == null
											|| latitude.trim().equals("")) {

									} else {
										// The listener reads orgName, longitude and latitude when
										// tapped, which by then hold the values from this reply.
										addrView.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View arg0) {
												Intent intent = new Intent();
												intent.setClass(
														OrganizationDetailActivity.this,
														OrganizationMapActivity.class);
												intent.putExtra("name", orgName);
												intent.putExtra("address",
														address);
												intent.putExtra("longitude",
														longitude);
												intent.putExtra("latitude",
														latitude);
												startActivity(intent);
											}

										});
									}
									telView.setText(" "
											+ result.optString("tel"));
									emailView.setText(" "
											+ result.optString("email"));
									// optInt yields 0 when "attentionNum" is missing or not
									// numeric.
									attentionCount = result
											.optInt("attentionNum");
									attentionNumView.setText(attentionCount
											+ "");
									introduction = result
											.optString("introduction");
									// optString returns "" for a missing key, so fromHtml always
									// receives a non-null string here.
									contentDetailView.setText(Html
											.fromHtml(introduction));

									// 会员
									JSONArray memberArray = result
											.optJSONArray("member");
									// An empty or missing array shows the no-member placeholder
									// and hides the member section.
									if (memberArray == null
											|| memberArray.length() == 0) {
										findViewById(R.id.noMerber)
												.setVisibility(View.VISIBLE);
										findViewById(R.id.hasMerber)
												.setVisibility(View.GONE);
									} else {
										findViewById(R.id.noMerber)
												.setVisibility(View.GONE);
										findViewById(R.id.hasMerber)
												.setVisibility(View.VISIBLE);

										memberAvatars = new ArrayList<String>();
										int length = memberArray.length();
										// The text shows the full count, while only the first five
										// avatars are collected. For example, 8 members give a
										// count of 8 and five avatars.
										memberText.setText("查看全部" + length + "名会员");

										// Stops at the array's length or at five, whichever comes
										// first.
										for (int i = 0; i < length && i < 5; i++) {
											String avatar = ((JSONObject) memberArray
													.get(i)).optString("avatar");
											memberAvatars.add(avatar);
										}
										memberAdapter = new AvatarAdapter(
												OrganizationDetailActivity.this,
												memberAvatars);
										gridView.setAdapter(memberAdapter);
									}
									// 活动
									JSONArray activityArray = result
											.optJSONArray("activity");
									if (activityArray == null
											|| activityArray.length() == 0) {
										findViewById(R.id.noActivity)
												.setVisibility(View.VISIBLE);
										findViewById(R.id.hasActivity)
												.setVisibility(View.GONE);
									} else {
										findViewById(R.id.noActivity)
												.setVisibility(View.GONE);
										findViewById(R.id.hasActivity)
												.setVisibility(View.VISIBLE);
										final int length = activityArray
												.length();
										activityText.setText("查看全部" + length
												+ "项活动");
										LinearLayout activityContainer = (LinearLayout) findViewById(R.id.activityList);

										// At most three activity rows are added. The container is
										// not cleared first; this code runs once per activity
										// instance.
										for (int i = 0; i < length && i < 3; i++) {
											JSONObject item = activityArray
													.getJSONObject(i);
											// Declared final so the row's click listener can read
											// its aid.
											final ActivityModel activityModel = new ActivityModel();
											activityModel.setAid(item
													.optString("aid"));
											activityModel.setLogo(item
													.optString("logo"));
											activityModel.setTitle(item
													.optString("title"));
											activityModel.setTimedescription(item
													.optString("timedescription"));
											activityModel.setAddress(item
													.optString("address"));
											View activityView = LayoutInflater
													.from(OrganizationDetailActivity.this)
													.inflate(R.layout.organization_activity_item_layout,
															null);
											((TextView) activityView
													.findViewById(R.id.name))
													.setText(activityModel
															.getTitle());
											((TextView) activityView
													.findViewById(R.id.time))
													.setText("时间："
															+ activityModel
																	.getTimedescription());
											((TextView) activityView
													.findViewById(R.id.address))
													.setText("地点："
															+ activityModel
																	.getAddress());
											// This local variable shadows the organization logo
											// field within the loop.
											CircleImageView logoView = (CircleImageView) activityView
													.findViewById(R.id.logo);
											logoView.setDefaultImageResId(R.drawable.logo);
											logoView.setImageUrl(
													"http://images.example/ResourceServer/picture/images/"
															+ activityModel
																	.getLogo(),
													imageLoader);

											activityView
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															if (ClickUtil.isFastClick()) {
																return;
															}
															Intent intent = new Intent();
															// Integer 1, unlike the boolean "from" extra given
															// to the chat screen.
															intent.putExtra(
																	"from", 1);
															intent.setClass(
																	OrganizationDetailActivity.this,
																	ActivityDetailActivity.class);
															intent.putExtra(
																	"aid",
																	activityModel
																			.getAid());
															startActivity(intent);
														}
													});
											activityContainer
													.addView(activityView);
										}

									}

									// 动态
									JSONArray newsArray = result
											.optJSONArray("news");
									if (newsArray == null
											|| newsArray.length() == 0) {
										findViewById(R.id.noNews)
												.setVisibility(View.VISIBLE);
										findViewById(R.id.hasNews)
												.setVisibility(View.GONE);
									} else {
										findViewById(R.id.noNews)
												.setVisibility(View.GONE);
										findViewById(R.id.hasNews)
												.setVisibility(View.VISIBLE);
										LinearLayout newsContainer = (LinearLayout) findViewById(R.id.newsList);
										final int length = newsArray.length();
										// Unlike members and activities, every news item gets a
										// row.
										for (int i = 0; i < length; i++) {
											JSONObject item = newsArray
													.getJSONObject(i);
											final NewsModel newsModel = new NewsModel();
											newsModel.setLogo(item
													.optString("logo"));
											newsModel.setTitle(item
													.optString("title"));
											newsModel.setContent(item
													.optString("content"));
											newsModel.setLink(item
													.optString("link"));
											View newView = LayoutInflater
													.from(OrganizationDetailActivity.this)
													.inflate(R.layout.organization_news_item_layout,
															null);
											((TextView) newView
													.findViewById(R.id.title))
													.setText(newsModel
															.getTitle());
											((TextView) newView
													.findViewById(R.id.content))
													.setText(newsModel
															.getContent());
											CircleImageView logoView = (CircleImageView) newView
													.findViewById(R.id.logo);
											logoView.setDefaultImageResId(R.drawable.logo);
											logoView.setImageUrl(
													"http://images.example/ResourceServer/picture/images/"
															+ newsModel
																	.getLogo(),
													imageLoader);
											newView.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													if (ClickUtil.isFastClick()) {
														return;
													}
													Intent intent = new Intent();
													intent.setClass(
															OrganizationDetailActivity.this,
															NewsDetailActivity.class);
													// The news screen receives only the item's link.
													intent.putExtra("link",
															newsModel.getLink());
													startActivity(intent);
												}
											});
											newsContainer.addView(newView);
										}
									}
									// 画廊
									JSONArray galleryArray = result.optJSONArray("grallery");
									// Zero entries hide the gallery section and leave galleryList
									// null.
									if(galleryArray == null
											|| galleryArray.length() <=0){
										galleryLayout.setVisibility(View.GONE);
									}else{
										galleryList = new ArrayList<GralleryDetailModel>();
										int length = galleryArray.length();
										for (int i = 0; i < length; i++) {
											JSONObject item = galleryArray.getJSONObject(i);
											GralleryDetailModel model = new GralleryDetailModel();
											// Each path is the image base path plus the item's
											// "url"; "remark" becomes its description.
											model.setPath("http://images.example/ResourceServer/picture/images/" + item.optString("url"));
											model.setDescrip(item.optString("remark"));
											galleryList.add(model);
										}
										galleryLayout.setVisibility(View.VISIBLE);
									}

									// Reached only after every section was filled without an
									// exception.
									loadingLayout.setVisibility(View.GONE);
									detailLayout.setVisibility(View.VISIBLE);

									// The chat button appears only for a user logged in at this
									// moment; it is never hidden here.
									if (ChatDao.hasLoginUser()) {
										rightButtonLayout
												.setVisibility(View.VISIBLE);
									}
								}
							} catch (Exception e) {
							}
						}

						@Override
						public void onError(NetroidError e) {
							// The detail layout stays hidden, so only the title bar and the toast
							// remain.
							loadingLayout.setVisibility(View.GONE);
							showToast(OrganizationDetailActivity.this, "网络不给力，请稍后重试");
						}
					});
			// 5000 ms timeout with one retry and a backoff multiplier of 1.0.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
			jsonObjectRequest.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(jsonObjectRequest);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closes this screen and returns to whatever started it.
	 */
	public final void goBack() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Cancel all request use this queue.
		requestQueue.stop();
		// Unregister the message broadcast
		unregisterReceiver(messageReceiver);

		// Runs after the queue is stopped and the receiver is removed.
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Re-reads the unread count each time the screen returns to the front, for example after
		// coming back from the chat.
		refreshMessageIcon();
	}

	/**
	 * Senders must use exactly this action string for the receiver's filter to match.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.melvetro.huangqiu.dawm.receiver.OrganizationDetailActivity.MESSAGE_RECEIVED_ACTION";

	/**
	 * A non-static inner class, so onReceive can call refreshMessageIcon on this activity
	 * instance.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Repeats the filter's check, so any other action delivered here is ignored.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				refreshMessageIcon();
			}
		}
	}

	// 刷新消息图标
	private void refreshMessageIcon() {

		// Guests never see the message icon; it is hidden on each refresh.
		if (ChatDao.hasLoginUser() == true) {
			rightButtonIcon.setVisibility(View.VISIBLE);
			// 刷新图标
			String username = ChatDao.getLoginAccount();
			// Counts this user's unread messages for this organization. Zero or less keeps
			// icon_msg; for example, 3 switches to icon_msg_tip.
			int organizationUnreadCountNumber = ChatDao
					.countUnreadOrganizationMessages(username, organizationId);
			if (organizationUnreadCountNumber <= 0) {
				rightButtonIcon.setImageResource(R.drawable.icon_msg);
			} else {
				rightButtonIcon.setImageResource(R.drawable.icon_msg_tip);
			}
		} else {
			rightButtonIcon.setVisibility(View.GONE);
		}
	}

}
