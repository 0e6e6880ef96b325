/*
 * Shows one activity's details, loaded by activity id from the launching intent. onCreate wires
 * the title-bar and action buttons, then posts a JSON detail request; the loading layout stays
 * visible until a successful response fills the views and swaps it for the detail layout. The
 * interest button, the QR sign-in scan and the registration screen all feed counts or results back
 * into the same views. The activity id, the organizer id and the from type are held in fields, and
 * the click handlers and result handlers read them.
 */
package com.melvetro.huangqiu.dawm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.AccountCodec;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.huangqiu.widget.LabelView;
import com.melvetro.huangqiu.widget.LabelView.Gravity;
import com.melvetro.huangqiu.widget.OneButtonDialog;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ActivityDetailActivity
 * @Description: 活动详情
 */
public class ActivityDetailActivity extends BaseActivity {

	/**
	 * 返回按钮
	 */
	private RelativeLayout leftButton = null;

	/**
	 * 标题
	 */
	private TextView titleView = null;

	/**
	 * 分享按钮
	 */
	RelativeLayout rightButton = null;

	/**
	 * 分享icon
	 */
	private ImageView shareIcon = null;

	/**
	 * 加载布局
	 */
	RelativeLayout loadLayout = null;

	/**
	 * 活动详情布局
	 */
	LinearLayout detailLayout = null;

	/**
	 * 活动名称
	 */
	TextView activityTitleView = null;

	/**
	 * 活动时间
	 */
	TextView timeView = null;

	/**
	 * 活动地点
	 */
	TextView addressView = null;

	/**
	 * 活动费用
	 */
	TextView feeView = null;

	/**
	 * 活动类型
	 */
	TextView typeView = null;

	/**
	 * 组织者名称view
	 */
	TextView hostView = null;

	/**
	 * 报名人数view
	 */
	TextView signNumView = null;

	/**
	 * 感兴趣人数view
	 */
	TextView attentionNumView = null;

	/**
	 * 组织者logo
	 */
	CustomImageView logoView = null;

	/**
	 * 活动详细介绍webView
	 */
	WebView detailWebView = null;

	/**
	 * 感兴趣布局
	 */
	private RelativeLayout interestLayout = null;

	/**
	 * 加1的view
	 */
	private TextView addOneView = null;

	/**
	 * 签到布局
	 */
	RelativeLayout signInLayout = null;

	/**
	 * 角标view
	 */
	LabelView labelView = null;

	/**
	 * 报名布局
	 */
	private RelativeLayout signLayout = null;

	/**
	 * 留言布局
	 */
	private RelativeLayout commentLayout = null;

	/**
	 * 加1的动画
	 */
	private Animation addOneAnimation = null;

	/**
	 * 当前活动Id
	 */
	private String activityId = "";

	/**
	 * 当前组织者id
	 */
	String organizationId = "";

	/**
	 * 跳转类型
	 */
	private int fromType = 0;

