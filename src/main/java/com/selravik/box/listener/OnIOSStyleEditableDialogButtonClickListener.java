package com.selravik.box.listener;

/**
 * Editable dialog result: onOk gets the entered text.
 */
public interface OnIOSStyleEditableDialogButtonClickListener {
	void onOk(String str);
	void onCancel();
}
