/*
 * A horizontal layout that plays one local voice recording and shows a single play/pause image
 * button. setName builds the file path from the shared voice directory plus the name, then
 * prepares the MediaPlayer on a background thread. The prepared callback marks the bubble ready
 * and then either starts playback or shows the play icon. Clicks toggle between start and
 * pause-and-rewind. Player callbacks post icon-state messages to a Handler created in the
 * constructor, and report start, stop, completion and failure to an optional VoiceBubbleListener.
 */
package com.melvetro.huangqiu.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.garrivan.mp3.MP3FileUtil;

import java.io.File;

/**
 * 语音播放控件
 */
public class VoicePlayBubble extends LinearLayout {

	/**
	 * Static, so every instance shares it, and each constructor overwrites it. Paths are built as
	 * FILE_PATH + name, so "/v/" with "a.mp3" gives "/v/a.mp3"; a directory string with no
	 * trailing separator would instead give "/va.mp3".
	 */
	private static String FILE_PATH = "";
	
	/**
	 * Message codes for BubbleHandler; PREPARE_VIEW is accepted but changes nothing.
	 */
	private static final int PREPARE_VIEW = 110;
	private static final int START_VIEW = 111;
	private static final int STOP_VIEW = 112;
	private static final int ERROR_VIEW = 113;
	
	private Context mContext;
	private ViewGroup main;
	private ImageView mPlayImageView = null;
	private MediaPlayer mMediaPlayer;
	private VoiceBubbleListener mBubbleListener;
	private String name = null;
	/**
	 * When true, onPrepared starts playback right away; stopPlay clears it when nothing is
	 * playing.
	 */
	private boolean playAfterDownload;
	
	private Handler mHandler;
	private int mId;
	/**
	 * Set only in onPrepared. It lets startStopPlay call start() and lets onCompletion tell a
	 * normal end from an error.
	 */
	private boolean mIsprepared;
	
