/*
 * Shows a full-screen, swipeable pager of images that the caller passes as the "list" extra,
 * starting at the page given by the "poisition" extra. A page-change listener keeps position in
 * step with the visible page. Back, and also a tap on an image when the "isClickFinish" extra is
 * true, leave through exitWithAnimation.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.melvetro.huangqiu.dawm.adapter.ImagePagerAdapter;
import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.widget.GralleryViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示查看原图的界面
 */
public class BrowserImageActivity extends BaseActivity {

	private GralleryViewPager viewPager;
	private ImagePagerAdapter pagerAdapter = null;
	private List<GralleryDetailModel> images = null;
	private int position;
	/**
	 * Set from the isClickFinish extra; decides whether tapping an image closes the screen.
	 */
	private boolean clickFinish = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_image_layout);
		Intent intent = getIntent();
		position = intent.getIntExtra("poisition", 0);
		clickFinish = intent.getBooleanExtra("isClickFinish", false);
		// The caller must put an ArrayList of GralleryDetailModel under "list" for this cast to
		// hold.
		images = (ArrayList<GralleryDetailModel>) intent
				.getSerializableExtra("list");
		viewPager = (GralleryViewPager) findViewById(R.id.jazzy_pager);
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setTransitionEffect(GralleryViewPager.TransitionEffect.CubeOut);
		viewPager.setPageMargin(30);
		pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				images, viewPager);
		pagerAdapter.setItemClickListener(new ImagePagerAdapter.PageItemClickListener() {

			@Override
			public void onItemClicked() {
				if (clickFinish) {
					exitWithAnimation();
				}
			}
		});
		viewPager.setAdapter(pagerAdapter);
		// Called after setAdapter, because a ViewPager with no adapter ignores setCurrentItem.
		viewPager.setCurrentItem(position);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			position = arg0;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 监控/拦截/屏蔽返回键
			exitWithAnimation();
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exitWithAnimation() {
		finish();
		// Replaces the default close transition: no enter animation and zoom_exit for the closing
		// screen.
		this.overridePendingTransition(0, R.anim.zoom_exit);
	}
}
