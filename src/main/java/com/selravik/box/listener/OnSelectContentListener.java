package com.selravik.box.listener;

/**
 * Single callback asking the listener to select content.
 */
public interface OnSelectContentListener {
	void selectContent();
}
