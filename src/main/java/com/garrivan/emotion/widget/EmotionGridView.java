/*
 * Shows one page of emotions as a seven-column grid of 21 cells. The first 20 cells are icons from
 * consecutive resource ids starting at resourceBase, and the last cell is a delete button. setPage
 * chooses the page and the listener. A tap turns its cell into a global emotion number, formats
 * that as a three-digit key and reports it; a tap on the last cell reports a delete instead.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvetro.huangqiu.dawm.R;

/**
 * 表情vPage的GridView
 */
public class EmotionGridView extends GridView implements AdapterView.OnItemClickListener{

	private Context context;
	private int emotionPage;
	private EmotionSelectListener listener;
	private int resourceBase;
	private float density ;
	private int iconSize;
	public EmotionGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public EmotionGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EmotionGridView(Context context) {
		super(context);
		init(context);
	}
	
	//为了让GridView纵向上铺满屏幕
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits. An
		// AT_MOST spec with it lets the grid measure every row instead of scrolling, and
		// WrapViewPager reads that height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	private void init(Context context) {
		this.context = context;
		setNumColumns(7);//7列表情
		density = context.getResources().getDisplayMetrics().density;
		setVerticalSpacing((int)(15*density));
		iconSize = (int) (32*density);//图标大小32dp
		setGravity(Gravity.CENTER);
		setOnItemClickListener(this);
		setAdapter(new EmotionAdapter());
		setSelector(new BitmapDrawable());//去掉点击背景
	}

	/**
	 * resourceBase moves 20 ids per page, so page 2 starts 40 above page 0, and cells 0 to 19 add
	 * their position to it.
	 */
	public final void setPage(int page , EmotionSelectListener listener) {
		this.listener = listener;
		this.emotionPage = page;
		// 第一个表情图片的资源id，每页20个表情
		resourceBase = 2130837594 + 20*page;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
		// Position 20 is the last of the 21 cells, the delete icon.
		if(pos != 20){
			if(listener != null){
				// Example: page 1, cell 5 gives emotion 25, which is formatted below as "\em_025".
				pos = emotionPage * 20 + pos ;
				String key;
				// Zero-padding keeps every key at three digits, which EmotionParser's pattern
				// requires.
				if(pos < 10){
					key = "\\em_00" + pos;
				}else if(pos < 100){
					key = "\\em_0" + pos;
				}else{
					key = "\\em_" + pos;
				}
				listener.onEmotionSelected(key);
			}
		}else{
			if(listener != null){
				listener.onDelete();
			}
		}
	}

	static final class ViewHolder{
		public ImageView icon;
	}
	private final class EmotionAdapter extends BaseAdapter{

		/**
		 * holder is shared across calls and is valid only for the view being bound in the current
		 * getView.
		 */
		private ViewHolder holder;
		@Override
		public final int getCount() {
			return 21;
		}

		@Override
		public final Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public final long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public final View getView(int pos, View chile, ViewGroup grpup) {
			// A recycled view without a holder tag is rebuilt as if it were new.
			if (chile == null || chile.getTag() == null) {
				holder = new ViewHolder();
				LinearLayout linearLayout = new LinearLayout(context);
				chile = linearLayout;
				linearLayout.setGravity(Gravity.CENTER);
				holder.icon = new ImageView(context);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(iconSize, iconSize);
				holder.icon.setLayoutParams(params);
				linearLayout.addView(holder.icon);
				chile.setTag(holder);
			}else{
				holder = (ViewHolder) chile.getTag();
			}
			// Cells 0 to 19 show resourceBase + pos; cell 20 shows the delete icon.
			if(pos != 20){
				holder.icon.setImageResource(resourceBase + pos);
			}else{
				holder.icon.setImageResource(R.drawable.emotion_delete);
			}
			return chile;
		}
		
	}
}
