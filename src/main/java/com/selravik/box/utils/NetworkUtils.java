/*
 * Checks device connectivity, parses URLs and header strings, and probes a URL over HTTP to judge
 * from its response headers whether the content can be downloaded. Each of the three
 * guessDownloadable methods builds Cookie and extra request headers, picks a User-Agent through
 * getUserAgentString and starts an asynchronous GET. It judges the response in
 * onPreProcessResponse from headers alone, broadcasts an Intent with the verdict, then cancels its
 * client. convertHeaderToString and convertStringToHeader are a matched pair that carry headers
 * through an Intent extra as one string. User-Agent choice reads settings through PreferenceUtils.
 */
package com.selravik.box.utils;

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

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicHeader;

public class NetworkUtils {
    /**
     * Returns true unless at least one network from getAllNetworkInfo is in the CONNECTED state,
     * whatever its type; a missing ConnectivityManager also gives true.
     */
    public static boolean isNetworkUnavailable(Context context) {
        boolean unavailable = true;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo info : netInfos) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    unavailable = false;
                }

            }
        }

        return unavailable;
    }


    /**
     * Unlike isNetworkUnavailable, only connected WIFI, MOBILE or ETHERNET networks count, matched
     * by type name without regard to case; a connected network whose type name is anything else
     * leaves the result true.
     */
    public static boolean hasntNetworkConnection(Context context) {
        int hasWIFINetwork = 0;
        int hasMobileNetwork = 0;
        int hasEthernetNetwork = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo info : netInfos) {

                // The int flags act as booleans that are only ever set to 1 and never reset, so
                // one connected entry of a type is enough.
                if (info.getTypeName().equalsIgnoreCase("WIFI"))
                    if (info.isConnected()) hasWIFINetwork = 1;
                if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (info.isConnected()) hasMobileNetwork = 1;

                if (info.getTypeName().equalsIgnoreCase("ETHERNET"))
                    if (info.isConnected()) hasEthernetNetwork = 1;

            }
        }

        return !((hasWIFINetwork == 1)
                || (hasMobileNetwork == 1) || (hasEthernetNetwork == 1));

    }

    /**
     * True only when a MOBILE network is connected and neither WIFI nor ETHERNET is; for example
     * WIFI plus MOBILE gives false, and nothing connected gives false.
     */
    public static boolean hasOnlyMobileConnection(Context context) {
        int hasWIFINetwork = 0;
        int hasMobileNetwork = 0;
        int hasEthernetNetwork = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo info : netInfos) {

                if (info.getTypeName().equalsIgnoreCase("WIFI"))
                    if (info.isConnected()) hasWIFINetwork = 1;
                if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (info.isConnected()) hasMobileNetwork = 1;

                if (info.getTypeName().equalsIgnoreCase("ETHERNET"))
                    if (info.isConnected()) hasEthernetNetwork = 1;

            }
        }

        return ((hasWIFINetwork == 0) && (hasEthernetNetwork == 0)
        && (hasMobileNetwork == 1));

    }

    /**
     * Negates URLUtil.isValidUrl so callers can test for the rejecting case directly.
     */
    public static boolean isInvalidURL(String url) {
        return !URLUtil.isValidUrl(url);
    }

    /**
     * Looks only at the active network, unlike the methods above: true when it is TYPE_MOBILE and
     * CONNECTED, false when there is no active network or it has another type or state.
     */
    public static boolean is3G(Context context) {
        ConnectivityManager connectivityManager;
        NetworkInfo info = null;
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE
                    && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String extractTitleFromUrl(String url) {
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        int dotIndex = fileName.lastIndexOf('.');

        return fileName.substring(0, (dotIndex > 0) ? dotIndex : fileName.length());
    }

    /**
     * Probes url and reports the verdict with the browser downloadable.url action, tagged with
     * title, tab index and the caller's headers. When original_url is non-empty it supplies both
     * the cookie lookup and the Referer; otherwise the cookie comes from url itself.
     */
    public static void guessDownloadableBrowserUrl(final Context context, final String url, final String original_url, final String title, final int nTabIndex, final ArrayList<Header> headerArrayList) {

        // The arguments are AsyncHttpClient's fixNoHttpResponseException flag, HTTP port and HTTPS
        // port; the client belongs to this one call and is cancelled from inside the handler.
        final AsyncHttpClient aClient = new AsyncHttpClient(false, 80, 443);


        final List<Header> headerList = new ArrayList<Header>();

        String strCookie = "";
        if (!TextUtils.isEmpty(original_url)) {
            strCookie = CookieManager.getInstance().getCookie(original_url);
        } else {
            strCookie = CookieManager.getInstance().getCookie(url);
        }


        if (!TextUtils.isEmpty(strCookie)) {
            Header header = new BasicHeader("Cookie", strCookie);
            headerList.add(header);
        }

        // Caller headers follow the Cookie, so if they also carry a Cookie both are sent.
        if (headerArrayList != null) {
            headerList.addAll(headerArrayList);
        }

        if (!TextUtils.isEmpty(original_url)) {
            Header header = new BasicHeader("Referer", original_url);
            headerList.add(header);
        }
        // Request header order follows the list: Cookie, caller headers, then Referer.
        final Header[] headers = headerList.toArray(new Header[0]);

        ResponseHandlerInterface handler = new ResponseHandlerInterface() {
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {
                // Runs once the response headers arrive, on the thread running the request, so the
                // broadcast below is sent from that thread.
                Header[] headers = httpResponse.getAllHeaders();
                long nSize = 0;
                String strMimeType = "";
                boolean downloadable = false;
                for (Header header : headers) {
                    String headerName = header.getName();
                    // An M3U8 type counts at once. Otherwise the type counts if it contains any
                    // content-type fragment the application holds for original_url, with just
                    // "video" when there are none, or if BrowserUtils allows it. With several
                    // Content-Type headers the last value is broadcast, but a verdict of true is
                    // never undone.
                    if (headerName.equalsIgnoreCase("Content-Type")) {
                        strMimeType = header.getValue();

                        if (BrowserUtils.checkM3U8MimeType(strMimeType)) {
                            downloadable = true;
                            continue;
                        }

                        String[] extensionsFilter = PremiumBoxApplication.getContext().getContentTypesFor(original_url);
                        if (extensionsFilter.length <= 0) {
                            extensionsFilter = new String[]{"video"};
                        }
                        for (String extension : extensionsFilter) {


                            // A substring test: "video" matches "video/mp4" and any other type
                            // text that contains it.
                            if (strMimeType.contains(extension)) {

                                downloadable = true;
                                break;
                            }
                        }

                        if (BrowserUtils.isAllowedMimeType(strMimeType)) {
                            downloadable = true;
                            continue;
                        }
                    }

                    // Size stays 0 when the response has no Content-Length header, as with chunked
                    // responses.
                    if (headerName.equalsIgnoreCase("Content-Length")) {

                        nSize = Long.parseLong(header.getValue());

                    }
                }
                // Receivers read these extras by key and type: boolean downloadable, int
                // webpage_index and long file_size.
                Intent downableIntent = new Intent();
                downableIntent.setAction("com.selravik.box.browser.downloadable.url");
                downableIntent.putExtra("url", url);
                downableIntent.putExtra("title", title);
                downableIntent.putExtra("mime-type", strMimeType);
                downableIntent.putExtra("downloadable", downloadable);
                downableIntent.putExtra("webpage_index", nTabIndex);
                downableIntent.putExtra("file_size", nSize);
                // Only the caller's headers are flattened into the string; the Cookie and Referer
                // added above are not included.
                downableIntent.putExtra("original_headers", convertHeaderToString(headerArrayList));

                context.sendBroadcast(downableIntent);
                // Cancelling here stops this client's request once the headers are judged, so the
                // rest of the response is not processed.
                aClient.cancelAllRequests(true);
            }

            // The remaining callbacks are empty or return fixed values, because the verdict needs
            // only the header pass above.
            @Override
            public void onPostProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {


            }

            @Override
            public void sendResponseMessage(HttpResponse httpResponse) {


            }

            @Override
            public void sendStartMessage() {


            }

            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendProgressMessage(long bytesWritten, long bytesTotal) {


            }

            @Override
            public void sendCancelMessage() {


            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] bytes) {

                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // No broadcast is sent on this path, so a request that fails before headers arrive
                // yields no verdict at all.
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendRetryMessage(int retryNo) {


            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setRequestURI(URI uri) {


            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestHeaders(Header[] headers) {


            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {


            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean usePoolThread) {


            }

            @Override
            public Object getTag() {
                return null;
            }

            @Override
            public void setTag(Object tag) {
            }
        };

        // Redirects are followed, so the headers judged are those of the final response.
        aClient.setEnableRedirects(true);

        String strUserAgent = getUserAgentString(url);
        if (!TextUtils.isEmpty(strUserAgent)) {
            aClient.setUserAgent(strUserAgent);
        }
        // With no headers the simpler overload is used; in the other call the null stands for no
        // request parameters.
        if (headers.length == 0) {
            aClient.get(context, url, handler);
        } else {
            aClient.get(context, url, headers, null, handler);
        }


    }

    /**
     * Same probe as guessDownloadableBrowserUrl for a bare URL: only url's own cookie is sent,
     * content-type fragments are looked up for url itself, and the broadcast uses the download
     * downloadable.url action without title, tab index or original headers.
     */
    public static void guessDownloadableInputUrl(final Context context, final String url) {

        final AsyncHttpClient aClient = new AsyncHttpClient(false, 80, 443);


        List<Header> headerList = new ArrayList<Header>();

        String strCookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(strCookie)) {
            Header header = new BasicHeader("Cookie", strCookie);
            headerList.add(header);
        }
        Header[] headers = headerList.toArray(new Header[0]);

        ResponseHandlerInterface handler = new ResponseHandlerInterface() {
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {
                Header[] headers = httpResponse.getAllHeaders();
                String strMimeType = "";
                boolean downloadable = false;
                long nSize = 0;
                for (Header header : headers) {
                    String headerName = header.getName();
                    if (headerName.equalsIgnoreCase("Content-Type")) {
                        strMimeType = header.getValue();
                        if (BrowserUtils.checkM3U8MimeType(strMimeType)) {
                            downloadable = true;
                            continue;
                        }


                        // Same decision order as in guessDownloadableBrowserUrl: M3U8 first, then
                        // fragments with "video" as the default, then
                        // BrowserUtils.isAllowedMimeType.
                        String[] extensionsFilter = PremiumBoxApplication.getContext().getContentTypesFor(url);
                        if (extensionsFilter.length <= 0) {
                            extensionsFilter = new String[]{"video"};
                        }
                        for (String extension : extensionsFilter) {


                            if (strMimeType.contains(extension)) {

                                downloadable = true;
                                break;
                            }
                        }
                        if (BrowserUtils.isAllowedMimeType(strMimeType)) {
                            downloadable = true;
                            continue;
                        }
                    }

                    if ("Content-Length".equalsIgnoreCase(headerName)) {
                        nSize = Long.parseLong(header.getValue());
                    }

                }
                Intent downableIntent = new Intent();
                downableIntent.setAction("com.selravik.box.download.downloadable.url");
                downableIntent.putExtra("url", url);
                downableIntent.putExtra("mime-type", strMimeType);
                downableIntent.putExtra("downloadable", downloadable);
                downableIntent.putExtra("file_size", nSize);

                context.sendBroadcast(downableIntent);
                aClient.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {


            }

            @Override
            public void sendResponseMessage(HttpResponse httpResponse) {


            }

            @Override
            public void sendStartMessage() {


            }

            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendProgressMessage(long bytesWritten, long bytesTotal) {


            }

            @Override
            public void sendCancelMessage() {


            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] bytes) {

                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendRetryMessage(int retryNo) {


            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setRequestURI(URI uri) {


            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestHeaders(Header[] headers) {


            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {


            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean usePoolThread) {


            }

            @Override
            public Object getTag() {
                return null;
            }

            @Override
            public void setTag(Object tag) {
            }
        };

        aClient.setEnableRedirects(true);

        String strUserAgent = getUserAgentString(url);
        if (!TextUtils.isEmpty(strUserAgent)) {
            aClient.setUserAgent(strUserAgent);
        }
        if (headers.length == 0) {
            // The request is tied to the application context, while the broadcast goes through the
            // context passed in.
            aClient.get(PremiumBoxApplication.getContext(), url, handler);
        } else {
            aClient.get(PremiumBoxApplication.getContext(), url, headers, null, handler);
        }


    }

    /**
     * Lighter probe: the type counts when BrowserUtils allows it or it contains text/html, with no
     * M3U8 or fragment checks and no Content-Length read. It reuses the browser downloadable.url
     * action, so that receiver gets title and tab index but no file_size or original_headers.
     */
    public static void guessDownloadableImage(final Context context, final String url, final String title, final int tabIndex) {

        final AsyncHttpClient aClient = new AsyncHttpClient(false, 80, 443);


        List<Header> headerList = new ArrayList<Header>();

        String strCookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(strCookie)) {
            Header header = new BasicHeader("Cookie", strCookie);
            headerList.add(header);
        }
        Header[] headers = headerList.toArray(new Header[0]);

        ResponseHandlerInterface handler = new ResponseHandlerInterface() {
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {
                Header[] headers = httpResponse.getAllHeaders();
                String strMimeType = "";
                boolean downloadable = false;
                for (Header header : headers) {
                    String headerName = header.getName();
                    if (headerName.equalsIgnoreCase("Content-Type")) {
                        strMimeType = header.getValue();
                        // Once true the flag stays true, while the last Content-Type value is the
                        // one broadcast.
                        if (BrowserUtils.isAllowedMimeType(strMimeType) || strMimeType.contains("text/html")) {
                            downloadable = true;
                        }
                    }


                }
                Intent downableIntent = new Intent("com.selravik.box.browser.downloadable.url");
                downableIntent.putExtra("url", url);
                downableIntent.putExtra("title", title);
                downableIntent.putExtra("mime-type", strMimeType);
                downableIntent.putExtra("webpage_index", tabIndex);

                if (downloadable) {
                    downableIntent.putExtra("downloadable", true);
                } else {

                    downableIntent.putExtra("downloadable", false);

                }
                context.sendBroadcast(downableIntent);
                aClient.cancelAllRequests(true);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {


            }

            @Override
            public void sendResponseMessage(HttpResponse httpResponse) {


            }

            @Override
            public void sendStartMessage() {


            }

            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendProgressMessage(long bytesWritten, long bytesTotal) {


            }

            @Override
            public void sendCancelMessage() {


            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] bytes) {

                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                aClient.cancelAllRequests(true);
            }

            @Override
            public void sendRetryMessage(int retryNo) {


            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setRequestURI(URI uri) {


            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestHeaders(Header[] headers) {


            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUseSynchronousMode(boolean useSynchronousMode) {


            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean usePoolThread) {


            }

            @Override
            public Object getTag() {
                return null;
            }

            @Override
            public void setTag(Object tag) {
            }
        };

        aClient.setEnableRedirects(true);

        String strUserAgent = getUserAgentString(url);
        if (!TextUtils.isEmpty(strUserAgent)) {
            aClient.setUserAgent(strUserAgent);
        }
        if (headers.length == 0) {
            aClient.get(context, url, handler);
        } else {
            aClient.get(context, url, headers, null, handler);
        }

    }

    /**
     * Chooses the User-Agent for a request to url; an empty result makes the probe methods keep
     * the client's default agent. While the application reports isInReview, the stored
     * userAgentString preference is returned whatever the mode.
     */
    public static String getUserAgentString(String url) {
        if (PremiumBoxApplication.getContext().isInReview()) {
            return PreferenceUtils.getStringPref(PremiumBoxApplication.getContext(), "PremiumBox", "userAgentString", "");
        }
        // The mode defaults to 0; any value outside 0 to 4 matches no case and returns an empty
        // string.
        int userAgentMode = PreferenceUtils.getIntPref(PremiumBoxApplication.getContext(), "PremiumBox", "UserAgent", 0);
        String ua_String = "";

        // 0: per-site agent, 1: stored agent string, 2: IE desktop, 3: Chrome desktop, 4: custom
        switch (userAgentMode) {
            case 1:
                ua_String = PreferenceUtils.getStringPref(PremiumBoxApplication.getContext(), "PremiumBox", "userAgentString", "");
                break;
            case 2:
                ua_String = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)";
                break;

            case 3:
                ua_String = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36";

                break;

            case 4:
                ua_String = PreferenceUtils.getStringPref(PremiumBoxApplication.getContext(), "PremiumBox", "CustomUserAgent", "");
                break;
            // Returns the application's agent for the URL's domain when one exists; with no domain
            // or no entry, the fixed mobile agent below is used.
            case 0:
                ua_String = "";

                String domainName = "";
                // A parse error leaves domainName empty, which leads to the fallback agent.
                try {
                    domainName = BrowserUtils.getDomainName(url);
                } catch (URISyntaxException e) {

                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(domainName)) {
                    ua_String = PremiumBoxApplication.getContext().getUserAgentFor(domainName);
                    if (!TextUtils.isEmpty(ua_String)) {
                        return ua_String;
                    }
                }
                ua_String = "Mozilla/5.0 (Linux; U; Android 4.2.2; ja-jp; SOL22 Build/10.3.1.D.0.220) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
                break;
        }

        return ua_String;
    }

    /**
     * Joins headers as name###///value pairs separated by ####//// with no separator after the
     * last: [A:1, B:2] gives "A###///1####////B###///2". A null or empty list gives an empty
     * string.
     */
    public static String convertHeaderToString(ArrayList<Header> headerArrayList) {
        String headerString = "";
        if (headerArrayList != null && headerArrayList.size() > 0) {
            for (int i = 0; i < headerArrayList.size() - 1; i++) {
                Header header = headerArrayList.get(i);
                headerString += header.getName() + "###///" + header.getValue() + "####////";
            }
            headerString += headerArrayList.get(headerArrayList.size() - 1).getName() + "###///" + headerArrayList.get(headerArrayList.size() - 1).getValue();
        }
        return headerString;
    }

    /**
     * Reverses convertHeaderToString: splits on the pair separator, then on ###///, and keeps only
     * pieces with exactly two parts. A header with an empty value or containing ###/// is
     * therefore dropped; null or empty input gives an empty list.
     */
    public static ArrayList<Header> convertStringToHeader(String strHeader) {
        ArrayList<Header> headerArrayList = new ArrayList<Header>();
        if (TextUtils.isEmpty(strHeader)) return headerArrayList;
        String[] headers = strHeader.split("####////");
        for (String header : headers) {
            if (!TextUtils.isEmpty(header)) {
                String[] nameValue = header.split("###///");
                if (nameValue.length == 2)
                    headerArrayList.add(new BasicHeader(nameValue[0], nameValue[1]));
            }
        }
        return headerArrayList;
    }

    /**
     * Replaces each escape made of a backslash, the letter u and four hex digits with the matching
     * char: the text a, backslash, u0041, b becomes aAb. An escape whose four digits would run
     * past the end stops the loop and is left as it is, along with any text after it.
     */
    public static String convertUnicodeToString(String strUnicode) {

        int index = strUnicode.indexOf("\\u");

        while (index > -1) {
            if (index > strUnicode.length() - 6) break;

            int numStart = index + 2;
            int numFinish = numStart + 4;
            String substring = strUnicode.substring(numStart, numFinish);
            int number;
            try {
                number = Integer.parseInt(substring, 16);
            } catch (NumberFormatException e) {
                // Not four hex digits: search again from the next character so the loop cannot
                // stall on this backslash.
                index = strUnicode.indexOf("\\u", index + 1);
                continue;
            }
            String stringStart = strUnicode.substring(0, index);
            String stringEnd = strUnicode.substring(numFinish);
            strUnicode = stringStart + ((char) number) + stringEnd;
            // The search restarts at the start of the rebuilt string, so a decoded backslash that
            // forms a new escape with the following text is decoded as well.
            index = strUnicode.indexOf("\\u");
        }
        return strUnicode;

    }
}
