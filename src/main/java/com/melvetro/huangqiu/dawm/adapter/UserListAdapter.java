/*
 * Lists users with a round avatar and a name, colouring the logged-in user's name red and every
 * other name in the hint colour. The login account is read once from ChatDao when the adapter is
 * built, so a later change of account is seen only by a new adapter. Avatars load through a
 * request queue and loader built in the constructor, with disk and memory caches. setUsers swaps
 * the list and triggers a redraw.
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
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class UserListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<UserModel> users = null;

	private com.melvetro.network.netroid.RequestQueue netroid = null;
	private SelfImageLoader imageLoader = null;
	/**
	 * Initialized before the constructor body: 5,242,880 bytes for memory, 52,428,800 for disk.
	 */
	int memCacheSize = 5 * 1024 * 1024; // 缓存大小 5MB
	int diskCacheSize = 50 * 1024 * 1024; // 缓存大小 50MB

	/**
	 * Captured once in the constructor; if it is null or blank, no row is highlighted.
	 */
	private String account = null;

	private Context context = null;

	public UserListAdapter(Context context, List<UserModel> users) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.users = users;
		account = ChatDao.getLoginAccount();

		// 初始化图片加载器
		File diskCacheDir = new File(context.getCacheDir(), "avatar");
		// This adapter gets its own request queue, with its disk cache in a folder named "avatar"
		// under the app cache directory.
		this.netroid = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(diskCacheDir, diskCacheSize));
		// Each ImageRequest passed to makeRequest is cached for 30 days.
		this.imageLoader = new SelfImageLoader(netroid, new com.melvetro.network.netroid.cache.BitmapImageCache(memCacheSize),
				context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(com.melvetro.network.netroid.request.ImageRequest request) {
				// 设置缓存有效期。使用默认可不设定
				request.setCacheExpireTime(TimeUnit.DAYS, 30);
			}
		};
	}

	/**
	 * Replaces the list reference and notifies observers so rows are rebuilt.
	 */
	public void setUsers(List<UserModel> users) {
		this.users = users;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserModel user = users.get(position);
		UserViewHolder holder = null;
		if (convertView == null) {
			// New rows are inflated and searched once; recycled rows return their holder from the
			// tag.
			convertView = this.inflater.inflate(R.layout.merber_item_layout, null);
			holder = new UserViewHolder();

			holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		// 设置姓名
		// 自己设置为红色
		holder.nameView.setText(user.getName());
		// The colour is set in both branches because rows are recycled. The trim check only
		// rejects a blank account; the match itself compares exact, untrimmed strings, so account
		// "u1" highlights only a user whose getAccount() is "u1".
		if (null != this.account && !this.account.trim().equals("") && this.account.equals(user.getAccount()))
			holder.nameView.setTextColor(this.context.getResources().getColor(R.color.title_red_color));
		else
			holder.nameView.setTextColor(this.context.getResources().getColor(R.color.hint_color));

		// 加载头像
		holder.avatarView.setDefaultImageResId(R.drawable.default_avatar);
		// The avatar value from getAvater is appended to a fixed image-server prefix, with
		// default_avatar set first as the default image.
		holder.avatarView.setImageUrl("http://www.app-server.example/ResourceServer/picture/images/" + user.getAvater(), imageLoader);

		return convertView;
	}

	/**
	 * Caches the avatar and name views so each is found once per inflated row.
	 */
	final class UserViewHolder {
		public CircleImageView avatarView;
		public TextView nameView;
	}

}
