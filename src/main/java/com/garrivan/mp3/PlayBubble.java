package com.garrivan.mp3;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.toolbox.FileDownloader;
import com.melvetro.network.netroid.image.cache.Netroid;

import java.io.File;

/**
 * Voice bubble: a tap plays the named voice file with MediaPlayer, a second tap stops it. The file
 * is looked up in MP3FileUtil.getVoicePath; a file that is not there yet is first downloaded from
 * the sound folder of the resource server, as DownLoadVoiceService does for chat voices. The icon
 * shows whether it is playing.
 */
public class PlayBubble extends LinearLayout {

	private static final String SOUND_URL = "http://www.app.example/ResourceServer/sound/";

	private String voiceDir;
	private ImageView playView;
	private MediaPlayer mediaPlayer = null;
	private BubbleListener listener;
	private String name = null;
	private boolean prepared = false;
	private boolean preparing = false;
	private boolean playWhenPrepared = false;

	public interface BubbleListener {
		void playStart(PlayBubble bubble);

		void playStoped(PlayBubble bubble);

		void playCompletion(PlayBubble bubble);

		void playFail(PlayBubble bubble);
	}

	public PlayBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		voiceDir = MP3FileUtil.getVoicePath(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		playView = new ImageView(context);
		playView.setImageResource(R.drawable.voice_play);
		addView(playView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startStopPlay();
			}
		});
	}

	public void setBubbleListener(BubbleListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the voice file called name. The id (the row or -1 for a topic) only tells bubbles
	 * apart for the caller and is not needed here. A file already on disk is prepared at once; the
	 * same name again (a list binding its row anew) keeps the bubble as it is.
	 */
	public void setName(String name, int id) {
		if (name == null || name.equals(this.name)) {
			return;
		}
		stopPlay();
		this.name = name;
		releasePlayer();
		File file = new File(voiceDir, name);
		if (file.exists()) {
			prepare(file);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Stops playing without telling the listener; a pending play after download is called off.
	 */
	public void stopPlay() {
		playWhenPrepared = false;
		if (isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
			showStopped();
		}
	}

	private void startStopPlay() {
		if (isPlaying()) {
			stopPlay();
			if (listener != null) {
				listener.playStoped(this);
			}
			return;
		}
		// The listener stops the bubble that played before, which may be this one.
		if (listener != null) {
			listener.playStart(this);
		}
		if (name == null) {
			return;
		}
		if (prepared) {
			play();
			return;
		}
		playWhenPrepared = true;
		if (!preparing) {
			File file = new File(voiceDir, name);
			if (file.exists()) {
				prepare(file);
			} else {
				download(name, file);
			}
		}
	}

	private void prepare(File file) {
		preparing = true;
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					preparing = false;
					prepared = true;
					if (playWhenPrepared) {
						play();
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					showStopped();
					if (listener != null) {
						listener.playCompletion(PlayBubble.this);
					}
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					fail();
					// handled: no completion follows
					return true;
				}
			});
		}
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	private void play() {
		playWhenPrepared = false;
		try {
			mediaPlayer.start();
			playView.setImageResource(R.drawable.voice_pauser);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void fail() {
		preparing = false;
		prepared = false;
		playWhenPrepared = false;
		showStopped();
		if (listener != null) {
			listener.playFail(this);
		}
	}

	private void showStopped() {
		playView.setImageResource(R.drawable.voice_play);
	}

	/**
	 * Fetches the file with netroid's file downloader, as DownLoadVoiceService does, then prepares
	 * it. A later setName makes the result stale and it is dropped.
	 */
	private void download(final String fileName, final File file) {
		preparing = true;
		final RequestQueue queue = Netroid.newRequestQueue(getContext(), null);
		new FileDownloader(queue).add(file.getPath(), SOUND_URL + fileName, new Listener<Void>() {

			@Override
			public void onSuccess(Void response) {
				if (fileName.equals(name)) {
					prepare(file);
				}
			}

			@Override
			public void onError(NetroidError error) {
				if (fileName.equals(name)) {
					fail();
				}
			}

			@Override
			public void onFinish() {
				queue.stop();
			}
		});
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		preparing = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlay();
		releasePlayer();
		super.onDetachedFromWindow();
	}
}
