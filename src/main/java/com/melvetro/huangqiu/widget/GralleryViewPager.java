package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewPager for browsing pictures that turns its pages with a transition effect. The adapter
 * registers each page (its View or its Fragment) with setObjectForPosition so the pager can find
 * the two pages a swipe moves.
 */
public class GralleryViewPager extends ViewPager {

	public enum TransitionEffect {
		/** the pages turn like the outside of a cube */
		CubeOut
	}

	private static final float CUBE_ANGLE = 90f;

	private final Map<Integer, Object> objects = new HashMap<Integer, Object>();
	private TransitionEffect effect = null;

	public GralleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect;
	}

	public void setObjectForPosition(Object object, int position) {
		objects.put(position, object);
	}

	private View findViewFromObject(int position) {
		Object object = objects.get(position);
		if (object instanceof View) {
			return (View) object;
		}
		if (object instanceof Fragment) {
			return ((Fragment) object).getView();
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (effect == TransitionEffect.CubeOut) {
			View left = findViewFromObject(position);
			View right = findViewFromObject(position + 1);
			if (left != null) {
				left.setPivotX(left.getMeasuredWidth());
				left.setPivotY(left.getMeasuredHeight() * 0.5f);
				left.setRotationY(CUBE_ANGLE * offset);
			}
			if (right != null) {
				right.setPivotX(0);
				right.setPivotY(right.getMeasuredHeight() * 0.5f);
				right.setRotationY(-CUBE_ANGLE * (1 - offset));
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}
}
