/*
 * Lists image folders for a picker, with an extra first row for all images ahead of the folders
 * themselves. Row 0 shows the total image count across all folders and the first folder's cover,
 * while row i shows folder i − 1. selectedIndex marks one row with a visible indicator, and
 * setFolders or setSelectedIndex trigger a redraw.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.FolderDetail;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class FolderAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list and is never set to null, because setFolders only assigns non-empty
	 * lists.
	 */
	private List<FolderDetail> folders = new ArrayList<FolderDetail>();
	private LayoutInflater inflater;
	private Context context;

	int coverSize;
	int selectedIndex = 0;

	public FolderAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		coverSize = this.context.getResources().getDimensionPixelOffset(R.dimen.folder_cover_size);
	}

	public void setFolders(List<FolderDetail> folders) {
		// A null or empty argument clears the stored list in place, which also empties any list
		// that was passed in earlier.
		if (folders != null && folders.size() > 0)
			this.folders = folders;
		else
			this.folders.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One more than the number of folders, to make room for the all-images row.
		return folders.size() + 1;
	}

	@Override
	public Object getItem(int i) {
		return getFolder(i);
	}

	// 第0项为“所有图片”，没有对应的文件夹
	private FolderDetail getFolder(int i) {
		// Row 0 has no folder behind it, so null is returned.
		if (i == 0)
			return null;
		return folders.get(i - 1);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		FolderViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.multi_images_folder_item, viewgroup, false);
			holder = new FolderViewHolder(view);
		} else {
			holder = (FolderViewHolder) view.getTag();
		}

		if (holder != null) {
			if (i == 0) {
				holder.name.setText("所有图片");
				// countImages sums the image counts of all folders; folders with 3 and 5 images
				// give "8张".
				holder.size.setText(countImages() + "张");
				if (folders.size() > 0) {
					FolderDetail f = folders.get(0);
					ImageLoader.getInstance().displayImage("file:///" + f.cover.path, holder.cover);
				}
			} else {
				FolderDetail folder = getFolder(i);
				holder.name.setText(folder.name);
				holder.size.setText(folder.images.size() + "张");
				ImageLoader.getInstance().displayImage("file:///" + folder.cover.path, holder.cover, DawmApplication.getInstance().createDefaultOptions());
			}

			if (selectedIndex == i) {
				holder.indicator.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the indicator keeps its space in the row's
				// layout.
				holder.indicator.setVisibility(View.INVISIBLE);
			}
		}

		return view;
	}

	class FolderViewHolder {
		ImageView cover;
		TextView name;
		TextView size;
		ImageView indicator;

		/**
		 * Sets itself as the view's tag so that a recycled view yields this holder.
		 */
		FolderViewHolder(View view) {
			cover = (ImageView) view.findViewById(R.id.cover);
			name = (TextView) view.findViewById(R.id.name);
			size = (TextView) view.findViewById(R.id.size);
			indicator = (ImageView) view.findViewById(R.id.indicator);
			view.setTag(this);
		}
	}

	private int countImages() {
		int count = 0;
		if (folders == null || folders.size() <= 0)
			return count;

		for (FolderDetail f : folders) {
			count += f.images.size();
		}

		return count;
	}

	public void setSelectedIndex(int i) {
		// Skips the redraw when the selection does not change.
		if (selectedIndex == i)
			return;
		selectedIndex = i;
		notifyDataSetChanged();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
