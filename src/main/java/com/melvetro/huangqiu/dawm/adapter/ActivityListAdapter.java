/*
 * Binds a list of ActivityModel objects to rows of my_activity_item_layout for an AdapterView. The
 * constructor builds an image pipeline for this adapter: a request queue backed by a disk cache in
 * the app cache's "avatar" folder, plus an in-memory bitmap cache. getView then hands each row's
 * logo URL to that loader. Rows are recycled through a view holder kept in the view tag, so every
 * bind must reset each widget it touches.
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
import com.melvetro.huangqiu.dawm.model.ActivityModel;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ActivityListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ActivityModel> activities = null;

	private com.melvetro.network.netroid.RequestQueue netroid = null;
	private SelfImageLoader imageLoader = null;
	/**
	 * Field initializers run before the constructor body, so both sizes (5,242,880 and 52,428,800
	 * bytes) are already set when the caches are built from them.
	 */
	int memCacheSize = 5 * 1024 * 1024; // 缓存大小 5MB
	int diskCacheSize = 50 * 1024 * 1024; // 缓存大小 50MB

	public ActivityListAdapter(Context context, List<ActivityModel> activities) {
		this.inflater = LayoutInflater.from(context);
		this.activities = activities;

		// 初始化图片加载器
		File diskCacheDir = new File(context.getCacheDir(), "avatar");
		// Each instance of this adapter builds its own request queue over a cache folder named
		// "avatar", the same name the other adapters in this package use.
		this.netroid = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(diskCacheDir, diskCacheSize));
		// The anonymous subclass overrides makeRequest so each ImageRequest passed to it gets a
		// 30-day cache expiry.
		this.imageLoader = new SelfImageLoader(netroid, new com.melvetro.network.netroid.cache.BitmapImageCache(memCacheSize),
				context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(com.melvetro.network.netroid.request.ImageRequest request) {
                // 设置缓存有效期。使用默认可不设定
                request.setCacheExpireTime(TimeUnit.DAYS,30);
            }
		};
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so an adapter built with no data shows zero rows instead of
		// failing.
		return activities == null ? 0 : activities.size();
	}

	@Override
	public Object getItem(int position) {
		return activities.get(position);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so a given item's id changes whenever items before it are
		// added or removed.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActivityModel activity = activities.get(position);
		ActivityViewHolder holder = null;
		// Child views are looked up only when a row is freshly inflated; recycled rows get the
		// same holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_activity_item_layout, null);
			holder = new ActivityViewHolder();

			holder.logoView = (CustomImageView) convertView.findViewById(R.id.logo);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.hostView = (TextView) convertView.findViewById(R.id.host);
			holder.statusView = (ImageView) convertView.findViewById(R.id.status);
			holder.selectView = (TextView) convertView.findViewById(R.id.isSelect);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (ActivityViewHolder) convertView.getTag();
		}

		// 设置图片
		holder.logoView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
        // The logo value is appended to a fixed image-server prefix; a null logo would put the
        // text "null" into the URL.
        holder.logoView.setImageUrl("http://www.app-server.example/ResourceServer/picture/images/" + activity.getLogo(), imageLoader);

		// 设置标题
		holder.titleView.setText(activity.getTitle());

		// 设置主办方
		holder.hostView.setText(activity.getName());

		// 设置状态
		String flag = activity.getFlag();
		// Each branch sets a drawable because a recycled row still shows its previous one. Flag
		// "0" picks activity_begin, "1" picks activity_ing, and any other value, null included,
		// picks activity_end. In the same way, selectView is hidden only when the type is exactly
		// "0".
		if ("0".equals(flag))// 未开始
			holder.statusView.setImageResource(R.drawable.activity_begin);
		else if ("1".equals(flag))// 进行中
			holder.statusView.setImageResource(R.drawable.activity_ing);
		else
			// 已结束
			holder.statusView.setImageResource(R.drawable.activity_end);

		// 设置选修
		if ("0".equals(activity.getType()))
			holder.selectView.setVisibility(View.GONE);
		else
			holder.selectView.setVisibility(View.VISIBLE);

		// The same view object is returned whether it was inflated or recycled, now filled for
		// this position.
		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	final class ActivityViewHolder {
		public CustomImageView logoView;
		public TextView titleView;
		public TextView selectView;
		public TextView hostView;
		public ImageView statusView;
	}
}
