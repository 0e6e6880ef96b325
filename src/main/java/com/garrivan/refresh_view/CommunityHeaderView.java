/*
 * A LinearLayout that inflates R.layout.community_header into itself and sends taps on its avatar,
 * image, topic and reply views to one click handler. That handler forwards the tapped view's id to
 * an optional HeaderClickListener. Only the avatar view is exposed, for callers to fill.
 */
package com.garrivan.refresh_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.widget.CircleImageView;

public class CommunityHeaderView extends LinearLayout implements View.OnClickListener {

	private HeaderClickListener listener = null;
	private ImageView imageView = null;
	private TextView topicText = null;
	private TextView replyText = null;
	private CircleImageView avatarView = null;
	
	public static interface HeaderClickListener {
		
		void onHeaderClick(int viewId);
	}
	
	public CommunityHeaderView(Context context) {
		super(context);
		init(context);
	}
	
	public CommunityHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CommunityHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
	private void init(Context context) {
		// Passing this as root attaches the inflated views as children, so the findViewById calls
		// below can find them.
		LayoutInflater.from(context).inflate(R.layout.community_header, this);
		avatarView = (CircleImageView) findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setOnClickListener(this);
		topicText = (TextView) findViewById(R.id.topic);
		topicText.setOnClickListener(this);
		replyText = (TextView) findViewById(R.id.reply);
		replyText.setOnClickListener(this);
	}
	
	public final CircleImageView getAvatarView() {
		return avatarView;
	}
	
	public final void setListener(HeaderClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// With no listener set, taps on all four views are ignored.
		if (listener != null) {
			listener.onHeaderClick(v.getId());
		}
	}
	
}
