/*
 * Asserts nothing beyond the class checks that AppDriver.follow makes: each step fails if the app
 * starts a screen of another class. show() prints a screen's class and visible texts to standard
 * output. writePng() draws the decor view into an ARGB bitmap and saves it as PNG. The registered
 * account and its password are the ones typed into the login form below.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.melvetro.huangqiu.dawm.util.ClickUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (README): starts the server stand-in, launches the app from its launcher, follows the
 * screens it opens (guide, login, main and its tabs), prints each screen's class and texts, and writes a
 * PNG of the last screen to target/start-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			// The password is stored through ClickUtil.encryptPassword, the same helper every test
			// uses for account passwords, so the plain "123456" typed below logs in.
			server.state.register("13800000000", ClickUtil.encryptPassword("123456"), "示例用户", "0");
			Activity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
			show(start);
			GuideActivity guide = AppDriver.follow(start, GuideActivity.class);
			show(guide);
			guide.findViewById(R.id.tvInNew).performClick();
			LoginActivity login = AppDriver.follow(guide, LoginActivity.class);
			show(login);
			((EditText) login.findViewById(R.id.userAccount)).setText("13800000000");
			((EditText) login.findViewById(R.id.userPassword)).setText("123456");
			login.findViewById(R.id.loginButton).performClick();
			BeeMainActivity main = AppDriver.follow(login, BeeMainActivity.class);
			for (int tab : new int[] { R.id.tab_home, R.id.tab_help, R.id.tab_chat, R.id.tab_setting }) {
				main.findViewById(tab).performClick();
				// With an always-true condition the loop never runs, but waitUntil still idles the
				// main looper once at its end, so the tab's queued work runs before show prints
				// it.
				AppDriver.waitUntil("the tab", () -> true);
				show(main);
			}
			main.findViewById(R.id.tab_home).performClick();
			AppDriver.waitUntil("the home tab", () -> true);
			writePng(main, new File("target/start-screen.png"));
		} finally {
			server.stop();
		}
	}

	private static void show(Activity activity) {
		System.out.println("=== " + activity.getClass().getName());
		System.out.println(AppDriver.texts(activity.getWindow().getDecorView()));
	}

	private static void writePng(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Sized to the decor view as setup() laid it out; NATIVE graphics mode lets draw put real
		// pixels into this bitmap.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: " + file.getAbsolutePath());
	}
}
