/*
 * Static helpers over the app's local SQLite tables: the logged-in user (loginlist), per-owner
 * contacts (relation), conversation summary rows (message), system notices (sysmessage), chat
 * messages (immessage), organization messages (organizationmessage) and a per-account sound
 * setting (pmsound). Each call gets a database from DawmApplication's data manager and closes it
 * when done, so no cursor or handle is kept between calls. Saving an incoming item writes its own
 * row, then bumps or creates the matching message summary row. That row is keyed by toU, fromU and
 * type: '0' for chat, '1' for system, '3' for organization. Multi-table writes share one
 * transaction.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.ImMsgModel;
import com.melvetro.huangqiu.dawm.model.MessageListModel;
import com.melvetro.huangqiu.dawm.model.OrganizationMsg;
import com.melvetro.huangqiu.dawm.model.Relation;
import com.melvetro.huangqiu.dawm.model.SysMsgModel;
import com.melvetro.huangqiu.dawm.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地数据库（登录用户、关系、消息、提示音）的读写
 */
public final class ChatDao {

	/**
	 * 清空本地登录用户
	 * */
	public static void clearLoginList() {
		// Removes every row from loginlist, so hasLoginUser then returns false and the getLogin*
		// readers fall back to their empty results. The delete runs before the close, and an SQL
		// failure propagates to the caller.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.execSQL("delete from loginlist");
		if (db != null) {
			db.close();
		}
	}

