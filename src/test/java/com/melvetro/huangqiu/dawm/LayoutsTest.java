package com.melvetro.huangqiu.dawm;

import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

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
			int id = field.getInt(null);
			try {
				FrameLayout parent = new FrameLayout(activity);
				// A <merge> layout only inflates into a parent it attaches to.
				inflater.inflate(id, parent, isMerge(activity, id));
			} catch (Throwable e) {
				Throwable cause = e;
				while (cause.getCause() != null && cause.getCause() != cause) {
					cause = cause.getCause();
				}
				failures.add(field.getName() + ": " + cause);
			}
		}
		assertTrue(failures.size() + " of " + fields.length + " layouts fail:\n" + join(failures), failures.isEmpty());
	}

	private static boolean isMerge(FragmentActivity activity, int id) throws Exception {
		XmlResourceParser parser = activity.getResources().getLayout(id);
		try {
			int type;
			while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
			}
			return type == XmlPullParser.START_TAG && "merge".equals(parser.getName());
		} finally {
			parser.close();
		}
	}

	private static String join(List<String> lines) {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append('\n');
		}
		return text.toString();
	}
}
