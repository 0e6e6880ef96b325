/*
 * Runs a 60-second countdown after a code has been sent. Each tick keeps the fragment's code
 * button and phone field disabled and shows the seconds left. onFinish restores both.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.os.CountDownTimer;
import android.text.format.DateUtils;

import com.melvetro.huangqiu.dawm.R;

//倒计时
final class CodeCountDownTimer extends CountDownTimer {
	final RegistValidateFragment fragment;

	CodeCountDownTimer(final RegistValidateFragment fragment) {
		// Total of 60000 ms with a tick every 1000 ms.
		super(60000, 1000);
		this.fragment = fragment;
	}

	@Override
	public final void onTick(final long millisUntilFinished) {
		fragment.getCodeButton
				.setBackgroundResource(R.drawable.validate_code_unable_bg);
		fragment.getCodeButton.setEnabled(false);
		fragment.phoneEdit.setEnabled(false);
		// Integer division drops the remainder, so 59400 ms left shows as 59.
		fragment.getCodeButton.setText("重新获取（"
				+ (millisUntilFinished / DateUtils.SECOND_IN_MILLIS) + "）");
	}

	@Override
	public final void onFinish() {
		fragment.getCodeButton
				.setBackgroundResource(R.drawable.add_friend_search_selector);
		fragment.getCodeButton.setEnabled(true);
		fragment.phoneEdit.setEnabled(true);
		fragment.getCodeButton.setText("获取验证码");
	}
}
