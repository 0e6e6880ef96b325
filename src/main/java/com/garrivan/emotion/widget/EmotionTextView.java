/*
 * Display-only counterpart of EmotionEditText. Any non-empty text set on it goes through
 * EmotionParser, so emotion keys appear as images.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmotionTextView extends TextView {

	public EmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmotionTextView(Context context) {
		super(context);
	}

	public EmotionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Empty or null text goes straight to TextView without being parsed.
		if(!TextUtils.isEmpty(text)){
			SpannableStringBuilder builder = EmotionParser.parse(getContext(), text);
			super.setText(builder, type);
		}else{
			super.setText(text, type);
		}
	}

}
