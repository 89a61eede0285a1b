/*
 * Resolves a tv.kakao.com cliplink page URL to one direct video URL. startExtract checks that the
 * site is enabled, then runs GetVideoExtractorTask in the background. The task takes the clip id
 * from the URL, calls an impress API for the title and a tid, and calls a raw API that lists the
 * available profiles. It picks the best known profile and asks a videolocation API for that
 * profile's URL, sending each request with an embed-player Referer. The resulting URL string and
 * title return through onPostExecute and finishFromTask to finishWithMakeVideoInfo, which records
 * at most one video and calls finish.
 */
package com.selravik.box.videourlextractor.extractors;

import android.net.Uri;
import android.text.TextUtils;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import app.browser2.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.selravik.box.videourlextractor.common.ClaContentInfoPatternDefine;
import cz.msebera.android.httpclient.Header;

public class ClaVideoExtractorKakao extends ClaVideoExtractor {

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        private final String _API_BASE;
        /**
         * tid and vid are shared by every request builder in the task. vid must be set before
         * getRefererHeader or requestVideInfo is called, and tid must be set before the
         * videolocation request.
         */
        private String tid = "";
        private String videoTitle = "";
        private String vid = "";

        GetVideoExtractorTask(ClaVideoExtractorKakao extractor) {
            super(extractor);
            _API_BASE = "http://tv.kakao.com/api/v1/ft/cliplinks";
        }

        private String _match_id(String webUrl) {
            MatchResult matchResult = getMatchResultWithDetails(webUrl, Pattern.compile("https?://tv\\.kakao\\.com/channel/(\\d+)/cliplink/(\\d+)"));
            if (matchResult == null || matchResult.groupCount() < 2) {
                return "";
            }
            return matchResult.group(2);
        }

        /**
         * Rebuilt from the current vid on each call. The header points at the embed player URL
         * with fixed service, autoplay, profile and wmode parameters.
         */
        private Header[] getRefererHeader() {
            String urlEmbed = String.format("http://tv.kakao.com/embed/player/cliplink/%s", new Object[]{this.vid});
            ArrayList headers = new ArrayList();
            Uri.Builder builder = Uri.parse(urlEmbed).buildUpon();
            builder.appendQueryParameter("service", "kakao_tv");
            builder.appendQueryParameter("autoplay", "1");
            builder.appendQueryParameter("profile", "HIGH");
            builder.appendQueryParameter("wmode", "transparent");
            headers.add(new BasicHeader("Referer", builder.build().toString()));
            return (Header[]) headers.toArray(new Header[0]);
        }

