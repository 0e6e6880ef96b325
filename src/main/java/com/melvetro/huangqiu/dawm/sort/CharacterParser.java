/*
 * One lazily created instance, obtained through the synchronized getInstance, holds a pinyin4j
 * format that is set once in the constructor and only read afterwards. convert returns exactly
 * what toPinyin returns.
 */
package com.melvetro.huangqiu.dawm.sort;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，用于通讯列表按首字母排序
 */
public final class CharacterParser {

	private static CharacterParser instance = null;

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * 把字符串中的汉字换成拼音（取第一个读音，小写无声调），其他字符原样保留
	 */
	public String toPinyin(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// pinyin4j gives null for a char with no reading, so "张3" becomes "zhang3". A
			// surrogate pair is looked up half by half, and each half is copied as it is.
			if (pinyins != null && pinyins.length > 0) {
				builder.append(pinyins[0]);
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	public String convert(String text) {
		return toPinyin(text);
	}
}
