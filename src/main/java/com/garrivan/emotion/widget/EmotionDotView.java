/*
 * Draws a row of seven small circles centred on the screen width, with the dot at selectedIndex
 * darker than the others. Sizes come from the display density, and setSelectedIndex both
 * recomputes the row position and asks for a redraw.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 表情下方的小圆点View
 */
public class EmotionDotView extends View {
	private int selectedIndex;
	private float radius;//圆点半径
	private Paint paint;
	private float spacing;//间距
	private int screenWidth;
	private float density;
	private float startX;
	private int dotCount;
	public EmotionDotView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initMetrics();
	}

	public EmotionDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMetrics();
	}

	public EmotionDotView(Context context) {
		super(context);
		initMetrics();
	}

	private void initMetrics() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		density = getResources().getDisplayMetrics().density;
		radius = 3*density;
		spacing = 10*density;
		paint = new Paint();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for(int i = 0 ; i  < dotCount ; i++){
			if(i == selectedIndex){
				paint.setColor(Color.GRAY);
			}else{
				paint.setColor(Color.LTGRAY);
			}
			// Each centre is one diameter plus the spacing from the one before it; at density 2
			// the radius is 6 and the spacing 20, so the step is 32 px.
			float cx = startX + (spacing + radius*2)*i;
			// Using the radius as cy makes the circles touch the top edge of the view.
			float cy = radius;
			canvas.drawCircle(cx, cy, radius, paint);
		}
	}

	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
		// dotCount stays 0 until the first call, so nothing is drawn before then.
		dotCount = 7;
		float w = radius*2*dotCount + spacing*(dotCount - 1);
		// At density 2 the row spans 12*7 + 20*6 = 204 px, so on a 1080 px wide screen startX is
		// 438.
		startX = (screenWidth - w)/2f;
		// postInvalidate lets this run from any thread.
		postInvalidate();
	}
	
}
