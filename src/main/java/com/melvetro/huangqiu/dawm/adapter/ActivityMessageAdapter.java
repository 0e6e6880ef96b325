/*
 * Shows ActivityMessage items as list rows with a round logo loaded over the network, a title,
 * type, content and a relative time. Image loading goes through a SelfImageLoader that the
 * constructor builds for this adapter on top of a disk cache and a request queue. getView inflates
 * a row only when none is recycled, keeps its child views in a holder stored as the tag, and
 * rebinds every field on each call.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.ActivityMessage;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.network.netroid.cache.BasicDiskCache;
import com.melvetro.network.netroid.cache.SelfImageCache;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.request.ImageRequest;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ActivityMessageAdapter extends BaseAdapter {

	private List<ActivityMessage> messages = null;

	// 内存缓存大小
	int cacheSize = 5 * 1024 * 1024;
	// 磁盘缓存大小
	int maxCacheSize = 50 * 1024 * 1024;

	private LayoutInflater inflater;
	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;

	public ActivityMessageAdapter(Context context, List<ActivityMessage> messages) {
		inflater = LayoutInflater.from(context);

		this.messages = messages;

		// Disk cache in the app cache directory's "avatar" folder, capped at 52,428,800 bytes (50
		// × 1024 × 1024); the memory cache below holds up to 5,242,880 bytes.
		File cacheDir = new File(context.getCacheDir(), "avatar");
		BasicDiskCache diskCache = new BasicDiskCache(cacheDir, maxCacheSize);
		requestQueue = Netroid.newRequestQueue(context, diskCache);

		SelfImageCache cache = new SelfImageCache(cacheSize);
		// Each ImageRequest passed to makeRequest is given a 30-day cache expiry.
		imageLoader = new SelfImageLoader(requestQueue, cache, context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(ImageRequest netroidRequest) {
				netroidRequest.setCacheExpireTime(TimeUnit.DAYS, 30); // 设置缓存存活时间
			}
		};
	}

	public void setMessages(List<ActivityMessage> messages) {
		this.messages = messages;
		// Tells the attached view to redraw its rows from the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityMessage m = messages.get(position);
		ActivityMessageViewHolder holder = null;
		// A recycled row already has its holder, so the layout is inflated and searched only when
		// convertView is null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_msg_item_layout, null);
			holder = new ActivityMessageViewHolder();

			holder.logo = (CircleImageView) convertView.findViewById(R.id.logo);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);

			convertView.setTag(holder);
			// Recorded only at inflation; a recycled row keeps its old position as its id.
			convertView.setId(position);
		} else {
			holder = (ActivityMessageViewHolder) convertView.getTag();
		}

		// The placeholder is set before the URL so the previous message's logo is not left showing
		// while the new one loads.
		holder.logo.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		holder.logo.setImageUrl("http://images.example/ResourceServer/picture/images/" + m.getLogo(), imageLoader);

		holder.title.setText(m.getTitle());
		holder.type.setText(m.getType());
		holder.content.setText(m.getContent());
		holder.time.setText(DateUtil.formatRelativeTime(m.getTime()));
		return convertView;
	}

	/**
	 * Caches the row's child views so each is found once per inflated row.
	 */
	final class ActivityMessageViewHolder {
		public CircleImageView logo;
		public TextView title;
		public TextView type;
		public TextView content;
		public TextView time;
	}

}
