/*
 * Lets a logged-in user apply to join the organization whose oid comes from the launching intent.
 * On creation it first asks the server for the user's stored real-name details. If they exist,
 * they fill the name, phone and sex views. If not, a registration dialog collects them, posts them
 * and fills the same views from the reply; cancelling that dialog closes the screen. The submit
 * button then sends the application and reports the result code as a toast. Each request goes
 * through the inherited requestQueue, with a progress indicator shown after queuing and dismissed
 * in every callback.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.SignActivityDialog;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <Pre>
 * 用于显示申请加入机构界面
 */
public class JionOrganizationActivity extends BaseActivity {
	
	private RelativeLayout backButton = null;
	private TextView titleView = null;
	/**
	 * Replaced in onCreate by the "oid" extra, which getStringExtra returns as null when the
	 * intent lacks it; the same value goes into both the lookup and the application body.
	 */
	private String oid = "";
	
	EditText nameEdit = null;
	EditText phoneEdit = null;
	TextView sexView = null;
	private Button submitButton = null;
	/**
	 * Taken from the lookup reply's hasInfo flag, and reset to false when the lookup fails.
	 */
	boolean hasInfo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organization_apply_jion_layout);
		oid = getIntent().getStringExtra("oid");
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("申请加入会员");
		backButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nameEdit = (EditText) findViewById(R.id.name);
		phoneEdit = (EditText) findViewById(R.id.phoneNum);
		sexView = (TextView) findViewById(R.id.sex);
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps that ClickUtil reports as a fast repeat are dropped. Without a login the
				// tap does nothing, which matches the button being hidden in that case.
				if(!ClickUtil.isFastDoubleClick()){
					if(ChatDao.hasLoginUser()){
						String name = nameEdit.getText().toString();
						// Name is checked before phone, so with both fields blank only the name
						// message appears; whitespace-only input counts as blank.
						if(name!=null && !"".equals(name.trim())){
							String tel = phoneEdit.getText().toString();
							if(tel!=null && !"".equals(tel.trim())){
								try {
									String account = ChatDao.getLoginAccount();
									// The application body carries only acc and oid. The typed
									// name and phone decide whether it is sent but are not part of
									// it.
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("acc", account);
									jsonObject.put("oid", oid);
									JsonObjectRequest jsonRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/applyMerber.do", jsonObject, new Listener() {

										@Override
										public void onSuccess(Object o) {
											JSONObject response = (JSONObject) o;
											dismissProgress();
											try {
												String res = response.getString("res");
												// "0" means accepted and closes the screen, "1"
												// means the account has already applied, "2" means
												// the ID card has already applied, and any other
												// code shows a generic failure. A reply without res
												// throws, is only logged, and leaves the form open.
												if("0".equals(res)){
													showToast(JionOrganizationActivity.this, "申请成功，请耐心等待机构审核");
													JionOrganizationActivity.this.finish();
												}else if("1".equals(res)){
													showToast(JionOrganizationActivity.this, "该账号已经申请过会员");
												}else if("2".equals(res)){
													showToast(JionOrganizationActivity.this, "该身份证已经申请过会员");
												}else{
													showToast(JionOrganizationActivity.this, "很抱歉，申请失败");
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										@Override
										public void onError(NetroidError error) {
											dismissProgress();
											showToast(JionOrganizationActivity.this, "更新失败，请检查网络是否正常");
										}
										@Override
										public void onCancel() {
											dismissProgress();
										}
									});
									// 5000 ms timeout, zero retries and backoff multiplier 1.0, so
									// a slow server reaches onError after a single attempt.
									jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
									jsonRequest.addHeader("Accept-Charset", "UTF-8");
									requestQueue.add(jsonRequest);
									showProgress(JionOrganizationActivity.this, "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								showToast(JionOrganizationActivity.this, "电话不能为空");
							}
							
						}else{
							showToast(JionOrganizationActivity.this, "真实姓名不能为空");
						}
					}
				}
			}
		});
		// Without a login no lookup is made and the submit button is hidden, so the form stays
		// empty and cannot be sent.
		if(!ChatDao.hasLoginUser()){
			showToast(this, "请先登录");
			submitButton.setVisibility(View.GONE);
		}else{
			try {
				String account = ChatDao.getLoginAccount();
				// A null account is replaced with an empty string because putting a null value
				// into a JSONObject drops the key, and the lookup body would then lack acc.
				if(account==null){
					account = "";
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("acc", account);
				jsonObject.put("oid", oid);
				JsonObjectRequest jsonRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/merberNum.do", jsonObject, new Listener() {

					@Override
					public void onSuccess(Object o) {
						JSONObject response = (JSONObject) o;
						dismissProgress();
						try {
							// Only res "0" is acted on; any other code leaves the form blank with
							// no message. For example,
							// {"res":"0","hasInfo":true,"info":{"name":"…","tel":"…","sex":"0"}}
							// fills both fields and shows 男.
							if(response.getString("res").equals("0")){
								hasInfo = response.getBoolean("hasInfo");
								if(hasInfo){
									JSONObject info = response.getJSONObject("info");
									nameEdit.setText(info.getString("name"));
									phoneEdit.setText(info.getString("tel"));
									// Sex "0" shows 男 and any other string shows 女; a missing sex
									// key throws and leaves the rest of the form as already
									// filled.
									if("0".equals(info.getString("sex"))){
										sexView.setText("男");
									}else{
										sexView.setText("女");
									}
								}else{
									// 尚无实名信息时弹出登记对话框
									SignActivityDialog dialog = new SignActivityDialog(JionOrganizationActivity.this);
									dialog.setOnConfirmButtonClickListener(new SignActivityDialog.ConfirmButtonListener() {

										@Override
										public void onConfirmClicked(JSONObject jsonObject) {
											try {
												String account = ChatDao.getLoginAccount();
												jsonObject.put("acc", account);
												JsonObjectRequest jsonRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/registUserInfo.do", jsonObject, new Listener() {

													@Override
													public void onSuccess(Object o) {
														JSONObject response = (JSONObject) o;
														dismissProgress();
														try {
															if(response.getString("res").equals("0")){
																JSONObject info = response.getJSONObject("info");
																nameEdit.setText(info.getString("name"));
																phoneEdit.setText(info.getString("tel"));
																if("0".equals(info.getString("sex"))){
																	sexView.setText("男");
																}else{
																	sexView.setText("女");
																}
															}else{
																showToast(JionOrganizationActivity.this, "注册真实信息失败");
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
													@Override
													public void onError(NetroidError error) {
														dismissProgress();
														showToast(JionOrganizationActivity.this, "更新失败，请检查网络是否正常");
													}
													@Override
													public void onCancel() {
														dismissProgress();
													}
												});
												jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
												jsonRequest.addHeader("Accept-Charset", "UTF-8");
												requestQueue.add(jsonRequest);
												showProgress(JionOrganizationActivity.this, "");
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
									// Cancelling registration closes the screen, so the user
									// cannot reach the application form without real-name details.
									dialog.setOnCancleButtonClickListener(new SignActivityDialog.CancleButtonListener() {
										
										@Override
										public void onCancleClicked() {
											JionOrganizationActivity.this.finish();
										}
									});
									dialog.show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onError(NetroidError error) {
						hasInfo = false;
						dismissProgress();
						showToast(JionOrganizationActivity.this, "更新失败，请检查网络是否正常");
					}
					@Override
					public void onCancel() {
						dismissProgress();
					}
				});
				// Unlike the other requests here, the initial lookup allows one retry after its
				// 5000 ms timeout.
				jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
				jsonRequest.addHeader("Accept-Charset", "UTF-8");
				requestQueue.add(jsonRequest);
				showProgress(this, "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Back calls finish only while no progress indicator is showing. The back key is never passed
	 * on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(!isProgressShowing()){
				finish();
			}
			return false;
		default:
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stops the inherited request queue before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		requestQueue.stop();
		super.onDestroy();
	}
}
