/*
 * Shows a grid of local images for multi-select, with an optional camera tile in the first cell.
 * With the camera tile on, adapter position p maps to image p - 1 and the count grows by one.
 * getImageAt, getCount and the click listener all apply this offset. Selection is held in each
 * ImageDetail's isSelected flag; taps flip it and notify the SelectionListener, which can refuse a
 * new selection by reporting the selection full.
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
import com.melvetro.huangqiu.dawm.model.ImageDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class ImagePickerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Whether position 0 is the camera tile instead of an image.
     */
    private boolean showCamera = true;
    /**
     * When false, image cells hide the checkmark.
     */
    private boolean showCheckmark = true;
    /**
     * Starts empty so that getCount works before setImages is called.
     */
    private List<ImageDetail> images = new ArrayList<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = DawmApplication.getInstance().createDefaultOptions();
    private SelectionListener listener = null;

    public ImagePickerAdapter(Context context, boolean showCamera) {
    	super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;
    }

    public void setShowCheckmark(boolean showCheckmark) {
        this.showCheckmark = showCheckmark;
    }

    public void setShowCamera(boolean b) {
        // Skips the redraw when the value does not change.
        if (showCamera == b) return;

        showCamera = b;
        notifyDataSetChanged();
    }

    public boolean isShowCamera() {
        return showCamera;
    }

	public void setImages(List<ImageDetail> pictures,
			ArrayList<String> selectedPictures) {
		// A non-empty list replaces the current one, and its flags are synced only when selected
		// paths are given; e.g. paths ["a"] with images a and b mark a selected and b unselected.
		// A null or empty list clears the current images instead.
		if (pictures != null && pictures.size() > 0) {
			this.images = pictures;
			if (selectedPictures != null && selectedPictures.size() > 0) {
				for (int loop = 0; loop < pictures.size(); loop++) {
					if (selectedPictures.contains(pictures.get(loop).path)) {
						pictures.get(loop).isSelected = true;
					} else {
						pictures.get(loop).isSelected = false;
					}
				}
			}
		} else {
			this.images.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, camera tile and image cell, so the list view recycles each kind only
		// into its own kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the camera tile, which exists only at position 0 with the camera on; every
		// other cell is type 1.
		return showCamera && position == 0 ? 0 : 1;
	}

	@Override
	public int getCount() {
		return showCamera ? images.size() + 1 : images.size();
	}

	@Override
	public Object getItem(int position) {
		return getImageAt(position);
	}

	private ImageDetail getImageAt(int position) {
		// Returns null for the camera tile; with the camera on, position 3 gives images index 2.
		return showCamera ? (position == 0 ? null : images.get(position - 1))
				: images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageDetail image = getImageAt(position);
		int viewType = getItemViewType(position);
		PickerItemHolder holder;
		if (convertView == null) {
			holder = new PickerItemHolder();
			// Inflated against the parent without attaching it, so the item's layout params are
			// kept.
			convertView = inflater.inflate(R.layout.multi_images_item, parent,
					false);
			holder.cameraView = (TextView) convertView
					.findViewById(R.id.camera);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);
			holder.checkmarkView = (ImageView) convertView
					.findViewById(R.id.checkmark);
			holder.maskView = convertView.findViewById(R.id.mask);
			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (PickerItemHolder) convertView.getTag();
		}
		// The camera tile hides every image part and gets no click listener here.
		if (viewType == 0) {
			holder.cameraView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.GONE);
			holder.checkmarkView.setVisibility(View.GONE);
			holder.maskView.setVisibility(View.GONE);
		} else {
			holder.cameraView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.checkmarkView.setVisibility(View.VISIBLE);
			holder.maskView.setVisibility(View.VISIBLE);

			// A selected image shows the selected icon and the mask, and an unselected one hides
			// the mask. With checkmarks off the checkmark is hidden and the mask stays visible
			// from the step above.
			if (showCheckmark) {
				holder.checkmarkView.setVisibility(View.VISIBLE);
				if (image.isSelected) {
					holder.checkmarkView.setImageResource(R.drawable.btn_selected);
					holder.maskView.setVisibility(View.VISIBLE);
				} else {
					holder.checkmarkView
							.setImageResource(R.drawable.btn_unselected);
					holder.maskView.setVisibility(View.GONE);
				}
			} else {
				holder.checkmarkView.setVisibility(View.GONE);
			}

			imageLoader.displayImage("file:///" + image.path, holder.imageView, displayOptions);
			// The listener gets the index into images, e.g. position 4 with the camera on gives 3.
			int index = showCamera ? position - 1 : position;
			convertView.setOnClickListener(new SelectionClickListener(
					holder.checkmarkView, holder.maskView, index));
		}
		return convertView;
	}

	/**
	 * Keeps the cell's checkmark and mask so a tap can update that cell directly without a full
	 * redraw.
	 */
	final class SelectionClickListener implements View.OnClickListener {

		private ImageView checkmarkView;
		private View maskView;
		private int position;

		public SelectionClickListener(ImageView checkmarkView, View maskView,
				int position) {
			this.checkmarkView = checkmarkView;
			this.maskView = maskView;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ImageDetail image = images.get(position);
			// Deselecting always goes through; selecting needs either no listener or one that
			// reports the selection as not full. In both cases the icon, mask and flag change
			// before the listener is told.
			if (image.isSelected) {
				maskView.setVisibility(View.GONE);
				checkmarkView.setImageResource(R.drawable.btn_unselected);
				image.isSelected = image.isSelected ? false : true;
				if (listener != null) {
					listener.onSelectionChanged(image);
				}
			} else if (listener == null || !listener.isSelectionFull()) {
				checkmarkView.setImageResource(R.drawable.btn_selected);
				maskView.setVisibility(View.VISIBLE);
				image.isSelected = image.isSelected ? false : true;
				if (listener != null) {
					listener.onSelectionChanged(image);
				}
			}
		}
	}

	final class PickerItemHolder {
		TextView cameraView;
		ImageView imageView;
		ImageView checkmarkView;
		View maskView;
	}

	public void setSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Implemented by the owner to cap the selection and follow its changes.
	 */
	public static interface SelectionListener {
		public boolean isSelectionFull();

		public void onSelectionChanged(ImageDetail image);
	}
}
