/*
 * Only isFastDoubleClick keeps state: one static lastClickTime shared by every caller, so an
 * accepted click anywhere rejects clicks everywhere for the next 500 ms. The other methods read
 * build fields, this package's PackageInfo or secure settings, match strings against fixed
 * patterns, or forward to NetworkUtil, ChatDao and Md5Util. The aliases return another method's
 * result unchanged.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Patterns;

/**
 * 点击间隔、设备信息、版本、输入格式和密码的工具
 */
public final class ClickUtil {

	/** 两次点击之间的最短间隔（毫秒） */
	private static final long CLICK_INTERVAL = 500;

	/** 上次被接受的点击时间，初值让第一次点击总能通过 */
	private static long lastClickTime = -CLICK_INTERVAL;

	/**
	 * 判断是否快速点击：距上次被接受的点击不足间隔时返回true，这次点击不被记录
	 */
	public static boolean isFastDoubleClick() {
		// Uptime ignores wall-clock changes, so setting the system time cannot shift the window.
		long time = SystemClock.uptimeMillis();
		long interval = time - lastClickTime;
		// Trace: a click is accepted at 1000. A call at 1300 gives 300 and is rejected, leaving
		// 1000 recorded; a call at 1600 gives 600, passes and records 1600. An interval of 0
		// counts as a new click.
		if (0 < interval && interval < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static boolean isFastClick() {
		return isFastDoubleClick();
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}

	/**
	 * 设备ID：系统的ANDROID_ID
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceId(Context context) {
		return getAndroidId(context);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 异常报告前面的设备信息
	 */
	public static String getDeviceInfo() {
		return "厂商：" + Build.MANUFACTURER + "\n型号：" + Build.MODEL
				+ "\n系统版本：" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT
				+ ")\n";
	}

	/**
	 * 当前应用的版本号，读取失败时为0
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static int getAppVersion(Context context) {
		return getVersionCode(context);
	}

	/**
	 * 当前应用的版本名称，读取失败时为null
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 消息设置中声音和振动都关闭（静音）时不发通知
	 */
	public static boolean isNotifyEnabled() {
		return ChatDao.getPmSoundStatus(ChatDao.getLoginAccount()) != 3;
	}

	/**
	 * 手机号码：1开头的11位数字
	 */
	public static boolean isPhoneNumber(String phone) {
		// matches must cover the whole string: "12345678901" passes, while ten digits, a "+86"
		// prefix or a trailing space fail.
		return phone != null && phone.matches("1\\d{10}");
	}

	public static boolean isMobileNumber(String phone) {
		return isPhoneNumber(phone);
	}

	public static boolean isPhoneValid(String phone) {
		return isPhoneNumber(phone);
	}

	/**
	 * 账号是否有效（账号即手机号码）
	 */
	public static boolean isValid(String account) {
		return isPhoneNumber(account);
	}

	public static boolean isEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isEmailValid(String email) {
		return isEmail(email);
	}

	/**
	 * 昵称只能包含汉字、字母、数字和全角的特殊字符
	 */
	public static boolean isNickValid(String nick) {
		// The ranges are CJK ideographs U+4E00–U+9FA5, ASCII letters and digits, CJK punctuation
		// U+3000–U+303F (the ideographic space included) and the fullwidth/halfwidth block
		// U+FF00–U+FFEF. The '+' rejects an empty nickname, and ASCII spaces, underscores and
		// emoji fail.
		return nick != null
				&& nick.matches("[\\u4e00-\\u9fa5a-zA-Z0-9\\u3000-\\u303f\\uff00-\\uffef]+");
	}

	public static boolean isValidNickname(String nick) {
		return isNickValid(nick);
	}

	/**
	 * 上传和保存的密码：明文密码的MD5
	 */
	public static String encryptPassword(String password) {
		return Md5Util.md5(password);
	}

	public static String encodePassword(String password) {
		return encryptPassword(password);
	}
}
