/*
 * Drives the black list against a stub server whose refreshBlack.do handler returns one entry
 * named blocked plus a call counter, so blocked1, blocked2 and blocked3 mark the first, second and
 * third request. The login sync beforehand stores an account with no friends; the server is
 * stopped in finally even when a wait fails.
 */
package com.melvetro.huangqiu.widget;

import static com.melvetro.huangqiu.dawm.AppDriver.pull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.BlacksActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ChatDao;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The black list: one pull down past the refresh header reloads the list from the server once;
 * when the answer has arrived the header closes and the next pull reloads again.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	@Test
	public void pullPastTheHeaderRefreshesOnceAndTheAnswerEndsIt() throws Exception {
		StubServer server = StubServer.start();
		try {
			AtomicInteger calls = new AtomicInteger();
			server.on("refreshBlack.do", call -> StubServer.res(0, "list",
					new JSONArray().put(StubServer.json("acc", "13900000001", "name", "blocked" + calls.incrementAndGet()))));
			ChatDao.syncLoginAndRelations(new JSONObject().put("user", new JSONObject().put("acc", "13800000001"))
					.put("fadd", new JSONArray()).put("fupdate", new JSONArray()).put("fdelete", new JSONArray()));
			BlacksActivity activity = Robolectric.buildActivity(BlacksActivity.class).setup().get();
			View refreshLayout = activity.findViewById(R.id.refresh_view);
			ListView list = activity.findViewById(R.id.content_view);
			AppDriver.waitUntil("the first load", () -> AppDriver.texts(list).contains("blocked1"));

			// After the first load the counter is 1; one pull must take it to exactly 2, so the
			// pull sent a single request.
			pull(refreshLayout);
			AppDriver.waitUntil("the refresh", () -> AppDriver.texts(list).contains("blocked2"));
			assertEquals(2, calls.get());
			// Advancing the main looper by 2 s lets the header close, which puts the list back at
			// top 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals("the header has closed", 0, list.getTop());

			// A third answer, blocked3, shows that a new pull is accepted once the previous
			// refresh has ended.
			pull(refreshLayout);
			AppDriver.waitUntil("the next refresh", () -> AppDriver.texts(list).contains("blocked3"));
		} finally {
			server.stop();
		}
	}

}
