/*
 * Copies text into a spannable and covers each "\em_NNN" key with an ImageSpan. The span's image
 * is the drawable whose name is the key without its backslash.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmotionParser {

	public static SpannableStringBuilder parse(Context context,CharSequence text){
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// The four backslashes in the Java string make a regex for one literal backslash. A key is
		// that backslash, "em_", then exactly three digits, in any letter case.
		Pattern pattern = Pattern.compile("\\\\em_[0-9]{3}",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		Drawable drawable = null;
		int iconSize = (int)(25*context.getResources().getDisplayMetrics().density);
		while(matcher.find()){
			// Dropping the leading backslash turns "\em_025" into the resource name "em_025".
			String key = matcher.group().substring(1);
			// getIdentifier returns 0 when no drawable has that name.
			int resId = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
			if(resId != 0){
				drawable = context.getResources().getDrawable(resId);
				// Each icon is 25dp square, for example 50 px at density 2.
				drawable.setBounds(0, 0, iconSize, iconSize);
			}else{
				drawable = null;
			}
			// 没有对应图片的表情保留原文字
			if(drawable != null){
				ImageSpan span = new ImageSpan(drawable);
				// The span is exclusive at both ends, so text typed next to it does not join it.
				builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
