/*
 * Shows one organization's chat thread for the logged-in user, built from the local database, and
 * lets the user send text to the server and take in new messages by broadcast. onCreate turns the
 * thread's pending sends into failed ones, clears its unread flags, then builds one row per stored
 * message in the elastic scroll view; pulling to refresh prepends older rows through refreshTask.
 * onClick saves an outgoing message locally first, posts it, appends a row with a spinner and
 * upserts the conversation summary, and the network callback later finds that row by its msgid
 * view to hide the spinner or show the failure icon. The messages list and the rows after the
 * first child are kept in the same order, and a row's time is visible only when more than 120
 * seconds separate it from the message before it.
 */
package com.melvetro.huangqiu.dawm;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.OrganizationMsg;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.widget.CopyDialog;
import com.melvetro.huangqiu.widget.CopyDialog.ButtonClickListener;
import com.melvetro.huangqiu.widget.ElasticScrollView;
import com.melvetro.huangqiu.widget.ElasticScrollView.OnRefreshListener;
import com.melvetro.huangqiu.widget.ElasticScrollView.ScrollListen;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.image.NetworkImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationChatActivity extends BaseActivity implements
		OnClickListener {
	// 发送按钮
	private ImageButton sendButton;
	// 编辑输入框
	private EditText inputEdit;
	/**
	 * Rows currently on screen, top to bottom; index 0 anchors the query for older messages and
	 * the last entry decides whether a new message shows its time.
	 */
	private List<OrganizationMsg> messages = null;
	ElasticScrollView scrollView = null;

	private RelativeLayout titleLeftButton = null;
	private TextView titleView = null;
	private UserModel user = null;
	private String organizationId = "";
	private String organizationName = "";
	private String organizationLogo = null;
	public static boolean enabledFlag = true;
	private LayoutInflater inflater = null;
	private Handler handler = new Handler();
	/**
	 * Runs one second after a pull-to-refresh: it ends the refresh indicator, asks ChatDao for
	 * messages older than the current top one and prepends them. With nothing on screen there is
	 * no id to anchor on, so nothing loads.
	 */
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			scrollView.onRefreshComplete();
			if (messages != null && messages.size() > 0) {
				List<OrganizationMsg> list = ChatDao
						.getOrganizationMessagesBefore(user.getAccount(),
								organizationId, messages.get(0).getId());
				if (list != null && list.size() > 0) {
					// Walks the fetched list from last to first, inserting each at index 0 of
					// messages and at position 1 of the scroll view, so the fetched order ends up
					// above the existing rows and position 0 stays ahead of all message rows.
					for (int i = list.size(); i > 0; i--) {
						// The gap is measured inside the fetched list only: element i-1 against
						// i-2, and the first fetched element (i == 1) always shows its time; e.g.
						// 10:00:00 then 10:01:30 is 90 seconds, so the second hides its time.
						if (i > 1
								&& DateUtil.secondsBetween(
										list.get(i - 2).getTime(),
										list.get(i - 1).getTime()) <= 120) {
							list.get(i - 1).setShowTime(false);
						} else {
							list.get(i - 1).setShowTime(true);
						}
						messages.add(0, list.get(i - 1));
						View child = null;
						// Own rows are picked by type "1", as in onCreate.
						if ("1".equals(list.get(i - 1).getType())) {
							list.get(i - 1).setO_logo(user.getAvater());
							child = createSelfMessageView(list.get(i - 1));
						} else {
							list.get(i - 1).setO_logo(organizationLogo);
							child = createOtherMessageView(list.get(i - 1));
						}
						scrollView.addChild(child, 1);
					}
				}
			}
		}

	};

	private View rightButton = null;
	private ImageView rightButtonChild = null;

	private boolean fromDetail = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organization_chat_layout);
		Intent intent = getIntent();
		organizationId = intent.getStringExtra("o_id");
		organizationName = intent.getStringExtra("name");
		organizationLogo = intent.getStringExtra("logo");
		// "from" defaults to true, in which case the star button on the right stays hidden.
		fromDetail = intent.getBooleanExtra("from", true);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(organizationName);
		titleLeftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OrganizationChatActivity.this.finish();
			}
		});
		sendButton = (ImageButton) findViewById(R.id.btn_chat_send);
		sendButton.setOnClickListener(this);
		inputEdit = (EditText) findViewById(R.id.edit_user_comment);

		scrollView = (ElasticScrollView) findViewById(R.id.scrollview);
		scrollView.setonRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				handler.postDelayed(refreshTask, 1000);
			}
		});
		scrollView.setOnScrollListen(new ScrollListen() {

			@Override
			public void onScroll() {
			}
		});

		rightButton = findViewById(R.id.titleRightButton);
		if (fromDetail) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
		}
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the detail screen needs a logged-in user; otherwise the click does
				// nothing.
				if (ChatDao.hasLoginUser()) {
					Intent intent = new Intent();
					intent.setClass(OrganizationChatActivity.this,
							OrganizationDetailActivity.class);
					intent.putExtra("oid", organizationId);
					startActivity(intent);
				}
			}
		});
		rightButtonChild = (ImageView) findViewById(R.id.titleRightButtonChild);
		rightButtonChild.setImageResource(R.drawable.icon_star);
		inflater = LayoutInflater.from(this);
		// A login user must exist here, since its account is read on the next line and by every
		// later query.
		user = ChatDao.getLoginUser();

		String account = user.getAccount();
		String otherid = organizationId;
		SQLiteDatabase db = null;
		// The three updates run in one transaction; if any throws, setTransactionSuccessful is
		// skipped and endTransaction rolls all of them back.
		try {
			db = DawmApplication.getInstance().getDataManager()
					.getWritableDatabase();
			db.beginTransaction();
			// Rows still at sendFlag '1' never got a reply, so they become '2', which
			// createSelfMessageView draws with the failure icon instead of a spinner.
			db.execSQL("update organizationmessage set sendFlag = '2' where sendFlag = '1' and account = ? and o_id = ? ",
					new Object[] { account, otherid });
			db.execSQL("update organizationmessage set isRead = '0' where account = ? and o_id = ? and isRead = '1' ;",
					new Object[] { account, otherid });
			// The conversation summary for this organization lives in the message table as a type
			// '3' row from the organization to the account; its unread mark is reset here.
			db.execSQL("update message set unread='0' where type = '3' and fromU = ? and toU = ? ",
					new Object[] { otherid, account });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		messages = ChatDao.getOrganizationMessages(user.getAccount(),
				organizationId);
		int size = messages.size();
		// The first row always shows its time; each later one hides it when within 120 seconds of
		// the previous. Example: 12:00:00, 12:01:00, 12:05:00 gives show, hide, show, since the
		// last gap is 240 seconds.
		for (int i = 0; i < size; i++) {
			if (i > 0
					&& DateUtil.secondsBetween(messages.get(i - 1).getTime(),
							messages.get(i).getTime()) <= 120) {
				messages.get(i).setShowTime(false);
			} else {
				messages.get(i).setShowTime(true);
			}
			View v = null;
			// Type "1" rows are the user's own and take the user's avatar; all others take the
			// organization logo passed in the intent.
			if ("1".equals(messages.get(i).getType())) {
				messages.get(i).setO_logo(user.getAvater());
				v = createSelfMessageView(messages.get(i));
			} else {
				messages.get(i).setO_logo(organizationLogo);
				v = createOtherMessageView(messages.get(i));
			}
			scrollView.addChild(v);
		}

		receiver = new ChatReceiver();
		IntentFilter filter = new IntentFilter();
		// From API 33 the not-exported flag limits the receiver to broadcasts from this app; the
		// priority only matters for ordered broadcasts.
		filter.setPriority(1000);
		filter.addAction("com.melvetro.huangqiu.dawm.receiver.OrganizationChatActivity.IM_CHAT_RECEIVED_ACTION");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// A root view more than 100 pixels taller than the activity's content is
						// taken as the soft keyboard being open, and the list is scrolled down so
						// the latest message stays visible above it; this runs on every layout
						// pass while that holds.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();

						if (heightDiff > 100) {

							scrollToBottom();
						}
					}
				});
		scrollToBottom();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_chat_send:
			String content = inputEdit.getText().toString().trim();
			// Input that is blank after trimming is cleared and nothing is saved or sent.
			if (content.equals("")) {
				inputEdit.setText("");
				return;
			}
			// single quotes are swapped for a closing quotation mark
			content = content.replaceAll("'", "\u201D");
			JSONObject params = new JSONObject();
			try {
				params.put("account", user.getAccount());
				params.put("o_id", organizationId);
				params.put("content", content);
				// The message is stored locally before any network call; a null id means the save
				// failed, so nothing is sent, no row is added and the input is kept.
				String msgId = ChatDao.saveOrganizationMessageSending(params);
				if (msgId != null) {
					params.put("id", msgId);
					// The body carries account, o_id, content and the local id; the reply echoes
					// that id back, which is how the callback finds the matching row.
					JsonObjectRequest request = new JsonObjectRequest(
							"http://203.0.113.10/BaseServer/client/organizationMsg.do", params,
							new Listener() {

								@Override
								public void onCancel() {
								}

								@Override
								public void onSuccess(Object o) {
									JSONObject response = (JSONObject) o;
									try {
										// "res" equal to "0" stores the server's time for the
										// message and hides both spinner and failure icon; any
										// other value marks the message failed and shows the icon.
										// When the ChatDao update reports false the row is left as
										// it is.
										if ("0".equals(response
												.getString("res"))) {
											String mid = response
													.getString("id");
											boolean done = ChatDao
													.updateOrganizationMessageTime(
															mid,
															response.getString("time"));
											if (done) {
												LinearLayout layout = (LinearLayout) scrollView
														.getChildAt(0);
												int len = layout
														.getChildCount();
												// Starts at child 1, skipping the first child of the
												// scroll view's layout, and compares each row's
												// msgid text with the echoed id.
												for (int i = 1; i < len; i++) {
													View child = layout
															.getChildAt(i);
													TextView msgid = (TextView) child
															.findViewById(R.id.msgid);
													if (msgid.getText()
															.toString()
															.equals(mid)) {
														child.findViewById(
																R.id.sending)
																.setVisibility(
																		View.GONE);
														ImageView sendFail = (ImageView) child
																.findViewById(R.id.sendFail);
														sendFail.setVisibility(View.GONE);
													}
												}
											}
										} else {
											String mid = response
													.getString("id");
											boolean done = ChatDao
													.markOrganizationMessageFailed(mid);
											if (done) {
												LinearLayout layout = (LinearLayout) scrollView
														.getChildAt(0);
												int len = layout
														.getChildCount();
												for (int i = 1; i < len; i++) {
													View child = layout
															.getChildAt(i);
													TextView msgid = (TextView) child
															.findViewById(R.id.msgid);
													if (msgid.getText()
															.toString()
															.equals(mid)) {
														child.findViewById(
																R.id.sending)
																.setVisibility(
																		View.GONE);
														ImageView sendFail = (ImageView) child
																.findViewById(R.id.sendFail);
														sendFail.setVisibility(View.VISIBLE);
													}
												}
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					// A 10 second timeout with no retries, so one failed attempt goes straight to
					// the error path.
					request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
					request.addHeader("Accept-Charset", "UTF-8");
					// onDestroy passes this same tag to requestQueue.a.
					request.setTag("SEND_IM_MSG");
					requestQueue.add(request);
					// The time is the local clock, set after the request is queued; it is used for
					// the row and the summary, while the stored message later takes the server's
					// time on success.
					params.put("time", DateUtil.now());
					OrganizationMsg msg = new OrganizationMsg();
					msg.setId(params.optString("id"));
					msg.setAccount(params.optString("account"));
					msg.setO_logo(user.getAvater());
					msg.setContent(params.optString("content"));
					msg.setType("1");
					msg.setTime(params.optString("time"));
					msg.setO_id(params.optString("o_id"));
					msg.setSendFlag("1");
					// Same 120-second rule as onCreate: the first message in an empty thread
					// always shows its time, otherwise only when more than 120 seconds after the
					// last one.
					if (messages.size() == 0) {
						msg.setShowTime(true);
					} else {
						if (DateUtil.secondsBetween(
								messages.get(messages.size() - 1).getTime(),
								msg.getTime()) > 120) {
							msg.setShowTime(true);
						} else {
							msg.setShowTime(false);
						}
					}
					messages.add(msg);
					View child = createSelfMessageView(msg);
					scrollView.addChild(child);
					scrollToBottom();

					// Name and avatar are only needed if the summary row has to be inserted.
					params.put("name", organizationName);
					params.put("avatar", organizationLogo);
					// The summary is keyed from the organization to the user even for an outgoing
					// message, matching the query in onCreate.
					String to = params.optString("account");
					String from = params.optString("o_id");
					SQLiteDatabase db = null;
					Cursor cursor = null;
					// Upsert of the conversation summary: an existing type '3' row gets the latest
					// content and time with unread '0', otherwise a new row is inserted with the
					// organization's name and logo.
					try {
						db = DawmApplication.getInstance().getDataManager()
								.getWritableDatabase();
						db.beginTransaction();
						cursor = db
								.rawQuery(
										"select unread from message where toU = ? and fromU = ? and type = '3' ",
										new String[] { to, from });
						if (cursor.moveToNext()) {
							db.execSQL("update message set content = ?, time = ?, unread = '0' where toU = ? and fromU = ? and type = '3' ",
									new Object[] { params.optString("content"),
											params.optString("time"), to, from });
						} else {
							String savedContent = params.optString("content");
							db.execSQL("insert into message(fromU, toU, type, fromavatar, fromname, content, unread, time) values(?,?,'3',?,?,?,'0',?)",
									new Object[] { from, to,
											params.optString("avatar"),
											params.optString("name"),
											savedContent,
											params.optString("time") });
						}
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
						if (cursor != null) {
							cursor.close();
						}
					}
					// The input is cleared only after the local save succeeded.
					inputEdit.setText("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen and reports the key as not consumed.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops a pending refresh, the broadcast receiver and any send still in flight by its tag,
		// then stops the queue. A send that never reaches onSuccess keeps sendFlag '1' in the
		// database, which the next onCreate turns into '2'.
		handler.removeCallbacks(refreshTask);
		unregisterReceiver(receiver);
		requestQueue.cancelAll("SEND_IM_MSG");
		requestQueue.stop();
		super.onDestroy();
	}

	/**
	 * Receives incoming messages for the open thread and appends them as type "0" rows with
	 * sendFlag "0", using the same 120-second time rule as sending.
	 */
	public class ChatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melvetro.huangqiu.dawm.receiver.OrganizationChatActivity.IM_CHAT_RECEIVED_ACTION"
					.equals(action)) {
				// This runs for every broadcast with this action, before the check that it belongs
				// to this organization and account.
				ChatDao.markConversationRead(user.getAccount(), organizationId);
				JSONObject object;
				try {
					// Only messages addressed to this organization and this account are shown;
					// others are ignored after the read mark above.
					if (intent.getStringExtra("oid").equals(organizationId)
							&& intent.getStringExtra("account").equals(
									user.getAccount())) {
						object = new JSONObject();
						object.put("id", intent.getStringExtra("id"));
						object.put("account", intent.getStringExtra("account"));
						object.put("_id", intent.getStringExtra("_id"));
						object.put("oid", intent.getStringExtra("oid"));
						object.put("o_name", intent.getStringExtra("o_name"));
						object.put("o_logo", intent.getStringExtra("o_logo"));
						object.put("content", intent.getStringExtra("content"));
						object.put("time", intent.getStringExtra("time"));

						OrganizationMsg msg = new OrganizationMsg();
						msg.setId(object.optString("id"));
						msg.set_id(object.optString("_id"));
						msg.setO_id(object.optString("oid"));
						msg.setO_name(object.optString("o_name"));
						msg.setO_logo(object.optString("o_logo"));
						msg.setContent(object.optString("content"));
						msg.setType("0");
						msg.setTime(object.optString("time"));
						msg.setAccount(object.optString("account"));
						msg.setSendFlag("0");
						if (messages.size() == 0) {
							msg.setShowTime(true);
						} else {
							if (DateUtil.secondsBetween(messages
									.get(messages.size() - 1).getTime(), msg
									.getTime()) > 120) {
								msg.setShowTime(true);
							} else {
								msg.setShowTime(false);
							}
						}
						messages.add(msg);
						View child = createOtherMessageView(msg);
						scrollView.addChild(child);
						scrollToBottom();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private ChatReceiver receiver = null;

	/**
	 * Builds a row for the user's own message. The msgid view holds the message id that the send
	 * callback searches for; a hidden time uses INVISIBLE, so the row keeps its height.
	 */
	private View createSelfMessageView(OrganizationMsg msg) {
		if (inflater == null) {
			inflater = LayoutInflater.from(OrganizationChatActivity.this);
		}
		View child = inflater.inflate(
				R.layout.chat_me_talk_organization_layout, null);
		child.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OrganizationChatActivity.this.hideKeyboard2();
			}
		});
		NetworkImageView avatar = (NetworkImageView) child
				.findViewById(R.id.avatar);
		TextView content = (TextView) child.findViewById(R.id.content);
		TextView time = (TextView) child.findViewById(R.id.time);
		TextView msgId = (TextView) child.findViewById(R.id.msgid);
		ProgressBar sending = (ProgressBar) child.findViewById(R.id.sending);
		ImageView sendFail = (ImageView) child.findViewById(R.id.sendFail);
		msgId.setText(msg.getId());
		time.setText(DateUtil.formatShortTime(msg.getTime()));
		if (msg.isShowTime()) {
			time.setVisibility(View.VISIBLE);
		} else {
			time.setVisibility(View.INVISIBLE);
		}
		avatar.setDefaultImageResId(R.drawable.default_avatar);
		// The avatar URL is built from o_logo, which callers set to the user's avatar for own
		// rows.
		avatar.setImageUrl("http://images.example/ResourceServer/picture/images/"
				+ msg.getO_logo(),
				imageLoader);
		content.setText(msg.getContent());
		child.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CopyDialog dialog = new CopyDialog(OrganizationChatActivity.this);
				dialog.setOnDialogListner(new ButtonClickListener() {

					@Override
					public void onCopyClicked() {
						// A second tap in quick succession is ignored, so the clipboard is written
						// once.
						if (ClickUtil.isFastDoubleClick()) {
							return;
						}
						ClipboardManager cmb = (ClipboardManager) OrganizationChatActivity.this
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(msg.getContent());
					}
				});
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return true;
			}
		});
		// sendFlag '2' shows the failure icon, '1' the spinner, and any other value neither.
		if ("2".equals(msg.getSendFlag())) {
			sending.setVisibility(View.GONE);
			sendFail.setVisibility(View.VISIBLE);
		} else if ("1".equals(msg.getSendFlag())) {
			sending.setVisibility(View.VISIBLE);
			sendFail.setVisibility(View.GONE);
		} else {
			sending.setVisibility(View.GONE);
			sendFail.setVisibility(View.GONE);
		}
		return child;
	}

	/**
	 * Builds a row for a message from the organization: same id, time, avatar and copy handling as
	 * own rows, but with no send-status views.
	 */
	private View createOtherMessageView(OrganizationMsg msg) {
		if (inflater == null) {
			inflater = LayoutInflater.from(OrganizationChatActivity.this);
		}
		View child = inflater.inflate(R.layout.chat_organization_talk_layout,
				null);
		child.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OrganizationChatActivity.this.hideKeyboard2();
			}
		});
		NetworkImageView avatar = (NetworkImageView) child
				.findViewById(R.id.avatar);
		TextView content = (TextView) child.findViewById(R.id.content);
		TextView time = (TextView) child.findViewById(R.id.time);
		TextView msgId = (TextView) child.findViewById(R.id.msgid);
		msgId.setText(msg.getId());
		time.setText(DateUtil.formatShortTime(msg.getTime()));
		if (msg.isShowTime()) {
			time.setVisibility(View.VISIBLE);
		} else {
			time.setVisibility(View.INVISIBLE);
		}
		avatar.setDefaultImageResId(R.drawable.default_avatar);
		avatar.setImageUrl("http://images.example/ResourceServer/picture/images/"
				+ msg.getO_logo(),
				imageLoader);
		content.setText(msg.getContent());
		child.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CopyDialog dialog = new CopyDialog(OrganizationChatActivity.this);
				dialog.setOnDialogListner(new ButtonClickListener() {

					@Override
					public void onCopyClicked() {
						if (ClickUtil.isFastDoubleClick()) {
							return;
						}
						ClipboardManager cmb = (ClipboardManager) OrganizationChatActivity.this
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(msg.getContent());
					}
				});
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return true;
			}
		});
		return child;
	}

	/**
	 * The 200 ms delay lets rows just added be laid out before fullScroll measures the content, so
	 * the scroll reaches the real bottom.
	 */
	final void scrollToBottom() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}, 200);
	}

	/**
	 * Hides the soft keyboard using the input field's window token; tapping any message row calls
	 * this.
	 */
	public final void hideKeyboard2() {
		InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputmanger.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
	}
}
