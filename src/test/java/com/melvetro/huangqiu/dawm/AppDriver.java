package com.melvetro.huangqiu.dawm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.util.ClickUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Drives the app under Robolectric the way a user would: waits for the HTTP threads, follows started screens. */
public final class AppDriver {

	private AppDriver() {
	}

	/** Runs the main looper until the condition holds (the app's HTTP answers arrive on it). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen started from the activity or the application, once it is started. */
	public static Intent nextStarted(Activity from) {
		waitUntil("a started screen", () -> peek(from) != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Intent peek(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** Waits for the next started screen, checks its class and starts it. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = nextStarted(from);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Registers the account on the server stand-in (password 123456) and logs in through LoginActivity. */
	public static BeeMainActivity login(StubServer server, String account, String name) {
		server.with(state -> state.register(account, ClickUtil.encryptPassword("123456"), name, "0"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userAccount)).setText(account);
		((EditText) login.findViewById(R.id.userPassword)).setText("123456");
		click(login.findViewById(R.id.loginButton));
		return follow(login, BeeMainActivity.class);
	}

	/** Clicks as a user would: after the app's double-click guard window has passed. */
	public static void click(View view) {
		ClickUtil.isFastClick();
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		view.performClick();
	}

	/** A finger pulling the view down from near its top in many steps, past a refresh header, then lifting. */
	public static void pull(View view) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 620; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 620, 0));
	}

	/** The first view under root (root included) that matches. */
	public static View find(View root, Predicate<View> match) {
		if (match.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of the last toast (CustomToast carries its own view). */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		return toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast();
	}

	/** The visible texts under a view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** A content provider that only answers queries, standing in for a system provider a screen reads. */
	public abstract static class ReadOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
