package com.selravik.box.listener;

import com.selravik.box.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

/**
 * Delivers extracted videos; the flag marks generated-only URLs.
 */
public interface OnVideoUrlExtractorListener {
	public void onCompleteExtractUrl(ArrayList<ClaVideoInfo> videoInfoArray, boolean isGeneratedUrlOnly);
}
