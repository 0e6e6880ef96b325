/*
 * Drives the app's organization screens under Robolectric against a StubServer, one test per user
 * job, and checks both what the screens show and what the server's OrganizationArea holds
 * afterwards. Each test gets a fresh server with one seeded organization from startServer, and
 * stopServer ends it. Tests usually log in through AppDriver, reach the organization pages with
 * openOrganization or detail, and use tapRow, waitForRows and find to move through lists and
 * views. Server state is changed directly on the organization's fields or inside server.with, and
 * read back after the UI has been waited on.
 */
package com.melvetro.huangqiu.dawm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.AboutMineActivity;
import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.AttentionOrganizationListActivity;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.JionOrganizationActivity;
import com.melvetro.huangqiu.dawm.JoinOrganizationListActivity;
import com.melvetro.huangqiu.dawm.MerberListActivity;
import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.dawm.OrganizationActivityListActivity;
import com.melvetro.huangqiu.dawm.OrganizationContentActivity;
import com.melvetro.huangqiu.dawm.OrganizationChatActivity;
import com.melvetro.huangqiu.dawm.OrganizationDetailActivity;
import com.melvetro.huangqiu.dawm.OrganizationFeedBackActivity;
import com.melvetro.huangqiu.dawm.OrganizationListActivity;
import com.melvetro.huangqiu.dawm.OrganizationMapActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.LocalDataStore;
import com.melvetro.huangqiu.widget.SignActivityDialog;
import com.melvetro.huangqiu.widget.TwoButtonDialog;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.igexin.sdk.PushDelivery;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ActivityArea;
import stubserver.OrganizationArea;
import stubserver.StubServer;

