/*
 * Base machinery for pulling media URLs out of web pages. The outer extractor holds the site
 * patterns, the collected videos and a finish listener, and the nested AsyncTask base provides
 * blocking HTTP fetch helpers, regex and JSON search utilities and an HLS (m3u8) playlist parser.
 * A caller sets a listener and calls start(), which runs startExtract(). When that returns false,
 * finish() hands the videos over at once, and finish() never notifies more than once. Task helpers
 * fetch text with getHtml or _download_json, pick values out with _search_regex or _search_json
 * using patterns from getPattern, and fill the task's formats array. The task reaches its
 * extractor only through a weak reference, so pattern and cookie lookups fall back when the
 * extractor has been collected.
 */
package com.selravik.box.videourlextractor.extractors;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import com.selravik.box.listener.OnExtractFinishListener;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.selravik.box.videourlextractor.common.ClaContentInfoPatternDefine;

import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpEntity;

import cz.msebera.android.httpclient.client.HttpClient;

public class ClaVideoExtractor {
    /**
     * Pairs of MIME type and file extension, with the type in column 0 and the extension in column
     * 1. Several types share an extension, for example video/f4v and video/x-flv both give flv, so
     * a reverse lookup from extension to type is not unique.
     */
    static final String[][] MIME_MapTable = {
            // MIME type, Extension,

            {"video/3gpp", "3gp"},
            {"video/f4v", "flv"},
            {"video/mp4", "mp4"},
            {"video/MP2T", "ts"},
            {"video/quicktime", "mov"},
            {"video/webm", "webm"},
            {"video/x-flv", "flv"},
            {"video/x-ms-asf", "asf"},
            {"audio/mp4", "mp4"},
            {"audio/mpeg", "mp3"},
            {"image/jpeg", "jpg"},
            {"image/png", "png"},
            {"image/gif", "gif"},
            {"application/pdf", "pdf"}
    };

    /**
     * Site-specific pattern set. isEnable checks it for null, but getPattern, getPatternList and
     * updatePatternInfo dereference it directly, so it must be assigned before those run.
     */
    @Nullable
    protected ClaSitePatternData pattern = null;

    /**
     * Result list handed to the listener by finish(). It may still be null at that point if
     * setVideos was never called.
     */
    @Nullable
    protected ArrayList<ClaVideoInfo> videos;

    /**
     * Receives the single onExtractFinished callback. When it is null, finish() still marks the
     * extractor finished but notifies no one.
     */
    @Nullable
    protected OnExtractFinishListener listener;

    /**
     * Guard that makes finish() one-shot. It is never reset, so an extractor instance reports its
     * result only once.
     */
    private boolean isFinished = false;

    /**
     * Page URL being extracted. getStandardHeaderList uses it as the key for looking up WebView
     * cookies.
     */
    String inputUrl = null;

    /**
     * Only the URL is stored here. The pattern and listener must be set separately before start().
     */
    public ClaVideoExtractor(String url) {
        inputUrl = url;
    }

    /**
     * Base task for site extractors. Its helpers run network calls synchronously on the calling
     * thread, so they belong in doInBackground. The formats and groups fields accumulate state
     * across helper calls within one task.
     */
    protected static class BaseExtractorAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Browser-like default request headers that getStandardHeaderList turns into BasicHeader
         * objects in this order. Accept-Encoding allows gzip and deflate, which the fetch helpers
         * decode by hand.
         */
        @NonNull
        protected final String[][] HEADER_MapTable = {
                {"Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"},
                {"Accept-Charset", "UTF-8,*;q=0.5"},
                {"Accept-Encoding", "gzip,deflate,sdch"},
                {"Accept-Language", "en-US,en;q=0.8"},
                {"User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.71 Safari/537.36"},
        };

        /**
         * Weak so that a running task does not keep the extractor alive. Every use checks get()
         * for null before reading the extractor's fields.
         */
        @NonNull
        protected final WeakReference<ClaVideoExtractor> weakReference;

        /**
         * Format entries (JSON objects with url, format_id, ext, protocol and sometimes tbr,
         * width, height or fps) appended by the m3u8 helpers in discovery order.
         */
        @NonNull protected final JSONArray formats = new JSONArray();
        /**
         * Map from an EXT-X-MEDIA GROUP-ID to the array of media entries in that group.
         * extract_media fills it and build_stream_name reads it, so media lines must be parsed
         * before stream lines.
         */
        @NonNull protected final JSONObject groups = new JSONObject();
        @NonNull protected JSONObject finalObject = new JSONObject();