	/**
	 * Used when the view is inflated from XML, as VoicePopupWindow does. It takes the directory
	 * from MP3FileUtil, while the other constructor uses FileUtil.
	 */
	public VoicePlayBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		FILE_PATH = MP3FileUtil.getVoicePath(context);
		File file = new File(FILE_PATH);
		if(!file.exists()){
			file.mkdirs();
		}
		initViews();
	}
	
	public VoicePlayBubble(Context context) {
		super(context);
		mContext = context;
		FILE_PATH = FileUtil.getVoicePath();
		File file = new File(FILE_PATH);
		if(!file.exists()){
			file.mkdirs();
		}
		initViews();
	}
	private void initViews(){
		// The context must be an Activity or this cast throws. The layout is inflated without a
		// parent and attached by addView at the end of this method.
		main = (ViewGroup) ((Activity) mContext).getLayoutInflater().inflate(R.layout.voice_play_bubble_layout, null);
		mPlayImageView = (ImageView) main.findViewById(R.id.play);
		mPlayImageView.setEnabled(true);
		mHandler = new BubbleHandler();
		// One player per bubble, reused for every file through reset() in doPrepare.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startStopPlay();
			}
		});
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				//播放完毕
				if(mIsprepared){
					mHandler.sendEmptyMessage(STOP_VIEW);
					if(mBubbleListener != null){
						mBubbleListener.playCompletion(VoicePlayBubble.this);
					}
				}else{
					//播放时出错
					mHandler.sendEmptyMessage(ERROR_VIEW);
					if(mBubbleListener != null){
						mBubbleListener.playFail(VoicePlayBubble.this);
					}
				}
			}
		});
		mMediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mHandler.sendEmptyMessage(ERROR_VIEW);
				if(mBubbleListener != null){
					mBubbleListener.playFail(VoicePlayBubble.this);
				}
				// False marks the error as unhandled, which makes the player go on to call
				// onCompletion.
				return false;
			}
		});
		mMediaPlayer.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mIsprepared = true;
				if(playAfterDownload){
					startStopPlay();
				}else{
					mHandler.sendEmptyMessage(STOP_VIEW);
				}
			}
		});
		this.addView(main);
	}
	
	/**
	 * Stopping here does not call playStoped, unlike a click. When nothing is playing, clearing
	 * the flag keeps a pending prepare from auto-starting.
	 */
	public void stopPlay(){
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			doStop();
		}else{
			playAfterDownload = false;
		}
	}
	
	public boolean isPlaying(){
		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
			return true;
		return false;
	}
	
	/**
	 * Overrides View.getId, so callers get the id given to setName (0 until set), not the view's
	 * resource id.
	 */
	public int getId(){
		return mId;
	}
	
	public interface VoiceBubbleListener{
		void playStart(VoicePlayBubble bubble);
		void playStoped(VoicePlayBubble bubble);
		void playCompletion(VoicePlayBubble bubble);
		void playFail(VoicePlayBubble bubble);
	}
	
	public void setBubbleListener(VoiceBubbleListener listener){
		mBubbleListener = listener;
	}
	
	@SuppressLint("HandlerLeak") 
	private class BubbleHandler extends Handler{
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case PREPARE_VIEW:
				break;
			case START_VIEW:
				setPlayingView();
				break;
			case STOP_VIEW:
				setStopView();
				break;
			case ERROR_VIEW:
				setErrorView();
				break;
			}
		}
	}
	
	/**
	 * Resets the player and prepares it synchronously; success fires onPrepared. On any exception
	 * it posts ERROR_VIEW, calls playFail and returns false.
	 */
	private boolean doPrepare(File file){
		boolean ret = false;
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(file.getAbsolutePath());
			mMediaPlayer.prepare();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(ERROR_VIEW);
			if(mBubbleListener != null){
				mBubbleListener.playFail(VoicePlayBubble.this);
			}
		}
		return ret;
	}
	
	/**
	 * If the player is not yet prepared, a click still reports playStart but starts nothing.
	 */
	private void startStopPlay(){
		if(mMediaPlayer.isPlaying()){
			doStop();
			if(mBubbleListener != null){
				mBubbleListener.playStoped(VoicePlayBubble.this);
			}
		}else{
			if(mBubbleListener != null){
				mBubbleListener.playStart(VoicePlayBubble.this);
			}
			if(mIsprepared){
				doPlay();
			}
		}
	}
	
	/**
	 * START_VIEW is queued before start(), so if start throws, the later ERROR_VIEW reverts the
	 * icon in queue order.
	 */
	private void doPlay(){
		mHandler.sendEmptyMessage(START_VIEW);
		try {
			mMediaPlayer.start();
			Log.v("", "start media player");
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(ERROR_VIEW);
			if(mBubbleListener != null){
				mBubbleListener.playFail(VoicePlayBubble.this);
			}
		}
	}
	
	/**
	 * Pause plus seekTo(0) acts as a stop but keeps the player prepared, so the next start plays
	 * from the beginning without preparing again.
	 */
	private void doStop(){
		mHandler.sendEmptyMessage(STOP_VIEW);
		mMediaPlayer.pause();
		mMediaPlayer.seekTo(0);
		Log.v("", "stop media player");
	}
	
	private void setPlayingView(){
		mPlayImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.voice_pauser));
		mPlayImageView.setEnabled(true);
	}
	
	private void setStopView(){
		mPlayImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.voice_play));
		mPlayImageView.setEnabled(true);
	}
	
	private void setErrorView(){
		mPlayImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.voice_play));
		mPlayImageView.setEnabled(true);
	}
	
	/**
	 * Prepares on the caller's thread, unlike setName. It does nothing if the file is absent.
	 */
	public void downLoadPrepareFile(){
		File soundFile = new File(FILE_PATH + name);
		if(soundFile.exists()){
			doPrepare(soundFile);
		}
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * prepare() does file I/O, so it runs on a new thread here. If the file does not exist, the
	 * bubble stays unprepared and no callback fires.
	 */
	public void setName(String _name, int id) {
		name = _name;
		mId = id;
		final File soundFile = new File(FILE_PATH + name); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (soundFile.exists()) {
					doPrepare(soundFile);
				}
			}
		}).start();
		
	}
}
