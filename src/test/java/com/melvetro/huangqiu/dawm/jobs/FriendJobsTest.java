/*
 * Exercises the social side of the app from one logged-in user's point of view, against a stub
 * server: friends, the blacklist, phone contacts, chat, pushed and system messages, QR codes and
 * nearby search. Other users are simulated in two ways. relate() writes relations straight into
 * server state, while post() makes real HTTP calls to the server's client endpoints, whose effects
 * reach the app only when deliverPushes() hands the payloads queued for ME to it. Each test starts
 * its own server. The helpers read list rows as UserModel names, drive popups by their item text,
 * and turn a bitmap into a camera preview frame that CaptureActivity can decode.
 */
package com.melvetro.huangqiu.dawm.jobs;

import static com.melvetro.huangqiu.dawm.AppDriver.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.igexin.sdk.PushDelivery;
import com.melvetro.huangqiu.dawm.ActivityMessageActivity;
import com.melvetro.huangqiu.dawm.AddFriendActivity;
import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.BlacksActivity;
import com.melvetro.huangqiu.dawm.CaptureActivity;
import com.melvetro.huangqiu.dawm.ChatActivity;
import com.melvetro.huangqiu.dawm.ContactsActivity;
import com.melvetro.huangqiu.dawm.FriendRequestActivity;
import com.melvetro.huangqiu.dawm.FriendsActivity;
import com.melvetro.huangqiu.dawm.InfoActivity;
import com.melvetro.huangqiu.dawm.MSGSetting;
import com.melvetro.huangqiu.dawm.NearbyMapActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.SysMsgActivity;
import com.melvetro.huangqiu.dawm.TwoCodeImageActivity;
import com.melvetro.huangqiu.dawm.UserDetailActivity;
import com.melvetro.huangqiu.dawm.model.ImMsgModel;
import com.melvetro.huangqiu.dawm.model.MessageListModel;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.service.DownLoadVoiceService;
import com.melvetro.huangqiu.dawm.service.LocatorService;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.util.capture.CameraManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ActivityArea;
import stubserver.FriendArea;
import stubserver.State;
import stubserver.StubServer;

