package com.selravik.box.listener;

/**
 * Reports which dialog button was tapped and the chosen item.
 */
public interface OnIOSStyleDialogButtonClickListener {
	void onButtonClick(int btnType, String item);
}
