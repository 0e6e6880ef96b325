/*
 * Shows a titled screen with a back button, a version label and a protocol entry that opens
 * ProtocolsActivity. The version text is ClickUtil.getVersionName, falling back to 1.0.0 when that
 * value is blank.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ClickUtil;

public class AboutUsActivity extends BaseActivity {

	private RelativeLayout backButton = null;
	private TextView titleView = null;
	private TextView versionView = null;
	private TextView protocolButton = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_layout);
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("关于我们");
		
		backButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new RelativeLayout.OnClickListener() {
			
			@Override
			public final void onClick(View arg0) {
				// A fast repeat tap on the back button is ignored. The hardware Back key, handled
				// below, always finishes.
				if(!ClickUtil.isFastClick()){
					finish();
				}
			}
		});
		
		versionView = (TextView) findViewById(R.id.vName); 
		StringBuffer version = new StringBuffer("版本号：");
		String vCode = ClickUtil.getVersionName(AboutUsActivity.this);
		// Null, empty or whitespace-only names all fall back. For example, "  " yields the label
		// prefix followed by 1.0.0.
		if(vCode != null && !vCode.trim().equals("")){
			version.append(vCode);			
		}else{
			version.append("1.0.0");			
		}
		versionView.setText(version);
		
		// The view with id addFriend is reused as the protocol entry: it is relabeled, made
		// visible and given its own click guard.
		protocolButton = (TextView) findViewById(R.id.addFriend);
		protocolButton.setText("协议");
		protocolButton.setVisibility(View.VISIBLE);
		protocolButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				if(!ClickUtil.isFastClick()){
					Intent i = new Intent();
					i.setClass(AboutUsActivity.this, ProtocolsActivity.class);
					startActivity(i);
				}
				
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// Back finishes and returns false; every other key is passed to the superclass and its
		// result is returned.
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
