/*
 * Shows the logged-in account's system messages in a pull-to-refresh list, backed by ChatDao
 * queries. onCreate marks every message read, loads the list, wires the title button, the
 * pull-to-refresh and the long-press delete menu, and registers SysMessageReceiver, which
 * onDestroy unregisters. The messages list is kept oldest first: a refresh prepends entries dated
 * before messages.get(0), and the receiver appends entries dated after the last one. Each path
 * that replaces or grows messages also hands it to adapter and shows either emptyView or listView,
 * depending on whether any message remains.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.SysMsgAdapter;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.model.SysMsgModel;
import com.melvetro.huangqiu.widget.RefreshListView;
import com.melvetro.huangqiu.widget.SysMsgPopupWindow;

import java.util.List;

/**
 * 系统消息界面
 * 
 */
public class SysMsgActivity extends Activity {

	/**
	 * 消息广播接收器
	 */
	private SysMessageReceiver receiver = null;
	/**
	 * 消息列表组件
	 */
	private RefreshListView listView = null;
	/**
	 * 消息集合
	 */
	private List<SysMsgModel> messages = null;
	/**
	 * 消息盒子的Adapter
	 */
	private SysMsgAdapter adapter = null;
	/**
	 * 没有消息时展示的界面
	 */
	private RelativeLayout emptyView = null;
	/**
	 * 标题左按钮
	 */
	private RelativeLayout leftButton = null;
	/**
	 * 标题
	 */
	private TextView titleView = null;

	/**
	 * Runs the delayed refresh on the UI thread; onDestroy removes any pending post of
	 * refreshRunnable.
	 */
	private Handler handler = new Handler();
	/**
	 * 刷新时候的要执行的操作
	 */
	private Runnable refreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Relies on messages holding at least one entry; listView, and with it
			// pull-to-refresh, is only made visible when it does.
			List<SysMsgModel> list = ChatDao.getSysMessagesBefore(ChatDao.getLoginAccount(), messages.get(0).getTime());
			if(list != null && list.size() > 0) {
				// Inserting at index 0 keeps the oldest-first order, and selecting row 0 then
				// shows the oldest of the newly loaded items.
				messages.addAll(0, list);
				adapter.setMessages(messages);
				listView.setSelection(0);
			}
			// Called even when nothing older was found, so the refresh state always ends.
			listView.onRefreshComplete();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_msg_layout);
		
		//设置所有的系统消息为已读
		ChatDao.markMessagesRead(ChatDao.getLoginAccount());
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("系统消息");
		
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		emptyView = (RelativeLayout) findViewById(R.id.nochat);
		listView = (RefreshListView) findViewById(R.id.listview);
		listView.setDividerHeight(0);//设置listView每个Item的分割线高度
		listView.setCanLoadMore(false);// 隐藏加载更多
		listView.setCanRefresh(true);// 不隐藏刷新
		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The one-second delay means the query runs after the pull gesture rather than
				// inside onRefresh itself.
				handler.postDelayed(refreshRunnable, 1000);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				SysMsgPopupWindow pop = new SysMsgPopupWindow((SysMsgActivity.this));
				// 设置在x轴方向居中
				int x = (getResources().getDisplayMetrics().widthPixels - pop.getWidth()) / 2;
				// 设置在y轴方向显示在Item中线上方
				int y = (pop.getHeight()) + (view.getHeight() / 2);
				// Both menu actions re-read the whole list from ChatDao, rather than editing
				// messages in place, and only when the delete reports success. The position is one
				// ahead of the messages index, so a long press at position 3 removes
				// messages.get(2).
				pop.setOnMenuListener(new SysMsgPopupWindow.SysMsgPoppupWindowListener() {

					@Override
					public void onDeleteClicked() {
						// 删除消息操作
						boolean result = ChatDao.deleteSysMessage(messages.get(position - 1).getId());
						// 删除所有的用户消息操作
						ChatDao.deleteMessages(ChatDao.getLoginAccount());
						if(result) {
							messages = ChatDao.getSysMessages(ChatDao.getLoginAccount());
							if(adapter != null) {
								adapter.setMessages(messages);
							}
							
							if(messages != null && messages.size() > 0) {
								emptyView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}else {
								emptyView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onDeleteAllClicked() {
						// 删除所有的消息操作
						boolean result = ChatDao.deleteSysMessagesByAccount(ChatDao.getLoginAccount());
						ChatDao.deleteMessages(ChatDao.getLoginAccount());
						if(result) {
							messages = ChatDao.getSysMessages(ChatDao.getLoginAccount());
							if(adapter != null) {
								adapter.setMessages(messages);
							}
							
							if(messages != null && messages.size() > 0) {
								emptyView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}else {
								emptyView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						}
					}
				});
				// showAsDropDown offsets from the item's bottom-left corner, so -y lifts the
				// popup. With a 100 px popup and an 80 px item, y = 140 and the popup's bottom
				// lands 40 px above the item's bottom, on its middle line.
				pop.showAsDropDown(view, x, -y);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		messages = ChatDao.getSysMessages(ChatDao.getLoginAccount());
		adapter = new SysMsgAdapter(this, messages);
		listView.setAdapter(adapter);
		// Selecting the last row scrolls to the newest message at the bottom of the oldest-first
		// list.
		if(adapter.getCount() > 0) {
			listView.setSelection(adapter.getCount() - 1);
		}
		
		if(messages != null && messages.size() > 0) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		
		// Only intents carrying this action reach onReceive, and the registration is paired with
		// unregisterReceiver in onDestroy.
		receiver = new SysMessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 places this receiver early among receivers of an ordered broadcast for
		// this action.
		filter.setPriority(1000);
		filter.addAction("com.melvetro.huangqiu.dawm.receiver.SYSTEM_MESSAGE_RECEIVED_ACTION");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * 系统消息接收器
	 *
	 */
	public class SysMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.melvetro.huangqiu.dawm.receiver.SYSTEM_MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				// When messages are present, only newer rows are fetched and appended, and they
				// are marked read because the screen is showing them. When there are none, the
				// whole list is reloaded, and an adapter is created if one is missing.
				if(messages != null && messages.size() > 0) {
					// adapter.getCount() - 1 picks the newest entry, whose time becomes the lower
					// bound of the query.
					String time = messages.get(adapter.getCount() - 1).getTime();
					List<SysMsgModel> list = ChatDao.getSysMessagesAfter(ChatDao.getLoginAccount(), time);
					if(list != null && list.size() > 0) {
						messages.addAll(list);
						adapter.setMessages(messages);
						//设置所有的系统消息为已读
						ChatDao.markMessagesRead(ChatDao.getLoginAccount());
						listView.setSelection(adapter.getCount() - 1);
					}
				}else {
					messages = ChatDao.getSysMessages(ChatDao.getLoginAccount());
					if(adapter != null) {
						adapter.setMessages(messages);
					}else {
						adapter = new SysMsgAdapter(SysMsgActivity.this, messages);
						listView.setAdapter(adapter);
					}
				}
				
				if(messages != null && messages.size() > 0) {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}else {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the screen and returns false instead of passing the key on to the
			// default handling.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending refresh before teardown keeps refreshRunnable from touching the
		// views of a destroyed activity.
		handler.removeCallbacks(refreshRunnable);
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
}
