/*
 * Finds a playable stream URL for a watch-page link and hands the result back to the extractor.
 * The constructor loads default regex patterns and URL templates. startExtract pulls the video ID
 * out of the input URL and starts GetVideoExtractorTask. The task first loads the response JSON
 * into api_data, from the watch page or else from the watch API. It then tries the session path
 * (_yield_dmc_formats with extract_format_for_quality), and if that returns null, the HLS
 * access-rights path (_yield_dms_formats with extract_m3u8_formats and getHighFormat), and finally
 * resolves the title. onPostExecute passes the shared ClaVideoInfo to finishWithMakeVideoInfo, and
 * getVideos exposes what was kept.
 */
package com.selravik.box.videourlextractor.extractors;

import android.text.Html;
import android.text.TextUtils;
import android.webkit.CookieManager;

import app.browser2.AppUtils;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selravik.box.videourlextractor.common.ClaContentInfoPatternDefine;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaVideoExtractorNicoNico extends ClaVideoExtractor {

    /**
     * Calls initPattern right after the base constructor, so the patterns exist before
     * startExtract or getVideoID read them.
     */
    public ClaVideoExtractorNicoNico(String videoUrl) {
        super(videoUrl);
        this.initPattern();
    }

    /**
     * Builds the default pattern map only when pattern is still null. It always then passes the
     * application's site rule for the same host key to updatePatternInfo, so that rule is applied
     * on top of either the defaults or an existing pattern.
     */
    public void initPattern() {

        if (pattern == null) {

            // This host key must match the one passed to getSiteRule below, or the site rule would
            // be looked up for a different entry.
            pattern = new ClaSitePatternData("www.nicovideo.se", null, 1);

            Map<String, String> pats = new HashMap<String, String>();

            // Captures an optional two lowercase letters followed by digits after watch/. A path
            // ending in watch/sm9 yields sm9, and one ending in watch/12345 yields 12345.
            pats.put(ClaContentInfoPatternDefine.kPatternForID, "nicovideo\\.jp/watch/((?:[a-z]{2})?[0-9]+)");
            // The %s is filled with the video ID and the %d with System.currentTimeMillis() when
            // doInBackground falls back to this API.
            pats.put(ClaContentInfoPatternDefine.kPatternForApiUrl, "https://www.nicovideo.jp/api/watch/v3/%s?_frontendId=6&_frontendVersion=0&actionTrackId=AAAAAAAAAA_%d");
            pats.put(ClaContentInfoPatternDefine.kPatternForAddressPrefix, "http://www.nicovideo.jp/watch/");
            pats.put(ClaContentInfoPatternDefine.kPatternForToken01, "data-api-data=\"([^\"]+)\"");
            pats.put(ClaContentInfoPatternDefine.kPatternForTitle, "<title>(.+?)</title>");
            pats.put(ClaContentInfoPatternDefine.kPatternForEnable, "NO");

            pattern.setPatterns(pats);

        }

        // Runs on every call, including when pattern was already set, so the site rule is
        // reapplied each time an extractor is built.
        String pInfo = PremiumBoxApplication.getInstance().getSiteRule("www.nicovideo.se");
        this.updatePatternInfo(pInfo);
    }

    /**
     * Uses the configured ID pattern, or the built-in one when none is configured, and returns the
     * first capture group. startExtract treats an empty result as "no ID".
     */
    private String getVideoID() {
        String vid = getFirstGroupPatternWithDetails(inputUrl, Pattern.compile(getPattern(ClaContentInfoPatternDefine.kPatternForID, "nicovideo\\.jp/watch/((?:[a-z]{2})?[0-9]+)")));
        return vid;
    }

    /**
     * Returns true only when the extractor is enabled and an ID was found. The actual result
     * arrives later through onPostExecute. The argument order inputUrl, videoID must match
     * params[0] and params[1] in doInBackground.
     */
    @Override
    public boolean startExtract() {
        if (isEnable()) {
            String videoID = getVideoID();
            if (TextUtils.isEmpty(videoID)) { return false; }

            AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{inputUrl, videoID});
            return true;
        }
        return false;
    }

    /**
     * Calls finish in every case. videos is replaced by a one-element list only when the first URL
     * is non-empty. On a null info, a missing or empty URL list, or an empty first URL, videos is
     * left as it was, so getVideos reports whatever it already held.
     */
    public void finishWithMakeVideoInfo(ClaVideoInfo info) {
        if (info == null || info.getVideoUrls() == null || info.getVideoUrls().size() == 0
                || TextUtils.isEmpty(info.getVideoUrls().get(0))) {
            finish();
            return;
        }
        videos = new ArrayList<>();
        videos.add(info);
        finish();
    }

    /**
     * Runs the network work off the caller's thread. It reaches the extractor only through
     * weakReference, which onPostExecute checks before delivering the result.
     */
    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {

        /**
         * The single result object. Whichever extraction path succeeds writes its URLs and headers
         * here, and doInBackground writes the title last.
         */
        private final ClaVideoInfo videoInfo;
        /**
         * Set at the start of doInBackground. Both yield paths read the cookies for this URL from
         * it, so it must be assigned before they run.
         */
        private String webPageUrl;
        private String videoTitle;

        /**
         * Starts as an empty object. If neither the page nor the API yields data, both yield
         * methods fail on missing keys inside their try blocks and return null.
         */
        private JSONObject api_data = new JSONObject();

        GetVideoExtractorTask(ClaVideoExtractorNicoNico handler) {
            super(handler);
            videoInfo = new ClaVideoInfo();
        }

        /**
         * Picks the highest-bitrate available audio and video from media.delivery.movie. It asks
         * extract_format_for_quality for a session content URI and stores that URI as the only
         * URL, along with a Cookie header from the watch page. It returns videoID on success and
         * null when a track is missing, the URI is empty, or any step throws.
         */
        private String _yield_dmc_formats(JSONObject json, String videoID) {
            try {
                JSONObject jsAudio = null;
                JSONObject jsVideo = null;
                // When api_data has no delivery object, for example when it is still empty, this
                // throws. The catch below turns that into null, which sends doInBackground to the
                // HLS path.
                JSONObject movie = json.getJSONObject("media").getJSONObject("delivery").getJSONObject("movie");

                            int bestBitrate = 0;

                            for (int index = 0; index < movie.getJSONArray("audios").length(); ++index) {
                                JSONObject audio = movie.getJSONArray("audios").getJSONObject(index);

                                // isAvailable is read as a string and compared case-insensitively
                                // with "true". Entries not available are ignored, so jsAudio stays
                                // null when none qualify.
                                if (audio.getString("isAvailable").equalsIgnoreCase("true")) {
                                    try {
                                        // A tie keeps the later entry because of <=. With bitrates
                                        // "64000" and "192000", the second audio wins and bestBitrate
                                        // ends at 192000. An entry whose bitrate cannot be parsed
                                        // is taken as it is and ends the scan.
                                        if (bestBitrate <= Integer.parseInt(audio.getJSONObject("metadata").getString("bitrate"))) {
                                            bestBitrate = Integer.parseInt(audio.getJSONObject("metadata").getString("bitrate"));
                                            jsAudio = audio;
                                        }
                                    } catch (Exception e) {
                                        jsAudio = audio;
                                        break;
                                    }
                                }
                            }

                            // Reset so that the video choice is ranked on its own bitrates and not
                            // against the winning audio bitrate.
                            bestBitrate = 0;
                            for (int index = 0; index < movie.getJSONArray("videos").length(); ++index) {
                                JSONObject video = movie.getJSONArray("videos").getJSONObject(index);

                                if (video.getString("isAvailable").equalsIgnoreCase("true")) {
                                    try {
                                        // Same rule as for audio: the later entry wins a tie, and
                                        // a higher bitrate replaces the current choice.
                                        if (bestBitrate <= Integer.parseInt(video.getJSONObject("metadata").getString("bitrate"))) {
                                            bestBitrate = Integer.parseInt(video.getJSONObject("metadata").getString("bitrate"));
                                            jsVideo = video;
                                        }
                                    } catch (Exception e) {
                                        // An unparsable video bitrate takes this video and
                                        // stops the scan.
                                        jsVideo = video;
                                        break;
                                    }
                                }
                            }


                // The session request muxes exactly one audio ID with one video ID, so both must
                // have been chosen.
                if (jsAudio == null || jsVideo == null) {
                    return null;
                }

                // An empty string from the session request returns null, so the domand path is
                // tried.
                String videoUrl = extract_format_for_quality(jsAudio, jsVideo);
                if (TextUtils.isEmpty(videoUrl)) {
                    return null;
                }

                ArrayList<String> list = new ArrayList<>();
                list.add(videoUrl);
                videoInfo.setVideoUrls(list);
                videoInfo.setPageUrl("mp4");

                ArrayList<Header> hl = new ArrayList<Header>();
                // Cookies set by the WebView for the watch page are passed along for the download.
                // When there are none, the header list is set empty.
                String cookies = CookieManager.getInstance().getCookie(webPageUrl);

                if (!TextUtils.isEmpty(cookies)) {
                    hl.add(new BasicHeader("Cookie", cookies));
                }
                videoInfo.setHeaders(hl);

                return videoID;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        /**
         * Posts to the HLS access-rights endpoint with one video/audio ID pair. It expands the
         * returned playlist into formats, stores every format URL on videoInfo, and stores the
         * best format's format_id as the alternate entry. It returns videoID on success and null
         * when the response lacks data.contentUrl, formats stays empty, or any step throws.
         */
        private  String _yield_dms_formats(JSONObject json, String videoID) {

            try {

            JSONArray jsVideos = json.getJSONObject("media").getJSONObject("domand").getJSONArray("videos");
            JSONArray jsAudio = json.getJSONObject("media").getJSONObject("domand").getJSONArray("audios");

                    String accessRightKey = json.getJSONObject("media").getJSONObject("domand").getString("accessRightKey");
                    String track_id = json.getJSONObject("client").getString("watchTrackId");
                    JSONObject postData = new JSONObject();
                    JSONArray outputs = new JSONArray();
                    // Unavailable videos are skipped until the first available one. That one is
                    // paired with the first available audio, and the outer break ends the scan.
                    // With videos [v1 unavailable, v2, v3] and audios [a1], outputs becomes
                    // [["v2","a1"]]. If no audio is available, nothing is added.
                    for (int index = 0; index < jsVideos.length(); ++index) {
                        JSONObject jsvideo = jsVideos.getJSONObject(index);

                        if (!jsvideo.getString("isAvailable").equalsIgnoreCase("true")) {
                            continue;
                        }

                        for (int aIndex = 0; aIndex < jsAudio.length(); ++aIndex) {
                            JSONObject jsaudio = jsAudio.getJSONObject(aIndex);

                            if (!jsaudio.getString("isAvailable").equalsIgnoreCase("true")) {
                                continue;
                            }

                            JSONArray outputPairs = new JSONArray();
                            outputPairs.put(jsvideo.getString("id"));
                            outputPairs.put(jsaudio.getString("id"));
                            outputs.put(outputPairs);
                            break;
                        }

                        break;
                    }

                    // With no pair found, the request body is sent as an empty JSON object.
                    if (outputs.length() > 0) {
                        postData.put("outputs", outputs);
                    }

                    // The track ID comes from client.watchTrackId in api_data. The access right
                    // key goes in a header below.
                    String watch_url = "https://nvapi.nicovideo.jp/v1/watch/" + videoID + "/access-rights/hls?actionTrackId=" + track_id;
                    ArrayList<Header> httpHeaders = new ArrayList<>();
                    httpHeaders.add(new BasicHeader("x-access-right-key", accessRightKey));
                    httpHeaders.add(new BasicHeader("x-frontend-id", String.valueOf(6)));
                    httpHeaders.add(new BasicHeader("x-frontend-version", String.valueOf(0)));
                    httpHeaders.add(new BasicHeader("x-request-with", "https://www.nicovideo.jp"));

                    // This list goes to _download_json and is then handed to extract_m3u8_formats,
                    // which turns any cookie headers in it into the Cookie header for the playlist
                    // request.
                    ArrayList<Header> responseHeaders = new ArrayList<>();
                    JSONObject hlsResponse = _download_json(watch_url, httpHeaders.toArray(new Header[0]),
                            new StringEntity(postData.toString()), "POST", responseHeaders);

                    if (hlsResponse.has("data") && hlsResponse.getJSONObject("data").has("contentUrl")) {

                        String media_url = hlsResponse.getJSONObject("data").getString("contentUrl");
                        String ext = "mp4";
                        String m3u8_id = "hls";
                        extract_m3u8_formats(media_url, ext, "m3u8_native", m3u8_id, responseHeaders);

                        // formats is the shared array that extract_m3u8_formats appended to. With
                        // no entries, the method ends up returning null.
                        JSONObject bestFormat = getHighFormat(formats);
                        if(formats.length()==0) return null;
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < formats.length(); i++) {
                            // Drops any fragment, so "a.m3u8#x" is stored as "a.m3u8".
                            list.add(formats.getJSONObject(i).getString("url").split("#")[0]);
                        }

                        videoInfo.setVideoUrls(list);
                        videoInfo.setTitle(videoTitle);
                        videoInfo.setPageUrl("mp4");
                        videoInfo.setFormat("application/x-mpegurl");

                        // The alternate list carries the best format's format_id, such as
                        // hls-1280, and stays empty when that key is absent.
                        list = new ArrayList<>();
                        if(bestFormat.has("format_id"))
                        list.add(bestFormat.getString("format_id"));

                        videoInfo.setAlternateUrls(list);
                        return videoID;
                    }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Turns the server-response meta content into text that new JSONObject can parse.
         * Html.fromHtml decodes entities such as &quot; and the result is trimmed. A null or empty
         * input gives "", which makes the JSON parse throw and sends doInBackground to the API
         * fallback.
         */
        private String cleanHtml(String html) {
            if (TextUtils.isEmpty(html)) {
                return "";
            } else {
                html = html.replace("\n", " "); // replace all newlines with space
                html = html.replace("(?u)\\s*<\\s*br\\s*/?\\s*>\\s*", "\n");
                html = html.replace("(?u)<\\s*/\\s*p\\s*>\\s*<\\s*p[^>]*>", "\n");
                html = html.replace("<.*?>", "");
                return Html.fromHtml(html).toString().trim(); // convert html entities (&lt; &amp; &gt; etc)
            }
        }

        /**
         * Builds the session request from api_data's media.delivery.movie.session fields plus the
         * chosen audio and video IDs. It posts that request to the first session URL with
         * ?_format=json and returns data.session.content_uri from the reply. Any missing field or
         * failed request returns "", which _yield_dmc_formats treats as failure.
         */
        private String extract_format_for_quality(JSONObject audio, JSONObject video) {
            try {

                JSONObject session = api_data.getJSONObject("media").getJSONObject("delivery").getJSONObject("movie").getJSONObject("session");
                        String apiUrl = session.getJSONArray("urls").getJSONObject(0).getString("url");
                        apiUrl = apiUrl + "?_format=json";

                        JSONObject session_api_data = new JSONObject();
                        JSONObject sessionAPIData = new JSONObject();

                        JSONObject clientInfo = new JSONObject();
                        clientInfo.put("player_id", session.get("playerId"));
                        sessionAPIData.put("client_info", clientInfo);

                        // Only the first protocol is used, and it picks the matching authTypes
                        // entry. With protocols ["http"], auth_type is authTypes.get("http").
                        String protocol = session.getJSONArray("protocols").getString(0);
                        String authType = session.getJSONObject("authTypes").getString(protocol);

                        JSONObject contentAuth = new JSONObject();
                        contentAuth.put("auth_type", authType);
                        contentAuth.put("content_key_timeout", session.get("contentKeyTimeout"));
                        contentAuth.put("service_id", "nicovideo");
                        contentAuth.put("service_user_id", session.get("serviceUserId"));

                        sessionAPIData.put("content_auth", contentAuth);

                        sessionAPIData.put("content_id", session.get("contentId"));

                        JSONArray contentSourceSets = new JSONArray();

                        JSONObject contentSource = new JSONObject();

                        JSONArray contentSourceIDS = new JSONArray();

                        JSONObject contentSRCID = new JSONObject();

                        JSONObject sourceID = new JSONObject();

                        // src_id_to_mux holds one audio ID and one video ID, each in its own
                        // single-element array.
                        JSONArray audio_src_ids = new JSONArray();
                        audio_src_ids.put(audio.getString("id"));

                        JSONArray video_src_ids = new JSONArray();
                        video_src_ids.put(video.getString("id"));

                        sourceID.put("audio_src_ids", audio_src_ids);
                        sourceID.put("video_src_ids", video_src_ids);

                        contentSRCID.put("src_id_to_mux", sourceID);

                        contentSourceIDS.put(contentSRCID);

                        contentSource.put("content_src_ids", contentSourceIDS);
                        contentSourceSets.put(contentSource);
                        sessionAPIData.put("content_src_id_sets", contentSourceSets);

                        sessionAPIData.put("content_type", "movie");
                        sessionAPIData.put("content_uri", "");

                        JSONObject keep_method = new JSONObject();
                        JSONObject heartbeat = new JSONObject();
                        heartbeat.put("lifetime", session.get("heartbeatLifetime"));

                        keep_method.put("heartbeat", heartbeat);
                        sessionAPIData.put("keep_method", keep_method);
                        sessionAPIData.put("priority", session.get("priority"));

                        JSONObject protoco = new JSONObject();
                        protoco.put("name", "http");

                        JSONObject parameters = new JSONObject();
                        JSONObject http_parameters = new JSONObject();
                        JSONObject parameters_p = new JSONObject();
                        JSONObject http_output_download_parameters = new JSONObject();

                        // The first session URL's isSsl and isWellKnownPort booleans are sent as
                        // the strings "yes" or "no".
                        http_output_download_parameters.put("use_ssl", session.getJSONArray("urls").getJSONObject(0).getBoolean("isSsl") == true ? "yes" : "no");
                        http_output_download_parameters.put("use_well_known_port",
                                session.getJSONArray("urls").getJSONObject(0).getBoolean("isWellKnownPort") != true ? "no" : "yes");

                        parameters_p.put("http_output_download_parameters", http_output_download_parameters);
                        http_parameters.put("parameters", parameters_p);
                        parameters.put("http_parameters", http_parameters);
                        protoco.put("parameters", parameters);

                        sessionAPIData.put("protocol", protoco);

                        sessionAPIData.put("recipe_id", session.get("recipeId"));


                        JSONObject session_operation_auth = new JSONObject();
                        JSONObject session_operation_auth_by_signature = new JSONObject();
                        session_operation_auth_by_signature.put("signature", session.get("signature"));
                        session_operation_auth_by_signature.put("token", session.get("token"));

                        session_operation_auth.put("session_operation_auth_by_signature", session_operation_auth_by_signature);
                        sessionAPIData.put("session_operation_auth", session_operation_auth);


                        sessionAPIData.put("timing_constraint", "unlimited");
                        session_api_data.put("session", sessionAPIData);

                        ArrayList<Header> headers = new ArrayList<>();

                        // Each HEADER_MapTable row supplies a header name at index 0 and its value
                        // at index 1.
                        for (String[] hs : HEADER_MapTable) {
                            headers.add(new BasicHeader(hs[0], hs[1]));
                        }

                        String cookies = CookieManager.getInstance().getCookie(webPageUrl);

                        if (!TextUtils.isEmpty(cookies)) {
                            headers.add(new BasicHeader("Cookie", cookies));
                        }

                        headers.add(new BasicHeader("Content-Type", "application/json"));

                        // The reply must contain data.session.content_uri. Otherwise getJSONObject
                        // or getString throws and the method returns "".
                        JSONObject json = _download_json(apiUrl, headers.toArray(new Header[0]), new StringEntity(session_api_data.toString()), "POST");
                        json = json.getJSONObject("data").getJSONObject("session");
                        apiUrl = json.getString("content_uri");

                        return apiUrl;

                    } catch(Exception e){
                        e.printStackTrace();
                    }

                return "";
            }

        /**
         * Collects cookies from the given headers, fetches the playlist with them, and appends its
         * formats to the shared formats array. Encrypted playlists add nothing. The Cookie header
         * replaces videoInfo's headers only when at least one cookie was found.
         */
        private void extract_m3u8_formats(String m3u8_url, String ext, String entry_protocol, String m3u8_id, ArrayList<Header> extra_param_to_segment_url) {
            ArrayList<Header> hl = new ArrayList<>();
            String cookies = "";
            try {
                for (Header header : extra_param_to_segment_url) {
                    // Each header is parsed as a cookie header. An exception from any header ends
                    // the whole loop but keeps the cookies gathered before it.
                    List<HttpCookie> list = HttpCookie.parse(header.toString());

                    for (int index = 0; index < list.size(); ++index) {
                        // Each cookie is followed by ";", so two cookies give "a=1;b=2;".
                        cookies += list.get(index).toString() + ";";

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(cookies)) {
                hl.add(new BasicHeader("Cookie", cookies));
                videoInfo.setHeaders(hl);
            }
            // Asks getHtml to join lines with "\n\n". The split below uses the same separator, so
            // each playlist line is handled as its own entry.
            String m3u8_doc = getHtml(m3u8_url, hl.toArray(new Header[0]), "GET", "", "\n\n");

            // Both encryption checks leave formats unchanged.
            if (m3u8_doc.contains("#EXT-X-FAXS-CM:")) {
                // encrypted playlist, skip
            } else if (!TextUtils.isEmpty(getFirstGroupPatternWithDetails(m3u8_doc, Pattern.compile("#EXT-X-SESSION-KEY:.*?URI=\"skd://")))) {
                // encrypted playlist, skip
            } else {

                try {

                    // A media playlist, marked by a target duration tag, is itself added as one
                    // format with id m3u8_id.
                    if (m3u8_doc.contains("#EXT-X-TARGETDURATION")) {

                        JSONObject m3u8_format = new JSONObject();
                        m3u8_format.put("url", m3u8_url);
                        m3u8_format.put("format_id", m3u8_id);
                        m3u8_format.put("ext", ext);
                        m3u8_format.put("protocol", entry_protocol);
                        m3u8_format.put("preference", "");
                        formats.put(m3u8_format);

                    }

                    // Media renditions are handled by extract_media before the variant pass.
                    String[] _list = m3u8_doc.split("\n\n");
                    for (String c : _list) {
                        if (c.startsWith("#EXT-X-MEDIA:")) {
                            extract_media(c, m3u8_id, m3u8_url, ext, entry_protocol);
                        }
                    }
                    JSONObject frame_info = null;
                    // Pairs each STREAM-INF line with the next line that is neither a comment nor
                    // blank. frame_info is cleared after use, so a URI with no preceding
                    // STREAM-INF is skipped.
                    for (String c : _list) {
                        if (c.startsWith("#EXT-X-STREAM-INF:")) {
                            frame_info = parse_m3u8_attributes(c);
                        } else if (c.startsWith("#") || TextUtils.isEmpty(c.trim())) {
                            continue;
                        } else {
                            if (frame_info == null) {
                                continue;
                            }
                            int tbr = 0;

                            if (frame_info.has("AVERAGE-BANDWIDTH")) {
                                // Bandwidth is turned into kbit/s with integer division, so
                                // 1280000 gives 1280. AVERAGE-BANDWIDTH is preferred over
                                // BANDWIDTH.
                                tbr = frame_info.getInt("AVERAGE-BANDWIDTH") / 1000;
                            } else if (frame_info.has("BANDWIDTH")) {
                                tbr = frame_info.getInt("BANDWIDTH") / 1000;
                            }

                            ArrayList<String> format_id = new ArrayList<>();

                            if (!TextUtils.isEmpty(m3u8_id)) {
                                format_id.add(m3u8_id);
                            }


                            // Builds the format_id from the prefix plus the stream name, or else
                            // tbr, or else the current format count. With no name and tbr 1280 it
                            // is hls-1280. With tbr 0 and three formats already stored it is
                            // hls-3.
                            String video_name = build_stream_name(frame_info);
                            if (TextUtils.isEmpty(video_name)) {
                                if (tbr > 0) {
                                    format_id.add(String.valueOf(tbr));
                                } else {
                                    format_id.add(String.valueOf(formats.length()));
                                }
                            } else {
                                format_id.add(video_name);
                            }
                            // format_url combines the playlist URL with the trimmed variant line.
                            String manifest_url = format_url(m3u8_url, c.trim());

                            JSONObject item = new JSONObject();
                            item.put("format_id", TextUtils.join("-", format_id));
                            item.put("url", manifest_url);
                            item.put("manifest_url", m3u8_url);
                            item.put("tbr", tbr);
                            item.put("ext", ext);
                            item.put("protocol", entry_protocol);

                            if (frame_info.has("FRAME-RATE")) {
                                item.put("fps", frame_info.getInt("FRAME-RATE"));
                            }
                            String resolution = null;

                            if (frame_info.has("RESOLUTION")) {
                                resolution = frame_info.getString("RESOLUTION");
                            }
                            if (!TextUtils.isEmpty(resolution)) {

                                // A resolution such as 1280x720 gives width "1280" and height
                                // "720", stored as strings.
                                Pattern pattern = Pattern.compile("(\\d+)[xX](\\d+)");
                                Matcher match = pattern.matcher(resolution);
                                if (match.find()) {
                                    item.put("width", match.group(1));
                                    item.put("height", match.group(2));
                                }


                            }


                            formats.put(item);

                            // A progressive URI adds a second entry copied from the item, with
                            // manifest_url removed, protocol set to http, and hls- renamed to
                            // http-. For example, hls-1280 becomes http-1280.
                            if (frame_info.has("PROGRESSIVE-URI")) {
                                String progressive_uri = frame_info.getString("PROGRESSIVE-URI");
                                if (!TextUtils.isEmpty(progressive_uri)) {
                                    JSONObject http_f = new JSONObject(item.toString());
                                    http_f.remove("manifest_url");
                                    String replace = item.getString("format_id").replace("hls-", "http-");
                                    http_f.put("format_id", replace);
                                    http_f.put("protocol", "http");
                                    http_f.put("url", progressive_uri);

                                    formats.put(http_f);
                                }
                            }
                            frame_info = null;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }

        /**
         * Sorts the formats in ascending order and returns the last one, which is the best. The
         * keys are compared in turn: tbr, height, width, http or https protocol over others, and
         * finally format_id compared as text. Numeric keys are read as strings and parsed. A
         * comparison that throws counts as equal. An empty array makes the get(-1) call fail and
         * the exception leaves the method.
         */
        private JSONObject getHighFormat(JSONArray jsonArray) {
            List<JSONObject> jsArray = new ArrayList<>();
            try {
                for (int index = 0; index < jsonArray.length(); index++) {
                    jsArray.add(jsonArray.getJSONObject(index));
                }
                Collections.sort(jsArray, (lhs, rhs) -> {

                    try {
                        int value = 0;

                        if (lhs.has("tbr") && rhs.has("tbr")) {
                            String ltbr = lhs.getString("tbr");
                            String rtbr = rhs.getString("tbr");
                            // Equal values yield 0 so the next key decides. Otherwise the larger
                            // value sorts later.
                            value = Integer.parseInt(ltbr) >= Integer.parseInt(rtbr) ? 1 : -1;
                            if (Integer.valueOf(ltbr).equals(Integer.valueOf(rtbr))) {
                                value = 0;
                            }
                        }

                        if (value != 0) {
                            return value;
                        }

                        value = 0;

                        if (lhs.has("height") && rhs.has("height")) {

                            String lHeight = lhs.getString("height");
                            String rHeight = rhs.getString("height");
                            value = Integer.parseInt(lHeight) >= Integer.parseInt(rHeight) ? 1 : -1;


                            if (Integer.valueOf(lHeight).equals(Integer.valueOf(rHeight))) {
                                value = 0;
                            }
                        }

                        if (value != 0) {
                            return value;
                        }

                        value = 0;

                        if (lhs.has("width") && rhs.has("width")) {
                            String lWidth = lhs.getString("width");
                            String rWidth = rhs.getString("width");
                            value = Integer.parseInt(lWidth) >= Integer.parseInt(rWidth) ? 1 : -1;


                            if (Integer.valueOf(lWidth).equals(Integer.valueOf(rWidth))) {
                                value = 0;
                            }
                        }

                        if (value != 0) {
                            return value;
                        }

                        value = 0;

                        if (lhs.has("protocol") && rhs.has("protocol")) {
                            String lp = lhs.getString("protocol");
                            String rp = rhs.getString("protocol");
                            // When sizes and rates tie, an http or https entry sorts after a
                            // playlist entry and so is chosen. A tie between two http or https
                            // entries falls through to format_id.
                            if ((lp.equals("http") || lp.equals("https")) && (rp.equals("http") || rp.equals("https"))) {
                                value = 0;
                            } else if ((lp.equals("http") || lp.equals("https"))) {
                                value = 1;
                            } else if ((rp.equals("http") || rp.equals("https"))) {
                                value = -1;
                            }

                        }

                        if (value != 0) {
                            return value;
                        }

                        value = 0;

                        if (lhs.has("format_id") && rhs.has("format_id")) {
                            // When every earlier key is equal, format_id is compared as text, so
                            // "hls-b" sorts after "hls-a".
                            return lhs.getString("format_id").compareTo(rhs.getString("format_id"));
                        }

                        return value;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                });

                return jsArray.get(jsArray.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsArray.get(jsArray.size() - 1);
        }

        /**
         * Runs the whole lookup in order: page metadata, then the API fallback, then the session
         * path, then the HLS path, then the title. It always returns "", and the result travels in
         * videoInfo.
         */
        @Override
        protected String doInBackground(String... params) {

            webPageUrl = params[0];
            String videoID = params[1];
            String webpage = null;
            ArrayList<Header> headers = new ArrayList<Header>();
            // These cookies are used only as headers for the API fallback below.
            String cookies = CookieManager.getInstance().getCookie(webPageUrl);

            if (!TextUtils.isEmpty(cookies)) {
                headers.add(new BasicHeader("Cookie", cookies));
            }


            try {

                // The watch page is requested with no extra headers, using the configured address
                // prefix followed by the video ID.
                webpage = getHtml(getPattern(ClaContentInfoPatternDefine.kPatternForAddressPrefix, "http://www.nicovideo.jp/watch/") + videoID, null, "GET", "", null, new ArrayList<>());

                ArrayList<Header> hl = new ArrayList<Header>();

                // Captures the content attribute of the meta tag whose name-like attribute is
                // server-response. That content is expected to be entity-encoded JSON.
                String info = getLastGroupPatternWithDetails(webpage,
                        Pattern.compile("(?isx)<meta(?=[^>]+(?:itemprop|name|property|id|http-equiv)=([\"']?)server\\-response\\1)[^>]+?content=([\"'])(?<content>.*?)\\2", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.COMMENTS));
                JSONObject jInfo = new JSONObject(cleanHtml(info));
                // If data is missing, optJSONObject returns null and the call throws. The catch
                // then tries the API, and api_data keeps its earlier value unless the API returns
                // a data object.
                api_data = new JSONObject(jInfo.optJSONObject("data").optString("response"));
            } catch (Exception e) {

                // webpage could not be loaded or parsed: ask the watch API instead
                try {
                    // The API URL gets the video ID and the current time in milliseconds, and is
                    // sent with the watch-page cookies.
                    JSONObject json = _download_json(String.format(getPattern(ClaContentInfoPatternDefine.kPatternForApiUrl, "https://www.nicovideo.jp/api/watch/v3/%s?_frontendId=6&_frontendVersion=0&actionTrackId=AAAAAAAAAA_%d"), videoID, System.currentTimeMillis()), headers.toArray(new Header[0]), null, "GET");
                    if (json.has("data")) {
                        api_data = json.getJSONObject("data");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }


            if (api_data == null) {
                return "";
            }

            // The HLS path runs only when the session path returns null.
            String video_url = _yield_dmc_formats(api_data, videoID);

            if (video_url == null) {
                video_url = _yield_dms_formats(api_data, videoID);
            }

            // Prefers video.originalTitle and uses video.title only when the first is empty. A
            // JSON error leaves the title unset so the page fallbacks below can fill it.
            if (!api_data.isNull("video")) {
                try {
                    JSONObject api_video = api_data.getJSONObject("video");
                    // Get video title
                    if (!api_video.isNull("originalTitle"))
                        videoTitle = api_video.getString("originalTitle");

                    if (TextUtils.isEmpty(videoTitle))
                        if (!api_video.isNull("title"))
                            videoTitle = api_video.getString("title");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Fallback to Webpage
            if (TextUtils.isEmpty(videoTitle))
                videoTitle = getFirstGroupPatternWithDetails(webpage, Pattern.compile(getPattern(ClaContentInfoPatternDefine.kPatternForTitle, "<title>(.+?)</title>")));

            // The last fallback uses the span pattern directly, not the TITLE key.
            if (TextUtils.isEmpty(videoTitle))
                videoTitle = getFirstGroupPatternWithDetails(webpage, Pattern.compile("<span[^>]+class=\"videoHeaderTitle\"[^>]*>([^<]+)</span>"));

            // Runs after both paths, so this title replaces the one the HLS path set earlier.
            videoInfo.setTitle(videoTitle);
            return "";
        }

        @Override
        protected void onPostExecute(String url) {
            // Delivers the result only when the extractor can still be reached.
            if (weakReference.get() != null) {
                ((ClaVideoExtractorNicoNico) weakReference.get()).finishWithMakeVideoInfo(videoInfo);
            }
            super.onPostExecute(url);
        }
    }

    @Override
    public ArrayList<ClaVideoInfo> getVideos() {
        // Returns null for both a null and an empty list, so callers only ever see a non-empty
        // list or null.
        return videos != null && videos.size() > 0 ? videos : null;
    }

}
