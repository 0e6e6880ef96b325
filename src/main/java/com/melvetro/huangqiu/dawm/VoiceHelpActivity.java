/*
 * Records a voice clip, then uploads it with the account and current location as a help request
 * and shows who it reached. MP3Recorder is bound to the help button; when a recording finishes,
 * its path is kept in recordPath, a preview popup opens, and the help button is swapped for the
 * send button. Send builds the upload from recordPath and the login user, and its callback
 * restores the help button. A "0" response may broadcast a data string and fills the name cloud.
 * The recorder callback, popup and send handler share recordPath, recordFileName and voicePopup.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.util.UploadTask;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.widget.KeywordsFlow;
import com.melvetro.huangqiu.widget.VoicePopupWindow;
import com.melvetro.huangqiu.widget.VoicePopupWindow.VoiceListener;
import com.garrivan.mp3.MP3Recorder;
import com.garrivan.mp3.MP3Recorder.MP3Listener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceHelpActivity extends BaseActivity {

	private TextView titleText = null;

	private RelativeLayout titleLeftButton = null;

	ImageButton helpButton = null;

	/**
	 * Created in onCreate with helpButton, so the button must be looked up before the recorder is
	 * built.
	 */
	private MP3Recorder recorder = null;

	String recordFileName = null;

	private View mainLayout = null;

	VoicePopupWindow voicePopup = null;

	Button sendButton = null;

	private String recordPath = null;

	KeywordsFlow nameFlow = null;

	TextView tipText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_help_layout);

		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("语音求助");

		titleLeftButton = (RelativeLayout) this
				.findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastDoubleClick()) {
					UserModel user = ChatDao.getLoginUser();
					// With no logged-in user the tap does nothing and shows no message.
					if (user == null) {
						return;
					}

					// The file is checked again here because the popup's delete action may have
					// removed it after recording.
					File recordFile = new File(recordPath);
					if (!recordFile.exists()) {
						showToast(VoiceHelpActivity.this, "读取文件失败");
						return;
					}

					List<String> attachPaths = new ArrayList<String>();
					attachPaths.add(recordFile.getAbsolutePath());
					JSONObject object = new JSONObject();
					try {
						object.put("acc", user.getAccount());
						
						// City, district and coordinates are read from the application singleton
						// at send time, not when recording finished.
						object.put("city", DawmApplication.getInstance().getCity());
						object.put("district", DawmApplication.getInstance().getDistrict());
						object.put("la", DawmApplication.getInstance().getLatitude());
						object.put("lo", DawmApplication.getInstance().getLongitude());
						
						UploadTask task = new UploadTask(VoiceHelpActivity.this,
								"http://203.0.113.10/DawmBaseServer/client/voiceHelp.do", object, attachPaths);
						task.setCallback(new UploadTask.UploadCallback() {

							@Override
							public void onSuccess(JSONObject response) {
								try {
									// Closes the preview popup if it is still up and drops the
									// reference, so a later recording starts with a fresh popup.
									if (voicePopup != null
											&& voicePopup.isShowing()) {
										voicePopup.dismiss();
										voicePopup = null;
									}

									sendButton.setVisibility(View.GONE);
									helpButton.setVisibility(View.VISIBLE);

									String status = response.getString("res");
									if ("0".equals(status)) {

										boolean hasData = response.has("data");
										// When "data" is present, its raw string is broadcast
										// under tag 1146 on that action, for any receiver
										// listening on it.
										if (hasData) {
											String data = response
													.getString("data");
											Intent intent = new Intent();
											intent.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
											intent.putExtra("TAG", 1146);
											intent.putExtra("data", data);
											sendBroadcast(intent);
										}

										JSONArray helpList = response
												.getJSONArray("names");
										// A "0" response must carry a "names" array; without one
										// getJSONArray throws, and the catch below only logs it.
										int num = helpList.length();
										if (num > 0) {
											List<String> nameList = new ArrayList<String>();
											for (int i = 0; i < num; i++) {
												nameList.add(helpList
														.getString(i));
											}

											nameFlow.setVisibility(View.VISIBLE);

											// Old names are cleared before feeding new ones, so
											// the cloud shows only this response's names.
											nameFlow.rubKeywords();
											// fillKeywords picks at random with nextInt(size); it
											// is only reached when num is above zero, so the list
											// is never empty. For example, three names still yield
											// ten picks.
											fillKeywords(nameFlow, nameList);
											nameFlow.go2Show(2);
											tipText.setText("已经向" + num
													+ "人发起求助");
										} else {
											// With no names, "data" decides the message: the
											// request was posted to the list, or nobody nearby can
											// help.
											if (hasData) {
												showToast(
														VoiceHelpActivity.this,
														"已经帮您发布到求助列表，请耐心等待...");
											} else {
												showToast(
														VoiceHelpActivity.this,
														"很抱歉，附近没有可以帮助你的人");
											}
										}

									} else {
										showToast(VoiceHelpActivity.this,
												"请求失败，请稍后重试");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure() {
								showToast(VoiceHelpActivity.this,
										"网络连接异常，请稍后重试");
							}
						});

						// Runs the upload with an empty array as the task's arguments; everything
						// it needs was given to the constructor.
						task.execute(new HttpResponse[0]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		helpButton = (ImageButton) findViewById(R.id.help);
		recorder = new MP3Recorder(this, helpButton);
		recorder.setOnMP3Listener(new MP3Listener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onPause() {

			}

			@Override
			public void onLongRecord() {

			}

			@Override
			public void onFinish(String file) {
				recordFileName = file;
				// The recorder reports only a file name, so the full path is rebuilt from the
				// recorder's directory before it is stored in recordPath.
				File recordFile = new File(recorder.getFilePath(),
						recordFileName);
				if (!recordFile.exists()) {
					showToast(VoiceHelpActivity.this, "读取文件失败");
					return;
				}
				recordPath = recordFile.getAbsolutePath();
				voicePopup = new VoicePopupWindow(VoiceHelpActivity.this,
						recordFileName);

				voicePopup.setOnVoiceListener(new VoiceListener() {

					@Override
					public void onClicked(boolean isClicked) {
						// The delete action builds its path from FileUtil's voice directory, not
						// recorder.getFilePath(), and clears only recordFileName; recordPath keeps
						// its value.
						String path = FileUtil.getVoicePath() + recordFileName;
						File recordFile = new File(path);
						if (recordFile.exists()) {
							recordFile.delete();
						}
						recordFileName = "";
					}

					@Override
					public void onCancelClicked() {
						sendButton.setVisibility(View.GONE);
						helpButton.setVisibility(View.VISIBLE);
					}
				});

				voicePopup.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);

				// From here until a cancel or a finished upload, the send button replaces the help
				// button.
				sendButton.setVisibility(View.VISIBLE);
				helpButton.setVisibility(View.GONE);
			}

			@Override
			public void onError(String error) {

			}

			@Override
			public void onShortRecord() {

			}
		});

		// Looked up after the recorder is set up; the recorder callbacks that use mainLayout and
		// the name views run only after a recording ends, when these are already assigned.
		mainLayout = findViewById(R.id.main);
		nameFlow = (KeywordsFlow) findViewById(R.id.names);
		nameFlow.setDuration(800l);
		tipText = (TextView) findViewById(R.id.tipId);
	}

	@Override
	protected void onDestroy() {
		requestQueue.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen. Every key, Back included, returns false without calling the
		// superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return false;
	}
	
	// Feeds ten randomly picked names into the flow; names may repeat.
	private static void fillKeywords(KeywordsFlow keywordsFlow,
			List<String> keywords) {
		Random r = new Random();
		int total = 10;
		for (int i = 0; i < total; i++) {
			int ran = r.nextInt(keywords.size());
			keywordsFlow.feedKeyword(keywords.get(ran));
		}
	}
}