	/**
	 * 保存登录用户数据
	 */
	public static void saveLoginUser(JSONObject userInfo) {
		// Appends one loginlist row from the JSON keys acc, name, sex, avatar, personalized and
		// updatetime. optString yields an empty string for a missing key, so a partial object
		// still inserts. Existing rows are kept, unlike in syncLoginAndRelations, and the readers
		// below use only the first row the cursor returns. Failures are printed and swallowed.
		SQLiteDatabase db = null;
		db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		try {
			db.execSQL("insert into loginlist"
					+ "(account, name, sex, avatar, personalized, time) values(?,?,?,?,?,?)",
					new Object[] { userInfo.optString("acc"),
							userInfo.optString("name"),
							userInfo.optString("sex"),
							userInfo.optString("avatar"),
							userInfo.optString("personalized"),
							userInfo.optString("updatetime") });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 同步登录用户及好友关系信息
	 */
	public static void syncLoginAndRelations(JSONObject jsonDate) {
		// Applies a server sync in one transaction: it replaces the login row from 'user', inserts
		// each 'fadd' entry as a relation of type '0', rewrites each 'fupdate' entry and sets type
		// '1' on each 'fdelete' entry still at '0'. getJSONObject and getJSONArray throw
		// JSONException when a key is missing. setTransactionSuccessful is then skipped, so
		// endTransaction rolls back everything, the loginlist delete included. Other exceptions
		// such as SQLException are not caught here, but the finally block still rolls back and
		// closes.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			// 更新登录用户
			db.execSQL("delete from loginlist");
			JSONObject userInfo = jsonDate.getJSONObject("user");
			String accU = userInfo.optString("acc");
			String nameU = userInfo.optString("name");
			String sexU = userInfo.optString("sex");
			String avatarU = userInfo.optString("avatar");
			String perU = userInfo.optString("personalized");
			String updatetimeU = userInfo.optString("updatetime");
			db.execSQL("insert into loginlist"
					+ "(account, name, sex, avatar, personalized, time) values(?,?,?,?,?,?)",
					new Object[] { accU, nameU, sexU, avatarU, perU,
							updatetimeU });
			// 插入新增好友
			String sqlS = "insert into relation"
					+ "(myacc, account, name, sex, avatar, personalized, anonymityavatar, type, updatetime) values(?,?,?,?,?,?,?,'0',?)";
			// An empty 'fadd' array just runs the loop zero times. Entries are inserted without
			// checking for an existing row with the same myacc and account.
			JSONArray addJary = jsonDate.getJSONArray("fadd");
			int addCount = addJary.length();
			for (int i = 0; i < addCount; i++) {
				JSONObject newJobj = addJary.getJSONObject(i);
				db.execSQL(sqlS, new Object[] { newJobj.optString("myacc"),
						newJobj.optString("acc"),
						newJobj.optString("name"),
						newJobj.optString("sex"),
						newJobj.optString("avatar"),
						newJobj.optString("personalized"),
						newJobj.optString("anonymityavatar"),
						newJobj.optString("updatetime") });
			}
			// 更新好友
			JSONArray updateJary = jsonDate.getJSONArray("fupdate");
			int updateCount = updateJary.length();
			for (int i = 0; i < updateCount; i++) {
				JSONObject newJobj = updateJary.getJSONObject(i);
				String accN = newJobj.optString("acc");
				String nameN = newJobj.optString("name");
				String sexN = newJobj.optString("sex");
				String avatarN = newJobj.optString("avatar");
				String personalizedN = newJobj.optString("personalized");
				String anonymityavatiarN = newJobj
						.optString("anonymityavatar");
				String updatetimeN = newJobj.optString("updatetime");
				// The where clause matches on account alone, so the row for this account under
				// every myacc is rewritten, and type is forced back to '0'.
				String sql = "update relation set name=?, sex=?, avatar=?, personalized=?, anonymityavatar=?, type='0', updatetime=? where account = ?";
				db.execSQL(sql, new Object[] { nameN, sexN, avatarN,
						personalizedN, anonymityavatiarN, updatetimeN, accN });
			}
			// 删除好友
			JSONArray deleteJary = jsonDate.getJSONArray("fdelete");
			int deleteCount = deleteJary.length();
			for (int i = 0; i < deleteCount; i++) {
				JSONObject deJobj = deleteJary.getJSONObject(i);
				String acctD = deJobj.optString("acc");
				// Only rows still of type '0' change, so a relation already at another type keeps
				// it. Like the update above, this matches on account regardless of myacc.
				String sql = "update relation set type = '1' where account=? and type = '0'";
				db.execSQL(sql, new Object[] { acctD });
			}
			// 上面事务中的命令全部执行后，没有中断事务，事务就会成功的提交。
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; after any exception it
			// rolls back instead.
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 判断是否有用户登陆过
	 */
	public static boolean hasLoginUser() {
		// Returns true when loginlist has at least one row. A query failure, such as a missing
		// table, is reported as false rather than thrown.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		boolean hasLoginUser = false;
		try {
			Cursor c = db.rawQuery("select * from loginlist", null);
			if (c.moveToNext()) {
				hasLoginUser = true;
			}
			c.close();
		} catch (Exception e) {
			hasLoginUser = false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return hasLoginUser;
	}

	/**
	 * 获取登录用户的头像
	 */
	public static String getLoginAvatar() {
		// Reads avatar from the first loginlist row and returns an empty string when the table is
		// empty. Query errors are not caught here and reach the caller.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		String name = "";
		Cursor cursor = db.rawQuery("select avatar from loginlist", null);
		if (cursor.moveToNext()) {
			name = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}

		return name;
	}

	/**
	 * 获取登录的用户，没有时返回null
	 */
	public static UserModel getLoginUser() {
		// Builds a UserModel from the first loginlist row. Columns are read by position in the
		// order of the select list, so changing that list means changing the indexes below.
		// Returns null both when the table is empty and when the query throws, because the empty
		// catch leaves user unset.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		UserModel user = null;
		try {
			c = db.rawQuery(
					"select id, account, name, sex, avatar, personalized, time from loginlist",
					null);
			if (c.moveToNext()) {
				UserModel loginUser = new UserModel();
				loginUser.setId(c.getString(0));
				loginUser.setAccount(c.getString(1));
				loginUser.setName(c.getString(2));
				loginUser.setSex(c.getString(3));
				loginUser.setAvater(c.getString(4));
				loginUser.setPersonalized(c.getString(5));
				loginUser.setUpdateTime(c.getString(6));
				user = loginUser;
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null)
				db.close();
		}
		return user;
	}

	/**
	 * 获取登录用户的昵称
	 */
	public static String getLoginName() {

		// Same pattern as getLoginAvatar for the name column: the first row's value, or an empty
		// string when there is none.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		String name = "";
		Cursor cursor = db.rawQuery("select name from loginlist", null);
		if (cursor.moveToNext()) {
			name = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
		return name;
	}

	/**
	 * 获取登录用户的性别
	 */
	public static String getLoginSex() {
		// Same pattern again for sex: the first row's value or an empty string, with query errors
		// passed on to the caller.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		String sex = "";
		Cursor cursor = db.rawQuery("select sex from loginlist", null);
		if (cursor.moveToNext()) {
			sex = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
		return sex;
	}

	/**
	 * 获取登录用户的账号
	 */
	public static String getLoginAccount() {
		// Unlike the name and sex readers, this one catches failures. The caller gets an empty
		// string both when there is no login row and when the query fails, and cannot tell the two
		// apart.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		String acc = "";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select account from loginlist", null);
			if (cursor.moveToNext()) {
				acc = cursor.getString(0);
			}
		} catch (Exception e) {
			acc = "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return acc;
	}
	
	/**
	 * 获取登录用户的头像文件名称
	 */
	public static String getLoginAvatarFileName() {
		// Returns the part of the stored avatar path after the last slash. For example
		// 'upload/avatar/123.jpg' gives '123.jpg', and a value with no slash is returned whole. A
		// null or blank avatar, or a missing login row, gives an empty string.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		String fileName = "";
		Cursor cursor = db.rawQuery("select avatar from loginlist", null);
		if (cursor.moveToNext()) {
			String avatar = cursor.getString(0);
			if (avatar != null && !avatar.trim().equals("")) {
				// String.split drops trailing empty pieces, so 'dir/sub/' splits into 'dir' and
				// 'sub' and yields 'sub'.
				String[] avas = avatar.split("/");
				if (avas != null) {
					fileName = avas[avas.length - 1];
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
		return fileName;
	}

	/**
	 * Runs the given text as one statement on the writable database with no bound arguments. Any
	 * exception is discarded, so the caller gets no sign of failure.
	 */
	public static void execSql(String sql) {
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		try {
			db.execSQL(sql);
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 获取某类关系的账号及更新时间
	 */
	public static JSONArray getRelationAccounts(String myAcc, int type) {
		// Returns a JSON array with one {acc, updatetime} object per relation row owned by myAcc
		// with the given type, in the order SQLite returns them. The int type is bound as its
		// decimal string, so 0 matches the text '0' that the other methods store. No match gives
		// an empty array, never null.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		JSONArray jsA = new JSONArray();
		JSONObject jsO = new JSONObject();
		Cursor cursor = db.rawQuery(
				"select account,updatetime from relation where type = ? and myacc = ?;",
				new String[] { String.valueOf(type), String.valueOf(myAcc) });
		try {

			while (cursor.moveToNext()) {
				jsO = new JSONObject();
				jsO.put("acc", cursor.getString(0));
				jsO.put("updatetime", cursor.getString(1));
				jsA.put(jsO);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return jsA;
	}

	/**
	 * 插入关系到数据库
	 */
	public static void insertRelations(JSONArray jsonArray, int type) {
		// Inserts one relation row per array element and stores the given type as text. myacc
		// comes from each element rather than from a parameter. Rows are added even when one with
		// the same myacc and account exists. A JSONException from a non-object element rolls back
		// the whole batch; other exceptions propagate after the rollback.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		int addCount = jsonArray.length();
		try {
			String sql = "insert into relation"
					+ "(myacc, account, name, sex, avatar, personalized, anonymityavatar, type, updatetime) values(?,?,?,?,?,?,?,?,?)";
			for (int i = 0; i < addCount; i++) {
				JSONObject newJobj = jsonArray.getJSONObject(i);
				db.execSQL(sql, new Object[] { newJobj.optString("myacc"),
						newJobj.optString("acc"),
						newJobj.optString("name"),
						newJobj.optString("sex"),
						newJobj.optString("avatar"),
						newJobj.optString("personalized"),
						newJobj.optString("anonymityavatar"),
						String.valueOf(type),
						newJobj.optString("updatetime") });
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 更新关系到本地
	 */
	public static void updateRelations(JSONArray jsonArray, int type) {
		// Rewrites the profile fields and type of each listed account in one transaction. As in
		// syncLoginAndRelations, rows are matched by account alone, so every owner's row for that
		// account changes. An account with no row is skipped silently, because the UPDATE matches
		// nothing.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		int updateCount = jsonArray.length();
		try {
			for (int i = 0; i < updateCount; i++) {
				JSONObject newJobj = jsonArray.getJSONObject(i);
				String accN = newJobj.optString("acc");
				String nameN = newJobj.optString("name");
				String sexN = newJobj.optString("sex");
				String avatarN = newJobj.optString("avatar");
				String personalizedN = newJobj.optString("personalized");
				String anonymityavatiarN = newJobj
						.optString("anonymityavatar");
				String updatetimeN = newJobj.optString("updatetime");
				String sql = "update relation set name=?, sex=?, avatar=?, personalized=?, anonymityavatar=?, type=?, updatetime=? where account = ?";
				db.execSQL(sql, new Object[] { nameN, sexN, avatarN,
						personalizedN, anonymityavatiarN,
						String.valueOf(type), updatetimeN, accN });
			}
			// 上面事务中的命令全部执行后，没有中断事务，事务就会成功的提交。
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 在本地把关系类型变为已经删除
	 */
	public static void markRelationsRemoved(JSONArray jsonArray, int type) {
		// Sets type '1' on each listed account whose current type equals the given one. For
		// example, type 0 changes the rows still at '0' to '1' and leaves rows at any other type
		// alone. All updates commit together, or none do on a JSONException.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		int deleteCount = jsonArray.length();
		try {

			// 进行关系类型更改为已删除
			for (int i = 0; i < deleteCount; i++) {
				JSONObject deJobj = jsonArray.getJSONObject(i);
				String acctD = deJobj.optString("acc");
				String sql = "update relation set type = '1' where account=? and type = ?";
				db.execSQL(sql, new Object[] { acctD, String.valueOf(type) });
			}
			// 上面事务中的命令全部执行后，没有中断事务，事务就会成功的提交。
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * 在本地把某个关系类型变为已经删除
	 */
	public static boolean markRelationRemoved(String myAcc, String account,
			String type) {
		// Single-row form keyed by owner, account and current type. True only means the statement
		// raised no exception, so a key that matches nothing still returns true. String.valueOf
		// turns a null argument into the text 'null', which then matches nothing.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		// 进行关系类型更改为已删除
		String sql = "update relation set type = '1' where myacc = ? and account = ? and type = ? ";
		try {
			db.execSQL(sql, new Object[] { String.valueOf(myAcc),
					String.valueOf(account), String.valueOf(type) });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 保存系统消息，并更新消息表中的系统消息条目
	 */
	public static void saveSysMessage(JSONObject jsonMsge) {
		// Stores a system notice with isread '0' and keeps the owner's type '1' summary row
		// current, all in one transaction. If the summary row exists, its unread is read,
		// incremented and written back with the latest logo, title, content and time; otherwise a
		// row is created with unread '1'. For example, a stored unread of '4' becomes '5'. A null
		// or non-numeric unread makes parseInt throw, which also rolls back the notice insert.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			// 1,保存系统消息
			String sql = "insert into sysmessage"
					+ "(account, logo, title, content, isread, time) values(?,?,?,?,'0',?)";
			db.execSQL(sql, new Object[] { jsonMsge.optString("myacc"),
					jsonMsge.optString("logo"),
					jsonMsge.optString("title"),
					jsonMsge.optString("content"),
					jsonMsge.optString("time") });

			// 2，保存到消息表
			String toacc = jsonMsge.optString("myacc");
			String mysql = "select unread from message where toU = ? and type = '1' ";
			// Only the first matching summary row is read for the count, but the update below
			// changes every type '1' row for this account.
			Cursor cursor = db.rawQuery(mysql, new String[] { toacc });
			if (cursor.moveToNext()) {
				int tempUnread = Integer.parseInt(cursor.getString(0)) + 1;
				db.execSQL("update message set fromavatar = ?, fromname = ?, content = ?, unread = ?, time = ? where toU = ? and type = '1' ",
						new Object[] { jsonMsge.optString("logo"),
								jsonMsge.optString("title"),
								jsonMsge.optString("content"),
								String.valueOf(tempUnread),
								jsonMsge.optString("time"), toacc });
			} else {
				db.execSQL("insert into message"
						+ "(toU, type, fromavatar, fromname, content, unread, time) values(?,'1',?,?,?,'1',?)",
						new Object[] { toacc, jsonMsge.optString("logo"),
								jsonMsge.optString("title"),
								jsonMsge.optString("content"),
								jsonMsge.optString("time") });
			}

			if (cursor != null) {
				cursor.close();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 标记系统消息已读
	 */
	public static void markMessagesRead(String toU) {
		// Resets unread to '0' on the owner's system-notice summary row only; the sysmessage rows
		// keep their own isread value. Errors are swallowed and leave the row unchanged after the
		// rollback.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "update message set unread='0' where toU = ? and type = '1' ";
			db.execSQL(sql, new Object[] { String.valueOf(toU) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 删除消息表中的系统消息条目
	 */
	public static void deleteMessages(String account) {
		// Removes only the type '1' summary row for this account. The notices stay in sysmessage
		// and getSysMessages can still return them.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "delete from message where toU = ? and type = '1' ";
			db.execSQL(sql, new Object[] { String.valueOf(account) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 获取最近的10条系统消息，按时间升序
	 */
	public static List<SysMsgModel> getSysMessages(String account) {
		// Selects the ten notices with the greatest time and inserts each one at index 0, so the
		// list runs oldest to newest within those ten. For example, with notices at times t1 to
		// t12 the result is t3 through t12 in that order. An error leaves whatever rows were added
		// before it.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<SysMsgModel> sysMsgList = new ArrayList<SysMsgModel>();
		String sql = "select logo, title, content, time, id from sysmessage"
				+ " where account = ?  order by time desc limit 0,10";
		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(account) });
			while (c.moveToNext()) {
				SysMsgModel sys = new SysMsgModel();
				sys.setAvatar(c.getString(0));
				sys.setTitle(c.getString(1));
				sys.setContent(c.getString(2));
				sys.setTime(c.getString(3));
				sys.setId(c.getString(4));
				sysMsgList.add(0, sys);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return sysMsgList;
	}

	/**
	 * 获取某个时间之前的系统消息
	 */
	public static List<SysMsgModel> getSysMessagesBefore(String account,
			String time) {
		// Pages back through notices: up to 15 rows strictly older than time, reversed into
		// ascending order like getSysMessages. Passing the time of the oldest item shown returns
		// the page before it, and '<' excludes that item itself.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<SysMsgModel> sysMsgList = new ArrayList<SysMsgModel>();
		String sql = "select logo, title, content, time, id from sysmessage"
				+ " where time < ? and account = ? order by time desc limit 0,15";
		try {
			c = db.rawQuery(sql,
					new String[] { time, String.valueOf(account) });
			while (c.moveToNext()) {
				SysMsgModel sys = new SysMsgModel();
				sys.setAvatar(c.getString(0));
				sys.setTitle(c.getString(1));
				sys.setContent(c.getString(2));
				sys.setTime(c.getString(3));
				sys.setId(c.getString(4));
				sysMsgList.add(0, sys);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return sysMsgList;
	}

	/**
	 * 获取某个时间之后的系统消息
	 */
	public static List<SysMsgModel> getSysMessagesAfter(String account,
			String time) {
		// Returns every notice newer than time, with no limit. The query already sorts them in
		// ascending order, so items are appended rather than inserted at the front.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<SysMsgModel> sysMsgList = new ArrayList<SysMsgModel>();
		String sql = "select logo, title, content, time, id from sysmessage"
				+ " where time > ? and account = ? order by time asc";
		try {
			c = db.rawQuery(sql,
					new String[] { time, String.valueOf(account) });
			while (c.moveToNext()) {
				SysMsgModel sys = new SysMsgModel();
				sys.setAvatar(c.getString(0));
				sys.setTitle(c.getString(1));
				sys.setContent(c.getString(2));
				sys.setTime(c.getString(3));
				sys.setId(c.getString(4));
				sysMsgList.add(sys);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return sysMsgList;
	}

	/**
	 * 删除系统消息
	 */
	public static boolean deleteSysMessage(String id) {
		// Deletes one notice by id. The return inside the catch still runs the finally block,
		// which rolls back and closes, so false means the delete did not commit. A missing id
		// deletes nothing and still returns true.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from sysmessage where id = ?",
					new Object[] { String.valueOf(id) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * 删除某个用户的系统消息
	 */
	public static boolean deleteSysMessagesByAccount(String account) {
		// Same flow for all notices of an account. The type '1' summary row in message is not
		// touched; deleteMessages removes it.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from sysmessage where account = ?",
					new Object[] { String.valueOf(account) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * 保存单聊消息，同时更新消息表和关系表，返回插入的消息id，失败时返回null
	 */
	public static String saveImMessage(JSONObject jsMsg) {
		// Stores an incoming chat message and the recipient's view of it in one transaction. That
		// covers the immessage row with sendFlag '0', the type '0' summary row keyed by toU = rAcc
		// and fromU = sAcc, and the relation row owned by rAcc for sAcc. Any exception, including
		// a bad unread count, rolls back all three and returns null; otherwise the new immessage
		// row id comes back as a string.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		String lastID = null;
		Cursor cursor = null;
		try {
			// 插入接受的数据（sAcc：发送者的账号，rAcc：接受者账号）
			String sql = "insert into immessage"
					+ "(fromU, toU, content, type, sendFlag, time) values(?,?,?,?,'0',?)";
			db.execSQL(sql, new Object[] { jsMsg.optString("sAcc"),
					jsMsg.optString("rAcc"), jsMsg.optString("con"),
					jsMsg.optString("type"), jsMsg.optString("time") });
			// last_insert_rowid() is per connection and gives the same value on every row of
			// immessage, so the first row holds the id of the insert just above. It has to be read
			// here, before the inserts into message and relation change it.
			cursor = db.rawQuery("select last_insert_rowid() from immessage",
					null);
			if (cursor.moveToFirst()) {
				lastID = cursor.getString(0);
			}
			// 更新消息表

			String fromUI = jsMsg.optString("sAcc");
			String toUI = jsMsg.optString("rAcc");
			String mysql = "select unread from message where toU = ? and fromU = ? and type = '0' ";
			Cursor cursor2 = db.rawQuery(mysql, new String[] { toUI, fromUI });
			if (cursor2.moveToNext()) {
				int tempUnread = Integer.parseInt(cursor2.getString(0)) + 1;
				String msgContent = null;
				// The preview text depends on type: '2' shows [语音消息], '3' shows [语音求助], and '0' or
				// any other type shows the raw con field. For example, type '2' stores [语音消息] no
				// matter what con holds.
				String typeJudge = jsMsg.optString("type");
				if ("0".equals(typeJudge)) {
					msgContent = jsMsg.optString("con");
				} else if ("2".equals(typeJudge)) {
					msgContent = "[语音消息]";
				} else if ("3".equals(typeJudge)) {
					msgContent = "[语音求助]";
				} else {
					msgContent = jsMsg.optString("con");
				}
				String sql2 = "update message set fromavatar = ?, fromname = ?, content = ?, time = ?, unread = ? where toU = ? and fromU = ? and type = '0' ";
				db.execSQL(sql2, new Object[] { jsMsg.optString("avatar"),
						jsMsg.optString("name"), msgContent,
						jsMsg.optString("time"), String.valueOf(tempUnread),
						toUI, fromUI });
			} else {

				// Same preview mapping as in the update branch; the new summary row starts with
				// unread '1'.
				String msgContent = null;
				String typeJudge = jsMsg.optString("type");
				if ("0".equals(typeJudge)) {
					msgContent = jsMsg.optString("con");
				} else if ("2".equals(typeJudge)) {
					msgContent = "[语音消息]";
				} else if ("3".equals(typeJudge)) {
					msgContent = "[语音求助]";
				} else {
					msgContent = jsMsg.optString("con");
				}
				String sql3 = "insert into message"
						+ "(fromU, toU, type, fromavatar, fromname, content, unread, time) values(?,?,'0',?,?,?,'1',?)";
				db.execSQL(sql3, new Object[] { fromUI, toUI,
						jsMsg.optString("avatar"), jsMsg.optString("name"),
						msgContent, jsMsg.optString("time") });
			}

			if (cursor2 != null) {
				cursor2.close();
			}
			String myRelations = "select myacc from relation where myacc = ? and account = ?";
			Cursor myRelationsCursor = db.rawQuery(myRelations, new String[] {
					toUI, fromUI });
			// 如果好友列表中包括对方的账号就更新，否则插入一条记录
			if (myRelationsCursor.moveToNext()) {
				// 更新对方的头像、名字等信息
				String sql4 = "update relation set avatar = ?, name = ?, personalized = ?, updatetime = ? where myacc = ? and account = ? ";
				// Refreshes only avatar, name, personalized and updatetime, so the row's type is
				// kept; a contact at '1' stays at '1'.
				db.execSQL(sql4, new Object[] { jsMsg.optString("avatar"),
						jsMsg.optString("name"),
						jsMsg.optString("personalized"),
						jsMsg.optString("updatetime"), toUI, fromUI });
			} else {
				// This insert sets neither sex nor type, so those columns take the table's
				// defaults.
				String sql5 = "insert into relation"
						+ "(myacc, account, name, avatar, personalized, updatetime) values(?,?,?,?,?,?)";
				db.execSQL(sql5, new Object[] { toUI, fromUI,
						jsMsg.optString("name"), jsMsg.optString("avatar"),
						jsMsg.optString("personalized"),
						jsMsg.optString("updatetime") });
			}
			if (myRelationsCursor != null) {
				myRelationsCursor.close();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Returning from the catch still runs the finally block, so the rollback and both
			// closes happen before null reaches the caller.
			return null;
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return lastID;
	}

	/**
	 * 保存正在发送的消息
	 */
	public static String saveImMessageSending(JSONObject jsMsg) {
		// Records an outgoing message before it is sent, with sendFlag '1' and a local time from
		// DateUtil.now() built into the SQL text rather than bound. The summary and relation
		// tables are not touched here. The returned row id is what updateImMessageTime and
		// markImMessageFailed take to change this row. On failure the error is printed and null is
		// returned.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		String lastID = null;
		Cursor cursor = null;
		try {
			String sql = "insert into immessage"
					+ "(fromU, toU, content, type, sendFlag, time) values(?,?,?,?,'1','"
					+ DateUtil.now() + "')";
			db.execSQL(sql, new Object[] { jsMsg.optString("sAcc"),
					jsMsg.optString("rAcc"), jsMsg.optString("con"),
					jsMsg.optString("type") });
			cursor = db.rawQuery("select last_insert_rowid() from immessage",
					null);

			if (cursor.moveToFirst()) {
				lastID = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return lastID;
	}

	/**
	 * 获取单聊聊天消息
	 */
	public static List<ImMsgModel> getImMessages(String fromU, String toU) {
		// Fetches the 20 highest ids exchanged in either direction between the two accounts.
		// Inserting each one at index 0 turns the descending cursor into ascending order; for
		// example, with ids 1 to 50 the list holds 31 to 50, oldest first. A query error returns
		// an empty list rather than a partial one, because the catch replaces msgModels.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<ImMsgModel> msgModels = new ArrayList<ImMsgModel>();
		String sql = "select id, fromU, toU, content, type, time, sendFlag from immessage where "
				+ "(fromU = ? and toU = ?) or  (fromU = ? and toU = ?) order by id desc limit 0,20";
		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(fromU),
					String.valueOf(toU), String.valueOf(toU),
					String.valueOf(fromU) });
			while (c.moveToNext()) {
				ImMsgModel msgModel = new ImMsgModel();
				msgModel.setId(c.getString(0));
				msgModel.setFromU(c.getString(1));
				msgModel.setToU(c.getString(2));
				msgModel.setContent(c.getString(3));
				msgModel.setType(c.getString(4));
				msgModel.setTime(c.getString(5));
				msgModel.setSendFlag(c.getString(6));
				msgModels.add(0, msgModel);
			}
		} catch (Exception e) {
			msgModels = new ArrayList<ImMsgModel>();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return msgModels;
	}

	/**
	 * 更新消息的发送时间，和发送状态
	 */
	public static boolean updateImMessageTime(String id, String time) {

		// Marks a sending message as sent by setting sendFlag '0' and replacing its local time
		// with the given one. The result only reports that the statement did not throw.
		String sql = "update immessage set sendFlag ='0', time = ? where id = ? ";
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		try {
			db.execSQL(sql, new Object[] { String.valueOf(time),
					String.valueOf(id) });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 更新消息的发送状态
	 */
	public static boolean markImMessageFailed(String id) {

		// Sets sendFlag '2' on the row and keeps the time written by saveImMessageSending.
		String sql = "update immessage set sendFlag ='2' where id = ? ";
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		try {
			db.execSQL(sql, new Object[] { String.valueOf(id) });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 单聊消息仅保存到消息表中，未读数为0
	 */
	public static void saveMessageFromIm(JSONObject jsMsg) {
		// rAcc and sAcc are swapped relative to saveImMessage, so the summary row belongs to the
		// sender (toU = sAcc) and points at the receiver (fromU = rAcc). Its unread is written as
		// '0' on both paths. If the lookup throws, hasChat stays false and the insert path runs.
		// The update changes only content, time and unread; a new row takes avatar and name from
		// the message. Type '2' previews as [语音消息], and every other type, '3' included, keeps con.
		String fromU = jsMsg.optString("rAcc");
		String toU = jsMsg.optString("sAcc");

		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		boolean hasChat = false;
		try {
			String mysql = "select unread from message where toU = ? and fromU = ? and type = '0' ";
			cursor = db.rawQuery(mysql, new String[] { toU, fromU });
			if (cursor.moveToNext()) {
				hasChat = true;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (hasChat) {
			// 更新消息内容
			String sql3 = "";
			try {
				String msgContent = null;
				String typeJudge = jsMsg.optString("type");
				if ("0".equals(typeJudge)) {
					msgContent = jsMsg.optString("con");
				} else if ("2".equals(typeJudge)) {
					msgContent = "[语音消息]";
				} else {
					msgContent = jsMsg.optString("con");
				}

				sql3 = "update message set content = ?, time = ?, unread = '0' where toU = ? and fromU = ? and type = '0' ";
				db.execSQL(sql3, new Object[] { msgContent,
						jsMsg.optString("time"), toU, fromU });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				if (db != null) {
					db.close();
				}
			}
		} else {
			// 插入消息内容
			String sql2 = "";
			try {
				String msgContent = null;
				String typeJudge = jsMsg.optString("type");
				if ("0".equals(typeJudge)) {
					msgContent = jsMsg.optString("con");
				} else if ("2".equals(typeJudge)) {
					msgContent = "[语音消息]";
				} else {
					msgContent = jsMsg.optString("con");
				}

				sql2 = "insert into message"
						+ "(fromU, toU, type, fromavatar, fromname, content, "
						+ "unread, time) values(?,?,'0',?,?,?,'0',?)";
				db.execSQL(sql2, new Object[] { fromU, toU,
						jsMsg.optString("avatar"), jsMsg.optString("name"),
						msgContent, jsMsg.optString("time") });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 获取消息列表
	 */
	public static List<MessageListModel> getMessageList(String toU) {
		// Returns all summary rows addressed to toU, newest time first. Chat ('0'), system ('1')
		// and organization ('3') rows are mixed, and the type column tells them apart. Each
		// model's toU comes from the argument, not from the row. An error returns an empty list.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<MessageListModel> msgModels = new ArrayList<MessageListModel>();
		String sql = "select fromU, fromname, fromavatar, content, type, unread, time, id, msgType"
				+ " from message where toU = ? order by time desc";

		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(toU) });
			while (c.moveToNext()) {
				MessageListModel msgModel = new MessageListModel();
				msgModel.setFromU(c.getString(0));
				msgModel.setFromname(c.getString(1));
				msgModel.setFromavatar(c.getString(2));
				msgModel.setContent(c.getString(3));
				msgModel.setType(c.getString(4));
				msgModel.setUnread(c.getInt(5));
				msgModel.setTime(c.getString(6));
				msgModel.setId(c.getString(7));
				msgModel.setMsgType(c.getString(8));
				msgModel.setToU(toU);
				msgModels.add(msgModel);
			}
		} catch (Exception e) {
			msgModels = new ArrayList<MessageListModel>();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return msgModels;
	}

	/**
	 * 删除Message表的信息
	 */
	public static void deleteMessage(String id) {
		// Removes one summary row by id. The chat, notice or organization rows behind it stay in
		// their own tables, and failures are swallowed.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		String sql = "delete from message where id = ?";
		try {
			db.execSQL(sql, new Object[] { String.valueOf(id) });
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 删除给定账号之间的聊天信息
	 */
	public static void deleteMessagesBetween(String myAcc, String otherAcc) {
		// Deletes the summary rows of any type that are owned by myAcc and have fromU = otherAcc.
		// immessage rows between the two accounts are left in place.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		String sql = "delete from message where toU = ? and fromU = ?";
		try {
			db.execSQL(sql, new Object[] { String.valueOf(myAcc),
					String.valueOf(otherAcc) });
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 标记为已读消息
	 */
	public static void markConversationRead(String myAccount, String otherAcc) {
		// Clears unread on the chat summary row where otherAcc sent to myAccount, the same row
		// that saveImMessage increments. System and organization rows are not affected.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "update message set unread='0' where type = '0' and fromU = ? and toU = ? ";
			db.execSQL(sql, new Object[] { String.valueOf(otherAcc),
					String.valueOf(myAccount) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 获取给定id之前的IM消息
	 */
	public static List<ImMsgModel> getImMessagesBefore(String fromU,
			String toU, String id) {
		// Pages back through a conversation: the 10 highest ids below id, in either direction,
		// reversed into ascending order. For example, passing 31 as the oldest id shown returns 21
		// to 30. id is bound as given, while the account arguments go through String.valueOf.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<ImMsgModel> chatList = new ArrayList<ImMsgModel>();
		try {
			c = db.rawQuery("select id, fromU, toU, content, type, time, sendFlag from immessage where "
					+ "(fromU = ? and toU = ? and id < ?) or  (fromU = ? and toU = ? and id < ?)"
					+ " order by id desc limit 0,10", new String[] {
					String.valueOf(fromU), String.valueOf(toU), id,
					String.valueOf(toU), String.valueOf(fromU), id });
			while (c.moveToNext()) {
				ImMsgModel msgModel = new ImMsgModel();
				msgModel.setId(c.getString(0));
				msgModel.setFromU(c.getString(1));
				msgModel.setToU(c.getString(2));
				msgModel.setContent(c.getString(3));
				msgModel.setType(c.getString(4));
				msgModel.setTime(c.getString(5));
				msgModel.setSendFlag(c.getString(6));
				chatList.add(0, msgModel);
			}
		} catch (Exception e) {
			chatList = new ArrayList<ImMsgModel>();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatList;
	}

	/**
	 * 获取与某个账号的关系
	 */
	public static Relation getRelation(String mineAccount, String otherAccount) {
		// Returns the relation owned by mineAccount for otherAccount, or null when there is none.
		// A query error instead returns an empty Relation with no fields set, so the caller gets a
		// non-null object in that case.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		Relation relation = null;
		String sql = "select name, sex, avatar, personalized, type, updatetime from relation"
				+ " where myacc = ? and account = ?";
		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(mineAccount),
					String.valueOf(otherAccount) });
			if (c.moveToNext()) {
				relation = new Relation();
				relation.setName(c.getString(0));
				relation.setSex(c.getString(1));
				relation.setAvatar(c.getString(2));
				relation.setPersonalized(c.getString(3));
				relation.setType(c.getString(4));
				relation.setUpdatetime(c.getString(5));
			}
		} catch (Exception e) {
			relation = new Relation();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return relation;
	}

	/**
	 * 获取某类关系的用户列表
	 */
	public static List<UserModel> getRelationsByType(String myAccount,
			String type) {
		// Lists myAccount's relations of the given type and leaves out any row pointing at
		// myAccount itself. The order is whatever SQLite returns, and an error yields the rows
		// collected so far.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<UserModel> chatList = new ArrayList<UserModel>();
		String sql = "select account, name, sex, avatar, personalized, id from relation"
				+ " where myacc = ? and account != ? and type = ? ";
		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(myAccount),
					String.valueOf(myAccount), String.valueOf(type) });
			while (c.moveToNext()) {
				UserModel user = new UserModel();
				user.setAccount(c.getString(0));
				user.setName(c.getString(1));
				user.setSex(c.getString(2));
				user.setAvater(c.getString(3));  
				user.setPersonalized(c.getString(4));
				user.setId(c.getString(5));
				chatList.add(user);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return chatList;
	}

	/**
	 * 保存关系，已存在但不是好友的改为好友
	 */
	public static boolean saveFriend(JSONObject jsonM) {
		// Adds or restores a friend in one transaction. With no row for myacc and acc, a row is
		// inserted with type '0'. A row at any other type is switched to '0'. A row already at
		// '0', after trim, is left unchanged, profile fields included. A row whose type column is
		// NULL also reads as null and takes the insert path. Returns false on any exception, after
		// the finally block rolls back.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		String type = null;
		db.beginTransaction();
		try {
			String myAcc = jsonM.optString("myacc");
			String otherAcc = jsonM.optString("acc");
			Cursor cursor = db.rawQuery(
					"select type from relation where myacc = ? and account = ?",
					new String[] { myAcc, otherAcc });
			if (cursor.moveToNext()) {
				type = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
			if (type == null) {
				// 插入到关系
				String sql0 = "insert into relation"
						+ "(myacc, account, name, avatar, personalized, "
						+ "sex, type, updatetime) values(?,?,?,?,?,?,'0',?)";
				db.execSQL(sql0, new Object[] { myAcc, otherAcc,
						jsonM.optString("name"), jsonM.optString("avatar"),
						jsonM.optString("personalized"),
						jsonM.optString("sex"),
						jsonM.optString("updatetime") });
			} else if (!type.trim().equals("0")) {
				// 重新更新为好友
				String sql1 = "update relation set type = '0' where myacc = ? and account = ?";
				db.execSQL(sql1, new Object[] { myAcc, otherAcc });
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * 删除好友关系
	 */
	public static boolean deleteRelation(String id) {
		// Deletes a relation row by its id outright, unlike the mark methods, which only set type
		// '1'. True only means no exception was raised.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		String sql = "delete from relation where id = ?";
		try {
			db.execSQL(sql, new Object[] { String.valueOf(id) });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 同时保存消息提示和好友关系
	 */
	public static boolean saveSysMessageWithRelation(JSONObject jsonMsge) {
		// Combines the steps of saveSysMessage and saveFriend in one transaction. If any part
		// throws, the system message, the summary row and the relation change are all rolled back
		// and false is returned.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			// 1,保存系统消息
			String sql = "insert into sysmessage"
					+ "(account, logo, title, content, isread, time) values(?,?,?,?,'0',?)";
			db.execSQL(sql, new Object[] { jsonMsge.optString("myacc"),
					jsonMsge.optString("logo"),
					jsonMsge.optString("title"),
					jsonMsge.optString("content"),
					jsonMsge.optString("time") });
			// 保存到消息表
			String toacc = jsonMsge.optString("myacc");
			String mysql = "select unread from message where toU = ? and type = '1' ";
			Cursor cursor = db.rawQuery(mysql, new String[] { toacc });
			if (cursor.moveToNext()) {
				int tempUnread = Integer.parseInt(cursor.getString(0)) + 1;
				// Unlike saveSysMessage, this update leaves the summary row's time unchanged; only
				// a newly inserted summary row gets the notice time.
				db.execSQL("update message set fromavatar = ?, fromname = ?, content = ?, unread = ? where toU = ? and type = '1' ",
						new Object[] { jsonMsge.optString("logo"),
								jsonMsge.optString("title"),
								jsonMsge.optString("content"),
								String.valueOf(tempUnread), toacc });
			} else {
				db.execSQL("insert into message"
						+ "(toU, type, fromavatar, fromname, content, unread, time) values(?,'1',?,?,?,'1',?)",
						new Object[] { toacc, jsonMsge.optString("logo"),
								jsonMsge.optString("title"),
								jsonMsge.optString("content"),
								jsonMsge.optString("time") });
			}

			if (cursor != null) {
				cursor.close();
			}
			// 2，保存到关系表
			Cursor cursorTwo = db.rawQuery(
					"select type from relation where myacc = ? and account = ?",
					new String[] { jsonMsge.optString("myacc"),
							jsonMsge.optString("acc") });

			String type = null;
			if (cursorTwo.moveToNext()) {
				type = cursorTwo.getString(0);
			}
			if (cursorTwo != null) {
				cursorTwo.close();
			}
			// The relation is found by the notice's myacc and acc keys, so one JSON object carries
			// both the notice fields and the friend's profile fields.
			if (type == null) {
				// 插入到关系
				db.execSQL("insert into relation"
						+ "(myacc, account, name, avatar, personalized, sex, type, updatetime) values(?,?,?,?,?,?,'0',?)",
						new Object[] { jsonMsge.optString("myacc"),
								jsonMsge.optString("acc"),
								jsonMsge.optString("name"),
								jsonMsge.optString("avatar"),
								jsonMsge.optString("personalized"),
								jsonMsge.optString("sex"),
								jsonMsge.optString("updatetime") });
			} else if (!type.trim().equals("0")) {
				// 重新更新为好友
				db.execSQL("update relation set type = '0' where myacc = ? and account = ?",
						new Object[] { jsonMsge.optString("myacc"),
								jsonMsge.optString("acc") });
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * 插入好友关系，如果已经有了就不在插入，如果类型不是0，就变成正常的0
	 */
	public static boolean ensureRelation(JSONObject jsonM) {
		// Same three-way rule as saveFriend. The type is read and changed inside one
		// transaction.
		String type = null;
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery(
					"select type from relation where myacc = ? and account = ?",
					new String[] { jsonM.optString("myacc"),
							jsonM.optString("acc") });

			if (cursor.moveToNext()) {
				type = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
			// The branch is chosen from the first matching row's type, while the update below has
			// no type condition and switches every row for the pair to '0'.
			if (type == null) {
				// 插入到关系
				db.execSQL("insert into relation"
						+ "(myacc, account, name, avatar, personalized, sex, type, updatetime) values(?,?,?,?,?,?,'0',?)",
						new Object[] { jsonM.optString("myacc"),
								jsonM.optString("acc"),
								jsonM.optString("name"),
								jsonM.optString("avatar"),
								jsonM.optString("personalized"),
								jsonM.optString("sex"),
								jsonM.optString("updatetime") });
			} else if (!type.trim().equals("0")) {
				// 重新更新为好友
				db.execSQL("update relation set type = '0' where myacc = ? and account = ?",
						new Object[] { jsonM.optString("myacc"),
								jsonM.optString("acc") });
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * 同步所有好友列表，并为没有会话的好友插入消息表记录
	 */
	public static void syncRelationsForAccount(JSONArray relations,
			String myAcc) {
		// For each contact, the relation row owned by myAcc is updated or inserted; the insert
		// does not set type and the update does not change it. A chat summary row is then created
		// only if none exists, with empty content, unread '0' and the entry's msgType and time.
		// Existing summary rows are not touched, so their content and unread survive a sync. The
		// whole list commits together, and any exception, JSON or SQL, rolls back every entry.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		boolean hasRecord = false;
		try {
			for (int i = 0; i < relations.length(); i++) {
				JSONObject newJobj;

				newJobj = relations.getJSONObject(i);

				// 1,先插入或更新好友关系
				String otherAcc = newJobj.optString("acc");
				cursor = db.rawQuery(
						"select myacc from relation where myacc = ? and account = ?",
						new String[] { String.valueOf(myAcc), otherAcc });

				// hasRecord is reused for both lookups and is assigned on each path, so the value
				// from the previous check or entry never carries over.
				if (cursor.moveToNext()) {
					hasRecord = true;
				} else {
					hasRecord = false;
				}
				// 如果有记录就更新，没有记录就插入
				if (cursor != null) {
					cursor.close();
				}
				if (!hasRecord) {
					db.execSQL("insert into relation"
							+ "(myacc, account, name, avatar, personalized, "
							+ "sex, updatetime) values(?,?,?,?,?,?,?)",
							new Object[] { String.valueOf(myAcc), otherAcc,
									newJobj.optString("name"),
									newJobj.optString("avatar"),
									newJobj.optString("personalized"),
									newJobj.optString("sex"),
									newJobj.optString("updatetime") });
				} else {
					db.execSQL("update relation set avatar = ?, name = ?, personalized = ?, sex = ?, updatetime = ?"
							+ " where myacc = ? and account = ? ",
							new Object[] { newJobj.optString("avatar"),
									newJobj.optString("name"),
									newJobj.optString("personalized"),
									newJobj.optString("sex"),
									newJobj.optString("updatetime"),
									String.valueOf(myAcc), otherAcc });
				}

				// 2,然后插入消息表
				String mysql = "select * from message where toU = ? and fromU = ? and type = '0' ";
				cursor = db.rawQuery(mysql, new String[] {
						String.valueOf(myAcc), otherAcc });
				if (cursor.moveToNext()) {
					hasRecord = true;
				} else {
					hasRecord = false;
				}
				if (cursor != null) {
					cursor.close();
				}
				if (!hasRecord) {
					// 插入消息表
					db.execSQL("insert into message"
							+ "(fromU, toU, type, fromavatar, fromname, content, unread, msgType, time) values(?,?,'0',?,?,'','0',?,?)",
							new Object[] { otherAcc, String.valueOf(myAcc),
									newJobj.optString("avatar"),
									newJobj.optString("name"),
									newJobj.optString("msgType"),
									newJobj.optString("time") });
				}
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
		} catch (Exception e) {

		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 获取接受提示音状态，没有记录时插入状态0
	 */
	public static int getPmSoundStatus(String account) {
		// Uses the writable database because a read can also write: a missing row is inserted with
		// status '0', and a null or empty status is rewritten to '0'. Stored values '0' to '3' map
		// to the same int, and any other value returns 0 without being changed. Errors are
		// swallowed and return 0.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		int status = 0;
		Cursor cursor = null;
		String sql = "select status from pmsound where account = ?;";

		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(account) });
			if (cursor.moveToNext()) {
				String tempStatus = cursor.getString(0);
				if (tempStatus == null || "".equals(tempStatus)) {
					String sql3 = "update pmsound set status = '0' where account = ?;";
					db.execSQL(sql3, new Object[] { String.valueOf(account) });
				} else {
					if ("0".equals(tempStatus)) {
						status = 0;
					} else if ("1".equals(tempStatus)) {
						status = 1;
					} else if ("2".equals(tempStatus)) {
						status = 2;
					} else if ("3".equals(tempStatus)) {
						status = 3;
					}
				}
			} else {
				String sql2 = "insert into pmsound(status, account) VALUES('0', ?);";
				db.execSQL(sql2, new Object[] { String.valueOf(account) });
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return status;
	}

	/**
	 * 设置接受提示音状态，未知状态按0处理
	 */
	public static void setPmSoundStatus(int status, String account) {
		// Only updates, so an account without a pmsound row gains none until getPmSoundStatus
		// creates it. Values outside 0 to 3 are stored as '0'; for example, 7 is saved as '0'.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		String sql = "";
		try {
			switch (status) {
			case 0:
				sql = "update pmsound set status = '0' where account = ?;";
				break;
			case 1:
				sql = "update pmsound set status = '1' where account = ?;";
				break;
			case 2:
				sql = "update pmsound set status = '2' where account = ?;";
				break;
			case 3:
				sql = "update pmsound set status = '3' where account = ?;";
				break;
			default:
				sql = "update pmsound set status = '0' where account = ?;";
				break;
			}
			db.execSQL(sql, new Object[] { String.valueOf(account) });

		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	

	/**
	 * 获取机构消息的列表
	 */
	public static List<OrganizationMsg> getOrganizationMessages(
			String account, String organizationId) {
		// Same paging shape as getImMessages: the 20 highest ids for this account and
		// organization, reversed into ascending order, with an empty list on error. Both received
		// rows (type '0') and sent rows (type '1') are included.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<OrganizationMsg> msgModels = new ArrayList<OrganizationMsg>();
		String sql = "select id, _id, account, o_id, o_name, o_logo, content, type, isRead, time, sendFlag"
				+ " from organizationmessage where account = ? and o_id = ? order by id desc limit 0,20";
		try {
			c = db.rawQuery(sql, new String[] { String.valueOf(account),
					String.valueOf(organizationId) });
			while (c.moveToNext()) {
				OrganizationMsg msgModel = new OrganizationMsg();

				msgModel.setId(c.getString(0));
				msgModel.set_id(c.getString(1));
				msgModel.setAccount(c.getString(2));
				msgModel.setO_id(c.getString(3));
				msgModel.setO_name(c.getString(4));
				msgModel.setO_logo(c.getString(5));
				msgModel.setContent(c.getString(6));
				msgModel.setType(c.getString(7));
				msgModel.setIsRead(c.getString(8));
				msgModel.setTime(c.getString(9));
				msgModel.setSendFlag(c.getString(10));

				msgModels.add(0, msgModel);
			}
		} catch (Exception e) {
			msgModels = new ArrayList<OrganizationMsg>();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return msgModels;
	}

	/**
	 * 保存来自机构的消息，并更新消息表
	 */
	public static String saveOrganizationMessage(JSONObject jsMsg) {
		// Stores a received organization message with type '0', isRead '1' and sendFlag '0', in
		// one transaction with the summary row. It then bumps or creates the type '3' summary row
		// keyed by toU = account and fromU = o_id. For example, an existing unread of '2' is
		// written back as 3. db.insert returns -1 on failure instead of throwing, so a failed
		// message insert does not stop the summary step. Exceptions are printed and the
		// transaction rolls back.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		db.beginTransaction();
		String lastID = null;
		Cursor cursor = null;
		try {
			String _id = jsMsg.optString("_id");
			String account_rcv = jsMsg.optString("account");
			String o_id = jsMsg.optString("o_id");
			String o_name = jsMsg.optString("o_name");
			String o_logo = jsMsg.optString("o_logo");
			String content = jsMsg.optString("content");
			String time = jsMsg.optString("time");

			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", _id);
			contentValues.put("account", account_rcv);
			contentValues.put("o_id", o_id);
			contentValues.put("o_name", o_name);
			contentValues.put("o_logo", o_logo);
			contentValues.put("content", content);
			contentValues.put("type", "0");
			contentValues.put("isRead", "1");// 未读
			contentValues.put("sendFlag", "0");
			contentValues.put("time", time);
			db.insert("organizationmessage", null, contentValues);
			// Read straight after the organizationmessage insert, before the message insert or
			// update below changes last_insert_rowid.
			cursor = db.rawQuery(
					"select last_insert_rowid() from organizationmessage", null);
			if (cursor.moveToFirst()) {
				lastID = cursor.getString(0);
			}

			String mysql = "select unread from message where toU = ? and fromU = ? and type = '3' ";

			Cursor msg_cursor = db.rawQuery(mysql, new String[] {
					jsMsg.optString("account"), jsMsg.optString("o_id") });
			if (msg_cursor.moveToNext()) {
				int tempUnread = Integer.parseInt(msg_cursor.getString(0)) + 1;

				ContentValues contentValues2 = new ContentValues();
				contentValues2.put("fromavatar", o_logo);
				contentValues2.put("fromname", o_name);
				contentValues2.put("content", content);
				contentValues2.put("time", time);
				contentValues2.put("unread", tempUnread);
				// The where arguments bind in order: the receiving account, the organization id,
				// then the literal type '3'.
				int num = db.update("message", contentValues2,
						" toU = ? AND fromU = ? AND type =? ",
						new String[] { account_rcv, o_id, "3" });
				System.out.println(num);

			} else {
				ContentValues contentValues3 = new ContentValues();
				contentValues3.put("fromU", o_id);
				contentValues3.put("toU", account_rcv);
				contentValues3.put("type", "3");
				contentValues3.put("fromavatar", o_logo);
				contentValues3.put("fromname", o_name);
				contentValues3.put("content", content);
				contentValues3.put("unread", 1);
				contentValues3.put("time", time);
				long message_rowID2 = db.insert("message", null,
						contentValues3);
				System.out.println(message_rowID2);
			}

			if (msg_cursor != null) {
				msg_cursor.close();
			}

			// 上面事务中的命令全部执行后，没有中断事务，事务就会成功的提交。
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return lastID;
	}

	/**
	 * 保存正在发送的机构消息
	 */
	public static String saveOrganizationMessageSending(JSONObject jsMsg) {
		// Records an outgoing organization message with type '1', isRead '0', sendFlag '1' and the
		// caller's time. No summary row is touched and no transaction is used. Returns the new row
		// id, or null if the id query fails.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		String lastID = null;
		Cursor cursor = null;
		try {

			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", jsMsg.optString("_id"));
			contentValues.put("account", jsMsg.optString("account"));
			contentValues.put("o_id", jsMsg.optString("o_id"));
			contentValues.put("o_name", jsMsg.optString("o_name"));
			contentValues.put("o_logo", jsMsg.optString("o_logo"));
			contentValues.put("content", jsMsg.optString("content"));
			contentValues.put("type", "1");
			contentValues.put("isRead", "0");
			contentValues.put("sendFlag", "1");
			contentValues.put("time", jsMsg.optString("time"));
			db.insert("organizationmessage", null, contentValues);

			cursor = db.rawQuery(
					"select last_insert_rowid() from organizationmessage", null);

			if (cursor.moveToFirst()) {
				lastID = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return lastID;
	}

	/**
	 * 获取未读的机构消息数目
	 */
	public static int countUnreadOrganizationMessages(String account,
			String organizationId) {
		// Counts rows with isRead '1', the value saveOrganizationMessage writes for received
		// messages. The moveToNext check only matters for an empty result, where getCount would
		// also be 0. Errors return 0.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		int count = 0;
		try {
			c = db.rawQuery("select id from organizationmessage"
					+ " where account = ? and o_id = ? and  isRead = '1' ",
					new String[] { String.valueOf(account),
							String.valueOf(organizationId) });
			if (c.moveToNext()) {
				count = c.getCount();
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return count;
	}

	/**
	 * 获取给定id之前的机构消息
	 */
	public static List<OrganizationMsg> getOrganizationMessagesBefore(
			String account, String organizationId, String id) {
		// Pages back by id: up to 10 rows below id for the account and organization, reversed into
		// ascending order. An error yields an empty list.
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getReadableDatabase();
		Cursor c = null;
		List<OrganizationMsg> organizationMsgs = new ArrayList<OrganizationMsg>();
		try {
			c = db.rawQuery("select id, _id, account, o_id, o_name, o_logo, content, type, isRead, time, sendFlag"
							+ " from organizationmessage"
							+ " where account = ? and o_id = ? and id < ?"
							+ " order by id desc limit 0,10", new String[] {
							String.valueOf(account),
							String.valueOf(organizationId), id });

			while (c.moveToNext()) {
				OrganizationMsg organizationMsg = new OrganizationMsg();

				organizationMsg.setId(c.getString(0));
				organizationMsg.set_id(c.getString(1));
				organizationMsg.setAccount(c.getString(2));
				organizationMsg.setO_id(c.getString(3));
				organizationMsg.setO_name(c.getString(4));
				organizationMsg.setO_logo(c.getString(5));
				organizationMsg.setContent(c.getString(6));
				organizationMsg.setType(c.getString(7));
				organizationMsg.setIsRead(c.getString(8));
				organizationMsg.setTime(c.getString(9));
				organizationMsg.setSendFlag(c.getString(10));

				organizationMsgs.add(0, organizationMsg);
			}
		} catch (Exception e) {
			organizationMsgs = new ArrayList<OrganizationMsg>();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return organizationMsgs;
	}


	/**
	 * 更新机构消息的发送时间，和发送状态
	 */
	public static boolean updateOrganizationMessageTime(String id, String time) {

		// Marks a sending organization message as sent with sendFlag '0' and the given time, in
		// the same way as updateImMessageTime.
		String sql = "update organizationmessage set sendFlag ='0', time = ? where id = ? ";
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		try {
			db.execSQL(sql, new Object[] { String.valueOf(time),
					String.valueOf(id) });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 更新机构消息的发送状态
	 */
	public static boolean markOrganizationMessageFailed(String id) {

		// Sets sendFlag '2' and keeps the stored time, in the same way as markImMessageFailed.
		String sql = "update organizationmessage set sendFlag ='2' where id = ? ";
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager()
				.getWritableDatabase();
		try {
			db.execSQL(sql, new Object[] { String.valueOf(id) });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
