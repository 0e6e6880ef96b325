/*
 * Drives the app's event screens end to end under Robolectric against an in-process stub server.
 * Each test seeds the server's activity area with events owned by one organization, logs in
 * through AppDriver, and clicks through real screens. It then checks three things: what the UI
 * shows, what the server state recorded and what the local store cached. setUp builds fresh server
 * state and the app's city before each test, and tearDown stops the server. The private helpers
 * cover the common moves: opening a screen by a click, capturing the intent a click starts,
 * handing a finished screen's result back to its caller, and faking a camera frame that carries a
 * QR code.
 */
package com.melvetro.huangqiu.dawm.jobs;

import static com.melvetro.huangqiu.dawm.AppDriver.pull;
import static com.melvetro.huangqiu.dawm.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.igexin.sdk.PushDelivery;
import com.melvetro.huangqiu.dawm.AboutMineActivity;
import com.melvetro.huangqiu.dawm.ActivityCommentActivity;
import com.melvetro.huangqiu.dawm.ActivityDetailActivity;
import com.melvetro.huangqiu.dawm.ActivityListActivity;
import com.melvetro.huangqiu.dawm.ActivityMessageActivity;
import com.melvetro.huangqiu.dawm.ActivityRegisterActivity;
import com.melvetro.huangqiu.dawm.ActivitySiteActivity;
import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.CaptureActivity;
import com.melvetro.huangqiu.dawm.EditActivitySiteActivity;
import com.melvetro.huangqiu.dawm.MultiImageSelectorActivity;
import com.melvetro.huangqiu.dawm.MyActivityListActivity;
import com.melvetro.huangqiu.dawm.OrganizationDetailActivity;
import com.melvetro.huangqiu.dawm.OrganizationListActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.VoiceHelpActivity;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.AccountCodec;
import com.melvetro.huangqiu.dawm.util.LocalDataStore;
import com.melvetro.huangqiu.util.capture.CameraManager;
import com.melvetro.huangqiu.widget.SignActivityDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ActivityArea;
import stubserver.OrganizationArea;
import stubserver.State;
import stubserver.StubServer;

