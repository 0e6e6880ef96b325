/*
 * Supplies gallery pages to a state-saving fragment pager, one GralleryFragmentView per detail
 * entry. Each page it creates passes its click to the optional PageItemClickListener. The page is
 * also registered with the GralleryViewPager under its position.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.widget.GralleryFragmentView;
import com.melvetro.huangqiu.widget.GralleryViewPager;

import java.util.List;

public final class ImagePagerAdapter extends FragmentStatePagerAdapter {

	private List<GralleryDetailModel> details = null;
	private GralleryViewPager viewPager = null;
	/**
	 * Stays null until set, and page clicks are dropped until then.
	 */
	private PageItemClickListener itemClickListener = null;
	
	public ImagePagerAdapter(FragmentManager fm, List<GralleryDetailModel> details, 
			GralleryViewPager viewPager) {
		super(fm);
		this.details = details;
		this.viewPager = viewPager;
	}

	public void setItemClickListener(PageItemClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	public int getCount() {
		// Null details means no pages.
		return details == null ? 0 : details.size();
	}

	@Override
	public Fragment getItem(int position) {
		GralleryFragmentView fragment = GralleryFragmentView.newInstance(details.get(position));
		fragment.setOnGralleryItemClickListner(new GralleryFragmentView.GralleryItemClickListner() {
			
			@Override
			public void onGralleryItemClicked() {
				if (itemClickListener != null) {
					itemClickListener.onItemClicked();
				}
			}
		});
		// Records the new fragment against its position in the pager.
		viewPager.setObjectForPosition(fragment, position);
		return fragment;
	}
	
	public static interface PageItemClickListener {
		public void onItemClicked();
	}

}
