/*
 * Hosts two fragments in R.id.content and switches between them from a title tab menu. The
 * starting tab comes from the "tab" Intent extra, defaulting to 0. Fragments are found by tag
 * first, so instances restored after recreation are reused rather than added twice. The back
 * button and Back key both end through finishWithResult, which chooses the result code from
 * dataChanged. onDestroy stops the request queue before the superclass tears down.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.fragment.MyHelpFragment;
import com.melvetro.huangqiu.dawm.fragment.MyHelpReplyFragment;
import com.melvetro.huangqiu.widget.TitleMenuView;
import com.melvetro.network.netroid.RequestQueue;

public class AboutMyHelpActivity extends BaseActivity {
	
	private RelativeLayout backButton = null;
	private TextView titleView = null;
	private TitleMenuView titleMenu = null;
	
	private FragmentManager fragmentManager = null;
	private MyHelpFragment topicFragment = null;
	private MyHelpReplyFragment feedbackFragment = null;
	
	private boolean dataChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_my_help_layout);
		
		fragmentManager = getSupportFragmentManager();
		// Either lookup returns null on a fresh start. showTab then creates the fragment lazily on
		// first display.
		topicFragment = (MyHelpFragment) fragmentManager.findFragmentByTag("topic");
		feedbackFragment = (MyHelpReplyFragment) fragmentManager.findFragmentByTag("feedback");
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setVisibility(View.GONE);
		
		backButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new RelativeLayout.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				finishWithResult();
			}
		});
		
		titleMenu = (TitleMenuView) findViewById(R.id.titleMenu);
		titleMenu.setVisibility(View.VISIBLE);
		titleMenu.setOnTabListener(new TitleMenuView.TabListener() {
			
			@Override
			public final void onItemClick(int index) {
				// Index 0 shows the topic fragment; any other index shows the feedback fragment.
				if(index == 0){
					showTab(0);
				}else{
					showTab(1);
				}
			}
		});
		
		// Any non-zero extra, for example 1 or 5, lands on the feedback tab, since showTab routes
		// everything but 0 to its default branch.
		int tab = getIntent().getIntExtra("tab", 0);
		titleMenu.setCurrentIndex(tab);
		showTab(tab);
	}
	
	/**
	 * Hides whichever fragments already exist, then either adds the chosen one with its tag or
	 * shows it. All of this happens in one transaction, so only the chosen fragment is visible
	 * once it commits.
	 */
	private void showTab(int tab){	
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		if(topicFragment != null){
			ft.hide(topicFragment);
		}

		if(feedbackFragment != null){
			ft.hide(feedbackFragment);
		}
		
		switch(tab){
		case 0:
			if(topicFragment == null){
				topicFragment = new MyHelpFragment();
				ft.add(R.id.content, topicFragment, "topic");
			}else{
				ft.show(topicFragment);
			}
			break;
		default:
			if(feedbackFragment == null){
				feedbackFragment = new MyHelpReplyFragment();
				ft.add(R.id.content, feedbackFragment, "feedback");
			}else{
				ft.show(feedbackFragment);
			}
			break;
		}
		
		ft.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, Back included, and never calls the superclass. Non-Back
		// keys therefore get no default handling here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finishWithResult();
			break;

		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * The caller gets RESULT_OK only when dataChanged is true, otherwise RESULT_CANCELED.
	 * setResult must run before finish for the code to reach the caller.
	 */
	public final void finishWithResult(){
		if(dataChanged){
			setResult(RESULT_OK);
		}else{
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}

	@Override
	protected void onDestroy() {
		getRequestQueue().stop();
		super.onDestroy();
	}

	/**
	 * Returns the requestQueue field inherited from BaseActivity, the same queue onDestroy stops.
	 */
	public final RequestQueue getRequestQueue() {
		return this.requestQueue;
	}
}
