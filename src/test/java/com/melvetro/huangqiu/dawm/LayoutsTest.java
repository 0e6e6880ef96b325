package com.melvetro.huangqiu.dawm;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates every layout in R.layout, so that a broken layout or a view class that does not load
 * fails; all failing layouts are listed at once.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		// Some views inflate their own layouts through an Activity (VoicePlayBubble casts its context).
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failures = new ArrayList<String>();
		Field[] fields = R.layout.class.getFields();
		for (Field field : fields) {
			try {
				inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
			} catch (Throwable e) {
				Throwable cause = e;
				while (cause.getCause() != null && cause.getCause() != cause) {
					cause = cause.getCause();
				}
				failures.add(field.getName() + ": " + cause);
			}
		}
		assertTrue(failures.size() + " of " + fields.length + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
	}
}
