package com.selravik.box.listener;

/**
 * Single-button notice dialog; only confirmation is reported.
 */
public interface OnIOSStyleNotiMessageButtonClickListener {
	void onOk();
}
