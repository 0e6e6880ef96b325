package com.melvetro.huangqiu.dawm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igexin.sdk.PushService;
import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.AppStartActivity;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.ForgetValidateActivity;
import com.melvetro.huangqiu.dawm.GuideActivity;
import com.melvetro.huangqiu.dawm.LoginActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.RegistValidateActivity;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.service.AutoLoginService;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.PrefsManager;
import com.melvetro.huangqiu.widget.TwoButtonDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;

/** The account jobs: first start, register, log in, auto-login, forgotten password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * ME and FRIEND are registered by the tests that need them; NEW is never registered
	 * beforehand, so the checks treat it as a free number.
	 */
	private static final String ME = "13800000031", FRIEND = "13800000032", NEW = "13800000033";
	/**
	 * Written as ANDROID_ID in setUp; the login test checks that the server stored it as the
	 * account's did.
	 */
	private static final String DEVICE = "9774d56d682e549c";
	private StubServer server;
	/**
	 * Empty until the registration test writes the SMS text; SmsInbox returns it as the body of
	 * its only row.
	 */
	private String sms = "";

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// Cleared before and after each test, so a saved login from any earlier test cannot steer
		// a start screen to main or login.
		forgetSavedLogin();
		// A device has an ANDROID_ID (the app's device id and first-start mark); Robolectric's is unset.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		// ClickUtil's last click time outlives a test while the clock starts again: take it to this test's clock.
		ClickUtil.isFastClick();
	}

	@After
	public void tearDown() {
		forgetSavedLogin();
		server.stop();
	}

	/** PrefsManager is a singleton that outlives a test's application: clear what these jobs save. */
	private static void forgetSavedLogin() {
		PrefsManager prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
		// Empty strings for these four keys are the cleared state; with FirstStart empty, the
		// first test's start goes to the guide.
		for (String key : new String[] { "FirstStart", "UserName", "Password", "ClientId" }) {
			prefs.putString(key, "");
		}
	}

	@Test
	public void firstStartShowsTheGuideOnceAndAsksForANetworkWithoutOne() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The default network is kept in network and restored below, after AppStartActivity has
		// been built with no active network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppStartActivity offline = Robolectric.buildActivity(AppStartActivity.class).setup().get();
		// The cast relies on the offline start showing a TwoButtonDialog; texts joins its title,
		// message and both button labels with newlines.
		TwoButtonDialog dialog = (TwoButtonDialog) ShadowDialog.getLatestDialog();
		assertEquals("网络提示\n您的网络未连接，请连接网络！\n取消\n设置", AppDriver.texts(dialog.getWindow().getDecorView()));
		// The right button, labelled 设置, must start Settings.ACTION_SETTINGS and finish the start
		// screen.
		AppDriver.click(dialog.mRightButton);
		assertEquals(Settings.ACTION_SETTINGS, AppDriver.nextStarted(offline).getAction());
		assertTrue(offline.isFinishing());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
		// The guide is built from the intent the start actually sent, then given window focus as a
		// shown screen would be.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, expect(start, GuideActivity.class))
				.setup().windowFocusChanged(true).get();
		ScrollView pages = guide.findViewById(R.id.sv_main);
		View entry = guide.findViewById(R.id.ll_anim);
		assertEquals(View.INVISIBLE, entry.getVisibility());
		// ScrollView clamps scrollTo, so 5000 lands on the bottom, the last page.
		pages.scrollTo(0, 5000);
		assertEquals("the last page shows its entry", View.VISIBLE, entry.getVisibility());
		AppDriver.click(guide.findViewById(R.id.arrow_up));
		// Each draw calls computeScroll, which advances the ScrollView's smooth scroll. Forty 20
		// ms frames give the arrow's scroll 800 ms of looper time to reach the top; the small
		// bitmap is only a drawing target.
		Bitmap screen = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 40; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			guide.getWindow().getDecorView().draw(new Canvas(screen));
		}
		// Back at the top, the pages show scroll 0 and the entry is hidden again.
		assertEquals(0, pages.getScrollY());
		assertEquals(View.INVISIBLE, entry.getVisibility());
		pages.scrollTo(0, 5000);
		AppDriver.click(guide.findViewById(R.id.tvInNew));
		AppDriver.follow(guide, LoginActivity.class);
		assertTrue(guide.isFinishing());

		// The guide has run once, so a second start must go straight to login.
		AppStartActivity second = Robolectric.buildActivity(AppStartActivity.class).setup().get();
		expect(second, LoginActivity.class);
	}

	@Test
	public void registersANewPhoneWithTheSmsCodeAndOpensTheMainScreenLoggedIn() {
		// ME is registered so the code request below reports it as already taken.
		register(ME, "123456", "老用户");
		// The "sms" authority is served by SmsInbox, which reads this test's sms field.
		ShadowContentResolver.registerProviderInternal("sms", new SmsInbox());
		// These coordinates must reach the server with the new account: they are checked as
		// 39.9/116.4 below.
		DawmApplication.getInstance().setLatitude(39.9);
		DawmApplication.getInstance().setLongitude(116.4);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppDriver.click(login.findViewById(R.id.regist));
		RegistValidateActivity regist = AppDriver.follow(login, RegistValidateActivity.class);
		View getCode = regist.findViewById(R.id.codeButton), next = regist.findViewById(R.id.nextButton);
		EditText code = regist.findViewById(R.id.checkCode);
		// A seven-digit number is rejected with a toast.
		type(regist, R.id.inputPhone, "1380000");
		assertEquals("请输入正确的手机号", toastAfter(getCode));
		type(regist, R.id.inputPhone, ME);
		assertEquals("该账号已注册大爱无名会员", toastAfter(getCode));
		type(regist, R.id.inputPhone, NEW);
		AppDriver.click(getCode);
		// A countdown text on the button, and the button being disabled, show that the code
		// request went out.
		AppDriver.waitUntil("the countdown", () -> ((TextView) getCode).getText().toString().startsWith("重新获取（"));
		assertFalse(getCode.isEnabled());
		String sent = server.code(NEW);
		// The wrong code always differs from sent: "111111" if sent is "000000", otherwise
		// "000000".
		code.setText(sent.equals("000000") ? "111111" : "000000");
		assertEquals("验证码不正确", toastAfter(next));

		sms = "【示例应用】您的验证码是" + sent + "，10分钟内有效。";
		// The change notification wakes observers of the inbox URI; the wait passes once the code
		// field holds exactly sent, taken from the message text.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		AppDriver.waitUntil("the code from the SMS", () -> sent.equals(code.getText().toString()));
		AppDriver.click(next);
		AppDriver.waitUntil("the account form", () -> AppDriver.texts(regist.getWindow().getDecorView()).contains(NEW + "已经通过验证"));
		type(regist, R.id.nickName, "小红");
		type(regist, R.id.password, "abc123");
		type(regist, R.id.confirmPassword, "abc123");
		// Choosing girlLayout is expected to store sex "1" on the server account, as the joined
		// check below shows.
		regist.findViewById(R.id.girlLayout).performClick();
		AppDriver.click(regist.findViewById(R.id.goRegist));
		Intent main = AppDriver.nextStarted(regist);
		assertEquals(BeeMainActivity.class.getName(), main.getComponent().getClassName());
		// The flags must be exactly NEW_TASK | CLEAR_TASK, so the registration screens are gone
		// once main opens.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
		State.Account account = server.with(state -> state.account(NEW));
		// One joined string compares name, sex, encrypted password, latitude and longitude in a
		// single assertion.
		assertEquals("小红/1/" + ClickUtil.encryptPassword("abc123") + "/39.9/116.4", account.name + "/" + account.sex + "/"
				+ account.pwd + "/" + account.latitude + "/" + account.longitude);
		assertEquals(NEW + "/小红", ChatDao.getLoginAccount() + "/" + ChatDao.getLoginName());
		assertEquals(NEW, PrefsManager.getInstance(regist).getString("UserName"));
	}

	@Test
	public void logsInOnlyWithTheRightPasswordAndSyncsTheLoginAndFriends() {
		register(ME, "123456", "小明");
		register(FRIEND, "123456", "小刚");
		// Making FRIEND a State.FRIEND of ME lets the login sync it into ChatDao as a relation of
		// type "0".
		server.with(state -> state.relations(ME).put(FRIEND, State.FRIEND));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View button = login.findViewById(R.id.loginButton);
		// The checks come in order: account, then password, then the server's answer. Each is
		// shown as its own toast.
		assertEquals("请输入账号", toastAfter(button));
		type(login, R.id.userAccount, ME);
		assertEquals("请输入密码", toastAfter(button));
		type(login, R.id.userPassword, "654321");
		assertEquals("账号不存在或者密码错误", toastAfter(button));
		// An unknown account gets the same message as a wrong password.
		type(login, R.id.userAccount, "13800000039");
		type(login, R.id.userPassword, "123456");
		assertEquals("账号不存在或者密码错误", toastAfter(button));
		// Neither failed login may leave a local login user behind.
		assertFalse(ChatDao.hasLoginUser());

		type(login, R.id.userAccount, ME);
		type(login, R.id.userPassword, "123456");
		AppDriver.click(button);
		AppDriver.follow(login, BeeMainActivity.class);
		assertEquals(ME + "/小明", ChatDao.getLoginAccount() + "/" + ChatDao.getLoginName());
		assertEquals("小刚", ChatDao.getRelationsByType(ME, "0").get(0).getName());
		assertEquals(ClickUtil.encryptPassword("123456"), PrefsManager.getInstance(login).getString("Password"));
		// The server must mark ME online with did equal to DEVICE.
		assertTrue(server.with(state -> state.account(ME).online && state.account(ME).did.equals(DEVICE)));
	}

	@Test
	public void aLaterStartLogsInAgainWithThePushClientIdAndARefusedOneFallsBackToTheLocalLogin() {
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		// Saving the first-start mark makes later starts skip the guide.
		main.saveFirstStart();
		// The main screen's background login also brings the black list, which the login screen does not ask for.
		server.with(state -> state.register(FRIEND, "x", "小红", "1"));
		server.with(state -> state.relations(ME).put(FRIEND, State.BLACK));
		// The first service the main screen started is discarded; the second is expected to be
		// AutoLoginService, so this depends on start order.
		shadowOf(main).getNextStartedService();
		Intent autoLogin = shadowOf(main).getNextStartedService();
		assertEquals(AutoLoginService.class.getName(), autoLogin.getComponent().getClassName());
		Robolectric.buildService(AutoLoginService.class, autoLogin).create();
		// The BLACK relation arranged above arrives through the background login as one relation
		// of type "2".
		AppDriver.waitUntil("the black list", () -> ChatDao.getRelationsByType(ME, "2").size() == 1);
		// Marking ME offline and renamed with a fresh updatetime means the next start must log in
		// again and bring the new name 明明 into ChatDao.
		server.with(state -> {
			state.account(ME).online = false;
			state.account(ME).name = "明明";
			return state.account(ME).updatetime = State.now();
		});
		AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
		expect(start, BeeMainActivity.class);
		assertTrue(server.with(state -> state.account(ME).online));
		assertEquals("明明", ChatDao.getLoginName());

		// The push service that the start began hands the app this device's client id; the next login sends it.
		Intent push;
		// Services the start began are scanned in order until the PushService intent turns up.
		do {
			push = shadowOf(start).getNextStartedService();
		} while (!PushService.class.getName().equals(push.getComponent().getClassName()));
		// The push service is created and given one start command; idling the main looper then
		// lets the client id reach the app before the next start.
		Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		expect(Robolectric.buildActivity(AppStartActivity.class).setup().get(), BeeMainActivity.class);
		String cid = server.with(state -> state.account(ME).cid);
		// The server must hold a 32-character client id, and it must equal the one saved under
		// ClientId.
		assertTrue(cid, cid.length() == 32 && cid.equals(PrefsManager.getInstance(start).getString("ClientId")));

		// The password was reset elsewhere: the saved one is refused. With a local login the app opens the
		// main screen anyway (AppStartActivity.openHome); without one it clears the login and asks for it.
		server.with(state -> state.account(ME).pwd = ClickUtil.encryptPassword("654321"));
		expect(Robolectric.buildActivity(AppStartActivity.class).setup().get(), BeeMainActivity.class);
		ChatDao.clearLoginList();
		// With the local login list cleared, the same refused password sends the start to login
		// and leaves no login user.
		expect(Robolectric.buildActivity(AppStartActivity.class).setup().get(), LoginActivity.class);
		assertFalse(ChatDao.hasLoginUser());
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCodeAndOnlyTheNewOneLogsIn() {
		register(ME, "123456", "小明");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppDriver.click(login.findViewById(R.id.forgetPassword));
		ForgetValidateActivity forget = AppDriver.follow(login, ForgetValidateActivity.class);
		View getCode = forget.findViewById(R.id.codeButton), next = forget.findViewById(R.id.nextButton);
		type(forget, R.id.inputPhone, NEW);
		// NEW was never registered, so a reset for it is refused.
		assertEquals("该账号还未注册星愿会员", toastAfter(getCode));
		type(forget, R.id.inputPhone, ME);
		AppDriver.click(getCode);
		AppDriver.waitUntil("the countdown", () -> ((TextView) getCode).getText().toString().startsWith("重新获取（"));
		String sent = server.code(ME);
		type(forget, R.id.checkCode, sent.equals("000000") ? "111111" : "000000");
		assertEquals("验证码不正确", toastAfter(next));
		type(forget, R.id.checkCode, sent);
		AppDriver.click(next);
		// The new password form appears in the same activity; the wait ends once new_password can
		// be found.
		AppDriver.waitUntil("the new password form", () -> forget.findViewById(R.id.new_password) != null);
		assertEquals(ME, ((TextView) forget.findViewById(R.id.phone)).getText().toString());
		type(forget, R.id.new_password, "654321");
		type(forget, R.id.confirm_password, "654321");
		assertEquals("重置密码成功", toastAfter(forget.findViewById(R.id.resetButton)));
		// Resetting finishes the reset screen, so the earlier login screen is used again below.
		assertTrue(forget.isFinishing());
		assertEquals(ClickUtil.encryptPassword("654321"), server.with(state -> state.account(ME).pwd));

		type(login, R.id.userAccount, ME);
		type(login, R.id.userPassword, "123456");
		// The old password is now refused with the same message as an unknown account.
		assertEquals("账号不存在或者密码错误", toastAfter(login.findViewById(R.id.loginButton)));
		type(login, R.id.userPassword, "654321");
		AppDriver.click(login.findViewById(R.id.loginButton));
		AppDriver.follow(login, BeeMainActivity.class);
	}

	@Test
	public void logOutTellsTheServerClearsTheLoginAndReturnsToLogin() {
		BeeMainActivity main = AppDriver.login(server, ME, "小明");
		main.findViewById(R.id.tab_setting).performClick();
		// The settings tab's views are looked up until btn_logout exists.
		AppDriver.waitUntil("the settings tab", () -> main.findViewById(R.id.btn_logout) != null);
		AppDriver.click(main.findViewById(R.id.btn_logout));
		TwoButtonDialog dialog = (TwoButtonDialog) ShadowDialog.getLatestDialog();
		assertEquals("温馨提示\n退出当前账号？\n取消\n确定", AppDriver.texts(dialog.getWindow().getDecorView()));
		AppDriver.click(dialog.mRightButton);
		Intent next = AppDriver.nextStarted(main);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
		// The server sees logout.do once ME is no longer online; the wait polls that state.
		AppDriver.waitUntil("logout.do", () -> !server.with(state -> state.account(ME).online));
		assertFalse(ChatDao.hasLoginUser());
		// Logging out also clears the password that main reports.
		assertEquals("", main.getPassword());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// The login screen built from the logout intent must show ME already filled in.
		assertEquals(ME, ((EditText) login.findViewById(R.id.userAccount)).getText().toString());
	}

	private void register(String account, String password, String name) {
		server.with(state -> state.register(account, ClickUtil.encryptPassword(password), name, "0"));
	}

	/**
	 * The intent is returned so the caller can build the next screen from it, as the guide step
	 * does.
	 */
	private static Intent expect(Activity from, Class<? extends Activity> screen) {
		Intent intent = AppDriver.nextStarted(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the button and returns the next toast (from the check or from the server's answer). */
	private static String toastAfter(View button) {
		// Counting toasts before the click keeps an older toast from satisfying the wait;
		// lastToast then reads the new one, including a CustomToast's own view.
		int shown = ShadowToast.shownToastCount();
		AppDriver.click(button);
		AppDriver.waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return AppDriver.lastToast();
	}

	/** The phone's SMS inbox: its newest message is the field sms. */
	private final class SmsInbox extends AppDriver.ReadOnlyProvider {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "address", "body", "read" });
			// Whatever the query asks, the cursor holds one unread row from a fixed sender whose
			// body is the current sms value.
			cursor.addRow(new Object[] { 1, "10690000", sms, 0 });
			return cursor;
		}




	}
}