/** Friends, contacts, chat, pushed and system messages, QR codes and nearby, from the user's side. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

	/**
	 * Three test accounts: the logged-in user, a second user who is usually the one acting, and a
	 * third who appears in the contacts and nearby tests.
	 */
	private static final String ME = "13800000001", PEER = "13800000002", THIRD = "13800000003";
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh server per test, so relations, messages and pushes start empty.
		server = StubServer.start();
		// the scan beep
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** PEER, registered and (when friends) a friend of ME on the server. */
	private void peer(boolean friends) {
		server.with(state -> state.register(PEER, "x", "乙", "1"));
		if (friends) {
			// Only when friends is true is the relation written, marking each side FRIEND of the
			// other.
			relate(ME, PEER, State.FRIEND, State.FRIEND);
		}
	}

	private void relate(String me, String other, String mine, String theirs) {
		server.with(state -> {
			// Both users' relation maps are written, one entry per direction. The lambda returns
			// the second put only because server.with expects a value.
			state.relations(me).put(other, mine);
			return state.relations(other).put(me, theirs);
		});
	}

	/** The other user's own call to the server. */
	private JSONObject post(String name, Object... keyValues) throws Exception {
		// Talks to the server on the loopback address with Proxy.NO_PROXY, so a proxy configured
		// on the system is bypassed; the path is /BaseServer/client/ followed by the endpoint
		// name.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
				+ "/BaseServer/client/" + name).openConnection(Proxy.NO_PROXY);
		// With output enabled, writing the body turns the request into a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// keyValues are alternating keys and values, turned into one JSON object and sent as
			// UTF-8.
			out.write(StubServer.json(keyValues).toString().getBytes(StandardCharsets.UTF_8));
		}
		// The whole reply is parsed as JSON, so an error page or an empty body makes the calling
		// test fail with a JSONException.
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** What the push SDK does on the device: hands ME's queued payloads to the app. */
	private void deliverPushes() {
		PushDelivery.deliver(RuntimeEnvironment.getApplication(), server.pushes(ME));
		AppDriver.waitUntil("the pushes", () -> true);
	}

	private static View chatTab(BeeMainActivity main) {
		AppDriver.click(main.findViewById(R.id.tab_chat));
		AppDriver.waitUntil("the chat tab", () -> true);
		// The chat tab is entry 2 of the main screen's private fragments array, read by
		// reflection. Its view exists only after the tab has been clicked and shown, hence the
		// click and the wait before this line.
		return ((Fragment[]) ReflectionHelpers.getField(main, "fragments"))[2].getView();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only UserModel items are collected; items of any other type in the adapter are
			// skipped.
			if (list.getAdapter().getItem(i) instanceof UserModel) {
				names.add(((UserModel) list.getAdapter().getItem(i)).getName());
			}
		}
		return names;
	}

	/** A long press on a list row, then the popup's item showing that text. */
	private static void longPress(ListView list, int position, String item) {
		// The listener is called directly with the row's child view, then the popup it shows is
		// driven by text.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		choose(item);
	}

	/** Clicks the item of the popup shown last that shows this text (the first, where several do). */
	private static void choose(String popupItem) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches text without regard to case and also matches on
		// containment, so the first view in tree order wins when several views match.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewsWithText(found, popupItem, View.FIND_VIEWS_WITH_TEXT);
		// If nothing matches, get(0) throws; if the match is not clickable, its parent takes the
		// click.
		AppDriver.click(found.get(0).isClickable() ? found.get(0) : (View) found.get(0).getParent());
	}


	@Test
	public void chatTabListsConversationsFriendsByPinyinUnreadAndMenu() throws Exception {
		peer(true);
		server.with(state -> state.register(THIRD, "x", "安", "0"));
		relate(ME, THIRD, State.FRIEND, State.FRIEND);
		BeeMainActivity main = AppDriver.login(server, ME, "甲");
		View tab = chatTab(main);
		ListView friends = tab.findViewById(R.id.content_view);
		// Friends are ordered by the pinyin initial of their names, so the third user (A) comes
		// before the peer (Y) even though the peer was related first.
		assertEquals(List.of("安", "乙"), names(friends));
		// Each row shows its letter header above the name.
		assertEquals("A\n安", AppDriver.texts(friends.getAdapter().getView(0, null, friends)));
		assertEquals("Y\n乙", AppDriver.texts(friends.getAdapter().getView(1, null, friends)));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.sidrbar).getVisibility());

		// The peer sends a text message through the server; it reaches this device only with the
		// next push delivery.
		post("sendIM.do", "sAcc", PEER, "rAcc", ME, "con", "在吗", "type", "0", "id", "1");
		deliverPushes();
		ListView messages = tab.findViewById(R.id.strangerListView);
		assertTrue(AppDriver.texts(messages).contains("乙\n"));
		assertEquals("1", ((TextView) main.findViewById(R.id.unread_badge)).getText().toString());
		// A long press is made from real touch events. ACTION_DOWN lands 5 px inside row 1, the
		// looper then runs one second of time so the long-press timeout fires, and finally
		// ACTION_UP is sent.
		long down = SystemClock.uptimeMillis();
		float y = messages.getChildAt(1).getTop() + 5;
		messages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		messages.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppDriver.texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).contains("删除"));
		// The long press must show the delete popup and start no screen; a normal item click
		// afterwards opens the chat with the peer.
		assertNull(shadowOf(main).peekNextStartedActivity());
		shadowOf(messages).performItemClick(1);
		assertEquals(PEER, AppDriver.follow(main, ChatActivity.class).getIntent().getStringExtra("acc"));

		AppDriver.click(tab.findViewById(R.id.titleRightButton));
		choose("扫一扫");
		// The scan entry of the title menu starts the capture screen with from = 2.
		assertEquals(2, AppDriver.follow(main, CaptureActivity.class).getIntent().getIntExtra("from", 0));
	}

	@Test
	public void friendsRefreshAndDeleteUserDetailBlacksAndUnblocks() throws Exception {
		peer(false);
		AppDriver.login(server, ME, "甲");
		// The relation is created only after login, so only the pull-to-refresh can bring the peer
		// into the list.
		relate(ME, PEER, State.FRIEND, State.FRIEND);
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		ListView list = friends.findViewById(R.id.content_view);
		pull(friends.findViewById(R.id.refresh_view));
		AppDriver.waitUntil("the refreshed friends", () -> names(list).size() == 1);
		longPress(list, 0, "删除");
		AppDriver.waitUntil("the deleted friend", () -> names(list).isEmpty());
		// Deleting a friend removes the relation on both sides on the server.
		assertFalse(server.with(state -> state.relations(ME).containsKey(PEER) || state.relations(PEER).containsKey(ME)));
		// Locally the peer is still kept in ChatDao, as a relation of type "1".
		assertEquals(PEER, ChatDao.getRelationsByType(ME, "1").get(0).getAccount());

		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, new Intent().putExtra("acc", PEER)).setup().get();
		AppDriver.waitUntil("the profile", () -> AppDriver.texts(detail.findViewById(R.id.name)).equals("乙"));
		// Blacklisting from the profile closes the profile screen and shows a toast.
		AppDriver.click(detail.findViewById(R.id.add_black_layout));
		AppDriver.waitUntil("the black list entry", detail::isFinishing);
		assertEquals("你已成功将对方拉入黑名单", AppDriver.lastToast());

		BlacksActivity blacks = Robolectric.buildActivity(BlacksActivity.class).setup().get();
		ListView blackList = blacks.findViewById(R.id.content_view);
		AppDriver.waitUntil("the black list", () -> names(blackList).size() == 1);
		longPress(blackList, 0, "删除");
		AppDriver.waitUntil("the unblocked", () -> names(blackList).isEmpty());
		assertTrue(AppDriver.texts(blacks.findViewById(R.id.empty)).contains("暂无黑名单"));
		// Unblocking removes the server-side relation as well.
		assertFalse(server.with(state -> state.relations(ME).containsKey(PEER)));
	}

	private static UserDetailActivity addFriend(UserDetailActivity detail, String expectedToast) {
		// Waits for the profile to load, clicks add, then waits for exactly the expected toast;
		// the profile is returned so that callers can chain on it.
		AppDriver.waitUntil("the profile", () -> detail.findViewById(R.id.detailLayout).getVisibility() == View.VISIBLE);
		AppDriver.click(detail.findViewById(R.id.add_friend_layout));
		AppDriver.waitUntil("the answer", () -> expectedToast.equals(AppDriver.lastToast()));
		return detail;
	}

	@Test
	public void addFriendByAccountAndFromPhoneContacts() throws Exception {
		peer(false);
		server.with(state -> state.register(THIRD, "x", "丙", "0"));
		BeeMainActivity main = AppDriver.login(server, ME, "甲");
		AppDriver.click(chatTab(main).findViewById(R.id.addFriend));
		AddFriendActivity add = AppDriver.follow(main, AddFriendActivity.class);
		((EditText) add.findViewById(R.id.account)).setText("1380000");
		AppDriver.click(add.findViewById(R.id.search));
		assertEquals("请输入正确的手机号", AppDriver.lastToast());
		((EditText) add.findViewById(R.id.account)).setText("13900000009");
		// A well-formed number that belongs to no registered account opens a profile that shows
		// the invite view.
		AppDriver.click(add.findViewById(R.id.search));
		View notUser = AppDriver.follow(add, UserDetailActivity.class).findViewById(R.id.notAppUser);
		AppDriver.waitUntil("the invitation", () -> notUser.getVisibility() == View.VISIBLE);
		// A message from the peer creates a local relation before any friend request is made.
		post("sendIM.do", "sAcc", PEER, "rAcc", ME, "con", "加个好友吧", "type", "0", "id", "1");
		deliverPushes();
		assertNotNull(ChatDao.getRelation(ME, PEER));
		((EditText) add.findViewById(R.id.account)).setText(PEER);
		AppDriver.click(add.findViewById(R.id.search));
		// The request leaves the server relation REQUESTED on this side, queues a type "2" push
		// for the peer, and finishes the profile screen.
		assertTrue(addFriend(AppDriver.follow(add, UserDetailActivity.class), "添加成功，请耐心等待对方同意").isFinishing());
		assertEquals(State.REQUESTED, server.with(state -> state.relations(ME).get(PEER)));
		assertTrue(server.pushes(PEER).get(0).contains("\"type\":\"2\""));
		assertEquals(PEER, ChatDao.getRelationsByType(ME, "1").get(0).getAccount());

		// A fake contacts cursor with two phone rows. Only one row is expected in the list: the
		// number that belongs to a registered account, written in +86 form with spaces.
		RoboCursor phones = new RoboCursor();
		phones.setColumnNames(List.of(Phone.DISPLAY_NAME, Phone.NUMBER));
		phones.setResults(new Object[][] { { "丙", "+86 138 0000 0003" }, { "座机", "0571-8800000" } });
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
		AppDriver.click(add.findViewById(R.id.contacts));
		ContactsActivity contacts = AppDriver.follow(add, ContactsActivity.class);
		ListView list = contacts.findViewById(R.id.contactsListView);
		AppDriver.waitUntil("the contacts", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getAdapter().getCount());
		// The adapter's row is built fresh and its search view is clicked, which sets the contacts
		// screen's result; that result is then handed to the add screen using the intent it
		// started for result.
		list.getAdapter().getView(0, null, list).findViewById(R.id.searchText).performClick();
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		UserDetailActivity third = AppDriver.follow(add, UserDetailActivity.class);
		assertEquals(THIRD, third.getIntent().getStringExtra("acc"));
		addFriend(third, "添加成功，请耐心等待对方同意");
		// On the third user's side, the request shows as REQUEST_RECEIVED.
		assertEquals(State.REQUEST_RECEIVED, server.with(state -> state.relations(THIRD).get(ME)));
	}

	@Test
	public void pushedFriendRequestIsAgreedAndBothSidesListEachOther() throws Exception {
		peer(false);
		BeeMainActivity main = AppDriver.login(server, ME, "甲");
		View tab = chatTab(main);
		// The peer asks for friendship through the server; a res of "0" is the success answer.
		assertEquals("0", post("addRelation.do", "myAcc", PEER, "acc", ME, "type", "0").optString("res"));
		deliverPushes();
		ListView messages = tab.findViewById(R.id.strangerListView);
		assertTrue(AppDriver.texts(messages).contains("乙 请求加你为知音"));
		// Row 1 of the message list is the friend request entry, and it opens the request screen.
		shadowOf(messages).performItemClick(1);
		FriendRequestActivity requests = AppDriver.follow(main, FriendRequestActivity.class);
		ListView list = requests.findViewById(R.id.requestListView);
		assertEquals("乙", ((UserModel) list.getAdapter().getItem(0)).getName());
		// The agree button is clicked on a freshly built row view; the request disappears from the
		// adapter once the server accepts.
		AppDriver.click(list.getAdapter().getView(0, null, list).findViewById(R.id.agree));
		AppDriver.waitUntil("the agreement", () -> list.getAdapter().getCount() == 0);

		assertEquals(State.FRIEND, server.with(state -> state.relations(PEER).get(ME)));
		assertEquals(PEER, ChatDao.getRelationsByType(ME, "0").get(0).getAccount());
		// Refreshing with an empty friend list makes the server return this user under fadd for
		// the peer.
		JSONObject theirs = post("refreshFriend.do", "acc", PEER, "flist", new JSONArray());
		assertTrue(theirs.getJSONArray("fadd").toString().contains("\"acc\":\"" + ME + "\""));
		// The peer is told of the agreement by a push.
		assertTrue(server.pushes(PEER).get(0).contains("同意了你的知音请求"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void myQrCodeScansBackToMyAccount() throws Exception {
		AppDriver.login(server, ME, "甲");
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		AppDriver.click(info.findViewById(R.id.twocode));
		TwoCodeImageActivity mine = AppDriver.follow(info, TwoCodeImageActivity.class);
		assertTrue(AppDriver.texts(mine.getWindow().getDecorView()).contains("账号：" + ME));
		Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.twocode)).getDrawable()).getBitmap();

		AppDriver.click(info.findViewById(R.id.scan));
		// The scan intent is captured and its screen built by hand, so the scan's result can be
		// handed back to the info screen.
		Intent scanIntent = AppDriver.nextStarted(info);
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
		show(scan, code);
		AppDriver.waitUntil("the scan", scan::isFinishing);
		shadowOf(info).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		// Decoding one's own code must lead to one's own profile.
		assertEquals(ME, AppDriver.follow(info, UserDetailActivity.class).getIntent().getStringExtra("acc"));
	}

	/** Shows the picture to the capture screen's camera (on white, as the screen shows it, scaled to fit) as a preview frame. */
	private static void show(CaptureActivity scan, Bitmap code) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Rounds up the ratio of bitmap height to preview height, so every step-th bitmap pixel is
		// sampled and the code fits the preview. For example, a 1000-pixel-tall bitmap and a
		// 480-row preview give (1000 + 479) / 480 = 3.
		int step = (code.getHeight() + size.height - 1) / size.height;
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 stays only in the colour bytes after the luminance plane, where it means no colour;
		// the loops below overwrite every luminance byte.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Points beyond the bitmap are taken as white, like the screen's background.
				int pixel = x * step < code.getWidth() && y * step < code.getHeight() ? code.getPixel(x * step, y * step) : Color.WHITE;
				// Transparent pixels count as white (255). Other pixels get the luminance weights
				// 0.299, 0.587 and 0.114, scaled to integers by 1000; for example, pure red gives
				// 255 × 299 / 1000 = 76.
				frame[y * size.width + x] = (byte) (Color.alpha(pixel) == 0 ? 255
						: (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void systemAndActivityMessagesArriveAndNotificationsFollowTheSettings() throws Exception {
		peer(false);
		// A request already sent by this user, waiting on the peer.
		relate(ME, PEER, State.REQUESTED, State.REQUEST_RECEIVED);
		BeeMainActivity main = AppDriver.login(server, ME, "甲");
		View tab = chatTab(main);
		// The peer agrees through the server; after the push, the peer shows up among this user's
		// friends.
		assertEquals("0", post("agreeAddFriend.do", "myacc", PEER, "acc", ME).optString("res"));
		deliverPushes();
		assertEquals(List.of("乙"), names(tab.findViewById(R.id.content_view)));
		// Row 1 of the message list opens the system message screen.
		shadowOf((ListView) tab.findViewById(R.id.strangerListView)).performItemClick(1);
		SysMsgActivity sys = AppDriver.follow(main, SysMsgActivity.class);
		ListView sysList = sys.findViewById(R.id.listview);
		assertTrue(AppDriver.texts(sysList).contains("乙 同意了你的知音请求"));
		longPress(sysList, 1, "删除");
		// Deleting the only system message shows the empty view and clears the stored system
		// messages.
		assertEquals(View.VISIBLE, sys.findViewById(R.id.nochat).getVisibility());
		assertTrue(ChatDao.getSysMessages(ME).isEmpty());

		// The activity message screen is created before the push arrives, so the check below
		// covers live refresh of an open screen.
		ActivityMessageActivity notices = Robolectric.buildActivity(ActivityMessageActivity.class).setup().get();
		ActivityArea activities = server.area(ActivityArea.class);
		String aid = server.with(state -> {
			// The event belongs to organization "1" and has start and end times of 0; only the
			// sign-up matters here, since the notice goes to signed-up accounts.
			ActivityArea.Activity planting = activities.addActivity("1", "植树节", "杭州市", 0, 0, 0);
			planting.signed.add(ME);
			return planting.aid;
		});
		activities.notifyActivity(aid, "明天八点集合");
		deliverPushes();
		assertTrue(AppDriver.texts(notices.findViewById(R.id.listview)).contains("明天八点集合"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The activity notice is posted as notification id 1 with the notice text as its ticker.
		assertEquals("明天八点集合", shadowOf(notifications).getNotification(1).tickerText);

		// Menu code 114 opens the message settings.
		main.openActivity(114);
		MSGSetting settings = AppDriver.follow(main, MSGSetting.class);
		AppDriver.click(settings.findViewById(R.id.vibrate_layout));
		// Clicking the vibrate option sets the stored sound status for this account to 3.
		assertEquals(3, ChatDao.getPmSoundStatus(ME));
		post("sendIM.do", "sAcc", PEER, "rAcc", ME, "con", "在吗", "type", "0", "id", "1");
		deliverPushes();
		// Under that setting, the chat message that follows leaves notification 1 showing the
		// activity notice.
		assertEquals("明天八点集合", shadowOf(notifications).getNotification(1).tickerText);
	}

	@Test
	public void nearbyMapLocatesShowsTheAddressAndListsPeopleNearby() throws Exception {
		peer(false);
		server.with(state -> {
			// The peer is about 0.002° from the faked fix, and the third user is in another city.
			// The lambda returns the last assignment only because server.with expects a value.
			state.account(PEER).latitude = 30.252;
			state.account(PEER).longitude = 120.161;
			state.register(THIRD, "x", "丙", "0").latitude = 31.23;
			return state.account(THIRD).longitude = 121.47;
		});
		Application app = RuntimeEnvironment.getApplication();
		// The map SDK is initialized before any map view is inflated.
		SDKInitializer.initialize(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.16);
		// The network provider's last known location is the fix the locator service will read.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(fix.getProvider(), fix);
		BeeMainActivity main = AppDriver.login(server, ME, "甲");
		// The service is started by hand; the wait ends once the server has stored the fix's
		// latitude for this account.
		Robolectric.buildService(LocatorService.class).create().startCommand(0, 1);
		AppDriver.waitUntil("the uploaded location", () -> server.with(state -> state.account(ME).latitude == 30.25));

		AppDriver.click(chatTab(main).findViewById(R.id.titleLeftButton));
		choose("附近求助");
		NearbyMapActivity nearby = AppDriver.follow(main, NearbyMapActivity.class);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "杭州市西湖区北山街");
		// The Geocoder is read from inside the screen's private geoCoder field, and its shadow is
		// set to return one address.
		shadowOf((Geocoder) ReflectionHelpers.getField(ReflectionHelpers.getField(nearby, "geoCoder"), "geocoder")).setFromLocation(List.of(address));
		AppDriver.click(nearby.findViewById(R.id.locateButton));
		AppDriver.waitUntil("the address", () -> ReflectionHelpers.getField(nearby, "address") != null);
		MapView map = nearby.findViewById(R.id.mapView);
		// A click on the map opens an info window, whose view is read by reflection to check that
		// it shows the address.
		AppDriver.click(map);
		Object window = ReflectionHelpers.getField(ReflectionHelpers.getField(map.getMap(), "infoWindow"), "descriptor");
		assertEquals("杭州市西湖区北山街", AppDriver.texts(ReflectionHelpers.getField(window, "view")));

		// The nearby search finds only the peer; it closes the screen and stores a message-list
		// entry from the peer with type "1".
		AppDriver.click(nearby.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the people nearby", nearby::isFinishing);
		assertEquals("找到1个附近的人", AppDriver.lastToast());
		MessageListModel found = ChatDao.getMessageList(ME).get(0);
		assertEquals(List.of(PEER, "1"), List.of(found.getFromU(), found.getMsgType()));
	}

	@Test
	public void chatSendsTextAndVoiceAndShowsWhatIsPushedBack() throws Exception {
		peer(true);
		AppDriver.login(server, ME, "甲");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("acc", PEER).putExtra("name", "乙").putExtra("avatar", "default.png")).setup().get();
		((EditText) chat.findViewById(R.id.emotionEditText)).setText("你好");
		AppDriver.click(chat.findViewById(R.id.send));
		FriendArea area = server.area(FriendArea.class);
		// A send flag of "0" marks the stored message as accepted by the server.
		AppDriver.waitUntil("the sent message", () -> "0".equals(ChatDao.getImMessages(ME, PEER).get(0).getSendFlag()));
		assertEquals("你好", area.messages.get(0).optString("con"));

		// The fake recorder fills every read completely, but first sleeps size / 16 ms, so the
		// recording runs at about real-time speed. For example, a 3200-byte read takes 200 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		AppDriver.click(chat.findViewById(R.id.voice));
		View speak = chat.findViewById(R.id.speak);
		long down = SystemClock.uptimeMillis();
		speak.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A real 1.5-second sleep is used because the fake recorder reads in real time.
		Thread.sleep(1500);
		speak.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
		AppDriver.waitUntil("the sent voice", () -> area.messages.size() == 2);
		ImMsgModel voice = ChatDao.getImMessages(ME, PEER).get(1);
		assertEquals("2", voice.getType());
		byte[] recorded = Files.readAllBytes(new File(FileUtil.getVoicePath(), voice.getContent()).toPath());
		// The uploaded voice file must match the local recording byte for byte.
		assertTrue(Arrays.equals(recorded, server.file(area.messages.get(1).optString("con"))));

		// The peer sends a text (id 7) and then a voice message (id 8) with the recording as
		// base64 data; they are stored as entries 2 and 3 after the two sent earlier.
		assertEquals("0", post("sendIM.do", "sAcc", PEER, "rAcc", ME, "con", "在吗", "type", "0", "id", "7").optString("res"));
		post("sendIM.do", "sAcc", PEER, "rAcc", ME, "con", "v.mp3", "type", "2", "id", "8", "data",
				Base64.getEncoder().encodeToString(recorded));
		deliverPushes();
		List<ImMsgModel> stored = ChatDao.getImMessages(ME, PEER);
		assertEquals("在吗", stored.get(2).getContent());
		assertTrue(AppDriver.texts(chat.getWindow().getDecorView()).contains("在吗"));
		// The voice download is found as the started service that has a "name" extra. Robolectric
		// records started services without running them, so the service is built and started by
		// hand.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.filter(started -> started.hasExtra("name")).findFirst().get();
		assertEquals(stored.get(3).getContent(), download.getStringExtra("name"));
		Robolectric.buildService(DownLoadVoiceService.class, download).create().startCommand(0, 1);
		File received = new File(FileUtil.getVoicePath(), stored.get(3).getContent());
		// The wait ends once the downloaded file has the same length as the recording that was
		// sent.
		AppDriver.waitUntil("the received voice", () -> received.length() == recorded.length);
	}
}
