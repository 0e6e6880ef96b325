/*
 * Callbacks for sending the typed text and for a finished voice recording's file path and result.
 */
package com.garrivan.emotion.widget;

public interface EmotionMessageListener {

	void onSend(String message);
	void onVoiceRecorded(String filePath,String result);
	
}
