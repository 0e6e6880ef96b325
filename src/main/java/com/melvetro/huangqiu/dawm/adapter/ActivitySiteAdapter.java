/*
 * Lists ActivitySiteModel posts: each row shows an avatar, a name, a relative time, text and, when
 * the post has pictures, a grid of thumbnails. Avatars load through a SelfImageLoader that the
 * constructor builds for this adapter, while the nested PictureAdapter loads thumbnails with
 * Universal Image Loader using the application's memory-cache options. Tapping a thumbnail builds
 * large-image paths for all of the post's pictures and starts BrowserImageActivity at the tapped
 * index. The stored Context starts that activity and is cast to Activity for the transition, so it
 * must be an Activity.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.BrowserImageActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.ActivitySiteModel;
import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.huangqiu.widget.NoScrollGridView;
import com.melvetro.network.netroid.cache.BasicDiskCache;
import com.melvetro.network.netroid.cache.SelfImageCache;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.request.ImageRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ActivitySiteAdapter extends BaseAdapter {

	private Context context = null;
	private List<ActivitySiteModel> sites = null;
	// 内存缓存大小
	int cacheSize = 5 * 1024 * 1024;
	// 磁盘缓存大小
	int maxCacheSize = 50 * 1024 * 1024;

	private LayoutInflater inflater;
	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;

	public ActivitySiteAdapter(Context context, List<ActivitySiteModel> sites) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.sites = sites;

		// Disk cache in the app cache directory's "avatar" folder, at most 52,428,800 bytes; the
		// memory cache below holds at most 5,242,880 bytes.
		File cacheDir = new File(context.getCacheDir(), "avatar");
		BasicDiskCache diskCache = new BasicDiskCache(cacheDir, maxCacheSize);
		requestQueue = Netroid.newRequestQueue(context, diskCache);

		SelfImageCache cache = new SelfImageCache(cacheSize);
		// Each ImageRequest given to makeRequest gets a 30-day cache expiry.
		imageLoader = new SelfImageLoader(requestQueue, cache, context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(ImageRequest netroidRequest) {
				netroidRequest.setCacheExpireTime(TimeUnit.DAYS, 30); // 设置缓存存活时间
			}
		};
	}

	public void setSites(List<ActivitySiteModel> sites) {
		this.sites = sites;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sites == null ? 0 : sites.size();
	}

	@Override
	public Object getItem(int position) {
		return sites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivitySiteModel site = sites.get(position);
		// Final so the click listener below can read this row's pictures; it may be null or empty.
		final List<String> pictures = site.getPictures();
		SiteViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_site_item_layout, null);
			holder = new SiteViewHolder();

			holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (SiteViewHolder) convertView.getTag();
		}

		// The listener is replaced on every call because a recycled row's grid would otherwise
		// open the pictures of the post it showed before.
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps that ClickUtil reports as fast are ignored, so quick repeated taps do not
				// start several browsers.
				if (ClickUtil.isFastClick())
					return;
				List<GralleryDetailModel> list = new ArrayList<GralleryDetailModel>();
				int size = pictures.size();
				// The whole picture set of the post is passed along with the tapped index, and
				// each path puts "big_" before the file name under the image-server prefix.
				for (int i = 0; i < size; i++) {
					GralleryDetailModel d = new GralleryDetailModel();
					String path = "http://images.example/ResourceServer/picture/images/big_" + pictures.get(i);
					d.setPath(path);
					list.add(d);
				}

				Intent intent = new Intent();
				// The key is spelled "poisition"; whatever reads this extra has to use the same
				// spelling.
				intent.putExtra("poisition", position);
				// The cast relies on ArrayList and its GralleryDetailModel elements being
				// serializable.
				intent.putExtra("list", (Serializable) list);
				intent.putExtra("isClickFinish", true);
				intent.setClass(context, BrowserImageActivity.class);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});

		// Avatar placeholder set before the URL so a recycled row does not keep the previous
		// poster's image while loading.
		holder.avatar.setDefaultImageResId(R.drawable.default_avatar);
		holder.avatar.setImageUrl("http://images.example/ResourceServer/picture/images/" + site.getAvatar(), imageLoader);

		holder.name.setText(site.getName());
		holder.time.setText(DateUtil.formatRelativeTime(site.getTime()));
		holder.content.setText(site.getContent());
		// Hiding the grid for posts without pictures keeps a recycled row from showing the
		// previous post's thumbnails; a new PictureAdapter is built on each bind.
		if (pictures != null && pictures.size() > 0) {
			holder.gridView.setVisibility(View.VISIBLE);
			holder.gridView.setAdapter(new PictureAdapter(context, pictures));
		} else {
			holder.gridView.setVisibility(View.GONE);
		}
		return convertView;
	}

	final class SiteViewHolder {
		public CircleImageView avatar;
		public TextView name;
		public TextView time;
		public TextView content;
		public NoScrollGridView gridView;
	}

	/**
	 * Feeds the thumbnail grid of one post, reading the same picture list that the row's click
	 * listener uses.
	 */
	private final class PictureAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> pictures = null;

		public PictureAdapter(Context context, List<String> pictures) {
			super();
			inflater = LayoutInflater.from(context);
			this.pictures = pictures;
		}

		@Override
		public int getCount() {
			return pictures == null ? 0 : pictures.size();
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String picture = pictures.get(position);
			PictureViewHolder holder = null;
			if (convertView == null) {
				holder = new PictureViewHolder();

				convertView = inflater.inflate(R.layout.picture_item_layout, null);
				holder.image = (ImageView) convertView.findViewById(R.id.pictue);

				convertView.setTag(holder);
			} else {
				holder = (PictureViewHolder) convertView.getTag();
			}

			// Thumbnails use the plain file name under the image-server prefix, while the browser
			// receives the "big_" variant.
			ImageLoader.getInstance().displayImage("http://images.example/ResourceServer/picture/images/" + picture, holder.image, DawmApplication.getInstance().createMemoryCacheOptions());

			return convertView;
		}

		final class PictureViewHolder {
			public ImageView image;
		}

	}

}
