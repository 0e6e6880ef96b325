/*
 * Logs the stored account in again in the background and syncs the local relation lists from the
 * reply. All the work starts in onCreate: it reads the saved credentials, builds a JSON payload
 * with the device, location and current relation lists, and queues one login request.
 * onStartCommand adds nothing, so a start while the service is already running sends no second
 * request. The reply handler replaces the saved login user, applies add, update and delete arrays
 * for two relation types and broadcasts a notice. Each of the three callbacks stops the service.
 */
package com.melvetro.huangqiu.dawm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.PrefsManager;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.cache.DiskCache;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.image.cache.Netroid;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台登录服务
 */
public class AutoLoginService extends Service {
	private RequestQueue requestQueue;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		PrefsManager pm = PrefsManager.getInstance(getApplicationContext());
		String userNameString = pm.getString("UserName");
		String passWordString = pm.getString("Password");
		
		// Without a non-blank saved user name and password there is nothing to send, so the
		// service stops before any queue is built.
		if(userNameString==null||userNameString.trim().equals("")||passWordString==null||passWordString.trim().equals("")) {
			stopSelf();
			return;
		}
		
		File cacheDir=new File(getCacheDir(),"dawmDir");
		// 52428800 bytes is 50 × 1024 × 1024, a 50 MB disk cache under the app's cache folder.
		requestQueue = Netroid.newRequestQueue(getApplicationContext(), new DiskCache(cacheDir,
				52428800));
		
		// These are the values last stored on the application object, for example by
		// LocatorService; before any fix arrives they hold whatever that object starts with.
		double lat = DawmApplication.getInstance().getLatitude();
		double lon = DawmApplication.getInstance().getLongitude();
		String city = DawmApplication.getInstance().getCity();
		
		JSONObject json = new JSONObject();
		try {
			json.put("acc", userNameString);
			json.put("pwd", passWordString);
			json.put("cid", pm.getString("ClientId"));
			json.put("did", ClickUtil.getDeviceId(this));
			json.put("type", "0");
			json.put("longtitude", lon);
			json.put("latitude", lat);
			json.put("city", city);
			// Type 0 goes with the f-prefixed keys and type 2 with the b-prefixed keys, both here
			// and in the reply handler.
			json.put("flist", ChatDao.getRelationAccounts(userNameString, 0));
			json.put("blist", ChatDao.getRelationAccounts(userNameString, 2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/appRequestLogin.do",json, new Listener() {

					@Override
					public void onSuccess(Object paramObject) {
						JSONObject json = (JSONObject) paramObject;
						
						try {
							String result = json.getString("res");
							// On any other result nothing is stored and nothing is broadcast. A
							// missing key throws JSONException and skips every later step, yet the
							// stopSelf below still runs.
							if (result != null && result.trim().equals("0")) {
								JSONObject userJson = json.getJSONObject("user");
								// The login list is cleared before saving, so only this user
								// remains stored as logged in.
								ChatDao.clearLoginList();
								ChatDao.saveLoginUser(userJson);
								
								JSONArray addFriend = json
										.getJSONArray("fadd");
								JSONArray updateFriend = json
										.getJSONArray("fupdate");
								JSONArray deleteFriend = json
										.getJSONArray("fdelete");
								ChatDao.insertRelations(addFriend, 0);
								ChatDao.updateRelations(updateFriend, 0);
								ChatDao.markRelationsRemoved(deleteFriend, 0);

								JSONArray addBlack = json
										.getJSONArray("badd");
								JSONArray updateBlack = json
										.getJSONArray("bupdate");
								JSONArray deleteBlack = json
										.getJSONArray("bdelete");
								ChatDao.insertRelations(addBlack, 2);
								ChatDao.updateRelations(updateBlack, 2);
								ChatDao.markRelationsRemoved(deleteBlack, 2);

								Intent intent = new Intent();
								intent.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
								intent.putExtra("TAG",
										1142);
								sendBroadcast(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				
				
						stopSelf();
					}

					@Override
					public void onError(NetroidError paramVolleyError) {
						stopSelf();
					}
					
					@Override
					public void onCancel() {
						stopSelf();
					}

				});
		
		// A 5000 ms timeout with zero retries, so a slow server ends in onError instead of a
		// second attempt.
		request.setRetryPolicy(
				new DefaultRetryPolicy(5000, 0, 
						1.0F));
		request.addHeader("Accept-Charset", "UTF-8");
		requestQueue.add(request);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startid) {
		return super.onStartCommand(intent, flags, startid);
    }
	
}
