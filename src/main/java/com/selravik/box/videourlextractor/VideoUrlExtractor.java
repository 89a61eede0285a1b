/*
 * Maps a page URL to a site-specific extractor and relays its results to a caller's listener. One
 * shared instance holds a table from host substrings to extractor classes. getVideoWithUrl picks a
 * class by the URL's host, builds it by reflection, and wraps the listener so each returned video
 * gets the page URL as referer. A cancel flag, set by cancel and cleared when an extractor is
 * built, is read both before returning and when results arrive.
 */
package com.selravik.box.videourlextractor;

import android.text.TextUtils;

import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.listener.OnVideoUrlExtractorListener;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractor;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractorAnimeVideo;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractorAnitube;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractorIqiyi;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractorKakao;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractorNicoNico;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractorTikTok;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class VideoUrlExtractor {

    private String inputUrl;

    private static VideoUrlExtractor _instance = null;

    private Map<String, Class<?>> supportSiteTable;

    /**
     * Set by cancel and cleared only when generateExtractorWithUrl builds an extractor, so a
     * failed lookup leaves an earlier cancel in place.
     */
    private boolean userCanceled = false;

    private VideoUrlExtractor() {
        init();
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards, so every
     * caller shares the table and the cancel flag.
     */
    public static VideoUrlExtractor getInstance() {
        if (_instance == null) {
            _instance = new VideoUrlExtractor();
        }

        return _instance;
    }

    /**
     * Keys are matched as substrings of the host, not as whole domains. HashMap iteration order is
     * unspecified, so a host containing two keys may map to either class.
     */
    private void init() {
        supportSiteTable = new HashMap<>();

        supportSiteTable.put("nicovideo", ClaVideoExtractorNicoNico.class);
        supportSiteTable.put("tv.kakao", ClaVideoExtractorKakao.class);
        supportSiteTable.put("animevideo",ClaVideoExtractorAnimeVideo.class);
        supportSiteTable.put("anitube.biz",ClaVideoExtractorAnitube.class);
        supportSiteTable.put("tiktok.com",ClaVideoExtractorTikTok.class);
        supportSiteTable.put("iqiyi.com", ClaVideoExtractorIqiyi.class);
    }

    public String getInputUrl() {
        return inputUrl;
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    public void cancel() {
        userCanceled = true;
    }

    private ClaVideoExtractor generateExtractorWithUrl(String url) {
        String host;
        try {
            host = BrowserUtils.getDomainName(url);
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }

        if (TextUtils.isEmpty(host)) {
            return null;
        }

        Class<?> extractorName;
        try {
            extractorName = null;
            if (supportSiteTable != null && supportSiteTable.size() > 0) {
                for (String key : supportSiteTable.keySet()) {
                    if (host.contains(key)) {
                        extractorName = supportSiteTable.get(key);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (extractorName == null) {
            return null;
        }
        try {
            Constructor<?> constructor = extractorName.getConstructor(String.class);
            ClaVideoExtractor extractor = (ClaVideoExtractor) constructor.newInstance(url);
            userCanceled = false;
            return extractor;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null listener gets no callback and the method returns null. A missing extractor is
     * reported as (null, true), the same as a cancel. The listener is detached only on the
     * successful path, so canceled or null results leave it attached.
     */
    public ClaVideoExtractor getVideoWithUrl(String url, final OnVideoUrlExtractorListener listener) {
        if (listener == null) {
            return null;
        }
        // Results are stamped with the URL passed to this call.
        inputUrl = url;
        final ClaVideoExtractor extractor = generateExtractorWithUrl(url);
        if (extractor == null || userCanceled) {
            listener.onCompleteExtractUrl(null, true);
            return null;
        }
        try {
            extractor.setListener(videos -> {
                boolean canceled = userCanceled;
                if (canceled || videos == null) {
                    listener.onCompleteExtractUrl(videos, canceled);
                    return;
                }
                // Each item is cast to ClaVideoInfo, so any other element type throws here.
                for (Object item : videos) {
                    ClaVideoInfo video = (ClaVideoInfo) item;
                    video.setReferer(url);
                }
                listener.onCompleteExtractUrl(videos, false);
                extractor.setListener(null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extractor;
    }
}
