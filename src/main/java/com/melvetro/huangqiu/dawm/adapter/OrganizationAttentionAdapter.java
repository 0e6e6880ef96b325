/*
 * Shows organizations with a follow or unfollow icon on each row and reports taps on that icon to
 * an OnAttentionChangedListener. The adapter never changes a model itself: the listener receives
 * the requested new state and the row position. The icon changes only after the caller updates the
 * data and calls setOrganizations, which triggers notifyDataSetChanged. Logos load through a
 * request queue owned by this adapter, with disk and memory caches, and rows are recycled through
 * a holder kept in the view tag.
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
import com.melvetro.huangqiu.dawm.model.OrganizationModel;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CustomImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class OrganizationAttentionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<OrganizationModel> organizations = null;

	private com.melvetro.network.netroid.RequestQueue netroid = null;
	private SelfImageLoader imageLoader = null;
	/**
	 * Initialized before the constructor body runs, so the caches get 5,242,880 and 52,428,800
	 * bytes.
	 */
	int memCacheSize = 5 * 1024 * 1024; // 缓存大小 5MB
	int diskCacheSize = 50 * 1024 * 1024; // 缓存大小 50MB

	/**
	 * Kept so getView can reach the resources holding the two attention drawables.
	 */
	private Context context = null;
	
	/**
	 * Stays null until setListener is called; icon taps are ignored while it is null.
	 */
	private OnAttentionChangedListener listener = null;

	public OrganizationAttentionAdapter(Context context, List<OrganizationModel> organizations) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.organizations = organizations;

		// 初始化图片加载器
		File diskCacheDir = new File(context.getCacheDir(), "avatar");
		// This request queue belongs to this adapter alone but writes to a cache folder named
		// "avatar", the same name the other adapters use.
		this.netroid = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(diskCacheDir, diskCacheSize));
		// Each ImageRequest given to makeRequest gets a 30-day cache expiry.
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
	 * Replaces the list reference and notifies observers, so the next getCount and getView calls
	 * read the new list.
	 */
	public void setOrganizations(List<OrganizationModel> organizations) {
		this.organizations = organizations;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		return organizations == null ? 0 : organizations.size();
	}

	@Override
	public Object getItem(int position) {
		return organizations.get(position);
	}

	@Override
	public long getItemId(int pos) {
		// The id is the position itself, so it shifts when the list changes.
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declared final so the click listener below can capture this row's model together with
		// the final position parameter.
		final OrganizationModel organization = organizations.get(position);
		OrganizationAttentionViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.organization_attention_item_layout, null);
			holder = new OrganizationAttentionViewHolder();

			holder.logoView = (CustomImageView) convertView.findViewById(R.id.logo);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.typeView = (TextView) convertView.findViewById(R.id.type);
			holder.attentionView = (ImageView) convertView.findViewById(R.id.attention);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (OrganizationAttentionViewHolder) convertView.getTag();
			convertView.setTag(holder);
		}
		
		// 设置是否关注
		holder.attentionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps that ClickUtil.isFastClick flags are dropped before the listener is
				// consulted.
				if (ClickUtil.isFastClick())//如果快速点击则忽略本次点击
			        return;
				
				if (listener != null)
					listener.onAttentionChanged(!organization.isAttention(), position);
			}
		});

		// 设置图片
		holder.logoView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		// The logo value is appended to a fixed image-server prefix.
		holder.logoView.setImageUrl("http://www.app-server.example/ResourceServer/picture/images/" + organization.getLogo(), imageLoader);

		// 设置名称
		holder.nameView.setText(organization.getName());

		// 设置组织类型
		holder.typeView.setText(organization.getType());
		
		// 设置是否关注
		if (organization.isAttention())
			holder.attentionView.setImageDrawable(context.getResources().getDrawable(R.drawable.attention_cancel));
		else
			holder.attentionView.setImageDrawable(context.getResources().getDrawable(R.drawable.attention_add));
		
		return convertView;
	}

	public void setListener(OnAttentionChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the state the user asked for and the row position; the implementer is expected to
	 * update the model and refresh the adapter.
	 */
	public interface OnAttentionChangedListener {
		public void onAttentionChanged(boolean isAttention, int position);
	}

	/**
	 * Caches the four child views of a row so they are found once per inflated view.
	 */
	public final static class OrganizationAttentionViewHolder {
		public CustomImageView logoView;
		public TextView nameView;
		public TextView typeView;
		public ImageView attentionView;
	}
}
