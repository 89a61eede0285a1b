package com.selravik.box.listener;

/**
 * Download task callbacks for notification refresh and completed files.
 */
public interface OnTaskStateListener {
	public void updateNotification();
	public void downloadTaskCompleted(String filePath, int type, String mimeType);	
}
