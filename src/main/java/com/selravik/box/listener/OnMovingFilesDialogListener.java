package com.selravik.box.listener;

/**
 * Notified when the user cancels the moving-files dialog.
 */
public interface OnMovingFilesDialogListener {
	public void onCancelClick();
}
