package com.melvetro.huangqiu.dawm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.MessageListModel;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.garrivan.emotion.widget.EmotionTextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lists conversations with sender, short time, emotion-aware content, an unread badge and a
 * message-type icon.
 */
public final class MessageListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<MessageListModel> messages = null;

	private com.melvetro.network.netroid.RequestQueue netroid = null;
	private SelfImageLoader imageLoader = null;
	int memCacheSize = 5 * 1024 * 1024; // 缓存大小 5MB
	int diskCacheSize = 50 * 1024 * 1024; // 缓存大小 50MB

	private Context context = null;

	public MessageListAdapter(Context context, List<MessageListModel> messages) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.messages = messages;

		// 初始化图片加载器
		File diskCacheDir = new File(context.getCacheDir(), "avatar");
		// Each adapter instance builds its own request queue on the shared "avatar" cache folder,
		// limited to 50 MB.
		this.netroid = Netroid.newRequestQueue(context, new com.melvetro.network.netroid.cache.DiskCache(diskCacheDir, diskCacheSize));
		this.imageLoader = new SelfImageLoader(netroid, new com.melvetro.network.netroid.cache.BitmapImageCache(memCacheSize),
				context.getResources(), context.getAssets()) {
			// Every request made through this loader gets a 30-day cache lifetime.
			@Override
			public void makeRequest(com.melvetro.network.netroid.request.ImageRequest request) {
				// 设置缓存有效期。使用默认可不设定
				request.setCacheExpireTime(TimeUnit.DAYS, 30);
			}
		};
	}

	public void setMessages(List<MessageListModel> messages) {
		this.messages = messages;
		// Replaces the list reference without copying and redraws.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Only positions below getCount are asked for, and that count is 0 for a null list.
		return messages.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageListModel MessageListModel = messages.get(position);
		MessageViewHolder holder = null;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.message_item_layout, null);
			holder = new MessageViewHolder();

			holder.avatarView = (NetworkImageView) convertView.findViewById(R.id.avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.contentView = (EmotionTextView) convertView.findViewById(R.id.content);
			holder.unreadView = (TextView) convertView.findViewById(R.id.unread);
			holder.msgTypeView = (ImageView) convertView.findViewById(R.id.msgType);
			convertView.setTag(holder);
			// Set only on first inflate; a recycled row keeps its original id.
			convertView.setId(position);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		// 设置姓名
		holder.nameView.setText(MessageListModel.getFromname());
		// 设置时间
		holder.timeView.setText(DateUtil.formatShortTime(MessageListModel.getTime()));
		// 设置内容
		holder.contentView.setText(MessageListModel.getContent());

		// 设置未读
		if (MessageListModel.getUnread() <= 0)
			holder.unreadView.setVisibility(View.GONE);
		else {
			// The badge shows the raw count, so 3 becomes "3". Zero or negative counts hide it.
			holder.unreadView.setText(MessageListModel.getUnread() + "");
			holder.unreadView.setVisibility(View.VISIBLE);
		}

		//加载头像
		holder.avatarView.setDefaultImageResId(android.R.drawable.ic_menu_rotate);
		// A null avatar name is appended as the text "null".
		holder.avatarView.setImageUrl("http://www.app-server.example/ResourceServer/picture/images/" + MessageListModel.getFromavatar(), imageLoader);

		// 设置是否紧急和紧急消息
		if (MessageListModel.getMsgType() != null && MessageListModel.getMsgType().equals("0")) {
			// "0" shows the urgency icon, "1" the nearby icon, and anything else, including null,
			// hides it. Every branch sets visibility, so a recycled row never keeps the previous
			// row's icon.
			holder.msgTypeView.setVisibility(View.VISIBLE);
			holder.msgTypeView.setImageDrawable(context.getResources().getDrawable(R.drawable.urgency));
		} else if (MessageListModel.getMsgType() != null && MessageListModel.getMsgType().equals("1")) {
			holder.msgTypeView.setVisibility(View.VISIBLE);
			holder.msgTypeView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_nearby));
		} else
			holder.msgTypeView.setVisibility(View.GONE);

		return convertView;
	}

	final class MessageViewHolder {
		public NetworkImageView avatarView;
		public TextView nameView;
		public TextView timeView;
		public EmotionTextView contentView;
		public TextView unreadView;
		public ImageView msgTypeView;
	}

}
