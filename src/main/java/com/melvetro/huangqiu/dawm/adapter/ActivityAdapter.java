/*
 * Fills list rows from ActivityModel items: each row shows a logo loaded over the network plus
 * title, time, address, fee, type, host and two counts. The constructor builds a private image
 * pipeline of disk cache, request queue, memory cache and SelfImageLoader, and getView hands each
 * logo URL to it. Rows are recycled through a holder kept in the view tag, and setItems replaces
 * the list and redraws.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.ActivityModel;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.network.netroid.cache.BasicDiskCache;
import com.melvetro.network.netroid.cache.SelfImageCache;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.request.ImageRequest;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ActivityAdapter extends BaseAdapter {

	/**
	 * May be null; getCount then reports zero rows.
	 */
	private List<ActivityModel> items = null;

	// 内存缓存大小
	int cacheSize = 5 * 1024 * 1024;
	// 磁盘缓存大小
	int maxCacheSize = 50 * 1024 * 1024;

	private LayoutInflater inflater;

	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;

	public ActivityAdapter(Context context, List<ActivityModel> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;

		// The disk cache lives in an "avatar" folder under the app cache directory and is capped
		// at maxCacheSize, 50 × 1024 × 1024 = 52,428,800 bytes.
		File cacheDir = new File(context.getCacheDir(), "avatar");
		BasicDiskCache diskCache = new BasicDiskCache(cacheDir, maxCacheSize);
		requestQueue = Netroid.newRequestQueue(context, diskCache);

		// Memory cache capped at cacheSize, 5 × 1024 × 1024 = 5,242,880 bytes.
		SelfImageCache cache = new SelfImageCache(cacheSize);
		// Overriding makeRequest gives each ImageRequest passed to it a 30-day cache expiry.
		imageLoader = new SelfImageLoader(requestQueue, cache, context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(ImageRequest netroidRequest) {
				netroidRequest.setCacheExpireTime(TimeUnit.DAYS, 30); // 设置缓存存活时间
			}
		};
	}

	public void setItems(List<ActivityModel> items) {
		this.items = items;
		// Makes the attached list view ask again for the count and the rows of the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityModel item = items.get(position);
		ActivityViewHolder holder = null;
		// Child views are looked up only for a newly inflated row; a recycled row gets them back
		// from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_item_layout, null);
			holder = new ActivityViewHolder();

			holder.logo = (CustomImageView) convertView.findViewById(R.id.logo);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.fee = (TextView) convertView.findViewById(R.id.fee);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.host = (TextView) convertView.findViewById(R.id.host);
			holder.signNum = (TextView) convertView.findViewById(R.id.signNum);
			holder.attentionNum = (TextView) convertView.findViewById(R.id.attentionNum);

			convertView.setTag(holder);
			// Set only on first inflation, so a recycled row keeps the position it was created for
			// as its id.
			convertView.setId(position);
		} else {
			holder = (ActivityViewHolder) convertView.getTag();
		}

		// The placeholder is set first, so a recycled row shows it instead of the previous item's
		// logo while the new one loads.
		holder.logo.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		holder.logo.setImageUrl("http://images.example/ResourceServer/picture/images/" + item.getLogo(), imageLoader);

		// Every field is rewritten on each call because a recycled row still holds the last item's
		// text.
		holder.title.setText(item.getTitle());
		holder.time.setText(item.getTimedescription());
		holder.address.setText(item.getAddress());
		holder.fee.setText(item.getFee());
		holder.type.setText(item.getType());
		holder.host.setText(item.getName());
		holder.signNum.setText(item.getSignNum());
		holder.attentionNum.setText(item.getAttentionNum());

		return convertView;
	}

	final class ActivityViewHolder {
		public CustomImageView logo;
		public TextView title;
		public TextView time;
		public TextView address;
		public TextView fee;
		public TextView type;
		public TextView host;
		public TextView signNum;
		public TextView attentionNum;

	}
}
