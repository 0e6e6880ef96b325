/*
 * Watches the SMS content provider and, on each change, reads the newest inbox message. If the
 * body contains the marker text, the six-digit code in it goes to the listener set through
 * setListener. The Handler passed to the constructor decides which thread onChange runs on.
 */
package com.melvetro.huangqiu.dawm.util;

import android.app.Activity;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取短信内容，监听短信
 * 
 */
public final class SmsObserver extends ContentObserver {

    /** 监听接口 */
    public interface SmsCodeListener {
        void onCodeReceived(String code);
    }

    /** 当前activity */
    private Activity activity = null;

    /** 监听 */
    private SmsCodeListener listener = null;

    public SmsObserver(Activity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        
        Cursor cursor = null;
        // 读取收件箱中最新的一条短信
        cursor = activity.managedQuery(
                Uri.parse("content://sms/inbox"),
                new String[] { "_id", "address", "body", "read" }, null, null,
                "date desc limit 0, 1");
        // The query's sort clause ends in limit 0, 1, so at most the newest message by date is
        // read.
        if (cursor != null && cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put("read", "1");
            cursor.moveToNext();
            String body = cursor.getString(cursor.getColumnIndex("body"));

            if (body.contains("示例应用") && listener != null) {
                listener.onCodeReceived(extractCode(body));
            }
        }
    }

    /**
     * 提取短信验证码
     */
    private static String extractCode(String body) {

        // The lookarounds reject any digits touching the run, so only standalone six-digit numbers
        // match; in the text 123456 ref 1234567, only 123456 matches.
        Pattern patternCode = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])");
        Matcher matcherCode = patternCode.matcher(body);

        String smsCode = "";
        // The loop keeps the last match, so when there are two codes the later one wins.
        while (matcherCode.find()) {
            smsCode = matcherCode.group();
        }

        return smsCode;
    }

    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }
}
