/*
 * Builds a screen with a back button and three rows, each opening its own list screen via an
 * explicit Intent. A row only navigates when the click is not a rapid repeat and ChatDao reports a
 * logged-in user. The title-bar back button and the hardware Back key both just finish the
 * activity.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;

public class AboutMineActivity extends BaseActivity {

	private RelativeLayout backButton = null;
	private TextView titleView = null;
	private RelativeLayout activityButton = null;
	private RelativeLayout joinButton = null;
	private RelativeLayout attentionButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_mine_layout);
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("关于我的");
		
		backButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new RelativeLayout.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
		
		activityButton = (RelativeLayout) findViewById(R.id.activity);
		activityButton.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public final void onClick(View arg0) {
				// The click is dropped silently when it comes too soon after a previous one or
				// when no user is logged in. Nothing tells the user why, and no activity starts.
				if(!ClickUtil.isFastClick() && ChatDao.hasLoginUser()){
					Intent it = new Intent();
					it.setClass(AboutMineActivity.this, MyActivityListActivity.class);
					startActivity(it);
				}
				
			}
		});
		
		joinButton = (RelativeLayout) findViewById(R.id.join);
		joinButton.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public final void onClick(View arg0) {
				// Same two guards as the activity row, checked in the same order. Here they gate
				// the joined-organization list.
				if(!ClickUtil.isFastClick() && ChatDao.hasLoginUser()){
					Intent it = new Intent();
					it.setClass(AboutMineActivity.this, JoinOrganizationListActivity.class);
					startActivity(it);
				}
				
			}
		});
		
		attentionButton = (RelativeLayout) findViewById(R.id.attntion);
		attentionButton.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public final void onClick(View arg0) {
				// Same guards again, here gating the attention list. The view id is spelled
				// attntion, as in the layout.
				if(!ClickUtil.isFastClick() && ChatDao.hasLoginUser()){
					Intent it = new Intent();
					it.setClass(AboutMineActivity.this, AttentionOrganizationListActivity.class);
					startActivity(it);
				}
				
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// Back finishes the screen itself and returns false, so the key event is reported as
		// unhandled. Every other key goes to the superclass and its result is returned.
		case KeyEvent.KEYCODE_BACK:
			finish();
			result = false;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

}
