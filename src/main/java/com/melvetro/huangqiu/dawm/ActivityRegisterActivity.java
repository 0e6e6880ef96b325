/*
 * Shows an activity's sign-up page. On create it posts the activity id and the login account to a
 * detail endpoint, fills a grid with the returned avatar URLs, and shows either the sign button or
 * the unsign button. Signing posts a request, and a "01" reply opens SignActivityDialog to collect
 * extra fields, which are then posted to a second endpoint. Cancelling asks for confirmation
 * first. A successful sign or cancel hands the server's num back to the caller through setResult
 * and closes the screen, and activityId is shared by every request path.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.AvatarAdapter;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.NoScrollGridView;
import com.melvetro.huangqiu.widget.OneButtonDialog;
import com.melvetro.huangqiu.widget.SignActivityDialog;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动报名界面
 *
 */
public class ActivityRegisterActivity extends BaseActivity {
	
	private RelativeLayout titleLeftButton = null;
	private TextView titleText = null;
	
	/**
	 * These three layouts are the loading, load-failure and loaded states. Every transition below
	 * sets all three, so exactly one is visible.
	 */
	RelativeLayout loadLayout = null;
	RelativeLayout loadFailLayout = null;
	LinearLayout detailLayout = null;
	
	NoScrollGridView gridView = null;
	AvatarAdapter avatarAdapter = null;
	/**
	 * Rebuilt on each successful detail load from the "avatar" JSON array, keeping the server's
	 * order.
	 */
	List<String> avatarUrls = null;
	
	/**
	 * After the detail loads, one of these two is visible and the other is gone. Each successful
	 * sign or cancel swaps them.
	 */
	RelativeLayout signLayout = null;
	RelativeLayout unsignLayout = null;
	
