package com.melvetro.huangqiu.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.CaptureActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.util.capture.CameraManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scanning: a QR code made by zxing, drawn into a bitmap and shown to Robolectric's camera as a
 * preview frame, is decoded by the capture loop and CaptureActivity returns its code.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScanTest {

	@Test
	public void qrCodeInThePreviewIsReadAndReturned() throws Exception {
		// the scan beep
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, new Intent().putExtra("from", 2)).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		int side = Math.min(size.width, size.height) - 40;
		BitMatrix code = new QRCodeWriter().encode("http://www.app.example/download/app.apk?code=ABC123", BarcodeFormat.QR_CODE, side, side);
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					picture.setPixel(20 + x, 20 + y, Color.BLACK);
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21(picture));

		AppDriver.waitUntil("the scan result", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("ABC123", shadowOf(activity).getResultIntent().getStringExtra("data"));
	}

	/** The camera's preview format: a luminance plane, then interleaved chroma (grey here). */
	private static byte[] nv21(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = picture.getPixel(x, y);
				frame[y * width + x] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
			}
		}
		return frame;
	}
}
