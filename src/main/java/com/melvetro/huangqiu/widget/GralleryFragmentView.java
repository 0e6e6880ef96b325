/*
 * Shows one gallery entry as a fragment. newInstance stores the model's path and description in
 * the argument bundle, and onCreateView reads them back to load the image and to fill or hide the
 * caption. A single tap on the zoomable image goes to an optional listener set through
 * setOnGralleryItemClickListner.
 */
package com.melvetro.huangqiu.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GralleryFragmentView extends Fragment {
	
	
	
	/**
	 * 5 × 1024 × 1024 = 5,242,880 bytes.
	 */
	int memoryCacheSize = 1024 * 1024 * 5;
	
	int diskCacheSize = 1024 * 1024 * 50;
	
	private GralleryItemClickListner listner = null;
	
	public static GralleryFragmentView newInstance(GralleryDetailModel model) {

		GralleryFragmentView v = new GralleryFragmentView();
		Bundle b = new Bundle();
		b.putString("url", model.getPath());
		b.putString("text", model.getDescrip());
		// Android keeps fragment arguments when it recreates the fragment, so onCreateView can
		// read the url and text keys again.
		v.setArguments(b);
		return v;
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		
		
		
		View view = inflater.inflate(R.layout.gallery_item, null);
		ZoomableImageView imageView = (ZoomableImageView) view.findViewById(R.id.imgeview);
		imageView.setOnOneClickListner(new ZoomableImageView.OneClickListner() {
			
			@Override
			public void onOneClicked() {
				// If no listener has been set, the tap is ignored.
				if(listner != null)
				{
					listner.onGralleryItemClicked();
				}
			}
		});
		TextView textView = (TextView) view.findViewById(R.id.text);
		String url =getArguments().getString("url");
		DawmApplication.getInstance();
		ImageLoader.getInstance().displayImage(url, imageView,DawmApplication.createIconOptions());
		String description = getArguments().getString("text");
		// A null, empty or whitespace-only description hides the caption; GONE also removes the
		// space it would take in the layout.
		if(description == null || description.trim().equals(""))
		{
			textView.setVisibility(View.GONE);
		}
		else
		{
			textView.setText(description);
			textView.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void setOnGralleryItemClickListner(GralleryItemClickListner listner)
	{
		this.listner = listner;
	}
	
	
	public interface GralleryItemClickListner
	{
		void onGralleryItemClicked();
	}

}
