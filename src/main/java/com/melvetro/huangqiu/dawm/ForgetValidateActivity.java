/*
 * Hosts the two-step password recovery: a validation fragment first, then a reset-password
 * fragment for the account it passes to showResetPassword. An SmsObserver is registered on the SMS
 * content URI in onCreate and hands any code it reports to the validation fragment; onDestroy
 * unregisters it. fragmentStack mirrors what has been shown, so back pops one step or finishes at
 * the first step. getRequestQueue exposes the inherited queue to the fragments, and onDestroy
 * stops it.
 */
package com.melvetro.huangqiu.dawm;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.melvetro.huangqiu.dawm.fragment.ForgetPasswordFragment;
import com.melvetro.huangqiu.dawm.fragment.ForgetValidateFragment;
import com.melvetro.huangqiu.dawm.util.SmsObserver;
import com.melvetro.network.netroid.RequestQueue;

import java.util.ArrayList;

public class ForgetValidateActivity extends BaseActivity {

	/**
	 * Its size decides what goBack does. Every push made through switchFragment with isAdd true
	 * also adds a FragmentManager back-stack entry, which keeps the two stacks in step.
	 */
	private ArrayList<Fragment> fragmentStack;
	private Fragment currentFragment;
	private ForgetValidateFragment vFragment=null;
	private ForgetPasswordFragment pwFragment=null;
	private SmsObserver smsObserver = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main_layout);
		
		smsObserver = new SmsObserver(this, new Handler());
		smsObserver.setListener(new SmsObserver.SmsCodeListener() {
			public void onCodeReceived(String chptchaCode) {
				// Codes are only forwarded while the validation fragment exists; otherwise they
				// are dropped.
				if (vFragment != null) {
					vFragment.setCodeInput(chptchaCode);
				}
			}
		});
		// notifyForDescendants is true, so changes anywhere under the SMS URI reach the observer.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,smsObserver);
		
		fragmentStack = new ArrayList<Fragment>();
		vFragment=new ForgetValidateFragment();
		switchFragment(vFragment, false);
	}

	/**
	 * The reset fragment is created once and reused; its arguments are replaced with the new
	 * account on each call.
	 */
	public void showResetPassword(String account){
		if(pwFragment==null)
			pwFragment=new ForgetPasswordFragment();
		Bundle bundle=new Bundle();
		bundle.putString("acc", account);
		pwFragment.setArguments(bundle);
		switchFragment(pwFragment, true);
	}
	
	private void switchFragment(Fragment targetFragment, boolean isAdd) {
		currentFragment = targetFragment;
		// A push records a back-stack entry so popBackStack can undo it. A reset removes every
		// tracked fragment, starts a new list holding only the target, and records no entry.
		if (isAdd) {
			fragmentStack.add(currentFragment);
			getSupportFragmentManager().beginTransaction().replace(R.id.content, targetFragment).addToBackStack(null).commit();
		} else {
			// clear previous fragments
			if (fragmentStack != null) {
				for (int i = 0; i < fragmentStack.size(); i++) {
					getSupportFragmentManager().beginTransaction().remove(fragmentStack.get(i)).commit();
				}
			}
			fragmentStack = new ArrayList<Fragment>();
			fragmentStack.add(currentFragment);
			getSupportFragmentManager().beginTransaction().replace(R.id.content, targetFragment).commit();
		}
	}

	/**
	 * Capture the press BACK BUTTON.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
		}
		// Returns false for every key without calling super; back has already been handled by
		// goBack.
		return false;
	}

	public void goBack() {
		// Example: after showResetPassword the size is 2, so back drops the reset fragment and
		// pops to validation; at size 1 back finishes the activity.
		if (fragmentStack.size() <= 1) {
			finish();
		} else {
			fragmentStack.remove(fragmentStack.size() - 1);
			currentFragment = fragmentStack.get(fragmentStack.size() - 1);
			getSupportFragmentManager().popBackStack();
		}
	}

	public void closeActivity() {
		finish();
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	protected void onDestroy() {
		requestQueue.stop();
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsObserver);
	}
}
