/*
 * Shows the signed-in account's real name, phone and sex, lets the user edit them, and saves the
 * changes to the server. onCreate shows the loading view, hides the form and the save button, then
 * queues a profile request; its callbacks decide when the form appears and fill it in. The sex
 * choice lives in sexValue, which the sex popup, the load response and the save request all read
 * or write. Saving checks the two text fields, posts JSON with the account, shows a progress
 * dialog, and closes the screen when the server reports success.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.SexPopupWindow;
import com.melvetro.huangqiu.widget.SexPopupWindow.SexPoppupWindowListener;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {

	private RelativeLayout titleLeftButton = null;

	private TextView titleText = null;
	
	RelativeLayout titleRightButton = null;

	View loadingLayout = null;

	View applyLayout = null;

	EditText nameEdit = null;

	EditText phoneEdit = null;

	TextView sexText = null;

	private View sexLayout = null;

	private View mainLayout = null;

	/**
	 * Sex code shown as 男 for 0 and 女 for 1. It starts at 0, so a form the server never filled and
	 * the user never touched saves as 0.
	 */
	int sexValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_layout);

		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("真实资料");

		titleLeftButton = (RelativeLayout) this
				.findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mainLayout = findViewById(R.id.main);

		loadingLayout = findViewById(R.id.loadingLayout);
		// The loading view stays up and the form stays hidden until the profile request answers
		// with a handled status or fails.
		loadingLayout.setVisibility(View.VISIBLE);

		applyLayout = findViewById(R.id.applyLayout);
		applyLayout.setVisibility(View.GONE);

		nameEdit = (EditText) findViewById(R.id.name);
		phoneEdit = (EditText) findViewById(R.id.phoneNum);
		sexText = (TextView)findViewById(R.id.sex);

		sexLayout = findViewById(R.id.sex_layout);
		sexLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores taps that ClickUtil treats as a fast double click, so two popups are not
				// opened at once.
				if(!ClickUtil.isFastDoubleClick()){
					// The popup receives the current code, so it can start from the choice already
					// loaded or picked.
					SexPopupWindow window = new SexPopupWindow(UserInfoActivity.this, sexValue);
					window.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
					window.setOnPoppupWindowListener(new SexPoppupWindowListener() {
						
						@Override
						public void onManClicked(boolean isChecked, int sex) {
							// Only a checked selection changes the stored code and label; an
							// unchecked callback or a cancel leaves both as they were.
							if(isChecked){
								sexValue = sex;
								sexText.setText("男");
							}
						}
						
						@Override
						public void OnWumanClicked(boolean isChecked, int sex) {
							if(isChecked){
								sexValue = sex;
								sexText.setText("女");
							}
						}
						
						@Override
						public void OnCancelClicked() {

						}
					});
				}
			}
		});
		
		titleRightButton = (RelativeLayout)this.findViewById(R.id.titleRightButton);
		// Stays hidden until the profile callback decides to show it, so the user cannot save over
		// data that has not loaded yet.
		titleRightButton.setVisibility(View.GONE);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					String name = nameEdit.getText().toString();
					// Whitespace-only input counts as empty. For example, "  " trims to "" and
					// stops the save with a toast.
					if (name == null || "".equals(name.trim())) {
						showToast(UserInfoActivity.this, "真实姓名不能为空");
						return;
					}
					String phone = phoneEdit.getText().toString();
					if(phone == null || "".equals(phone.trim())) {
						showToast(UserInfoActivity.this, "电话不能为空");
						return;
					}
					
					try {
						String account = ChatDao.getLoginAccount();
						JSONObject requestJson = new JSONObject();
						requestJson.put("acc", account);
						requestJson.put("name", name);
						requestJson.put("mobile", phone);
						requestJson.put("IDcard", "");
						// Any nonzero code is sent as 1, so the server only ever receives 0 or 1.
						requestJson.put("sex", sexValue==0?0:1);
						JsonObjectRequest infoRequest = new JsonObjectRequest(
								"http://203.0.113.10/DawmBaseServer/client/updateUserInfo.do",
								requestJson, new Listener<JSONObject>() {

									@Override
									public void onSuccess(JSONObject response) {
										// The progress dialog is dismissed in success, error and
										// cancel alike, so it never outlives the request.
										dismissProgress();

										try {
											String status = response
													.getString("res").trim();
											// Only a trimmed "0" counts as saved and closes the
											// screen. Any other value keeps the form open so the
											// user can retry.
											if (status.equals("0")) {
												showToast(UserInfoActivity.this,
														"修改成功");
												finish();
											} else {
												showToast(UserInfoActivity.this,
														"修改失败");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onError(NetroidError error) {
										dismissProgress();
										showToast(UserInfoActivity.this,
												"更新失败，请检查网络是否正常");
									}

									@Override
									public void onCancel() {
										dismissProgress();
									}
								});
						// The save passes 0 as the second argument where the load passes 1, so an
						// update is not retried the way the read is.
						infoRequest
								.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
						infoRequest.addHeader("Accept-Charset", "UTF-8");
						requestQueue.add(infoRequest);
						// The progress dialog is shown after queuing, and each of the three
						// callbacks above dismisses it.
						showProgress(UserInfoActivity.this, "");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		try {
			String account = ChatDao.getLoginAccount();
			JSONObject requestJson = new JSONObject();
			requestJson.put("acc", account);

			JsonObjectRequest infoRequest = new JsonObjectRequest(
					"http://203.0.113.10/DawmBaseServer/client/myUserInfo.do", requestJson,
					new Listener<JSONObject>() {

						@Override
						public void onSuccess(JSONObject response) {
							
							try {
								String status = response.getString("res");
								// "0" means a stored profile exists and fills the fields. "1"
								// reveals an empty form. Any other status leaves the loading view
								// showing and the save button hidden.
								if (status.equals("0")) {
									titleRightButton.setVisibility(View.VISIBLE);
									applyLayout.setVisibility(View.VISIBLE);
									loadingLayout.setVisibility(View.GONE);
									JSONObject jsonObject = response.getJSONObject("info");
									nameEdit.setText(jsonObject.getString("name"));
									phoneEdit.setText(jsonObject.getString("tel"));
									// Any sex value other than the string "0" is treated as 1.
									if("0".equals(jsonObject.getString("sex"))){
										sexValue = 0;
										sexText.setText("男");
									}else{
										sexValue = 1;
										sexText.setText("女");
									}
								}else if(status.equals("1")){
									titleRightButton.setVisibility(View.VISIBLE);
									applyLayout.setVisibility(View.VISIBLE);
									loadingLayout.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onError(NetroidError error) {
							// A failed load still reveals an empty form, so the user can type the
							// profile in and save it.
							titleRightButton.setVisibility(View.VISIBLE);
							applyLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
							showToast(UserInfoActivity.this,
									"获取资料失败，请检查网络是否正常");
						}

						@Override
						public void onCancel() {

						}

					});
			infoRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
			infoRequest.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(infoRequest);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isShowing = false;
		switch (keyCode) {
		// Back closes the screen directly and returns false. Every other key goes to the
		// superclass.
		case KeyEvent.KEYCODE_BACK:
			isShowing = false;
			finish();
			break;
		default:
			isShowing = super.onKeyDown(keyCode, event);
			break;
		}

		return isShowing;
	}

	@Override
	protected void onDestroy() {
		// Stops the activity's shared request queue before teardown, so responses cannot reach
		// views that are being destroyed.
		requestQueue.stop();
		super.onDestroy();
	}

}
