/*
 * Lays radio buttons out left to right and wraps to a new row when the next visible child would
 * pass the available width, skipping GONE children. onMeasure and onLayout repeat the same
 * accumulation, so the row breaks they find match.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

public class FlowRadioGroup extends RadioGroup {

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        // 当前行号
        int row = 0;
        //宽和高
        int height = 0;
        int width = 0;
        for(int index = 0; index < count; index++){
            View view = getChildAt(index);
            if(view.getVisibility() != View.GONE){
                // Measures each child with an unspecified spec, so it takes its natural size
                // regardless of the group's width.
                view.measure(0, 0);
                int widthItem = view.getMeasuredWidth();
                int heightItem = view.getMeasuredHeight();
                
                width +=widthItem;
                // Height is the row count times the current child's height, so rows are assumed to
                // share one height and the last visible child sets the total; with no visible
                // child it stays 0.
                height = (row * heightItem) + heightItem;
                if(width > measuredWidth){
                    row++;
                    height = (row * heightItem) + heightItem;
                    width = widthItem;
                }
            }
        }
        setMeasuredDimension(measuredWidth, height);
    }

    
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int row = 0;
        int childCount = getChildCount();
        int measuredWidth = r - l;
        int width=0, height =0;
        
        for(int index = 0; index < childCount; index++){
            View childAt = getChildAt(index);
            if(childAt.getVisibility() != View.GONE){
                int childAtMeasureWidth = childAt.getMeasuredWidth();
                int childAtMeasureHeight = childAt.getMeasuredHeight();
                
                width += childAtMeasureWidth;
                int layoutHeight = (row * childAtMeasureHeight) + childAtMeasureHeight;
                height = layoutHeight;
                if(width > measuredWidth){
                    row++;
                    layoutHeight = (row * childAtMeasureHeight) + childAtMeasureHeight;
                    height= layoutHeight;
                    width = childAtMeasureWidth;
                }
                
                // Example: a width of 300 and three 120 by 40 children give frames (0,0,120,40)
                // and (120,0,240,40); the third overflows, since 360 > 300, and goes to
                // (0,40,120,80), matching the measured height of 80.
                childAt.layout(width - childAtMeasureWidth, layoutHeight - childAtMeasureHeight, width, height);
            }
        }
    }
}
