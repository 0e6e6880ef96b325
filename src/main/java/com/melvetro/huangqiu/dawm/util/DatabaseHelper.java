/*
 * Creates and opens the local SQLite file dawm.db, which holds login records, relations, chat and
 * system messages, help topics and replies, activities, organizations and ads. SQLiteOpenHelper
 * calls onCreate only when the file does not exist yet, so every table below is built in one pass
 * on first open. Because onUpgrade is empty, raising the version number leaves existing tables as
 * they are. Most columns are TEXT, including times and flags, so callers store and compare those
 * values as strings.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库 登陆和关系数据保存
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

	/** 当前上下文环境 */
	static Context appContext = null;

	/** 数据库引用 */
	public static DatabaseHelper instance = null;

	/**
	 * Version 1 is passed here, and on open the stored version is compared against it to choose
	 * between onCreate and onUpgrade. The context is also stored in the static appContext, so the
	 * static field holds the context of whichever helper was constructed last.
	 */
	public DatabaseHelper(Context dawmActivity) {
		super(dawmActivity, "dawm.db", null, 1);
		appContext = dawmActivity;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Each table gets an autoincrement integer id, so SQLite never reuses the ids of deleted
		// rows; keys that come from elsewhere, such as tid, rid, aid, oid and did, sit in their
		// own columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + "loginlist"
				+ " (id INTEGER PRIMARY KEY autoincrement, account TEXT, name TEXT, sex TEXT, avatar TEXT, personalized TEXT, time TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "relation"
				+ " (id INTEGER PRIMARY KEY autoincrement, myacc TEXT, account TEXT, name TEXT, sex TEXT, avatar TEXT, personalized TEXT, anonymityavatar TEXT, type TEXT, distance TEXT, city TEXT, updatetime TEXT); ");

		// immessage keeps per-line read and send flags, while message also carries the sender's
		// avatar and name, an unread column and a msgType column.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "immessage"
				+ " (id INTEGER PRIMARY KEY autoincrement, fromU TEXT, toU TEXT, content TEXT, type TEXT, isread TEXT, sendFlag TEXT, time TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "message"
				+ " (id INTEGER PRIMARY KEY autoincrement, fromU TEXT, toU TEXT, content TEXT, type TEXT, fromavatar TEXT, fromname TEXT, unread TEXT, msgType TEXT, time TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "helptopic"
				+ " (id INTEGER PRIMARY KEY autoincrement, tid INTEGER, account TEXT, name TEXT, sex TEXT, avatar TEXT, personalized TEXT, updatetime TEXT, type TEXT, content TEXT, picture TEXT, voice TEXT, backid TEXT, urgencydegree TEXT, answer TEXT, district TEXT, reply TEXT, time TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "helpreply"
				+ " (id INTEGER PRIMARY KEY autoincrement, rid INTEGER, topicid INTEGER, parentid INTEGER, account TEXT, name TEXT, avatar TEXT, sex TEXT, personalized TEXT, updatetime TEXT, type TEXT, content TEXT, time TEXT); ");

		// myhelptopic has exactly the same columns as helptopic, and myhelpreply differs from
		// helpreply only by its extra flag column.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "myhelptopic"
				+ " (id INTEGER PRIMARY KEY autoincrement, tid INTEGER, account TEXT, name TEXT, sex TEXT, avatar TEXT, personalized TEXT, updatetime TEXT, type TEXT, content TEXT, picture TEXT, voice TEXT, backid TEXT, urgencydegree TEXT, answer TEXT, district TEXT, reply TEXT, time TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "myhelpreply"
				+ " (id INTEGER PRIMARY KEY autoincrement, rid INTEGER, topicid INTEGER, parentid INTEGER, account TEXT, name TEXT, avatar TEXT, sex TEXT, personalized TEXT, updatetime TEXT, type TEXT, content TEXT, flag TEXT, time TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "pmsound"
				+ " (id INTEGER PRIMARY KEY autoincrement, account TEXT, status TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ "sysmessage" 
				+ " (id INTEGER PRIMARY KEY autoincrement, account TEXT, logo TEXT, title TEXT, content TEXT, isread TEXT, time TEXT); ");

		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ "ads" 
				+ " (id INTEGER PRIMARY KEY autoincrement, img TEXT, link TEXT, type TEXT); ");
		
		// The extra blank string only adds a space before the table name, which SQLite ignores;
		// recommendactivity and activity share one column layout.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ " "
				+ "recommendactivity"
				+ " (id INTEGER PRIMARY KEY autoincrement, aid INTEGER, title TEXT, logo TEXT, timedescription TEXT, address TEXT, limitNum INTEGER, signNum INTEGER, participateNum INTEGER, attentionNum INTEGER, fee TEXT, type TEXT, explanation TEXT, oid INTEGER, flag TEXT, sort INTEGER, name TEXT); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ " "
				+ "activity"
				+ " (id INTEGER PRIMARY KEY autoincrement, aid INTEGER, title TEXT, logo TEXT, timedescription TEXT, address TEXT, limitNum INTEGER, signNum INTEGER, participateNum INTEGER, attentionNum INTEGER, fee TEXT, type TEXT, explanation TEXT, oid INTEGER, flag TEXT, sort INTEGER, name TEXT); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ "activitydiscussion" 
				+ " (id INTEGER PRIMARY KEY autoincrement, did INTEGER, aid INTEGER, account TEXT, name TEXT, avatar TEXT, sex TEXT, personalized TEXT, updatetime TEXT, content TEXT, time TEXT); ");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ "organization" 
				+ " (id INTEGER PRIMARY KEY autoincrement, oid INTEGER, name TEXT, logo TEXT, signature TEXT, type TEXT, merber TEXT, fans TEXT, isOffLineCheck TEXT); ");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ "activitymessage" 
				+ " (id INTEGER PRIMARY KEY autoincrement, account TEXT, logo TEXT, title TEXT, type TEXT, content TEXT, time TEXT, read TEXT); ");
		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ "organizationmessage" 
				+ " (id INTEGER PRIMARY KEY autoincrement, _id INTEGER, account TEXT, o_id INTEGER, o_name TEXT, o_logo TEXT, content TEXT, type TEXT, isRead TEXT, sendFlag TEXT, time TEXT); ");
	}

	/**
	 * Because this method is empty, existing installs keep the schema they were created with even
	 * if onCreate changes, since onCreate does not run again for an existing file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
