/*
 * Lists news items; each row shows a logo image and the title and body text from a NewsModel. The
 * image setup matches the avatar adapter: a disk-cached request queue in the same "avatar" cache
 * directory and an in-memory bitmap cache feed a loader that gives its requests a 30-day expiry.
 * getView inflates a row once and keeps its three child views in a holder stored as the row's tag.
 * It rebinds all three on every call so that recycled rows show the current item.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.NewsModel;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NewsAdapter extends BaseAdapter {

	private List<NewsModel> newsList = null;
	private LayoutInflater inflater;
	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;
	int memCacheSize = 5 * 1024 * 1024;
	int diskCacheSize = 50 * 1024 * 1024;

	public NewsAdapter(Context context, List<NewsModel> newsList) {
		this.inflater = LayoutInflater.from(context);
		this.newsList = newsList;
		File cacheDir = new File(context.getCacheDir(), "avatar");
		requestQueue = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(cacheDir, diskCacheSize));
		// Image requests passed to this hook are given a 30-day cache expiry.
		imageLoader = new SelfImageLoader(requestQueue, new com.melvetro.network.netroid.cache.BitmapImageCache(memCacheSize), context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(com.melvetro.network.netroid.request.ImageRequest request) {
				request.setCacheExpireTime(TimeUnit.DAYS, 30);
			}
		};
	}

	@Override
	public int getCount() {
		return newsList == null ? 0 : newsList.size();
	}

	@Override
	public Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsModel news = newsList.get(position);
		NewsViewHolder holder = null;
		if (convertView == null) {
			// Inflating with a null parent means the root layout parameters from the item XML are
			// not applied.
			convertView = inflater.inflate(R.layout.organization_news_item_layout, null);
			holder = new NewsViewHolder();

			holder.logo = (CustomImageView) convertView.findViewById(R.id.logo);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);

			convertView.setTag(holder);
			// The id is set only on first inflation, so a recycled row keeps the position it was
			// created for.
			convertView.setId(position);
		} else {
			holder = (NewsViewHolder) convertView.getTag();
		}
		// The rotate placeholder is registered before the URL is set, so the view has a default
		// image when the logo load starts.
		holder.logo.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		holder.logo.setImageUrl("http://www.media-host.example/ResourceServer/picture/images/" + news.getLogo(), imageLoader);
		holder.title.setText(news.getTitle());
		holder.content.setText(news.getContent());

		return convertView;
	}

	final class NewsViewHolder {
		public CustomImageView logo;
		public TextView title;
		public TextView content;
	}

}
