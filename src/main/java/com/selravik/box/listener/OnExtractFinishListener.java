package com.selravik.box.listener;

import com.selravik.box.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

/**
 * Receives the list of video entries once extraction ends.
 */
public interface OnExtractFinishListener {
	public void onExtractFinished(ArrayList<ClaVideoInfo> videoList);
}
