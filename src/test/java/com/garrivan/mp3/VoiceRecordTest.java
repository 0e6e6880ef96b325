/*
 * Drives the real screen with fake audio. The AudioRecord source makes a tone, two touch events
 * hold the voice button for 1.5 s, and the media player shadow measures each file it is given with
 * mp3DurationMs. That parser rejects anything not framed as MP3 end to end, so a STARTED player
 * with a duration near the hold means a valid recording of the right length.
 */
package com.garrivan.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvetro.huangqiu.dawm.AppDriver;
import com.melvetro.huangqiu.dawm.EditHelpTopicActivity;
import com.melvetro.huangqiu.dawm.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Publishing a help request: holding the voice button records the microphone (Robolectric's
 * AudioRecord fed a 440 Hz tone at the device's pace) into an MP3 file, which the voice bubble then
 * plays. The media player accepts only a file that is MP3 frames from start to end.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {

	private static final int RATE = 8000;

	@Test
	public void heldVoiceButtonRecordsAnMp3ThatTheBubblePlays() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample = 0;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size / 2; i++, sample++) {
					// The amplitude of 8000 stays well inside the short range, and sample carries
					// on across calls, so the wave runs on between buffers without a break.
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE));
					buffer[offset + 2 * i] = (byte) value;
					buffer[offset + 2 * i + 1] = (byte) (value >> 8);
				}
				try {
					// Sleeping for the samples' playing time keeps the device's pace: 1600 bytes
					// are 800 samples, which take 100 ms at 8000 Hz.
					Thread.sleep(size / 2 * 1000L / RATE);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return size;
			}
		});
		EditHelpTopicActivity activity = Robolectric.buildActivity(EditHelpTopicActivity.class).setup().get();
		final File voiceDir = new File(MP3FileUtil.getVoicePath(activity));
		// An array lets the lambda hand the parsed duration to the assertion; it stays -1 if no
		// file from the voice folder reaches the player.
		final long[] durationMs = { -1 };
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (File file : voiceDir.listFiles()) {
				if (source.equals(DataSource.toDataSource(file.getAbsolutePath()))) {
					durationMs[0] = mp3DurationMs(file);
					return durationMs[0] < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) durationMs[0], 0);
				}
			}
			return null;
		});

		View voice = activity.findViewById(R.id.voice);
		long down = SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(1500);
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 10, 10, 0));

		PlayBubble bubble = activity.findViewById(R.id.voicePlayBubble);
		AppDriver.waitUntil("the recorded voice", () -> bubble.getVisibility() == View.VISIBLE);
		bubble.performClick();
		AppDriver.waitUntil("playing", bubble::isPlaying);

		assertTrue("about the time the button was held: " + durationMs[0], durationMs[0] >= 1000 && durationMs[0] < 3000);
		MediaPlayer player = ReflectionHelpers.getField(bubble, "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(player).getState());
	}

	/** Walks the MPEG audio layer III frame headers; -1 unless the file is such frames end to end. */
	private static long mp3DurationMs(File file) {
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			int[] bitrates1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
			int[] bitrates2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
			int[] rates = { 44100, 48000, 32000 };
			long samples = 0;
			int rate = 0;
			int at = 0;
			while (at + 4 <= data.length) {
				int header = ((data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16) | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
				int version = (header >> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
				int bitrateIndex = (header >> 12) & 15;
				int rateIndex = (header >> 10) & 3;
				// Needs the 11 sync bits, layer III, a version other than the reserved one, a
				// bitrate index other than free or bad, and a rate index other than reserved.
				if ((header >>> 21) != 0x7ff || ((header >> 17) & 3) != 1 || version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
					return -1;
				}
				// MPEG-2 halves the rates and MPEG-2.5 quarters them; rate index 2 under MPEG-2.5
				// gives 32000 / 4 = 8000 Hz.
				rate = rates[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
				int bitrate = (version == 3 ? bitrates1 : bitrates2)[bitrateIndex] * 1000;
				int perFrame = version == 3 ? 1152 : 576;
				// For example, MPEG-2 at 32 kbps and 16000 Hz gives 576 / 8 * 32000 / 16000 = 144
				// bytes, plus 1 when the padding bit is set.
				at += perFrame / 8 * bitrate / rate + ((header >> 9) & 1);
				samples += perFrame;
			}
			// The file must end exactly on a frame boundary; for example, 26 frames of 576 samples
			// at 8000 Hz give 1872 ms.
			return at == data.length && samples > 0 ? samples * 1000 / rate : -1;
		} catch (Exception e) {
			return -1;
		}
	}
}
