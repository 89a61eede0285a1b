/*
 * Probes URLs over HTTP to decide whether they lead to downloadable media or pages, and reports
 * each verdict as a broadcast limited to this app. It also holds helpers for header strings, user
 * agents, file names, escapes and connectivity. Each probe builds request headers from WebView
 * cookies and extras, picks a user agent through userAgentFor, and sends an async GET. Its handler
 * reads only the response headers in onPreProcessResponse, broadcasts an Intent with url,
 * mime-type and a downloadable flag, then cancels the client's requests. serializeHeaders and
 * parseHeaders form a string round trip that carries the original request headers inside the
 * broadcast.
 */
package app.browser2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selravik.box.application.PremiumBoxApplication;

import com.selravik.box.browser.BrowserUtils;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class WebUtils {
    /**
     * Pairs are written as name###///value and separated by ####////, with no trailing separator;
     * for example, [A: 1, B: 2] becomes "A###///1####////B###///2". A null or empty list gives "".
     */
    public static String serializeHeaders(ArrayList<Header> headers) {
        String serial = "";

        if (headers != null && headers.size() > 0) {
            // The loop stops one pair early, so the last pair is appended after it without a
            // separator.
            for (int index = 0; index < headers.size() - 1; index ++) {
                Header pair = headers.get(index);

                serial += pair.getName() + "###///" + pair.getValue() + "####////";
            }

            serial = serial + headers.get(headers.size() - 1).getName() + "###///" + headers.get(headers.size() - 1).getValue();
        }

        return serial;
    }

    public static ArrayList<Header> parseHeaders(String serial) {
        ArrayList<Header> headers = new ArrayList<>();

        if (TextUtils.isEmpty(serial)) return headers;

        // The pair separator must be split first because ####//// contains ###/// inside it;
        // splitting in the other order would cut every separator into stray pieces. String.split
        // treats both as regular expressions, in which # and / are plain characters.
        String[] pairs = serial.split("####////");

        for (String stuff : pairs) {
            // Empty pieces, such as those from a leading separator, are skipped.
            if (TextUtils.isEmpty(stuff)) continue;

            String[] contents = stuff.split("###///");

            // Only pieces with exactly two parts become headers. A pair with an empty value splits
            // into one piece, because split drops trailing empty strings, so it is lost; so is a
            // value that itself contains ###///.
            if (contents.length == 2) {
                headers.add(new BasicHeader(contents[0], contents[1]));
            }
        }

        return headers;
    }

    public static String decodeUnicodeEscapes(String what) {
        // Replaces each backslash followed by u and four hex digits with that UTF-16 char; for
        // example, a, backslash-u0041, b becomes "aAb".
        int first = what.indexOf("\\u");

        // An escape needs six characters, so a match that starts within the last five characters
        // ends the loop and stays as it is.
        while (first > -1 && first <= what.length() - 6) {
            int code;

            try {
                code = Integer.parseInt(what.substring(first + 2, first + 6), 16);
            } catch (NumberFormatException error) {
                // A non-hex sequence such as backslash-uZZZZ stays in place, and the search
                // resumes two characters further on.
                first = what.indexOf("\\u", first + 2);
                continue;
            }

            what = what.substring(0, first) + (char) code + what.substring(first + 6);

            // The search restarts from the beginning, so a decoded backslash can start a new
            // escape: backslash-u005C followed by u0041 first becomes backslash-u0041 and then A.
            first = what.indexOf("\\u");
        }

        return what;
    }

    public static String fileNameFromUrl(String url) {
        String newUrl = url.substring(url.lastIndexOf('/') + 1);

        int lastDot = newUrl.lastIndexOf('.');

        // A dot at index 0, as in ".cfg", or no dot at all, keeps the whole segment.
        if (lastDot <= 0) {
            lastDot = newUrl.length();
        }

        return newUrl.substring(0, lastDot);
    }

    /**
     * When the application's isShowBookmarks() is true, the stored userAgentString is used
     * whatever the UserAgent index is. Otherwise the index chooses: 0 is a per-domain registered
     * agent or a fixed mobile string, 1 is the stored userAgentString, 2 and 3 are fixed desktop
     * strings, and 4 is the CustomUserAgent preference. An index outside 0 to 4, or an empty
     * stored string, yields "", and every caller here then leaves the client's default agent in
     * place.
     */
    public static String userAgentFor(String url) {
        String userAgent = "";

        if (PremiumBoxApplication.getInstance().isShowBookmarks()) {
            userAgent = PrefsUtils.getString2(PremiumBoxApplication.getInstance(), "PremiumBox", "userAgentString", "");
        } else {
            // Only index 0 clears this flag, which routes the lookup to the domain registry below.
            boolean customUserAgent = true;

            int userAgentStringId = PrefsUtils.getInt2(PremiumBoxApplication.getInstance(), "PremiumBox", "UserAgent", 0);

            switch (userAgentStringId) {
                case 0:
                    customUserAgent = false;
                    break;
                case 1:
                    userAgent = PrefsUtils.getString2(PremiumBoxApplication.getInstance(), "PremiumBox", "userAgentString", "");
                    break;
                case 2:
                    userAgent = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)";
                    break;
                case 3:
                    userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36";
                    break;
                case 4:
                    userAgent = PrefsUtils.getString2(PremiumBoxApplication.getInstance(), "PremiumBox", "CustomUserAgent", "");
                    break;
            }

            if (!customUserAgent) {
                try {
                    // A URISyntaxException leaves userAgent as "", so the registry lookup is
                    // skipped and the fixed mobile string is returned.
                    userAgent = BrowserUtils.getDomainName(url);
                } catch (URISyntaxException error) {
                    error.printStackTrace();
                }

                if (!TextUtils.isEmpty(userAgent)) {
                    // The application maps a domain name to a registered agent. An empty result
                    // also falls through to the fixed mobile string.
                    String registered = PremiumBoxApplication.getInstance().getUserAgentFor(userAgent);

                    if (!TextUtils.isEmpty(registered)) {
                        return registered;
                    }
                }

                userAgent = "Mozilla/5.0 (Linux; U; Android 4.2.2; ja-jp; SOL22 Build/10.3.1.D.0.220) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
            }
        }

        return userAgent;
    }

    public static void sniffDownloadableUrl(final Context ctx, final String url, final String referer,
                                            final String url2, final int webpageIndex, final ArrayList<Header> originalHeaders) {
        // Each probe gets its own client on HTTP port 80 and HTTPS port 443, so cancelAllRequests
        // in its handler ends only this probe's request.
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        List<Header> headers = new ArrayList<>();

        String cookie = "";

        // WebView cookies are added only when originalHeaders carries no cookie, as judged by
        // hasCookie, so an existing Cookie header is not sent twice. When a referer is given, its
        // cookies are used rather than those for url.
        if (!PremiumBoxApplication.getInstance().hasCookie(originalHeaders)) {
            if (!TextUtils.isEmpty(referer)) {
                cookie = CookieManager.getInstance().getCookie(referer);
            } else {
                cookie = CookieManager.getInstance().getCookie(url);
            }
        }

        if (!TextUtils.isEmpty(cookie)) {
            headers.add(new BasicHeader("Cookie", cookie));
        }

        // The headers end up in this order: Cookie, then the original headers, then Referer.
        if (originalHeaders != null) {
            headers.addAll(originalHeaders);
        }

        if (!TextUtils.isEmpty(referer)) {
            headers.add(new BasicHeader("Referer", referer));
        }

        // An empty array selects the get overload without headers below; the null argument in the
        // other overload is the request entity.
        final Header[] sendHeaders = headers.toArray(new Header[] {});

        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            public boolean getUseSynchronousMode() {return false;}
            public void setUseSynchronousMode(boolean value) {}
            public boolean getUsePoolThread() {return false;}
            public void setUsePoolThread(boolean value) {}
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                // All of the probe's work happens here, on the response headers alone. Of the
                // other callbacks, only success and failure act, and they only cancel.
                boolean downloadable = false;

                Header[] responseHeaders = response.getAllHeaders();

                String mime = "";

                long fileSize = 0;

                // Each Content-Type header overwrites mime, but once downloadable is true it stays
                // true. With two Content-Type headers, the last value is the one broadcast.
                for (Header header : responseHeaders) {
                    String header_at = header.getName();

                    if (header_at.equalsIgnoreCase("Content-Type")) {
                        mime = header.getValue();

                        if (BrowserUtils.isAllowedMimeType(mime)) {
                            downloadable = true;

                        } else {
                            // Content types set up for the referer page are matched as substrings
                            // of the mime. An empty list falls back to {"video"}, so "video/mp4"
                            // counts as downloadable.
                            String[] types = PremiumBoxApplication.getInstance().getContentTypesFor(referer);

                            if (types.length <= 0) {
                                types = new String[]{"video"};
                            }

                            for (String type : types) {
                                if (mime.contains(type)) {
                                    downloadable = true;
                                    break;
                                }
                            }

                            if (BrowserUtils.checkM3U8MimeType(mime)) {
                                downloadable = true;
                            } else if (mime.contains("text")) {
                                if (url.contains("iqiyi.com") && url.contains("m3u8")) {
                                    mime = "application/x-mpegurl";

                                    downloadable = true;
                                }
                            }
                        }
                    }

                    if (header_at.equalsIgnoreCase("Content-Length")) {
                        // fileSize stays 0 when the response has no Content-Length.
                        fileSize = Long.parseLong(header.getValue());
                    }
                }

                // The broadcast is sent even when no Content-Type arrived, with mime "" and
                // downloadable false. setPackage limits delivery to receivers in this app.
                Intent intent = new Intent();
                intent.setAction("com.selravik.box.browser.downloadable.url");
                intent.setPackage(ctx.getPackageName());
                intent.putExtra("url", url);
                intent.putExtra("title", url2);
                intent.putExtra("mime-type", mime);
                intent.putExtra("downloadable", downloadable);
                intent.putExtra("webpage_index", webpageIndex);
                intent.putExtra("file_size", fileSize);
                // Receivers can rebuild these headers with parseHeaders.
                intent.putExtra("original_headers", serializeHeaders(originalHeaders));

                ctx.sendBroadcast(intent);

                // Cancelling with interrupt true ends the transfer once the headers have been
                // read.
                client.cancelAllRequests(true);
            }
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {}
            public void sendResponseMessage(HttpResponse response) {}
            public void sendStartMessage() {}
            public void sendFinishMessage() {}
            public void sendProgressMessage(long bytesWritten, long bytesTotal) {}
            public void sendCancelMessage() {}
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBytes) {
                client.cancelAllRequests(true);
            }
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                client.cancelAllRequests(true);
            }
            public void sendRetryMessage(int retryNo) {}
            public URI getRequestURI() {return null;}
            public void setRequestURI(URI requestURI) {}
            public Header[] getRequestHeaders() {return new Header[]{};}
            public void setRequestHeaders(Header[] requestHeaders) {}
            public void setTag(Object TAG) {}
            public Object getTag() {return null;}
        };

        // With redirects followed, the headers examined are those of the final response.
        client.setEnableRedirects(true);

        String userAgent = userAgentFor(url);

        if (!TextUtils.isEmpty(userAgent)) {
            client.setUserAgent(userAgent);
        }

        if (sendHeaders.length == 0) {
            client.get(ctx, url, responseHandler);
        } else {
            client.get(ctx, url, sendHeaders, null, responseHandler);
        }
    }

    /**
     * A lighter probe for a page URL. It sends only the url's own WebView cookie, and it counts an
     * HLS playlist or text/html as downloadable. Its broadcast uses the same action as
     * sniffDownloadableUrl but has no file_size or original_headers extras.
     */
    public static void checkPageDownloadable(final Context ctx, final String url, final String title, final int webpageIndex) {
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        List<Header> headers = new ArrayList<>();

        String cookie = CookieManager.getInstance().getCookie(url);

        if (!TextUtils.isEmpty(cookie)) {
            headers.add(new BasicHeader("Cookie", cookie));
        }

        final Header[] sendHeaders = headers.toArray(new Header[] {});

        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            public boolean getUseSynchronousMode() {return false;}
            public void setUseSynchronousMode(boolean value) {}
            public boolean getUsePoolThread() {return false;}
            public void setUsePoolThread(boolean value) {}
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                boolean downloadable = false;

                Header[] responseHeaders = response.getAllHeaders();

                String mime = "";

                for (Header header : responseHeaders) {
                    String header_at = header.getName();

                    if (header_at.equalsIgnoreCase("Content-Type")) {
                        mime = header.getValue();

                        // Here an HTML page is a positive result, unlike in the media probes,
                        // where only allowed or configured media types count.
                        if (BrowserUtils.checkM3U8MimeType(mime) || mime.contains("text/html")) {
                            downloadable = true;
                        }
                    }
                }

                Intent intent = new Intent();
                intent.setAction("com.selravik.box.browser.downloadable.url");
                intent.setPackage(ctx.getPackageName());
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("mime-type", mime);
                intent.putExtra("webpage_index", webpageIndex);
                intent.putExtra("downloadable", downloadable);

                ctx.sendBroadcast(intent);

                client.cancelAllRequests(true);
            }
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {}
            public void sendResponseMessage(HttpResponse response) {}
            public void sendStartMessage() {}
            public void sendFinishMessage() {}
            public void sendProgressMessage(long bytesWritten, long bytesTotal) {}
            public void sendCancelMessage() {}
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBytes) {
                client.cancelAllRequests(true);
            }
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                client.cancelAllRequests(true);
            }
            public void sendRetryMessage(int retryNo) {}
            public URI getRequestURI() {return null;}
            public void setRequestURI(URI requestURI) {}
            public Header[] getRequestHeaders() {return new Header[]{};}
            public void setRequestHeaders(Header[] requestHeaders) {}
            public void setTag(Object TAG) {}
            public Object getTag() {return null;}
        };

        client.setEnableRedirects(true);

        String userAgent = userAgentFor(url);

        if (!TextUtils.isEmpty(userAgent)) {
            client.setUserAgent(userAgent);
        }

        if (sendHeaders.length == 0) {
            client.get(ctx, url, responseHandler);
        } else {
            client.get(ctx, url, sendHeaders, null, responseHandler);
        }
    }

    /**
     * Probes a file URL for the download screen. It uses its own broadcast action, and it looks up
     * content types by url itself, since there is no referer. Unlike the other probes, it does no
     * text-mime relabelling.
     */
    public static void probeDownloadFile(final Context ctx, final String url) {
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        List<Header> headers = new ArrayList<>();

        String cookie = CookieManager.getInstance().getCookie(url);

        if (!TextUtils.isEmpty(cookie)) {
            headers.add(new BasicHeader("Cookie", cookie));
        }

        final Header[] sendHeaders = headers.toArray(new Header[] {});

        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            public boolean getUseSynchronousMode() {return false;}
            public void setUseSynchronousMode(boolean value) {}
            public boolean getUsePoolThread() {return false;}
            public void setUsePoolThread(boolean value) {}
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                boolean downloadable = false;

                Header[] responseHeaders = response.getAllHeaders();

                String mime = "";

                long fileSize = 0;

                for (Header header : responseHeaders) {
                    String header_at = header.getName();

                    if (header_at.equalsIgnoreCase("Content-Type")) {
                        mime = header.getValue();

                        if (BrowserUtils.isAllowedMimeType(mime)) {
                            downloadable = true;

                        } else {
                            String[] types = PremiumBoxApplication.getInstance().getContentTypesFor(url);

                            if (types.length <= 0) {
                                types = new String[]{"video"};
                            }

                            for (String type : types) {
                                if (mime.contains(type)) {
                                    downloadable = true;
                                    break;
                                }
                            }

                            if (BrowserUtils.checkM3U8MimeType(mime)) {
                                downloadable = true;
                            }
                        }
                    }

                    if ("Content-Length".equalsIgnoreCase(header_at)) {
                        fileSize = Long.parseLong(header.getValue());
                    }
                }

                Intent intent = new Intent();
                intent.setAction("com.selravik.box.download.downloadable.url");
                intent.setPackage(ctx.getPackageName());
                intent.putExtra("url", url);
                intent.putExtra("mime-type", mime);
                intent.putExtra("downloadable", downloadable);
                intent.putExtra("file_size", fileSize);

                ctx.sendBroadcast(intent);

                client.cancelAllRequests(true);
            }
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {}
            public void sendResponseMessage(HttpResponse response) {}
            public void sendStartMessage() {}
            public void sendFinishMessage() {}
            public void sendProgressMessage(long bytesWritten, long bytesTotal) {}
            public void sendCancelMessage() {}
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBytes) {
                client.cancelAllRequests(true);
            }
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                client.cancelAllRequests(true);
            }
            public void sendRetryMessage(int retryNo) {}
            public URI getRequestURI() {return null;}
            public void setRequestURI(URI requestURI) {}
            public Header[] getRequestHeaders() {return new Header[]{};}
            public void setRequestHeaders(Header[] requestHeaders) {}
            public void setTag(Object TAG) {}
            public Object getTag() {return null;}
        };

        client.setEnableRedirects(true);

        String userAgent = userAgentFor(url);

        if (!TextUtils.isEmpty(userAgent)) {
            client.setUserAgent(userAgent);
        }

        if (sendHeaders.length == 0) {
            // The request is tied to the application context, while ctx only supplies the package
            // name and sends the broadcast.
            client.get(PremiumBoxApplication.getInstance(), url, responseHandler);
        } else {
            client.get(PremiumBoxApplication.getInstance(), url, sendHeaders, null, responseHandler);
        }
    }

    // True only when a mobile network is connected and no other network is.
    public static boolean hasDualNetwork(Context ctx) {
        // A network counts as connected if isConnected() is true or its state is CONNECTED. For
        // example, Wi-Fi and mobile both connected gives false, and a missing ConnectivityManager
        // gives false.
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean other = false;
        boolean mobile = false;

        if (manager != null) {
            NetworkInfo[] networks = manager.getAllNetworkInfo();

            for (NetworkInfo network : networks) {
                if (network.isConnected() || network.getState() == NetworkInfo.State.CONNECTED) {
                    if (network.getTypeName().equalsIgnoreCase("MOBILE")) {
                        mobile = true;
                    } else {
                        other = true;
                    }
                }
            }
        }

        return !other && mobile;
    }

    public static boolean isMobileDataConnected(Context ctx) {
        // Looks only at the active network, which must be of mobile type and in the CONNECTED
        // state. No active network gives false.
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo current = manager.getActiveNetworkInfo();

        return current != null && current.getType() == ConnectivityManager.TYPE_MOBILE && current.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isInvalidUrl(String url) {
        return !URLUtil.isValidUrl(url);
    }

    public static boolean isNetworkDisconnected(Context ctx) {
        // Returns true when the manager is missing or no network is in the CONNECTED state, so a
        // network that is still CONNECTING counts as disconnected.
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            NetworkInfo[] networks = manager.getAllNetworkInfo();

            for (NetworkInfo network : networks) {
                if (network.getState() == NetworkInfo.State.CONNECTED) {
                    return false;
                }
            }
        }

        return true;
    }
}
