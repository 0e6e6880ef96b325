/*
 * Hosts a seven-page pager of emotion grids with a row of dots beneath it. init inflates the
 * layout, selects dot 0 and attaches the pager adapter. The adapter builds each page as a new
 * EmotionGridView when it is needed, and every page change moves the selected dot. setListener
 * should run before any page is instantiated, because each page keeps the listener it was given
 * when it was created.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvetro.huangqiu.dawm.R;

/**
 * 表情输入控制
 */
public class EmotionContain extends LinearLayout implements ViewPager.OnPageChangeListener{

	public Context context;
	private WrapViewPager viewPager;
	private EmotionDotView dotView;
	private EmotionSelectListener listener;
	public EmotionContain(Context context) {
		super(context);
		init(context);
	}

	public EmotionContain(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EmotionContain(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		// Passing this as the root attaches the inflated children to this layout, so the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.emotion_container_layout,this);
		dotView = (EmotionDotView) findViewById(R.id.emotionDotView);
		dotView.setSelectedIndex(0);
		viewPager = (WrapViewPager) findViewById(R.id.viewPager);
		// The adapter reads listener only when it builds a page, so a page built before
		// setListener keeps null and ignores taps.
		viewPager.setAdapter(new EmotionPagerAdapter());
		viewPager.setOnPageChangeListener(this);
	}
	
	public final void setListener(EmotionSelectListener listener) {
		this.listener = listener;
	}
	
	final class EmotionPagerAdapter extends PagerAdapter{

		
		@Override
		public final int getCount() {
			// Seven pages of 20 emotions each, matching the seven dots that EmotionDotView draws.
			return 7;
		}

		@Override
		public final boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return arg0 == arg1;
		}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			EmotionGridView view = new EmotionGridView(context);
			view.setPage(position,listener);
			container.addView(view);
			return view;
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the darker dot on the page that is now showing.
		dotView.setSelectedIndex(arg0);
	}
	
	
}