        BaseExtractorAsyncTask(ClaVideoExtractor extractor) {
            weakReference = new WeakReference<>(extractor);
        }

        /**
         * The base implementation does no work and yields null.
         */
        @Override
        protected String doInBackground(@NonNull String[] datas) {
            return null;
        }

        /**
         * Variant that collects no response headers, because it passes null for responseHeaders.
         */
        @NonNull
        protected String getHtml(@NonNull String url, Header[] standardHeaderList,
                        @NonNull String method, @NonNull String body, @NonNull String separator) {
            return getHtml(url, standardHeaderList, method, body, separator, null);
        }

        /**
         * Reads a redirect target without following it. It returns the Location header value,
         * which is null when the response has none, or an empty string when any exception occurs.
         */
        @Nullable
        protected String getLocation(@NonNull String url, @NonNull Header[] headers) {
            try {
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();

                // default is GET
                con.setInstanceFollowRedirects(false);

                // The caller's headers are copied one by one. A duplicate name overwrites the
                // earlier value, because setRequestProperty replaces rather than appends.
                for (Header header : headers) {
                    con.setRequestProperty(header.getName(), header.getValue());
                }

                // normally, 3xx is redirect
                return con.getHeaderField("Location");
            } catch (Exception e) {
                // An empty string here means the request failed, while null means it succeeded
                // without a Location header. Callers can tell the two apart this way.
                return "";
            }
        }

        /**
         * Fetches a URL as text and joins its lines. Each readLine result has its terminator
         * stripped, so separator is appended after every line to keep line boundaries visible.
         * With separator "\n\n", the body "#EXTM3U\nA" becomes "#EXTM3U\n\nA\n\n". When
         * responseHeaders is given, the Set-Cookie headers of the response are appended to it. Any
         * exception yields an empty string, never null.
         */
        @NonNull
        protected String getHtml(@NonNull String url, Header[] headers, @NonNull String method,
                        String body, @NonNull String separator, @Nullable ArrayList<Header> responseHeaders) {
            try {
                // A new client is created per call, so no cookies or connections carry over
                // between requests.
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse;
                // Only the exact string "POST" selects a POST request. Any other method value,
                // including "post", sends a GET.
                if(method.equals("POST")) {
                    HttpPost postRequest = new HttpPost(url);
                    if (headers != null)
                        postRequest.setHeaders(headers);

                    // An empty or null body sends a POST with no entity.
                    if (!TextUtils.isEmpty(body)) {
                        StringEntity params = new StringEntity(body);
                        postRequest.setEntity(params);
                    }
                    httpResponse = httpClient.execute(postRequest);
                }
                else {
                    HttpGet getReqest = new HttpGet(url);
                    if (headers != null)
                        getReqest.setHeaders(headers);
                    httpResponse = httpClient.execute(getReqest);
                }

                if (httpResponse == null) {
                    return "";
                }

                InputStream putData = httpResponse.getEntity().getContent();
                BufferedReader reader = null;
                String charset = null;

                // The charset is taken from the Content-Type header. For example "text/html;
                // charset=ISO-8859-1" yields ISO-8859-1.
                Header headerPair = httpResponse.getEntity().getContentType();
                if (headerPair != null) {
                    Pattern charsetPattern = Pattern.compile("charset=([\\w-]+)");

                    Matcher matcher = charsetPattern.matcher(headerPair.getValue());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                    }
                }

                // When no charset was found, UTF-8 is used for decoding.
                if (TextUtils.isEmpty(charset)) charset = "utf-8";

                // The response stream is decoded by hand. The first gzip or deflate element found
                // in Content-Encoding chooses the decompressor.
                Header contentEncoding = httpResponse.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    for (HeaderElement codecs : contentEncoding.getElements()) {
                        if (codecs.getName().equalsIgnoreCase("gzip")) {
                            InputStream stream = new GZIPInputStream(putData);
                            reader = new BufferedReader(new InputStreamReader(stream, charset));
                            break;
                        }
                        if (codecs.getName().equalsIgnoreCase("deflate")) {
                            InputStream stream = new InflaterInputStream(putData);
                            reader = new BufferedReader(new InputStreamReader(stream, charset));
                            break;
                        }
                    }
                    // An encoding that is neither gzip nor deflate, such as br, falls back to
                    // reading the raw stream.
                    if (reader == null)
                        reader = new BufferedReader(new InputStreamReader(putData, charset));
                } else
                    reader = new BufferedReader(new InputStreamReader(putData, charset));

