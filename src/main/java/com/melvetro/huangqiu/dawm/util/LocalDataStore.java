/*
 * Stores ads, recommended and regular activities, organizations, discussion posts and per-account
 * messages in local SQLite tables, and reads them back into model objects. Each database method
 * gets its database from the application's data manager and closes it in its finally block, so no
 * connection is kept between calls. The save methods take a server JSON object and rewrite a table
 * inside one transaction. For activities, discussions and organizations they also read the new
 * rows back before committing. Exceptions are caught, and the caller gets null, false, -1, zero or
 * an empty list, depending on the method.
 */
package com.melvetro.huangqiu.dawm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.ActivityMessage;
import com.melvetro.huangqiu.dawm.model.ActivityModel;
import com.melvetro.huangqiu.dawm.model.AdsModel;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.OrganizationModel;
import com.melvetro.huangqiu.dawm.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers use only its static methods, and it keeps no fields, so no state is shared between
 * calls.
 */
public final class LocalDataStore {

	/**
	 * Reads every stored ad row into AdsModel objects, mapping the four selected columns by
	 * position. An empty table gives an empty list, while any exception gives null, so a caller
	 * can tell an empty table from a failed read.
	 */
	public static List<AdsModel> loadAds(){
		List<AdsModel> adsModels = new ArrayList<AdsModel>();
		Cursor cursor = null;
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getReadableDatabase();
		try {
			// The column order in this select fixes the indexes 0 to 3 used below, so adding a
			// column means updating both.
			cursor = sqLiteDatabase.rawQuery("select id,img,link,type from ads ",null);
			while (cursor.moveToNext()) {
				AdsModel adsModel = new AdsModel();
				adsModel.setId(cursor.getString(0));
				adsModel.setImg(cursor.getString(1));
				adsModel.setLink(cursor.getString(2));
				adsModel.setType(cursor.getString(3));
				adsModels.add(adsModel);
			}
			return adsModels;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Builds a fixed list of three ads without touching the database. The loop index picks the
	 * branch: i = 0 gives id "0", i = 1 gives id "1", and i = 2 falls to the else branch and gives
	 * id "2". All three share the same link and type "0" and differ only in image.
	 */
	public static List<AdsModel> defaultAds(){
		List<AdsModel> adsModels = new ArrayList<AdsModel>();
		for (int i = 0; i < 3; i++) {
			AdsModel defaultModel = new AdsModel();
			if (i%3==0) {
				defaultModel.setId("0");
				defaultModel.setImg("http://www.events.example/ResourceServer/picture/system/guanwang_green.png");
				defaultModel.setLink("http://www.events.example");
				defaultModel.setType("0");
			} else if (i%3==1) {
				defaultModel.setId("1");
				defaultModel.setImg("http://www.events.example/ResourceServer/picture/system/guanwang_green_1.png");
				defaultModel.setLink("http://www.events.example");
				defaultModel.setType("0");
			} else {
				defaultModel.setId("2");
				defaultModel.setImg("http://www.events.example/ResourceServer/picture/system/guanwang_blue.png");
				defaultModel.setLink("http://www.events.example");
				defaultModel.setType("0");
			}
			adsModels.add(defaultModel);
		}
		return adsModels;
	}

	/**
	 * Replaces all rows of recommendactivity with the objects in the "recommend" array. The delete
	 * and the inserts share one transaction. If the array key is missing or any insert throws,
	 * setTransactionSuccessful is never reached, endTransaction rolls back, the old rows remain
	 * and false is returned. An empty array commits an empty table.
	 */
	public static boolean saveRecommendActivities(JSONObject jsonObject){
		boolean saveSuccess = false;
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		sqLiteDatabase.beginTransaction();
		try {
			sqLiteDatabase.execSQL("delete from recommendactivity");
			JSONArray jsonArray = jsonObject.getJSONArray("recommend");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				// Fields are read with optString, which yields an empty string for an absent key,
				// so a missing field is stored as "" instead of failing the save. The order of the
				// values must match the fifteen listed columns.
				sqLiteDatabase.execSQL("insert into recommendactivity(aid, title, logo, timedescription, address, limitNum, signNum, " +
						"attentionNum, fee, type, explanation, oid, flag, sort, name) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{jsonObject2.optString("aid"),
						jsonObject2.optString("title"),jsonObject2.optString("logo"),jsonObject2.optString("timedescription"),
						jsonObject2.optString("address"),jsonObject2.optString("limitNum"),jsonObject2.optString("signNum"),
						jsonObject2.optString("attentionNum"),jsonObject2.optString("fee"),jsonObject2.optString("type"),
						jsonObject2.optString("explanation"),jsonObject2.optString("oid"),
						jsonObject2.optString("flag"),jsonObject2.optString("sort"),jsonObject2.optString("name")});
			}
			// Success must be marked after the last insert, because endTransaction in finally
			// commits only if this line was reached.
			sqLiteDatabase.setTransactionSuccessful();
			saveSuccess = true;
			return saveSuccess;
		} catch (Exception e) {
			return false;
		} finally {
			// The transaction is ended, either committed or rolled back, before the handle is
			// closed.
			sqLiteDatabase.endTransaction();
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Stores the "ads" array within one transaction, like saveRecommendActivities. The old rows
	 * are deleted only when the array has at least one entry, so an empty array leaves the current
	 * ads in place and still returns true.
	 */
	public static boolean saveAds(JSONObject jsonObject){
		boolean saveSuccess = false;
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		sqLiteDatabase.beginTransaction();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ads");
			int length = jsonArray.length();
			if (length>0) {
				sqLiteDatabase.execSQL("delete from ads");
			}
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				// No id is written here, so whatever id loadAds later reads is set by the table's
				// own definition.
				sqLiteDatabase.execSQL("insert into ads(img, link, type)" +
						" values(?,?,?)",
						new Object[]{jsonObject2.optString("img"),jsonObject2.optString("link"),jsonObject2.optString("type")});
			}
			sqLiteDatabase.setTransactionSuccessful();
			saveSuccess = true;
			return saveSuccess;
		} catch (Exception e) {
			return false;
		} finally {
			sqLiteDatabase.endTransaction();
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Loads recommended activities with the highest sort value first, and turns the two count
	 * columns into display strings. Returns null on any exception and an empty list when the table
	 * is empty.
	 */
	public static List<ActivityModel> loadRecommendActivities(){
		List<ActivityModel> recommendModels = new ArrayList<ActivityModel>();
		Cursor cursor = null;
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getReadableDatabase();
		try {
			cursor = sqLiteDatabase.rawQuery("select aid, title, logo, timedescription, address, signNum, attentionNum, fee, type, name from " +
					"recommendactivity order by sort desc ", null);
			while (cursor.moveToNext()) {
				ActivityModel activityModel = new ActivityModel();
				activityModel.setAid(cursor.getString(0));
				activityModel.setTitle(cursor.getString(1));
				activityModel.setLogo(cursor.getString(2));
				activityModel.setTimedescription(cursor.getString(3));
				activityModel.setAddress(cursor.getString(4));
				String SignNum = cursor.getString(5);
				// A null or empty count is shown as zero. "12" becomes "12" plus the sign-up
				// suffix, while "" or null becomes "0" plus the same suffix. Empty values occur
				// because the save methods store absent JSON fields as "".
				if (SignNum!=null&&!"".equals(SignNum)) {
					SignNum = SignNum + "人报名";
				} else {
					SignNum = "0人报名";
				}
				activityModel.setSignNum(SignNum);
				String AttNum = cursor.getString(6);
				// The attention count follows the same rule with its own suffix: "5" becomes "5"
				// plus the suffix, and null or "" becomes "0" plus the suffix.
				if (AttNum!=null&&!"".equals(AttNum)) {
					AttNum = AttNum + "感兴趣";
				} else {
					AttNum = "0感兴趣";
				}
				activityModel.setAttentionNum(AttNum);
				activityModel.setFee(cursor.getString(7));
				activityModel.setType(cursor.getString(8));
				activityModel.setName(cursor.getString(9));
				recommendModels.add(activityModel);
			}
			return recommendModels;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Uses the same mapping as loadRecommendActivities, but over the activity table and ordered by
	 * aid descending. saveActivities repeats this query to build its result.
	 */
	public static List<ActivityModel> loadActivities(){
		List<ActivityModel> activityModels = new ArrayList<ActivityModel>();
		Cursor cursor = null;
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getReadableDatabase();
		try {
			// The ten selected columns are read by position below, so indexes 0 to 9 must follow
			// this order.
			cursor = sqLiteDatabase.rawQuery("select aid, title, logo, timedescription, address, " +
					"signNum, attentionNum, fee, type, name from activity order by aid desc ", null);
			while (cursor.moveToNext()) {
				ActivityModel activityModel = new ActivityModel();
				activityModel.setAid(cursor.getString(0));
				activityModel.setTitle(cursor.getString(1));
				activityModel.setLogo(cursor.getString(2));
				activityModel.setTimedescription(cursor.getString(3));
				activityModel.setAddress(cursor.getString(4));
				String SignNum = cursor.getString(5);
				if (SignNum!=null&&!"".equals(SignNum)) {
					SignNum = SignNum + "人报名";
				} else {
					SignNum = "0人报名";
				}
				activityModel.setSignNum(SignNum);
				String AttNum = cursor.getString(6);
				if (AttNum!=null&&!"".equals(AttNum)) {
					AttNum = AttNum + "感兴趣";
				} else {
					AttNum = "0感兴趣";
				}
				activityModel.setAttentionNum(AttNum);
				activityModel.setFee(cursor.getString(7));
				activityModel.setType(cursor.getString(8));
				activityModel.setName(cursor.getString(9));
				activityModels.add(activityModel);
			}
			return activityModels;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Replaces the activity table with the "activity" array and returns the stored rows in the
	 * same form as loadActivities. The read-back runs inside the still-open transaction, so it
	 * sees the new rows before they are committed. On any failure everything is rolled back and
	 * null is returned.
	 */
	public static List<ActivityModel> saveActivities(JSONObject object){
		Cursor cursor = null;
		List<ActivityModel> activityModels = new ArrayList<ActivityModel>();
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		sqLiteDatabase.beginTransaction();
		try {
			sqLiteDatabase.execSQL("delete from activity");
			JSONArray jsonArray = object.getJSONArray("activity");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				sqLiteDatabase.execSQL("insert into activity(aid, title, logo, timedescription, address, limitNum, signNum, " +
						"attentionNum, fee, type, explanation, oid, flag, sort, name) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[]{jsonObject.optString("aid"),
						jsonObject.optString("title"),jsonObject.optString("logo"),jsonObject.optString("timedescription"),
						jsonObject.optString("address"),jsonObject.optString("limitNum"),jsonObject.optString("signNum"),
						jsonObject.optString("attentionNum"),jsonObject.optString("fee"),jsonObject.optString("type"),
						jsonObject.optString("explanation"),jsonObject.optString("oid"),
						jsonObject.optString("flag"),jsonObject.optString("sort"),jsonObject.optString("name")});
			}
			// Reading back from the table gives the result the aid ordering of this query and the
			// count formatting below, the same as a later loadActivities call would.
			cursor = sqLiteDatabase.rawQuery("select aid, title, logo, timedescription, address, " +
					"signNum, attentionNum, fee, type, name from activity order by aid desc ", null);
			while (cursor.moveToNext()) {
				ActivityModel activityModel = new ActivityModel();
				activityModel.setAid(cursor.getString(0));
				activityModel.setTitle(cursor.getString(1));
				activityModel.setLogo(cursor.getString(2));
				activityModel.setTimedescription(cursor.getString(3));
				activityModel.setAddress(cursor.getString(4));
				String SignNum = cursor.getString(5);
				if (SignNum!=null&&!"".equals(SignNum)) {
					SignNum = SignNum + "人报名";
				} else {
					SignNum = "0人报名";
				}
				activityModel.setSignNum(SignNum);
				String AttNum = cursor.getString(6);
				if (AttNum!=null&&!"".equals(AttNum)) {
					AttNum = AttNum + "感兴趣";
				} else {
					AttNum = "0感兴趣";
				}
				activityModel.setAttentionNum(AttNum);
				activityModel.setFee(cursor.getString(7));
				activityModel.setType(cursor.getString(8));
				activityModel.setName(cursor.getString(9));
				activityModels.add(activityModel);
			}
			// Reached only after both the inserts and the read-back succeed, so a failing read
			// also undoes the replacement.
			sqLiteDatabase.setTransactionSuccessful();
			return activityModels;
		} catch (Exception e) {
			return null;
		} finally {
			sqLiteDatabase.endTransaction();
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Stores one activity's discussion posts and returns them as HelpReplyModel objects. The
	 * delete clears the whole activitydiscussion table, not only rows for this aid, so rows of
	 * other activities are removed by the call. Every inserted row is tagged with the top-level
	 * "aid", not a per-post value.
	 */
	public static List<HelpReplyModel> saveDiscussions(JSONObject object){
		Cursor cursor = null;
		SQLiteDatabase dbd = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		dbd.beginTransaction();
		List<HelpReplyModel> list = new ArrayList<HelpReplyModel>();
		try {
			// optString gives "" when "aid" is absent. That same value is then used both for the
			// inserts and as the filter of the read-back query.
			String aid = object.optString("aid");
			dbd.execSQL("delete from activitydiscussion ");
			JSONArray array = object.getJSONArray("discussion");
			int length = array.length();
			for(int i =0; i < length; i++){
				JSONObject obj = array.getJSONObject(i);
				dbd.execSQL("insert into activitydiscussion(did, aid, content, account, name, avatar, sex, personalized, updatetime, time) values(?,?,?,?,?,?,?,?,?,?)",
						new Object[]{obj.optString("did"), aid, obj.optString("content"),
						obj.optString("account"), obj.optString("name"),
						obj.optString("avatar"), obj.optString("sex"), obj.optString("personalized"),
						obj.optString("updatetime"), obj.optString("time")});
			}

			// The select maps did to the rid and aid to the topic id. The id column at index 10 is
			// not written by the insert above, so its value is set by the table.
			cursor = dbd.rawQuery("select did, aid, account, name, avatar, sex, personalized, updatetime, content, time, id " +
					" from activitydiscussion where aid = ? order by did desc ", new String[]{aid});
			while(cursor.moveToNext()){
				HelpReplyModel model = new HelpReplyModel();
				model.setRid(cursor.getString(0));
				model.setTopicid(cursor.getString(1));
				model.setAccount(cursor.getString(2));
				model.setName(cursor.getString(3));
				model.setAvatar(cursor.getString(4));
				model.setSex(cursor.getString(5));
				model.setPersonalized(cursor.getString(6));
				model.setUpdatetime(cursor.getString(7));
				model.setContent(cursor.getString(8));
				model.setTime(cursor.getString(9));
				model.setId(cursor.getString(10));
				list.add(model);
			}
			// Committing after the read-back makes the delete, the inserts and the query one
			// atomic step. Any exception rolls all of them back and returns null.
			dbd.setTransactionSuccessful();
			return list;
		}catch(Exception e){
			return null;
		}finally{
			dbd.endTransaction();
			if(cursor != null){
				cursor.close();
			}
			if(dbd != null){
				dbd.close();
			}
		}
	}

	// Returns the id of the inserted row, or -1 on failure.
	public static int insertDiscussion(UserModel userModel,String aid, String content){
		// Adds a single post by the given user to activitydiscussion without touching existing
		// rows. The time column is filled from DateUtil.now(), and no did is supplied.
		int id = -1;
		Cursor cursor = null;
		SQLiteDatabase dbd = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		dbd.beginTransaction();
		try {
			dbd.execSQL("insert into activitydiscussion(aid, account, name, avatar, sex, personalized, updatetime, content, time) values(?,?,?,?,?,?,?,?,?)",
					new Object[]{aid, userModel.getAccount(), userModel.getName(), userModel.getAvater(),
					userModel.getSex(), userModel.getPersonalized(), userModel.getUpdateTime(), content,
					DateUtil.now()});
			// last_insert_rowid() is tracked per connection, so it must run on the same handle and
			// inside the same transaction as the insert. This query returns that value once per
			// table row. Since the insert just added a row, moveToFirst succeeds and the first
			// copy is taken.
			cursor = dbd.rawQuery("select last_insert_rowid() from activitydiscussion", null);
			if(cursor.moveToFirst()){
				id =  cursor.getInt(0);
			}
			dbd.setTransactionSuccessful();
		} catch (Exception e) {
			// A failure here, including one from the id query, rolls back the insert because
			// setTransactionSuccessful was not reached, and id becomes -1.
			e.printStackTrace();
			id = -1;
		}finally{
			dbd.endTransaction();
			if(cursor != null){
				cursor.close();
			}
			if(dbd != null){
				dbd.close();
			}
		}
		return id;
	}


	/**
	 * Reads all stored organizations without ordering. Unlike the activity loaders, an exception
	 * yields an empty list instead of null.
	 */
	public static List<OrganizationModel> loadOrganizations(){
		Cursor cursor = null;
		List<OrganizationModel> data = new ArrayList<OrganizationModel>();
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getReadableDatabase();
		try {
			cursor = sqLiteDatabase.rawQuery("select oid, logo, name, signature, type, merber," +
					" fans, isOffLineCheck from organization ", null);
			while (cursor.moveToNext()) {
				OrganizationModel organizationModel = new OrganizationModel();
				organizationModel.setOid(cursor.getString(0));
				organizationModel.setLogo(cursor.getString(1));
				organizationModel.setName(cursor.getString(2));
				organizationModel.setSignature(cursor.getString(3));
				organizationModel.setType(cursor.getString(4));
				organizationModel.setMerber(cursor.getString(5));
				organizationModel.setFans(cursor.getString(6));
				String checkType = cursor.getString(7);
				// Only the exact string "0" turns the offline check on. "1", "" or a null column
				// value all give false.
				if ("0".equals(checkType)) {
					organizationModel.setOffLineCheck(true);
				} else {
					organizationModel.setOffLineCheck(false);
				}
				data.add(organizationModel);
			}
		} catch (Exception e) {
			return new ArrayList<OrganizationModel>();
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
		return data;
	}

	/**
	 * Replaces the organization table with the "list" array inside one transaction and returns the
	 * rows read back. The offline check flag uses the same "0" rule as loadOrganizations.
	 */
	public static List<OrganizationModel> saveOrganizations(JSONObject object){
		Cursor cursor = null;
		List<OrganizationModel> data = new ArrayList<OrganizationModel>();
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance()
				.getDataManager().getWritableDatabase();
		sqLiteDatabase.beginTransaction();

		try {
			sqLiteDatabase.execSQL("delete from organization ");
			JSONArray jsonArray = object.getJSONArray("list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				sqLiteDatabase.execSQL("insert into organization(oid, logo, name, signature," +
						" type, merber, fans, isOffLineCheck) values(?,?,?,?,?,?,?,?)",
						new Object[]{jsonObject.optString("oid"),
						jsonObject.optString("logo"),jsonObject.optString("name"),
						jsonObject.optString("signature"),jsonObject.optString("type"),
						jsonObject.optString("merber"),jsonObject.optString("fans"),
						jsonObject.optString("isOffLineCheck")});
			}
			cursor = sqLiteDatabase.rawQuery("select oid, logo, name, signature, type, merber, " +
					"fans, isOffLineCheck from organization ", null);
			while (cursor.moveToNext()) {
				OrganizationModel organizationModel = new OrganizationModel();
				organizationModel.setOid(cursor.getString(0));
				organizationModel.setLogo(cursor.getString(1));
				organizationModel.setName(cursor.getString(2));
				organizationModel.setSignature(cursor.getString(3));
				organizationModel.setType(cursor.getString(4));
				organizationModel.setMerber(cursor.getString(5));
				organizationModel.setFans(cursor.getString(6));
				String checkType = cursor.getString(7);
				if ("0".equals(checkType)) {
					organizationModel.setOffLineCheck(true);
				} else {
					organizationModel.setOffLineCheck(false);
				}
				data.add(organizationModel);
			}
			sqLiteDatabase.setTransactionSuccessful();
			return data;
		} catch (Exception e) {
			// On failure the delete is rolled back and null is returned, as in saveActivities, so
			// the caller can tell a failure from an empty list.
			return null;
		} finally {
			sqLiteDatabase.endTransaction();
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Returns the messages stored for one account, newest id first. An empty list comes back both
	 * when the account has none and when the query throws.
	 */
	public static List<ActivityMessage> loadMessages(String account){
		Cursor cursor = null;
		List<ActivityMessage> data = new ArrayList<ActivityMessage>();
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getReadableDatabase();
		try {
			cursor = sqLiteDatabase.rawQuery("select id, logo, title, type, content, time, account from activitymessage where account = ? order by id desc ", new String[]{account});
			while (cursor.moveToNext()) {
				ActivityMessage message = new ActivityMessage();
				message.setId(cursor.getString(0));
				message.setLogo(cursor.getString(1));
				message.setTitle(cursor.getString(2));
				message.setType(cursor.getString(3));
				message.setContent(cursor.getString(4));
				message.setTime(cursor.getString(5));
				message.setAcc(cursor.getString(6));
				data.add(message);
			}
		} catch (Exception e) {
			return new ArrayList<ActivityMessage>();
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
		return data;
	}

	/**
	 * Rows whose read column is '1' are the ones countUnreadMessages counts, and this update sets
	 * them to '0'. It runs without a transaction, and an exception is caught and returns silently,
	 * so the caller gets no result either way.
	 */
	public static void markMessagesRead(String account){
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		try {
			sqLiteDatabase.execSQL("update activitymessage set read = '0' where account = ? and read = '1' ", new Object[]{account});
		} catch (Exception e) {
			return ;
		} finally {
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
	}

	/**
	 * Counts this account's rows with read = '1'. The count is taken only if the cursor has a
	 * first row, so zero matches give 0. With three matching rows, moveToNext succeeds and
	 * getCount returns 3. An exception returns the count as it stood, which is 0 if getCount had
	 * not yet run.
	 */
	public static int countUnreadMessages(String account){
		int count = 0;
		Cursor cursor = null;
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getReadableDatabase();
		try {
			cursor = sqLiteDatabase.rawQuery("select id from activitymessage where account = ? and read = '1' ", new String[]{account});
			if (cursor.moveToNext()) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			return count;
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
		return count;
	}

	/**
	 * Deletes the message that matches both id and account. execSQL reports no affected-row count,
	 * so true means only that the statement ran; it is also returned when no row matched.
	 */
	public static boolean deleteMessage(String id,String account){
		boolean deleteSuccess = false;
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		try {
			sqLiteDatabase.execSQL("delete from activitymessage where id = ? and account = ?; ", new Object[]{id, account});
			deleteSuccess = true;
		} catch (Exception e) {
			return false;
		} finally {
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
		return deleteSuccess;
	}

	/**
	 * Returns messages with an id greater than the given one, newest first. No account filter is
	 * applied, so rows of every account are included. Returns an empty list on failure, as
	 * loadMessages does.
	 */
	public static List<ActivityMessage> loadMessagesAfter(String id){
		Cursor cursor = null;
		List<ActivityMessage> data = new ArrayList<ActivityMessage>();
		SQLiteDatabase sqLiteDatabase = DawmApplication.getInstance().getDataManager().getReadableDatabase();
		try {
			cursor = sqLiteDatabase.rawQuery("select id, logo, title, type, content, time, account from activitymessage where id > ? order by id desc ", new String[]{id});
			while (cursor.moveToNext()) {
				ActivityMessage message = new ActivityMessage();
				message.setId(cursor.getString(0));
				message.setLogo(cursor.getString(1));
				message.setTitle(cursor.getString(2));
				message.setType(cursor.getString(3));
				message.setContent(cursor.getString(4));
				message.setTime(cursor.getString(5));
				message.setAcc(cursor.getString(6));
				data.add(message);
			}
		} catch (Exception e) {
			return new ArrayList<ActivityMessage>();
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (sqLiteDatabase!=null) {
				sqLiteDatabase.close();
			}
		}
		return data;
	}
}
