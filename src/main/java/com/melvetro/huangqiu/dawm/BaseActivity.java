/*
 * Gives each screen its own network request queue in onCreate, backed by a disk cache in the app
 * cache directory. On top of that queue it builds an image loader with an in-memory bitmap cache,
 * and it also gets a preferences helper. Subclasses send their network calls through these. The
 * class adds helpers for a modal progress dialog, toasts and hiding the keyboard, and for reading
 * and writing stored values such as the user name, a first-start marker and the version code.
 * requestQueue, imageLoader and preferences stay null until super.onCreate has run, so subclasses
 * must call it first.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.PrefsManager;
import com.melvetro.huangqiu.widget.CustomCircleProgressDialog;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.network.netroid.cache.BitmapImageCache;
import com.melvetro.network.netroid.cache.DiskCache;
import com.melvetro.network.netroid.loader.ImageLoader;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.RequestQueue;

import java.io.File;

public class BaseActivity extends FragmentActivity {
	/**
	 * 加载远程图片
	 */
	protected ImageLoader imageLoader;
	/**
	 * A new queue is created for each activity instance; subclasses add requests to it and stop it
	 * in their own teardown.
	 */
	protected RequestQueue requestQueue;
	
	protected PrefsManager preferences = null;
	
	CustomToast toast = null;
	CustomCircleProgressDialog progressDialog = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		File cacheDir=new File(getCacheDir(),"dawmDir");
		// The disk cache is capped at 50 MB (50*1024*1024 bytes).
		requestQueue = Netroid.newRequestQueue(getApplicationContext(), new DiskCache(cacheDir, 50*1024*1024));
		// Decoded bitmaps are held in memory up to 5 MB and fall back to the queue and its disk
		// cache on a miss.
		imageLoader = new SelfImageLoader(requestQueue, new BitmapImageCache(5*1024*1024), getResources(), getAssets());
		
		preferences = PrefsManager.getInstance(BaseActivity.this);
    }


	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    protected void onPause() {
        super.onPause();	
    }

    protected void onResume() {
        super.onResume();
    }

    public void hideKeyboard(View view){
    	view.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
        IBinder iBinder = view.getWindowToken();
        if (iBinder != null) {
        	imm.hideSoftInputFromWindow(iBinder, 0); 
        	imm.hideSoftInputFromWindow(iBinder, 1); 
        	imm.hideSoftInputFromWindow(iBinder, 2);
		}
    }
    
    public final void showProgress(Context context, String message){
    	// Each call creates a new dialog and overwrites the field, so dismissProgress and
    	// isProgressShowing only see the most recent dialog.
    	progressDialog = CustomCircleProgressDialog.createDialog(context);   //准备好进度框 
    	progressDialog.setMessage(message);
    	// Neither Back nor an outside touch can close it; it stays until dismissProgress runs.
    	progressDialog.setCancelable(false); 
    	progressDialog.setCanceledOnTouchOutside(false);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    	progressDialog.show();
    }
    
    public final void dismissProgress(){
    	if (progressDialog!=null && progressDialog.isShowing()) {
    	    progressDialog.dismiss();
    	}
    }

	public final boolean isProgressShowing(){
		if (progressDialog!=null && progressDialog.isShowing()) {
			return true;
		} else{
			return false;
		}
	}

    public final void showToast(Context context, String message){
		// Shown at the bottom of the screen for 2000 ms.
		toast = CustomToast.makeTextOnBottom(context,message,2000);
		toast.show();
    }
    
    
    public final String getUserName(){
    	return preferences.getString("UserName");
    }
    public final void setUserName(String userName){
    	preferences.putString("UserName", userName);
    }
    
    public final String getPassword(){
    	return preferences.getString("Password");
    }
    public final void setPassword(String password){
    	preferences.putString("Password", password);
    }
    
    /**
     * Returns true when no marker is stored or the stored marker differs from this device's
     * Android ID. Once saveFirstStart has written the current ID, later calls return false.
     */
    public final boolean isFirstStart(){
    	String androidId = ClickUtil.getAndroidId(BaseActivity.this);
    	String rid = preferences.getString("FirstStart","");
    	if (rid == null || rid.trim().equals("") || !rid.trim().equals(androidId)) {
    		return true;
    	}
    	return false;
    }
    public final void saveFirstStart(){
    	String androidId = ClickUtil.getAndroidId(BaseActivity.this);
    	preferences.putString("FirstStart", androidId);
    }
    
    public final String getClientId(){
    	return preferences.getString("ClientId");
    }

	public final int getVersionCode() {
		return preferences.getInt("versonCode");
	}
    /**
     * The version arrives as text and is parsed first, so a non-numeric string throws
     * NumberFormatException and nothing is stored.
     */
    public final void setVersionCode(String verison) {
		preferences.putInt("versonCode", Integer.parseInt(verison));
	}
}