/** The activity (event) jobs, from the home tab to sign-up, QR sign-in, comments, sites and my activities. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used to place start and end
	 * times relative to now.
	 */
	private static final long DAY = 86400000L;
	/**
	 * The account every test logs in as; server-side sets such as signed, interested and signedIn
	 * are checked for this value.
	 */
	private static final String ME = "13800000021";
	private StubServer server;
	private ActivityArea area;
	/**
	 * Id of the one organization made in setUp; activity() files every event it creates under it,
	 * and the detail screen's host link is expected to carry it.
	 */
	private String oid;

	@Before
	public void setUp() throws Exception {
		// A new server per test keeps sign-ups, comments and adverts from one test out of the
		// next.
		server = StubServer.start();
		area = server.area(ActivityArea.class);
		oid = server.area(OrganizationArea.class).addOrganization("绿色家园", "", "", "0").oid;
		// Events added with any other city are expected to be missing from the home and browse
		// lists, so this must run before any screen loads.
		DawmApplication.getInstance().setCity("北京市");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An activity in Beijing, open for sign-up (starting tomorrow) or running (started yesterday). */
	private ActivityArea.Activity activity(String title, boolean running) {
		long now = System.currentTimeMillis();
		// With running true the window is now − DAY to now + 2 DAY, so the event is under way;
		// with false it is now + DAY to now + 2 DAY, so it has not begun. The category passed is
		// always 0.
		return area.addActivity(oid, title, "北京市", 0, running ? now - DAY : now + DAY, now + 2 * DAY);
	}

	@Test
	public void homeShowsAdvertsAndRecommendedActivitiesAndOpensItsShortcuts() {
		ActivityArea.Activity planting = activity("植树节", false);
		planting.sort = 5;
		// A higher-sorted event in another city; the assertions below require the home list to
		// leave it out despite its sort value.
		area.addActivity(oid, "外滩清扫", "上海市", 0, System.currentTimeMillis() + DAY, System.currentTimeMillis() + 2 * DAY).sort = 9;
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		ViewGroup list = main.findViewById(R.id.activityListView);
		ViewPager pager = main.findViewById(R.id.guidePages);
		AppDriver.waitUntil("the recommended list", () -> AppDriver.texts(list).contains("植树节"));
		// With no adverts stored on the server, the pager falls back to three built-in pages.
		assertEquals("no adverts: the three default pages", 3, pager.getAdapter().getCount());
		assertTrue(AppDriver.texts(list).contains("0人报名") && !AppDriver.texts(list).contains("外滩清扫"));
		// The recommended list is cached locally as well, and the cache holds only the one Beijing
		// event.
		assertEquals(1, LocalDataStore.loadRecommendActivities().size());

		// The sign-up is written straight into server state, so only the pull-to-refresh can bring
		// the new count of one to the screen.
		server.with(state -> planting.signed.add(ME));
		pull(list);
		AppDriver.waitUntil("the refreshed list", () -> AppDriver.texts(list).contains("1人报名"));

		started(main, text(list, "全部活动"), ActivityListActivity.class);
		started(main, text(list, "公益机构"), OrganizationListActivity.class);
		started(main, text(list, "活动消息"), ActivityMessageActivity.class);
		started(main, main.findViewById(R.id.titleLeftButton), VoiceHelpActivity.class);

		// the next start shows the city's advert, whose tap opens its activity
		area.addAdvert("http://www.events.example/ResourceServer/picture/system/ad.png", planting.aid, "1", "北京市");
		// A fresh main screen is built so that the advert request runs again and picks up the
		// advert just added.
		BeeMainActivity again = Robolectric.buildActivity(BeeMainActivity.class).setup().get();
		ViewPager pager2 = again.findViewById(R.id.guidePages);
		AppDriver.waitUntil("the advert", () -> pager2.getAdapter().getCount() == 1);
		assertEquals("1", LocalDataStore.loadAds().get(0).getType());
		// The advert has type "1" and carries the event's aid, so tapping the first pager page
		// must start the detail screen for that aid.
		assertEquals(planting.aid, started(again, pager2.getChildAt(0), ActivityDetailActivity.class).getStringExtra("aid"));

		// an advert that arrives after the main screen is left is stored, and the gone screen draws nothing
		CountDownLatch answer = new CountDownLatch(1);
		// The handler holds the request for up to 10 seconds on the latch and returns null if it
		// times out. The screen is destroyed while the request is held, and the latch is released
		// only afterwards, so the answer arrives once the screen is gone.
		server.on("getActivityAdvert.do", call -> answer.await(10, TimeUnit.SECONDS) ? StubServer.res(0, "ads", new JSONArray()
				.put(StubServer.json("img", "http://www.events.example/late.png", "link", "", "type", "0"))) : null);
		Robolectric.buildActivity(BeeMainActivity.class).setup().pause().stop().destroy();
		answer.countDown();
		// The late answer must still replace the cached adverts even though no screen is left to
		// draw it.
		AppDriver.waitUntil("the late advert", () -> LocalDataStore.loadAds().get(0).getImg().endsWith("late.png"));
	}

	@Test
	public void browseSearchesActivitiesAndTheDetailShowsMarksInterestAndLinksOn() {
		activity("植树节", false);
		ActivityArea.Activity clinic = activity("社区义诊", false);
		clinic.category = 1;
		clinic.fee = "免费";
		// Category 1 with a start time of 0, in Shanghai; it is filtered out by city, so the
		// Beijing list shows two events.
		area.addActivity(oid, "外滩清扫", "上海市", 1, 0, System.currentTimeMillis() + DAY);
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		AppDriver.click(text(main.findViewById(R.id.activityListView), "全部活动"));
		ActivityListActivity browse = AppDriver.follow(main, ActivityListActivity.class);
		ListView list = browse.findViewById(R.id.listview);
		AppDriver.waitUntil("the city's activities", () -> AppDriver.texts(list).contains("植树节"));
		assertTrue(AppDriver.texts(list).contains("社区义诊") && !AppDriver.texts(list).contains("外滩清扫"));
		assertEquals(2, LocalDataStore.loadActivities().size());

		AppDriver.click(browse.findViewById(R.id.titleRightButton));
		// The search filter opens as a popup window, not as an activity, so it is reached through
		// the application shadow's latest popup.
		View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((RadioButton) search.findViewById(R.id.community)).setChecked(true);
		AppDriver.click(search.findViewById(R.id.confirm));
		// After picking the community option and confirming, the list is reloaded, and only the
		// category-1 clinic is expected to remain, both on screen and in the local cache.
		AppDriver.waitUntil("the search result", () -> !AppDriver.texts(list).contains("植树节"));
		assertEquals("社区义诊", LocalDataStore.loadActivities().get(0).getTitle());

		clickItem(list, 0);
		ActivityDetailActivity detail = AppDriver.follow(browse, ActivityDetailActivity.class);
		View page = detail.getWindow().getDecorView();
		AppDriver.waitUntil("the detail", () -> AppDriver.texts(page).contains("社区义诊"));
		assertTrue(AppDriver.texts(page).contains("免费") && AppDriver.texts(page).contains("绿色家园"));
		// For an event that has not begun and that this user has not signed up for, the sign-in
		// button stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.signin).getVisibility());
		AppDriver.click(detail.findViewById(R.id.interest));
		AppDriver.waitUntil("the interest", () -> AppDriver.texts(page).contains("1感兴趣"));
		// Tapping interest is checked on both sides: the screen shows the new count and the server
		// records the account.
		assertTrue(clinic.interested.contains(ME));

		// Each tappable area of the detail screen starts its own screen. The host area passes the
		// organization id, and the other three pass the event's aid.
		assertEquals(clinic.oid, started(detail, detail.findViewById(R.id.host), OrganizationDetailActivity.class).getStringExtra("oid"));
		assertEquals(clinic.aid, started(detail, detail.findViewById(R.id.titleRightButton), ActivitySiteActivity.class).getStringExtra("aid"));
		assertEquals(clinic.aid, started(detail, detail.findViewById(R.id.commentLayout), ActivityCommentActivity.class).getStringExtra("aid"));
		assertEquals(clinic.aid, started(detail, detail.findViewById(R.id.signLayout), ActivityRegisterActivity.class).getStringExtra("aid"));
	}

	@Test
	public void signUpAsksTheRealNameOnceThenCancels() {
		ActivityArea.Activity planting = activity("植树节", false);
		AppDriver.login(server, ME, "小明");
		ActivityDetailActivity detail = detail(planting);
		ActivityRegisterActivity register = open(detail, R.id.signLayout, ActivityRegisterActivity.class);
		// The sign button becomes visible only once the register screen has loaded the user's
		// sign-up state.
		AppDriver.waitUntil("the sign-up state", () -> register.findViewById(R.id.sign).getVisibility() == View.VISIBLE);
		AppDriver.click(register.findViewById(R.id.sign));
		AppDriver.waitUntil("the real-name form", () -> ShadowDialog.getLatestDialog() instanceof SignActivityDialog);
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Only the phone field is filled, so confirming must be refused with a toast while the
		// dialog stays open.
		edit(form, "电话").setText("13912345678");
		AppDriver.click(text(form, "确定"));
		assertEquals("真实姓名不能为空", AppDriver.lastToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		edit(form, "真实姓名").setText("王小明");
		// Picking this sex option is stored on the server as "1", as the later check shows.
		AppDriver.click(text(form, "女"));
		AppDriver.click(text(form, "确定"));
		AppDriver.waitUntil("the signed-up dialog", () -> dialogText().contains("报名成功"));
		assertTrue(planting.signed.contains(ME));
		// Signing up also writes the real name and sex into the server's account info.
		assertEquals("王小明", server.state.account(ME).info.optString("name"));
		assertEquals("1", server.state.account(ME).info.optString("sex"));
		AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.button));
		// The detail screen updates its sign-up count only from the register screen's result,
		// which is why the result is handed back here.
		returnResult(detail, register);
		assertTrue(AppDriver.texts(detail.findViewById(R.id.signNum)).contains("1人报名"));

		ActivityRegisterActivity again = open(detail, R.id.signLayout, ActivityRegisterActivity.class);
		AppDriver.waitUntil("the signed state", () -> again.findViewById(R.id.unsign).getVisibility() == View.VISIBLE);
		AppDriver.click(again.findViewById(R.id.unsign));
		// The right button of the confirmation dialog carries out the cancel.
		AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.rightButton));
		AppDriver.waitUntil("the cancel", again::isFinishing);
		assertEquals("取消成功", AppDriver.lastToast());
		// The result carries the new count, 0, under "num"; the default of −1 would show that the
		// extra was missing.
		assertEquals(0, shadowOf(again).getResultIntent().getIntExtra("num", -1));
		assertTrue(planting.signed.isEmpty());
	}

	@Test
	public void scanningTheOrganizersCodeSignsIn() throws Exception {
		// A running event that the user has signed up for is the case in which the sign-in button
		// appears.
		ActivityArea.Activity planting = activity("植树节", true);
		server.with(state -> planting.signed.add(ME));
		AppDriver.login(server, ME, "小明");
		ActivityDetailActivity detail = detail(planting);
		AppDriver.waitUntil("the sign-in button", () -> detail.findViewById(R.id.signin).getVisibility() == View.VISIBLE);
		// The media player is given a 200 ms length for any source, so a sound played during the
		// scan can be prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		CaptureActivity capture = open(detail, R.id.signin, CaptureActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Calling surfaceCreated by hand stands in for the preview surface appearing, so the
		// capture screen sets up the camera that scan() later reads.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// A link with no code parameter is rejected with a dialog that asks for a new scan.
		scan("http://www.other.example/page");
		AppDriver.waitUntil("the scan error", () -> dialogText().contains("扫描结果无效，请重新扫描"));
		AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.button));
		// The looper is idled after the dialog is dismissed, so the screen is ready to take
		// another frame.
		shadowOf(Looper.getMainLooper()).idle();

		// A valid code is a link whose code parameter is the AccountCodec encoding of JSON with
		// type "2", the organization id and the event aid.
		scan("http://www.app.example/download/app.apk?code="
				+ AccountCodec.encode(new JSONObject().put("type", "2").put("oid", oid).put("aid", planting.aid).toString()));
		AppDriver.waitUntil("the scan result", capture::isFinishing);
		// The capture screen's result goes back to the detail screen, and the detail screen
		// performs the sign-in and shows the welcome dialog.
		returnResult(detail, capture);
		AppDriver.waitUntil("the sign-in", () -> dialogText().contains("签到成功，非常欢迎您参加此次活动"));
		assertTrue(planting.signedIn.contains(ME));
	}

	@Test
	public void commentsListPostAndDeleteOnesOwnRightAway() {
		ActivityArea.Activity planting = activity("植树节", false);
		String other = "13800000022";
		// The lambda returns null only because server.with expects a value back.
		server.with(state -> {
			state.register(other, "x", "小红", "1");
			// An existing comment by the other user, so that the list holds one row the user does
			// not own.
			planting.discussions.add(StubServer.json("did", "1", "acc", other, "content", "记得带手套", "time", State.now()));
			return null;
		});
		AppDriver.login(server, ME, "小明");
		ActivityCommentActivity comments = Robolectric.buildActivity(ActivityCommentActivity.class,
				new Intent().putExtra("aid", planting.aid)).setup().get();
		View page = comments.findViewById(R.id.scrollview);
		AppDriver.waitUntil("the comments", () -> AppDriver.texts(page).contains("记得带手套"));
		((EditText) comments.findViewById(R.id.emotionEditText)).setText("我也去");
		AppDriver.click(comments.findViewById(R.id.send));
		// The posted text shows at once, before the server has answered.
		assertTrue(AppDriver.texts(page).contains("我也去"));
		AppDriver.waitUntil("the posted comment", () -> planting.discussions.size() == 2);
		// The server keeps its newest discussion at index 0. The local row for the posted text
		// must end up with that server id, so the wait checks both.
		String did = planting.discussions.get(0).optString("did");
		AppDriver.waitUntil("the stored comment", () -> did.equals(storedDid("我也去")));

		Dialog before = ShadowDialog.getLatestDialog();
		row(page, "记得带手套").performLongClick();
		// A long press on another user's comment must open no new dialog, so the latest dialog is
		// still the one seen before.
		assertTrue("only one's own comment offers a delete", ShadowDialog.getLatestDialog() == before);
		row(page, "我也去").performLongClick();
		AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.rightButton));
		AppDriver.waitUntil("the delete", () -> planting.discussions.size() == 1);
		assertTrue(!AppDriver.texts(page).contains("我也去"));
	}

	@Test
	public void sitesListDeleteOnesOwnAndPostWithPictures() throws Exception {
		ActivityArea.Activity planting = activity("植树节", true);
		String other = "13800000022";
		server.with(state -> {
			state.register(other, "x", "小红", "1");
			planting.signed.add(ME);
			planting.signedIn.add(ME);
			// Two posts: the first by the other user and the second by this user. List rows 0 and
			// 1 follow that order.
			planting.sites.add(StubServer.json("id", "1", "acc", other, "content", "大家辛苦了", "time", State.now(), "pictures", "a.jpg"));
			planting.sites.add(StubServer.json("id", "2", "acc", ME, "content", "发错了", "time", State.now(), "pictures", "b.jpg"));
			return null;
		});
		AppDriver.login(server, ME, "小明");
		ActivitySiteActivity sites = Robolectric.buildActivity(ActivitySiteActivity.class,
				new Intent().putExtra("aid", planting.aid)).setup().get();
		ListView list = sites.findViewById(R.id.content_view);
		AppDriver.waitUntil("the site posts", () -> AppDriver.texts(list).contains("发错了"));
		Dialog before = ShadowDialog.getLatestDialog();
		// Row 0 belongs to the other user, so it must offer no delete; row 1 is the user's own
		// post and opens the confirmation dialog.
		longClickItem(list, 0);
		assertTrue("only one's own post offers a delete", ShadowDialog.getLatestDialog() == before);
		longClickItem(list, 1);
		AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.rightButton));
		AppDriver.waitUntil("the delete", () -> planting.sites.size() == 1);
		assertTrue(!AppDriver.texts(list).contains("发错了"));

		EditActivitySiteActivity edit = open(sites, R.id.titleRightButton, EditActivitySiteActivity.class);
		((EditText) edit.findViewById(R.id.content)).setText("种下了十棵树");
		AppDriver.click(edit.findViewById(R.id.titleRightButton));
		// Posting text without a picture is refused with a toast.
		assertEquals("请选择图片", AppDriver.lastToast());
		GridView grid = edit.findViewById(R.id.gridview);
		// The first grid cell opens the multi-image picker, whose start is captured here instead
		// of running the picker.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent choose = AppDriver.nextStarted(edit);
		assertEquals(MultiImageSelectorActivity.class.getName(), choose.getComponent().getClassName());
		File picture = new File(edit.getCacheDir(), "tree.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// An 8×8 PNG is written to the cache directory to serve as the chosen picture.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picker's answer is faked as RESULT_OK with one path under "select_result".
		shadowOf(edit).receiveResult(choose, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of(picture.getPath()))));
		AppDriver.click(edit.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the post", edit::isFinishing);
		returnResult(sites, edit);
		assertTrue(AppDriver.texts(list).contains("种下了十棵树"));
		// The new post sits at index 0 of the server list; its picture name must point to an
		// uploaded file the same size as the local PNG.
		JSONObject posted = planting.sites.get(0);
		assertEquals(ME, posted.optString("acc"));
		assertEquals(picture.length(), server.file(posted.optString("pictures")).length);
	}

	@Test
	public void myActivitiesAndTheirPushedMessages() {
		ActivityArea.Activity planting = activity("植树节", false);
		activity("社区义诊", false);
		server.with(state -> planting.signed.add(ME));
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		View home = main.findViewById(R.id.activityListView);
		// The home shortcut leads to the about-mine screen, whose activity entry opens the list of
		// this user's own events.
		AppDriver.click(text(home, "与我相关"));
		MyActivityListActivity mine = open(AppDriver.follow(main, AboutMineActivity.class), R.id.activity, MyActivityListActivity.class);
		ListView list = mine.findViewById(R.id.content_view);
		AppDriver.waitUntil("my activities", () -> AppDriver.texts(list).contains("植树节"));
		// Only the signed-up event is listed, along with its organization's name; the other
		// Beijing event is not.
		assertTrue(AppDriver.texts(list).contains("绿色家园") && !AppDriver.texts(list).contains("社区义诊"));
		clickItem(list, 0);
		assertEquals(planting.aid, AppDriver.nextStarted(mine).getStringExtra("aid"));

		area.notifyActivity(planting.aid, "明早八点集合");
		// The payloads queued for this account on the server are handed to the app as if the push
		// SDK had received them.
		PushDelivery.deliver(main, server.pushes(ME));
		// The unread count is shown on its own line after the shortcut label, so one new notice
		// reads as the label followed by "\n1".
		AppDriver.waitUntil("the unread tip", () -> AppDriver.texts(home).contains("活动消息\n1"));
		AppDriver.click(text(home, "活动消息"));
		ActivityMessageActivity messages = AppDriver.follow(main, ActivityMessageActivity.class);
		ListView shown = messages.findViewById(R.id.listview);
		assertTrue(AppDriver.texts(shown).contains("明早八点集合"));
		// Opening the message screen marks the stored messages as read.
		assertEquals(0, LocalDataStore.countUnreadMessages(ME));
		longClickItem(shown, 0);
		AppDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.rightButton));
		assertTrue(LocalDataStore.loadMessages(ME).isEmpty());
		// Deleting the only message leaves the empty view showing.
		assertTrue(AppDriver.texts(messages.findViewById(R.id.emptyView)).contains("暂时没有消息"));
	}

	private ActivityDetailActivity detail(ActivityArea.Activity a) {
		// Each detail screen here is built with from = 0 and the event's aid.
		return Robolectric.buildActivity(ActivityDetailActivity.class, new Intent().putExtra("aid", a.aid).putExtra("from", 0)).setup().get();
	}

	/** Clicks the view and starts the screen it opens. */
	private static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
		AppDriver.click(from.findViewById(id));
		return AppDriver.follow(from, expected);
	}

	/** Clicks the view and returns the intent of the screen it opens. */
	private static Intent started(Activity from, View view, Class<?> expected) {
		AppDriver.click(view);
		// The click's started intent is taken from the caller's shadow and must name the expected
		// screen class; the intent is returned so callers can check its extras.
		Intent intent = AppDriver.nextStarted(from);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Hands a finished screen's result back to the screen that started it for one. */
	private static void returnResult(Activity caller, Activity finished) {
		// The finished screen's own intent stands in for the request intent, together with the
		// result code and data that it set.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		AppDriver.waitUntil("the result", () -> true);
	}

	private static void clickItem(ListView list, int position) {
		// The clock is moved 600 ms ahead of each item click, so in app time no click lands close
		// to an earlier one.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static void longClickItem(ListView list, int position) {
		// This calls the list's long-click listener directly, with no touch involved, so it needs
		// a listener to be set on the list.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	private static String storedDid(String content) {
		// Reads the app's local SQLite discussion table; returns null when no row has exactly this
		// content.
		try (Cursor cursor = DawmApplication.getInstance().getDataManager().getReadableDatabase()
				.rawQuery("select did from activitydiscussion where content = ?", new String[] { content })) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/** Shows a QR code of this text (4 px a module) to the capture screen's camera as a preview frame. */
	private static void scan(String content) throws Exception {
		// Pending main-thread work is run first, so camera setup that was queued by the capture
		// screen is finished.
		shadowOf(Looper.getMainLooper()).idle();
		// The open camera is read from a private field of the CameraManager singleton.
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		int width = camera.getParameters().getPreviewSize().width;
		// A requested size of zero makes the ZXing writer return its smallest matrix, and the
		// loops below scale it by hand.
		BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0);
		// Preview frames are NV21: a luminance plane of width × height bytes plus half as much
		// again for colour. For example, 640×480 gives 460,800 bytes.
		byte[] frame = new byte[width * camera.getParameters().getPreviewSize().height * 3 / 2];
		// 255 makes the whole luminance plane white, so only the dark modules need to be drawn.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < code.getHeight() * 4; y++) {
			for (int x = 0; x < code.getWidth() * 4; x++) {
				// Each module becomes a 4×4 block of black pixels, offset 20 pixels from the
				// top-left corner. For example, module (2, 3) covers x 8–11 and y 12–15 and lands
				// on frame columns 28–31 and rows 32–35. The code plus this margin must fit inside
				// the preview size.
				if (code.get(x / 4, y / 4)) {
					frame[(20 + y) * width + 20 + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	private static String dialogText() {
		// All text in the latest dialog's window, used for waits on its message.
		return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}


	private static EditText edit(View root, String hint) {
		// Finds the first EditText whose hint equals the given text exactly.
		return (EditText) find(root, v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()));
	}

	/** The row (the nearest long-clickable view) showing this text. */
	private static View row(View root, String text) {
		View view = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
		// Climbs the parent chain from the matching text until it reaches a view that takes long
		// clicks.
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The view (or its clickable parent) showing this text. */
	private static View text(View root, String text) {
		View view = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
		// Goes up one level only: if the matching text is not clickable, its direct parent is
		// returned whether or not that parent is clickable.
		return view.isClickable() ? view : (View) view.getParent();
	}

}
