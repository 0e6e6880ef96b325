/*
 * Lists the activity notification messages stored for the logged-in account and keeps that list
 * current while the screen is open. onCreate marks the account's messages read, loads them and
 * registers a receiver; onDestroy unregisters it. A long press asks for confirmation and then
 * deletes the message from storage and from the list. New-message broadcasts are merged into the
 * front of the list, and updateEmptyView switches between the list and the empty placeholder after
 * each change.
 */
package com.melvetro.huangqiu.dawm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.ActivityMessageAdapter;
import com.melvetro.huangqiu.dawm.model.ActivityMessage;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.LocalDataStore;
import com.melvetro.huangqiu.widget.TwoButtonDialog;

import java.util.List;

public class ActivityMessageActivity extends BaseActivity {
	private RelativeLayout leftButton = null;
	private TextView titleView = null;
	private ListView listView = null;
	
	/**
	 * Kept newest first; the receiver relies on index 0 being the newest id.
	 */
	private List<ActivityMessage> messages = null;
	private ActivityMessageAdapter adapter = null;
	private MessageReceiver receiver = null;
	private View emptyView = null;
	private TextView emptyText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_list_layout);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("通知提醒");
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView)findViewById(R.id.listview);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				TwoButtonDialog dialog = new TwoButtonDialog(ActivityMessageActivity.this, R.style.dialog, "删除", "确认要删除吗？", 112);
				dialog.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {
					
					@Override
					public void onRightClicked() {
						if(!ClickUtil.isFastClick()) {
							// The row is removed from the list only after storage reports a
							// successful delete, so the list never shows fewer items than are
							// stored.
							if(LocalDataStore.deleteMessage(messages.get(position).getId(), messages.get(position).getAcc())) {
								messages.remove(position);
								adapter.setMessages(messages);
							}
							updateEmptyView();
						}
					}
				});
				dialog.show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		emptyView = findViewById(R.id.emptyView);
		emptyText = (TextView)findViewById(R.id.emptyText);
		emptyText.setText("暂时没有消息");
		// Marking read happens before loading, so the loaded messages already carry the read
		// state.
		LocalDataStore.markMessagesRead(ChatDao.getLoginAccount());
		messages = LocalDataStore.loadMessages(ChatDao.getLoginAccount());
		adapter = new ActivityMessageAdapter(ActivityMessageActivity.this, messages);
		listView.setAdapter(adapter);
		updateEmptyView();
		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority only affects the order of ordered broadcasts.
		filter.setPriority(1000);
		filter.addAction("com.melvetro.huangqiu.dawm.receiver.ACTIVITY_MESSAGE_RECEIVED_ACTION");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = false;
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.melvetro.huangqiu.dawm.receiver.ACTIVITY_MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				LocalDataStore.markMessagesRead(ChatDao.getLoginAccount());
				// An empty list has no first id to compare against, so everything for the account
				// is reloaded.
				if(messages.size() == 0) {
					messages = LocalDataStore.loadMessages(ChatDao.getLoginAccount());
					adapter.setMessages(messages);
				} else {
					// Prepend only the messages newer than the current first one
					List<ActivityMessage> newMessages = LocalDataStore.loadMessagesAfter(messages.get(0).getId());
					if(newMessages != null && newMessages.size() > 0) {
						messages.addAll(0, newMessages);
						adapter.setMessages(messages);
					}
				}
				// Called after every broadcast, so the first arriving message replaces the empty
				// placeholder.
				updateEmptyView();
			}
		}
	}
	
	private void updateEmptyView() {
		// A null list is handled like an empty one and shows the placeholder.
		if(messages == null || messages.size() <= 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}
}
