package com.selravik.box.listener;

/**
 * Callbacks for the edit text's drawable taps and page load actions.
 */
public interface OnEditTextDrawableClickListener {
	void onContentClick();
	void onBookmarkClick();
	void onStopLoading();
	void onRefresh();
}
