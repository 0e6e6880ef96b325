/*
 * Lists organizations in rows of organization_merber_item_layout, showing logo, name, type and a
 * status label. The status label is hidden only when getStatus is exactly "0"; any other value,
 * null included, shows it. Logos load through a request queue and loader that this adapter builds
 * in its constructor, with disk and memory caches. setOrganizations replaces the data and redraws.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.OrganizationModel;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class OrganizationMemberAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<OrganizationModel> organizations = null;

	private com.melvetro.network.netroid.RequestQueue netroid = null;
	private SelfImageLoader imageLoader = null;
	/**
	 * These sizes are set before the constructor body uses them: 5,242,880 bytes in memory,
	 * 52,428,800 on disk.
	 */
	int memCacheSize = 5 * 1024 * 1024; // 缓存大小 5MB
	int diskCacheSize = 50 * 1024 * 1024; // 缓存大小 50MB

	public OrganizationMemberAdapter(Context context, List<OrganizationModel> organizations) {
		this.inflater = LayoutInflater.from(context);
		this.organizations = organizations;

		// 初始化图片加载器
		File diskCacheDir = new File(context.getCacheDir(), "avatar");
		// The disk cache lives in a folder named "avatar" under the app cache directory, the same
		// folder name as the other adapters.
		this.netroid = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(diskCacheDir, diskCacheSize));
		// Every ImageRequest handed to makeRequest is given a 30-day cache expiry.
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
	 * Replaces the list reference and calls notifyDataSetChanged so rows are rebuilt from the new
	 * data.
	 */
	public void setOrganizations(List<OrganizationModel> organizations) {
		this.organizations = organizations;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return organizations == null ? 0 : organizations.size();
	}

	@Override
	public Object getItem(int position) {
		return organizations.get(position);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids move when items are inserted or removed.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrganizationModel organization = organizations.get(position);
		OrganizationMemberViewHolder holder = null;
		// Only a fresh inflate looks up child views; otherwise the holder is read back from the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.organization_merber_item_layout, null);
			holder = new OrganizationMemberViewHolder();

			holder.logoView = (CustomImageView) convertView.findViewById(R.id.logo);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.typeView = (TextView) convertView.findViewById(R.id.type);
			holder.statusView = (TextView) convertView.findViewById(R.id.status);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (OrganizationMemberViewHolder) convertView.getTag();
			convertView.setTag(holder);
		}

		// 设置图片
		holder.logoView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		// The logo value is appended to a fixed image-server prefix after the rotate icon is set
		// as the default image.
		holder.logoView.setImageUrl("http://www.app-server.example/ResourceServer/picture/images/" + organization.getLogo(), imageLoader);

		// 设置名称
		holder.nameView.setText(organization.getName());

		// 设置组织类型
		holder.typeView.setText(organization.getType());

		// 是否显示状态
		if ("0".equals(organization.getStatus()))
			holder.statusView.setVisibility(View.GONE);
		else
			holder.statusView.setVisibility(View.VISIBLE);

		// The status label's visibility is set in both branches above, so a recycled row never
		// keeps a stale state.
		return convertView;
	}

	/**
	 * Holds the four child views of a row, found once when the row is inflated.
	 */
	public final static class OrganizationMemberViewHolder {
		public CustomImageView logoView;
		public TextView nameView;
		public TextView typeView;
		public TextView statusView;
	}
}