	/**
	 * Stays empty until onCreate reads the "aid" extra. The click handlers read it only when
	 * tapped, which is after that assignment.
	 */
	String activityId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_regist_layout);
		
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("活动报名");
		
		titleLeftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		// Closes the screen without calling setResult, so no num reaches the caller.
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loadLayout = (RelativeLayout) findViewById(R.id.loadLayout);
		loadFailLayout = (RelativeLayout) findViewById(R.id.loadFailLayout);
		detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
		gridView = (NoScrollGridView) findViewById(R.id.gridView);
		
		signLayout = (RelativeLayout) findViewById(R.id.sign);
		signLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is handled only when ClickUtil.isFastClick returns false.
				if(!ClickUtil.isFastClick()){
					// Without a logged-in user no request is sent, and a toast asks the user to
					// log in.
					if(ChatDao.hasLoginUser()){
						try {
							JSONObject jo = new JSONObject();
							jo.put("aid", activityId);
							jo.put("acc", ChatDao.getLoginAccount());
							JsonObjectRequest requestEntry = new JsonObjectRequest(
									"http://203.0.113.10/DawmBaseServer/client/signActivity.do",
									jo, new Listener() {
										@Override
										public void onSuccess(
												Object response) {
											JSONObject jo = (JSONObject) response;
											// Progress is dismissed before parsing, so a
											// JSONException in the reply still closes the spinner.
											dismissProgress();
											try {
												String sign = jo.getString("res");
												// The value of "res" chooses the outcome: "0"
												// succeeds, "01" asks for more details, "1" means
												// already signed up, and "4", "5" or any other value
												// shows a toast.
												if("0".equals(sign)){
													// num is captured as final so the dialog listener
													// can return it. The result is set only when the
													// user presses the dialog button, and
													// setCancelable(false) keeps back from dismissing
													// the dialog first.
													final int num = jo.getInt("num");
													signLayout.setVisibility(View.GONE);
													unsignLayout.setVisibility(View.VISIBLE);
													OneButtonDialog dialog = new OneButtonDialog(ActivityRegisterActivity.this, R.style.dialog,
															"报名成功", "恭喜您已报名成功，记得准时参加哦", 112);
													dialog.setCancelable(false);
													dialog.setOnButtonClickListener(new OneButtonDialog.ButtonClickListener() {
														@Override
														public void onButtonClicked() {
															Intent intent = new Intent();
															intent.putExtra("num", num);
															setResult(RESULT_OK, intent);
															finish();
														}
													});
													dialog.show();
												}else if("01".equals(sign)){
													// The dialog supplies a JSONObject. aid and acc are
													// added to it, and it is posted to
													// signActivityInfo.do.
													final SignActivityDialog dialog = new SignActivityDialog(
															ActivityRegisterActivity.this);
													dialog.setOnConfirmButtonClickListener(new SignActivityDialog.ConfirmButtonListener() {
														@Override
														public void onConfirmClicked(JSONObject jo) {
															try {
																// The dialog's object becomes the request body, so
																// any aid or acc keys it already holds are
																// overwritten here.
																jo.put("aid", activityId);
																jo.put("acc", ChatDao.getLoginAccount());
																JsonObjectRequest requestEntry = new JsonObjectRequest(
																		"http://203.0.113.10/DawmBaseServer/client/signActivityInfo.do",
																		jo, new Listener() {
																			@Override
																			public void onSuccess(
																					Object response) {
																				JSONObject jo = (JSONObject) response;
																				dismissProgress();
																				try {
																					String sign = jo.getString("res");
																					// Only "0" counts as success in this second reply.
																					// Every other code, including "1", "4" and "5",
																					// shows the generic failure toast.
																					if("0".equals(sign)){
																						final int num = jo.getInt("num");
																						signLayout.setVisibility(View.GONE);
																						unsignLayout.setVisibility(View.VISIBLE);
																						OneButtonDialog dialog = new OneButtonDialog(ActivityRegisterActivity.this, R.style.dialog,
																								"报名成功", "恭喜您已报名成功，记得准时参加哦", 112);
																						dialog.setCancelable(false);
																						dialog.setOnButtonClickListener(new OneButtonDialog.ButtonClickListener() {
																							@Override
																							public void onButtonClicked() {
																								Intent intent = new Intent();
																								intent.putExtra("num", num);
																								setResult(RESULT_OK, intent);
																								finish();
																							}
																						});
																						dialog.show();
																					}else{
																						showToast(ActivityRegisterActivity.this, "报名失败");
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																				}
																			}
																			@Override
																			public void onError(
																					NetroidError error) {
																				dismissProgress();
																			}
																			@Override
																			public void onCancel() {
																				dismissProgress();
																			}
																		});
																// This uses the same 8000 and 1.0F as the other
																// requests, with 0 in the middle slot where the
																// detail load uses 2.
																requestEntry
																		.setRetryPolicy(new DefaultRetryPolicy(
																				8000,
																				0,
																				1.0F));
																requestEntry
																		.addHeader(
																				"Accept-Charset",
																				"UTF-8");
																requestQueue.add(requestEntry);
																// showProgress runs after enqueueing. Each of this
																// request's three callbacks calls dismissProgress.
																showProgress(ActivityRegisterActivity.this, "");
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													});
													dialog.show();
												}else if("1".equals(sign)){
													signLayout.setVisibility(View.GONE);
													unsignLayout.setVisibility(View.VISIBLE);
													showToast(ActivityRegisterActivity.this, "您已经报过名");
												}else if("4".equals(sign)){
													showToast(ActivityRegisterActivity.this, "很抱歉，该活动不允许报名");
												}else if("5".equals(sign)){
													showToast(ActivityRegisterActivity.this, "很抱歉，报名时间已过");
												}else{
													showToast(ActivityRegisterActivity.this, "报名失败");
												}
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
										}
										@Override
										public void onError(
												NetroidError error) {
											dismissProgress();
										}
										@Override
										public void onCancel() {
											dismissProgress();
										}
									});
							// This request has the same retry settings as the info request: 8000,
							// 0 and 1.0F.
							requestEntry
									.setRetryPolicy(new DefaultRetryPolicy(
											8000,
											0,
											1.0F));
							requestEntry.addHeader(
									"Accept-Charset", "UTF-8");
							requestQueue.add(requestEntry);
							// The spinner is cleared by whichever of onSuccess, onError or
							// onCancel runs.
							showProgress(ActivityRegisterActivity.this, "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						showToast(ActivityRegisterActivity.this, "请先登录");
					}
				}
			}
		});
		
		unsignLayout = (RelativeLayout) findViewById(R.id.unsign);
		unsignLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ClickUtil.isFastClick()){
					if(ChatDao.hasLoginUser()){
						// No request is sent until the user confirms with the dialog's right
						// button.
						TwoButtonDialog dialog = new TwoButtonDialog(
								ActivityRegisterActivity.this,
								R.style.dialog, "取消报名", "您真的要取消报名吗？取消后将收不到活动通知", 0);
						dialog.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {
							@Override
							public void onRightClicked() {
								// This fast-click check repeats on the confirm button, separately
								// from the one on unsignLayout.
								if (!ClickUtil.isFastClick()) {
									try {
										JSONObject jo = new JSONObject();
										jo.put("aid", activityId);
										jo.put("acc", ChatDao.getLoginAccount());
										JsonObjectRequest requestEntry = new JsonObjectRequest(
												"http://203.0.113.10/DawmBaseServer/client/unsignActivity.do",
												jo, new Listener() {
													@Override
													public void onSuccess(
															Object response) {
														JSONObject jo = (JSONObject) response;
														dismissProgress();
														try {
															String sign = jo.getString("res");
															// Unlike sign-up, a successful cancel finishes right
															// after the toast and returns num without waiting on
															// a dialog.
															if("0".equals(sign)){
																signLayout.setVisibility(View.VISIBLE);
																unsignLayout.setVisibility(View.GONE);
																showToast(ActivityRegisterActivity.this, "取消成功");
																Intent intent = new Intent();
																// getInt throws if "num" is absent. The exception is
																// caught below after the buttons have flipped and
																// the toast has shown, so the screen stays open with
																// no result.
																intent.putExtra("num", jo.getInt("num"));
																setResult(RESULT_OK, intent);
																finish();
															}else if("5".equals(sign)){
																showToast(ActivityRegisterActivity.this, "很抱歉，活动已结束，取消报名失败");
															}else if("6".equals(sign)){
																showToast(ActivityRegisterActivity.this, "您已经签到，不能取消报名");
															}else{
																showToast(ActivityRegisterActivity.this, "取消失败");
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
													@Override
													public void onError(
															NetroidError error) {
														dismissProgress();
													}
													@Override
													public void onCancel() {
														dismissProgress();
													}
												});
										requestEntry
												.setRetryPolicy(new DefaultRetryPolicy(
														8000,
														0,
														1.0F));
										requestEntry.addHeader(
												"Accept-Charset", "UTF-8");
										requestQueue.add(requestEntry);
										showProgress(ActivityRegisterActivity.this, "");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
						dialog.show();
					}else{
						showToast(ActivityRegisterActivity.this, "请先登录");
					}
				}
			}
		});
		
		// This is read after the listeners are attached but before the detail request, which is
		// the first code in this method that uses activityId.
		activityId = getIntent().getStringExtra("aid");
		try {
			String account = ChatDao.getLoginAccount();
			// A null or blank account is sent as "". A visitor who is not logged in still gets the
			// avatar list, and "signed" is whatever the server returns for an empty account.
			if(account == null || "".equals(account.trim())){
				account = "";
			}
			JSONObject jo = new JSONObject();
			jo.put("aid", activityId);
			jo.put("acc", account);
			
			JsonObjectRequest requestEntry = new JsonObjectRequest(
					"http://203.0.113.10/DawmBaseServer/client/signDetail.do",
					jo, new Listener() {
						@Override
						public void onSuccess(Object response) {
							JSONObject jo = (JSONObject) response;
							try {
								String sign = jo.getString("res");
								// Any "res" other than "0" switches to the failure view.
								if ("0".equals(sign)) {
									JSONArray ja = jo.getJSONArray("avatar");
									int length = ja.length();
									avatarUrls = new ArrayList<String>();
									for (int i = 0; i < length; i++) {
										avatarUrls.add(ja.getString(i));
									}
									avatarAdapter = new AvatarAdapter(ActivityRegisterActivity.this, avatarUrls);
									gridView.setAdapter(avatarAdapter);
									
									// getBoolean throws if "signed" is missing. That happens after
									// the adapter is set but before the buttons or layouts change.
									boolean signed = jo.getBoolean("signed");
									if(signed){
										unsignLayout.setVisibility(View.VISIBLE);
										signLayout.setVisibility(View.GONE);
									}else{
										unsignLayout.setVisibility(View.GONE);
										signLayout.setVisibility(View.VISIBLE);
									}
									
									loadLayout.setVisibility(View.GONE);
									loadFailLayout.setVisibility(View.GONE);
									detailLayout.setVisibility(View.VISIBLE);
								}else{
									showLoadFailure();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError error) {
							showLoadFailure();
						}

						@Override
						public void onCancel() {
							showLoadFailure();
						}
					});
			// The detail load puts 2 in the middle slot, where the sign, info and cancel requests
			// put 0.
			requestEntry.setRetryPolicy(new DefaultRetryPolicy(
					8000,
					2,
					1.0F));
			requestEntry.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(requestEntry);
			// The loading view appears right after the request is queued. The listener later
			// replaces it with either the detail view or the failure view.
			loadLayout.setVisibility(View.VISIBLE);
			loadFailLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The detail request's listener calls this for a non-"0" res, for an error and for a cancel.
	 */
	final void showLoadFailure(){
		loadLayout.setVisibility(View.GONE);
		loadFailLayout.setVisibility(View.VISIBLE);
		detailLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			// Back finishes and returns false instead of passing to super. It does not call
			// setResult, so the caller gets no num this way.
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops requestQueue, which holds every request this class adds, before the base class's
		// teardown runs.
		requestQueue.stop();
		super.onDestroy();
	}
	
}
