/*
 * go2Show only raises the pending flag while the view has no size; onSizeChanged then posts show,
 * and show clears the flag, removes the previous words and lays out the queued ones. Words stay
 * queued after a showing, so another go2Show shows the same words again unless rubKeywords is
 * called between rounds.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Floats words over an area: feedKeyword queues them, go2Show puts each queued word on its own
 * line at a random place and lets it fly out from the centre, rubKeywords empties the queue for
 * the next round.
 */
public class KeywordsFlow extends FrameLayout {

	private static final int[] COLORS = { 0xff2e7dc8, 0xffe91e63, 0xff4caf50, 0xffff9800, 0xff9c27b0 };

	private final List<String> keywords = new ArrayList<String>();
	private final Random random = new Random();
	/**
	 * Length in ms of each word's entry animation; show reads it when building the animations, so
	 * set it before go2Show.
	 */
	private long duration = 800;
	private boolean pending = false;

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void feedKeyword(String keyword) {
		keywords.add(keyword);
	}

	public void rubKeywords() {
		keywords.clear();
	}

	/**
	 * Shows the queued words (the callers pass animType 2, fly out); before the view has a size it
	 * waits for it.
	 */
	public void go2Show(int animType) {
		pending = true;
		if (getWidth() > 0 && getHeight() > 0) {
			show();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pending && w > 0 && h > 0) {
			post(new Runnable() {

				@Override
				public void run() {
					show();
				}
			});
		}
	}

	private void show() {
		// Each call removes the words from the last showing; new ones are added only if a go2Show
		// request is pending and the queue is not empty.
		boolean shown = pending;
		pending = false;
		removeAllViews();
		int count = keywords.size();
		if (!shown || count == 0) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// The height is split into one band per word, e.g. 400 px and 5 words give 80 px bands,
		// and word i lands at a random offset inside band i.
		int lineHeight = height / count;
		for (int i = 0; i < count; i++) {
			TextView text = new TextView(getContext());
			text.setText(keywords.get(i));
			text.setTextColor(COLORS[random.nextInt(COLORS.length)]);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(8));
			text.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Math.max(1, ...) keeps the nextInt bound positive when a word is wider or taller
			// than its space; nextInt(1) then places it at 0.
			int x = random.nextInt(Math.max(1, width - text.getMeasuredWidth()));
			int y = i * lineHeight + random.nextInt(Math.max(1, lineHeight - text.getMeasuredHeight()));
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = x;
			params.topMargin = y;
			addView(text, params);
			// The translation runs from the view's centre back to the word's own place, so with
			// the fade-in and the growth from zero size each word seems to burst out of the
			// middle.
			text.startAnimation(animation(width / 2 - x, height / 2 - y));
		}
	}

	private AnimationSet animation(int toCenterX, int toCenterY) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(0f, 1f));
		set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new TranslateAnimation(toCenterX, 0, toCenterY, 0));
		set.setDuration(duration);
		return set;
	}
}
