/*
 * Scans QR codes through the camera and returns the decoded payload to the caller. The camera
 * opens only once the preview surface exists: straight away in onResume if the surface survived,
 * otherwise in surfaceCreated. After it opens, a CaptureHandler is created and delivers results to
 * handleDecode. That method beeps, vibrates and checks the download-URL prefix, then builds a
 * result according to the "from" extra. onPause quits the handler and closes the camera; onDestroy
 * stops the inactivity timer and releases the beep player.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.util.AccountCodec;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.util.capture.CameraManager;
import com.melvetro.huangqiu.util.capture.CaptureHandler;
import com.melvetro.huangqiu.util.capture.InactivityTimer;
import com.melvetro.huangqiu.util.capture.ViewfinderView;
import com.melvetro.huangqiu.widget.OneButtonDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

/**
 * 扫二维码的Activity
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private CaptureHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True from surfaceCreated until surfaceDestroyed; tells onResume whether it can open the
	 * camera now or must wait for the callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private DisplayMetrics displayMetrics;
	/**
	 * Truncated to an int, so a density of 2.75 becomes 2.
	 */
	private int density;
	private RelativeLayout leftButton = null;
	private TextView title = null;
	/**
	 * The "from" extra: 0 returns a decoded account, 1 and 2 return the raw payload, and any other
	 * value returns nothing on a match.
	 */
	private int fromSource = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_twocode_layout);
		Intent intent = getIntent();
		fromSource = intent.getIntExtra("from", 0);
		title = (TextView) findViewById(R.id.title);
		title.setText("扫一扫");
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		displayMetrics = this.getResources().getDisplayMetrics();
		density = (int) displayMetrics.density;
		// Must run before the CameraManager.get() calls in initCamera and onPause.
		CameraManager.init(this.getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// The callback fires surfaceCreated once the surface is ready, and that opens the
			// camera.
			surfaceHolder.addCallback(this);
			// Older Android versions need push-buffer surfaces for camera preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep plays only in normal ringer mode; silent and vibrate modes disable it.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// The player is built once and reused across resumes until onDestroy releases it.
		if (playBeep && mediaPlayer == null) {
			// Volume keys then adjust the music stream, the same stream the beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.ring);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// Any load failure leaves mediaPlayer null, so handleDecode skips the beep.
				mediaPlayer = null;
			}
		}
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is quit and cleared so the next initCamera builds a fresh one. The camera is
		// closed on every pause.
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Toast.makeText(this, "相机打开失败，请检查相机权限", Toast.LENGTH_SHORT).show();
			return;
		} catch (RuntimeException e) {
			Toast.makeText(this, "相机打开失败，请检查相机权限", Toast.LENGTH_SHORT).show();
			return;
		}
		// This is reached only after the camera opened. If opening fails, handler stays null and
		// no decoding runs.
		if (handler == null) {
			handler = new CaptureHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice for the same surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the next onResume wait for surfaceCreated instead of opening the camera on a dead
		// surface.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result obj, Bitmap barcode) {
		inactivityTimer.onActivity();
		viewfinderView.drawResultBitmap(barcode);
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200);
		}
		String content = obj.getText();
		// Only payloads that start with the download-URL prefix are accepted. Since the prefix
		// sits at the start, replace strips it, so "<prefix>abc" leaves "abc".
		if (content != null && content.startsWith("http://www.app.example/download/app.apk?code=")) {
			content = content.replace("http://www.app.example/download/app.apk?code=", "");
			switch (fromSource) {
			case 0:
				// Returned as "acc" only when ClickUtil.isValid accepts the decoded value;
				// otherwise the error dialog is shown and the activity stays open.
				String account = AccountCodec.decode(content);
				if (!ClickUtil.isValid(account)) {
					showScanError();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("acc", account);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 1:
			case 2:
				// The intent declared under case 0 is in scope for the whole switch block, so it
				// is assigned here rather than declared again.
				intent = new Intent();
				intent.putExtra("data", content);
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
		} else {
			showScanError();
		}
	}
	
	/**
	 * The dialog cannot be dismissed by cancel or outside taps. Its button asks the handler to
	 * restart the preview so scanning resumes, and it does nothing if the handler has been cleared
	 * by onPause.
	 */
	private void showScanError() {
		OneButtonDialog oneButtonDialog = new OneButtonDialog(this,
				R.style.dialog, "提示", "扫描结果无效，请重新扫描",
				112);
		oneButtonDialog.setCancelable(false);
		oneButtonDialog.setCanceledOnTouchOutside(false);
		oneButtonDialog.show();
		oneButtonDialog
				.setOnButtonClickListener(new OneButtonDialog.ButtonClickListener() {

					@Override
					public void onButtonClicked() {
						if (handler != null) {
							handler.sendEmptyMessage(R.id.restart_preview);
						}
					}
				});
	}
	/*
	 * 监听手机键盘的操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 监控/拦截/屏蔽返回键
			// Back reports RESULT_CANCELED like the title button and returns false; other keys get
			// the default handling.
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return back;
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds the beep so the next start plays it from the beginning.
			mediaPlayer.seekTo(0);
		}
	};
}
