/*
 * Renders help topics as rich list rows. Each row shows an avatar, a name, a sex icon, the
 * district and relative time, the text, a picture grid, an optional voice clip, urgency and solved
 * markers, and a nested reply list. Images load through the shared universal image loader with
 * memory-cache options from the application object. An avatar tap opens either the user's own info
 * screen or another user's detail screen, and a picture tap opens a full-screen gallery of large
 * images. Reply taps, reply long presses and input-strip taps go to the HelpItemListener set by
 * the owner. Only one voice bubble plays at a time, tracked through playingBubble.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.BrowserImageActivity;
import com.melvetro.huangqiu.dawm.InfoActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.UserDetailActivity;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.widget.NoScrollGridView;
import com.melvetro.huangqiu.widget.RoundImageView;
import com.garrivan.mp3.PlayBubble;
import com.garrivan.refresh_view.ReplyListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class HelpTopicAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater;
	private List<HelpTopicModel> topics = null;
	/**
	 * Optional receiver for reply and input events; every forwarding site checks it for null, so
	 * events are dropped until it is set.
	 */
	private HelpItemListener listener = null;

	public HelpTopicAdapter(Context context, List<HelpTopicModel> topics) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.topics = topics;
	}

	public void setTopics(List<HelpTopicModel> topics) {
		this.topics = topics;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null topic list counts as zero rows.
		return topics == null ? 0 : topics.size();
	}

	@Override
	public Object getItem(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HelpItemHolder holder;
		// New rows inflate the layout and cache every child view in a holder; recycled rows take
		// the holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.help_item_layout, null);
			holder = new HelpItemHolder();
			holder.avatarView = (RoundImageView) convertView.findViewById(R.id.avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.sexView = (ImageView) convertView.findViewById(R.id.sex);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.contentView = (TextView) convertView.findViewById(R.id.content);
			holder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
			holder.voiceBubble = (PlayBubble) convertView.findViewById(R.id.voice);
			holder.solveView = (ImageView) convertView.findViewById(R.id.solve);
			holder.urgencyView = convertView.findViewById(R.id.urgency);
			holder.replyListView = (ReplyListView) convertView.findViewById(R.id.replyList);
			holder.inputBgView = (TextView) convertView.findViewById(R.id.inputBg);
			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (HelpItemHolder) convertView.getTag();
		}
		// The view tag records this row's avatar URL.
		holder.avatarView.setTag("http://www.app-resources.example/ResourceServer/picture/images/" 
		        + topics.get(position).getAvatar());
		ImageLoader.getInstance().displayImage(
				"http://www.app-resources.example/ResourceServer/picture/images/" 
		        + topics.get(position).getAvatar(), 
		        holder.avatarView, 
		        DawmApplication.getInstance().createMemoryCacheOptions(), new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String str, View view) {}
					
					@Override
					public void onLoadingFailed(String str, View view, FailReason failreason) {}
					
					@Override
					public void onLoadingComplete(String url, View view, Bitmap bitmap) {
						// The bitmap is applied only when the finished URL equals the avatar URL
						// rebuilt from the topic now at this position; any other result is
						// ignored.
						if (url != null && url.equals("http://www.app-resources.example/ResourceServer/picture/images/" 
						        + topics.get(position).getAvatar())) {
							if (view instanceof ImageView) {
								((ImageView)view).setImageBitmap(bitmap);
							}
						}
					}
					
					@Override
					public void onLoadingCancelled(String str, View view) {}
		        });
		holder.avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Avatar taps need a logged-in user; for a guest nothing happens.
				if(ChatDao.hasLoginUser()) {
					// For type "1" topics only the viewer's own avatar reacts, opening the info
					// screen, and other avatars do nothing. For any other type, the own avatar
					// opens the info screen and any other avatar opens the detail screen with the
					// account under "acc".
					if ("1".equals(topics.get(position).getType())) {
						if (topics.get(position).getAccount() != null 
								&& topics.get(position).getAccount().equals(ChatDao.getLoginAccount())) {
							Intent intent = new Intent();
							intent.setClass(context, InfoActivity.class);
							context.startActivity(intent);
						}
					} else {
						if (topics.get(position).getAccount().equals(ChatDao
								.getLoginAccount())) {
							Intent intent = new Intent();
							intent.setClass(context, InfoActivity.class);
							context.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClass(context, UserDetailActivity.class);
							intent.putExtra("acc", topics.get(position).getAccount());
							context.startActivity(intent);
						}
					}
				}
			}
		});
		holder.nameView.setText(topics.get(position).getName());
		// Sex "0" shows the man icon; any other value shows the woman icon.
		if ("0".equals(topics.get(position).getSex())) {
			holder.sexView.setImageResource(R.drawable.icon_man);
		} else {
			holder.sexView.setImageResource(R.drawable.icon_woman);
		}
		String district = topics.get(position).getDistrict();
		String timeStr = DateUtil.formatRelativeTime(topics.get(position).getTime());
		// A null or blank district leaves only the relative time; otherwise the two are joined by
		// a slash, e.g. district "North" and time text "T" give "North/T".
		if (district != null && !district.trim().equals("")) {
			timeStr = district + "/" + timeStr;
		}
		holder.timeView.setText(timeStr);
		holder.contentView.setText(topics.get(position).getContent());
		final List<String> pictureUrls = topics.get(position).getPictureUrls();
		// The grid is hidden when there are no pictures; otherwise it gets a new picture adapter
		// for this topic's list.
		if (pictureUrls == null || pictureUrls.size() <= 0) {
			holder.gridView.setVisibility(View.GONE);
		} else {
			holder.gridView.setVisibility(View.VISIBLE);
			holder.gridView.setAdapter(new HelpPictureAdapter(context, pictureUrls));
		}
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (ClickUtil.isFastClick()) {
					return;
				}
				// Here position is the tapped picture's index in the grid, which hides the row
				// position, and it becomes the gallery's start page.
				List<GralleryDetailModel> galleryList = new ArrayList<GralleryDetailModel>();
				int size = pictureUrls.size();
				for (int loop = 0; loop < size; loop++) {
					GralleryDetailModel gd = new GralleryDetailModel();
					// Each gallery entry takes the picture name with a "big_" prefix, so the
					// browser gets a larger file per grid thumbnail.
					gd.setPath("http://www.app-resources.example/ResourceServer/picture/images/big_" + pictureUrls.get(loop));
					galleryList.add(gd);
				}
				
				Intent intent = new Intent();

				// The start index goes under the key "poisition" as spelled; a reader of this
				// intent has to use the same key.
				intent.putExtra("poisition", position);
				
				// The cast lets the ArrayList travel as a Serializable extra.
				intent.putExtra("list", (Serializable)galleryList);
				intent.putExtra("isClickFinish", true);

				// The context has to be an Activity, because the transition call that follows
				// casts it to set the zoom enter animation.
				intent.setClass(context, BrowserImageActivity.class);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
		String voice = topics.get(position).getVoice();
		// A non-blank voice name turns the text red and shows the bubble; otherwise the bubble is
		// hidden and the text set back to black, which also resets recycled rows.
		if (voice != null && !voice.trim().equals("")) {
			holder.contentView.setTextColor(Color.RED);
			holder.voiceBubble.setVisibility(View.VISIBLE);
			holder.voiceBubble.setBubbleListener(new PlayBubble.BubbleListener() {
				
				@Override
				public void playStoped(PlayBubble bubble) {
					
				}
				
				@Override
				public void playStart(PlayBubble bubble) {
					// Stops the bubble that was playing before recording the new one, so at most
					// one clip plays across all rows.
					if (playingBubble != null) {
						playingBubble.stopPlay();
					}
					playingBubble = bubble;
				}
				
				@Override
				public void playFail(PlayBubble bubble) {
					
				}
				
				@Override
				public void playCompletion(PlayBubble bubble) {
					
				}
			});
			// The bubble receives the voice name together with the row position.
			holder.voiceBubble.setName(voice, position);
		} else {
			holder.voiceBubble.setVisibility(View.GONE);
			holder.contentView.setTextColor(Color.BLACK);
		}
		
		// Urgency degree "1" shows the marker; any other value hides it.
		if ("1".equals(topics.get(position).getUrgencydegree())) {
			holder.urgencyView.setVisibility(View.VISIBLE);
		} else {
			holder.urgencyView.setVisibility(View.GONE);
		}
		// Reply events carry the topic and reply positions and go straight to the listener.
		holder.replyListView.setReplyActionListener(new ReplyListView.ReplyActionListener() {
			
			@Override
			public void onItemLongClick3(int itemposition, int replyPosition) {
				if (listener != null) {
					listener.onReplyLongClicked(itemposition, replyPosition);
				}
			}
			
			@Override
			public void onItemClick2(int itemposition, int replyPosition) {
				if (listener != null) {
					listener.onReplyClicked(itemposition, replyPosition);
				}
			}
		});
		// A fresh ReplyAdapter is bound on every getView with this topic's replies and back id,
		// tied to the row position.
		holder.replyListView.bindAdapter(new ReplyAdapter(context, topics.get(position).getReplyList(), topics.get(position).getBackid()), position);
		if (topics.get(position).isSolve()) {
			holder.solveView.setVisibility(View.VISIBLE);
		} else {
			holder.solveView.setVisibility(View.GONE);
		}
		// Input-strip taps report the row position to the listener.
		holder.inputBgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onInputClicked(position);
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Stops the bubble recorded by the most recent playStart call, if there is one.
	 */
	public void stopPlaying() {
		if (playingBubble != null) {
			playingBubble.stopPlay();
		}
	}
	
	/**
	 * The last bubble that reported playStart, shared by all rows of this adapter.
	 */
	private PlayBubble playingBubble;
	
	/**
	 * Implemented by the owner to handle the input and reply actions that rows forward.
	 */
	public static interface HelpItemListener {
		public void onInputClicked(int position);
		public void onReplyLongClicked(int topicPosition, int replyPosition);
		public void onReplyClicked(int topicPosition, int replyPosition);
	}
	
	public void setListener(HelpItemListener listener) {
		this.listener = listener;
	}

	static final class HelpItemHolder {
		public RoundImageView avatarView;
		public TextView nameView;
		public ImageView sexView;
		public TextView timeView;
		public TextView contentView;
		public NoScrollGridView gridView;
		public PlayBubble voiceBubble;
		public ImageView solveView;
		public View urgencyView;
		public ReplyListView replyListView;
		public TextView inputBgView;
	}
	
	/**
	 * Feeds a topic's picture names into the row's grid, one thumbnail per name.
	 */
	public final class HelpPictureAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> pictureUrls = null;
		
		public HelpPictureAdapter(Context context, List<String> pictureUrls) {
			inflater = LayoutInflater.from(context);
			this.pictureUrls = pictureUrls;
		}

		@Override
		public int getCount() {
			return pictureUrls == null ? 0 : pictureUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return pictureUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String url = pictureUrls.get(position);
			PictureItemHolder holder;
			if (convertView == null) {
				holder = new PictureItemHolder();
				convertView = inflater.inflate(R.layout.picture_item_layout, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.pictue);
				convertView.setTag(holder);
			} else {
				holder = (PictureItemHolder) convertView.getTag();
			}
			// Each cell shows the picture addressed by its name under the server image path, with
			// memory-cache options.
			ImageLoader.getInstance().displayImage(
					"http://www.app-resources.example/ResourceServer/picture/images/" + url, holder.imageView, DawmApplication.getInstance().createMemoryCacheOptions());
			return convertView;
		}
		
		final class PictureItemHolder {
			public ImageView imageView;
		}
		
	}
}
