/*
 * Robolectric tests for the title bar's tab menu as inflated from the help-list layout, with each
 * reported tab index collected in a list. One test squeezes and then widens the view to check that
 * a tap picks the label drawn under it and nothing past the last cell. The other checks that later
 * changes to labels, orientation and text size lead to a new measurement.
 */
package com.melvetro.huangqiu.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.melvetro.huangqiu.dawm.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The tab menu of the help lists ("我的求助|我的回复"), in the title bar that its layout gives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuViewTest {

	private TitleMenuView menu;
	private final List<Integer> clicked = new ArrayList<Integer>();

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the layout gets
		// attached.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.about_my_help_layout);
		// Running the queued main-looper work measures and lays out the inflated view before its
		// width is read.
		shadowOf(Looper.getMainLooper()).idle();
		menu = activity.findViewById(R.id.titleMenu);
		// Each tab index is appended, so the assertions compare strings such as "[1]".
		menu.setOnTabListener(index -> clicked.add(index));
	}

	@Test
	public void aTapSelectsTheLabelDrawnUnderItAndNothingPastTheLast() {
		int full = menu.getMeasuredWidth();
		// narrower than its labels: the tap on the middle of the second label picks the second tab
		measure(MeasureSpec.makeMeasureSpec(full * 2 / 3, MeasureSpec.AT_MOST));
		// The tap position is taken from where the label is actually drawn, so it follows however
		// the view fits its labels into less room.
		tap(drawnLabelMiddle("我的回复"));
		assertEquals("[1]", clicked.toString());

		// wider than its cells: a tap past the last cell picks nothing
		measure(MeasureSpec.makeMeasureSpec(full * 2, MeasureSpec.EXACTLY));
		// The last pixel column of the widened view, past every cell: the list stays "[1]".
		tap(full * 2 - 1);
		assertEquals("[1]", clicked.toString());
		assertEquals(1, menu.getCurrentIndex());
	}

	@Test
	public void menusTextSizeAndOrientationSetLaterAreMeasuredAgain() {
		int width = menu.getMeasuredWidth();
		menu.setMenus(new String[] { "我的求助", "我的回复", "我的关注" });
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes two equal cells, e.g. a width of 300 gives 300 / 2 * 3 = 450; integer division
		// comes first.
		assertEquals(width / 2 * 3, menu.getMeasuredWidth());

		menu.setOrientation(TitleMenuView.Orientation.vertical);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(width / 2, menu.getMeasuredWidth());

		menu.setTextSize(menu.getTextSize() * 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Drawing at the new size must then run without throwing.
		assertTrue(menu.getMeasuredWidth() > width / 2);
		menu.draw(new Canvas(Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void measure(int widthSpec) {
		// The height spec is EXACTLY the current height, so only the width changes; layout() then
		// sets the getWidth() that tap and drawing use.
		menu.measure(widthSpec, MeasureSpec.makeMeasureSpec(menu.getHeight(), MeasureSpec.EXACTLY));
		menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
	}

	/** Where the label's middle is drawn. */
	private float drawnLabelMiddle(String label) {
		// A one-element array because the anonymous Canvas cannot assign a local.
		float[] middle = new float[1];
		menu.draw(new Canvas(Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.equals(label)) {
					// For left-aligned text, x plus half the measured width is the label's centre.
					middle[0] = x + paint.measureText(text) / 2;
				}
			}
		});
		return middle[0];
	}

	private void tap(float x) {
		// A DOWN and an UP at the same x, halfway down the view, with zero times and meta state.
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, menu.getHeight() / 2f, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, menu.getHeight() / 2f, 0));
	}
}
