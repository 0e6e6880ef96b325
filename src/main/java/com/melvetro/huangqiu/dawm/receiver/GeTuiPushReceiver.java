/*
 * Handles push-service broadcasts. For the payload action it parses a JSON envelope and switches
 * on its "type" string. Each kind of message is stored through ChatDao or by direct SQL on the app
 * database, then in-app broadcasts go out so message lists and chat screens refresh. When
 * notifications are enabled and the message targets the logged-in account, it builds a custom
 * RemoteViews notification and calls updateBadge to vibrate or ring according to that account's
 * setting. A second action stores the push client id in preferences.
 */
package com.melvetro.huangqiu.dawm.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.ActivityMessageActivity;
import com.melvetro.huangqiu.dawm.ChatActivity;
import com.melvetro.huangqiu.dawm.LoginActivity;
import com.melvetro.huangqiu.dawm.OrganizationChatActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.AlertUtil;
import com.melvetro.huangqiu.dawm.util.PrefsManager;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.widget.OneButtonDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiPushReceiver extends  BroadcastReceiver {
	
	/**
	 * Notification id used for every notify call, so each new notification replaces the one
	 * already shown instead of stacking.
	 */
	private final int mode = 1;
	/**
	 * These three are overwritten at the start of each notification build and read only within
	 * that build, so no state carries across broadcasts.
	 */
	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteViews;

	@Override
	public void onReceive(Context context, Intent intent) {
		// getInt returns 0 when "action" is absent, which lands in the default branch and does
		// nothing.
		Bundle bundle = intent.getExtras();
		Log.d("daaiwuming", "onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {
			
			case 10001:
				// 获取透传数据
				byte[] payload = bundle.getByteArray("payload");
				
				if (payload != null) {
					// Decoded with the platform's default charset. The JSON must carry a string
					// "type", or getString throws and the whole payload is dropped.
					String ms = new String(payload);
					
					// Any missing required key inside a branch throws JSONException, caught below,
					// which stops only that branch. Rows already saved and broadcasts already sent
					// remain.
					try {
						JSONObject jsonObj = new JSONObject(ms);
						String type = jsonObj.getString("type");
						
						// Type "0": one-to-one chat message.
						if("0".equals(type)) {
							JSONObject msg = jsonObj.getJSONObject("msg");
							// Returns the stored row id or null. Only a non-null id triggers the
							// refresh broadcasts and the notification below.
							String id = ChatDao.saveImMessage(msg);
							//语音
							if("2".equals(msg.getString("type"))){
								// Message type "2" is voice. The "con" value is handed to the
								// download service as the file name, whether or not the save above
								// returned an id.
								Intent intent1 = new Intent();
								intent1.setAction("com.melvetro.huangqiu.dawm.service.DownLoadVoiceService");
								// setPackage makes the implicit service intent explicit to this
								// app's package, which newer Android versions require for
								// startService.
								intent1.setPackage(context.getPackageName());
								intent1.putExtra("name", msg.getString("con"));
								DawmApplication.getInstance().getApplicationContext().startService(intent1);
							}
							if(id != null) {
								//消息主页刷新
					    		Intent intent1 = new Intent();
					    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
					    		// Most branches here send TAG 1140. Type 001 also sends 1141 and
					    		// type 101 sends 1143, which lets listeners tell them apart.
					    		intent1.putExtra("TAG", 1140);
					    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
					    		//会话刷新
					    		intent = new Intent();
					    		intent.putExtra("id", id);
					    		// Every getString here throws if its key is missing. A chat
					    		// message lacking avatar or name therefore aborts after the list
					    		// refresh but before this broadcast.
					    		intent.putExtra("fromU", msg.getString("sAcc"));
					    		intent.putExtra("toU", msg.getString("rAcc"));
					    		intent.putExtra("content", msg.getString("con"));
					    		intent.putExtra("type", msg.getString("type"));
					    		intent.putExtra("time", msg.getString("time"));
					    		intent.putExtra("avatar",msg.getString("avatar"));
					    		intent.putExtra("name",msg.getString("name"));
					    		intent.setAction("com.melvetro.huangqiu.dawm.receiver.IM_CHAT_RECEIVED_ACTION");
					    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent);
					    		// Notifies only when notifications are on, a user is logged in,
					    		// and the receiver account is that user. Messages for any other
					    		// account are saved silently.
					    		if(ClickUtil.isNotifyEnabled() && ChatDao.hasLoginUser() && ChatDao.getLoginAccount().equals(msg.getString("rAcc"))) {
					    			String con = msg.getString("con");
						    		String type1 = msg.getString("type");
						    		// Voice ("2") and voice-help ("3") messages show a fixed label
						    		// instead of their raw content. For example, type "2" with a
						    		// file name in con shows "[语音]".
						    		if("2".equals(type1)){
						    			con = "[语音]";
						    		}else if("3".equals(type1)){
						    			con = "[语音求助]";
						    		}else{
						    			con = msg.getString("con");
						    		}
									//发出通知
									Context context1 = DawmApplication.getInstance().getApplicationContext();
									notificationManager = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);
									notification = new Notification();
									notification.icon = R.drawable.icon_help_notifity;
									notification.tickerText = con;
									remoteViews = new RemoteViews(context1.getPackageName(), R.layout.help_notifity_layout);
									remoteViews.setImageViewResource(R.id.IconIV, R.drawable.logo);
									remoteViews.setTextViewText(R.id.notificationTitle, "消息");	
									remoteViews.setTextViewText(R.id.notificationConten, con);
									notification.contentView = remoteViews;
									Intent intent2 = new Intent();
									intent2.putExtra("acc", msg.getString("sAcc"));
									intent2.putExtra("name", msg.getString("name"));
									intent2.putExtra("avatar",msg.getString("avatar"));
									intent2.setClass(context1, ChatActivity.class);
									// Request code 0 with FLAG_UPDATE_CURRENT reuses one
									// PendingIntent per target activity and replaces its extras,
									// so tapping opens the chat of the newest sender.
									PendingIntent pendingIntent = PendingIntent.getActivity(context1, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
									notification.contentIntent = pendingIntent;
									// FLAG_AUTO_CANCEL removes the notification once it is tapped.
									notification.flags = Notification.FLAG_AUTO_CANCEL;
									notificationManager.notify(mode, notification);
									// Rings or vibrates according to the receiving account's sound
									// setting.
									updateBadge(msg.getString("rAcc"));
					    		}
							}
							
						}else if("1".equals(type)){
							// Type "1": a system message, saved and then announced to both the
							// message list and the system-message screen.
							JSONObject msg = jsonObj.getJSONObject("msg");
							ChatDao.saveSysMessage(msg);
							//消息主页刷新
				    		Intent intent1 = new Intent();
				    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
				    		intent1.putExtra("TAG", 1140);
				    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
				    		intent1 = new Intent();
				    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.SYSTEM_MESSAGE_RECEIVED_ACTION");
				    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
						}else if("2".equals(type)) {
				    		/**
							 * 添加或更新用户数据
							 */
				    		JSONObject msg = jsonObj.getJSONObject("msg");
				    		// Type "2": a 知音 request. Relation and message rows are written in one
				    		// transaction, so a failure in either leaves neither changed.
				    		SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
				    		db.beginTransaction();
				    		try{
				    			// optString yields "" for missing keys, so these calls never
				    			// throw; absent fields are stored as empty strings.
				    			String myacc = msg.optString("myacc");
								String acc = msg.optString("acc");
								Cursor myCursor = db.rawQuery("select myacc from relation where myacc = ? and account = ? ", new String[] { myacc, acc });
								if(myCursor.moveToNext()){
									// An existing relation is refreshed and marked type '3' unless
									// its type is '0', which this update leaves untouched.
									db.execSQL("update relation set avatar = ?, name = ?, personalized = ?, anonymityavatar = ?, updatetime = ?, type = '3' where myacc = ? and account = ? and type!='0' ",
											new Object[] { msg.optString("avatar"), msg.optString("name"), msg.optString("personalized"), msg.optString("anonymityavatar"), msg.optString("updatetime"), myacc, acc });
								}else{
									// No relation exists yet, so one is inserted with type '3'.
									db.execSQL("insert into relation(myacc, account, name, avatar, sex, personalized, type, updatetime) values(?,?,?,?,?,?,'3',?)",
											new Object[] { msg.optString("myacc"), msg.optString("acc"), msg.optString("name"), msg.optString("avatar"), msg.optString("sex"), msg.optString("personalized"), msg.optString("updatetime") });
								}
								if (myCursor != null) {
									myCursor.close();
								}
								
								//消息表
								Cursor messCursor = db.rawQuery("select unread from message where toU = ? and fromU = ? and type = '2' ", new String[] { myacc, acc });
						    	// Keeps one request row per sender-receiver pair with type '2'. An
						    	// earlier request is overwritten with the new text and time
						    	// instead of gaining a second row.
						    	if(messCursor.moveToNext()) {
						    		db.execSQL("update message set fromavatar = ?, fromname = '知音请求', content = ?, time = ? where toU = ? and fromU = ? and type = '2' ",
						    				new Object[] { msg.optString("avatar"), msg.optString("name") + " 请求加你为知音", msg.optString("time"), myacc, acc });
						    	} else {
						    		// New request rows start with unread '0' and the fixed sender
						    		// name '知音请求'.
						    		db.execSQL("insert into message(fromU, toU, type, fromavatar, fromname, content, unread, time) values(?,?,?,?,'知音请求',?,'0',?)",
						    				new Object[] { acc, myacc, msg.optString("type"), msg.optString("avatar"), (msg.optString("name") + " 请求加你为知音"), msg.optString("time") });
						    	}
								if (messCursor != null) {
									messCursor.close();
								}
				    			// Reached only when every statement succeeded. An exception skips
				    			// it, so endTransaction rolls everything back and the error is
				    			// discarded.
				    			db.setTransactionSuccessful();
				    		} catch(Exception e) {
				    			
				    		} finally {
				    			db.endTransaction();
				    			if(db != null){
				    				db.close();
				    			}
				    		}
				    		//消息主页刷新
				    		Intent intent1 = new Intent();
				    		// Sent whether or not the transaction committed.
				    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
				    		intent1.putExtra("TAG", 1140);
				    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
				    	}else if("3".equals(type)) {
							// Type "3": an organization group message. It follows the same flow as
							// type "0", but is keyed on account and o_id, and reads fields with
							// optString so missing ones become empty.
							JSONObject msg = jsonObj.getJSONObject("msg");
							String id = ChatDao.saveOrganizationMessage(msg);
							if(id != null) {
								//消息主页刷新
					    		Intent intent1 = new Intent();
					    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
					    		intent1.putExtra("TAG", 1140);
					    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
								//会话刷新
					    		String _id = msg.optString("_id");
								String account = msg.optString("account");
								String oid = msg.optString("o_id");
								String o_name = msg.optString("o_name");
								String o_logo = msg.optString("o_logo");
								String content = msg.optString("content");
								String time = msg.optString("time");
								Intent intent2 = new Intent();
								intent2.putExtra("id", id);
								intent2.putExtra("account", account);
								intent2.putExtra("_id", _id);
								intent2.putExtra("oid", oid);
								intent2.putExtra("o_name", o_name);
								intent2.putExtra("o_logo", o_logo);
								intent2.putExtra("content", content);
								intent2.putExtra("time", time);
								// Refreshes the organization chat session first, then sends a
								// separate refresh for the organization detail screen.
								intent2.setAction("com.melvetro.huangqiu.dawm.receiver.OrganizationChatActivity.IM_CHAT_RECEIVED_ACTION");
								DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent2);
								// 组织详情刷新
								Intent intent3 = new Intent();
								intent3.setAction("com.melvetro.huangqiu.dawm.receiver.OrganizationDetailActivity.MESSAGE_RECEIVED_ACTION");
								DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent3);
					    		// Compares the message's account field with the logged-in user.
					    		// The notification title shows the organization name.
					    		if(ClickUtil.isNotifyEnabled() && ChatDao.hasLoginUser() && ChatDao.getLoginAccount().equals(account)) {
									//发出通知
									Context context1 = DawmApplication.getInstance().getApplicationContext();
									notificationManager = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);
									notification = new Notification();
									notification.icon = R.drawable.icon_help_notifity;
									notification.tickerText = content;
									remoteViews = new RemoteViews(context1.getPackageName(), R.layout.help_notifity_layout);
									remoteViews.setImageViewResource(R.id.IconIV, R.drawable.logo);
									remoteViews.setTextViewText(R.id.notificationTitle, o_name);	
									remoteViews.setTextViewText(R.id.notificationConten, content);
									notification.contentView = remoteViews;
									Intent intent4 = new Intent();
									intent4.putExtra("o_id", oid);
									intent4.putExtra("name", o_name);
									intent4.putExtra("logo", o_logo);
									intent4.putExtra("from", false);
									intent4.setClass(context1, OrganizationChatActivity.class);
									PendingIntent pendingIntent = PendingIntent.getActivity(context1, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT);
									notification.contentIntent = pendingIntent;
									notification.flags = Notification.FLAG_AUTO_CANCEL;
									notificationManager.notify(mode, notification);
									updateBadge(account);
								}
							}
						}else if("000".equals(type)) {
							// Type "000": the account was logged in elsewhere. optString never
							// returns null, so the blank check is what rejects a missing acc.
							String acc = jsonObj.optString("acc");
							if(ChatDao.hasLoginUser() && acc != null && !acc.trim().equals("") && ChatDao.getLoginAccount().equals(acc)){
								//清除当前登录用户信息
								ChatDao.clearLoginList();
								// The dialog is built on the application context, so it needs the
								// system-alert window type, set before show, to appear without an
								// activity.
								OneButtonDialog dialog = new OneButtonDialog(DawmApplication.getInstance().getApplicationContext(), R.style.dialog, "提示", "您的账号在别处登录，请注意账号安全", 110);
								// Both cancel paths are disabled, so the button is the only way
								// out.
								dialog.setCancelable(false);
								dialog.setCanceledOnTouchOutside(false);
								dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								dialog.show();
								dialog.setOnButtonClickListener(new OneButtonDialog.ButtonClickListener() {
									@Override
									public void onButtonClicked() {
										Intent intent1 = new Intent();
										intent1.setClass(DawmApplication.getInstance().getApplicationContext(), LoginActivity.class);
										// NEW_TASK is needed to start from a non-activity context.
										// CLEAR_TASK drops the existing back stack so the user
										// lands only on login.
										intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										DawmApplication.getInstance().getApplicationContext().startActivity(intent1);
									}
								});
							}
						}else if("001".equals(type)) {
							// Type "001": a system message tied to a relation. It sends three
							// broadcasts: the message list with TAG 1141, the system-message
							// screen, then the message list again with TAG 1140.
							JSONObject msg = jsonObj.getJSONObject("msg");
							ChatDao.saveSysMessageWithRelation(msg);
							Intent intent1 = new Intent();
							intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
							intent1.putExtra("TAG", 1141);
							DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
							intent1 = new Intent();
							intent1.setAction("com.melvetro.huangqiu.dawm.receiver.SYSTEM_MESSAGE_RECEIVED_ACTION");
							DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
							intent1 = new Intent();
							intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
							intent1.putExtra("TAG", 1140);
							DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
						}else if("002".equals(type)) {
							// Type "002": a reply to the user's help question. acc, time and tid
							// are read with getString, so any missing one throws and nothing is
							// shown.
							String acc = jsonObj.getString("acc");
							if(acc != null && !"".equals(acc) && acc.equals(ChatDao.getLoginAccount())) {
								String time = jsonObj.getString("time");
								// The result is unused; the call only requires tid to be present.
								jsonObj.getString("tid");
								// The formatted time is embedded in the ticker and body text,
								// while the short remind text becomes the title.
								String content = "亲，你于" + DateUtil.formatShortTime(time) + "发布的帮助提问有回复啦，快去看看吧！";
								String remind = "你的帮助提问有回复啦，快去看看吧！";
								// Tab 0 opens AboutMyHelpActivity on its first tab.
								showNotification(content, remind, 0);
								updateBadge(acc);
							}
						}else if("003".equals(type)) {
							// Type "003": the user's reply was accepted. Unlike 002, the system
							// message is stored for acc even when it is not the logged-in account;
							// only the notification depends on that match.
							String acc = jsonObj.getString("acc");
							String time = jsonObj.getString("time");
							jsonObj.getString("tid");
							String content = "亲，你于" + DateUtil.formatShortTime(time) + "参与的回复被采纳啦！示例团队非常感谢你的参与！希望再接再厉哦！";
							String remind = "你的帮助回复被采纳啦，快去看看吧！";
							if(acc != null && !"".equals(acc) && acc.equals(ChatDao.getLoginAccount())) {
								showNotification(content, remind, 1);
								updateBadge(acc);
							}
							// Builds the system-message JSON by hand. ctime, not time, becomes its
							// timestamp, and a missing ctime throws after the notification has
							// already been posted.
							JSONObject msg = new JSONObject();
							msg.put("myacc", acc);
							msg.put("logo", "default.png");
							msg.put("title", "系统消息");
							msg.put("content", content);
							msg.put("time", jsonObj.getString("ctime"));
							ChatDao.saveSysMessage(msg);
							//消息主页刷新
				    		Intent intent1 = new Intent();
				    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
				    		intent1.putExtra("TAG", 1140);
				    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
				    		intent1 = new Intent();
				    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.SYSTEM_MESSAGE_RECEIVED_ACTION");
				    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
						}else if("101".equals(type)) {
							// Type "101": an activity notice, inserted directly with read '1' and
							// no transaction. Insert errors are swallowed and the broadcasts still
							// go out.
							JSONObject msg = jsonObj.getJSONObject("msg");
							SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
				    		try{
				    			db.execSQL("insert into activitymessage(account, logo, title, type, content, time, read) values(?,?,?,?,?,?,'1')",
				    					new Object[] { msg.optString("acc"), msg.optString("logo"), msg.optString("title"), msg.optString("type"), msg.optString("content"), msg.optString("time") });
				    		} catch(Exception e) {
				    			
				    		} finally {
				    			if(db != null){
				    				db.close();
				    			}
				    		}
							Intent intent1 = new Intent();
				    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.ACTIVITY_MESSAGE_RECEIVED_ACTION");
				    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
				    		intent1 = new Intent();
				    		intent1.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
				    		// TAG 1143 alone marks this refresh; no 1140 is sent in this branch.
				    		intent1.putExtra("TAG", 1143);
				    		DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent1);
				    		// getString on acc throws if the key is absent, which ends the branch
				    		// before any notification.
				    		if(ClickUtil.isNotifyEnabled() && ChatDao.hasLoginUser() && ChatDao.getLoginAccount().equals(msg.getString("acc"))) {
								//发出通知
								String content = msg.getString("content");
								Context context1 = DawmApplication.getInstance().getApplicationContext();
								notificationManager = (NotificationManager)context1.getSystemService(Context.NOTIFICATION_SERVICE);
								notification = new Notification();
								notification.icon = R.drawable.icon_help_notifity;
								notification.tickerText = content;
								remoteViews = new RemoteViews(context1.getPackageName(), R.layout.help_notifity_layout);
								remoteViews.setImageViewResource(R.id.IconIV, R.drawable.logo);
								remoteViews.setTextViewText(R.id.notificationTitle, "活动通知");	
								remoteViews.setTextViewText(R.id.notificationConten, content);
								notification.contentView = remoteViews;
								Intent intent2 = new Intent();
								intent2.setClass(context1, ActivityMessageActivity.class);
								// This PendingIntent carries no extras, so the activity opens with
								// nothing preselected.
								PendingIntent activityIntent = PendingIntent.getActivity(context1, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
								notification.contentIntent = activityIntent;
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notificationManager.notify(mode, notification);
								updateBadge(msg.getString("acc"));
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				break;
				
			// Client id delivery: a non-blank id is saved under "ClientId" in preferences,
			// replacing any earlier value.
			case 10002:
				// 获取ClientID(CID)
				String cid = bundle.getString("clientid");
				Log.i("daaiwuming", "=========" + cid);
				if (!cid.trim().equals("")) {
					// 存储cID
					PrefsManager.getInstance(DawmApplication.getInstance().getApplicationContext()).putString("ClientId", cid);
				}
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * Shared by types 002 and 003. content becomes the ticker and body, txt the title, and tab
	 * picks the AboutMyHelpActivity tab: 0 maps to 0, and any other value, such as 1 from type
	 * 003, maps to 1.
	 */
	private void showNotification(String content, String txt, int tab) {
		Context context1 = DawmApplication.getInstance().getApplicationContext();
		notificationManager = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon_help_notifity;
		notification.tickerText = content;
		remoteViews = new RemoteViews(context1.getPackageName(), R.layout.help_notifity_layout);
		remoteViews.setImageViewResource(R.id.IconIV, R.drawable.logo);
		remoteViews.setTextViewText(R.id.notificationTitle, txt);	
		remoteViews.setTextViewText(R.id.notificationConten, content);
		notification.contentView = remoteViews;
		Intent intent = new Intent();
		switch (tab) {
		case 0:
			intent.putExtra("tab", 0);
			break;

		default:
			intent.putExtra("tab", 1);
			break;
		}
		intent.setClass(context1, AboutMyHelpActivity.class);
		// PendingIntent identity ignores extras, so with request code 0 this activity's
		// PendingIntent is reused and FLAG_UPDATE_CURRENT updates only its tab extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(context1, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(mode, notification);
	}
	
	/**
	 * Plays the alert chosen by the account's stored setting: 0 vibrates, 1 rings, 2 rings then
	 * vibrates, 3 does nothing, and any other value vibrates.
	 */
	private static void updateBadge(String acc) {
		int current = ChatDao.getPmSoundStatus(acc);
		
		Context context = DawmApplication.getInstance().getApplicationContext();
		
        switch (current) {
           
            case 0:  //振动

                AlertUtil.vibrate2(context);
                break;

            case 1: //响铃

                AlertUtil.playRing(context);
                break;

            case 2: //全部

                // No break here, so setting 2 falls through into default and vibrates as well.
                AlertUtil.playRing(context);   

            default:

                AlertUtil.vibrate2(context);
                break;

            // Although it sits after default, case 3 is still matched directly, so setting 3 stays
            // silent.
            case 3: //静音
                break;
        }
  
	}
	
}
