/*
 * Handles the member-count reply that OrganizationJoinFragment requests when its activity is
 * created. It shows the count, records whether the account already has real-name info, and then
 * either fills the form from that info or opens a dialog to collect it. The dialog's confirm goes
 * to SignConfirmListener, and RegisterInfoListener uses that reply to fill the same fields.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.widget.SignActivityDialog;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

final class JoinMemberNumListener extends Listener {

	final OrganizationJoinFragment fragment;

	JoinMemberNumListener(OrganizationJoinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onSuccess(Object response) {
		JSONObject succObj = (JSONObject) response;
		((OrganizationActivity) this.fragment.getActivity()).dismissProgress();
		try {
			// Any "res" other than "0" leaves the form untouched, so only the progress dialog is
			// dismissed.
			if (succObj.getString("res").equals("0")) {
				int num = succObj.getInt("num");
				// For num 12 the pull layout reads "12/会员".
				this.fragment.pullLayout.setText("" + num + "/会员");
				// 设置是否有基本信息
				this.fragment.hasInfo = succObj.getBoolean("hasInfo");
				if (this.fragment.hasInfo) {
					JSONObject info = succObj.getJSONObject("info");
					this.fragment.nameEdit.setText(info.getString("name"));// 真实姓名
					this.fragment.idCardEdit.setText(info.getString("IDcard"));// 身份证号码
					this.fragment.phoneEdit.setText(info.getString("tel"));// 电话
					String sex = info.getString("sex");
					// Sex code "0" shows male, and every other value, including an empty string,
					// shows female.
					if ("0".equals(sex)) {
						this.fragment.sexView.setText("男");
					} else {
						this.fragment.sexView.setText("女");
					}
				} else {
					// 请完善真实信息
					SignActivityDialog dialog = new SignActivityDialog((OrganizationActivity) this.fragment.getActivity());
					dialog.setOnConfirmButtonClickListener(new SignConfirmListener(this.fragment));
					dialog.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onError(NetroidError error) {
		// Resets hasInfo on failure, so it reads false unless a successful reply set it.
		this.fragment.hasInfo = false;
		((OrganizationActivity) this.fragment.getActivity()).dismissProgress();
		((OrganizationActivity) this.fragment.getActivity()).showToast(this.fragment.getActivity(), "更新失败，请检查网络是否正常");
	}

	@Override
	public void onCancel() {
		((OrganizationActivity) this.fragment.getActivity()).dismissProgress();
	}
}
