/*
 * Full-screen pager for previewing a list of images passed as the serialized "list" extra, with a
 * checkbox that toggles the current image's isSelected flag. The shared position field ties the
 * pager, checkbox and list together. onPageSelected moves it and syncs the checkbox, and the
 * checkbox listener writes back into images at that index. Confirm returns the images still
 * selected, as paths or as ImageDetail objects depending on the "from" extra. The title and back
 * key leave without a RESULT_OK.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.ImageDetail;
import com.melvetro.huangqiu.widget.GralleryViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览界面
 */
public class PreviewImageActivity extends FragmentActivity{
	
	/**
	 * Index of the page on screen. The checkbox listener reads it to know which image to update.
	 */
	private int position;
	
	private GralleryViewPager pager;

	/**
	 * The default is 1, and for any value other than 0, confirm returns ImageDetail objects under
	 * "list".
	 */
	private int fromSource = 1; //来源，为0时返回选中图片的路径
	
	private List<ImageDetail> images = null;
	
	private CheckBox selectCheckBox = null;
	
	private Button confirmButton = null;
	
	/**
	 * 标题文字
	 */
	private TextView titleView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_image_layout);
		Intent i = getIntent();
		fromSource = i.getIntExtra("from", 1);
		// The starting index is read from the "poisition" key, so callers must use this exact
		// spelling.
		position = i.getIntExtra("poisition", 0);
		images = (ArrayList<ImageDetail>)i.getSerializableExtra("list");
		
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText(getString(R.string.preview));
		titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.commit).setVisibility(View.GONE);
		selectCheckBox = (CheckBox)findViewById(R.id.checkbox);
		// This runs before the listener is attached, so the initial check does not change any
		// image's flag.
		selectCheckBox.setChecked(true);
		selectCheckBox.setVisibility(View.VISIBLE);
		selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				images.get(position).isSelected = isChecked;
				updateConfirmText();
			}
		});
		
		confirmButton = (Button)findViewById(R.id.sure);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				//返回选中图片的路径
				if(fromSource == 0){
					ArrayList<String> paths = new ArrayList<String>();
					for (ImageDetail image : images) {
						if(image.isSelected){
							paths.add(image.path);
						}
					}
					i.putExtra("select_result", paths);
				}
				else{
					List<ImageDetail> images_new = new ArrayList<ImageDetail>();
					for (ImageDetail image : images) {
						if(image.isSelected){
							images_new.add(image);
						}
					}
					i.putExtra("list", (Serializable)images_new);
				}
				PreviewImageActivity.this.setResult(RESULT_OK, i);
				finishWithAnimation();
			}
		});
		pager = (GralleryViewPager) findViewById(R.id.jazzy_pager);
		pager.setOnPageChangeListener(pageChangeListener);
		pager.setTransitionEffect(GralleryViewPager.TransitionEffect.CubeOut);
		pager.setPageMargin(30);
		// A limit equal to the list size keeps every page's ImageView alive once it has been
		// created.
		pager.setOffscreenPageLimit(images == null ? 0 : images.size());
		pager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
			
			@Override
			public int getCount() {
				return images == null ? 0 : images.size();
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = new ImageView(PreviewImageActivity.this);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage("file:///" + images.get(position).path, view, DawmApplication.getInstance().createDefaultOptions());
				container.addView(view);
				// The page view is registered with the pager under its index.
				pager.setObjectForPosition(view, position);
				return view;
			}
		});
		pager.setCurrentItem(position);
		
		updateConfirmText();
	}
	
	/**
	 * 页面切换
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int position) {
			// position must be updated before setChecked. setChecked fires onCheckedChanged when
			// the state changes, and that listener writes to images.get(position). Updating
			// position afterwards would copy the new page's state onto the previous image.
			PreviewImageActivity.this.position = position;
			//判断这个是不是勾选过
			if(images.get(position).isSelected){
				selectCheckBox.setChecked(true);
			}else{
				selectCheckBox.setChecked(false);
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finishWithAnimation();
				// Back leaves without calling setResult, so the caller receives the default
				// cancelled result.
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 带动画结束activity
	 */
	private void finishWithAnimation(){
		finish();
		// This is called after finish: the returning screen gets no enter animation, and this
		// screen exits with zoom_exit.
		overridePendingTransition(0, R.anim.zoom_exit);
	}
	
	/**
	 * Counts flagged images across the whole list, not only the pages visited. For example, 3
	 * selected shows "确定(3)", and 0 shows the plain label.
	 */
	private void updateConfirmText(){
		int count = 0;
		for (int i = 0; i < images.size(); i ++) {
			if(images.get(i).isSelected){
				count ++;
			}
		}
		if(count > 0){
			confirmButton.setText("确定(" + count + ")");
		}
		else{
			confirmButton.setText("确定");
		}
	}
}
