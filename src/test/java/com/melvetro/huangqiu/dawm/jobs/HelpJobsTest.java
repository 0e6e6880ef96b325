/*
 * Drives the app's help features end to end under Robolectric, against an in-process server whose
 * help area each test seeds before logging in. Each test seeds topics and replies through
 * server.with and area, logs in through AppDriver, then clicks, long-presses, pulls and holds the
 * views of the help tab and of the screens it starts. It waits on the main looper or on server
 * state, and asserts what is drawn, what the server and the local HelpDao cache hold, and what was
 * pushed to the other account. The field started carries the intent of the last started screen, so
 * back can hand that screen's result to its caller.
 */
package com.melvetro.huangqiu.dawm.jobs;

import static com.melvetro.huangqiu.dawm.AppDriver.pull;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrivan.emotion.widget.EmotionView;
import com.garrivan.mp3.MP3FileUtil;
import com.garrivan.mp3.PlayBubble;
import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.BrowserImageActivity;
import com.melvetro.huangqiu.dawm.EditActivity;
import com.melvetro.huangqiu.dawm.EditHelpTopicActivity;
import com.melvetro.huangqiu.dawm.HelpItemDetailActivity;
import com.melvetro.huangqiu.dawm.MultiImageSelectorActivity;
import com.melvetro.huangqiu.dawm.MyHelpItemDetailActivity;
import com.melvetro.huangqiu.dawm.MyReplyItemDetailActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.VoiceHelpActivity;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.HelpDao;
import com.melvetro.huangqiu.widget.VoicePlayBubble;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.HelpArea;
import stubserver.State;
import stubserver.StubServer;

