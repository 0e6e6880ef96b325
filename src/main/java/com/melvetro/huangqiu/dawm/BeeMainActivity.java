/*
 * Hosts the app's four tabs (home, help, chat, settings) as fragments in one container. It
 * switches tabs by hiding and showing fragments, so each one keeps its state once created.
 * Fragments are tagged with their index, which lets onCreate pick them up again after a
 * recreation. A broadcast receiver routes in-app TAG codes to the matching fragment's refresh
 * method, and the chat tab's unread total is shown on a badge. onCreate registers two receivers
 * and starts three services, and onDestroy unregisters both receivers.
 */
package com.melvetro.huangqiu.dawm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.fragment.ChatFragment;
import com.melvetro.huangqiu.dawm.fragment.HelpFragment;
import com.melvetro.huangqiu.dawm.fragment.HomeFragment;
import com.melvetro.huangqiu.dawm.fragment.SettingFragment;
import com.melvetro.huangqiu.dawm.model.MessageListModel;
import com.melvetro.huangqiu.dawm.receiver.ConnectionChangeReceiver;
import com.melvetro.huangqiu.dawm.service.AutoDownloadService;
import com.melvetro.huangqiu.dawm.service.AutoLoginService;
import com.melvetro.huangqiu.dawm.service.LocatorService;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.widget.AutoInstanllDialog;
import com.melvetro.network.netroid.RequestQueue;

import java.io.File;

/**
 * 主界面：首页、求助、消息、设置四个页签
 */
public class BeeMainActivity extends BaseActivity {

	/**
	 * Click targets in tab order; index i here matches fragments[i] and the fragment tag
	 * String.valueOf(i).
	 */
	private static final int[] TAB_IDS = { R.id.tab_home, R.id.tab_help, R.id.tab_chat, R.id.tab_setting };

	/**
	 * Filled lazily by selectTab or restored in onCreate: index 0 is home, 1 help, 2 chat, 3
	 * settings, and the casts in messageReceiver rely on this order.
	 */
	private final Fragment[] fragments = new Fragment[4];
	/**
	 * -1 until the first selectTab, so that first call hides nothing.
	 */
	private int currentTab = -1;
	private TextView unreadBadge;
	private final ConnectionChangeReceiver connectionReceiver = new ConnectionChangeReceiver();

	/**
	 * 接收各处发来的 MESSAGE_RECEIVED_ACTION，按 TAG 刷新对应页签
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each case acts only on a fragment that already exists; a tab never opened is not
			// built just to refresh it. Unknown TAG values, including the default 0, do nothing.
			switch (intent.getIntExtra("TAG", 0)) {
			case 1140:
				// Only while the chat fragment does not exist is the badge recounted here,
				// straight from ChatDao.
				if (fragments[2] != null) {
					((ChatFragment) fragments[2]).refreshMessages();
				} else {
					updateUnreadBadges();
				}
				break;
			// Both codes lead to the same friend-list refresh.
			case 1141:
			case 1142:
				if (fragments[2] != null) {
					((ChatFragment) fragments[2]).refreshFriends();
				}
				break;
			case 1143:
				if (fragments[0] != null) {
					((HomeFragment) fragments[0]).refreshMessageTip();
				}
				break;
			case 1144:
				if (fragments[1] != null) {
					((HelpFragment) fragments[1]).loadAvatar();
				}
				break;
			case 1145:
				showInstallDialog(intent.getStringExtra("file"), intent.getStringExtra("description"));
				break;
			case 1146:
				if (fragments[1] != null) {
					((HelpFragment) fragments[1]).addTopicFromJson(intent.getStringExtra("data"));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bee_main_layout);
		unreadBadge = (TextView) findViewById(R.id.unread_badge);
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int tab = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tab);
				}
			});
		}
		// After a recreation the restored tabs are taken up again, all hidden until one is selected.
		FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
			if (fragments[i] != null) {
				restored.hide(fragments[i]);
			}
		}
		restored.commit();
		// Runs after the restore commit, so tab 0 is shown over the hidden restored fragments;
		// with currentTab still -1 nothing is hidden first.
		selectTab(0);
		updateUnreadBadges();

		IntentFilter messageFilter = new IntentFilter("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
		// From API 33 the receiver is registered as not exported, so only the app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, messageFilter);
		}
		registerReceiver(connectionReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		startService(new Intent(this, LocatorService.class));
		startService(new Intent(this, AutoLoginService.class));
		startService(new Intent(this, AutoDownloadService.class));
	}

	/**
	 * Selecting the current tab again returns early. Otherwise one transaction hides the old
	 * fragment and then either shows the new one or adds it under its index tag. Every tab
	 * button's selected state is then set, so only the chosen one is highlighted.
	 */
	public final void selectTab(int tab) {
		if (tab == currentTab) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentTab >= 0) {
			transaction.hide(fragments[currentTab]);
		}
		if (fragments[tab] == null) {
			fragments[tab] = tab == 0 ? new HomeFragment() : tab == 1 ? new HelpFragment()
					: tab == 2 ? new ChatFragment() : new SettingFragment();
			transaction.add(R.id.main_content, fragments[tab], String.valueOf(tab));
		} else {
			transaction.show(fragments[tab]);
		}
		transaction.commit();
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == tab);
		}
		currentTab = tab;
	}

	public final RequestQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * 112 个人信息，113 意见反馈，114 消息设置，115 关于我们
	 */
	public final void openActivity(int which) {
		Intent intent = new Intent();
		// Codes other than 112 to 115 return without starting anything.
		switch (which) {
		case 112:
			intent.setClass(this, InfoActivity.class);
			break;
		case 113:
			intent.setClass(this, FeedBackActivity.class);
			break;
		case 114:
			intent.setClass(this, MSGSetting.class);
			break;
		case 115:
			intent.setClass(this, AboutUsActivity.class);
			break;
		default:
			return;
		}
		startActivity(intent);
	}

	/**
	 * 消息页签上显示未读消息总数
	 */
	public final void updateUnreadBadges() {
		// Negative counts are clamped to zero, so unread values 3, -1 and 2 give a badge of 5; a
		// total of 0 hides the badge.
		int unread = 0;
		for (MessageListModel model : ChatDao.getMessageList(ChatDao.getLoginAccount())) {
			unread += Math.max(model.getUnread(), 0);
		}
		unreadBadge.setText(String.valueOf(unread));
		unreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	private void showInstallDialog(final String file, String description) {
		AutoInstanllDialog dialog = new AutoInstanllDialog(this, description);
		dialog.setOnRightButtonClickListener(new AutoInstanllDialog.InstanllClickListener() {
			@Override
			public void onRightClicked() {
				// The right button hands the APK path from the broadcast to the system package
				// installer as a new task.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Each receiver registered in onCreate is unregistered here; of the three services started
		// there, LocatorService is stopped.
		unregisterReceiver(messageReceiver);
		unregisterReceiver(connectionReceiver);
		stopService(new Intent(this, LocatorService.class));
		requestQueue.stop();
		super.onDestroy();
	}
}
