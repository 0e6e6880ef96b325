package com.garrivan.mp3;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Press-to-talk recorder. While the given view is pressed it records the microphone with
 * AudioRecord and encodes it to MP3 (LAME, via jump3r) into a new file in
 * MP3FileUtil.getVoicePath. Releasing the view ends the recording and tells the MP3Listener on the
 * main thread.
 */
public class MP3Recorder {

	private static final int SAMPLE_RATE = 8000;
	/** kbit/s of the MP3 stream; plenty for 8 kHz mono speech */
	private static final int BIT_RATE = 32;
	/** Recordings shorter than one second are dropped as onShortRecord */
	private static final long MIN_SAMPLES = SAMPLE_RATE;
	/** Recordings stop by themselves after sixty seconds, as onLongRecord */
	private static final long MAX_SAMPLES = SAMPLE_RATE * 60L;

	private final String filePath;
	private final Handler handler = new Handler();
	private MP3Listener listener;
	private volatile boolean recording = false;
	/** set when the finger slides off the view: the recording is thrown away */
	private volatile boolean discard = false;
	private Thread recordThread = null;

	public interface MP3Listener {
		void onStart();

		/** Released before one second: nothing was kept. */
		void onShortRecord();

		/** The finger slid off the view: the recording was thrown away. */
		void onPause();

		/** The maximum length was reached and the recording stopped by itself. */
		void onLongRecord();

		/** fileName is the MP3's name inside getFilePath(). */
		void onFinish(String fileName);

		void onError(String tip);
	}

	public MP3Recorder(Context context, View speakView) {
		filePath = MP3FileUtil.getVoicePath(context);
		speakView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					start();
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
						stop(true);
					}
					break;
				case MotionEvent.ACTION_UP:
					stop(false);
					break;
				case MotionEvent.ACTION_CANCEL:
					stop(true);
					break;
				}
				return true;
			}
		});
	}

	public void setOnMP3Listener(MP3Listener listener) {
		this.listener = listener;
	}

	/**
	 * The folder the recordings are written to, ending in "/".
	 */
	public String getFilePath() {
		return filePath;
	}

	private void start() {
		if (recording || (recordThread != null && recordThread.isAlive())) {
			return;
		}
		recording = true;
		discard = false;
		recordThread = new Thread(new RecordTask(System.currentTimeMillis() + ".mp3"), "MP3Recorder");
		recordThread.start();
	}

	private void stop(boolean discard) {
		if (recording) {
			this.discard = discard;
			recording = false;
		}
	}

	private final class RecordTask implements Runnable {

		private final String fileName;

		RecordTask(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public void run() {
			File file = new File(filePath, fileName);
			int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// 100 ms of 16-bit samples per read
			byte[] pcm = new byte[SAMPLE_RATE / 10 * 2];
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, pcm.length * 2));
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				recording = false;
				post(Result.ERROR);
				return;
			}
			LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false), BIT_RATE,
					LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			long samples = 0;
			boolean tooLong = false;
			Result result;
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				audioRecord.startRecording();
				post(Result.START);
				while (recording) {
					int read = audioRecord.read(pcm, 0, pcm.length);
					if (read < 0) {
						throw new IOException("AudioRecord.read returned " + read);
					}
					out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
					samples += read / 2;
					if (samples >= MAX_SAMPLES) {
						tooLong = true;
						recording = false;
					}
				}
				out.write(mp3, 0, encoder.encodeFinish(mp3));
				if (discard) {
					result = Result.DISCARDED;
				} else if (samples < MIN_SAMPLES) {
					result = Result.SHORT;
				} else {
					result = tooLong ? Result.LONG : Result.FINISHED;
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = Result.ERROR;
			} finally {
				recording = false;
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					audioRecord.stop();
				}
				audioRecord.release();
				encoder.close();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (result != Result.FINISHED && result != Result.LONG) {
				file.delete();
			}
			post(result);
		}

		private void post(final Result result) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (listener == null) {
						return;
					}
					switch (result) {
					case START:
						listener.onStart();
						break;
					case SHORT:
						listener.onShortRecord();
						break;
					case DISCARDED:
						listener.onPause();
						break;
					case LONG:
						listener.onLongRecord();
						listener.onFinish(fileName);
						break;
					case FINISHED:
						listener.onFinish(fileName);
						break;
					case ERROR:
						listener.onError("录音失败，请检查麦克风权限");
						break;
					}
				}
			});
		}
	}

	private enum Result {
		START, SHORT, DISCARDED, LONG, FINISHED, ERROR
	}
}
