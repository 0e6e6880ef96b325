package com.melvetro.huangqiu.dawm;

/**
 * The style array EmotionView reads as ResourceArrays.Styleable.emotionViewAttrs: aapt's
 * R.styleable.EmotionView from res/values/attrs.xml.
 */
public final class ResourceArrays {

	public static final class Styleable {

		public static final int[] emotionViewAttrs = R.styleable.EmotionView;
	}
}
