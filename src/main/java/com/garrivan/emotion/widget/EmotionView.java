/*
 * Chat input bar made of an EmotionEditText, an emotion panel, a hold-to-speak view, and send,
 * voice and keyboard buttons. A click sets state, and updateState applies that state's view
 * visibilities and shows or hides the soft keyboard. onTextChanged swaps the send and voice
 * buttons as text appears or empties. Emotion taps from EmotionContain insert keys into the edit
 * text, and its delete cell sends a delete key. Sends and finished recordings are reported through
 * EmotionMessageListener.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.melvetro.huangqiu.dawm.R;
import com.garrivan.mp3.MP3Recorder;

import java.util.Timer;
import java.util.TimerTask;

public class EmotionView extends LinearLayout implements TextWatcher,View.OnClickListener{

	
	//输入面板的状态
	private static final int STATE_NONE = 0;
	private static final int STATE_EMOTION = 1;
	private static final int STATE_SPEAK = 2;
	private static final int STATE_KEYBOARD = 3;
	private static final int STATE_TEXT = 4;
	private static final int STATE_SPEAK2 = 5;
	private static final int STATE_HIDE = 6;
	/**
	 * Holds one of the STATE_ constants and is read only by updateState; only handleBackPress sets
	 * STATE_HIDE.
	 */
	private int state;
	
	//view
	private EmotionContain emotionContain = null;
	private EmotionEditText emotionEditText = null;
	private View sendView = null;//发送按钮
	private View keyBoardView = null;//键盘按钮
	private View voiceView = null;//语音按钮
	private View emotionButton = null;//表情输入按钮
	private View speakView = null;//说话Button
	private View keyBoard2View = null;//切换语音键盘Button：keyboard
	
	private MP3Recorder recorder = null;
	private String recordFilePath = null;
	
	//输入为空时是否显示语音按钮而不是发送按钮
	private boolean voiceWhenEmpty = true;
	private EmotionMessageListener listener = null;
	
	public EmotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public EmotionView(Context context) {
		super(context);
		init(context,null);
	}

	public EmotionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context,attrs);
	}

	private void init (Context context,AttributeSet attributeSet){
		if(attributeSet != null){
			// Attributes exist only when the view is inflated from XML; the code-only constructor
			// keeps the default of true.
			TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.EmotionView);
			voiceWhenEmpty = typedArray.getBoolean(R.styleable.EmotionView_voiceWhenEmpty, true);
			typedArray.recycle();//销毁
		}
		LayoutInflater.from(context).inflate(R.layout.emotion_root_layout, this);
		emotionContain = (EmotionContain) findViewById(R.id.emotionContain);
		// This listener is set before emotionEditText is looked up below, which works because the
		// callbacks use it only on later taps.
		emotionContain.setListener(new EmotionSelectListener() {
			
			@Override
			public final void onEmotionSelected(String key) {
				emotionEditText.insertEmotion(key);
			}
			
			@Override
			public final void onDelete() {
				// A down and up DEL pair makes the edit text delete as if the hardware key were
				// pressed, using its own cursor handling.
				emotionEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				emotionEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
		});
		emotionEditText = (EmotionEditText) findViewById(R.id.emotionEditText);
		emotionEditText.setOnClickListener(this);
		emotionEditText.addTextChangedListener(this);
		
		sendView = findViewById(R.id.send);
		sendView.setOnClickListener(this);
		
		keyBoardView = findViewById(R.id.keyBoard);
		keyBoardView.setOnClickListener(this);
		
		voiceView = findViewById(R.id.voice);
		voiceView.setOnClickListener(this);
		
		emotionButton = findViewById(R.id.emotion);
		emotionButton.setOnClickListener(this);
		
		speakView = findViewById(R.id.speak);
		// The recorder is built around speakView and works through that view.
		recorder = new MP3Recorder(context, speakView);
		recorder.setOnMP3Listener(new MP3Recorder.MP3Listener() {
			
			@Override
			public final void onStart() {
				
			}
			
			@Override
			public final void onShortRecord() {
				
			}
			
			@Override
			public final void onPause() {
				
			}
			
			@Override
			public final void onLongRecord() {
				
			}
			
			@Override
			public final void onFinish(String s) {
				if(listener != null){
					listener.onVoiceRecorded(recordFilePath, s);
				}
			}
			
			@Override
			public final void onError(String s) {
				
			}
		});
		// The path is read once, here, and is passed to every onFinish call.
		recordFilePath = recorder.getFilePath();
		
		keyBoard2View = findViewById(R.id.keyBoard2);
		keyBoard2View.setOnClickListener(this);
		// Starting in STATE_NONE hides the panels and schedules the keyboard to appear after 500
		// ms.
		state = STATE_NONE;
		updateState();
	}
	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		// Example: with voiceWhenEmpty true, typing one character shows send and hides voice, and
		// clearing the text brings voice back; with it false, send always shows.
		if(s.length() > 0 || !voiceWhenEmpty){
			sendView.setVisibility(VISIBLE);
			voiceView.setVisibility(GONE);
			keyBoard2View.setVisibility(GONE);
		}else{
			sendView.setVisibility(GONE);
			voiceView.setVisibility(VISIBLE);
			keyBoard2View.setVisibility(GONE);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Each button maps to one state; a click on any id not listed here resets to STATE_NONE.
		switch (v.getId()) {
		case R.id.send:
			if(listener != null){
				// Sends the raw characters, emotion keys included, and does not clear the input;
				// clearText does that.
				String text = emotionEditText.getText().toString();
				listener.onSend(text);
			}
			break;
		case R.id.voice:
			state = STATE_SPEAK;
			updateState();
			break;
		case R.id.emotion:
			state = STATE_EMOTION;
			updateState();
			break;
			
		case R.id.keyBoard:
			state = STATE_KEYBOARD;
			updateState();
			break;
		case R.id.emotionEditText:
			state = STATE_TEXT;
			updateState();
			break;
		case R.id.keyBoard2:
			state = STATE_SPEAK2;
			updateState();
			break;

		default:
			state = STATE_NONE;
			updateState();
			break;
		}
	}

	/**
	 * Returns true when it used the back press to close the visible emotion panel and hide the
	 * keyboard, telling the caller to stop; returns false otherwise.
	 */
	public final boolean handleBackPress(){
		if(emotionContain.getVisibility() == View.VISIBLE){
			state = STATE_HIDE;
			updateState();
			return true;
		}
		return false;
	}
	
	/**
	 * 更新状态
	 */
	private void updateState(){
		// Each branch sets only the views it names; any view a branch does not touch keeps its
		// previous visibility.
		switch (state) {
		case STATE_NONE:
			showInputDelayed();
			emotionContain.setVisibility(GONE);
			speakView.setVisibility(GONE);
			keyBoardView.setVisibility(GONE);
			emotionButton.setVisibility(VISIBLE);
			updateSendVisibility();
			break;
		case STATE_HIDE:
			emotionContain.setVisibility(GONE);
			speakView.setVisibility(GONE);
			keyBoardView.setVisibility(GONE);
			emotionButton.setVisibility(VISIBLE);
			updateSendVisibility();
			hideKeyboard();
			break;
		case STATE_EMOTION:
			hideKeyboard();
			emotionContain.setVisibility(VISIBLE);
			speakView.setVisibility(GONE);
			keyBoardView.setVisibility(VISIBLE);
			emotionButton.setVisibility(GONE);
			// updateSendButton chooses send or voice from the text, then updateSendVisibility
			// forces send when voiceWhenEmpty is false.
			updateSendButton();
			updateSendVisibility();
			break;
		case STATE_SPEAK:
			hideKeyboard();
			// Speak mode hides send and voice and shows keyBoard2 to switch back; STATE_SPEAK2
			// undoes that and brings the keyboard up.
			speakView.setVisibility(VISIBLE);
			emotionContain.setVisibility(GONE);
			keyBoardView.setVisibility(GONE);
			emotionButton.setVisibility(VISIBLE);
			keyBoard2View.setVisibility(VISIBLE);
			sendView.setVisibility(GONE);
			voiceView.setVisibility(GONE);
			break;
		case STATE_KEYBOARD:
			showKeyboard();
			emotionContain.setVisibility(GONE);
			speakView.setVisibility(GONE);
			keyBoardView.setVisibility(GONE);
			emotionButton.setVisibility(VISIBLE);
			updateSendButton();
			updateSendVisibility();
			break;
		case STATE_TEXT:
			// Leaves the soft keyboard alone and only closes the panels.
			emotionContain.setVisibility(GONE);
			speakView.setVisibility(GONE);
			keyBoardView.setVisibility(GONE);
			emotionButton.setVisibility(VISIBLE);
			updateSendVisibility();
			break;
		case STATE_SPEAK2:
			showKeyboard();
			emotionContain.setVisibility(GONE);
			speakView.setVisibility(GONE);
			keyBoardView.setVisibility(GONE);
			emotionButton.setVisibility(VISIBLE);
			keyBoard2View.setVisibility(GONE);
			voiceView.setVisibility(VISIBLE);
			break;

		default:
			break;
		}
	}
	
	private void updateSendVisibility() {
		// Acts only when voiceWhenEmpty is false; otherwise the current choice between send and
		// voice stays.
		if (!voiceWhenEmpty) {
			sendView.setVisibility(VISIBLE);
			voiceView.setVisibility(GONE);
			keyBoard2View.setVisibility(GONE);
		}
	}
	
	private void updateSendButton(){
		String s = emotionEditText.getText().toString();
		// Empty input shows voice; any text shows send, whatever voiceWhenEmpty is.
		if (s == null || s.length() == 0) {
			voiceView.setVisibility(VISIBLE);
			keyBoard2View.setVisibility(GONE);
			sendView.setVisibility(GONE);
		}else {
			voiceView.setVisibility(GONE);
			keyBoard2View.setVisibility(GONE);
			sendView.setVisibility(VISIBLE);
		}
	}
	
	public final void showInputDelayed() {
		// Creates a new Timer on each call; the task cancels its timer when it runs, so the
		// timer's thread ends after one delayed show.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public final void run() {
				timer.cancel();
				InputMethodManager mgr = (InputMethodManager) emotionEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(emotionEditText, 0);
			}
		}, 500);
	}
	
	public final void showKeyboard() {
		InputMethodManager mgr = (InputMethodManager) emotionEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(emotionEditText, 0);
	}
	
	public final void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) this.emotionEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding uses the edit text's window token, which exists only once the view is attached.
		mgr.hideSoftInputFromWindow(this.emotionEditText.getWindowToken(), 0);
	}
	
	public final void clearText(){
		// Setting "" takes the empty branch of EmotionEditText.setText and fires onTextChanged,
		// which brings back the voice button when voiceWhenEmpty is true.
		emotionEditText.setText("");
	}
	
	public final void setListener(EmotionMessageListener listener) {
		this.listener = listener;
	}
}
