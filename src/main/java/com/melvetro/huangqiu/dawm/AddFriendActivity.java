/*
 * Lets the user find a person by phone number, by scanning a QR code or by picking from contacts,
 * and opens UserDetailActivity with the chosen account in the "acc" extra. The typed number is
 * checked before use. The scanner and contact picker are started for a result, and
 * onActivityResult tells them apart by request code 88 or 89 and forwards the returned account the
 * same way.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ClickUtil;

public class AddFriendActivity extends BaseActivity {
	
	private RelativeLayout leftButton = null;
	
	private TextView titleView = null;
	
	private ImageView contactsButton = null;
	
	private EditText accountInput = null;
	
	private Button searchButton = null;
	
	private RelativeLayout qrCodeButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend_layout);
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("添加知音");
		
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		accountInput = (EditText) findViewById(R.id.account);
		
		searchButton = (Button) findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A repeated tap within ClickUtil's double-click window is dropped so only one
				// detail screen opens.
				if (ClickUtil.isFastDoubleClick()) {
					return;
				}
				
				String account = accountInput.getText().toString();
				// Input that ClickUtil.isMobileNumber rejects stops here with a toast, and no
				// screen is opened.
				if (!ClickUtil.isMobileNumber(account)) {
					showToast(AddFriendActivity.this, "请输入正确的手机号");
					return;
				}
				
				Intent intent = new Intent();
				intent.putExtra("acc", account);
				intent.setClass(AddFriendActivity.this, UserDetailActivity.class);
				startActivity(intent);
			}
		});
		
		qrCodeButton = (RelativeLayout) findViewById(R.id.twocode);
		qrCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ClickUtil.isFastDoubleClick()) {
					return;
				}
				
				Intent newIntent = new Intent();
				newIntent.setClass(AddFriendActivity.this, CaptureActivity.class);
				// "from" is set to 0 for the scanner; 88 is the request code matched in
				// onActivityResult.
				newIntent.putExtra("from", 0);
				startActivityForResult(newIntent, 88);
			}
		});
		
		contactsButton = (ImageView) findViewById(R.id.contacts);
		contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddFriendActivity.this,ContactsActivity.class);
				// 89 marks the contact picker's result in onActivityResult.
				startActivityForResult(intent, 89);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String account = null;
		// Both known codes handle RESULT_OK identically; a cancelled pick or any other code does
		// nothing, and super.onActivityResult is called afterwards in every case.
		switch (requestCode) {
		case 88:
			if (resultCode == Activity.RESULT_OK) {
				account = data.getStringExtra("acc");
				
				Intent newIntent = new Intent();
				newIntent.putExtra("acc", account);
				newIntent.setClass(AddFriendActivity.this, UserDetailActivity.class);
				startActivity(newIntent);
			}
			break;
		case 89:
			if (resultCode == Activity.RESULT_OK) {
				account = data.getStringExtra("acc");
				
				Intent newIntent = new Intent();
				newIntent.putExtra("acc", account);
				newIntent.setClass(AddFriendActivity.this, UserDetailActivity.class);
				startActivity(newIntent);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes and returns false instead of passing the key on.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
