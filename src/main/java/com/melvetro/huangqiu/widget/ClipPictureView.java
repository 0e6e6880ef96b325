/*
 * Draws a crop-frame overlay: four rectangles shade everything outside a centered square whose
 * side is eight tenths of the view width, then four gray strips 5 px thick outline that square.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipPictureView extends View {

	public ClipPictureView(Context context) {
		super(context);
	}

	public ClipPictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipPictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	int width = getWidth();  //获取控件宽度  
        int height = getHeight();//获取控件高度
        
        Paint paint = new Paint();  
        paint.setColor(0x99000000);  
        // With integer math, a 1000 by 1600 view gives a square from x 100 to 900 and y 400 to
        // 1200, since the top is (1600 - 800) / 2; the shaded bands are the left and right tenths
        // plus the strips above and below the square.
        canvas.drawRect(0, 0, width/10, height, paint);    
        //画矩形2  
        canvas.drawRect((width *9)/10, 0, width, height, paint);    
        //画矩形3  
        canvas.drawRect(width/10, 0, width *9/10, (height- width *8/10)/2, paint);    
        //画矩形4  
        canvas.drawRect(width/10, width *8/10 + (height- width *8/10)/2, width *9/10, height, paint);  
        
        Paint paint2 = new Paint();  
        paint2.setColor(Color.GRAY);   

        // The strips sit just outside the square's edges and extend 5 px past each corner, so the
        // outline closes.
        canvas.drawRect(width/10 - 5, (height- width *8/10)/2 - 5 , width/10, (height- width *8/10)/2 + width *8/10 + 5 , paint2);    
        canvas.drawRect((width *9)/10, (height- width *8/10)/2 - 5 , (width *9)/10 + 5, (height- width *8/10)/2 + width *8/10 + 5, paint2);        
        canvas.drawRect(width/10 - 5, (height- width *8/10)/2 - 5 , (width *9)/10 + 5, (height- width *8/10)/2 , paint2);    
        canvas.drawRect(width/10 - 5 ,  width *8/10 + (height- width *8/10)/2, (width *9)/10 + 5 , width *8/10 + (height- width *8/10)/2 + 5, paint2);  
        
    }

}
