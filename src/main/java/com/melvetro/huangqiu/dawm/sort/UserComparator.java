/*
 * Sorts UserModel items by their sort letters: "@" comes first, "#" comes last, and the rest
 * follow String.compareTo. Any other argument type throws ClassCastException.
 */
package com.melvetro.huangqiu.dawm.sort;

import com.melvetro.huangqiu.dawm.model.UserModel;

import java.util.Comparator;

/**
 * @desc  用来对通讯列表中的ListView中的数据
 */
public final class UserComparator implements Comparator {

	@Override
	public final int compare(Object contact1, Object contact2) {
		String sort1 = ((UserModel) contact1).getSortLetters();
		String sort2 = ((UserModel) contact2).getSortLetters();
		// 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
		if (sort1.equals(sort2)) {
			return 0;
		} else if (sort1.equals("@") || sort2.equals("#")) {
			return -1;
		} else if (sort1.equals("#") || sort2.equals("@")) {
			return 1;
		} else {
			return sort1.compareTo(sort2);
		}
	}
}
