/*
 * Callbacks from the emotion grid: the key of a chosen emotion, or a tap on the delete cell.
 */
package com.garrivan.emotion.widget;

public interface EmotionSelectListener {

	public void onEmotionSelected(String key);
	public void onDelete();
}
