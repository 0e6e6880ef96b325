/*
 * Lists users grouped by the first character of their sort letters, showing a letter header only
 * on the first row of each group. Each row also shows an avatar, a name, a gender icon and
 * personal text. The grouping depends on the list already being ordered by sort letters.
 * getSectionForPosition maps a row to a character code, getPositionForSection finds the first row
 * with that code, and getView compares the two. setUsers swaps in a new list and triggers a
 * redraw.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class UserAdapter2 extends BaseAdapter implements SectionIndexer {

	private List<UserModel> users = null;

	private LayoutInflater inflater;
	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;
	int memCacheSize = 5 * 1024 * 1024;
	int diskCacheSize = 50 * 1024 * 1024;

	public UserAdapter2(Context context, List<UserModel> users) {
		this.inflater = LayoutInflater.from(context);
		this.users = users;
		File cacheDir = new File(context.getCacheDir(), "avatar");
		requestQueue = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(cacheDir, diskCacheSize));
		imageLoader = new SelfImageLoader(requestQueue, new com.melvetro.network.netroid.cache.BitmapImageCache(memCacheSize), context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(com.melvetro.network.netroid.request.ImageRequest request) {
				request.setCacheExpireTime(TimeUnit.DAYS, 30);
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
			convertView = inflater.inflate(R.layout.user_item_layout, null);
			holder = new UserViewHolder();

			holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.sex = (ImageView) convertView.findViewById(R.id.sex);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		// The section is the uppercased char code of the first sort letter, e.g. "B..." gives 66.
		int section = Character.toUpperCase(getSectionForPosition(position));
		// A row heads its group when it is the first row whose uppercased sort character matches.
		// Example: sort letters "A", "a", "B" give sections 65, 65, 66 and first matches 0, 0, 2,
		// so rows 0 and 2 show headers and row 1 hides its header.
		int loc = getPositionForSection(section);
		if (position == loc) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(user.getSortLetters());
		} else {
			holder.catalog.setVisibility(View.GONE);
		}

		holder.name.setText(user.getName());
		// Only "0" selects the male icon; any other value, null included, shows the female icon.
		if ("0".equals(user.getSex())) {
			holder.sex.setImageResource(R.drawable.icon_man);
		} else {
			holder.sex.setImageResource(R.drawable.icon_woman);
		}
		holder.content.setText(user.getPersonalized());
		// Unlike the other adapters, this one uses the app's default avatar drawable as the
		// placeholder rather than the system rotate icon.
		holder.avatar.setDefaultImageResId(R.drawable.default_avatar);
		holder.avatar.setImageUrl("http://www.media-host.example/ResourceServer/picture/images/" + user.getAvater(), imageLoader);
		return convertView;
	}

	/**
	 * Scans linearly and returns the first index whose sort string starts with the given code
	 * after uppercasing, or -1 if none does. getView repeats this scan for every bound row. Every
	 * sort string must be non-null and non-empty, or toUpperCase or charAt throws.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = users.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	public int getSectionForPosition(int position) {
		// Returns the first character as an int without uppercasing it, which is why getView
		// uppercases the result before looking up the group's first row.
		return users.get(position).getSortLetters().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	final class UserViewHolder {
		public NetworkImageView avatar;
		public TextView name;
		public ImageView sex;
		public TextView content;
		public TextView catalog;
	}
}
