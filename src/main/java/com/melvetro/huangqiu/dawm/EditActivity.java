/*
 * Input screen for a comment that returns either trimmed text (extra "type" 0) or the absolute
 * path of a recorded voice file (type 1) in "data" with RESULT_OK. It tracks whether the soft
 * keyboard is up through KeyboardListenRelativeLayout's state callbacks. A tap on the root view
 * hides the keyboard if it is shown and otherwise acts like back. Back first gives EmotionView a
 * chance to handle it and only finishes when EmotionView declines.
 */
package com.melvetro.huangqiu.dawm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.melvetro.huangqiu.widget.KeyboardListenRelativeLayout;
import com.garrivan.emotion.widget.EmotionMessageListener;
import com.garrivan.emotion.widget.EmotionView;

import java.io.File;

public class EditActivity extends Activity {
	private KeyboardListenRelativeLayout keyboardLayout = null;
	private EmotionView emotionView = null;
	private boolean keyboardShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_activity_layout);
		this.keyboardLayout = (KeyboardListenRelativeLayout) this.findViewById(R.id.rootView);
		this.keyboardLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
			@Override
			public final void onKeyboardStateChanged(int state) {
				// States other than -3 and -2 leave keyboardShown unchanged.
				switch (state) {
				// keyboard shown
				case -3:
					EditActivity.this.keyboardShown = true;
					break;
				// keyboard hidden
				case -2:
					EditActivity.this.keyboardShown = false;
					break;
				}
			}
		});
		this.keyboardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (EditActivity.this.keyboardShown) {
					EditActivity.this.emotionView.hideKeyboard();
				} else {
					EditActivity.this.handleBackPress();
				}
			}
		});
		this.emotionView = (EmotionView) this.findViewById(R.id.emotionView);
		this.emotionView.setListener(new EmotionMessageListener() {
			@Override
			public final void onSend(String text) {
				// Whitespace-only text is rejected with a toast and the field is cleared; the
				// screen stays open.
				if (text == null || text.trim().equals("")) {
					Toast.makeText(EditActivity.this, "请输入评论", Toast.LENGTH_SHORT).show();
					EditActivity.this.emotionView.clearText();
				} else {
					Intent intent = new Intent();
					intent.putExtra("type", 0);
					intent.putExtra("data", text.trim());
					EditActivity.this.setResult(Activity.RESULT_OK, intent);
					EditActivity.this.finish();
				}
			}

			@Override
			public final void onVoiceRecorded(String voiceDir, String voiceName) {
				// A blank name or a file that does not exist shows a toast and keeps the screen
				// open, so only an existing file's path is returned.
				if (voiceName == null || voiceName.trim().equals("")) {
					Toast.makeText(EditActivity.this, "获取语音文件失败", Toast.LENGTH_SHORT).show();
				} else {
					File file = new File(voiceDir, voiceName);
					if (!file.exists()) {
						Toast.makeText(EditActivity.this, "获取语音文件失败", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						intent.putExtra("type", 1);
						intent.putExtra("data", file.getAbsolutePath());
						EditActivity.this.setResult(Activity.RESULT_OK, intent);
						EditActivity.this.finish();
					}
				}
			}
		});
		// Opens the keyboard straight away so the user can start typing at once.
		this.emotionView.showKeyboard();
	}

	private void handleBackPress() {
		// When EmotionView reports it handled back, the keyboard is hidden and the screen stays;
		// otherwise the activity finishes with no result.
		boolean handled = this.emotionView.handleBackPress();
		if (handled) {
			this.emotionView.hideKeyboard();
		} else {
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Routes the hardware back key through the same logic as a tap on the root view.
			this.handleBackPress();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
