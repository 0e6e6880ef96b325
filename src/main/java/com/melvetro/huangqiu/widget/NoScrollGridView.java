/*
 * A GridView that measures itself tall enough to show all of its rows, so it does not scroll on
 * its own and can sit inside a scrolling parent.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class NoScrollGridView extends GridView {

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec stores the mode in its top two bits, so MAX_VALUE >> 2 is the largest size
        // it can hold. AT_MOST with this bound lets the grid take the full height its items need.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
