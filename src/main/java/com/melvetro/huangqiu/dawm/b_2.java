package com.melvetro.huangqiu.dawm;

/**
 * The style array TitleMenuView reads as b_2.a.g: aapt's R.styleable.TitleMenuView from
 * res/values/attrs.xml.
 */
public final class b_2 {

	public static final class a {

		public static final int[] g = R.styleable.TitleMenuView;
	}
}
