/*
 * Draws a row or column of equal-sized text cells as a segmented tab bar, tracks which cell is
 * selected and reports taps that change the selection to a listener. initView reads the labels,
 * colors and sizes from XML attributes and builds two rounded-rectangle drawables: a stroked one
 * set as the whole view's background, and an unstroked fill drawn behind the selected cell.
 * onMeasure sizes every cell to the widest and tallest label plus padding, fits the cells to the
 * measure spec and stores each cell's rectangle in bounds. onDraw and onTouchEvent both depend on
 * those rectangles. onDraw paints the dividers, the selected cell's fill with only its outer
 * corners rounded, and each centered label.
 */
package com.melvetro.huangqiu.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melvetro.huangqiu.dawm.R;

public class TitleMenuView extends View {
    /**
     * Together with startX, this is the ACTION_DOWN position of the current gesture; the tapped
     * cell is taken from it, not from where the finger is lifted.
     */
    private float startY;

    private String[] menus = null;
    private BackgroundDrawable normalDrawble = null;
    private BackgroundDrawable selectedDrawble = null;

    /**
     * Index of the selected cell; a tap on another cell or setCurrentIndex changes it.
     */
    private int currentIndex = 0;
    private float startX;
    private float currentY;
    private float currentX;

    private int radius;
    private int textSize;
    private int paddingLeftRight;
    private int paddingTopBottom;
    private int selectedColor;
    private int strokeColor;
    /**
     * Together with itemHeight, this is the size shared by every cell; the label loop in onMeasure
     * only grows it, and an AT_MOST limit along the stacking axis may then shrink it.
     */
    private int itemWidth;
    private int itemHeight;
    private Paint paint;
    /**
     * One rectangle per cell in view coordinates, filled by onMeasure; onDraw indexes it by menu
     * position, so it must match menus before drawing.
     */
    private Rect[] bounds;
    /**
     * Measured label sizes, used both for sizing cells and for centering text in onDraw.
     */
    private Rect[] textBounds;
    /**
     * Square of the platform touch slop, so movement is compared as a squared distance with no
     * square root.
     */
    private int touchSlop;
    private int defaultColor;
    /**
     * True from ACTION_DOWN until the finger moves beyond the slop; ACTION_UP selects a cell only
     * while it is still true.
     */
    private boolean inTapRegion;


    /**
     * Declaration order matters: initView picks the constant by ordinal from the menuOrientation
     * attribute, so 0 is horizontal and 1 is vertical.
     */
    public enum Orientation{
        horizontal(0),vertical(1);
        int value;
        Orientation(int value){
            this.value=value;
        }
    }
    private Orientation orientation;

    /**
     * Called only when a tap changes the selection, with the new index.
     */
    public interface TabListener{
        void onItemClick(int currentIndex);
    }
    private TabListener listener;

    public TitleMenuView(Context context) {
        super(context);
        initView(context, null);

    }

