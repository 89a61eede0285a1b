package com.selravik.box.listener;

/**
 * Reports the tapped menu tag and how many items are selected.
 */
public interface OnMultiChoiceMenuClickListener {
	public void onMenuClick(int menuTag, int selectedCount);
}
