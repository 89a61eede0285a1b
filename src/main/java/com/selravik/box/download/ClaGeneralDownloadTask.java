/*
 * Runs one download group: each item is probed with a GET whose response headers give its size,
 * range support and content type, then split into byte-range chunks run by
 * ClaGeneralDownloadThread objects. Chunks start one at a time through triggerNextThread, and the
 * threads report back through updateThreadStatus, which feeds per-chunk progress arrays that
 * updateTaskProgress sums into throttled broadcasts. When every chunk of an item checks out on
 * disk, updateTaskStatus marks the item done. Once all items are done, JoinThreadFilesTask
 * concatenates the chunk files, and groups of more than one item are then muxed into video plus
 * audio with an FFmpeg command. All shared state is keyed by item hid, and the listener must be
 * set before start, cancel, pause or restart is called, since each uses it without a null check.
 */
package com.selravik.box.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;
import com.selravik.box.data.ThreadItemEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.listener.OnTaskStateListener;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.IntentUtils;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;
import com.selravik.box.videourlextractor.VideoUrlExtractor;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.message.BasicHeader;

/**
 * One instance drives one DownloadingGroupEntity; the constructor is package-private, so instances
 * are created inside this package.
 */
public class ClaGeneralDownloadTask {
    /**
     * A chunk in STATUS_NONE, STATUS_FAIL or STATUS_CANCEL is eligible to run next; STATUS_PROG
     * carries a byte count and STATUS_RANGE a new end offset in updateThreadStatus.
     */
    public static final int STATUS_NONE = 0;
    static final int STATUS_START = 1;
    static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAIL = 3;
    static final int STATUS_CANCEL = 4;
    static final int STATUS_PROG = 5;
    static final int STATUS_FINISH = 6;
    static final int STATUS_RETRY = 7;
    static final int STATUS_RANGE = 8;

    public Context context;
    /**
     * Shared client for the header probes; settings such as the User-Agent set on it stay in
     * effect for later requests.
     */
    public AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
    /**
     * Main-looper handler; probe results, staggered probe posts and network-wait retries all run
     * here, so the maps they touch are updated on the main thread.
     */
    public Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Separate handler for header retries, so removeCallbacksAndMessages(null) in cancel, remove
     * and pause drops only retries and leaves m_handler's queued work alone.
     */
    protected Handler m_headerHandler = new Handler(Looper.getMainLooper());
    /**
     * Also the length of each item's progress array, which is indexed by req_id, so no item may
     * get more chunks than this.
     */
    protected int MAX_THREAD_COUNT = 8;

    DownloadingGroupEntity groupEntity;
    /**
     * Item hid to its chunk threads, added in req_id order; that order is also the order in which
     * JoinThreadFilesTask concatenates the chunks.
     */
    private final Map<String, List<ClaGeneralDownloadThread>> threadMap = Collections.synchronizedMap(new WeakHashMap<String, List<ClaGeneralDownloadThread>>());
    /**
     * Item hid to one slot per chunk holding that chunk's received bytes; updateTaskProgress sums
     * every slot of every item.
     */
    private final Map<String, long[]> currentProgressMap = Collections.synchronizedMap(new WeakHashMap<String, long[]>());
    boolean isSelected = false;
    /**
     * Set when any probe sees a range header whose value is exactly "bytes"; it is shared by all
     * items and is never reset within an instance.
     */
    private boolean supportsRange = false;
    /**
     * Guards retryNicoVideoUrlCapture so that only one re-extraction is in flight.
     */
    private boolean isRetryCaptureUrl = false;
    /**
     * Chunks started by triggerNextThread minus chunks reported as cancelled, succeeded or failed
     * through updateThreadStatus.
     */
    private final Map<String, Integer> runningThreadCountMap = new WeakHashMap<String, Integer>();
    /**
     * Holds the req_id of the chunk started last; splitTaskByRequest sets it to -1, so the first
     * trigger after a split always starts a chunk.
     */
    private final Map<String, Integer> curReqIdMap = new WeakHashMap<String, Integer>();
    /**
     * Number of chunks per item; it stays 0 until the split, so the success check in
     * triggerNextThread cannot pass before then.
     */
    private final Map<String, Integer> allThreadCountMap = new WeakHashMap<String, Integer>();

    OnTaskStateListener mListener;

    /**
     * Index of the next item to probe from start's delayed posts; each post uses it and then
     * increments it.
     */
    int req_item_idx = 0;
    /**
     * Sum of the probed sizes of all items, sent as TaskSize.
     */
    long file_len = 0;
    /**
     * Reused in splitTaskByRequest to hold the sum of all item content sizes, which is then stored
     * as the group's content size.
     */
    long totalReceivedBytes = 0L;
    long prevSendTime = 0L;
    /**
     * Status code of the latest probe response.
     */
    private int nStatusCode = 0;

    /**
     * Probed Content-Length per item hid; it is 0 when the header is absent. start(false) reuses
     * it to re-split without probing.
     */
    private final Map<String, Long> fileSizeMap = new WeakHashMap<String, Long>();
    /**
     * Content type per item hid, later used to choose the video and audio inputs for muxing.
     */
    private final Map<String, String> contentTypeMap = new WeakHashMap<String, String>();
    /**
     * Output file name per item hid: "<hid>.bin" by default, or "<hid>.<subtype>" once range
     * support has been seen.
     */
    private final Map<String, String> fileNameMap = new WeakHashMap<String, String>();
    /**
     * Cleared when any probe reports no positive length; nothing in this class sets it back to
     * true.
     */
    boolean allowPauseResume = true;

