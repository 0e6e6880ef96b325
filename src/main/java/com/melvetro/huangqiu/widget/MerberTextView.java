/*
 * Shows text in which the part before the first "/" is drawn larger than the rest. setText is
 * overridden so that every text passed to the view goes through this check. Text that is empty or
 * has no "/" is shown unchanged.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 改变部分字体大小的TextView
 * 
 * 要用"/"发分割
 */
public class MerberTextView extends TextView {

    public MerberTextView(Context context) {
        super(context);
    }

    public MerberTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MerberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        CharSequence result = text;
        if (!TextUtils.isEmpty(text) && text.toString().contains("/")) {
            // Only the first piece of the split is used, and it marks where the larger span ends.
            String[] curPrice = text.toString().split("/");
            SpannableString sSpan = new SpannableString(text);
            // The size is the current text size in pixels plus 25. For example, with a text size
            // of 40 px, the "99" in "99/month" is drawn at 65 px.
            sSpan.setSpan(new AbsoluteSizeSpan((int) (this.getTextSize() + 25)),
                    0, curPrice[0].length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            result = sSpan;
        }
        super.setText(result, type);
    }

}
