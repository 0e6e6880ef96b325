/*
 * Shows an available update whose version code, version name and description arrive as the intent
 * extras "vc", "vn" and "de", and starts DownLoadService when the download button is pressed.
 * Because finish is overridden to call UpdateState.reset(), every exit path runs the reset: the
 * title back button, the hardware back key, and any other call to finish.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.service.DownLoadService;

public class DownLoadActivity extends BaseActivity {
	private RelativeLayout titleLeftLayout = null;
	private TextView titleView = null;
	String versionCode = null;
	String versionName = null;
	String description = null;
	String extraInfo = null;
	private TextView versionCodeView = null;
	private TextView versionNameView = null;
	private TextView descriptionView = null;
	private Button downloadButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.download_layout);
		this.titleView = (TextView) this.findViewById(R.id.title);
		this.titleView.setText("版本更新");
		this.titleLeftLayout = (RelativeLayout) this.findViewById(R.id.titleLeftButton);
		this.titleLeftLayout.setVisibility(View.VISIBLE);
		this.titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				DownLoadActivity.this.finish();
			}
		});
		Intent intent = this.getIntent();
		// A missing extra gives null, which the concatenations below show as the text "null".
		this.versionCode = intent.getStringExtra("vc");
		this.versionName = intent.getStringExtra("vn");
		this.description = intent.getStringExtra("de");
		this.versionCodeView = (TextView) findViewById(R.id.code);
		this.versionCodeView.setText("版本号：" + this.versionCode);
		this.versionNameView = (TextView) findViewById(R.id.name);
		this.versionNameView.setText("版本名：" + this.versionName);
		this.descriptionView = (TextView) findViewById(R.id.description);
		this.descriptionView.setText(this.description);
		this.downloadButton = (Button) this.findViewById(R.id.downLoad);
		this.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// ClickUtil.isFastClick filters rapid repeat taps, and the button is then
				// disabled, so this screen starts the service at most once per visit.
				if (!ClickUtil.isFastClick()) {
					Intent intent = new Intent();
					intent.setClass(DownLoadActivity.this, DownLoadService.class);
					DownLoadActivity.this.startService(intent);
					DownLoadActivity.this.downloadButton.setEnabled(false);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		UpdateState.reset();
		super.finish();
	}
}
