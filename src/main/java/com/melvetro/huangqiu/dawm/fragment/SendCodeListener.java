/*
 * Handles the server's reply to a code request from RegistValidateFragment. A reply of "0" starts
 * the 60-second countdown, and "1" reports that the account is already registered. Any other value
 * reports that the code could not be sent. A network error shows a retry toast.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.RegistValidateActivity;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

final class SendCodeListener extends Listener {
	final RegistValidateFragment fragment;

	SendCodeListener(final RegistValidateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onSuccess(final Object response) {
		JSONObject obj = (JSONObject) response;
		// Once the fragment is detached, getActivity returns null, so the reply is dropped before
		// any cast.
		if (fragment.getActivity() == null) {
			return;
		}
		((RegistValidateActivity) fragment.getActivity()).dismissProgress();
		try {
			String res = obj.getString("res");
			if ("0".equals(res)) {
				// The timer is stored on the fragment so that onDestroyView can cancel it.
				fragment.countDownTimer = new CodeCountDownTimer(fragment);
				fragment.countDownTimer.start();
			} else if ("1".equals(res)) {
				((RegistValidateActivity) fragment.getActivity()).showToast(
						fragment.getActivity(),
						"该账号已注册大爱无名会员");
			} else {
				((RegistValidateActivity) fragment.getActivity()).showToast(
						fragment.getActivity(),
						"获取验证码失败");
			}
		} catch (JSONException e) {
			// A reply without "res" only logs here, after the progress indicator has already been
			// closed.
			e.printStackTrace();
		}
	}

	@Override
	public final void onError(final NetroidError volleyError) {
		// Same detached-fragment check as in onSuccess.
		if (fragment.getActivity() == null) {
			return;
		}
		((RegistValidateActivity) fragment.getActivity()).dismissProgress();
		((RegistValidateActivity) fragment.getActivity()).showToast(
				fragment.getActivity(), "网络连接失败，请稍后重试");
	}
}
