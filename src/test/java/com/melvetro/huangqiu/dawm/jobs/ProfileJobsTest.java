/*
 * Runs the profile, settings, feedback, update, crash, location and picture screens under
 * Robolectric with native graphics, against a StubServer started fresh for each test. Most tests
 * log in as ACC through AppDriver, reach their screen through settings() or info(), and check both
 * the UI and the account record read inside server.with. Where the app hands work to another
 * component (a service, the gallery, the camera), the test builds that component from the intent
 * the app started, or feeds a result back with receiveResult. Media is a content provider that
 * picture() registers so the app's media queries list the test's files; its file list is static
 * and is cleared before each test.
 */
package com.melvetro.huangqiu.dawm.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.igexin.sdk.PushDelivery;
import com.melvetro.huangqiu.dawm.AboutUsActivity;
import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.BrowserImageActivity;
import com.melvetro.huangqiu.dawm.ClipPictureActivity;
import com.melvetro.huangqiu.dawm.DownLoadActivity;
import com.melvetro.huangqiu.dawm.EditHelpTopicActivity;
import com.melvetro.huangqiu.dawm.FeedBackActivity;
import com.melvetro.huangqiu.dawm.InfoActivity;
import com.melvetro.huangqiu.dawm.LoginActivity;
import com.melvetro.huangqiu.dawm.MSGSetting;
import com.melvetro.huangqiu.dawm.MultiImageSelectorActivity;
import com.melvetro.huangqiu.dawm.PreviewImageActivity;
import com.melvetro.huangqiu.dawm.ProtocolsActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.UpdateNameActivity;
import com.melvetro.huangqiu.dawm.UpdatePasswordActivity;
import com.melvetro.huangqiu.dawm.UpdatePersonalizedActivity;
import com.melvetro.huangqiu.dawm.UserInfoActivity;
import com.melvetro.huangqiu.dawm.application.CrashHandler;
import com.melvetro.huangqiu.dawm.model.ImageDetail;
import com.melvetro.huangqiu.dawm.service.AutoDownloadService;
import com.melvetro.huangqiu.dawm.service.DownLoadService;
import com.melvetro.huangqiu.dawm.service.LocatorService;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.widget.AutoInstanllDialog;
import com.melvetro.huangqiu.widget.ZoomableImageView;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.ProfileArea;
import stubserver.State;
import stubserver.StubServer;

