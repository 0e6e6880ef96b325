/*
 * Builds its whole view in code: the frame itself is the dimmed backdrop filling its parent, and
 * its one child is a 240 dp white scroll panel pinned to the left. setMenuItems fills that panel
 * from a menu XML file, and toggleMenu, showMenu and hideMenu slide the panel in or out. Whether
 * the menu is open is kept only in the frame's visibility, which showMenu sets at once and
 * hideMenu clears when its slide ends.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * A side menu that slides in from the left over a dimmed screen. Its entries come from a menu
 * resource (each item's android:id, android:title and android:icon); a tap hides the menu and
 * reports the item's id to the iRibbonMenuCallback, a tap beside it just hides it.
 */
public class RibbonMenuView extends FrameLayout {

	/**
	 * Namespace of the android: attributes read from each item tag.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final long SLIDE_MS = 200;

	private final LinearLayout menuLayout;
	private final ScrollView menuPanel;
	private iRibbonMenuCallback callback;

	public interface iRibbonMenuCallback {
		void RibbonMenuItemClick(int itemId);
	}

	public RibbonMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		setBackgroundColor(0x88000000);
		// Starts closed; isMenuVisible reads this visibility, so GONE means the menu is hidden.
		setVisibility(View.GONE);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		menuPanel = new ScrollView(context);
		menuPanel.setBackgroundColor(Color.WHITE);
		// taps on the panel's empty part must not close it
		menuPanel.setClickable(true);
		menuLayout = new LinearLayout(context);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuPanel.addView(menuLayout);
		// The panel is 240 dp wide, for example 480 px at density 2, and as tall as the frame.
		addView(menuPanel, new LayoutParams((int) (240 * density), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setMenuClickCallback(iRibbonMenuCallback callback) {
		this.callback = callback;
	}

	public void setMenuItems(int menuResId) {
		// Clears the old entries so each call replaces the menu rather than adding to it.
		menuLayout.removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		XmlResourceParser parser = getResources().getXml(menuResId);
		try {
			// Walks every parser event to the end of the file; any item start tag, including ones
			// inside nested groups or submenus, becomes one entry in a single flat list in file
			// order.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
					continue;
				}
				// An item without android:id reports View.NO_ID; the value is final so the click
				// listener below can capture it.
				final int itemId = parser.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
				int titleId = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
				// A title given as a string resource is looked up; otherwise the literal attribute
				// text is used.
				String title = titleId != 0 ? getResources().getString(titleId) : parser.getAttributeValue(ANDROID_NS, "title");
				int iconId = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
				TextView entry = new TextView(getContext());
				entry.setText(title);
				entry.setTextColor(Color.DKGRAY);
				entry.setTextSize(16);
				entry.setGravity(Gravity.CENTER_VERTICAL);
				entry.setPadding((int) (16 * density), (int) (14 * density), (int) (16 * density), (int) (14 * density));
				if (iconId != 0) {
					entry.setCompoundDrawablePadding((int) (12 * density));
					entry.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
				}
				entry.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideMenu();
						if (callback != null) {
							callback.RibbonMenuItemClick(itemId);
						}
					}
				});
				menuLayout.addView(entry);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}

	public boolean isMenuVisible() {
		// Stays VISIBLE during the slide-out until the animation ends, so a toggle in that time
		// starts another hide.
		return getVisibility() == View.VISIBLE;
	}

	public void toggleMenu() {
		if (isMenuVisible()) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		setVisibility(View.VISIBLE);
		// Slides from one panel width left of its place, fully off screen, to its place.
		TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		slide.setDuration(SLIDE_MS);
		menuPanel.startAnimation(slide);
	}

	public void hideMenu() {
		TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		slide.setDuration(SLIDE_MS);
		// Fill-after holds the panel at the slid-out spot until the end callback hides the frame,
		// so it does not jump back first.
		slide.setFillAfter(true);
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
		});
		menuPanel.startAnimation(slide);
	}
}