/** The organization jobs, each from where the user starts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationJobsTest {

	/**
	 * Started in startServer and stopped in stopServer, so no test sees another test's server
	 * state.
	 */
	private StubServer server;
	/**
	 * The organization section of this test's server; members are approved and messages sent
	 * through it.
	 */
	private OrganizationArea area;
	/**
	 * The seeded organization; tests read its oid, followers, members, messages and feedback to
	 * check what the app sent.
	 */
	private OrganizationArea.Organization organization;

	@Before
	public void startServer() throws Exception {
		// ClickUtil keeps its last accepted click (uptime) from earlier tests in this JVM: start well past it.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		server = StubServer.start();
		area = server.area(OrganizationArea.class);
		// The tests take the first row of every organization list to be this organization, so they
		// tap row 0 after waiting for one row.
		organization = area.addOrganization("阳光助学会", "org.png", "让每个孩子上学", "教育");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void listFromHomeOpensAnOrganization() {
		BeeMainActivity main = AppDriver.login(server, "13800000001", "小明");
		// Approving before the list loads makes the row count one member ("1个会员").
		area.approveMember(organization.oid, "13800000001");
		AppDriver.click(find(main.getWindow().getDecorView(), "公益机构"));
		OrganizationListActivity list = AppDriver.follow(main, OrganizationListActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.content_view);
		waitForRows(listView, 1);
		// A row is compared as its visible texts joined by line breaks, so a change to the row
		// layout or field order breaks this line.
		assertEquals("阳光助学会\n让每个孩子上学\n教育\n1个会员\n0人关注", AppDriver.texts(listView.getChildAt(0)));
		// The list also stores what it loaded locally; the first stored organization must carry
		// the same name.
		assertEquals("阳光助学会", LocalDataStore.loadOrganizations().get(0).getName());
		tapRow(listView, 0);
		OrganizationActivity home = AppDriver.follow(list, OrganizationActivity.class);
		assertEquals(organization.oid, home.getOrganizationId());
	}

	@Test
	public void organizationPagesShowWhatTheServerHolds() {
		organization.introduction = "<p>我们资助山区儿童</p>";
		organization.news.add(StubServer.json("logo", "n.png", "title", "新学期助学", "content", "送书下乡", "link", "http://news.example/1"));
		// The one activity added here is what the home page counts as "1起".
		server.area(ActivityArea.class).addActivity(organization.oid, "周末支教", "", 0, 0, Long.MAX_VALUE);
		OrganizationActivity home = openOrganization(AppDriver.login(server, "13800000002", "小红"));
		View page = home.findViewById(R.id.content);
		AppDriver.waitUntil("the home page", () -> page.findViewById(R.id.detailLayout).isShown());
		// The member count reads 0 because this account is never approved, unlike in the list
		// test.
		assertEquals("阳光助学会\n让每个孩子上学\n0人\n会员\n0人\n关注\n1起\n活动\n新学期助学\n送书下乡", AppDriver.texts(page));
		ListView news = (ListView) page.findViewById(R.id.listview);
		waitForRows(news, 1);
		assertEquals("新学期助学\n送书下乡", AppDriver.texts(news.getChildAt(0)));
		tapRow(news, 0);
		// A news row opens another screen and passes the item's link as the "link" extra.
		assertEquals("http://news.example/1", AppDriver.nextStarted(home).getStringExtra("link"));

		// The title-left button opens the ribbon menu, whose entries are then picked by their
		// visible text.
		AppDriver.click(home.findViewById(R.id.titleLeftButton));
		AppDriver.click(find(home.findViewById(R.id.ribbonMenuView1), "关于机构"));
		AppDriver.waitUntil("the introduction", () -> AppDriver.texts(page).contains("我们资助山区儿童"));
		AppDriver.click(home.findViewById(R.id.titleLeftButton));
		AppDriver.click(find(home.findViewById(R.id.ribbonMenuView1), "机构活动"));
		AppDriver.waitUntil("the activities", () -> AppDriver.texts(page).contains("周末支教"));
		// Fragments 3 and 4 are the donation and finance pages, which show only their one heading
		// text.
		home.showFragment(3);
		AppDriver.waitUntil("the donation page", () -> "爱心捐赠".equals(AppDriver.texts(page)));
		home.showFragment(4);
		AppDriver.waitUntil("the finance page", () -> "阳光财务".equals(AppDriver.texts(page)));

		// activities that arrive after the organization is left draw nothing on it
		ActivityController<OrganizationActivity> gone = Robolectric.buildActivity(OrganizationActivity.class,
				new Intent().putExtra("oid", organization.oid)).setup();
		// showFragment(2) sends the activities request, the idle lets it go out, and the activity
		// is then destroyed in the same server.with call, so the answers can only arrive after the
		// teardown.
		server.with(state -> {
			gone.get().showFragment(2);
			shadowOf(Looper.getMainLooper()).idle();
			return gone.pause().stop().destroy();
		});
		// The request queue's private requests set empties as answers are handled; waiting for it
		// makes the late answers reach the destroyed activity while the test is still running.
		Set<?> asked = ReflectionHelpers.getField(gone.get().getRequestQueue(), "requests");
		AppDriver.waitUntil("the answers", asked::isEmpty);
	}

	@Test
	public void detailShowsTheOrganizationAndOpensItsPages() {
		organization.introduction = "<p>我们资助山区儿童</p>";
		// The activity's aid is kept so the intent started from its row can be checked at the end.
		String aid = server.area(ActivityArea.class).addActivity(organization.oid, "周末支教", "", 0, 0, Long.MAX_VALUE).aid;
		BeeMainActivity main = AppDriver.login(server, "13800000011", "小孙");
		// Approval gives the detail page one member, which "查看全部1名会员" below expects.
		area.approveMember(organization.oid, "13800000011");
		// detail() also makes this account follow the organization, since the page is reached
		// through the followed list.
		OrganizationDetailActivity detail = detail(main, "13800000011");
		String shown = AppDriver.texts(detail.findViewById(R.id.detailLayout));
		assertTrue(shown, shown.startsWith("阳光助学会\n签名:让每个孩子上学\n1\n"));
		assertTrue(shown, shown.contains("查看全部1名会员") && shown.contains("查看全部1项活动\n周末支教"));
		AppDriver.click(detail.findViewById(R.id.viewDetail));
		OrganizationContentActivity content = AppDriver.follow(detail, OrganizationContentActivity.class);
		// The introduction is stored as HTML; the content page must show only its text.
		assertEquals("我们资助山区儿童", ((TextView) content.findViewById(R.id.content)).getText().toString().trim());
		AppDriver.click(detail.findViewById(R.id.viewActivity));
		OrganizationActivityListActivity activities = AppDriver.follow(detail, OrganizationActivityListActivity.class);
		ListView listView = (ListView) activities.findViewById(R.id.content_view);
		waitForRows(listView, 1);
		assertTrue(AppDriver.texts(listView.getChildAt(0)).contains("周末支教"));
		tapRow(listView, 0);
		assertEquals(aid, AppDriver.nextStarted(activities).getStringExtra("aid"));
	}

	@Test
	public void followAndUnfollow() {
		BeeMainActivity main = AppDriver.login(server, "13800000003", "小刚");
		OrganizationActivity home = openOrganization(main);
		AppDriver.waitUntil("the home page", () -> home.findViewById(R.id.detailLayout).isShown());
		// Follow and unfollow are picked from the title-right popup menu and confirmed only
		// through toasts.
		menu(home, R.id.attention);
		AppDriver.waitUntil("the follow", () -> "添加关注成功".equals(AppDriver.lastToast()));
		menu(home, R.id.cancelAttention);
		AppDriver.waitUntil("the unfollow", () -> "取消关注成功".equals(AppDriver.lastToast()));
		assertTrue(organization.followers.isEmpty());
		// Following again gives the followed list the row used below.
		menu(home, R.id.attention);
		AppDriver.waitUntil("the follow", () -> organization.followers.contains("13800000003"));

		AttentionOrganizationListActivity followed = aboutMine(main, R.id.attntion, AttentionOrganizationListActivity.class);
		ListView listView = (ListView) followed.findViewById(R.id.content_view);
		waitForRows(listView, 1);
		assertEquals("阳光助学会\n教育", AppDriver.texts(listView.getChildAt(0)));
		ImageView toggle = (ImageView) listView.getChildAt(0).findViewById(R.id.attention);
		AppDriver.click(toggle);
		// The row's own toggle unfollows; its icon turns into attention_add only after the list
		// redraws, so it is checked a frame at a time.
		waitForFrame("the unfollowed row", () -> shadowOf(((ImageView) listView.getChildAt(0).findViewById(R.id.attention))
				.getDrawable()).getCreatedFromResId() == R.drawable.attention_add);
		assertTrue(organization.followers.isEmpty());

		tapRow(listView, 0);
		OrganizationDetailActivity detail = AppDriver.follow(followed, OrganizationDetailActivity.class);
		AppDriver.waitUntil("the detail", () -> detail.findViewById(R.id.detailLayout).isShown());
		// The detail page reads the count after the unfollow, so 0 is expected before isAttention
		// follows again and it becomes 1.
		assertEquals("0", ((TextView) detail.findViewById(R.id.attentionNum)).getText().toString());
		AppDriver.click(detail.findViewById(R.id.isAttention));
		AppDriver.waitUntil("the follow", () -> organization.followers.contains("13800000003"));
		AppDriver.waitUntil("the count", () -> "1".equals(((TextView) detail.findViewById(R.id.attentionNum)).getText().toString()));
	}

	@Test
	public void joinOnceThenLeave() {
		BeeMainActivity main = AppDriver.login(server, "13800000004", "小丽");
		OrganizationActivity home = openOrganization(main);
		AppDriver.click(home.findViewById(R.id.titleLeftButton));
		AppDriver.click(find(home.findViewById(R.id.ribbonMenuView1), "加入我们"));
		// Joining from the ribbon menu first shows a SignActivityDialog; its three fields are
		// found by their hint texts.
		AppDriver.waitUntil("the real-name form", () -> ShadowDialog.getLatestDialog() instanceof SignActivityDialog);
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(form, "真实姓名")).setText("李丽");
		((EditText) find(form, "身份证号码")).setText("110101199001011234");
		((EditText) find(form, "电话")).setText("13912345678");
		AppDriver.click(find(form, "确定"));
		View join = home.findViewById(R.id.pulllayout);
		// Confirming the dialog copies the real name into the join page's own form, which is then
		// submitted.
		AppDriver.waitUntil("the filled form", () -> "李丽".equals(((EditText) join.findViewById(R.id.name)).getText().toString()));
		AppDriver.click(join.findViewById(R.id.submit));
		AppDriver.waitUntil("the application", () -> "申请成功，请耐心等待机构审核".equals(AppDriver.lastToast()));
		// A pending application is stored as member status "1", and the joined list shows it as
		// "审核中".
		assertEquals("1", organization.members.get("13800000004"));
		// A second submit from the same account is refused by the server with its own toast.
		AppDriver.click(join.findViewById(R.id.submit));
		AppDriver.waitUntil("the second try", () -> "该账号已经申请过会员".equals(AppDriver.lastToast()));

		JoinOrganizationListActivity mine = aboutMine(main, R.id.join, JoinOrganizationListActivity.class);
		ListView listView = (ListView) mine.findViewById(R.id.content_view);
		waitForRows(listView, 1);
		assertEquals("阳光助学会\n教育\n审核中", AppDriver.texts(listView.getChildAt(0)));
		area.approveMember(organization.oid, "13800000004");
		// A second account is registered and approved so the member list has two rows and a
		// remaining row to check after leaving.
		area.approveMember(organization.oid, server.with(state -> state.register("13800000005", "x", "小李", "1")).acc);
		tapRow(listView, 0);
		OrganizationDetailActivity detail = AppDriver.follow(mine, OrganizationDetailActivity.class);
		AppDriver.waitUntil("the detail", () -> detail.findViewById(R.id.detailLayout).isShown());
		AppDriver.click(detail.findViewById(R.id.viewMerber));
		MerberListActivity members = AppDriver.follow(detail, MerberListActivity.class);
		ListView memberList = (ListView) members.findViewById(R.id.listview);
		waitForRows(memberList, 2);
		assertEquals("小丽", AppDriver.texts(memberList.getChildAt(1)));
		// A long press on row 1 opens a TwoButtonDialog; its right button removes that member, and
		// row 1 then shows the other member.
		memberList.getOnItemLongClickListener().onItemLongClick(memberList, memberList.getChildAt(1), 1, 1);
		AppDriver.click(((TwoButtonDialog) ShadowDialog.getLatestDialog()).mRightButton);
		waitForFrame("the list without me", () -> "小李".equals(AppDriver.texts(memberList.getChildAt(1))));
		assertFalse(organization.members.containsKey("13800000004"));

		// Re-approving lets the joined list offer leaving once more, this time through a real long
		// press.
		area.approveMember(organization.oid, "13800000004");
		long now = SystemClock.uptimeMillis();
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, listView.getChildAt(0).getTop() + 5, 0));
		// Holding the finger down for one second of looper time passes the long-press timeout
		// before the up event is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		listView.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, listView.getChildAt(0).getTop() + 5, 0));
		AppDriver.click(((TwoButtonDialog) ShadowDialog.getLatestDialog()).mRightButton);
		AppDriver.waitUntil("the empty list", () -> "你还未申请加入机构哦".equals(AppDriver.texts(mine.findViewById(R.id.empty))));
		// The long press must not also count as a tap, so no detail page may have been started.
		assertNull(shadowOf(mine).peekNextStartedActivity());
	}

	@Test
	public void applyFromTheDetailPageTellsWhyItIsRefused() {
		BeeMainActivity main = AppDriver.login(server, "13800000007", "小周");
		// This account's real-name info carries the same ID-card number as a pending application
		// from another account.
		server.with(state -> state.account("13800000007").info = StubServer.json("name", "周周", "tel", "13900000007",
				"IDcard", "110101199001011234", "sex", "1"));
		organization.applications.put("13800000008", StubServer.json("IDcard", "110101199001011234"));
		OrganizationDetailActivity detail = detail(main, "13800000007");
		AppDriver.click(detail.findViewById(R.id.apply));
		JionOrganizationActivity apply = AppDriver.follow(detail, JionOrganizationActivity.class);
		EditText name = (EditText) apply.findViewById(R.id.name);
		AppDriver.waitUntil("the real-name info", () -> "周周".equals(name.getText().toString()));
		// Sex "1" in the stored info is shown as "女".
		assertEquals("女", ((TextView) apply.findViewById(R.id.sex)).getText().toString());
		AppDriver.click(apply.findViewById(R.id.submit));
		// The shared ID-card number makes the server refuse the application, so no membership is
		// recorded.
		AppDriver.waitUntil("the refusal", () -> "该身份证已经申请过会员".equals(AppDriver.lastToast()));
		assertFalse(organization.members.containsKey("13800000007"));
		// A name of one space counts as empty and is refused on the device: the toast is read at
		// once, without waiting for the server.
		name.setText(" ");
		AppDriver.click(apply.findViewById(R.id.submit));
		assertEquals("真实姓名不能为空", AppDriver.lastToast());
	}

	@Test
	public void chatLoadsSendsAndShowsOlderMessages() {
		BeeMainActivity main = AppDriver.login(server, "13800000006", "小华");
		for (int i = 1; i <= 21; i++) {
			// 21 messages are queued so the first screen cannot show all of them and the oldest
			// one needs a pull.
			area.sendOrganizationMessage(organization.oid, "13800000006", "第" + i + "条");
		}
		PushDelivery.deliver(RuntimeEnvironment.getApplication(), server.pushes("13800000006"));
		OrganizationDetailActivity detail = detail(main, "13800000006");
		ImageView icon = (ImageView) detail.findViewById(R.id.titleRightButtonChild);
		// The pushes delivered before opening the detail page make its title icon show the unread
		// tip.
		assertEquals(R.drawable.icon_msg_tip, shadowOf(icon.getDrawable()).getCreatedFromResId());
		AppDriver.click(detail.findViewById(R.id.titleRightButton));
		OrganizationChatActivity chat = AppDriver.follow(detail, OrganizationChatActivity.class);
		ViewGroup rows = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.scrollview)).getChildAt(0);
		// The scroll content opens with 21 children, child 1 holding message 2; message 1 appears
		// there only after the pull.
		assertEquals(21, rows.getChildCount());
		assertTrue(AppDriver.texts(rows.getChildAt(1)).endsWith("第2条"));
		// Opening the chat marks the organization's messages as read in the local store.
		assertEquals(0, ChatDao.countUnreadOrganizationMessages("13800000006", organization.oid));

		pull(chat.findViewById(R.id.scrollview));
		AppDriver.waitUntil("the older message", () -> AppDriver.texts(rows.getChildAt(1)).endsWith("第1条"));
		// A message loaded from history carries no send-failure view.
		assertNull(rows.getChildAt(1).findViewById(R.id.sendFail));
		((EditText) chat.findViewById(R.id.edit_user_comment)).setText("我想报名");
		AppDriver.click(chat.findViewById(R.id.btn_chat_send));
		AppDriver.waitUntil("the sent message", () -> organization.messages.size() == 1);
		assertEquals("我想报名", organization.messages.get(0).optString("content"));
		// The sent message is also saved locally, and its send flag becomes "0" once the server
		// has taken it.
		AppDriver.waitUntil("the saved message", () -> "0".equals(last(ChatDao.getOrganizationMessages("13800000006", organization.oid)).getSendFlag()));
		area.sendOrganizationMessage(organization.oid, "13800000006", "欢迎");
		PushDelivery.deliver(RuntimeEnvironment.getApplication(), server.pushes("13800000006"));
		// A push arriving while the chat is open is appended as the last row.
		AppDriver.waitUntil("the live message", () -> AppDriver.texts(rows.getChildAt(rows.getChildCount() - 1)).endsWith("欢迎"));
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() {
		OrganizationActivity home = openOrganization(AppDriver.login(server, "13800000009", "小吴"));
		menu(home, R.id.feedback);
		OrganizationFeedBackActivity feedback = AppDriver.follow(home, OrganizationFeedBackActivity.class);
		AppDriver.click(feedback.findViewById(R.id.titleRightButton));
		// Empty feedback is refused on the device: the toast is checked at once, with no server
		// round trip.
		assertEquals("请输入您的问题或者建议", AppDriver.lastToast());
		((EditText) feedback.findViewById(R.id.feedback)).setText("希望多办活动");
		AppDriver.click(feedback.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the thanks", () -> "非常感谢您的建议，我们会尽快处理".equals(AppDriver.lastToast()));
		assertTrue(feedback.isFinishing());
		assertEquals("希望多办活动", organization.feedback.get(0).optString("content"));
		menu(home, R.id.feedback);
		OrganizationFeedBackActivity again = AppDriver.follow(home, OrganizationFeedBackActivity.class);
		((EditText) again.findViewById(R.id.feedback)).setText("多办活动".repeat(125));
		// "多办活动" has 4 characters, so 125 repeats give 500, and the server must receive all 500.
		AppDriver.click(again.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the 500-character feedback", () -> organization.feedback.size() == 2);
		assertEquals(500, organization.feedback.get(1).optString("content").length());
	}

	@Test
	public void mapShowsWhereTheOrganizationIs() throws Exception {
		// Latitude and longitude are stored as strings on the organization and must come out on
		// the map as doubles.
		organization.addr = "人民路1号";
		organization.latitude = "31.23";
		organization.longitude = "121.47";
		OrganizationDetailActivity detail = detail(AppDriver.login(server, "13800000010", "小郑"), "13800000010");
		AppDriver.click(detail.findViewById(R.id.addr));
		OrganizationMapActivity map = AppDriver.follow(detail, OrganizationMapActivity.class);
		assertEquals("阳光助学会", ((TextView) map.findViewById(R.id.title)).getText().toString());
		BaiduMap baiduMap = ((MapView) map.findViewById(R.id.mapView)).getMap();
		assertEquals(31.23, baiduMap.getMapStatus().target.latitude, 1e-9);
		// The markers and the info window are read from private fields of the map object by
		// reflection.
		List<?> overlays = (List<?>) field(baiduMap, "overlays");
		assertEquals(121.47, ((Marker) overlays.get(0)).getPosition().longitude, 1e-9);
		assertEquals("人民路1号", ((TextView) field(field(baiduMap, "infoWindow"), "view")).getText().toString());
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses; a missing
		// field throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static <T> T last(List<T> list) {
		// Throws IndexOutOfBoundsException on an empty list, which fails the waiting condition
		// that calls it.
		return list.get(list.size() - 1);
	}

	/** Pulls the scroll view down from its top, as a user asking for older messages does. */
	private static void pull(View scrollView) {
		// Starting from the top makes the drag an overscroll at the top, which is what loads older
		// messages.
		scrollView.scrollTo(0, 0);
		long now = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			// Down at y=10, then move and up at y=600, a 590-pixel drag downward; all three events
			// share one event time.
			scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 10, step[1], 0));
		}
		// One second of looper time lets the pull's load and its redraw finish before the caller
		// checks rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens an organization's detail page from the list of followed organizations (the account follows it). */
	private OrganizationDetailActivity detail(BeeMainActivity main, String account) {
		// Adding the follower inside server.with gives the followed list this organization as its
		// row 0.
		server.with(state -> organization.followers.add(account));
		AttentionOrganizationListActivity followed = aboutMine(main, R.id.attntion, AttentionOrganizationListActivity.class);
		ListView listView = (ListView) followed.findViewById(R.id.content_view);
		waitForRows(listView, 1);
		tapRow(listView, 0);
		OrganizationDetailActivity detail = AppDriver.follow(followed, OrganizationDetailActivity.class);
		AppDriver.waitUntil("the detail", () -> detail.findViewById(R.id.detailLayout).isShown());
		return detail;
	}

	/** Opens, from the home tab's "about me" entry, the list behind one of its rows. */
	private static <T extends Activity> T aboutMine(BeeMainActivity main, int row, Class<T> list) {
		// The "about me" entry is found by its visible text in the main window.
		AppDriver.click(find(main.getWindow().getDecorView(), "与我相关"));
		AboutMineActivity aboutMine = AppDriver.follow(main, AboutMineActivity.class);
		AppDriver.click(aboutMine.findViewById(row));
		return AppDriver.follow(aboutMine, list);
	}

	/** Picks an entry of the organization's title-right popup menu. */
	private static void menu(OrganizationActivity home, int item) {
		AppDriver.click(home.findViewById(R.id.titleRightButton));
		// The popup is taken as the latest one the application has shown, so the title-right
		// button must open it just before.
		AppDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
	}

	/**
	 * Same path as the list test: the home tab's organization entry, the list, then row 0.
	 */
	private OrganizationActivity openOrganization(BeeMainActivity main) {
		AppDriver.click(find(main.getWindow().getDecorView(), "公益机构"));
		OrganizationListActivity list = AppDriver.follow(main, OrganizationListActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.content_view);
		waitForRows(listView, 1);
		tapRow(listView, 0);
		return AppDriver.follow(list, OrganizationActivity.class);
	}

	/** Taps a row as a user would: after the app's double-click guard window has passed. */
	private static void tapRow(ListView listView, int row) {
		// Moving the clock 600 ms makes each tap fall outside the app's double-click guard from
		// the previous one.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		// Rows are counted without headers: with one header view, row 0 is list position 1.
		int position = row + listView.getHeaderViewsCount();
		listView.performItemClick(listView.getChildAt(position), position, position);
	}

	/** Waits until the list shows that many rows (its layout runs on the next frame). */
	private static void waitForRows(ListView listView, int rows) {
		// Headers and footers are not rows: 1 header, 2 rows and 1 footer give 4 children and
		// count as 2; more rows than asked also pass.
		waitForFrame(rows + " rows", () -> listView.getChildCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() >= rows);
	}

	/** Waits, a frame at a time (lists lay out their rows on the next frame), until the condition holds. */
	private static void waitForFrame(String what, BooleanSupplier condition) {
		AppDriver.waitUntil(what, () -> {
			// Each check first runs 20 ms of main-looper time, so layout and posted work advance
			// between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** The view under root showing exactly this text or hint (or its parent when that takes the clicks). */
	private static View find(View root, String text) {
		// A TextView matches on its text or its hint; a hint that is null is compared as the
		// string "null".
		if (root instanceof TextView && (text.equals(((TextView) root).getText().toString())
				|| text.equals(String.valueOf(((TextView) root).getHint())))) {
			// Labels inside a clickable row return the row, so AppDriver.click reaches the
			// listener.
			return root.getParent() instanceof ViewGroup && ((View) root.getParent()).hasOnClickListeners() ? (View) root.getParent() : root;
		}
		if (root instanceof ViewGroup) {
			// Depth-first in child order: the first match wins, and null comes back when nothing
			// under root matches.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
