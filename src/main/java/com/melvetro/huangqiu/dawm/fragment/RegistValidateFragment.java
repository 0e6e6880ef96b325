/*
 * Registration verification screen. The user requests a code for a phone number, and
 * SendCodeListener starts the countdown when the server accepts. The user then submits the code,
 * and VerifyCodeListener may move the host activity on to the account step. Both buttons check the
 * phone field first and store the trimmed number in the shared phone field, which the listeners
 * read later. The request queue is only assigned in onActivityCreated, so both click handlers
 * depend on that having run.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.RegistValidateActivity;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistValidateFragment extends Fragment {
	private RequestQueue requestQueue;
	private RelativeLayout titleLeftButton = null;
	private TextView titleView = null;
	/**
	 * Package-visible because CodeCountDownTimer enables and disables it.
	 */
	EditText phoneEdit = null;
	private EditText codeEdit = null;
	/**
	 * Package-visible so CodeCountDownTimer can change its text, background and enabled state.
	 */
	Button getCodeButton = null;
	private Button nextButton = null;
	/**
	 * Assigned by SendCodeListener when a code is sent, and cancelled in onDestroyView.
	 */
	CountDownTimer countDownTimer = null;
	/**
	 * Holds the number from whichever button click ran last. VerifyCodeListener passes it on after
	 * a successful verification.
	 */
	String phone = "";

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.regist_validate_code_layout,
				container, false);
		titleLeftButton = (RelativeLayout) layout
				.findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					((RegistValidateActivity) getActivity())
							.popFragmentOrFinish();
				}
			}
		});
		titleView = (TextView) layout.findViewById(R.id.title);
		titleView.setText("注册验证");

		phoneEdit = (EditText) layout.findViewById(R.id.inputPhone);
		codeEdit = (EditText) layout.findViewById(R.id.checkCode);
		getCodeButton = (Button) layout.findViewById(R.id.codeButton);
		getCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					// The field is overwritten before validation, so even an empty or invalid
					// entry replaces the stored number.
					phone = phoneEdit.getText().toString().trim();
					if (phone.equals("")) {
						((RegistValidateActivity) getActivity()).showToast(
								getActivity(),
								"手机号不能为空");
					} else if (!ClickUtil.isMobileNumber(phone)) {
						((RegistValidateActivity) getActivity()).showToast(
								getActivity(),
								"请输入正确的手机号");
					} else {
						JSONObject params = new JSONObject();
						try {
							params.put("acc", phone);
							params.put("type", 0);
							// The reply goes to a SendCodeListener that holds this fragment, so it
							// can start the countdown on this screen.
							JsonObjectRequest r = new JsonObjectRequest(
									"http://203.0.113.10/BaseServer/client/getValidateCode.do",
									params, new SendCodeListener(RegistValidateFragment.this));
							// 设置连接超时,8秒
							r.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1));
							// 设置字节编码
							r.addHeader("Accept-Charset", "UTF-8");
							// 请求添加到请求队列中
							requestQueue.add(r);
							((RegistValidateActivity) getActivity())
									.showProgress(
											((RegistValidateActivity) getActivity()),
											"");
						} catch (JSONException e) {
							// If the parameters cannot be built, nothing is sent and no progress
							// indicator is shown.
							e.printStackTrace();
						}
					}
				}
			}
		});

		nextButton = (Button) layout.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					// The number is read again here, so verification uses what the field holds
					// now, not necessarily the number the code was sent to.
					phone = phoneEdit.getText().toString().trim();
					if (phone.equals("")) {
						((RegistValidateActivity) getActivity()).showToast(
								getActivity(),
								"请输入手机号");
					} else if (!ClickUtil.isMobileNumber(phone)) {
						((RegistValidateActivity) getActivity()).showToast(
								getActivity(),
								"请输入正确的手机号");
					} else {
						// The code is only checked for being empty. Whether it is right or expired
						// is decided by the server's reply in VerifyCodeListener.
						String code = codeEdit.getText().toString().trim();
						if (code.equals("")) {
							((RegistValidateActivity) getActivity()).showToast(
									getActivity(),
									"请输入验证码");
						} else {
							JSONObject params = new JSONObject();
							try {
								params.put("acc", phone);
								params.put("code", code);
								params.put("type", 0);
								JsonObjectRequest r = new JsonObjectRequest(
										"http://203.0.113.10/BaseServer/client/validateCode.do",
										params, new VerifyCodeListener(RegistValidateFragment.this));
								// 设置连接超时,5秒
								r.setRetryPolicy(new DefaultRetryPolicy(5000, 0,
										1));
								// 设置字节编码
								r.addHeader("Accept-Charset", "UTF-8");
								// 请求添加到请求队列中
								requestQueue.add(r);
								((RegistValidateActivity) getActivity())
										.showProgress(
												((RegistValidateActivity) getActivity()),
												"");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		return layout;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a RegistValidateActivity, or this cast fails.
		requestQueue = ((RegistValidateActivity) getActivity())
				.getRequestQueue();
	}
	
	@Override
	public void onDestroyView() {
		// Cancelling stops further ticks from updating the button and field of a view that no
		// longer exists.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		super.onDestroyView();
	}

	/**
	 * Fills in the code field. A null value is ignored, and codeEdit is only set once onCreateView
	 * has run.
	 */
	public final void setCodeText(String str){
		if (str != null) {
			codeEdit.setText(str);
		}
	}
}