/** The help jobs: the help tab, posting, voice help, replies and their menus, my help, listening. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

	/**
	 * ME is the account every test logs in as. OTHER is registered in setUp, owns most seeded
	 * topics and replies, and its pushes show what reaches a topic owner.
	 */
	private static final String ME = "13800000051";
	private static final String OTHER = "13800000052";
	/**
	 * Location passed with every seeded topic; its city is the same one setUp sets on the
	 * application.
	 */
	private static final JSONObject BEIJING = StubServer.json("city", "北京市", "district", "海淀区");
	private StubServer server;
	private HelpArea area;
	/**
	 * Set by editor and by tests from AppDriver.nextStarted, and read by back, so back must follow
	 * the nextStarted call that opened the screen it finishes.
	 */
	private Intent started;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test, so topics, replies, stored files and pushes from one test never
		// reach another.
		server = StubServer.start();
		// The help part of the server state; tests read its topics, replies and reports
		// collections directly to check what the app sent.
		area = server.area(HelpArea.class);
		server.with(state -> state.register(OTHER, "x", "老王", "0"));
		DawmApplication.getInstance().setCity("北京市");
		// the media player takes the voice files (a device decodes them)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Seeds a topic owned by acc with fixed "0" arguments and returns the server's JSON for it;
	 * tests read its tid, and later its backid once a reply is accepted.
	 */
	private JSONObject topic(String acc, String content, String picture, String voice) {
		return server.with(state -> area.addTopic(acc, "0", content, picture, voice, "0", BEIJING));
	}

	/** Opens the help tab and waits for the server's topics. */
	private static ViewGroup helpTab(BeeMainActivity main) {
		// Idling the main looper after the click lets the tab's content attach before the refresh
		// view is looked up.
		AppDriver.click(main.findViewById(R.id.tab_help));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup list = main.findViewById(R.id.communityRefresh);
		// in() is used because the progress bar may sit outside the list view; a hidden bar means
		// the load has ended.
		AppDriver.waitUntil("the help topics", () -> in(list, R.id.progressbar).getVisibility() == View.GONE);
		return list;
	}

	/**
	 * Seeds twelve plain topics plus one with pictures and a reply, checks cache-then-server
	 * loading, pull and tap, load more, the detail with its replies and picture browser, and a
	 * load more that ends after its screen is destroyed.
	 */
	@Test
	public void helpTabShowsCachedThenServerTopicsLoadsMoreAndOpensATopicWithRepliesAndPictures() throws Exception {
		server.store("p1.png", new byte[] { 1 });
		// Added first, so it is the oldest; of the two picture names only p1.png is stored on the
		// server.
		JSONObject pictured = topic(OTHER, "带图的求助", "p1.png,p2.png", ""); // the oldest: it comes with load more
		server.with(state -> area.addReply(pictured.optString("tid"), "", OTHER, "0", "我来帮你"));
		for (int i = 1; i <= 11; i++) {
			topic(OTHER, "第" + i + "个求助", "", "");
		}
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		// Saved after login and before the tab opens, so the tab's first draw comes from this
		// cache.
		HelpDao.saveHelpTopics(new JSONObject("{topic:[{tid:1,content:缓存的求助}]}"));
		// The assertion runs inside the block, so the cached topic is checked before the server
		// can send its own topics.
		ViewGroup list = server.with(state -> { // the server answers once this is done
			AppDriver.click(main.findViewById(R.id.tab_help));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(AppDriver.texts(main.findViewById(R.id.communityRefresh)).contains("缓存的求助"));
			return main.findViewById(R.id.communityRefresh);
		});
		AppDriver.waitUntil("the server's topics", () -> AppDriver.texts(list).contains("第11个求助"));
		String texts = AppDriver.texts(list);
		// Twelve topics are newer than the pictured one; the first page is the newest ten, topics
		// 11 down to 2, so topic 1 and the pictured topic are left for load more.
		assertTrue(!texts.contains("缓存的求助") && texts.contains("第2个求助") && !texts.contains("第1个求助"));
		// The cache now holds exactly that first page of ten; the cached topic is gone.
		assertEquals(10, HelpDao.loadHelpTopics().size());
		pull(list);
		assertEquals("the pull refreshes", View.VISIBLE, in(list, R.id.progressbar).getVisibility());
		AppDriver.waitUntil("the refresh", () -> in(list, R.id.progressbar).getVisibility() == View.GONE);
		long tap = SystemClock.uptimeMillis();
		// A down and up at the same point and time is a tap, not a pull, so the progress bar must
		// stay hidden.
		list.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 100, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_UP, 100, 20, 0));
		assertEquals("a tap does not refresh again", View.GONE, in(list, R.id.progressbar).getVisibility());
		// Load more brings topic 1 and the pictured topic; the wait is on the pictured topic's
		// reply text.
		AppDriver.click(text(list, "点击加载更多"));
		AppDriver.waitUntil("the older topics", () -> AppDriver.texts(list).contains("我来帮你"));

		// After load more the list shows twelve topics newest first: positions 0 to 9 are the
		// first page, 10 is topic 1 and 11 the pictured topic.
		shadowOf(rows(list)).performItemClick(11);
		HelpItemDetailActivity detail = AppDriver.follow(main, HelpItemDetailActivity.class);
		assertTrue(AppDriver.texts(detail.getWindow().getDecorView()).contains("带图的求助"));
		pull(detail.findViewById(R.id.scrollview));
		AppDriver.waitUntil("the replies", () -> AppDriver.texts(detail.findViewById(R.id.scrollview)).contains("我来帮你"));
		// Pulling the detail fetches its replies and caches them under the topic's tid.
		assertEquals(1, HelpDao.loadHelpReplies(pictured.optString("tid")).size());

		AdapterView<?> pictures = detail.findViewById(R.id.gridView);
		assertEquals(2, pictures.getCount());
		shadowOf(pictures).performItemClick(1);
		BrowserImageActivity browser = AppDriver.follow(detail, BrowserImageActivity.class);
		ViewPager pager = browser.findViewById(R.id.jazzy_pager);
		// Both values are joined into one string, so "2/1" checks two pages and the pager opened
		// on the tapped second picture.
		assertEquals(2 + "/" + 1, pager.getAdapter().getCount() + "/" + pager.getCurrentItem());

		// a load more that finds nothing more after the main screen is gone draws nothing on it
		ActivityController<BeeMainActivity> gone = Robolectric.buildActivity(BeeMainActivity.class).setup();
		// A second main screen, set up independently, whose help fragment (tag "1") is read once
		// the screen is destroyed.
		ViewGroup goneList = helpTab(gone.get());
		AppDriver.click(text(goneList, "点击加载更多"));
		AppDriver.waitUntil("the older topics", () -> AppDriver.texts(goneList).contains("我来帮你"));
		Fragment help = gone.get().getSupportFragmentManager().findFragmentByTag("1");
		// Both older topics are already loaded, so this second load more finds nothing more; the
		// screen is destroyed inside the block, before the server can answer.
		server.with(state -> {
			AppDriver.click(text(goneList, "点击加载更多"));
			return gone.pause().stop().destroy();
		});
		// The fragment's loadingMore flag, read by reflection, falling back to false shows the
		// late answer was handled.
		AppDriver.waitUntil("no more topics", () -> !(Boolean) ReflectionHelpers.getField(help, "loadingMore"));
	}

	/**
	 * Posting is refused without content, then a topic with two pictures, top urgency and a voice
	 * is posted, shown first, uploaded, and its voice plays.
	 */
	@Test
	public void postingATopicWithPicturesAndAVoicePutsItFirstAndOnTheServerButAnEmptyOneIsRefused() throws Exception {
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		ViewGroup list = helpTab(main);
		// The editor is built from the started intent, so the test holds its instance and can hand
		// its result back with back().
		AppDriver.click(in(list, R.id.titleRightButton));
		started = AppDriver.nextStarted(main);
		EditHelpTopicActivity edit = Robolectric.buildActivity(EditHelpTopicActivity.class, started).setup().get();
		// Posting with empty content only shows a toast; the editor stays open.
		AppDriver.click(edit.findViewById(R.id.titleRightButton));
		assertEquals("请输入内容", AppDriver.lastToast());

		AdapterView<?> grid = edit.findViewById(R.id.gridview);
		// Item 0 of the picture grid starts the image selector, whose result is handed back with
		// two real PNG paths, giving three grid items.
		shadowOf(grid).performItemClick(0);
		Intent selector = AppDriver.nextStarted(edit);
		assertEquals(MultiImageSelectorActivity.class.getName(), selector.getComponent().getClassName());
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(png("a", 0xff0000), png("b", 0x00ff00)));
		shadowOf(edit).receiveResult(selector, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
		assertEquals(3, grid.getAdapter().getCount());
		((EditText) edit.findViewById(R.id.content)).setText("谁能帮我搬家");
		((RadioGroup) edit.findViewById(R.id.urgency)).check(R.id.mosturgent);
		hold(edit.findViewById(R.id.voice));
		AppDriver.waitUntil("the recording", () -> edit.findViewById(R.id.voicePlayBubble).getVisibility() == View.VISIBLE);
		// The voice directory is empty before this recording, so its first file is the one just
		// made.
		File recorded = new File(MP3FileUtil.getVoicePath(edit)).listFiles()[0];
		AppDriver.click(edit.findViewById(R.id.titleRightButton));
		// Sending uploads the pictures and the voice, then finishes the editor; back gives its
		// result to the main screen.
		AppDriver.waitUntil("the posted topic", edit::isFinishing);
		back(main, edit);

		// Nothing was seeded, so the only topic on the server is the posted one.
		JSONObject posted = area.topics.values().iterator().next();
		assertEquals(ME + "/1", posted.optString("account") + "/" + posted.optString("urgencydegree"));
		String[] pictures = posted.optString("picture").split(",");
		// The server keeps the second picture under the name listed second in the topic's picture
		// field, with the same bytes as the picked file.
		assertArrayEquals(Files.readAllBytes(new File(paths.get(1)).toPath()), server.file(pictures[1]));
		AppDriver.waitUntil("the new topic first", () -> row(list, 0).contains("谁能帮我搬家"));
		assertEquals(View.VISIBLE, rows(list).getChildAt(0).findViewById(R.id.urgency).getVisibility());
		PlayBubble bubble = rows(list).getChildAt(0).findViewById(R.id.voice);
		AppDriver.click(bubble);
		AppDriver.waitUntil("the posted voice playing", bubble::isPlaying);
		// Playing downloads the voice into the main screen's voice directory under the name the
		// server gave; its bytes must match the recording.
		File played = new File(MP3FileUtil.getVoicePath(main), posted.optString("voice"));
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(played.toPath()));
	}

	/**
	 * First nobody is near, so a voice help posts a topic; then OTHER is made online near the
	 * app's location, and a second voice help calls him instead of posting.
	 */
	@Test
	public void voiceHelpPostsToTheListWhenNobodyIsNearAndOtherwiseCallsTheNearbyPeople() throws Exception {
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		ViewGroup list = helpTab(main);
		AppDriver.click(in(list, R.id.titleLeftButton));
		VoiceHelpActivity voice = AppDriver.follow(main, VoiceHelpActivity.class);
		hold(voice.findViewById(R.id.help));
		View send = voice.findViewById(R.id.sendButton);
		AppDriver.waitUntil("the recording", () -> send.getVisibility() == View.VISIBLE);
		// The recording preview opens in a popup window; its VoicePlayBubble is found by type.
		View preview = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		VoicePlayBubble bubble = find(preview, VoicePlayBubble.class);
		AppDriver.waitUntil("the preview prepared", () -> {
			// Play is clicked again on each check until the player is prepared and actually
			// playing.
			AppDriver.click(preview.findViewById(R.id.play));
			return bubble.isPlaying();
		});
		AppDriver.click(send);
		AppDriver.waitUntil("the answer", () -> "已经帮您发布到求助列表，请耐心等待...".equals(AppDriver.lastToast()));
		AppDriver.waitUntil("the voice topic first", () -> row(list, 0).contains("语音求助"));
		JSONObject posted = area.topics.values().iterator().next();
		File recorded = new File(MP3FileUtil.getVoicePath(voice)).listFiles()[0];
		// The uploaded voice on the server has the same bytes as the file recorded on the device.
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), server.file(posted.optString("voice")));

		State.Account other = server.with(state -> state.account(OTHER));
		other.online = true; // logged in near me
		other.latitude = 39.99;
		other.longitude = 116.31;
		// The app's position is about a hundredth of a degree from OTHER's on each axis.
		DawmApplication.getInstance().setLatitude(39.98);
		DawmApplication.getInstance().setLongitude(116.30);
		hold(voice.findViewById(R.id.help));
		AppDriver.waitUntil("the second recording", () -> send.getVisibility() == View.VISIBLE);
		AppDriver.click(send);
		TextView tip = voice.findViewById(R.id.tipId);
		// The tip reports one person called; OTHER gets a push from ME with type "3", and the
		// server still holds only the first topic.
		AppDriver.waitUntil("the people called", () -> "已经向1人发起求助".contentEquals(tip.getText()));
		JSONObject call = new JSONObject(server.pushes(OTHER).get(0)).getJSONObject("msg");
		assertEquals(ME + "/3", call.optString("sAcc") + "/" + call.optString("type"));
		assertEquals(1, area.topics.size());
	}

	/**
	 * One reply by text and one by voice from the list, and one from the detail; checks server
	 * type and file, the cache, and the three pushes to the topic's owner.
	 */
	@Test
	public void repliesByTextAndVoiceFromTheListAndFromTheDetailReachTheServerAndTheTopicOwner() throws Exception {
		JSONObject topic = topic(OTHER, "路上车坏了", "", "");
		String tid = topic.optString("tid");
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		ViewGroup list = helpTab(main);
		// Opens the editor from the first row's input; the only topic is OTHER's.
		EditActivity edit = editor(main, list);
		send(edit, "我有工具");
		back(main, edit);
		AppDriver.waitUntil("the reply under the topic", () -> row(list, 0).contains("我有工具"));
		edit = editor(main, list);
		// Switches the editor to voice; releasing the held speak button sends and finishes the
		// editor with no further click.
		AppDriver.click(edit.findViewById(R.id.voice));
		hold(edit.findViewById(R.id.speak));
		AppDriver.waitUntil("the recording", edit::isFinishing);
		back(main, edit);
		AppDriver.waitUntil("the voice reply", () -> area.replies.size() == 2);
		// Replies are kept in the order they arrived, so index 1 is the voice one; its type is "2"
		// and its content is the uploaded file name.
		JSONObject voiceReply = new ArrayList<>(area.replies.values()).get(1);
		assertEquals("2", voiceReply.optString("type"));
		File recorded = new File(MP3FileUtil.getVoicePath(main)).listFiles()[0];
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), server.file(voiceReply.optString("content")));

		shadowOf(rows(list)).performItemClick(0);
		HelpItemDetailActivity detail = AppDriver.follow(main, HelpItemDetailActivity.class);
		send(detail, "马上到");
		AppDriver.waitUntil("the reply in the detail", () -> AppDriver.texts(detail.findViewById(R.id.scrollview)).contains("马上到"));
		// The detail's reply is the first entry HelpDao caches for the topic.
		assertEquals("马上到", HelpDao.loadHelpReplies(tid).get(0).getContent());
		// The first server reply is by ME, and there are three in all: text, voice and the
		// detail's.
		assertEquals(ME + "/3", area.replies.values().iterator().next().optString("account") + "/" + area.replies.size());
		assertEquals(3, server.pushes(OTHER).size()); // "002": a reply to his topic
		// The push carries the tid of the topic that was replied to.
		assertEquals(tid, new JSONObject(server.pushes(OTHER).get(0)).optString("tid"));
	}

	/**
	 * On the user's own topic: accepts a reply once, copies and deletes an own reply, adds and
	 * deletes one in the detail, reports OTHER's reply on his topic, and deletes the topic.
	 */
	@Test
	public void ownTopicAcceptsOnceDeletesOwnReplyCopiesReportsAndIsDeleted() throws Exception {
		JSONObject his = topic(OTHER, "他的求助", "", "");
		server.with(state -> area.addReply(his.optString("tid"), "", OTHER, "0", "他的回复"));
		// Seeded after OTHER's topic, so it is newer and drawn as row 0, with OTHER's topic in row
		// 1; its replies are answer at 0 and ME's own at 1.
		JSONObject mine = topic(ME, "我发的求助", "", "");
		String tid = mine.optString("tid");
		JSONObject answer = server.with(state -> area.addReply(tid, "", OTHER, "0", "答案一"));
		server.with(state -> area.addReply(tid, "", ME, "0", "我补充"));
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		ViewGroup list = helpTab(main);

		longPressReply(list, 0, 0, "采纳");
		AppDriver.waitUntil("solved", () -> rows(list).getChildAt(0).findViewById(R.id.solve).getVisibility() == View.VISIBLE);
		// Accepting stores the accepted reply's rid as the topic's backid on the server.
		assertEquals(answer.optString("rid"), mine.optString("backid"));
		longPressReply(list, 0, 0, "采纳");
		AppDriver.waitUntil("the refusal", () -> "您已经采纳了最佳意见".equals(AppDriver.lastToast()));
		// The first push to OTHER, the accepted reply's author, has type "003".
		assertEquals("003", new JSONObject(server.pushes(OTHER).get(0)).optString("type"));

		longPressReply(list, 0, 1, "复制");
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("我补充", clipboard.getText().toString());
		longPressReply(list, 0, 1, "删除");
		AppDriver.waitUntil("my reply gone", () -> !row(list, 0).contains("我补充"));
		// Deleting ME's reply leaves two on the server: OTHER's on each topic.
		assertEquals(2, area.replies.size());
		shadowOf(rows(list)).performItemClick(0);
		HelpItemDetailActivity detail = AppDriver.follow(main, HelpItemDetailActivity.class);
		View scroll = detail.findViewById(R.id.scrollview);
		pull(scroll);
		AppDriver.waitUntil("the replies in the detail", () -> AppDriver.texts(scroll).contains("答案一"));
		send(detail, "再补充");
		AppDriver.waitUntil("my reply in the detail", () -> AppDriver.texts(scroll).contains("再补充"));
		// The long-clickable view holding the new text is the reply's own view; its popup has a
		// delete button.
		AppDriver.find(scroll, view -> view.isLongClickable() && AppDriver.texts(view).contains("再补充")).performLongClick();
		AppDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete));
		AppDriver.waitUntil("that reply gone", () -> !AppDriver.texts(scroll).contains("再补充"));
		AppDriver.click(detail.findViewById(R.id.titleLeftButton));
		// After both of ME's replies are gone the topic has one reply left, answer, and the detail
		// hands that count back as "num".
		assertEquals("the count handed back", 1, shadowOf(detail).getResultIntent().getIntExtra("num", -1));

		// Row 1 is OTHER's topic; reporting his reply sends a report carrying his account.
		longPressReply(list, 1, 0, "举报");
		AppDriver.waitUntil("the report", () -> area.reports.size() == 1);
		assertEquals(OTHER, area.reports.get(0).optString("account"));

		// pressTopic always long-presses row 0, which is ME's topic.
		pressTopic(list, "删除");
		AppDriver.waitUntil("my topic gone", () -> !AppDriver.texts(rows(list)).contains("我发的求助"));
		assertFalse(area.topics.containsKey(tid));
	}

	/**
	 * The my-topics screen pages, accepts, replies, deletes replies and topics, and fails a delete
	 * the server cannot do; the replied-to screen opens a detail and its picture.
	 */
	@Test
	public void myHelpListsMyTopicsAndTheTopicsIRepliedToAndOpensTheirDetails() throws Exception {
		// With the pictured topic there are eleven of ME's topics; the newest ten fill the first
		// page and topic 1 comes with load more.
		for (int i = 1; i <= 10; i++) {
			topic(ME, "我的第" + i + "个求助", "", "");
		}
		server.store("p1.png", new byte[] { 1 });
		JSONObject mine = topic(ME, "我的带图求助", "p1.png", "");
		JSONObject answer = server.with(state -> area.addReply(mine.optString("tid"), "", OTHER, "0", "帮你"));
		JSONObject his = topic(OTHER, "他的带图求助", "p1.png", "");
		server.with(state -> area.addReply(his.optString("tid"), "", ME, "0", "我来"));
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		ViewGroup list = helpTab(main);

		AppDriver.click(in(list, R.id.topic));
		AboutMyHelpActivity about = AppDriver.follow(main, AboutMyHelpActivity.class);
		ListView mineList = about.findViewById(R.id.content_view);
		AppDriver.waitUntil("my topics", () -> row(mineList, 0).contains("我的带图求助"));
		assertEquals(10, HelpDao.loadMyHelpTopics(ME).size());
		// The list is scrolled near its end so the load-more footer is laid out and can be
		// clicked.
		AppDriver.click(text(scrolledTo(mineList, mineList.getCount() - 2), "点击加载更多"));
		AppDriver.waitUntil("my older topics", () -> AppDriver.texts(scrolledTo(mineList, mineList.getCount() - 2)).contains("我的第1个求助"));
		assertFalse(AppDriver.texts(mineList).contains("他的带图求助"));
		// After load more, position 10 is the oldest topic, topic 1.
		shadowOf(mineList).performItemClick(10);
		MyHelpItemDetailActivity older = AppDriver.follow(about, MyHelpItemDetailActivity.class);
		assertTrue(AppDriver.texts(older.findViewById(R.id.scrollview)).contains("我的第1个求助"));
		// Back to the top, so row 0 (the pictured topic) is laid out for the long presses below.
		scrolledTo(mineList, 0);

		longPressReply(mineList, 0, 0, "采纳");
		AppDriver.waitUntil("solved", () -> mineList.getChildAt(0).findViewById(R.id.solve).getVisibility() == View.VISIBLE);
		assertEquals(answer.optString("rid"), mine.optString("backid"));
		longPressReply(mineList, 0, 0, "回复");
		started = AppDriver.nextStarted(about);
		// The started reply screen is answered directly with a type 0 text result.
		shadowOf(about).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("type", 0).putExtra("data", "谢谢"));
		AppDriver.waitUntil("my answer", () -> row(mineList, 0).contains("谢谢"));
		// It is the third reply on the server, after answer and ME's reply on OTHER's topic, and
		// its parentid is answer's rid.
		assertEquals(answer.optString("rid"), new ArrayList<>(area.replies.values()).get(2).optString("parentid"));

		shadowOf(mineList).performItemClick(0);
		MyHelpItemDetailActivity detail = AppDriver.follow(about, MyHelpItemDetailActivity.class);
		pull(detail.findViewById(R.id.scrollview));
		AppDriver.waitUntil("its replies", () -> AppDriver.texts(detail.findViewById(R.id.scrollview)).contains("谢谢"));
		// Cached replies for the topic are answer and the new text: two.
		assertEquals(2, HelpDao.loadMyHelpReplies(mine.optString("tid")).size());

		longPressReply(mineList, 0, 1, "删除");
		AppDriver.waitUntil("my answer deleted", () -> !row(mineList, 0).contains("谢谢"));
		// Deleting the new text reply leaves answer and ME's reply on OTHER's topic.
		assertEquals(2, area.replies.size());
		pressTopic(mineList, "删除");
		AppDriver.waitUntil("my topic deleted", () -> row(mineList, 0).contains("我的第10个求助"));
		// Topic 10, now in row 0, is removed from the server behind the app's back, so the next
		// delete fails and shows a toast.
		server.with(state -> area.topics.values().removeIf(topic -> topic.optString("content").equals("我的第10个求助")));
		pressTopic(mineList, "删除");
		AppDriver.waitUntil("the failure", () -> "删除失败".equals(AppDriver.lastToast()));
		assertFalse(area.topics.containsKey(mine.optString("tid")));

		// The help tab's reply button opens the same screen class listing the topics ME replied
		// to; only OTHER's topic qualifies.
		AppDriver.click(in(list, R.id.reply));
		AboutMyHelpActivity replied = AppDriver.follow(main, AboutMyHelpActivity.class);
		ListView hisList = replied.findViewById(R.id.content_view);
		AppDriver.waitUntil("the topics I replied to", () -> AppDriver.texts(hisList).contains("我来"));
		assertEquals(1, HelpDao.loadOthersHelpTopics(ME).size());
		shadowOf(hisList).performItemClick(0);
		MyReplyItemDetailActivity his2 = AppDriver.follow(replied, MyReplyItemDetailActivity.class);
		assertTrue(AppDriver.texts(his2.getWindow().getDecorView()).contains("他的带图求助"));
		shadowOf((AdapterView<?>) his2.findViewById(R.id.gridView)).performItemClick(0);
		BrowserImageActivity browser = AppDriver.follow(his2, BrowserImageActivity.class);
		assertEquals(1, ((ViewPager) browser.findViewById(R.id.jazzy_pager)).getAdapter().getCount());
	}

	/**
	 * A voice topic is downloaded on first play, and the detail plays the kept file instead of
	 * downloading the changed server copy.
	 */
	@Test
	public void aVoiceTopicIsDownloadedOnceAndPlays() throws Exception {
		// Only the fourth byte differs between the two stored versions, so it tells which copy the
		// device keeps.
		server.store("v9.mp3", new byte[] { 'I', 'D', '3', 3 });
		topic(OTHER, "听我说", "", "v9.mp3");
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		ViewGroup list = helpTab(main);
		PlayBubble bubble = rows(list).getChildAt(0).findViewById(R.id.voice);
		AppDriver.click(bubble);
		AppDriver.waitUntil("playing", bubble::isPlaying);
		File kept = new File(MP3FileUtil.getVoicePath(main), "v9.mp3");
		assertArrayEquals(server.file("v9.mp3"), Files.readAllBytes(kept.toPath()));

		server.store("v9.mp3", new byte[] { 'I', 'D', '3', 4 });
		shadowOf(rows(list)).performItemClick(0);
		HelpItemDetailActivity detail = AppDriver.follow(main, HelpItemDetailActivity.class);
		PlayBubble again = detail.findViewById(R.id.voice);
		AppDriver.click(again);
		AppDriver.waitUntil("playing the kept file", again::isPlaying);
		// The kept file still has fourth byte 3, not 4, so the second play used it.
		assertEquals("not downloaded again", 3, Files.readAllBytes(kept.toPath())[3]);
	}

	/**
	 * Types into the EmotionView's text field and clicks its send button, the input both the
	 * detail screens and the editor are used through here.
	 */
	private static void send(Activity screen, String text) {
		EmotionView input = screen.findViewById(R.id.emotionView);
		((EditText) input.findViewById(R.id.emotionEditText)).setText(text);
		AppDriver.click(input.findViewById(R.id.send));
	}

	/** Taps the first topic's input and opens the editor it starts. */
	private EditActivity editor(BeeMainActivity main, ViewGroup list) {
		AppDriver.click(rows(list).getChildAt(0).findViewById(R.id.inputBg));
		started = AppDriver.nextStarted(main);
		// Builds and sets up the editor from the captured intent, so back can later use started to
		// return its result.
		return Robolectric.buildActivity(EditActivity.class, started).setup().get();
	}

	/** Hands the finished screen's result to the screen (or fragment) that started it. */
	private void back(Activity caller, Activity finished) {
		// Idling afterwards lets the caller's result handling and the requests it starts run
		// before the next check.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press on a reply (or topic, below), then that item of the menu the code builds. */
	private static void longPressReply(ViewGroup list, int topic, int reply, String item) {
		ListView replies = rows(list).getChildAt(topic).findViewById(R.id.replyList);
		// Calls the listener directly with the reply's laid-out view, so reply indexes count only
		// rows currently drawn.
		replies.getOnItemLongClickListener().onItemLongClick(replies, replies.getChildAt(reply), reply, reply);
		menu(item);
	}

	private static void pressTopic(ViewGroup list, String item) {
		// Always the first drawn topic row, position 0.
		rows(list).getOnItemLongClickListener().onItemLongClick(rows(list), rows(list).getChildAt(0), 0, 0);
		menu(item);
	}

	private static void menu(String item) {
		// The menu is the latest dialog; text() climbs to a clickable parent when the label itself
		// is not clickable.
		AppDriver.click(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "" while the row is not laid out. */
	private static String row(ViewGroup list, int index) {
		// getChildAt counts drawn rows, not adapter positions, so an index past the drawn rows
		// gives "".
		View row = rows(list).getChildAt(index);
		return row == null ? "" : AppDriver.texts(row);
	}

	private static ListView scrolledTo(ListView list, int position) {
		list.setSelection(position);
		// Idling for 100 ms lets the list lay out the rows at the new selection before they are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list;
	}

	private static ListView rows(ViewGroup list) {
		// The help tab passes its refresh container, so the first ListView inside it is used.
		return list instanceof ListView ? (ListView) list : find(list, ListView.class);
	}

	private static View in(ViewGroup list, int id) {
		View found = list.findViewById(id);
		// Views such as the title buttons or the progress bar may not be inside the list; then
		// they are looked up from its grandparent.
		return found != null ? found : ((View) list.getParent().getParent()).findViewById(id);
	}

	/** Holds a record button for 1.5 s. */
	private static void hold(View button) throws InterruptedException {
		// Each read sleeps size/16 ms, the time 16-bit audio at 8 kHz takes, so 1600 bytes take
		// 100 ms; the buffer is left untouched.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16); // a quiet room at 8 kHz, 16 bits
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return size;
			}
		});
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The test thread really sleeps, so recording reads from the source for about 1.5 s before
		// the up event, stamped 1500 ms after the down.
		Thread.sleep(1500);
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static String png(String name, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// One distinct pixel makes each file differ, so picture uploads can be matched byte for
		// byte.
		image.setRGB(0, 0, rgb);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		ImageIO.write(image, "png", file); // a real PNG
		return file.getAbsolutePath();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type) {
		// The first view AppDriver.find accepts as an instance of type; the cast is unchecked.
		return (T) AppDriver.find(root, type::isInstance);
	}

	private static View text(View root, String text) {
		// Matches the whole text exactly; if the matching view is not clickable, its parent is
		// returned instead, and null when nothing matches.
		View found = AppDriver.find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
		return found == null || found.isClickable() ? found : (View) found.getParent();
	}


}
