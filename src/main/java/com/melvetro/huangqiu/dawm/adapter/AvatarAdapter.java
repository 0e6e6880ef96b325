/*
 * Shows a list of circular avatar images, one for each string in the given list. The constructor
 * builds a request queue backed by a disk cache in the app's "avatar" cache subdirectory, plus an
 * image loader with an in-memory bitmap cache. getView then gives each row's image view a URL made
 * from a fixed image-server prefix plus the list entry, and the loader fetches that image or
 * reuses a cached bitmap.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class AvatarAdapter extends BaseAdapter {

	private List<String> avatarUrls = null;
	private LayoutInflater inflater;
	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 is the limit given to the in-memory bitmap cache; the disk limit
	 * below works out to 52,428,800.
	 */
	int memCacheSize = 5 * 1024 * 1024;
	int diskCacheSize = 50 * 1024 * 1024;

	public AvatarAdapter(Context context, List<String> avatarUrls) {
		this.inflater = LayoutInflater.from(context);
		this.avatarUrls = avatarUrls;
		File cacheDir = new File(context.getCacheDir(), "avatar");
		requestQueue = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(cacheDir, diskCacheSize));
		// Overrides the loader's makeRequest hook so that image requests passed to it get a 30-day
		// cache expiry.
		imageLoader = new SelfImageLoader(requestQueue, new com.melvetro.network.netroid.cache.BitmapImageCache(memCacheSize), context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(com.melvetro.network.netroid.request.ImageRequest request) {
				request.setCacheExpireTime(TimeUnit.DAYS, 30);
			}
		};
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return avatarUrls == null ? 0 : avatarUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return avatarUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String avatarUrl = avatarUrls.get(position);
		AvatarViewHolder holder = null;
		// A recycled row already carries its holder in the tag, so the child-view lookup runs only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new AvatarViewHolder();
			convertView = inflater.inflate(R.layout.avatar_item_layout, null);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.pictue);
			convertView.setTag(holder);
		} else {
			holder = (AvatarViewHolder) convertView.getTag();
		}
		holder.avatar.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		holder.avatar.setImageUrl("http://www.media-host.example/ResourceServer/picture/images/" + avatarUrl, imageLoader);
		return convertView;
	}

	final class AvatarViewHolder {
		public CircleImageView avatar;
	}

}
