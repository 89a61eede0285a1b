package com.selravik.box.listener;

/**
 * Media scan callbacks, from preprocessing through count, each item, and finish.
 */
public interface OnMediaProcessingListener {
	void onMediaPreprocess();	
	void onMediaCount(final int count);
	void onMediaProcessingStart(String path);
	void onMediaProcessingSuccess();
	void onMediaProcessFinished(boolean hasSubFolder);
}
