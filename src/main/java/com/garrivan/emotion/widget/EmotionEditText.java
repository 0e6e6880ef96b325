/*
 * EditText that shows emotion keys as inline images. Text set on it is converted by EmotionParser,
 * and so is each emotion inserted at the cursor.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class EmotionEditText extends EditText{

	private Context context = null;
	public EmotionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EmotionEditText(Context context) {
		super(context);
		this.context = context;
	}

	public EmotionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Uses getContext() because the context field is assigned only after super() returns, and
		// the superclass constructor may already call setText.
		if(!TextUtils.isEmpty(text)){
			SpannableStringBuilder builder = EmotionParser.parse(getContext(), text);
			super.setText(builder, type);
		}else{
			super.setText(text, type);
		}
	}
	
	public final void insertEmotion(String key) {
		int length = length();
		int selectionEnd = getSelectionEnd();
		Editable editable = getText();
		// Inserts at the cursor, or appends when the cursor is at the end of the text.
		if(selectionEnd < length){
			editable.insert(selectionEnd, EmotionParser.parse(context, key));
		}else{
			editable.append(EmotionParser.parse(context, key));
		}
		int nl = 0;
		if(key != null){
			nl = key.length();
		}
		// The parsed text is as long as the key, so the cursor lands just after the new emotion;
		// for example, cursor 3 and the 7-character key "\em_025" give 10.
		setSelection(selectionEnd + nl);
	}

}
