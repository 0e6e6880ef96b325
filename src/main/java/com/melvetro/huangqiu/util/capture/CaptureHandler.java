/*
 * Scanning runs on two threads linked by messages: this handler on the looper of the thread that
 * builds it, and a private decode thread with its own looper. restartPreviewAndDecode requests a
 * frame only from SUCCESS, so a restart_preview that arrives while a frame is pending does
 * nothing. Frame requests are one-shot, so a new one follows only a failed decode or a restart.
 * CameraManager.init and openDriver must run before construction: without init, get() is null, and
 * without openDriver the camera calls do nothing.
 */
package com.melvetro.huangqiu.util.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvetro.huangqiu.dawm.CaptureActivity;
import com.melvetro.huangqiu.dawm.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The scan loop on the main thread: asks the camera for a frame, lets the decode thread read it,
 * and either asks for the next frame or hands the Result to CaptureActivity.handleDecode. The
 * activity restarts the loop with R.id.restart_preview.
 */
public final class CaptureHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	/**
	 * decodeFormats null reads every format zxing knows; characterSet null lets zxing guess.
	 */
	public CaptureHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(decodeFormats, characterSet);
		decodeThread.start();
		// Starts at SUCCESS only so that the restartPreviewAndDecode call below passes its guard
		// and asks for the first frame.
		state = State.SUCCESS;
		// Preview must be running first, because requestPreviewFrame ignores requests while the
		// camera is not previewing.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == DECODE_SUCCEEDED) {
			state = State.SUCCESS;
			// Setting SUCCESS before this call lets the activity's later restart_preview resume
			// scanning.
			activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable("barcode_bitmap"));
		} else if (message.what == DECODE_FAILED) {
			// next frame
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
		}
	}

	public void quit() {
		state = State.DONE;
		// Stopping the preview also clears the one-shot callback, so no further frame reaches the
		// decode thread before its looper quits.
		CameraManager.get().stopPreview();
		decodeThread.getHandler().getLooper().quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// leave it
		}
		// Drops results already queued, so after quit they neither reach handleDecode nor request
		// a next frame.
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			activity.drawViewfinder();
		}
	}

	/**
	 * Reads frames off the main thread with zxing's MultiFormatReader.
	 */
	private final class DecodeThread extends Thread {

		private final MultiFormatReader reader = new MultiFormatReader();
		/**
		 * start returns before run has built the handler, so getHandler blocks on this latch.
		 * Without it, the constructor's first frame request could read null.
		 */
		private final CountDownLatch handlerReady = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Vector<BarcodeFormat> decodeFormats, String characterSet) {
			super("CaptureDecode");
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// An empty vector is treated like null: no POSSIBLE_FORMATS hint is set, so every
			// format stays possible.
			if (decodeFormats != null && !decodeFormats.isEmpty()) {
				hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			}
			if (characterSet != null) {
				hints.put(DecodeHintType.CHARACTER_SET, characterSet);
			}
			reader.setHints(hints);
		}

		Handler getHandler() {
			try {
				handlerReady.await();
			} catch (InterruptedException e) {
				// the handler is set before the latch opens
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler() {

				@Override
				public void handleMessage(Message message) {
					if (message.what == DECODE) {
						decode((byte[]) message.obj, message.arg1, message.arg2);
					}
				}
			};
			// Counted down only after handler is assigned; the latch also makes that write visible
			// to threads returning from await.
			handlerReady.countDown();
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
			Result result = null;
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// no code in this frame
			} finally {
				reader.reset();
			}
			if (result == null) {
				Message.obtain(CaptureHandler.this, DECODE_FAILED).sendToTarget();
				return;
			}
			Message message = Message.obtain(CaptureHandler.this, DECODE_SUCCEEDED, result);
			// The thumbnail is a grayscale image at half the frame's width and height (640x480
			// gives 320x240), and its width doubles as the row stride.
			int[] pixels = source.renderThumbnail();
			int thumbnailWidth = source.getThumbnailWidth();
			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, thumbnailWidth, thumbnailWidth, source.getThumbnailHeight(),
					Bitmap.Config.ARGB_8888);
			// This key must match the one handleMessage reads for DECODE_SUCCEEDED.
			message.getData().putParcelable("barcode_bitmap", bitmap);
			message.sendToTarget();
		}
	}
}
