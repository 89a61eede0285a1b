package com.selravik.box.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Delivers a loaded thumbnail, noting whether it came from the database.
 */
public interface OnThumbLoaderListener {
	public void loadThumb(String path, View view, Bitmap thumb, boolean isFromDb);
}
