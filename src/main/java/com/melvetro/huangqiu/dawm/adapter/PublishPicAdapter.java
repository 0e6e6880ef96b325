/*
 * Feeds a picture-picker grid with one cell per local image path plus a trailing "add" cell, which
 * disappears once the list holds maxCount paths. Pictures are drawn by the Universal Image Loader
 * singleton using the application's default display options.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class PublishPicAdapter extends BaseAdapter {

	private Context context;
	private List<String> pictures = new ArrayList<>();
	/**
	 * The default of 9 is always replaced by the constructor argument.
	 */
	private int maxCount = 9;
	private DisplayImageOptions displayOptions = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public PublishPicAdapter(Context context, List<String> pictures, int maxCount) {
		super();
		this.context = context;
		this.pictures = pictures;
		this.maxCount = maxCount;
		displayOptions = DawmApplication.getInstance().createDefaultOptions();
	}

	@Override
	public int getCount() {
		// With maxCount 9 and 3 paths this gives 4 cells, the last being the add cell; 9 paths
		// give 9 cells and no add cell; a null list gives only the add cell.
		return pictures == null ? 1 : pictures.size() == maxCount ? maxCount : pictures.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for the add cell, which lets callers tell it apart from a picture path.
		return pictures == null ? null : pictures.size() == maxCount ? pictures.get(position) : position >= 0
				&& position < pictures.size() ? pictures.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, which is why the lint
		// warning is suppressed.
		convertView = View.inflate(context, R.layout.publish_help_item, null);
		ImageView iv = (ImageView) convertView.findViewById(R.id.item_grid_image);

		int picSize = pictures == null ? 0 : pictures.size();
		// The add cell sits at position picSize; a full list has no position there.
		boolean isShowAddItem = (position == picSize);

		if (isShowAddItem) {
			iv.setImageResource(R.drawable.btn_add_pic);
		} else {
			String path = pictures.get(position);
			imageLoader.displayImage("file:///" + path, iv, displayOptions);
		}
		return convertView;
	}
}
