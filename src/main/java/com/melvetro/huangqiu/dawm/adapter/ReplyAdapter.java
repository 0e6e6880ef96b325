/*
 * Renders replies to a help post. Each row shows the author name, an optional reply-to target,
 * either text or a voice bubble, and an accepted mark. The adapter keeps one shared field, the
 * bubble that is currently playing. Every row's listener reads and replaces that field, so
 * starting one voice reply stops the one before it. The accepted reply is fixed at construction by
 * its rid.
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
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.garrivan.emotion.widget.EmotionTextView;
import com.garrivan.mp3.PlayBubble;

import java.util.List;

public final class ReplyAdapter extends BaseAdapter {

	private List<HelpReplyModel> replies = null;
	private LayoutInflater inflater;
	/**
	 * Rid of the accepted reply; null or blank means no reply is marked.
	 */
	private String acceptedRid = null;
	/**
	 * Last bubble reported as started, shared by all rows; it is null until the first playback.
	 */
	private PlayBubble playingBubble;

	public ReplyAdapter(Context context, List<HelpReplyModel> replies, String acceptedRid) {
		this.inflater = LayoutInflater.from(context);
		this.replies = replies;
		this.acceptedRid = acceptedRid;
	}

	@Override
	public int getCount() {
		return replies == null ? 0 : replies.size();
	}

	@Override
	public Object getItem(int position) {
		return replies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HelpReplyModel help = replies.get(position);
		ReplyViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reply_item_layout, null);
			holder = new ReplyViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.reply = (TextView) convertView.findViewById(R.id.reply);
			holder.replyWho = (TextView) convertView.findViewById(R.id.replyWho);
			holder.content = (EmotionTextView) convertView.findViewById(R.id.content);
			holder.playBubble = (PlayBubble) convertView.findViewById(R.id.playBubble);
			holder.accept = (ImageView) convertView.findViewById(R.id.accept);
			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (ReplyViewHolder) convertView.getTag();
		}
		// A new listener is attached on every bind because a recycled bubble may now belong to
		// another row.
		holder.playBubble.setBubbleListener(new PlayBubble.BubbleListener() {
			@Override
			public void playStoped(PlayBubble bubble) {
			}

			@Override
			public void playStart(PlayBubble bubble) {
				// Example: bubble A is playing when B starts; A is stopped here and playingBubble
				// becomes B.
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
		holder.name.setText(help.getName());
		// A null or blank parent id marks a top-level reply, so the reply label and the target
		// name are hidden.
		if (help.getParentid() == null || help.getParentid().trim().equals("")) {
			holder.reply.setVisibility(View.GONE);
			holder.replyWho.setVisibility(View.GONE);
		} else {
			holder.reply.setVisibility(View.VISIBLE);
			holder.replyWho.setVisibility(View.VISIBLE);
			holder.replyWho.setText(help.getReplyWho());
		}

		// Type "2" is a voice reply: the content string goes to the bubble along with the row
		// position instead of being shown as text.
		if ("2".equals(help.getType())) {
			holder.content.setVisibility(View.GONE);
			holder.playBubble.setVisibility(View.VISIBLE);
			holder.playBubble.setName(help.getContent(), position);
		} else {
			holder.content.setText(help.getContent());
			holder.content.setVisibility(View.VISIBLE);
			holder.playBubble.setVisibility(View.GONE);
		}

		// The stored rid is trimmed before the comparison but the reply's rid is not, so an
		// acceptedRid of " 7 " matches a reply whose rid is "7".
		if (acceptedRid == null || acceptedRid.trim().equals("") || !acceptedRid.trim().equals(help.getRid())) {
			holder.accept.setVisibility(View.GONE);
		} else {
			holder.accept.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	static final class ReplyViewHolder {
		public TextView name;
		public TextView reply;
		public TextView replyWho;
		public EmotionTextView content;
		public ImageView accept;
		public PlayBubble playBubble;
	}

}