    public TitleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public TitleMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Reads the styled attributes with fallbacks of 5dp corners, 14sp text, 10dp padding, a white
     * normal color and a fixed selected color, then builds both drawables and the shared text
     * paint.
     */
    private void initView(Context context, AttributeSet attrs) {
        TypedArray ta=context.obtainStyledAttributes(attrs,R.styleable.TitleMenuView);
        orientation=Orientation.values()[ta.getInt(R.styleable.TitleMenuView_menuOrientation,0)];//设置排列的方式

        radius=ta.getDimensionPixelSize(R.styleable.TitleMenuView_menuRadius, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,context.getResources().getDisplayMetrics()));//按钮的边角半径
        textSize=ta.getDimensionPixelSize(R.styleable.TitleMenuView_menuTextSize,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,14,context.getResources().getDisplayMetrics()));
        paddingTopBottom=ta.getDimensionPixelSize(R.styleable.TitleMenuView_menuTextSize,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,context.getResources().getDisplayMetrics()));
        paddingLeftRight=ta.getDimensionPixelSize(R.styleable.TitleMenuView_menuTextSize,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,context.getResources().getDisplayMetrics()));

        defaultColor =ta.getColor(R.styleable.TitleMenuView_normalColor,Color.parseColor("#ffffff"));
        selectedColor=ta.getColor(R.styleable.TitleMenuView_selectedColor,Color.parseColor("#0099CC"));
        // Without a strokeColor attribute, the border and dividers use the selected color.
        strokeColor=ta.getColor(R.styleable.TitleMenuView_strokeColor,selectedColor);

        String menus_str=ta.getString(R.styleable.TitleMenuView_menus);
        if(menus_str!=null){
            // The pipe is escaped because split takes a regex, so "Home|News|Me" gives three
            // cells; with no attribute, menus stays null and only the background is drawn.
            menus= menus_str.split("\\|");
        }

        // Recycled only after the last attribute read, because the TypedArray can't be used
        // afterwards.
        ta.recycle();

        int strokeWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2, context.getResources().getDisplayMetrics());
        // Stroked, so its outline is inset by half the stroke width; setStrokeWidth and
        // setStrokeColor each rebuild its path.
        normalDrawble=new BackgroundDrawable(radius,true,defaultColor);
        normalDrawble.setStrokeWidth(strokeWidth);//设置边框宽度

        normalDrawble.setStrokeColor(strokeColor);//设置边框颜色
        setBackgroundDrawable(normalDrawble);

        // No stroke width is ever set on this one, so it is only filled; onDraw rebuilds its path
        // for the selected cell on every draw.
        selectedDrawble =new BackgroundDrawable(radius,false,selectedColor);

        paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(defaultColor);

        touchSlop=ViewConfiguration.getTouchSlop()*ViewConfiguration.getTouchSlop();
        inTapRegion =false;
    }

    /**
     * Measures every label, grows the shared cell size to fit the largest label plus padding,
     * resolves width and height for each mode, then lays the cells out edge to edge from the
     * origin.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);

        int width=MeasureSpec.getSize(widthMeasureSpec);
        int height=MeasureSpec.getSize(heightMeasureSpec);

        if(menus!=null&&menus.length>0){
            // Arrays are reallocated only when the menu count changes, and their Rects are reused,
            // so repeated measure passes allocate little.
            if(bounds==null||bounds.length!=menus.length){
                bounds=new Rect[menus.length];
            }
            if(textBounds==null||textBounds.length!=menus.length){
                textBounds=new Rect[menus.length];
            }

            for(int i=0;i<menus.length;i++){
                String menu=menus[i];
                if(menu!=null){
                    if(textBounds[i]==null){
                        textBounds[i]=new Rect();
                    }
                    paint.getTextBounds(menu,0,menu.length(),textBounds[i]);

                    // The cell grows to the widest label plus padding on both sides; a null entry
                    // is skipped.
                    if(itemWidth <textBounds[i].width()+paddingLeftRight *2){
                        itemWidth =textBounds[i].width()+paddingLeftRight *2;
                    }
                    if(itemHeight <textBounds[i].height()+paddingTopBottom *2){
                        itemHeight =textBounds[i].height()+paddingTopBottom *2;
                    }
                }
            }

            //width matrix
            switch (widthMode){
                case MeasureSpec.AT_MOST:
                    // Example, horizontal with three cells of 80px: a limit of 200 gives 200 <=
                    // 240, so each cell narrows to 66; a limit of 300 shrinks the view to 240.
                    if(orientation==Orientation.horizontal){
                        if(width<= itemWidth *menus.length){
                            itemWidth =width/menus.length;
                        }else{
                            width= itemWidth *menus.length;
                        }
                    }else{
                        // Across a vertical stack, a limit no larger than one cell is kept as the
                        // width and itemWidth is left unchanged; a larger limit shrinks to one
                        // cell.
                        if(width<= itemWidth){

                        }else{
                            width= itemWidth;
                        }
                    }
                    break;
                // EXACTLY keeps the given size, and cells are neither stretched nor shrunk to
                // match it.
                case MeasureSpec.EXACTLY:
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // With no limit, a row is exactly as wide as all its cells, and a column is
                    // capped at one cell's width.
                    if(orientation==Orientation.horizontal){
                        width= itemWidth *menus.length;
                    }else{
                        if(width> itemWidth){
                            width= itemWidth;
                        }
                    }
                    break;
                default:
                    width=0;
            }

            //height matrix
            switch (heightMode){
                case MeasureSpec.AT_MOST:
                    // The height rules mirror the width rules with the axes swapped: in a vertical
                    // stack cells may shrink to height / count, and across a horizontal row the
                    // height is capped at one cell.
                    if(orientation==Orientation.vertical){
                        if(height<= itemHeight *menus.length){
                            itemHeight =height/menus.length;
                        }else{
                            height= itemHeight *menus.length;
                        }
                    }else{
                        if(height<= itemHeight){

                        }else{
                            height= itemHeight;
                        }
                    }
                    break;
                case MeasureSpec.EXACTLY:
                    break;
                case MeasureSpec.UNSPECIFIED:
                    if(orientation==Orientation.vertical){
                        height= itemHeight *menus.length;
                    }else{
                        if(height> itemHeight){
                            height= itemHeight;
                        }
                    }
                    break;
                default:
                    height=0;
            }

            // Example, horizontal with itemWidth 66: cell 2 spans from left 132 to right 198, and
            // from top 0 to itemHeight.
            for(int i=0;i<menus.length;i++){
                if(bounds[i]==null){
                    bounds[i]=new Rect();
                }
                if(orientation==Orientation.horizontal){
                    bounds[i].left= itemWidth *i;
                    bounds[i].top=0;
                }else{
                    bounds[i].left=0;
                    bounds[i].top= itemHeight *i;
                }
                bounds[i].right=bounds[i].left+ itemWidth;
                bounds[i].bottom=bounds[i].top+ itemHeight;
            }
        }else{
            // With nothing to show, an unspecified axis collapses to 0, while bounded modes keep
            // the spec size.
            if(widthMode==MeasureSpec.UNSPECIFIED){
                width=0;
            }

            if(heightMode==MeasureSpec.UNSPECIFIED){
                height=0;
            }
        }

        setMeasuredDimension(width,height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking the action drops the pointer-index bits before comparing.
        switch (event.getAction()& MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                inTapRegion=true;
                startX=event.getX();
                startY=event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                // The cell index is the down position divided by the cell size, truncated:
                // horizontal with startX 150 and itemWidth 66 gives 2.
                if(inTapRegion){
                    int pressIndex;
                    if(orientation==Orientation.horizontal){
                        pressIndex=(int)(startX/ itemWidth);
                    }else{
                        pressIndex=(int)(startY/ itemHeight);
                    }

                    // Tapping the current item, or past the last cell, neither redraws nor calls the listener.
                    if(currentIndex!=pressIndex&&menus!=null&&pressIndex<menus.length){
                        currentIndex=pressIndex;
                        invalidate();
                        if(listener!=null){
                            listener.onItemClick(currentIndex);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                currentX=event.getX();
                currentY=event.getY();
                // Each delta is truncated to int before squaring, so a move of 3.7 by 4.2 counts
                // as 9 + 16 = 25.
                int sqReal=(int)(currentX-startX)*(int)(currentX-startX)+(int)(currentY-startY)*(int)(currentY-startY);
                if(sqReal>touchSlop){
                    inTapRegion=false;
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what lets the view receive the MOVE and
        // UP events of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(menus!=null&&menus.length>0){
            for(int i=0;i<menus.length;i++){
                // A divider follows every cell except the last, drawn in the stroke color on the
                // shared paint.
                if(i<menus.length-1){
                    paint.setColor(strokeColor);
                    if(orientation==Orientation.horizontal){
                        canvas.drawLine(bounds[i].right,0,bounds[i].right,getHeight(),paint);
                    }else{
                        canvas.drawLine(bounds[i].left, itemHeight *(i+1),bounds[i].right, itemHeight *(i+1),paint);
                    }
                }
                if(i==currentIndex&&selectedDrawble!=null){
                    // top-left top-right bottom-left bottom-right
                    int arr[]=new int[]{0,0,0,0};
                    // Only the outer ends of the strip keep rounded corners, so the fill fits
                    // inside the rounded background: the first cell gets its leading corners, the
                    // last cell its trailing ones, and middle cells none.
                    if(orientation==Orientation.horizontal){
                        if(i==0){
                            arr[0]=radius;
                            arr[2]=radius;
                        }else if(i==menus.length-1){
                            arr[1]=radius;
                            arr[3]=radius;
                        }
                    }else{
                        if(i==0){
                            arr[0]=radius;
                            arr[1]=radius;
                        }else if(i==menus.length-1){
                            arr[2]=radius;
                            arr[3]=radius;
                        }
                    }
                    // This overload only stores the radii; the setBounds call below is what
                    // rebuilds the path with them, so this order must stay.
                    selectedDrawble.setRadius(arr[0],arr[1],arr[2],arr[3]);
                    selectedDrawble.setBounds(bounds[i]);
                    selectedDrawble.draw(canvas);
                    // The selected label is drawn in the normal color over the filled cell, while
                    // the others use the selected color on the plain background.
                    paint.setColor(defaultColor);
                }else{
                    paint.setColor(selectedColor);
                }
                // Text is centered by its measured bounds: with itemWidth 66, text width 30,
                // itemHeight 40 and text height 20 in cell 2, x = 132 + 18 = 150 and the baseline
                // y = 0 + 30 = 30.
                canvas.drawText(menus[i],bounds[i].left+(itemWidth-textBounds[i].width())/2,bounds[i].top+(itemHeight +textBounds[i].height())/2,paint);
            }
        }
    }

    public void setOnTabListener(TabListener listener){
        this.listener=listener;
    }

    /**
     * Orientation changes both the cell layout and the view size, so a measure pass is requested,
     * not just a redraw.
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        requestLayout();
        invalidate();
    }

    public String[] getMenus() {
        return menus;
    }

    /**
     * A new array needs a measure pass, because bounds and textBounds are sized and filled there
     * and onDraw relies on them matching.
     */
    public void setMenus(String[] menus) {
        this.menus = menus;
        requestLayout();
        invalidate();
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Used for the selected cell's corners at the next draw; the background drawable keeps the
     * radius it was built with.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Text size changes the label bounds and so the cell size, hence the layout request.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public int getPaddingTopBottom() {
        return paddingTopBottom;
    }

    public void setPaddingTopBottom(int paddingTopBottom) {
        this.paddingTopBottom = paddingTopBottom;
        invalidate();
    }

    public int getPaddingLeftRight() {
        return paddingLeftRight;
    }

    public void setPaddingLeftRight(int paddingLeftRight) {
        this.paddingLeftRight = paddingLeftRight;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Redraws only; the listener is not called.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        invalidate();
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    /**
     * A rectangle with a separate radius per corner, optionally inset for a stroke. Its outline is
     * a Path built in setBounds, so every change to the radius or stroke must go through setBounds
     * before draw uses the path.
     */
    public class BackgroundDrawable extends Drawable{
        private int topLeftRadius;
        private int topRightRadius;
        private int bottomRightRadius;
        private int bottomLeftRadius;

        private Path path;
        private int strokeColor;
        private int strokeWidth=0;//边框宽度
        private int backgroundColor;//背景色

        /**
         * The last bounds passed in, kept so the setters can rebuild the path in the same place.
         */
        private int left;
        private int top;
        private int right;
        private int bottom;

        private boolean hasStroke;
        private Paint paint;

        /**
         * All four corners start with the same radius, and strokeWidth starts at 0, so nothing is
         * stroked until setStrokeWidth is called.
         */
        public BackgroundDrawable(int radius, boolean hasStroke, int backgroundColor){
            this.bottomRightRadius=radius;
            this.bottomLeftRadius=radius;
            this.topRightRadius=radius;
            this.topLeftRadius=radius;
            this.hasStroke=hasStroke;
            this.backgroundColor=backgroundColor;

            paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        public void draw(Canvas canvas) {
            // A color of 0 is fully transparent, so the fill is skipped.
            if(backgroundColor!=0){
                paint.setColor(backgroundColor);
                paint.setStyle(Paint.Style.FILL);//设置为实心
                canvas.drawPath(path,paint);
            }
            // A zero stroke width skips the outline, which is drawn on top of the fill with the
            // same paint.
            if(strokeWidth>0){
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);//设置为空心
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setStrokeWidth(strokeWidth); //线条宽度
                canvas.drawPath(path,paint);
            }
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // The superclass call keeps getBounds in step; Drawable.setBounds(Rect), as used in
            // onDraw, also ends up here.
            super.setBounds(left, top, right, bottom);
            this.left=left;
            this.top=top;
            this.right=right;
            this.bottom=bottom;
            // The inset is half the stroke, integer-divided: a 6px stroke moves each edge in by 3,
            // so the outline, drawn centered on the path, ends at the bounds.
            if(hasStroke){
                left=left+strokeWidth/2;
                top=top+strokeWidth/2;
                right=right-strokeWidth/2;
                bottom=bottom-strokeWidth/2;
            }
            // The path is traced clockwise from the top edge; each arcTo uses a square of side 2r
            // at its corner and sweeps 90 degrees, starting at -90 for the top-right corner and
            // then at 0, 90 and 180 for the others.
            path=new Path();
            path.moveTo(left+topLeftRadius,top);
            path.lineTo(right-topRightRadius,top);
            path.arcTo(new RectF(right-topRightRadius*2,top,right,top+topRightRadius*2),-90,90);
            path.lineTo(right,bottom-bottomRightRadius);
            path.arcTo(new RectF(right-bottomRightRadius*2,bottom-bottomRightRadius*2,right,bottom),0,90);
            path.lineTo(left+bottomLeftRadius,bottom);
            path.arcTo(new RectF(left,bottom-bottomLeftRadius*2,left+bottomLeftRadius*2,bottom),90,90);
            path.lineTo(left,top+topLeftRadius);
            path.arcTo(new RectF(left,top,left+topLeftRadius*2,top+topLeftRadius*2),180,90);
            path.close();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        /**
         * Sets all four corners alike and rebuilds the path at the stored bounds at once.
         */
        public void setRadius(int radius){
            this.bottomRightRadius=radius;
            this.bottomLeftRadius=radius;
            this.topRightRadius=radius;
            this.topLeftRadius=radius;
            setBounds(left,top,right,bottom);
        }

        /**
         * Stores the radii without rebuilding the path; setBounds must follow before drawing.
         */
        public void setRadius(int tlRadius, int trRadius, int blRadius, int brRadius){
            this.topLeftRadius=tlRadius;
            this.topRightRadius=trRadius;
            this.bottomLeftRadius=blRadius;
            this.bottomRightRadius=brRadius;
        }

        public void setHasStroke(boolean hasStroke){
            this.hasStroke=hasStroke;
            setBounds(left,top,right,bottom);
        }

        /**
         * Like the other setters below, this rebuilds the path at the stored bounds, since the
         * stroke inset depends on the width.
         */
        public void setStrokeWidth(int strokeWidth){
            this.strokeWidth=strokeWidth;
            setBounds(left,top,right,bottom);
        }

        public void setStrokeColor(int strokeColor){
            this.strokeColor=strokeColor;
            setBounds(left,top,right,bottom);
        }

        public void setBgColor(int backgroundColor){
            this.backgroundColor=backgroundColor;
            setBounds(left,top,right,bottom);
        }


    }

}
