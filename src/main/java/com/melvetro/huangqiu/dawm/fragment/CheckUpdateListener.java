/*
 * Handles the server's reply to the update check that SettingFragment sends. It closes the
 * progress indicator that the fragment opened, in every callback. On a reply of "0" it opens
 * DownLoadActivity, passing on the version fields from the reply. Any other reply shows a toast
 * saying the app is already up to date, and a network error shows a retry toast.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.Intent;

import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.DownLoadActivity;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckUpdateListener extends Listener {
	final SettingFragment fragment;

	CheckUpdateListener(final SettingFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onCancel() {
		((BeeMainActivity) fragment.getActivity()).dismissProgress();
	}

	@Override
	public final void onSuccess(final Object response) {
		JSONObject obj = (JSONObject) response;
		((BeeMainActivity) fragment.getActivity()).dismissProgress();
		try {
			String res = obj.getString("res");
			// Only the string "0" opens the download screen. A missing "res" key throws
			// JSONException instead of reaching the else branch, so no toast appears.
			if ("0".equals(res)) {
				Intent intent = new Intent(((BeeMainActivity) fragment.getActivity()),
						DownLoadActivity.class);
				// If any of "vc", "vn" or "de" is missing, the JSONException skips startActivity,
				// and the user sees nothing.
				intent.putExtra("vc", obj.getString("vc"));
				intent.putExtra("vn", obj.getString("vn"));
				intent.putExtra("de", obj.getString("de"));
				fragment.startActivity(intent);
			} else {
				((BeeMainActivity) fragment.getActivity()).showToast(fragment.getActivity(),
						"已经是最新版本");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onError(final NetroidError volleyError) {
		((BeeMainActivity) fragment.getActivity()).dismissProgress();
		((BeeMainActivity) fragment.getActivity()).showToast(fragment.getActivity(),
				"网络连接失败，请稍后重试");
	}
}
