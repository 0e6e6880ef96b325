/*
 * Settings tab inside BeeMainActivity. onCreateView finds the row views and sets up the title
 * button. onActivityCreated wires the remaining rows once the host activity and its request queue
 * are available. Rows open other screens through openActivity codes, share a text through the
 * system chooser, or post an update check that CheckUpdateListener answers. The logout button's
 * action is chosen once, from the login state at that time. A tip image appears when the
 * activity's version code is above the installed one.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.LoginActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.VoiceHelpActivity;
import com.melvetro.huangqiu.dawm.util.CacheRequestTask;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingFragment extends Fragment {

	private RelativeLayout infoLayout = null;
	private RelativeLayout feedbackLayout = null;
	private RelativeLayout shareLayout = null;
	private RelativeLayout checkUpdateLayout = null;
	private RelativeLayout settingLayout = null;
	private RelativeLayout aboutLayout = null;
	private Button logoutButton = null;
	private ImageView tipImage = null;
	/**
	 * Taken from BeeMainActivity in onActivityCreated and used only by the update check.
	 */
	private RequestQueue requestQueue;

	private RelativeLayout titleLeftLayout = null;
	private ImageView titleLeftChildImage = null;

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.setting_layout, container,
				false);
		infoLayout = (RelativeLayout) layout.findViewById(R.id.info_layout);
		feedbackLayout = (RelativeLayout) layout
				.findViewById(R.id.feedback_layout);
		shareLayout = (RelativeLayout) layout.findViewById(R.id.share_layout);
		checkUpdateLayout = (RelativeLayout) layout
				.findViewById(R.id.checkUpdate_layout);
		aboutLayout = (RelativeLayout) layout.findViewById(R.id.about_layout);
		settingLayout = (RelativeLayout) layout
				.findViewById(R.id.setting_layout);
		logoutButton = (Button) layout.findViewById(R.id.btn_logout);
		tipImage = (ImageView) layout.findViewById(R.id.tip);
		titleLeftLayout = (RelativeLayout) layout
				.findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		// Login is checked at click time. Logged-in users get VoiceHelpActivity, and others get a
		// toast asking them to log in.
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					if (!ChatDao.hasLoginUser()) {
						CustomToast.makeTextOnTop(getActivity(), "请先登录", 2000)
								.show();
					} else {
						Intent intent = new Intent();
						intent.setClass((BeeMainActivity) getActivity(),
								VoiceHelpActivity.class);
						SettingFragment.this.startActivity(intent);
					}
				}
			}
		});
		titleLeftChildImage = (ImageView) layout
				.findViewById(R.id.titleLeftButtonChild);
		titleLeftChildImage.setImageResource(R.drawable.icon_urgency);
		return layout;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		requestQueue = ((BeeMainActivity) getActivity()).getRequestQueue();
		// The login state is read once here. If it changes later, the button keeps its earlier
		// action until onActivityCreated runs again.
		if (ChatDao.hasLoginUser()) {
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action only runs when the dialog's right button is pressed; closing the
					// dialog any other way leaves the login untouched.
					TwoButtonDialog twoButtonDialog = new TwoButtonDialog(
							((BeeMainActivity) getActivity()),
							R.style.dialog, "温馨提示", "退出当前账号？", 112, "取消",
							"确定");
					twoButtonDialog
							.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {

								@Override
								public void onRightClicked() {
									// 注销
									JSONObject map = new JSONObject();
									try {
										// The logout call sends the account and device id through
										// a CacheRequestTask. A JSONException only skips that
										// call, and the local logout below still runs.
										map.put("acc", ChatDao.getLoginAccount());
										map.put("did", ClickUtil.getDeviceId((BeeMainActivity) getActivity())); // 设备ID
										new CacheRequestTask(
												map,
												"http://203.0.113.10/BaseServer/client/logout.do",
												(BeeMainActivity) getActivity())
												.execute(new Object());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The local login is cleared straight away, without waiting
									// for the server's answer to the logout call.
									ChatDao.clearLoginList();
									((BeeMainActivity) getActivity())
											.setPassword("");
									Intent intent = new Intent();
									intent.setClass(
											(BeeMainActivity) getActivity(),
											LoginActivity.class);
									// CLEAR_TASK with NEW_TASK removes the activities already in
									// the task, so Back from the login screen cannot return to the
									// main screen.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									((BeeMainActivity) getActivity())
											.startActivity(intent);
								}
							});
					twoButtonDialog.show();
				}
			});
		} else {
			// With no login user, the button becomes a re-login action: it clears the login list
			// and goes straight to the login screen, with no confirmation dialog.
			logoutButton.setText("重新登录");
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatDao.clearLoginList();
					Intent intent = new Intent();
					intent.setClass((BeeMainActivity) getActivity(),
							LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					((BeeMainActivity) getActivity()).startActivity(intent);
				}
			});
		}
		infoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					// Login is checked at click time, so this row follows the current login state,
					// unlike the logout button.
					if (ChatDao.hasLoginUser()) {
						((BeeMainActivity) getActivity()).openActivity(112);
					} else {
						((BeeMainActivity) getActivity()).showToast(
								getActivity(), "请先登录");
					}
				}
			}
		});
		feedbackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// Feedback opens without a login check, unlike the info and settings rows.
				if (!ClickUtil.isFastDoubleClick()) {
					((BeeMainActivity) getActivity()).openActivity(113);
				}
			}
		});
		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// ACTION_SEND with type text/plain lets the chooser offer any app that accepts
					// plain text.
					intent.putExtra(Intent.EXTRA_TEXT,
							"我在使用“大爱无名”手机APP，它能为大家提供即时互助和随时随地联系公益机构。下载地址：http://www.app.example/download.html");
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, "分享"));
				}
			}
		});
		checkUpdateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// When no network is available, the click does nothing and shows no message.
				if (ClickUtil.isNetworkAvailable(getActivity())) {
					if (!ClickUtil.isFastDoubleClick()) {
						JSONObject params = new JSONObject();
						try {
							// The installed version code goes with type "0" as a string.
							// CheckUpdateListener decides from the reply whether to open the
							// download screen.
							params.put("vc",
									ClickUtil.getVersionCode(getActivity()));
							params.put("type", "0");
							JsonObjectRequest r = new JsonObjectRequest(
									"http://203.0.113.10/BaseServer/client/checkupdate.do",
									params, new CheckUpdateListener(SettingFragment.this));
							// 设置连接超时,5秒
							r.setRetryPolicy(new DefaultRetryPolicy(5000,
									0, 1));
							// 设置字节编码
							r.addHeader("Accept-Charset", "UTF-8");
							// 请求添加到请求队列中
							requestQueue.add(r);
							((BeeMainActivity) getActivity()).showProgress(
									getActivity(), "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		aboutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					((BeeMainActivity) getActivity()).openActivity(115);
				}
			}
		});
		settingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					if (ChatDao.hasLoginUser()) {
						((BeeMainActivity) getActivity()).openActivity(114);
					} else {
						((BeeMainActivity) getActivity()).showToast(
								getActivity(), "请先登录");
					}
				}
			}
		});
		// For example, if the activity reports 12 and the installed code is 10, the tip is shown.
		// If both are 10, the tip is hidden.
		int os_versionCode = ClickUtil.getVersionCode(getActivity());
		if (((BeeMainActivity) getActivity()).getVersionCode() > os_versionCode)
			tipImage.setVisibility(View.VISIBLE);
		else
			tipImage.setVisibility(View.GONE);
	}
}
