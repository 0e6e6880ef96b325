/*
 * Both methods use the same FLAGS, so decode reverses encode. decode turns invalid Base64 or
 * invalid UTF-8 into null instead of throwing.
 */
package com.melvetro.huangqiu.dawm.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * 二维码内容的编码：账号或JSON文本的UTF-8字节，用URL安全的Base64表示，可直接放在链接参数里
 */
public final class AccountCodec {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(UTF8), FLAGS);
	}

	/**
	 * 还原encode的结果；不是本编码产生的文本返回null
	 */
	public static String decode(String code) {
		try {
			// A fresh decoder reports malformed bytes rather than replacing them, which is what
			// makes bad UTF-8 return null.
			return UTF8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(code, FLAGS))).toString();
		} catch (IllegalArgumentException e) {
			return null;
		} catch (CharacterCodingException e) {
			return null;
		}
	}
}