                StringBuilder sb = new StringBuilder();
                String line;
                // An empty separator joins the lines with nothing between them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);

                    if (!TextUtils.isEmpty(separator)) sb.append(separator);
                }

                putData.close();
                String data = sb.toString();
                // Cookies are collected only after the body has been read fully. If reading
                // throws, nothing is added to responseHeaders.
                if (responseHeaders != null)
                    responseHeaders.addAll(new ArrayList<Header>(Arrays.asList(httpResponse.getHeaders("set-cookie"))));

                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after any exception, so a failed network call looks the same as an empty
            // page.
            return "";
        }

        /**
         * Performs a GET or POST like getHtml and parses the whole body as one JSON object. It
         * returns null when the request fails, the body is not a JSON object, or any other
         * exception occurs. It also loads the response cookies into the process-wide java.net
         * cookie handler.
         */
        @Nullable
        protected JSONObject _download_json(String url, Header[] standardHeaderList,
                            HttpEntity entity, @NonNull String method) {
            try {
                JSONObject _json = null;
                String data = "";

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse;
                if(method.equals("POST")) {
                    HttpPost postRequest = new HttpPost(url);
                    if (standardHeaderList != null)
                        postRequest.setHeaders(standardHeaderList);

                    if (entity != null)
                        postRequest.setEntity(entity);

                    httpResponse = httpClient.execute(postRequest);
                } else {
                    HttpGet getReqest = new HttpGet(url);

                    if (standardHeaderList != null)
                        getReqest.setHeaders(standardHeaderList);

                    httpResponse = httpClient.execute(getReqest);
                }

                if (httpResponse == null) {
                    return null;
                }

                // Each Set-Cookie header installs a fresh CookieManager as the JVM default before
                // its cookies are added. Only the cookies of the last such header therefore remain
                // in the default store.
                for (Header header : httpResponse.getHeaders("Set-Cookie")) {
                    List<HttpCookie> cookies = HttpCookie.parse(header.toString());
                    // Lines are joined without a separator. This keeps the JSON valid, because raw
                    // line breaks can only occur between JSON tokens, never inside strings.
                    CookieHandler.setDefault(new CookieManager());

                    for(int j = 0; j < cookies.size(); j++){
                        ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(new URI(cookies.get(j).getDomain()), cookies.get(j));
                    }
                }

                InputStream putData = httpResponse.getEntity().getContent();
                BufferedReader reader = null;
                String charset = null;

                Header headerPair = httpResponse.getEntity().getContentType();
                if (headerPair != null) {
                    Pattern charsetPattern = Pattern.compile("charset=([\\w-]+)");

                    Matcher matcher = charsetPattern.matcher(headerPair.getValue());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) charset = "utf-8";

                Header contentEncoding = httpResponse.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    for (HeaderElement codecs : contentEncoding.getElements()) {
                        if (codecs.getName().equalsIgnoreCase("gzip")) {
                            InputStream stream = new GZIPInputStream(putData);
                            reader = new BufferedReader(new InputStreamReader(stream, charset));
                            break;
                        }
                        if (codecs.getName().equalsIgnoreCase("deflate")) {
                            InputStream stream = new InflaterInputStream(putData);
                            reader = new BufferedReader(new InputStreamReader(stream, charset));
                            break;
                        }
                    }
                    if (reader == null)
                        reader = new BufferedReader(new InputStreamReader(putData, charset));
                } else
                    reader = new BufferedReader(new InputStreamReader(putData, charset));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                putData.close();
                data = sb.toString();
                // The JSONObject constructor throws for an empty body or a top-level array. The
                // catch below turns that into a null return.
                _json = new JSONObject(data);

                return _json;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Same as the first overload, except that Set-Cookie headers are copied into
         * responseHeaders instead of the global cookie handler. The headers are copied only after
         * the JSON parses successfully.
         */
        @Nullable
        protected JSONObject _download_json(@NonNull String url, final Header[] headers, HttpEntity entity,
                                  @NonNull String method, @Nullable ArrayList<Header> responseHeaders) {
            try {
                JSONObject _json = null;
                String data = "";

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse;
                if(method.equals("POST")) {
                    HttpPost postRequest = new HttpPost(url);
                    if (headers != null)
                        postRequest.setHeaders(headers);

                    if (entity != null)
                        postRequest.setEntity(entity);

                    httpResponse = httpClient.execute(postRequest);
                }
                else {
                    HttpGet getReqest = new HttpGet(url);
                    if (headers != null)
                        getReqest.setHeaders(headers);

                    httpResponse = httpClient.execute(getReqest);
                }

                if (httpResponse == null) {
                    return null;
                }

                InputStream putData = httpResponse.getEntity().getContent();
                BufferedReader reader = null;
                String charset = null;

                Header headerPair = httpResponse.getEntity().getContentType();
                if (headerPair != null) {
                    Pattern charsetPattern = Pattern.compile("charset=([\\w-]+)");

                    Matcher matcher = charsetPattern.matcher(headerPair.getValue());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) charset = "utf-8";

                Header contentEncoding = httpResponse.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    for (HeaderElement codecs : contentEncoding.getElements()) {
                        if (codecs.getName().equalsIgnoreCase("gzip")) {
                            InputStream stream = new GZIPInputStream(putData);
                            reader = new BufferedReader(new InputStreamReader(stream, charset));
                            break;
                        }
                        if (codecs.getName().equalsIgnoreCase("deflate")) {
                            InputStream stream = new InflaterInputStream(putData);
                            reader = new BufferedReader(new InputStreamReader(stream, charset));
                            break;
                        }
                    }
                    if (reader == null)
                        reader = new BufferedReader(new InputStreamReader(putData, charset));
                } else
                    reader = new BufferedReader(new InputStreamReader(putData, charset));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                putData.close();
                data = sb.toString();
                _json = new JSONObject(data);

                if (responseHeaders != null)
                    responseHeaders.addAll(new ArrayList<Header>(Arrays.asList(httpResponse.getHeaders("set-cookie"))));

                return _json;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * Tries each pattern in list order and returns capture group 1 of the first one that
         * matches with a non-empty value. Patterns that fail to compile are skipped. The result is
         * "" for an empty list or when no pattern compiles. It is null when the last compiled
         * pattern finds no match.
         */
        @Nullable
        protected String _search_regex(@NonNull ArrayList<String> pattern_list, @NonNull String data) {
            String ret_value = "";
            Pattern pt;
            for(int i = 0; i < pattern_list.size(); i++) {
                try {
                    // Pattern text usually comes from site data, so a bad expression is skipped
                    // here instead of ending the search.
                    pt = Pattern.compile(pattern_list.get(i));
                } catch (Exception e) {
                    continue;
                }

                ret_value = getFirstGroupPatternWithDetails(data, pt);
                if (!TextUtils.isEmpty(ret_value)) {
                    break;
                }
            }

            return ret_value;
        }

        /**
         * Returns group 1 of the first match, or null when there is none. The pattern must define
         * at least one capture group.
         */
        protected String getFirstGroupPatternWithDetails(@NonNull String data, @NonNull Pattern patternDetails) {
            Matcher m = patternDetails.matcher(data);
            if (m.find()) {
                return m.group(1);
            } else {
                return null;
            }
        }

        /**
         * Scans every match and keeps the highest-numbered group of the last one. For example,
         * pattern "(a)(b)" on "abab" yields the b from the second match. It returns "" when
         * nothing matches.
         */
        protected String getLastGroupPatternWithDetails(@NonNull String data, @NonNull Pattern patternDetails) {
            Matcher m = patternDetails.matcher(data);

            String retVal = "";
            while (m.find()){
                retVal = m.group(m.groupCount());
            }

            return retVal;
        }

        /**
         * Returns an immutable snapshot of the first match so the caller can read several groups,
         * or null when there is no match.
         */
        protected MatchResult getMatchResultWithDetails(@NonNull String data, @NonNull Pattern patternDetails) {
            Matcher m = patternDetails.matcher(data);
            if (m.find()) {
                return m.toMatchResult();
            } else {
                return null;
            }
        }

        /**
         * Looks up a site-specific pattern by key. It falls back to defaultPattern when the
         * extractor is gone or the stored value is null or empty.
         */
        protected String getPattern(@NonNull String key, @NonNull String defaultPattern) {
            if (weakReference.get() == null) return defaultPattern;

            String retPattern = weakReference.get().pattern.getPatternMap().get(key);
            if (TextUtils.isEmpty(retPattern)) retPattern = defaultPattern;

            return retPattern;
        }

        /**
         * Finds a JSON object literal after a marker and before a semicolon. json_name is inserted
         * as regex text, so its metacharacters act as regex. The DOTALL group is greedy and spans
         * to the last "}" that is followed by optional whitespace and ";". For example, marker
         * "data\\s*=" on "data = {\"a\":1};" yields {"a":1}. The named json group is also group 1,
         * because the other groups are non-capturing.
         */
        protected String _search_json(@NonNull String json_name, @NonNull String data) {
            String pattern = "(?:"+json_name+")\\s*(?<json>\\{(?s:.+)\\})\\s*(?:;)";
            ArrayList<String> pattern_list = new ArrayList();
            pattern_list.add(pattern);

            return _search_regex(pattern_list, data);
        }

        /**
         * Same as the one-argument form, but the regex given as extra_pattern must follow the
         * closing brace instead of ";".
         */
        protected String _search_json(@NonNull String json_name, @NonNull String data, String extra_pattern) {
            String pattern = "(?:"+json_name+")\\s*(?<json>\\{(?s:.+)\\})\\s*(?:"+extra_pattern+")";
            ArrayList<String> pattern_list = new ArrayList();
            pattern_list.add(pattern);

            return _search_regex(pattern_list, data);
        }

        // splits a query string into decoded key/value pairs
        protected JSONObject compat_parse_qs(@NonNull String query) throws UnsupportedEncodingException {
            // Each pair is split at its first "=" and both sides are URL-decoded as UTF-8. For
            // example "a=1&b=x%20y" gives {"a":"1","b":"x y"}. A repeated key keeps its last
            // value.
            JSONObject params = new JSONObject();
            for (String pair : query.split("&")) {
                int separatorIndex = pair.indexOf("=");
                try {
                    params.put(URLDecoder.decode(pair.substring(0, separatorIndex), "UTF-8"),
                            URLDecoder.decode(pair.substring(separatorIndex + 1), "UTF-8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return params;
        }

        // support for common m3u8 links
        public JSONObject parse_m3u8_attributes(@NonNull String attrs) {
            // Parses an HLS attribute list into string values. For example
            // 'BANDWIDTH=1280000,CODECS="avc1,mp4a"' gives BANDWIDTH "1280000" and CODECS
            // "avc1,mp4a". A quoted value may contain commas, and the tag prefix before the first
            // key is skipped because it is not followed by "=".
            JSONObject info = new JSONObject();

            Pattern pr = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]+\"|[^\",]+)(?:,|$)");
            for(Matcher m = pr.matcher(attrs);m.find();){
                try {
                    String key = m.group(1);
                    String val = m.group(2);
                    if(val == null || key == null) {
                        continue;
                    }

                    // Removes the surrounding double quotes kept by the regex alternative for
                    // quoted values.
                    if(val.startsWith("\"")){
                        val = val.substring(1,val.length() - 1);
                    }

                    info.put(key, val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return info;
        }

        // registers an #EXT-X-MEDIA entry in its group and adds video/audio renditions as formats
        public void extract_media(@NonNull String x_media_line, String m3u8_id, @NonNull String m3u8_url,
                                  String ext, String entry_protocol) {
            // Every media line that has TYPE, GROUP-ID and NAME is recorded in groups, including
            // subtitle entries. Only VIDEO and AUDIO entries with a URI also become formats.
            JSONObject media = parse_m3u8_attributes(x_media_line);
            try {
                String format_id = "";

                String media_type = "";
                if (media.has("TYPE")) {
                    media_type = media.getString("TYPE");
                }

                String group_id = "";
                if (media.has("GROUP-ID")) {
                    group_id = media.getString("GROUP-ID");
                }

                String name = "";
                if (media.has("NAME")) {
                    name = media.getString("NAME");
                }

                // Entries missing any of the three attributes are dropped entirely, so
                // build_stream_name cannot find them later.
                if (TextUtils.isEmpty(media_type) || TextUtils.isEmpty(group_id) || TextUtils.isEmpty(name)) {
                    return;
                }

                // Media entries are appended to their group in playlist order. build_stream_name
                // reads index 0, the first entry of the group.
                if (groups.has(group_id)) {
                    groups.getJSONArray(group_id).put(media);
                } else {
                    JSONArray group_arr = new JSONArray();
                    group_arr.put(media);
                    groups.put(group_id, group_arr);
                }

                if (!media_type.equals("VIDEO") && !media_type.equals("AUDIO")) {
                    return;
                }

                String media_url = "";
                if (media.has("URI")) {
                    media_url = media.getString("URI");
                }

                if (TextUtils.isEmpty(media_url)) {
                    return;
                }

                // The id is built from m3u8_id, group and name joined by hyphens. For example
                // "hls", "aud1" and "English" give "hls-aud1-English".
                if (!TextUtils.isEmpty(m3u8_id)) {
                    format_id = m3u8_id + "-";
                }

                if (!TextUtils.isEmpty(group_id)) {
                    format_id = format_id + group_id + "-";
                }

                if (!TextUtils.isEmpty(name)) {
                    format_id = format_id + name;
                }

                JSONObject format = new JSONObject();
                format.put("format_id", format_id);
                format.put("url", format_url(m3u8_url, media_url));
                format.put("manifest_url", m3u8_url);
                format.put("ext", ext);
                format.put("protocol", entry_protocol);
                formats.put(format);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the default browser headers plus, when grabCookies is set and the extractor still
         * exists, a Cookie header holding the WebView cookies stored for inputUrl.
         */
        @NonNull
        protected Header[] getStandardHeaderList(boolean grabCookies) {
            ArrayList<Header> retHeaders = new ArrayList<>();
            for(String[] headerList: HEADER_MapTable) {
                retHeaders.add(new BasicHeader(headerList[0], headerList[1]));
            }

            // The cookie is read from the Android WebView CookieManager, not from the java.net
            // handler that _download_json fills.
            if (grabCookies) {
                if (weakReference.get() != null) {
                    String cookie = android.webkit.CookieManager.getInstance().getCookie(weakReference.get().inputUrl);
                    if (!TextUtils.isEmpty(cookie)) {
                        retHeaders.add(new BasicHeader("Cookie", cookie));
                    }
                }
            }

            return retHeaders.toArray(new Header[0]);
        }

        /**
         * Picks a label for a variant stream. It uses the stream's own NAME, then the NAME of the
         * first media entry in its VIDEO group, then the group id itself. It returns "" when none
         * applies.
         */
        public String build_stream_name(@NonNull JSONObject info) {
            String stream_name = "";
            try {
                if (info.has("NAME")) {
                    stream_name = info.getString("NAME");
                }

                if (!TextUtils.isEmpty(stream_name)) {
                    return stream_name;
                }

                if (info.has("VIDEO")) {
                    String group_id = info.getString("VIDEO");

                    if (!TextUtils.isEmpty(group_id)) {
                        // Throws when the group was never recorded by extract_media. The catch
                        // below then makes the result "".
                        JSONArray group_arr = groups.getJSONArray(group_id);
                        JSONObject group_info = group_arr.getJSONObject(0);

                        if (group_info.has("NAME")) {
                            stream_name = group_info.getString("NAME");
                        }

                        if (TextUtils.isEmpty(stream_name)) {
                            stream_name = group_id;
                        }

                        return stream_name;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stream_name;
        }

        public String format_url(@NonNull String manifest_url, @NonNull String stream_url) {
            if (Pattern.compile("^https?://").matcher(stream_url).find()) {
                return stream_url;
            }

            return manifest_url + stream_url;
        }

        /**
         * Downloads an HLS playlist and appends its formats to the formats field. preference
         * serves as the format_id prefix. A media playlist adds itself as one format, and a master
         * playlist adds one format per variant, plus one per EXT-X-MEDIA rendition and per
         * PROGRESSIVE-URI.
         */
        protected void _extract_m3u8_formats(@NonNull String m3u8_url, @NonNull String ext, @NonNull String entry_protocol, @NonNull String preference) {
            // The "\n\n" separator lets the text be split back into its original lines below.
            String m3u8_doc = getHtml(m3u8_url, getStandardHeaderList(true), "GET", "", "\n\n");

            final String FAXS = "#EXT-X-FAXS-CM:";
            String SKD = "#EXT-X-SESSION-KEY:.*?URI=\"skd://";
            // Playlists that carry a FAXS or skd session key are left out, and no formats are
            // added for them.
            if (m3u8_doc.contains(FAXS)) {
                return;
            }

            Pattern skdPattern = Pattern.compile(SKD);
            if (skdPattern.matcher(m3u8_doc).find()) {
                return;
            }

            try {
                // A target duration marks a media playlist, which is playable directly, so the
                // manifest URL itself becomes a format.
                if(m3u8_doc.contains("#EXT-X-TARGETDURATION")) {
                    JSONObject format = new JSONObject();
                    format.put("url", m3u8_url);
                    format.put("format_id", preference);
                    format.put("ext", ext);
                    format.put("protocol", entry_protocol);
                    format.put("preference", "");
                    formats.put(format);
                }

                // Trailing empty pieces are dropped by split, and the blank pieces between lines
                // come out as empty strings that both loops ignore.
                String[] lines = m3u8_doc.split("\n\n");

                String line = "";
                JSONObject last_info = null;
                // First pass: every EXT-X-MEDIA line is processed before any variant, so groups is
                // complete when build_stream_name needs it.
                for (int i = 0; i < lines.length; i++) {
                    line = lines[i];
                    if(line.startsWith("#EXT-X-MEDIA:")) {
                        extract_media(line, preference, m3u8_url, ext, entry_protocol);
                    }
                }

                // Second pass: each EXT-X-STREAM-INF line sets last_info, and the next
                // non-comment, non-blank line is taken as that variant's URI.
                for (int i = 0; i < lines.length; i++) {
                    line = lines[i];
                    if(line.startsWith("#EXT-X-STREAM-INF:")) {
                        last_info = parse_m3u8_attributes(line);
                    } else if(!line.startsWith("#") && !TextUtils.isEmpty(line.trim())) {
                        // A URI line that has no preceding STREAM-INF tag is skipped.
                        if(last_info == null) {
                            continue;
                        }

                        // The bandwidth in bit/s is turned into kbit/s by integer division. For
                        // example AVERAGE-BANDWIDTH 1280000 gives tbr 1280. AVERAGE-BANDWIDTH
                        // takes precedence over BANDWIDTH.
                        int tbr = 0;
                        if(last_info.has("AVERAGE-BANDWIDTH")) {
                            tbr = last_info.getInt("AVERAGE-BANDWIDTH") / 1000;
                        } else if(last_info.has("BANDWIDTH")) {
                            tbr = last_info.getInt("BANDWIDTH") / 1000;
                        }

                        // The id is the prefix, then the stream name, or failing that tbr, or
                        // failing that the current count of formats. For example prefix "hls" with
                        // tbr 1280 and no name gives "hls-1280".
                        ArrayList<String> format_id = new ArrayList();
                        if(!TextUtils.isEmpty(preference)) format_id.add(preference);

                        String stream_name = build_stream_name(last_info);
                        if(TextUtils.isEmpty(stream_name)) {
                            if(tbr > 0) {
                                format_id.add(String.valueOf(tbr));
                            } else {
                                format_id.add(String.valueOf(formats.length()));
                            }
                        } else {
                            format_id.add(stream_name);
                        }

                        String stream_url = line.trim();

                        JSONObject format = new JSONObject();
                        format.put("format_id", TextUtils.join("-", format_id));
                        format.put("url", format_url(m3u8_url, stream_url));
                        format.put("manifest_url", m3u8_url);
                        format.put("tbr", tbr);
                        format.put("ext", ext);
                        format.put("protocol", entry_protocol);
                        if(last_info.has("FRAME-RATE")) {
                            format.put("fps", last_info.getInt("FRAME-RATE"));
                        }

                        if(last_info.has("RESOLUTION")) {
                            String resolution = last_info.getString("RESOLUTION");

                            if(!TextUtils.isEmpty(resolution)) {
                                // RESOLUTION such as "1280x720" gives width "1280" and height
                                // "720", stored as strings.
                                Pattern resPattern = Pattern.compile("(\\d+)[xX](\\d+)");
                                Matcher m = resPattern.matcher(resolution);
                                if (m.find()) {
                                    format.put("width", m.group(1));
                                    format.put("height", m.group(2));
                                }
                            }
                        }

                        formats.put(format);

                        // A progressive HTTP twin of the variant is added as well. "hls-" in its
                        // id becomes "http-", so "hls-720" turns into "http-720".
                        if(last_info.has("PROGRESSIVE-URI")) {
                            String http_url = last_info.getString("PROGRESSIVE-URI");
                            if(!TextUtils.isEmpty(http_url)) {
                                // Round-tripping through toString makes a separate copy, so edits
                                // to it leave the HLS entry already in formats unchanged.
                                JSONObject http_f = new JSONObject(format.toString());
                                http_f.remove("manifest_url");
                                http_f.put("format_id", format.getString("format_id").replace("hls-", "http-"));
                                http_f.put("protocol", "http");
                                http_f.put("url", http_url);
                                formats.put(http_f);
                            }
                        }

                        // Clearing last_info ties each STREAM-INF tag to exactly one URI line.
                        last_info = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sums the EXTINF segment durations of a playlist. It returns 0 for FAXS or skd-keyed
         * playlists or a failed fetch.
         */
        protected int _parse_m3u8_vod_duration(@NonNull String m3u8_url) {
            String m3u8_doc = getHtml(m3u8_url, getStandardHeaderList(true), "GET", "", "\n\n");

            final String FAXS = "#EXT-X-FAXS-CM:";
            String SKD = "#EXT-X-SESSION-KEY:.*?URI=\"skd://";
            if (m3u8_doc.contains(FAXS)) {
                return 0;
            }

            Pattern skdPattern = Pattern.compile(SKD);
            if (skdPattern.matcher(m3u8_doc).find()) {
                return 0;
            }

            int duration = 0;
            try {
                String[] lines = m3u8_doc.split("\n\n");

                String line = "";
                for (int i = 0; i < lines.length; i++) {
                    line = lines[i];
                    if(line.startsWith("#EXTINF:")) {
                        // For example "#EXTINF:10," becomes "10" and adds 10. A value that
                        // Integer.parseInt rejects ends the loop through the catch, and the sum
                        // collected so far is returned.
                        String foo_duration = line.replace("#EXTINF:", "").replace(",", "");
                        duration += Integer.parseInt(foo_duration);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return duration;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Leaves inputUrl null. The pattern, listener and videos still have to be set before use.
     */
    public ClaVideoExtractor() {
    }

    // subclasses override this; returning false finishes right away
    public boolean startExtract() {
        return false;
    }

    // starts extraction and finishes at once if it could not be started
    public void start() {
        // When startExtract returns true, the subclass is responsible for calling finish() itself
        // once its work completes.
        if(!startExtract()) {
            finish();
        }
    }

    // hands the collected videos to the listener, only once
    public void finish() {
        // Calls after the first one return here, so the listener is called at most once per
        // extractor.
        if(isFinished) return;
        isFinished = true;

        if(listener != null) listener.onExtractFinished(videos);
    }

    /**
     * Same lookup as the task's getPattern but without a weak-reference check. The pattern field
     * must be non-null.
     */
    protected String getPattern(@NonNull String key, @NonNull String defaultPattern) {
        String retPattern = pattern.getPatternMap().get(key);
        if (TextUtils.isEmpty(retPattern)) retPattern = defaultPattern;

        return retPattern;
    }

    /**
     * A stored value can hold several alternative regexes separated by a blank line. For example
     * "a\n\nb" gives ["a","b"], the kind of list _search_regex tries in order.
     */
    protected ArrayList<String> getPatternList(@NonNull String key, @NonNull String defaultPattern) {
        String retPattern = pattern.getPatternMap().get(key);
        if (TextUtils.isEmpty(retPattern)) retPattern = defaultPattern;
        String[] split = retPattern.split("\n\n");

        return new ArrayList<>(Arrays.asList(split));
    }

    /**
     * Returns group 1 of the first match, or null when the pattern finds nothing.
     */
    String getFirstGroupPatternWithDetails(@NonNull String data, @NonNull Pattern patternDetails) {
        Matcher m = patternDetails.matcher(data);
        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * Enabled only when the site pattern exists and its enable entry is exactly "YES",
     * case-sensitive.
     */
    public boolean isEnable() {
        if (pattern == null) return false;

        String val = pattern.getPatternMap().get(ClaContentInfoPatternDefine.kPatternForEnable);
        if (val == null) return false;

        return val.equals("YES");
    }

    public void setListener(@NonNull OnExtractFinishListener listener)
    {
        this.listener = listener;
    }

    /**
     * Replaces the list reference that finish() later delivers.
     */
    public void setVideos(@NonNull ArrayList<ClaVideoInfo> videos) {
        this.videos = videos;
    }

    @Nullable
    public ArrayList<ClaVideoInfo> getVideos() {
        return videos;
    }

    /**
     * Applies a JSON object of overrides to the pattern map. Only keys already in the map are
     * replaced. For example, with the existing map {"k1":"x"} and the update {"k1":"y","k9":"z"},
     * k1 becomes "y" and k9 is ignored. Values are read with getString, so numbers are stored as
     * text. Malformed JSON leaves the map unchanged.
     */
    public void updatePatternInfo(@NonNull String jsonObj) {
        if (TextUtils.isEmpty(jsonObj)) {
            return;
        }

        try {
            JSONObject updateObj = new JSONObject(jsonObj);
            if (updateObj.length() <= 0) {
                return;
            }

            Iterator<String> iterator = updateObj.keys();
            Map<String, String> foo = pattern.getPatternMap();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The containsKey check keeps a pattern update from adding keys the site pattern
                // did not already define.
                if (foo.containsKey(key)) {
                    foo.remove(key);
                    foo.put(key, updateObj.getString(key));
                }
            }
            pattern.setPatternMap(foo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
