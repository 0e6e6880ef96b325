/*
 * Handles the server reply to a membership application sent from OrganizationJoinFragment's submit
 * button, and turns the reply code into a toast on the host OrganizationActivity. Every callback
 * first dismisses the progress dialog that the fragment showed when it queued the request.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

final class ApplyMemberListener extends Listener {

	final OrganizationJoinFragment fragment;

	ApplyMemberListener(OrganizationJoinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onSuccess(Object response) {
		JSONObject succObj = (JSONObject) response;
		((OrganizationActivity) this.fragment.getActivity()).dismissProgress();
		try {
			// Reply codes: "0" means the application was accepted and awaits review, "1" means
			// this account already applied, and "2" means this ID card already applied. Any other
			// value gets the generic failure toast.
			String res = succObj.getString("res");
			if ("0".equals(res)) {
				((OrganizationActivity) this.fragment.getActivity()).showToast(this.fragment.getActivity(), "申请成功，请耐心等待机构审核");
			} else if ("1".equals(res)) {
				((OrganizationActivity) this.fragment.getActivity()).showToast(this.fragment.getActivity(), "该账号已经申请过会员");

			} else if ("2".equals(res)) {
				((OrganizationActivity) this.fragment.getActivity()).showToast(this.fragment.getActivity(), "该身份证已经申请过会员");
			} else {
				((OrganizationActivity) this.fragment.getActivity()).showToast(this.fragment.getActivity(), "很抱歉，申请失败");
			}

		} catch (JSONException e) {
			// A reply without "res" is only logged here and shows no toast, though the progress
			// dialog was already dismissed above.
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
