package com.selravik.box.listener;

/**
 * Two-button message dialog result: confirm or cancel.
 */
public interface OnIOSStyleMessageDialogButtonClickListener {
	void onOk();
	void onCancel();
}
