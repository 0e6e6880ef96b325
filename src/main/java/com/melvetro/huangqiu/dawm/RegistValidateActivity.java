/*
 * Runs phone registration as a two-step fragment flow: a code-entry fragment first, then an
 * account fragment that receives the number under "acc". fragmentStack mirrors the fragment back
 * stack, so the back key can pop one step, or finish on the first step. An SmsObserver on the SMS
 * content provider fills a received code into the code-entry fragment. It is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.melvetro.huangqiu.dawm;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.melvetro.huangqiu.dawm.fragment.RegistFragment;
import com.melvetro.huangqiu.dawm.fragment.RegistValidateFragment;
import com.melvetro.huangqiu.dawm.util.SmsObserver;
import com.melvetro.network.netroid.RequestQueue;

import java.util.ArrayList;

/**
 * 注册验证界面
 */
public class RegistValidateActivity extends BaseActivity {

	/**
	 * Fragment输入验证码
	 */
	private RegistValidateFragment inputFragment = null;
	
	/**
	 * Fragment输入账号密码
	 */
	private RegistFragment accountFragment = null;
	
	/**
	 * Fragment堆栈
	 */
	private ArrayList<Fragment> fragmentStack;

	/**
	 * 当前的Fragment
	 */
	private Fragment currentFragment;
	
	/**
	 * 监听验证码
	 */
	private SmsObserver smsObserver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_main_layout);
		
		//监听短信验证码
		smsObserver = new SmsObserver(this, new Handler());
		smsObserver.setListener(new SmsObserver.SmsCodeListener() {
			@Override
			public void onCodeReceived(String code) {
				//将验证码填入输入框
				if(inputFragment != null){
					inputFragment.setCodeText(code);
				}
			}
		});
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
		
		//添加fragment栈
		fragmentStack = new ArrayList<Fragment>();
		
		//初始化输入验证界面
		inputFragment = new RegistValidateFragment();
		// Passing false starts a fresh stack with this fragment as its only entry, so back from it
		// finishes.
		switchFragment(inputFragment, false);
	}
	
	/**
	 * 切换到输入账号密码界面
	 */
	public void showAccountFragment(String account){
		// The same RegistFragment instance is reused, and each call replaces its arguments with
		// the latest number.
		if(accountFragment == null){
			accountFragment = new RegistFragment();
		}
		
		//传递手机号码
		Bundle b = new Bundle();
		b.putString("acc", account);
		accountFragment.setArguments(b);
		
		//显示
		switchFragment(accountFragment, true);
	}
	
	private void switchFragment(Fragment fragment, boolean addToStack) {
		this.currentFragment = fragment;
		// The fragment is pushed onto both the list and the FragmentManager back stack, so
		// popFragmentOrFinish can undo it with popBackStack.
		if (addToStack) {
			fragmentStack.add(currentFragment);
			getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit();
		}
		else {
			// A non-stack switch removes every tracked fragment, then resets the list to hold only
			// the new one.
			if(fragmentStack != null){
				for(int i = 0; i < fragmentStack.size(); i ++){
					getSupportFragmentManager().beginTransaction().remove(fragmentStack.get(i)).commit();
				}
			}
			fragmentStack = new ArrayList<Fragment>();
			fragmentStack.add(currentFragment);
			getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			popFragmentOrFinish();
			break;
		}
		// Returns false for every key without calling super, so back is handled only through
		// popFragmentOrFinish.
		return false;
	}

	public void popFragmentOrFinish() {
		// On the account step the list has two entries, so back removes the top one and pops to
		// the code step; with one entry, back finishes.
		if (fragmentStack.size() <= 1) {
			this.finish();
		}
		else {
			fragmentStack.remove(fragmentStack.size() - 1);
			currentFragment = fragmentStack.get(fragmentStack.size() - 1);
			getSupportFragmentManager().popBackStack();
		}
	}
	
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	@Override
	protected void onDestroy() {
		// Stops the inherited request queue, the one getRequestQueue hands out, before the
		// activity is torn down.
		requestQueue.stop();
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsObserver);
	}
}
