/*
 * Lets a user reset their password. The reset button runs the phone, new-password and
 * confirm-password checks in a fixed order and shows a toast for the first one that fails. When
 * all pass, it posts the account and the encoded password as JSON through the host's request queue
 * and shows a progress dialog. The response callbacks dismiss the dialog, and close the screen
 * when the reply's "res" is "0". The host must be a ForgetValidateActivity, and onActivityCreated
 * must have run before any click, because it sets the queue and context that the click handler
 * uses.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.ForgetValidateActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForgetPasswordFragment extends Fragment {
	/**
	 * Taken from the host activity in onActivityCreated; the reset click enqueues on it, so it
	 * must be set before the first click.
	 */
	private RequestQueue requestQueue;
	
	private EditText phoneInput = null;
	private EditText newPasswordInput = null;
	private EditText confirmPasswordInput = null;
	private Button resetButton = null;
	

	private RelativeLayout outsideLayout = null;
	
	private RelativeLayout titleLeftLayout = null;
	private TextView titleText = null;
	/**
	 * Host activity used as the Context for showToast and showProgress; assigned in
	 * onActivityCreated.
	 */
	Context activity = null;
	/**
	 * Account from the "acc" argument; used only to prefill the phone field.
	 */
	private String account = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forget_password_layout, container, false);

		phoneInput = (EditText) view.findViewById(R.id.phone);
		newPasswordInput = (EditText) view.findViewById(R.id.new_password);
		confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_password);
		resetButton = (Button) view.findViewById(R.id.resetButton);
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Becomes true only when every check below passes; otherwise exactly one toast,
				// for the first failing check, has been shown.
				boolean flag = false;

				// All checks compare trimmed text, so input made only of spaces counts as empty.
				if (phoneInput.getText().toString().trim().equals("")) {
					((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(activity, "请输入您的电话号码");
				} else if (!ClickUtil.isPhoneNumber(phoneInput.getText().toString().trim())) {
					((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(activity, "您的电话号码格式错误");
				} else if (newPasswordInput.getText().toString().trim().equals("")) {
					((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(activity, "请输入新密码");
				} else if (newPasswordInput.getText().toString().trim().length() > 10) {
					((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(activity, "密码不能超过12位");
				} else if (confirmPasswordInput.getText().toString().trim().equals("")) {
					((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(activity, "请输入确认密码");
				} else if (!confirmPasswordInput.getText().toString().trim().equals(newPasswordInput.getText().toString().trim())) {
					((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(activity, "两次密码不一致");
				} else {
					flag = true;
				}
				if (flag) {
					// Applied after validation, so a second tap in quick succession sends no
					// second request.
					if (ClickUtil.isFastDoubleClick()) {
						return;
					}
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("acc", phoneInput.getText().toString().trim());
						// Only the password is transformed, through ClickUtil.encodePassword; the
						// account is sent as typed, trimmed.
						jsonObject.put("pwd", ClickUtil.encodePassword(newPasswordInput.getText().toString().trim()));
						com.melvetro.network.netroid.request.JsonObjectRequest codeRequest = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/forgetPwd.do", jsonObject, new com.melvetro.network.netroid.Listener() {
							@Override
							public void onSuccess(Object response) {
								JSONObject result = (JSONObject) response;
								// The fragment may be detached by the time the reply arrives;
								// getActivity() is then null, so return before any cast.
								if (getActivity() == null) {
									return;
								}
								
								((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).dismissProgress();
								
								try {
									// A missing "res" throws JSONException, which is only logged;
									// the progress dialog has already been dismissed at that
									// point. Any value other than "0" keeps the user on the
									// screen.
									if ("0".equals(result.getString("res"))) {
										((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(ForgetPasswordFragment.this.getActivity(), "重置密码成功");
										((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).closeActivity();
									} else {
										((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showToast(ForgetPasswordFragment.this.getActivity(), "重置密码失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onError(com.melvetro.network.netroid.NetroidError error) {
								// Errors only dismiss the progress dialog; no message is shown.
								if (getActivity() == null) {
									return;
								}
								((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).dismissProgress();
							}
							@Override
							public void onCancel() {
								if (getActivity() == null) {
									return;
								}
								((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).dismissProgress();
							}
						});
						// In Volley-style retry policies, these arguments give a 5000 ms timeout,
						// no retries and a backoff multiplier of 1, so each tap makes a single
						// attempt.
						codeRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
						codeRequest.addHeader("Accept-Charset", "UTF-8");
						codeRequest.setTag("CodeRequestTag");
						// The request is enqueued before the progress dialog is shown; each
						// callback path dismisses the dialog.
						requestQueue.add(codeRequest);
						((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).showProgress(activity, getString(R.string.loading));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Tapping the background hides the soft keyboard.
		outsideLayout = (RelativeLayout) view.findViewById(R.id.outsideLayout);
		outsideLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).hideKeyboard(v);
			}
		});
		
		titleLeftLayout = (RelativeLayout) view.findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		// Hides the keyboard before navigating back so it does not stay open over the previous
		// screen.
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).hideKeyboard(v);
				((ForgetValidateActivity) ForgetPasswordFragment.this.getActivity()).goBack();
			}
		});
		
		titleText = (TextView) view.findViewById(R.id.title);
		titleText.setText("忘记密码");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so phoneInput already exists; getArguments() must be non-null
		// here.
		account = getArguments().getString("acc");
		phoneInput.setText(account);
		// The cast throws ClassCastException if the host is not a ForgetValidateActivity.
		activity = (ForgetValidateActivity) this.getActivity();
		requestQueue = ((ForgetValidateActivity) this.getActivity()).getRequestQueue();
	}
}
