/*
 * Shows system messages, each with an avatar, a title, body text and a short formatted time. Like
 * the other adapters here, it builds its own disk-backed request queue in the "avatar" cache
 * directory and an in-memory bitmap cache for its image loader. setMessages can swap in a new list
 * later, which triggers a redraw. getView always reads from whichever list is current.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.SysMsgModel;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SysMsgAdapter extends BaseAdapter {

	private List<SysMsgModel> messages = null;
	private LayoutInflater inflater = null;

	private com.melvetro.network.netroid.RequestQueue requestQueue;
	private SelfImageLoader imageLoader;
	int memCacheSize = 5 * 1024 * 1024;
	int diskCacheSize = 50 * 1024 * 1024;

	public SysMsgAdapter(Context context, List<SysMsgModel> msgs) {
		this.messages = msgs;
		this.inflater = LayoutInflater.from(context);

		File cacheDir = new File(context.getCacheDir(), "avatar");
		requestQueue = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(cacheDir, diskCacheSize));
		// Requests passed to this hook get a 30-day cache expiry.
		imageLoader = new SelfImageLoader(requestQueue, new com.melvetro.network.netroid.cache.BitmapImageCache(memCacheSize), context.getResources(), context.getAssets()) {
			@Override
			public void makeRequest(com.melvetro.network.netroid.request.ImageRequest request) {
				request.setCacheExpireTime(TimeUnit.DAYS, 30);
			}
		};
	}

	/**
	 * Stores the new list reference without copying it, then notifies observers so the attached
	 * list view asks for rows again. Passing null leaves zero rows.
	 */
	public void setMessages(List<SysMsgModel> msgs) {
		this.messages = msgs;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		SysMsgModel msg = messages.get(position);
		SysMsgViewHolder holder = null;
		// Child lookups run only when a row is first inflated; recycled rows reuse the holder kept
		// in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sys_msg_item_layout, null);
			holder = new SysMsgViewHolder();

			holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (SysMsgViewHolder) convertView.getTag();
		}

		holder.title.setText(msg.getTitle());
		holder.content.setText(msg.getContent());
		// The raw time from the model goes through DateUtil.formatShortTime before it is
		// displayed.
		holder.time.setText(DateUtil.formatShortTime(msg.getTime()));
		// The default resource is set before the URL so the view has a placeholder when the load
		// starts.
		holder.avatar.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		holder.avatar.setImageUrl("http://www.media-host.example/ResourceServer/picture/images/" + msg.getAvatar(), imageLoader);
		
		return convertView;
	}

	public final class SysMsgViewHolder {
		public NetworkImageView avatar;
		public TextView title;
		public TextView content;
		public TextView time;
	}

}
