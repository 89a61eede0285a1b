package com.selravik.box.listener;

/**
 * Time picker result in hours and minutes, or cancel.
 */
public interface OnTimeButtonClickListener {
	void onDone(int hour, int min);
	void onCancel();
}