        /**
         * Requests the stream location for one profile, sending the stored tid. Returns the
         * response's url field, or "" when the key is missing or any download or parse error
         * occurs.
         */
        private String requestVideInfo(String profile) {
            Uri.Builder builder = Uri.parse(String.format("%s/%s/raw/videolocation", new Object[]{"http://tv.kakao.com/api/v1/ft/cliplinks", this.vid})).buildUpon();
            builder.appendQueryParameter("service", "kakao_tv");
            builder.appendQueryParameter("section", "");
            builder.appendQueryParameter("tid", this.tid);
            builder.appendQueryParameter("profile", profile);
            try {
                JSONObject videoLocationInfo = _download_json(builder.build().toString(), getRefererHeader(), null, "GET");
                if (videoLocationInfo.has("url")) {
                    return videoLocationInfo.getString("url");
                }
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected String doInBackground(String... urls) {
            String webUrl = urls[0];
            this.vid = _match_id(webUrl);
            // A null result reaches finishWithMakeVideoInfo as empty, so the extractor finishes
            // with no video.
            if (TextUtils.isEmpty(this.vid)) {
                return null;
            }
            // The impress response supplies the clip title and the tid that the later requests
            // need.
            String impressUrl = String.format("%s/%s/impress", new Object[]{"http://tv.kakao.com/api/v1/ft/cliplinks", this.vid});
            Uri.Builder impUrlUriBuilder = Uri.parse(impressUrl).buildUpon();
            impUrlUriBuilder.appendQueryParameter("player", "monet_html5");
            impUrlUriBuilder.appendQueryParameter("referer", webUrl);
            impUrlUriBuilder.appendQueryParameter("uuid", "");
            impUrlUriBuilder.appendQueryParameter("service", "kakao_tv");
            impUrlUriBuilder.appendQueryParameter("section", "");
            impUrlUriBuilder.appendQueryParameter("dteType", "PC");
            impUrlUriBuilder.appendQueryParameter("fields", "clipLink,clip,channel,hasPlusFriend,-service,-tagList");
            impressUrl = impUrlUriBuilder.build().toString();
            Header[] refererHeader = getRefererHeader();
            try {
                JSONArray outputList;
                JSONObject impressJobj = _download_json(impressUrl, refererHeader, null, "GET");
                if (impressJobj.has("clipLink")) {
                    JSONObject cliplinkJobj = impressJobj.getJSONObject("clipLink");
                    if (cliplinkJobj.has("clip")) {
                        JSONObject clipInfoJobj = cliplinkJobj.getJSONObject("clip");
                        // title is preferred; displayTitle is used only when title is missing or
                        // empty.
                        if (clipInfoJobj.has("title") || clipInfoJobj.has("displayTitle")) {
                            this.videoTitle = clipInfoJobj.optString("title", "");
                            if (TextUtils.isEmpty(this.videoTitle)) {
                                this.videoTitle = clipInfoJobj.getString("displayTitle");
                            }
                        }
                    }
                }
                // Without a tid key, tid stays "" and is sent empty in the raw and videolocation
                // requests.
                if (impressJobj.has("tid")) {
                    this.tid = impressJobj.getString("tid");
                }
                // The raw endpoint returns outputList, the profiles the clip offers.
                String clipInfoUrl = String.format("%s/%s/raw", new Object[]{"http://tv.kakao.com/api/v1/ft/cliplinks", this.vid});
                Uri.Builder clipInfoUriBuilder = Uri.parse(clipInfoUrl).buildUpon();
                clipInfoUriBuilder.appendQueryParameter("player", "monet_html5");
                clipInfoUriBuilder.appendQueryParameter("referer", webUrl);
                clipInfoUriBuilder.appendQueryParameter("uuid", "");
                clipInfoUriBuilder.appendQueryParameter("service", "kakao_tv");
                clipInfoUriBuilder.appendQueryParameter("section", "");
                clipInfoUriBuilder.appendQueryParameter("dteType", "PC");
                clipInfoUriBuilder.appendQueryParameter("tid", this.tid);
                clipInfoUriBuilder.appendQueryParameter("profile", "HIGH");
                JSONObject clipInfoJobj2 = _download_json(clipInfoUriBuilder.build().toString(), refererHeader, null, "GET");
                if (clipInfoJobj2.has("outputList")) {
                    outputList = clipInfoJobj2.getJSONArray("outputList");
                    // try the best profile first, then fall back to any available one
                    String[] profiles = new String[]{"LOW", "BASE", "MAIN", "HIGH", "HIGH4"};
                    // Profiles are tried from index 4 down to 0, and for each one the list is
                    // scanned from its end. Example: outputList profiles ["BASE","HIGH"]: HIGH4
                    // finds nothing, then HIGH matches, so the call is requestVideInfo("HIGH").
                    for (int i = 4; i >= 0; i--) {
                        String profile = profiles[i];
                        for (int j = outputList.length() - 1; j >= 0; j--) {
                            JSONObject outputListItem = outputList.getJSONObject(j);
                            if (outputListItem.has("profile")) {
                                String itemProfile = outputListItem.getString("profile");
                                if (itemProfile.equals(profile)) {
                                    return requestVideInfo(itemProfile);
                                }
                            }
                        }
                    }
                    // Reached only when no entry has one of the five known profiles. The last
                    // entry that has any profile key is used.
                    int j = outputList.length() - 1;
                    while (j >= 0) {
                        JSONObject outputListItem = outputList.getJSONObject(j);
                        if (outputListItem.has("profile")) {
                            return requestVideInfo(outputListItem.getString("profile"));
                        }
                        j--;
                    }
                }
            } catch (Exception e) {
            }
            // null covers a missing outputList, no entry with a profile key, and any exception
            // from the requests or JSON parsing.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the extractor was garbage-collected during the task, the result is discarded.
            if (this.weakReference.get() != null) {
                ClaVideoExtractorKakao.finishFromTask((ClaVideoExtractorKakao) this.weakReference.get(), result, this.videoTitle);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Static entry point through which the task forwards the URL and title to the instance's
     * private finish method.
     */
    static void finishFromTask(ClaVideoExtractorKakao extractor, String videoUrl, String title) {
        extractor.finishWithMakeVideoInfo(videoUrl, title);
    }

    public ClaVideoExtractorKakao(String url) {
        super(url);
        initPattern();
    }

    /**
     * An empty or null URL finishes without a video. Otherwise one mp4 ClaVideoInfo replaces the
     * list, and finish() runs in both cases.
     */
    private void finishWithMakeVideoInfo(String videoUrl, String title) {
        if (TextUtils.isEmpty(videoUrl)) {
            finish();
            return;
        }
        ClaVideoInfo curVideo = new ClaVideoInfo();
        ArrayList<String> videoUrls = new ArrayList<>();
        videoUrls.add(videoUrl);
        curVideo.setVideoUrls(videoUrls);
        curVideo.setFormat("video/mp4");
        curVideo.setTitle(title);
        curVideo.setPageUrl("mp4");
        this.videos = new ArrayList<>();
        this.videos.add(curVideo);
        finish();
    }

    /**
     * The default rule, with the enable key set to "NO", is built only when no pattern exists. The
     * application's rule for tv.kakao.com is then applied through updatePatternInfo.
     */
    public void initPattern() {
        if (this.pattern == null) {
            this.pattern = new ClaSitePatternData("tv.kakao.com", null, 1);
            Map<String, String> patternDetail = new HashMap<>();
            patternDetail.put(ClaContentInfoPatternDefine.kPatternForEnable, "NO");
            this.pattern.setPatternDetail(patternDetail);
        }
        updatePatternInfo(PremiumBoxApplication.getInstance().getSiteRule("tv.kakao.com"));
    }

    @Override
    public boolean startExtract() {
        // Returns false without launching the task when the site is disabled. true only means the
        // background work started.
        if (!isEnable()) {
            return false;
        }
        GetVideoExtractorTask getVideoExtractorTask = new GetVideoExtractorTask(this);
        String[] strArr = new String[1];
        strArr[0] = this.inputUrl;
        AppUtils.executeAsync(getVideoExtractorTask, strArr);
        return true;
    }
}
