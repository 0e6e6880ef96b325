/*
 * Sends the real-name details collected by SignActivityDialog to the registration endpoint when
 * the user confirms, and RegisterInfoListener handles the reply. Only JoinMemberNumListener
 * attaches it, after a member-count reply without info, and by then the fragment's request queue
 * is already set.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.widget.SignActivityDialog;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

final class SignConfirmListener implements SignActivityDialog.ConfirmButtonListener {

	final OrganizationJoinFragment fragment;

	SignConfirmListener(OrganizationJoinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onConfirmClicked(JSONObject settingObj) {
		try {
			// Adds the logged-in account to the dialog's own object, so the JSONObject passed in
			// is changed.
			settingObj.put("acc", ChatDao.getLoginAccount());
			JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/registUserInfo.do", settingObj, new RegisterInfoListener(this.fragment));
			request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
			request.addHeader("Accept-Charset", "UTF-8");
			this.fragment.requestQueue.add(request);
			((OrganizationActivity) this.fragment.getActivity()).showProgress((OrganizationActivity) this.fragment.getActivity(), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
