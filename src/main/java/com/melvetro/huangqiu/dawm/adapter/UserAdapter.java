/*
 * Shows UserModel entries as rows with a network avatar, a name, a sex icon and a personal text,
 * inflated from black_item_layout. The constructor builds this adapter's own image pipeline of
 * disk cache, request queue, memory cache and SelfImageLoader, and getView passes each avatar URL
 * to it. Recycled rows get their child views back from a holder in the tag, and setUsers swaps the
 * list and redraws.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.network.netroid.cache.BasicDiskCache;
import com.melvetro.network.netroid.cache.SelfImageCache;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.request.ImageRequest;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class UserAdapter extends BaseAdapter {

	private List<UserModel> users = null;
	// 内存缓存大小
	int cacheSize = 5 * 1024 * 1024;
	// 磁盘缓存大小
	int maxCacheSize = 50 * 1024 * 1024;

	private LayoutInflater inflater;
	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;

	public UserAdapter(Context context, List<UserModel> users) {
		inflater = LayoutInflater.from(context);
		this.users = users;

		// Disk cache in the app cache directory's "avatar" folder, capped at 52,428,800 bytes; the
		// memory cache below holds up to 5,242,880 bytes.
		File cacheDir = new File(context.getCacheDir(), "avatar");
		BasicDiskCache diskCache = new BasicDiskCache(cacheDir, maxCacheSize);
		requestQueue = Netroid.newRequestQueue(context, diskCache);

		SelfImageCache cache = new SelfImageCache(cacheSize);
		// Every ImageRequest passed to makeRequest gets a 30-day cache expiry.
		imageLoader = new SelfImageLoader(requestQueue, cache, context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(ImageRequest netroidRequest) {
				netroidRequest.setCacheExpireTime(TimeUnit.DAYS, 30); // 设置缓存存活时间
			}
		};
	}

	public void setUsers(List<UserModel> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserModel user = users.get(position);
		UserViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.black_item_layout, null);
			holder = new UserViewHolder();

			holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sex = (TextView) convertView.findViewById(R.id.sex);
			holder.content = (TextView) convertView.findViewById(R.id.content);

			convertView.setTag(holder);
			// Set only at inflation, so a recycled row keeps the id of the position it was first
			// built for.
			convertView.setId(position);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		holder.name.setText(user.getName());
		// Only the exact string "0" selects the man icon; any other value, null included, gives
		// the woman icon, and calling equals on the literal keeps a null sex from throwing.
		if ("0".equals(user.getSex()))
			holder.sex.setBackgroundResource(R.drawable.icon_man);
		else
			holder.sex.setBackgroundResource(R.drawable.icon_woman);
		holder.content.setText(user.getPersonalized());
		// The default avatar is set before the URL so a recycled row shows it, not the previous
		// user's avatar, while the new one loads.
		holder.avatar.setDefaultImageResId(R.drawable.default_avatar);
		holder.avatar.setImageUrl("http://images.example/ResourceServer/picture/images/" + user.getAvater(), imageLoader);
		return convertView;
	}

	final class UserViewHolder {
		public TextView name;
		public TextView sex;
		public TextView content;
		public NetworkImageView avatar;
	}

}
