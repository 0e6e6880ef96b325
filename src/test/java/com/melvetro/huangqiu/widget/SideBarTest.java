/*
 * Fills the friends list with two friends for each letter from A to Z, opens the friends screen
 * and touches the index bar once at the height of M. The asserts check the first visible row, its
 * position and the large letter shown in the dialog view.
 */
package com.melvetro.huangqiu.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.FriendsActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ChatDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The friends list: touching a letter on the index bar scrolls the list to the first friend under
 * that letter and shows the letter large.
 */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

	@Test
	public void touchedLetterScrollsToItsFirstFriend() throws Exception {
		JSONArray friends = new JSONArray();
		for (char letter = 'A'; letter <= 'Z'; letter++) {
			for (int i = 1; i <= 2; i++) {
				// Names start with their letter, so each letter has exactly two friends; the
				// account embeds the char code, e.g. 'A' with i 1 gives 139651.
				friends.put(new JSONObject().put("myacc", "13800000001").put("acc", "139" + (int) letter + i).put("name", letter + "friend" + i));
			}
		}
		ChatDao.syncLoginAndRelations(new JSONObject().put("user", new JSONObject().put("acc", "13800000001").put("name", "me"))
				.put("fadd", friends).put("fupdate", new JSONArray()).put("fdelete", new JSONArray()));
		FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		SideBar sideBar = activity.findViewById(R.id.sidrbar);
		// "M" is the 13th of A..Z and "#"
		float y = sideBar.getHeight() * 12.5f / 27;
		long now = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.findViewById(R.id.content_view);
		assertEquals("Mfriend1", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// Twelve letters before M at two friends each put M's first friend at position 24.
		assertEquals(24, list.getFirstVisiblePosition());
		assertEquals("M", ((TextView) activity.findViewById(R.id.dialog)).getText().toString());
	}
}