/** The profile, settings, feedback, update, picture, crash and background jobs, from where the user starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

	/**
	 * The account every test logs in as; the server's record for it is what the assertions read.
	 */
	private static final String ACC = "13900000001";
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void start() throws Exception {
		server = StubServer.start();
		// The list is static and picture() registers the provider only when it is empty, so
		// clearing it here makes each test's first picture register the provider again.
		Media.files.clear();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void realNameInfoIsFilledInAndSaved() {
		InfoActivity info = info();
		AppDriver.click(info.findViewById(R.id.userinfo));
		UserInfoActivity form = AppDriver.follow(info, UserInfoActivity.class);
		AppDriver.waitUntil("the empty form", () -> form.findViewById(R.id.applyLayout).isShown());
		// Submitting the empty form is refused on the device, so the toast is read without
		// waiting.
		AppDriver.click(form.findViewById(R.id.titleRightButton));
		assertEquals("真实姓名不能为空", AppDriver.lastToast());
		fill(form, R.id.name, "王小明", R.id.phoneNum, "13912345678");
		AppDriver.click(form.findViewById(R.id.sex_layout));
		// Picking the woman entry of the sex popup stores sex "1".
		popup().findViewById(R.id.layout_woman).performClick();
		AppDriver.click(form.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the saved form", form::isFinishing);
		assertEquals("修改成功", AppDriver.lastToast());
		// The saved info must match this JSON exactly, with the ID-card number left empty.
		assertEquals("{\"name\":\"王小明\",\"tel\":\"13912345678\",\"IDcard\":\"\",\"sex\":\"1\"}",
				server.with(s -> s.account(ACC).info.toString()));
	}

	@Test
	public void avatarFromTheGalleryIsClippedUploadedAndShown() throws Exception {
		// Registers photo.png as the only media item, so the content URI with id 1 below resolves
		// to it.
		File photo = picture("photo.png");
		BeeMainActivity main = settings();
		AppDriver.click(main.findViewById(R.id.tab_help));
		shadowOf(Looper.getMainLooper()).idle();
		// The help tab's avatar view is taken before the change, so the test can later see it
		// update.
		ImageView helpAvatar = main.findViewById(R.id.communityRefresh).findViewById(R.id.avatar);
		AppDriver.click(main.findViewById(R.id.tab_setting));
		AppDriver.click(main.findViewById(R.id.info_layout));
		InfoActivity info = AppDriver.follow(main, InfoActivity.class);
		AppDriver.click(info.findViewById(R.id.avatar));
		popup().findViewById(R.id.layout_gallery).performClick();
		// The gallery pick is answered directly with a content URI; Media.query ignores the URI
		// and returns the photo's path.
		Intent pick = shadowOf(info).getNextStartedActivity();
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
		ClipPictureActivity clip = AppDriver.follow(info, ClipPictureActivity.class);
		assertEquals(photo.getPath(), clip.getIntent().getStringExtra("PICTRUE_PATH"));
		AppDriver.click(clip.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the upload", clip::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
		String avatar = server.with(s -> s.account(ACC).avatar);
		// The uploaded avatar's name starts with "a" and the server holds non-empty bytes under
		// that name.
		assertTrue(avatar, avatar.startsWith("a") && server.file(avatar).length > 0);
		// Joining both local copies checks the login avatar and the account's own relation avatar
		// in one assertion.
		assertEquals(avatar + avatar, ChatDao.getLoginAvatar() + ChatDao.getRelation(ACC, ACC).getAvatar());
		// Handing the clip result back lets the info screen take the new avatar.
		shadowOf(info).receiveResult(clip.getIntent(), Activity.RESULT_OK, null);
		AppDriver.click(info.findViewById(R.id.avatar));
		popup().findViewById(R.id.viewAvatar).performClick();
		BrowserImageActivity browser = AppDriver.follow(info, BrowserImageActivity.class);
		ZoomableImageView picture = browser.findViewById(R.id.imgeview);
		// The width decoded from the server's bytes is what both the browser picture and the
		// help-tab avatar must show.
		int width = BitmapFactory.decodeByteArray(server.file(avatar), 0, server.file(avatar).length).getWidth();
		AppDriver.waitUntil("the new avatar", () -> picture.getDrawable().getIntrinsicWidth() == width);
		AppDriver.waitUntil("the help tab's new avatar", () -> helpAvatar.getDrawable().getIntrinsicWidth() == width);
		long now = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// Down then up 50 ms later at the same point is a tap, and after 500 ms of looper time it
		// closes the browser.
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void nicknameSexAndSignatureChange() {
		InfoActivity info = info();
		AppDriver.click(info.findViewById(R.id.nicknameLayout));
		UpdateNameActivity name = AppDriver.follow(info, UpdateNameActivity.class);
		// The space and the "!" break the nickname rule, so the toast comes at once from the
		// device.
		fill(name, R.id.editText1, "爱心 小王!");
		AppDriver.click(name.findViewById(R.id.titleRightButton));
		assertEquals("昵称只能包含汉字、字母、数字和全角的特殊字符", AppDriver.lastToast());
		fill(name, R.id.editText1, "小王");
		AppDriver.click(name.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the new nickname", name::isFinishing);
		// The result is forwarded by hand so the info screen refreshes its name row.
		shadowOf(info).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), null);
		assertEquals("小王", text(info, R.id.name));
		assertEquals("小王", server.with(s -> s.account(ACC).name));

		AppDriver.click(info.findViewById(R.id.sex_layout));
		popup().findViewById(R.id.layout_woman).performClick();
		// The sex is saved locally as well as on the server, and the wait watches the local copy.
		AppDriver.waitUntil("the new sex", () -> "1".equals(ChatDao.getLoginSex()));
		assertEquals("女", text(info, R.id.sex));
		assertEquals("1", server.with(s -> s.account(ACC).sex));

		AppDriver.click(info.findViewById(R.id.personalized_layout));
		UpdatePersonalizedActivity signature = AppDriver.follow(info, UpdatePersonalizedActivity.class);
		fill(signature, R.id.editText1, "乐于助人");
		AppDriver.click(signature.findViewById(R.id.titleRightButton));
		AppDriver.waitUntil("the new signature", signature::isFinishing);
		// As with the nickname, the signature result is forwarded so the info screen shows it.
		shadowOf(info).receiveResult(signature.getIntent(), shadowOf(signature).getResultCode(), null);
		assertEquals("乐于助人", text(info, R.id.personalized));
		assertEquals("乐于助人", server.with(s -> s.account(ACC).personalized));
		assertEquals("乐于助人", ChatDao.getRelation(ACC, ACC).getPersonalized());
	}

	@Test
	public void passwordChangesOnlyWithTheOldOneAndTheNewOneLogsIn() {
		InfoActivity info = info();
		AppDriver.click(info.findViewById(R.id.password));
		UpdatePasswordActivity change = AppDriver.follow(info, UpdatePasswordActivity.class);
		// The old password is wrong here, so the server refuses and sends its toast.
		fill(change, R.id.editText1, "654321", R.id.editText2, "abcdef", R.id.editText3, "abcdef");
		AppDriver.click(change.findViewById(R.id.btn_submit));
		AppDriver.waitUntil("the refusal", () -> "旧密码不正确".equals(AppDriver.lastToast()));
		// Only the old-password field changes; both new-password fields keep "abcdef".
		fill(change, R.id.editText1, "123456");
		AppDriver.click(change.findViewById(R.id.btn_submit));
		AppDriver.waitUntil("the change", change::isFinishing);
		// The server stores the new password as ClickUtil.encryptPassword gives it.
		assertEquals(ClickUtil.encryptPassword("abcdef"), server.with(s -> s.account(ACC).pwd));
		// A fresh login with the new password must reach the main screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.userAccount, ACC, R.id.userPassword, "abcdef");
		AppDriver.click(login.findViewById(R.id.loginButton));
		AppDriver.follow(login, BeeMainActivity.class);
	}

	@Test
	public void messageSettingsDecideWhetherAChatPushAlerts() {
		BeeMainActivity main = settings();
		AppDriver.click(main.findViewById(R.id.setting_layout));
		MSGSetting setting = AppDriver.follow(main, MSGSetting.class);
		View vibrate = setting.findViewById(R.id.vibrate_layout);
		// One click on the vibrate row sets the sound status to 3, under which a chat push creates
		// no notification.
		vibrate.performClick();
		assertEquals(3, ChatDao.getPmSoundStatus(ACC));
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		chatPush("在吗");
		assertEquals(0, notifications.size());
		vibrate.performClick();
		assertEquals(0, ChatDao.getPmSoundStatus(ACC));
		// The second push carries different text so its notification cannot be the first one.
		chatPush("在吗？");
		assertEquals("在吗？", notifications.getAllNotifications().get(0).tickerText);
	}

	@Test
	public void shareAndAboutUs() {
		BeeMainActivity main = settings();
		AppDriver.click(main.findViewById(R.id.share_layout));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The share intent arrives wrapped in a chooser, inside its EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.app.example/download.html"));
		AppDriver.click(main.findViewById(R.id.about_layout));
		AboutUsActivity about = AppDriver.follow(main, AboutUsActivity.class);
		assertEquals("版本号：1.0", text(about, R.id.vName));
		AppDriver.click(about.findViewById(R.id.addFriend));
		ProtocolsActivity protocols = AppDriver.follow(about, ProtocolsActivity.class);
		assertEquals("http://www.shop-agreement.example/agreement.html",
				shadowOf(protocols.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void closingTheTopicEditorClearsThePictureCache() throws Exception {
		AppDriver.login(server, ACC, "爱心");
		ActivityController<EditHelpTopicActivity> editor = Robolectric.buildActivity(EditHelpTopicActivity.class).setup();
		DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
		File cached = cache.get("http://www.app.example/picture/p1.png");
		// Three bytes stand in the cached file for a picture URL, so the test can see whether it
		// is deleted.
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		cache.put("http://www.app.example/picture/p1.png", cached);
		// Destroying the editor must delete the cached picture file.
		editor.pause().stop().destroy();
		assertFalse(cached.exists());
	}

	@Test
	public void feedbackIsSentAndEmptyTextIsRefused() {
		BeeMainActivity main = settings();
		AppDriver.click(main.findViewById(R.id.feedback_layout));
		FeedBackActivity feedback = AppDriver.follow(main, FeedBackActivity.class);
		AppDriver.click(feedback.findViewById(R.id.btn_submit));
		assertEquals("请输入您的问题或者建议", AppDriver.lastToast());
		fill(feedback, R.id.feedback, "希望增加夜间模式", R.id.tel, "13912345678");
		AppDriver.click(feedback.findViewById(R.id.btn_submit));
		AppDriver.waitUntil("the feedback", feedback::isFinishing);
		assertEquals("非常感谢您的建议，我们会尽快处理", AppDriver.lastToast());
		JSONObject sent = server.area(ProfileArea.class).feedbacks.get(0);
		// Content, phone and account are joined so one assertion checks all three sent fields.
		assertEquals("希望增加夜间模式 13912345678 " + ACC,
				sent.optString("content") + " " + sent.optString("tel") + " " + sent.optString("acc"));
	}

	@Test
	public void checkForUpdateDownloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
		BeeMainActivity main = settings();
		AppDriver.click(main.findViewById(R.id.checkUpdate_layout));
		// Before release() the server has nothing newer, so the check only toasts and no update
		// badge shows.
		AppDriver.waitUntil("the same version", () -> "已经是最新版本".equals(AppDriver.lastToast()));
		assertFalse(main.findViewById(R.id.tip).isShown());
		byte[] apk = release();
		AppDriver.click(main.findViewById(R.id.checkUpdate_layout));
		DownLoadActivity download = AppDriver.follow(main, DownLoadActivity.class);
		assertEquals("返回\n版本更新\n版本号：2\n版本名：2.0\n修复了已知问题\n立即更新",
				AppDriver.texts(download.findViewById(android.R.id.content)));
		AppDriver.click(download.findViewById(R.id.downLoad));
		// The download service is built by the test from the intent the download button started,
		// and is run with start id 1.
		Robolectric.buildService(DownLoadService.class, shadowOf(download).getNextStartedService()).create()
				.startCommand(0, 1);
		assertInstalls(apk, AppDriver.nextStarted(download));
	}

	@Test
	public void theBackgroundDownloadOffersTheInstallOnTheMainScreen() throws Exception {
		byte[] apk = release();
		BeeMainActivity main = AppDriver.login(server, ACC, "爱心");
		// Login starts three services in this order; the first two are skipped to reach the
		// download service.
		shadowOf(main).getNextStartedService(); // LocatorService
		shadowOf(main).getNextStartedService(); // AutoLoginService
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(AutoDownloadService.class.getName(), started.getComponent().getClassName());
		main.findViewById(R.id.tab_setting).performClick();
		AppDriver.waitUntil("the update badge",
				() -> main.findViewById(R.id.tip) != null && main.findViewById(R.id.tip).isShown());
		// Running the background download leads to the install dialog on the main screen.
		Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1);
		AppDriver.waitUntil("the install dialog", () -> ShadowDialog.getLatestDialog() instanceof AutoInstanllDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("修复了已知问题", dialog.<TextView>findViewById(R.id.d_message).getText().toString());
		dialog.findViewById(R.id.rightButton).performClick();
		assertInstalls(apk, AppDriver.nextStarted(main));
	}

	@Test
	public void crashReportIsSentToTheServer() {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashHandler);
		SecurityManager previous = System.getSecurityManager();
		// This security manager allows every permission but turns System.exit into a
		// SecurityException carrying the exit status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread.currentThread().interrupt(); // skips the handler's 3 s wait
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("测试崩溃"));
		} catch (SecurityException e) {
			// The crash handler ends by exiting with status 10.
			assertEquals("exit 10", e.getMessage());
		} finally {
			// Clears the interrupt flag again and restores the previous security manager, so later
			// tests run unchanged.
			Thread.interrupted();
			System.setSecurityManager(previous);
		}
		List<JSONObject> reports = server.area(ProfileArea.class).crashReports;
		// The report is sent in the background, so its count is read inside server.with until one
		// arrives.
		AppDriver.waitUntil("the crash report", () -> server.with(s -> reports.size()) == 1);
		assertTrue(reports.get(0).optString("msg").contains("IllegalStateException: 测试崩溃"));
	}

	@Test
	public void locatorUploadsTheFixAndTheTrafficIsLogged() throws Exception {
		// Mounted external storage lets the app write its log file under FileUtil.getSDPath().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BeeMainActivity main = AppDriver.login(server, ACC, "爱心");
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(LocatorService.class.getName(), started.getComponent().getClassName());
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(30.25);
		location.setLongitude(120.16);
		location.setTime(System.currentTimeMillis());
		// The service reads the last known network fix set here, at latitude 30.25 and longitude
		// 120.16.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Robolectric.buildService(LocatorService.class, started).create().startCommand(0, 1);
		AppDriver.waitUntil("the uploaded fix", () -> server.with(s -> s.account(ACC).latitude) == 30.25);
		assertEquals(120.16, server.with(s -> s.account(ACC).longitude), 1e-9);
		// The traffic log is read back as UTF-8 and must name the location upload.
		String log = new String(Files.readAllBytes(new File(FileUtil.getSDPath(), "dawmLog.txt").toPath()), "UTF-8");
		assertTrue(log, log.contains("检测位置：LocatorService请求：上传位置到服务器"));
	}

	@Test
	public void picturesAreChosenUpToTheLimitByFolderOrCameraAndPreviewed() throws Exception {
		File first = picture("DCIM/a.png"), second = picture("Download/b.png");
		picture("Download/c.png");
		MultiImageSelectorActivity selector = selector();
		GridView grid = selector.findViewById(R.id.grid);
		for (int i = 1; i <= 3; i++) {
			// Grid child 0 is the camera cell, so children 1 to 3 are the three pictures; with
			// room for two, the third click is not taken.
			grid.getChildAt(i).performClick();
		}
		assertEquals("完成(2/2)", text(selector, R.id.commit));
		AppDriver.click(selector.findViewById(R.id.category_btn));
		ListPopupWindow folders = shadowOf(app).getLatestListPopupWindow();
		AppDriver.waitUntil("the folders", () -> true);
		assertEquals("所有图片\n3张\nDCIM\n1张\nDownload\n2张", AppDriver.texts(folders.getListView()));
		// Entry 2 is the Download folder, with two pictures and no camera cell.
		folders.performItemClick(2);
		assertEquals("Download 2", text(selector, R.id.category_btn) + " " + grid.getCount());
		selector.findViewById(R.id.commit).performClick();
		// The choice made in the full grid survives the folder switch: the result still holds the
		// first two pictures.
		assertEquals(Arrays.asList(first.getPath(), second.getPath()),
				shadowOf(selector).getResultIntent().getStringArrayListExtra("select_result"));

		ArrayList<ImageDetail> list = new ArrayList<ImageDetail>(
				Arrays.asList(new ImageDetail(first.getPath()), new ImageDetail(second.getPath())));
		PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class,
				new Intent(app, PreviewImageActivity.class).putExtra("poisition", 0)
						.putExtra("from", 0).putExtra("list", list)).setup().get();
		assertEquals("确定(2)", text(preview, R.id.sure));
		// Unchecking position 0 leaves only the second picture in the preview's result.
		preview.<CheckBox>findViewById(R.id.checkbox).setChecked(false);
		preview.findViewById(R.id.sure).performClick();
		assertEquals(Arrays.asList(second.getPath()),
				shadowOf(preview).getResultIntent().getStringArrayListExtra("select_result"));

		MultiImageSelectorActivity camera = selector();
		GridView cameraGrid = camera.findViewById(R.id.grid);
		// Item 0 of a fresh selector is the camera cell, which starts a capture for a result.
		cameraGrid.performItemClick(cameraGrid.getChildAt(0), 0, 0);
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes one byte to the capture's output path so the file exists when the result
		// comes back.
		Files.write(new File(output.getPath()).toPath(), new byte[] { 1 });
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(output.getPath()),
				shadowOf(camera).getResultIntent().getStringArrayListExtra("select_result"));
	}

	private BeeMainActivity settings() {
		BeeMainActivity main = AppDriver.login(server, ACC, "爱心");
		main.findViewById(R.id.tab_setting).performClick();
		// The settings tab's views are awaited, so callers can click info_layout right after.
		AppDriver.waitUntil("the settings tab", () -> main.findViewById(R.id.info_layout) != null);
		return main;
	}

	private InfoActivity info() {
		BeeMainActivity main = settings();
		AppDriver.click(main.findViewById(R.id.info_layout));
		return AppDriver.follow(main, InfoActivity.class);
	}

	/** The picture selector as the topic editor opens it, here with room for two pictures. */
	private MultiImageSelectorActivity selector() {
		Intent intent = new Intent(app, MultiImageSelectorActivity.class)
				.putExtra("show_camera", true).putExtra("max_select_count", 2).putExtra("select_count_mode", 1);
		MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup()
				.get();
		// Idling runs the work posted during setup before callers read the grid.
		shadowOf(Looper.getMainLooper()).idle();
		return selector;
	}

	/** Puts version 2 on the server; the device reads its apk as signed like the installed app. */
	private byte[] release() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The apk bytes are arbitrary; tests only check that the installer receives these same
		// bytes.
		byte[] apk = "PK-dawm-2.0".getBytes();
		server.with(s -> s.release = new State.Release(2, "2.0", "修复了已知问题", apk));
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature("3082") };
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// The installed app and the archive at the download path get the same signature array, so
		// the two compare as signed alike.
		packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = archive.signatures;
		packages.setPackageArchiveInfo(FileUtil.getApkPath() + "dawm.apk", archive);
		return apk;
	}

	private static void assertInstalls(byte[] apk, Intent install) throws Exception {
		// The installer intent must carry the apk MIME type and point at a file holding the
		// released bytes.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** The push stand-in hands the app a chat message. */
	private void chatPush(String text) {
		// A type "0" payload wrapping one chat message from another account to ACC, stamped with
		// the server's current time.
		PushDelivery.payload(app, StubServer.json("type", "0", "msg", StubServer.json(
				"sAcc", "13900000002", "rAcc", ACC, "con", text, "type", "0", "time", State.now(), "name", "小李",
				"avatar", "default.png")).toString());
		// Idling lets the app handle the push before the caller checks notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View popup() {
		// Reads the latest popup the application has shown, so the click that opens it must come
		// just before.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void fill(Activity activity, Object... idsAndTexts) {
		// Takes id and text pairs: fill(form, R.id.name, "王小明", R.id.phoneNum, "13912345678") sets
		// two fields; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private File picture(String name) throws Exception {
		// Files go under the app's external files directory, with any folders in the name created
		// first.
		File file = new File(app.getExternalFilesDir(null), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Each picture is a real 400×300 PNG, so the app can decode it.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers the provider under MediaStore.AUTHORITY only for the first picture of a test;
		// start() empties the list so that happens once per test.
		if (Media.files.isEmpty()) {
			Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		}
		Media.files.add(file);
		return file;
	}

	/** The device's media store: lists the pictures the test put on the device. */
	public static final class Media extends AppDriver.ReadOnlyProvider {
		/**
		 * Shared by every instance and by picture(), in insertion order.
		 */
		static final List<File> files = new ArrayList<File>();

		/**
		 * Ignores the URI, selection, arguments and order; every call returns one row per file, in
		 * list order.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File file : files) {
				MatrixCursor.RowBuilder row = cursor.newRow();
				for (String column : projection) {
					// DATA gives the path, DISPLAY_NAME the file name, and every other requested
					// column the file's last-modified time.
					row.add(column.equals(MediaStore.Images.Media.DATA) ? file.getPath()
							: column.equals(MediaStore.Images.Media.DISPLAY_NAME) ? file.getName() : file.lastModified());
				}
			}
			return cursor;
		}





	}
}