	/**
	 * JavaScript is enabled on the description WebView, which renders server-supplied HTML.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_layout);

		// 标题
		titleView = (TextView) findViewById(R.id.title);
		// The title-bar views are looked up and configured before the request is sent, so the back
		// button works while the details are still loading.
		titleView.setText("活动详细");

		// 返回
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every handler on this screen first checks ClickUtil.isFastDoubleClick(), so a
				// quick second tap does not open a screen twice or send a request twice.
				if (!ClickUtil.isFastDoubleClick()) {
					finish();
				}
			}
		});

		shareIcon = (ImageView) findViewById(R.id.titleRightButtonChild);
		// The share icon is shown at once, but its parent rightButton only becomes visible after
		// the details load, so sharing always has a loaded activityId.
		shareIcon.setVisibility(View.VISIBLE);
		shareIcon.setImageResource(R.drawable.site_share);

		// 分享
		rightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					Intent shareIntent = new Intent();
					// The share screen receives only the activity id under the key "aid".
					shareIntent.putExtra("aid", activityId);
					shareIntent.setClass(ActivityDetailActivity.this,
							ActivitySiteActivity.class);
					startActivity(shareIntent);
				}
			}
		});

		// 加载界面
		loadLayout = (RelativeLayout) findViewById(R.id.loadLayout);

		// 活动详情界面
		detailLayout = (LinearLayout) findViewById(R.id.detailLayout);

		// 活动标题
		activityTitleView = (TextView) findViewById(R.id.activitytitle);

		// 活动时间
		timeView = (TextView) findViewById(R.id.time);

		// 活动地址
		addressView = (TextView) findViewById(R.id.address);

		// 活动费用
		feeView = (TextView) findViewById(R.id.fee);

		// 活动类型
		typeView = (TextView) findViewById(R.id.type);

		// 主办方
		hostView = (TextView) findViewById(R.id.host);
		// The organizer name is drawn underlined to mark it as a link.
		hostView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		hostView.getPaint().setAntiAlias(true);
		hostView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the screen was opened with from == 1, the organizer link is disabled.
				// Before the details load, organizationId is still "", so the inner check also
				// ignores the click.
				if (!ClickUtil.isFastDoubleClick() && fromType != 1) {
					// 主办方id不为空时跳转
					if (!(organizationId == null || organizationId.trim()
							.equals(""))) {
						Intent intent = new Intent();
						intent.setClass(ActivityDetailActivity.this,
								OrganizationDetailActivity.class);
						intent.putExtra("oid", organizationId);
						startActivity(intent);
					}
				}
			}
		});

		// 已报名人数
		signNumView = (TextView) findViewById(R.id.signNum);

		// 感兴趣人数
		attentionNumView = (TextView) findViewById(R.id.attentionNum);

		// logo
		logoView = (CustomImageView) findViewById(R.id.logo);

		// 详细介绍webView
		detailWebView = (WebView) findViewById(R.id.detail);
		detailWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		detailWebView.setHorizontalScrollBarEnabled(false);
		detailWebView.setVerticalScrollBarEnabled(false);
		detailWebView.getSettings().setJavaScriptEnabled(true);
		detailWebView.setLongClickable(true);
		// requestFocus keeps the WebView able to take touch and key focus for its HTML content.
		detailWebView.requestFocus();

		detailWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		interestLayout = (RelativeLayout) findViewById(R.id.interest);
		// 感兴趣
		interestLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks from a user who is not logged in are dropped silently, because the
				// request needs the login account under "acc".
				if (ChatDao.hasLoginUser()) {
					if (!ClickUtil.isFastDoubleClick()) {
						// The "+1" feedback is played before the server answers. The Handler hides
						// the view again after 1000 ms whether or not the request succeeds.
						addOneAnimation = AnimationUtils.loadAnimation(
								ActivityDetailActivity.this, R.anim.add_one);
						// addOneView is assigned further down in onCreate. That is enough, because
						// this listener only runs on a later click, after onCreate has returned.
						addOneView.setVisibility(View.VISIBLE);
						addOneView.startAnimation(addOneAnimation);
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								addOneView.setVisibility(View.GONE);
							}
						}, 1000);
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("acc", ChatDao.getLoginAccount());
							jsonObject.put("aid", activityId);
							JsonObjectRequest inviteRequest = new JsonObjectRequest(
									"http://203.0.113.10/BaseServer/client/activityInterest.do",
									jsonObject,
									new Listener() {
										@Override
										public void onSuccess(Object arg0) {
											JSONObject reponse = (JSONObject) arg0;
											try {
												String res = reponse
														.getString("res");
												// Only res "0" updates the count, and it does so
												// with the server's total. For example, num 15 shows
												// "15感兴趣". Other codes and network errors leave the
												// old text.
												if ("0".equals(res)) {
													int interestNum = reponse
															.getInt("num");
													attentionNumView
															.setText(interestNum
																	+ "感兴趣");
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onError(NetroidError arg0) {

										}

										@Override
										public void onCancel() {

										}
									});
							inviteRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1f));
							inviteRequest.addHeader("Accept-Charset", "UTF-8");
							requestQueue.add(inviteRequest);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		// 签到
		signInLayout = (RelativeLayout) findViewById(R.id.signin);
		// Sign-in launches the scanner with from = 1 and request code 1220. The result is handled
		// in onActivityResult. This layout is only visible while the activity's flag is "1".
		signInLayout.setOnClickListener(new OnClickListener() {

			// 扫描二维码签到
			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.putExtra("from", 1);
					intent.setClass(ActivityDetailActivity.this,
							CaptureActivity.class);
					startActivityForResult(intent, 1220);
				}
			}
		});

		addOneView = (TextView) findViewById(R.id.addone);

		// 立即报名
		signLayout = (RelativeLayout) findViewById(R.id.signLayout);
		signLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					Intent signIntent = new Intent();
					signIntent.putExtra("aid", activityId);
					signIntent.setClass(ActivityDetailActivity.this,
							ActivityRegisterActivity.class);
					// Request code 1218 returns the new registration count in the "num" extra.
					// onActivityResult uses it to replace the sign-up text.
					startActivityForResult(signIntent, 1218);
				}
			}
		});

		// 留言
		commentLayout = (RelativeLayout) findViewById(R.id.commentLayout);
		commentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					// 留言
					Intent commentIntent = new Intent();
					commentIntent.putExtra("aid", activityId);
					commentIntent.setClass(ActivityDetailActivity.this,
							ActivityCommentActivity.class);
					// Request code 1219 has no case in onActivityResult, so returning from the
					// comment screen changes nothing here.
					startActivityForResult(commentIntent, 1219);
				}
			}
		});

		// 读取传入参数
		Intent intent = getIntent();
		// fromType defaults to 0 when the extra is absent. Only the value 1 changes behaviour, by
		// disabling the organizer link.
		fromType = intent.getIntExtra("from", 0);
		activityId = intent.getStringExtra("aid");

		try {
			JSONObject requestObject = new JSONObject();
			// The detail request body carries only the activity id.
			requestObject.put("aid", activityId);

			// 请求
			JsonObjectRequest activityDetailRequest = new JsonObjectRequest(
					"http://203.0.113.10/BaseServer/client/activityDetail.do",
					requestObject, new Listener() {
						@Override
						public void onSuccess(Object arg0) {
							JSONObject reponse = (JSONObject) arg0;
							try {
								String res = reponse.getString("res");
								// Any res other than "0" leaves the screen on the loading layout
								// with no message. A missing key makes getString throw
								// JSONException, which is caught below with the same visible
								// result.
								if ("0".equals(res)) {
									JSONObject detailObject = reponse
											.getJSONObject("detail");
									// organizationId is stored here so the organizer click handler
									// can use it later.
									organizationId = detailObject
											.getString("oid");
									String signNum = detailObject
											.getString("signNum");
									String attentionNum = detailObject
											.getString("attentionNum");
									String logoUrl = detailObject
											.getString("logo");
									String flag = detailObject.getString("flag");
									// Empty counts fall back to zero before the suffix is added.
									// For example, "" becomes "0人报名" and "12" becomes "12人报名". The
									// same rule applies to the interest count with "感兴趣".
									if (signNum == null || "".equals(signNum)) {
										signNum = "0人报名";
									} else {
										signNum = signNum + "人报名";
									}
									if (attentionNum == null
											|| "".equals(attentionNum)) {
										attentionNum = "0感兴趣";
									} else {
										attentionNum = attentionNum + "感兴趣";
									}

									// 角标
									labelView = new LabelView(
											ActivityDetailActivity.this);
									// The flag picks the corner label and the sign-in visibility.
									// "1" shows 进行中 in pink with sign-in visible. "2" shows 已结束 in
									// blue with sign-in hidden. Any other value shows 报名中 in pink
									// with sign-in hidden.
									if (flag != null && "1".equals(flag)) {
										labelView.setText("进行中");
										labelView.setBackgroundColor(Color
												.rgb(233, 30, 99));
										signInLayout.setVisibility(View.VISIBLE);
									} else if (flag != null
											&& "2".equals(flag)) {
										labelView.setText("已结束");
										labelView.setBackgroundColor(Color
												.rgb(3, 169, 244));
										signInLayout.setVisibility(View.GONE);
									} else {
										labelView.setText("报名中");
										labelView.setBackgroundColor(Color
												.rgb(233, 30, 99));
										signInLayout.setVisibility(View.GONE);
									}
									// A new LabelView is attached to the lableView target in the
									// top-right corner each time a detail response succeeds.
									labelView.setTargetView(
											findViewById(R.id.lableView), 8,
											Gravity.RIGHT_TOP);

									activityTitleView.setText(detailObject
											.getString("title"));
									timeView.setText(detailObject
											.getString("timedescription"));
									addressView.setText(detailObject
											.getString("address"));
									feeView.setText(detailObject.getString("fee"));
									typeView.setText(detailObject
											.getString("type"));
									hostView.setText(detailObject
											.getString("name"));
									signNumView.setText(signNum);
									attentionNumView.setText(attentionNum);
									// The default image is set before the URL, so a placeholder
									// shows while the logo loads or if it fails.
									logoView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
									logoView.setImageUrl(
											"http://www.resources.example/ResourceServer/picture/images/"
													+ logoUrl, imageLoader);
									// The explanation field is loaded as UTF-8 HTML with no base
									// URL.
									detailWebView
											.loadData(
													detailObject
															.getString("explanation"),
													"text/html; charset=UTF-8",
													null);
									// Visibility is switched only after every field has been set.
									// If a JSONException occurs earlier, the detail layout stays
									// hidden.
									rightButton.setVisibility(View.VISIBLE);
									loadLayout.setVisibility(View.GONE);
									detailLayout.setVisibility(View.VISIBLE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError arg0) {
							// On error only the spinner is hidden and a toast is shown. The detail
							// layout stays gone, so the screen is left blank.
							loadLayout.setVisibility(View.GONE);
							CustomToast.makeTextOnTop(ActivityDetailActivity.this,
									"活动详情加载失败，请稍后重试", 2000).show();
						}

						@Override
						public void onCancel() {

						}
					});
			activityDetailRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1f));
			activityDetailRequest.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(activityDetailRequest);
			// The loading layout is shown right after the request is queued. The success and error
			// callbacks later hide it again.
			loadLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 功能:返回键直接关闭页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen directly and returns false. All other keys go to the
		// superclass.
		boolean bf = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			bf = false;
			break;
		default:
			bf = super.onKeyDown(keyCode, event);
			break;
		}
		return bf;
	}

	@Override
	protected void onDestroy() {
		// 停止请求队列
		requestQueue.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1220:
			// Only a RESULT_OK scan is handled. A cancelled scan does nothing.
			if (resultCode == Activity.RESULT_OK) {
				// 解析扫描结果
				String result = AccountCodec.decode(data
						.getStringExtra("data"));
				// A null decode result becomes "", which makes new JSONObject("") throw
				// JSONException. The catch below swallows it, so no toast is shown.
				if (result == null) {
					result = "";
				}
				try {
					JSONObject requestObject = new JSONObject();
					JSONObject jsonObject = new JSONObject(result);
					// The scanned "type" picks the action. "0" opens an organizer, "1" opens an
					// activity, "2" signs in, and anything else shows the invalid-scan toast.
					if ("0".equals(jsonObject.optString("type"))) {
						Intent intent = new Intent();
						intent.setClass(ActivityDetailActivity.this,
								OrganizationDetailActivity.class);
						intent.putExtra("oid", jsonObject.getString("oid"));
						startActivity(intent);
					} else if ("1".equals(jsonObject.optString("type"))) {
						// 如果不是点击的是当前活动
						String id = jsonObject.getString("aid");
						// Scanning the code of the activity already on screen does nothing. A
						// different aid opens a new detail screen with from 0, so its organizer
						// link stays enabled.
						if (id != null && !id.trim().equals("")
								&& !id.equals(activityId)) {
							Intent intent = new Intent();
							intent.putExtra("aid", jsonObject.optString("aid"));
							intent.putExtra("from", 0);
							intent.setClass(ActivityDetailActivity.this,
									ActivityDetailActivity.class);
							startActivity(intent);
						}
					} else if ("2".equals(jsonObject.optString("type"))) {
						// The sign-in body holds the scanned oid and aid plus the login account.
						// If oid or aid is missing, getString throws before any request is queued.
						requestObject.put("oid", jsonObject.getString("oid"));
						requestObject.put("aid", jsonObject.getString("aid"));
						requestObject.put("acc", ChatDao.getLoginAccount());

						// 请求
						JsonObjectRequest activitySignInRequest = new JsonObjectRequest(
								"http://203.0.113.10/BaseServer/client/activitySignIn.do",
								requestObject, new Listener() {
									@Override
									public void onSuccess(Object arg0) {
										JSONObject reponse = (JSONObject) arg0;
										// Every callback dismisses the progress dialog that was
										// shown when the request was queued. onError shows no
										// message.
										dismissProgress();
										try {
											String res = reponse
													.getString("res");
											// Each known result code maps to its own dialog. For
											// example, "3" means already signed in and "5" means
											// not invited. Any unknown code shows the generic
											// failure dialog.
											if ("0".equals(res)) {
												showDialog("签到成功",
														"签到成功，非常欢迎您参加此次活动");
											} else if ("1".equals(res)) {
												showDialog("签到失败",
														"签到失败，请先报名该活动");
											} else if ("2".equals(res)) {
												showDialog("签到失败",
														"签到失败，该活动已结束");
											} else if ("3".equals(res)) {
												showDialog("签到失败", "您已经签到");
											} else if ("4".equals(res)) {
												showDialog("签到失败", "二维码信息错误");
											} else if ("5".equals(res)) {
												showDialog("签到失败", "您还未被邀请参加该活动");
											} else {
												showDialog("签到失败", "很抱歉，签到失败");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onError(NetroidError arg0) {
										dismissProgress();
									}

									@Override
									public void onCancel() {
										dismissProgress();
									}
								});
						// The sign-in request uses 1 as its second retry-policy argument, where
						// the other requests in this file use 0.
						activitySignInRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1,
								1f));
						activitySignInRequest.addHeader("Accept-Charset",
								"UTF-8");
						requestQueue.add(activitySignInRequest);
						// The progress dialog is shown only after the request has been added to
						// the queue.
						showProgress(ActivityDetailActivity.this, "");
					} else {
						CustomToast.makeTextOnTop(ActivityDetailActivity.this,
								"扫描结果无效", 2000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 1218:
			if (resultCode == Activity.RESULT_OK) {
				// The returned "num" replaces the sign-up text directly. If the extra is missing,
				// it shows "0人报名".
				signNumView.setText(data.getIntExtra("num", 0) + "人报名");
			}
		// Case 1218 has no break and falls through to default, which only breaks. The superclass
		// handler then runs for every request code.
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a cancellable one-button dialog with the given title and message. It is used for each
	 * sign-in outcome.
	 */
	private void showDialog(String title, String message) {
		OneButtonDialog dialog = new OneButtonDialog(
				ActivityDetailActivity.this, title, message, 0x70);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
