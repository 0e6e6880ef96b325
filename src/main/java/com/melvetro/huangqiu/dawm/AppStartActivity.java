/*
 * Entry screen that starts the push service and the Baidu map SDK, then decides where the user
 * goes. A first start opens the guide, or, without network, a dialog that leads to system settings
 * or exit. Otherwise saved credentials are sent with device, location and relation data in an
 * auto-login request. Its callbacks open the main screen or, through openHome and openLogin, fall
 * back to a locally stored login user or to the login page with local login data cleared. Each
 * branch ends by finishing this activity.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.baidu.mapapi.SDKInitializer;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.igexin.sdk.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStartActivity extends BaseActivity {
	
	/**
	 * Holds the activity itself so the anonymous listeners can start activities and build dialogs
	 * through it.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start_layout);
		
		com.igexin.sdk.a_2.a();
		
		Context myContext = this.getApplicationContext();
        try {
            String pkgName = myContext.getApplicationContext().getPackageName();
            Intent intent = new Intent(myContext.getApplicationContext(), PushService.class);
            intent.putExtra("action", com.igexin.a.b.a_2.e);
            intent.putExtra("op_app", pkgName);
            myContext.getApplicationContext().startService(intent);
        } catch (Exception e) {

        }
        
        // Initialized with the application context before any navigation happens.
        SDKInitializer.initialize(getApplicationContext());
		
		if (isFirstStart()) {            
            if (ClickUtil.isNetworkAvailable(context)) {
            	Intent intent = new Intent();
				intent.setClass(context, GuideActivity.class);
				startActivity(intent);
				finish();
            } else {
            	TwoButtonDialog dialog = new TwoButtonDialog(context, R.style.dialog, "网络提示", "您的网络未连接，请连接网络！",
						110, "取消", "设置");
				dialog.setOnLeftButtonClickListener(new TwoButtonDialog.OnLeftClickListener() {
					@Override
					public void onLeftClicked() {
						finish();
					}
				});
				dialog.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {
					@Override
					public void onRightClicked() {
						// API level 11 and above opens the general settings screen, older levels
						// open wireless settings; either way this screen then finishes.
						if (Build.VERSION.SDK_INT > 10) {
							Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
							startActivity(wifiSettingsIntent);
						} else {
							Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(wifiSettingsIntent);
						}
						finish();
					}
				});
				// Neither back nor an outside touch closes the dialog, so the user must choose
				// Cancel, which exits, or Settings.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
            }
		} else {
			String account = getUserName();
			String password = getPassword();

			// Auto-login runs only when both the saved account and password are non-blank;
			// otherwise the login page opens.
			if (account != null && !account.trim().equals("") && password != null && !password.trim().equals("")) {
				double latitude = DawmApplication.getInstance().getLatitude();
				double longitude = DawmApplication.getInstance().getLongitude();
				String city = DawmApplication.getInstance().getCity();


				JSONObject params = new JSONObject();
				try {
					params.put("acc", account);
					params.put("pwd", password);
					params.put("cid", getClientId());
					params.put("did", ClickUtil.getDeviceId(context));
					params.put("type", "0");
					params.put("longtitude", longitude);
					params.put("latitude", latitude);
					params.put("city", city);
					params.put("flist", ChatDao.getRelationAccounts(account, 0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/appRequestLogin.do", params,
					new Listener() {
					@Override
					public void onSuccess(Object jsonres) {
						JSONObject response = (JSONObject) jsonres;
						try {
							String resCode = response.getString("res");
							// A trimmed "res" of "0" means the login succeeded; the response and
							// its "version" value are then stored locally before the main screen
							// opens.
							if (resCode != null && resCode.trim().equals("0")) {
								// 同步用户相关信息到本机
								ChatDao.syncLoginAndRelations(response);
								// 同步版本更新状态到本机
								setVersionCode(response.getString("version"));
								
								Intent intent = new Intent();
								intent.setClass(context, BeeMainActivity.class);
								startActivity(intent);
								finish();
							} else {
								// A rejected login still enters the main screen if a local login
								// user already exists.
								openHome();
							}
						} catch (JSONException e) {
							// A response missing "res" or "version" lands here and goes to the
							// login page, which also clears local login data.
							openLogin();
							e.printStackTrace();
						}
					}
					
					@Override
					public void onError(NetroidError error) {
						openHome();
					}
				
					@Override
					public void onCancel() {
						openHome();
					}
				});

				// 8000 ms timeout and no retries; the tag names this request in the queue.
				request.setRetryPolicy(new DefaultRetryPolicy(
						8000, 0, 1.0F));
				request.addHeader("Accept-Charset", "UTF-8");
				request.setTag("LoginRequestTag");
				requestQueue.add(request);
			} else {
				openLogin();
			}
		}
	}
	
	/**
	 * 自动登录失败时，本机已有登录用户则进入首页，否则进入登录页
	 */
	final void openHome() {
		// Network errors and cancellation also come here, so a start without a server answer can
		// still reach the main screen with a stored user.
		if (ChatDao.hasLoginUser()) {
			Intent intent = new Intent();
			intent.setClass(context, BeeMainActivity.class);
			startActivity(intent);
			finish();
		} else {
			openLogin();
		}
	}
	
	/**
	 * Called when saved credentials are missing or the login response cannot be parsed, and by
	 * openHome when no local user exists.
	 */
	final void openLogin() {
		// 清除本机登录数据
		ChatDao.clearLoginList();
		
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the request queue that carried the login request before the superclass teardown.
		requestQueue.stop();
		super.onDestroy();
	}

}
