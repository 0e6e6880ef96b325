/*
 * Changes the account password. The submit button checks the three fields, and updatePassword
 * posts the account together with the old and new passwords, each passed through
 * ClickUtil.encodePassword. A success response stores the encoded new password via setPassword and
 * closes the screen. A progress dialog covers the request, the back key cancels it by requestTag,
 * and finish stops requestQueue.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 */
public class UpdatePasswordActivity extends BaseActivity {

	/**
	 * 标题左按钮
	 */
	private RelativeLayout leftButton = null;
	
	/**
	 * 标头
	 */
	private TextView titleView = null;
	
	/**
	 * 旧的密码的编辑框
	 */
	private EditText oldPwdEdit = null;
	/**
	 * 新的密码的编辑框
	 */
	private EditText newPwdEdit = null;
	/**
	 * 确认密码的编辑框
	 */
	private EditText confirmPwdEdit = null;
	
	/**
	 * 提交按钮
	 */
	private Button submitButton = null;
	
	/**
	 * 上下文
	 */
	private Context context = UpdatePasswordActivity.this;
	
	/**
	 * Netroid的RequestTag
	 */
	private String requestTag = "update_password_or_command";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_pwd_layout);
		
		titleView = (TextView) findViewById(R.id.title);
		oldPwdEdit = (EditText) findViewById(R.id.editText1);
		newPwdEdit = (EditText) findViewById(R.id.editText2);
		confirmPwdEdit = (EditText) findViewById(R.id.editText3);
		
		titleView.setText("修改密码");
		
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// b stays false unless every check in the chain passes; each failing check shows
				// its own toast, and no request is sent.
				boolean b = false;
				if(oldPwdEdit.getText().toString().trim().equals("")) {
					showToast(context, "请输入旧的密码");
				}else if(newPwdEdit.getText().toString().trim().equals("")) {
					showToast(context, "请输入新的密码");
				}else if(newPwdEdit.getText().toString().trim().equals("")) {
					showToast(context, "请输入新的密码");
				}else if(confirmPwdEdit.getText().toString().trim().length() > 10) {
					showToast(context, "密码太长啦");
				}else if(!newPwdEdit.getText().toString().trim().equals(confirmPwdEdit.getText().toString().trim())) {
					showToast(context, "两次密码不一致");
				}else if(oldPwdEdit.getText().toString().trim().equals(confirmPwdEdit.getText().toString().trim())) {
					showToast(context, "新密码和旧密码不能一样");
				}else {
					b = true;
				}
				
				if(b) {
					updatePassword();
				}
			}
		});
		
	}
	
	/**
	 * 执行更新密码操作
	 */
	public final void updatePassword() {
		JSONObject param = new JSONObject();
		try {
			param.put("acc", ChatDao.getLoginAccount());
			// Both passwords are trimmed before encoding, the same trimming the checks above use.
			param.put("old", ClickUtil.encodePassword(oldPwdEdit.getText().toString().trim()));
			param.put("new", ClickUtil.encodePassword(newPwdEdit.getText().toString().trim()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest(
				"http://203.0.113.10/DawmBaseServer/client/password.do", param, new Listener() {
					
					@Override
					public void onSuccess(Object response) {
						JSONObject obj = (JSONObject) response;
						dismissProgress();
	
						try {
							String res = obj.getString("res");
							// A res of "0" means success and "1" means a wrong old password; any
							// other value gets the generic failure toast.
							if(res.trim().equals("0")) {
								//更新本地保存的密码
								setPassword(ClickUtil.encodePassword(newPwdEdit.getText().toString().trim()));
								finish();
							}else if(res.trim().equals("1")){
								showToast(context, "旧密码不正确");
							}else {
								showToast(context, "更新失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onError(NetroidError error) {
						// Error and cancel both dismiss the progress dialog, but only an error
						// shows a toast.
						dismissProgress();
						showToast(context, "更新失败，请检查网络是否正常");
					}

					@Override
					public void onCancel() {
						dismissProgress();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		request.addHeader("Accept-Charset", "UTF-8");
		// This tag is what onKeyDown passes to cancelAll.
		request.setTag(requestTag);
		requestQueue.add(request);
		
		// Shown after enqueueing; each listener callback dismisses it.
		showProgress(context, this.getString(R.string.loading));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a request is in progress, back only cancels it and defers to the default key
			// handling rather than finishing directly.
			if(isProgressShowing()) {
				requestQueue.cancelAll(requestTag);
				break;
			}
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		// Stops requestQueue on every exit, including the success path in onSuccess and the title
		// back button.
		requestQueue.stop();
		super.finish();
	}
	
}