    /**
     * The chunk limit scales with the platform: 12 on API R and above, 10 on P and Q, and 8
     * otherwise.
     */
    ClaGeneralDownloadTask(Context ctx, DownloadingGroupEntity info) {
        this.context = ctx;
        groupEntity = info;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MAX_THREAD_COUNT = 12;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MAX_THREAD_COUNT = 10;
        }
    }

    /**
     * The latest retry runnable; each failure replaces it, and a successful probe removes it from
     * m_headerHandler.
     */
    protected Runnable retryDownloadHeader;

    /**
     * Probes one item. It only acts for a req_id of 0 with a non-empty URL and file name. The
     * response is read in onPreProcessResponse, and sendResponseMessage aborts the connection, so
     * the body is never downloaded here. A good response ends in splitTaskByRequest; a failure
     * either fails the item or retries after 5 s.
     */
    private void requestDownloadItemHeader(final ThreadItemEntity dwTH, final String tag) {
        String strItemURL = "";
        String strFileName = "";

        long start_range = 0;
        long end_range = -1;

        if(dwTH.getReq_id() == 0) {
            strItemURL = dwTH.getUrl();
            strFileName = dwTH.getChunck_filename();
            start_range = dwTH.getStart_range();
            end_range = dwTH.getEnd_range();
        } else {
            return;
        }

        if (TextUtils.isEmpty(strItemURL) || TextUtils.isEmpty(strFileName)) {
            return;
        }

        client.setEnableRedirects(true);

        List<Header> headers = new ArrayList<Header>();

        // A Range header is sent only when an end is set; for example, start 0 and end 999 give
        // "bytes=0-999". Probes built by requestHeaderPerItem have an end of -1, so they send
        // none.
        if (start_range >=0 && end_range != -1) {
            Header hd = new BasicHeader("Range", "bytes=" + start_range + "-" + end_range);
            headers.add(hd);
        }

        String ua = NetworkUtils.getUserAgentString(strItemURL);
        // Set User-Agent
        if (!TextUtils.isEmpty(ua)) {
            client.setUserAgent(ua);
        }

        // Set Cookies from Webview
        String cookie = null;

        // Cookies come from the page URL when the group has one, and from the item URL otherwise.
        if (!TextUtils.isEmpty(groupEntity.getWebURL())) {
            cookie = CookieManager.getInstance().getCookie(groupEntity.getWebURL());
        } else {
            cookie = CookieManager.getInstance().getCookie(strItemURL);
        }

        if (!TextUtils.isEmpty(cookie)) {
            Header hd = new BasicHeader("Cookie", cookie);
            headers.add(hd);
        }

        /* Add external header items */
        if (groupEntity.getHeaders() != null && groupEntity.getHeaders().size() > 0) {
            // The group's extra headers are appended after Range and Cookie; headers with the same
            // name are not merged.
            headers.addAll(groupEntity.getHeaders());
        }

        if (!TextUtils.isEmpty(dwTH.getBrowser_url())) {
            Header hd = new BasicHeader("Referer", dwTH.getBrowser_url());
            headers.add(hd);
        }

        Header[] hds = headers.toArray(new Header[] {});

        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                // The work is posted to the main looper, so the field and map updates below happen
                // in sequence with this class's other m_handler work.
                m_handler.post(() -> {
                try {
                StatusLine statusLine = response.getStatusLine();
                nStatusCode = statusLine.getStatusCode();

                // A 403 or 404 from a host matching the checked strings does not fail the item.
                // Instead, all threads are cancelled and the URLs are re-extracted from the page,
                // which then restarts the whole group.
                if (nStatusCode == 403 ||
                        nStatusCode == 404) {
                    String host = "";
                    try {
                        // The check always uses the group's first content URL, not this item's
                        // URL. If the domain cannot be parsed, host stays empty and only the
                        // substring test on the URL applies.
                        host = BrowserUtils.getDomainName(groupEntity.getContentURLs().get(0));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    if (host.contains("nico") || groupEntity.getContentURLs().get(0).contains("nicovideo")) {
                        groupEntity.setDownloadStatus(STATUS_RANGE);
                        cancel();
                        retryNicoVideoUrlCapture();
                        return;
                    }
                }
                // Any other status of 400 or above goes to sendFailureMessage. There, a 403 or 404
                // fails the item, and any other status is retried after 5 s.
                if (nStatusCode >= 400) {
                    sendFailureMessage(nStatusCode, response.getAllHeaders(), null, null);
                    return;
                }

                // A good response cancels the pending retry. The size defaults to 0, so a response
                // with no Content-Length yields one chunk over an empty range.
                m_headerHandler.removeCallbacks(retryDownloadHeader);
                fileSizeMap.put(tag, 0L);
                for (Header hd : response.getAllHeaders()) {
                    String key = hd.getName();
                    // Header names are compared case-sensitively against these exact strings.
                    if ("Content-Length".equals(key)) {
                        fileSizeMap.put(tag, Long.parseLong(hd.getValue()));
                    } else if ("Accept-Ranges".equals(key) || "Content-Range".equals(key)) {
                        String value = hd.getValue();
                        if (value.equals("bytes")) {
                            supportsRange = true;
                        }
                        continue;
                    } else if ("Content-Type".equals(key)) {
                        contentTypeMap.put(tag, hd.getValue());
                        if (!contentTypeMap.get(tag).contains("video")) {
                            String[] contentTypes = PremiumBoxApplication.getContext().getContentType(dwTH.getBrowser_url());
                            if (contentTypes.length <= 0) contentTypes = new String[] {"video"};
                            for(String contentType : contentTypes) {
                                if (contentTypeMap.get(tag).contains(contentType)) {
                                    contentTypeMap.put(tag, "video");
                                    break;
                                }
                            }
                        }
                    }
                }
                // One item without a usable length disables pause and resume for the whole task.
                if (fileSizeMap.get(tag) <= 0) {
                    allowPauseResume = false;
                }
                // The output name takes the MIME subtype only when range support was seen;
                // otherwise it stays "<hid>.bin".
                if (supportsRange) {
                    updateTaskContentType(tag, contentTypeMap.get(tag));
                }
                splitTaskByRequest(tag, fileSizeMap.get(tag));
                } catch (Exception e) {
                    // On the main thread an error here is reported as a failed probe.
                    e.printStackTrace();
                    // Code 0 is not 403 or 404, so an exception here leads to a delayed retry of
                    // the probe.
                    sendFailureMessage(0, null, null, e);
                }
                });
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {

            }

            @Override
            public void sendResponseMessage(HttpResponse response) {
                // Aborting the entity drops the connection once the headers are read, so the probe
                // does not pull down the file body.
                HttpEntity entity = response.getEntity();
                if (entity instanceof ConnectionReleaseTrigger) {
                    try {
                        ((ConnectionReleaseTrigger) entity).abortConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendProgressMessage(int bytesWritten, int bytesTotal) {

            }

            @Override
            public void sendCancelMessage() {
                // A cancelled probe moves on to the next pending chunk of this item, if it has
                // one.
                triggerNextThread(tag);
            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The item fails only on 403 or 404, which goes through updateTaskStatus and
                // removes the whole task. Every other code, including 0 from an exception,
                // re-sends the same probe after 5 s.
                if (statusCode == 403 || statusCode == 404) {
                    updateTaskStatus(STATUS_FAIL, tag);
                } else {
                    retryDownloadHeader =
                            () -> requestDownloadItemHeader(dwTH, tag);
                    m_headerHandler.postDelayed(retryDownloadHeader, 5 * 1000);
                }
            }

            @Override
            public void sendRetryMessage(int retryNo) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setRequestURI(URI requestURI) {

            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {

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
            public void setUsePoolThread(boolean pool) {

            }
        };
        // Without extra headers, the overload that takes no header array is used.
        if (hds.length == 0) {
            client.get(context, strItemURL, responseHandler);
        } else {
            client.get(context, strItemURL, hds, null, responseHandler);
        }
    }

    public boolean getIsSelected() {
        return isSelected;
    }
    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    public DownloadingGroupEntity getGroupEntity() {
        return groupEntity;
    }

    public void setTaskStateListener(OnTaskStateListener listener) {
        mListener = listener;
    }
    /**
     * On API M and above, missing permissions make this broadcast a request and return without
     * starting, so the caller must call start again. Otherwise the counters are reset and, for
     * each item, either the existing thread list is rebuilt from the cached size and the chunk
     * files on disk, or a probe is posted. Passing true always probes.
     */
    public void start(boolean isNewUrlCapture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (IntentUtils.getRequirePermissionList(context) != null) {
                Intent intent = new Intent();
                intent.setAction("com.selravik.box.request.storage.permission");
                context.sendBroadcast(intent);
                return;
            }
        }

        // The group status is written to the database only when it changes.
        if (groupEntity.getDownloadStatus() != 3) {
            groupEntity.setDownloadStatus(3);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }
        // The listener must already be set, since it is called here without a null check.
        mListener.updateNotification();

        /* Reset All of needed Member Variables */
        totalReceivedBytes = 0;
        req_item_idx = 0;
        file_len = 0;
        currentProgressMap.clear();

        for (int i=0; i < groupEntity.getDownloadItems().size(); i++) {
            final String hid = groupEntity.getDownloadItems().get(i).getHid();

            List<ClaGeneralDownloadThread> threadList = threadMap.get(hid);
            if (!isNewUrlCapture && threadList != null && threadList.size() > 0) {
                threadMap.remove(hid);

                // A fresh array is needed because splitTaskByRequest writes the resume offsets
                // from the chunk files into it.
                long[] arrProgressValues = new long[MAX_THREAD_COUNT];
                for (int j = 0; j < MAX_THREAD_COUNT; j++) {
                    arrProgressValues[j] = 0L;
                }
                currentProgressMap.put(hid, arrProgressValues);
                splitTaskByRequest(hid, fileSizeMap.get(hid));

                // splitTaskByRequest has already triggered a chunk; this second call starts
                // nothing extra if it picks the same req_id while one is running.
                triggerNextThread(hid);
            } else {
                // Probes are staggered 2 s apart (0 ms, 2000 ms, 4000 ms for three items). Each
                // post probes req_item_idx instead of i, which matches because the posts run in
                // order.
                m_handler.postDelayed(() -> {
                    // Stops extra posts once every item has been probed.
                    if (req_item_idx >= groupEntity.getDownloadItems().size()) return;
                    // This is reset to 0 so that the item cannot be judged complete before its new
                    // split.
                    allThreadCountMap.put(hid, 0);
                    requestHeaderPerItem(req_item_idx);
                    req_item_idx++;
                }, i*2000);
            }
        }
    }

    /**
     * Probes one item once the network checks pass: NetworkUtils.hasntNetworkConnection must
     * return false, and either the "3GDownload" preference (default true) is set or the connection
     * is not mobile-only. Otherwise it re-posts itself every 5 s with no limit.
     */
    private void requestHeaderPerItem(final int index) {
        if (!NetworkUtils.hasntNetworkConnection(context) &&
                (PreferenceUtils.getBoolPref(context, "PremiumBox", "3GDownload", true) ||
                        !NetworkUtils.hasOnlyMobileConnection(context))) {
            long[] arrProgressValue = new long[MAX_THREAD_COUNT];
            for (int j = 0; j < MAX_THREAD_COUNT; j++) {
                arrProgressValue[j] = 0;
            }
            // The progress array exists before the probe, so updates that arrive after the split
            // have a slot to land in.
            currentProgressMap.put(groupEntity.getDownloadItems().get(index).getHid(), arrProgressValue);

            String strURL = groupEntity.getContentURLs().get(index);
            String hid = groupEntity.getDownloadItems().get(index).getHid();
            String strFileName = String.format("%s.bin", hid);
            fileNameMap.put(hid, strFileName);

            // The probe item has req_id 0, as requestDownloadItemHeader requires, and an end of
            // -1, so no Range header is sent.
            ThreadItemEntity threadItem = new ThreadItemEntity();
            threadItem.setReq_id(0);
            threadItem.setStatus(STATUS_NONE);
            threadItem.setStart_range(0);
            threadItem.setRecv_bytes(0);
            threadItem.setEnd_range(-1);
            threadItem.setChunck_filename(strFileName);
            threadItem.setUrl(strURL);
            threadItem.setBrowser_url(groupEntity.getWebURL());

            // An empty list here still makes a later start(false) take the probe path, because
            // that path needs a non-empty list.
            List<ClaGeneralDownloadThread> threadList = threadMap.get(hid);
            if (threadList == null) {
                threadList = Collections.synchronizedList(new LinkedList<>());
                threadMap.put(hid, threadList);
            }
            requestDownloadItemHeader(threadItem, groupEntity.getDownloadItems().get(index).getHid());
        } else {
            m_handler.postDelayed(() -> requestHeaderPerItem(index), 5000L);
        }
    }

    /**
     * Stops and clears every chunk thread, drops the lists from threadMap and clears all pending
     * header retries; posts already queued on m_handler are not removed.
     */
    public void remove() {
        if (groupEntity.getDownloadStatus() != STATUS_SUCCESS) {
            groupEntity.setDownloadStatus(STATUS_SUCCESS);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }
        for (DownloadingItemEntity downloadingItemEntity : groupEntity.getDownloadItems()) {
            final String hid = downloadingItemEntity.getHid();
            List<ClaGeneralDownloadThread> threadList = threadMap.get(hid);
            if (threadList != null) {
                for (ClaGeneralDownloadThread thread : threadList) {
                    thread.stop();
                }
                threadList.clear();
            }
            threadMap.remove(hid);
        }
        m_headerHandler.removeCallbacksAndMessages(null);
        mListener.updateNotification();
    }

    /**
     * Calls restart on every existing chunk thread unless the group status is STATUS_SUCCESS. The
     * counters are left as they are.
     */
    void restart() {
        if (groupEntity.getDownloadStatus() != STATUS_SUCCESS) {
            for (DownloadingItemEntity downloadingItemEntity : groupEntity.getDownloadItems()) {
                final String hid = downloadingItemEntity.getHid();
                List<ClaGeneralDownloadThread> threadList = threadMap.get(hid);
                if (threadList != null) {
                    for (ClaGeneralDownloadThread thread : threadList) {
                        thread.restart();
                    }
                }
            }
        }
        m_headerHandler.removeCallbacks(retryDownloadHeader);
        mListener.updateNotification();
    }

    /**
     * Like remove, but the group's stored status is left unchanged.
     */
    public void cancel() {
        for (DownloadingItemEntity downloadingItemEntity : groupEntity.getDownloadItems()) {
            final String hid = downloadingItemEntity.getHid();
            List<ClaGeneralDownloadThread> threadList = threadMap.get(hid);
            if (threadList != null) {
                for (ClaGeneralDownloadThread thread : threadList) {
                    thread.stop();
                }
                threadList.clear();
            }
            threadMap.remove(hid);
        }
        m_headerHandler.removeCallbacksAndMessages(null);
        mListener.updateNotification();
    }

    /**
     * The thread lists are kept, so a later start(false) can skip probing and rebuild the chunks
     * from the cached size and the files on disk.
     */
    public void pause() {
        if (groupEntity.getDownloadStatus() != STATUS_SUCCESS) {
            groupEntity.setDownloadStatus(STATUS_SUCCESS);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }
        for (DownloadingItemEntity downloadingItemEntity : groupEntity.getDownloadItems()) {
            final String hid = downloadingItemEntity.getHid();
            List<ClaGeneralDownloadThread> threadList = threadMap.get(hid);
            if (threadList != null) {
                for (ClaGeneralDownloadThread thread : threadList) {
                    thread.pause();
                }
            }
        }
        m_headerHandler.removeCallbacksAndMessages(null);
        mListener.updateNotification();
    }

    /**
     * Starts every thread of the item whose req_id matches; the ctx argument is not used.
     */
    public void startThread(Context ctx, final String tag, int req_id) {
        List<ClaGeneralDownloadThread> threadList = threadMap.get(tag);
        if (threadList == null) return;
        for (ClaGeneralDownloadThread thread : threadList) {
            if (thread.getThreadInfo().getReq_id() == req_id) {
                thread.start();
            }
        }
    }

    /**
     * For example, "video/mp4; codecs=avc1" becomes "video/mp4", then "mp4", giving "<tag>.mp4". A
     * type without exactly one slash, or with other characters in the subtype, keeps the previous
     * name.
     */
    private void updateTaskContentType(String tag, String contentType) {
        String[] contentTypes = contentType.split(";")[0].trim().split("/");
        String fileExt = "";
        if (contentTypes.length == 2 && contentTypes[1].matches("[A-Za-z0-9.+-]+")) {
            fileExt = contentTypes[1];
        }

        if (!"".equals(fileExt)) {
            String strFileName = String.format("%s.%s", tag, fileExt);
            fileNameMap.put(tag, strFileName);
        }
    }

    /**
     * Sets the item's size and adds it to the group totals, cuts the item into chunk threads,
     * seeds progress from chunk files already on disk, resets the item's counters and starts the
     * first chunk. An unknown hid returns early, because the placeholder entity has no hid.
     */
    private void splitTaskByRequest(String hid, final long fl) {
        DownloadingItemEntity dwTI = new DownloadingItemEntity();
        for (DownloadingItemEntity dwtH : groupEntity.getDownloadItems()) {
            if (dwtH.getHid().equals(hid)) {
                dwTI = dwtH;
                break;
            }
        }
        if (TextUtils.isEmpty(dwTI.getHid())) return;
        dwTI.setContentSize(fl);
        // Only start resets file_len, so every split of an item adds that item's size again.
        file_len += fl;

        totalReceivedBytes = 0;
        for (DownloadingItemEntity dwTH : groupEntity.getDownloadItems()) {
            totalReceivedBytes += dwTH.getContentSize();
        }
        groupEntity.setContentSize(totalReceivedBytes);

        List<ClaGeneralDownloadThread> threadList = threadMap.get(dwTI.getHid());
        if (threadList == null) {
            threadList = Collections.synchronizedList(new LinkedList<ClaGeneralDownloadThread>());
            threadMap.put(dwTI.getHid(), threadList);
        }

        // Several chunks are used only when ranges are supported. For example, 104857600 bytes
        // split 12 ways gives len 8738133: chunk 0 covers 0 to 8738132, and chunk 11 covers
        // 96119463 to 104857599, taking the 4-byte remainder.
        int thread_cnt = 1;
        if (supportsRange && dwTI.getContentSize() > 10*1048576) {
            // Only files over 10MB use multiple threads. Otherwise one thread only
            thread_cnt = MAX_THREAD_COUNT;
        }

        int len = (int) (dwTI.getContentSize() / thread_cnt);
        for (int i=0; i<thread_cnt; i++) {
            long start = (long) i * len;
            // Computed in long so that i*len cannot overflow int.
            long end = (long) (i+1) * len - 1;

            if (i == thread_cnt - 1) {
                end = dwTI.getContentSize() - 1;
            }

            ThreadItemEntity threadItem = new ThreadItemEntity();
            // The tag is the group hid and sub_tag is the item hid; chunk files are named from
            // both.
            threadItem.setTag(groupEntity.getHid());
            threadItem.setSub_tag(hid);
            threadItem.setReq_id(i);
            threadItem.setStatus(dwTI.getStatus());
            threadItem.setStart_range(start);
            threadItem.setEnd_range(end);
            threadItem.setRecv_bytes(0);
            threadItem.setTarget_len(end - start + 1);
            threadItem.setUrl(dwTI.getFileURL());

            // Range support is flagged only when there is more than one chunk.
            if (thread_cnt == 1) {
                threadItem.setSupportRange(0);
            } else {
                threadItem.setSupportRange(1);
            }

            ClaGeneralDownloadThread thread = new ClaGeneralDownloadThread();
            thread.setThreadInfo(threadItem);
            thread.setContext(context);
            thread.setParentTask(this);

            threadList.add(thread);

            // Chunk files are named "<group>.<item>.<req_id>", with req_id zero-padded to three
            // digits, for example "g.h.007".
            String strFileName = String.format("%s.%s.%03d", groupEntity.getHid(), hid, threadItem.getReq_id());
            threadItem.setChunck_filename(strFileName);

            String sfn = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), threadItem.getChunck_filename());
            File fn = new File(sfn);

            // Resume data: a file longer than its chunk is deleted; otherwise its length seeds
            // that chunk's progress slot, as long as the file is writable. For example, a
            // 1000-byte chunk with a 400-byte file starts at 400.
            if (fn.isFile() && fn.exists()) {
                long offset = fn.length();
                if (offset > threadItem.getEnd_range() - threadItem.getStart_range() + 1) {
                    // Discard resume data if it is invalid
                    fn.delete();
                } else {
                    if (fn.canWrite()) {
                        long[] arrProgressValue = currentProgressMap.get(hid);
                        if (arrProgressValue != null) {
                            arrProgressValue[threadItem.getReq_id()] = offset;
                        }
                    }
                }
            }
        }

        // The broadcast is still subject to the one-second throttle.
        updateTaskProgress(hid);
        runningThreadCountMap.put(hid, 0);
        allThreadCountMap.put(hid, thread_cnt);
        curReqIdMap.put(hid, -1);

        triggerNextThread(hid);
    }

    /**
     * Ended states lower the running count before the chunk is looked up, so the count drops even
     * when the item has no thread list. For the chunk with the given req_id, PROG stores the byte
     * count, RANGE sets the end offset, and the other states are stored as its status. Exceptions
     * are swallowed.
     */
    public void updateThreadStatus(int status, long value, final String tag, int req_id) {
        if (status == STATUS_CANCEL || status == STATUS_SUCCESS || status == STATUS_FAIL) {
            runningThreadCountMap.put(tag, runningThreadCountMap.get(tag)-1);
        }

        List<ClaGeneralDownloadThread> threadList = threadMap.get(tag);
        if (threadList == null) return;

        try {
            for (ClaGeneralDownloadThread thread : threadList) {
                if (thread.getThreadInfo().getReq_id() == req_id) {
                    switch (status) {
                        case STATUS_PROG:
                            {
                                long[] arrProgressValue = currentProgressMap.get(tag);
                                if (arrProgressValue != null) {
                                    arrProgressValue[req_id] = value;
                                }
                                updateTaskProgress(tag);
                            }
                            break;
                        case STATUS_FINISH:
                        case STATUS_START:
                        case STATUS_FAIL:
                        case STATUS_CANCEL:
                        case STATUS_SUCCESS:
                            {
                                thread.getThreadInfo().setStatus(status);
                            }
                            break;
                        case STATUS_RANGE:
                            {
                                thread.getThreadInfo().setEnd_range(value);
                            }
                            break;
                    }
                    break;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Sends at most one broadcast per second across all items; calls inside the window are
     * dropped, not queued. TaskPercent carries the summed received bytes, and TaskSize carries
     * file_len.
     */
    public void updateTaskProgress(String sub_tag) {
        long curr_time = System.currentTimeMillis();
        // Throttle updates to once per second
        if (curr_time - prevSendTime < 1000) {
            return;
        }

        long value = 0;

        for (int i=0; i < groupEntity.getDownloadItems().size(); i++) {
            String hid = groupEntity.getDownloadItems().get(i).getHid();
            if (currentProgressMap.containsKey(hid)) {
                long[] arrProgressValue = currentProgressMap.get(hid);

                if (arrProgressValue != null) {
                    for (int j = 0; j < MAX_THREAD_COUNT; j++) {
                        value += arrProgressValue[j];
                    }
                }
            }
        }

        prevSendTime = curr_time;

        Intent intent = new Intent();
        intent.setAction("com.selravik.box.download.progress.update");
        intent.putExtra("TaskHid", groupEntity.getHid());
        intent.putExtra("TaskPercent", value);
        intent.putExtra("TaskSize", file_len);
        context.sendBroadcast(intent);
    }

    /**
     * Picks the first chunk in list order that is NONE, FAIL or CANCEL. If there is none, it
     * checks SUCCESS chunks on disk: a missing file or a length that differs from the chunk's
     * range turns the chunk to FAIL and makes it the candidate. Chunks in other states are neither
     * started nor counted, so completion waits for them.
     */
    public void triggerNextThread(String tag) {
        List<ClaGeneralDownloadThread> threadList = threadMap.get(tag);
        if (threadList == null) return;
        ClaGeneralDownloadThread result = null;
        int succ_cnt = 0;
        try {
            for (ClaGeneralDownloadThread dwTH : threadList) {
                if (dwTH.getThreadInfo().getStatus() == STATUS_NONE ||
                        dwTH.getThreadInfo().getStatus() == STATUS_FAIL ||
                        dwTH.getThreadInfo().getStatus() == STATUS_CANCEL) {
                    result = dwTH;
                    break;
                }
            }
            if (result == null) {
                for (ClaGeneralDownloadThread dwTH : threadList) {
                    if (dwTH.getThreadInfo().getStatus() == STATUS_SUCCESS) {
                        String sfn = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), dwTH.getThreadInfo().getChunck_filename());
                        File fn = new File(sfn);

                        if (!fn.isFile() || !fn.exists()) {
                            dwTH.getThreadInfo().setStatus(STATUS_FAIL);
                            result = dwTH;
                        } else if (dwTH.getThreadInfo().getEnd_range() - dwTH.getThreadInfo().getStart_range() + 1 <= 0) {
                            succ_cnt++;
                        } else if (fn.length() != dwTH.getThreadInfo().getEnd_range() - dwTH.getThreadInfo().getStart_range() + 1) {
                            dwTH.getThreadInfo().setStatus(STATUS_FAIL);
                            result = dwTH;
                        } else {
                            succ_cnt++;
                        }
                    }
                }
            }
            if (result != null) {
                // A chunk is not started twice in a row for the same item unless none is running;
                // the running count goes up only when one really starts.
                if (curReqIdMap.get(tag) != result.getThreadInfo().getReq_id()
                        || runningThreadCountMap.get(tag) <= 0) {
                    curReqIdMap.put(tag, result.getThreadInfo().getReq_id());
                    runningThreadCountMap.put(tag, runningThreadCountMap.get(tag)+1);
                    startThread(context, tag, result.getThreadInfo().getReq_id());
                }
            } else {
                // The item succeeds only when no chunk was picked, none is running and every chunk
                // verified. For example, 12 chunks need succ_cnt to reach 12 with a running count
                // of 0.
                if (allThreadCountMap.get(tag) > 0 &&
                        succ_cnt > 0 &&
                        runningThreadCountMap.get(tag) <= 0 &&
                        allThreadCountMap.get(tag) == succ_cnt) {
                    updateTaskStatus(STATUS_SUCCESS, tag);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the status on the matching item, then checks whether every item is now
     * STATUS_SUCCESS. Non-success states go straight to the listener, and a failure also removes
     * the whole task. Joining begins only when all items are done; for a multi-item group, the
     * last item to finish starts a join for every item.
     */
    public void updateTaskStatus(int status, final String tag) {
        boolean _all_completed = true;

        for (DownloadingItemEntity downloadingItemEntity : groupEntity.getDownloadItems()) {
            if (downloadingItemEntity.getHid().equals(tag)) {
                downloadingItemEntity.setStatus(status);
            }
            if (downloadingItemEntity.getStatus() != STATUS_SUCCESS) {
                _all_completed = false;
            }
        }
        // Report non-success status before joining files; drop the task on failure
        if (status != STATUS_SUCCESS) {
            mListener.downloadTaskCompleted(groupEntity.getHid(), status, fileNameMap.get(tag));
            if (status == STATUS_FAIL) {
                remove();
            }
        }

        if (!_all_completed) return;

        // Join Downloaded files
        if (groupEntity.getDownloadItems().size() > 1) {
            for (DownloadingItemEntity downloadingItemEntity : groupEntity.getDownloadItems()) {
                UIUtils.executeAsyncTask(new JoinThreadFilesTask(downloadingItemEntity.getHid()), new Void[0]);
            }
        } else {
            UIUtils.executeAsyncTask(new JoinThreadFilesTask(tag), new Void[0]);
        }
    }

    /**
     * Runs in the background: it verifies the chunk files and concatenates them in list order into
     * the item's output file, deleting each chunk after it is copied. onPostExecute runs on the
     * main thread, takes the item out of threadMap, and reports or muxes once threadMap is empty.
     */
    public class JoinThreadFilesTask extends AsyncTask<Void, Void, Boolean> {
        private final String _tag;

        JoinThreadFilesTask(String tag) {
            this._tag = tag;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            // A cancelled join is reported as a failure under the first item's file name, and the
            // task is removed.
            mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_FAIL, fileNameMap.get(groupEntity.getDownloadItems().get(0).getHid()));
            remove();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean bFinished) {
            if (bFinished) {
                if (groupEntity.getDownloadItems().size() > 1) {
                    // Only the last item to finish joining finds threadMap empty, so it alone
                    // builds and runs the mux command.
                    threadMap.remove(_tag);
                    if (threadMap.size() == 0) {
                        /* Join Video and Audio file together */
                        String videoFileName = "";
                        String audioFileName = "";

                        for (DownloadingItemEntity downloadingItemEntity : groupEntity.getDownloadItems()) {
                            // Inputs are picked by stored content type; if several items match
                            // "video", the last one in the list wins.
                            if (contentTypeMap.get(downloadingItemEntity.getHid()).contains("video")) {
                                videoFileName = fileNameMap.get(downloadingItemEntity.getHid());
                            } else if(contentTypeMap.get(downloadingItemEntity.getHid()).contains("audio")) {
                                audioFileName = fileNameMap.get(downloadingItemEntity.getHid());
                            }
                        }

                        String videoFilePath = FileUtils.getInstance(context).getDownloadTempPath(groupEntity.getHid())
                                + "/" + videoFileName;
                        String audioFilePath = FileUtils.getInstance(context).getDownloadTempPath(groupEntity.getHid())
                                + "/" + audioFileName;
                        String outputFileDir = videoFilePath.substring(0, videoFilePath.lastIndexOf("/"));
                        long curTime = System.currentTimeMillis();
                        String outputFilePathTmp = outputFileDir + curTime + ".mp4";

                        // The default command stream-copies both inputs into one output without
                        // re-encoding; the paths are quoted so that spaces survive.
                        String ffmpegCmd = "-i \"" + videoFilePath + "\" -i \"" + audioFilePath + "\" -c copy \"" + outputFilePathTmp + "\"";
                        // dash/webm groups use the configured "webm_to_mp4_cmd" arguments, which
                        // default to "-c copy".
                        if (groupEntity.getContentType().equals("dash/webm")) {
                            String cpyCmd = PremiumBoxApplication.getContext().getConfigExtraValue("webm_to_mp4_cmd", "-c copy");
                            ffmpegCmd = "-i \"" + videoFilePath + "\" -i \"" + audioFilePath + "\" "
                                    + cpyCmd + " \"" + outputFilePathTmp + "\"";
                        }

                        // Copied into a local variable so the lambda can capture it.
                        String finalVideoFileName = videoFileName;
                        // The muxed file replaces the original video file only if FFmpeg succeeded
                        // and that file could be deleted. The FFmpeg return code alone decides success.
                        UIUtils.executeFFmpegCmdAsync((executionId, returnCode) -> {
                            File orgF = new File(videoFilePath);
                            String outputFilePath = outputFilePathTmp;
                            if (returnCode == 0 && orgF.delete()) {
                                File newF = new File(outputFilePath);
                                newF.renameTo(orgF);
                            }
                            if (returnCode == 0) {
                                mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_SUCCESS, finalVideoFileName);
                            } else {
                                mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_FAIL, finalVideoFileName);
                            }
                        }, ffmpegCmd);

                        /* Group End Task Status */
                        groupEntity.setDownloadStatus(9);
                        Intent intent = new Intent();
                        intent.setAction("com.selravik.box.download.attach");
                        PremiumBoxApplication.getContext().sendBroadcast(intent);
                    }
                } else {
                    // A single-item group reports success with that item's file name once its list
                    // is gone.
                    threadMap.remove(_tag);
                    if (threadMap.size() == 0) {
                        mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_SUCCESS, fileNameMap.get(_tag));
                    }
                }
            } else {
                // A failed join is reported under the first item's file name, and the task is
                // removed.
                mListener.downloadTaskCompleted(groupEntity.getHid(), STATUS_FAIL, fileNameMap.get(groupEntity.getDownloadItems().get(0).getHid()));
                remove();
            }
            super.onPostExecute(bFinished);
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // Verification comes before any write: a missing chunk file or a length that differs
            // from its range returns false and leaves every chunk file in place. Empty ranges are
            // skipped.
            List<ClaGeneralDownloadThread> threadinfos = threadMap.get(_tag);
            if (threadinfos == null) return false;
            for (int i = 0; i < threadinfos.size(); i++) {
                ClaGeneralDownloadThread dwTH = threadinfos.get(i);
                String sfn = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), dwTH.getThreadInfo().getChunck_filename());
                File fn = new File(sfn);

                if (!fn.isFile() || !fn.exists()) {
                    return false;
                }

                long offset = fn.length();
                //Check if file is damaged
                if (dwTH.getThreadInfo().getEnd_range() - dwTH.getThreadInfo().getStart_range() + 1 == 0) {
                    continue;
                }
                if (offset != dwTH.getThreadInfo().getEnd_range() - dwTH.getThreadInfo().getStart_range() + 1) {
                    return false;
                }
            }

            // Any earlier output file is deleted first; the stream is also opened without append,
            // so the file always starts empty.
            String new_filename = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), fileNameMap.get(_tag));
            File outputFile = new File(new_filename);
            if (outputFile.isFile() && outputFile.exists()) {
                outputFile.delete();
            }

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(outputFile, false);
                for (int i = 0; i < threadinfos.size(); i++) {
                    ClaGeneralDownloadThread dwTH = threadinfos.get(i);
                    String sfn = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), dwTH.getThreadInfo().getChunck_filename());
                    File fn = new File(sfn);

                    // Chunks are copied in 4096-byte blocks. If a copy fails partway, the output
                    // stays partial, chunks copied earlier are already deleted, and false is
                    // returned.
                    InputStream is = new FileInputStream(fn);
                    try {

                    byte[] s = new byte[4096];
                    int nReadNum = 0;

                    while ((nReadNum = is.read(s)) != -1) {
                        fos.write(s, 0, nReadNum);
                    }

                    } finally {
                        is.close();
                    }
                    fn.delete();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                // Errors during flush or close are ignored, so true can still be returned
                // afterwards.
                try {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException ex) { }
            }
            return true;
        }
    }

    public boolean isAllowPauseResume() { return allowPauseResume; }


    /**
     * Only one re-capture runs at a time; the flag clears when the extractor answers. New URLs
     * replace the group's list and each item's URL, and start(true) probes all headers again.
     */
    void retryNicoVideoUrlCapture() {
        if (isRetryCaptureUrl) return;
        String webUrl = groupEntity.getWebURL();
        if (TextUtils.isEmpty(webUrl)) return;
        isRetryCaptureUrl = true;

        // The flag is cleared on every answer, including an empty one. Only the first video info
        // is used, and item URLs are replaced pairwise up to the shorter of the two lists.
        ClaVideoExtractor extractor = VideoUrlExtractor.getInstance().getVideoWithUrl(webUrl, (videoInfos, result) -> {
            isRetryCaptureUrl = false;

            if (videoInfos != null && videoInfos.size() > 0) {
                ClaVideoInfo videoInfo = videoInfos.get(0);
                groupEntity.setContentURLs(videoInfo.getVideoURLs());
                for (int i = 0; i < groupEntity.getDownloadItems().size() && i < videoInfo.getVideoURLs().size(); i++) {
                    groupEntity.getDownloadItems().get(i).setFileURL(videoInfo.getVideoURLs().get(i));
                }
                // Passing true makes every item probe again instead of reusing cached sizes;
                // cancel has already removed the thread lists.
                start(true);
            }
        });
        if (extractor == null) {
            return;
        }
        extractor.start();
    }
}
