/*
 * Lists the pending requests for the logged-in account, read from ChatDao as relations of type
 * "3", and shows an empty view when there are none. A long press opens a popup above the row. Its
 * delete action removes the chat messages with that account and then the relation itself. After a
 * successful delete the list is re-read, handed to the adapter and the visibility updated.
 * onDestroy asks the adapter to cancel its requests.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.FriendRequestAdapter;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.widget.MsgListPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestActivity extends BaseActivity {

	private ListView listView = null;
	private FriendRequestAdapter adapter = null;
	/**
	 * Shared by the adapter and the delete handler; a long-press position indexes straight into
	 * this list.
	 */
	private List<UserModel> requests = null;
	private RelativeLayout emptyView = null;

	private RelativeLayout leftButton = null;
	private TextView titleView = null;

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_request_layout);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("知音请求");

		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				FriendRequestActivity.this.finish();
			}
		});

		// Shown instead of the list when there are no requests; the two views are always toggled
		// together.
		emptyView = (RelativeLayout) findViewById(R.id.request);
		listView = (ListView) findViewById(R.id.requestListView);
		listView.setDividerHeight(0);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					final int position, long arg3) {
				MsgListPopupWindow menu = new MsgListPopupWindow(
						FriendRequestActivity.this,
						R.layout.msg_list_menu_pop_layout);

				int popWidth = menu.getWidth();
				// Centers the popup horizontally when the row starts at the screen's left edge: a
				// 1080 px wide screen and a 600 px popup give an offsetX of 240.
				int offsetX = (getResources().getDisplayMetrics().widthPixels - popWidth) / 2;
				// Passed negated to showAsDropDown, which measures from the row's bottom edge.
				// With a 300 px popup and a 100 px row the popup moves up 350 px, so its bottom
				// sits at the row's middle.
				int offsetY = menu.getHeight() + v.getHeight() / 2;
				menu.setOnMenuListener(new MsgListPopupWindow.MsgListPoppupWindowListener() {
					public void onDeleteClicked() {
						// Messages are deleted first, whatever deleteRelation then returns.
						ChatDao.deleteMessagesBetween(ChatDao.getLoginAccount(), requests.get(position).getAccount());
						// reload data and notify change
						if (ChatDao.deleteRelation(requests.get(position)
								.getId())) {
							requests = ChatDao.getRelationsByType(
									ChatDao.getLoginAccount(), "3");
							adapter.setUsers(requests);
							if (requests != null && requests.size() > 0) {
								listView.setVisibility(View.VISIBLE);
								emptyView.setVisibility(View.GONE);
							} else {
								listView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				menu.showAsDropDown(v, offsetX, -offsetY);
				// Leaves the long click unconsumed; this list has no item-click listener.
				return false;
			}
		});

		requests = new ArrayList<UserModel>();
		// get My requests list
		requests = ChatDao.getRelationsByType(ChatDao.getLoginAccount(), "3");
		adapter = new FriendRequestAdapter(this, requests);
		listView.setAdapter(adapter);

		if (requests != null && requests.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FriendRequestActivity.this.finish();
			// Finishes directly and returns false, so super never sees the back key.
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		if (adapter != null) {
			// Called before super.onDestroy so the adapter's requests are cancelled while the
			// activity is being torn down.
			adapter.cancelRequests();
		}
		super.onDestroy();
	}
}
