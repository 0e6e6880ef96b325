/*
 * Handles the reply to the real-name registration sent by SignConfirmListener. On success it fills
 * the join form's name, ID, phone and sex from the returned info; otherwise it shows a failure
 * toast. Each callback first dismisses the progress dialog that was shown when the request was
 * queued.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

final class RegisterInfoListener extends Listener {

	final OrganizationJoinFragment fragment;

	RegisterInfoListener(OrganizationJoinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onSuccess(Object response) {
		JSONObject succObj = (JSONObject) response;
		((OrganizationActivity) this.fragment.getActivity()).dismissProgress();
		try {
			String res = succObj.getString("res");
			// The info object is read with the same keys JoinMemberNumListener uses, so both paths
			// fill the form the same way.
			if (res.equals("0")) {
				JSONObject info = succObj.getJSONObject("info");
				this.fragment.nameEdit.setText(info.getString("name"));// 真实姓名
				this.fragment.idCardEdit.setText(info.getString("IDcard"));// 身份证号码
				this.fragment.phoneEdit.setText(info.getString("tel"));// 电话
				String sex = info.getString("sex");
				// Sex "0" shows male, and any other value shows female.
				if ("0".equals(sex)) {
					this.fragment.sexView.setText("男");
				} else {
					this.fragment.sexView.setText("女");
				}
			} else {
				((OrganizationActivity) this.fragment.getActivity()).showToast(this.fragment.getActivity(), "注册真实信息失败");
			}
		} catch (JSONException e) {
			// A reply that is missing a key stops filling at that field, and the fields before it
			// keep what was already set.
			e.printStackTrace();
		}
	}

	@Override
	public final void onError(NetroidError error) {
		((OrganizationActivity) this.fragment.getActivity()).dismissProgress();
		((OrganizationActivity) this.fragment.getActivity()).showToast(this.fragment.getActivity(), "更新失败，请检查网络是否正常");
	}

	@Override
	public void onCancel() {
		((OrganizationActivity) this.fragment.getActivity()).dismissProgress();
	}
}
