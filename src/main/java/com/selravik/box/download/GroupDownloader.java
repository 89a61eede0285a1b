/*
 * Downloads a group of items, one URL each, such as separate video and audio streams, and joins
 * the results. For each item, startDownload sends a GET through requestRange. Only that response's
 * headers are read, for size, byte-range support and content type. prepareThreads then splits the
 * item into byte ranges, each with a DownloadTask that writes a temp part file. updateTaskStatus
 * starts at most one thread per call, using the status reports that onThreadStatusChanged stores.
 * When notifyStatus sees every item at status 2, MergeTask concatenates each item's parts, and for
 * a group of several items runs an FFmpeg command that muxes the video and audio files into one
 * mp4. Per-item state lives in maps keyed by item key, and pause, cancel, stopAll and suspend stop
 * the threads and drop any waiting probe retry.
 */
package com.selravik.box.download;

import android.annotation.SuppressLint;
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
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;
import com.selravik.box.data.ThreadItemEntity;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractor;

import com.selravik.box.listener.OnTaskStateListener;

import com.selravik.box.database.DatabaseManager;

import com.selravik.box.videourlextractor.VideoUrlExtractor;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.conn.ConnectionReleaseTrigger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.selravik.box.browser.BrowserUtils;

import app.browser2.AppUtils;
import app.browser2.FileOpenUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;
import app.browser2.WebUtils;

/**
 * Holds the state of one group download. Callers set the callback before restartAll, pause,
 * cancel, stopAll or suspend, since each of them calls it without a null check.
 */
public class GroupDownloader {
    /**
     * Receives notification refreshes and the final status of each item or of the whole group.
     */
    OnTaskStateListener callback;
    public Context context;
    DownloadingGroupEntity group;
    /**
     * One client is shared by every probe request of the group, and requestRange sets redirects
     * and the user agent on it. A user agent set for one URL therefore stays in place for later
     * requests that find no user agent of their own.
     */
    public AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
    /**
     * Main-looper handler for the staggered item starts and for the network-wait retries, none of
     * which are removed when the group stops.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A separate handler holds only probe retries, so removeCallbacksAndMessages(null) on it drops
     * them without touching the starts queued on uiHandler.
     */
    protected Handler retryHandler = new Handler(Looper.getMainLooper());
    protected Runnable retryRunnable;
    /**
     * Upper bound on parts per item, and also the length of every progress array in
     * downloadedByTask, so a thread index must stay below it.
     */
    protected int threadCount;
    private final Map<String, List<DownloadTask>> threadsByTask = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Bytes downloaded per thread, indexed by thread index, summed across items by
     * broadcastProgress.
     */
    private final Map<String, long[]> downloadedByTask = Collections.synchronizedMap(new WeakHashMap());
    boolean selected = false;
    /**
     * Shared by all items and only ever set to true, so one probe that advertises byte ranges
     * enables splitting for items probed after it.
     */
    private boolean rangeSupported = false;
    /**
     * Blocks extractVideoUrl from starting a second extraction before onVideoInfoExtracted clears
     * it.
     */
    private boolean extracting = false;
    /**
     * Starts made by updateTaskStatus, minus reports of status 2, 3 or 4, per item key.
     */
    private final Map<String, Integer> runningThreadCounts = new WeakHashMap();
    /**
     * Index of the thread last started per item, and -1 right after prepareThreads so the next
     * updateTaskStatus call starts a thread.
     */
    private final Map<String, Integer> activeIndexByTask = new WeakHashMap();
    /**
     * Part count per item, used as the completion gate in updateTaskStatus. It is zeroed before a
     * probe and again once completion is reported, which blocks a second report.
     */
    private final Map<String, Integer> threadCountByTask = new WeakHashMap();
    /**
     * Position of the next item startNextTask will start, reset to 0 by restartAll.
     */
    int nextIndex = 0;
    /**
     * Sum of the sizes passed to prepareThreads since the last restartAll, sent as TaskSize in
     * progress broadcasts.
     */
    long totalDownloaded = 0;
    /**
     * Sum of every item's stored size, copied into the group's total size.
     */
    long groupDownloaded = 0;
    /**
     * Time of the last progress broadcast, used to send at most one per second.
     */
    long lastBroadcastTime = 0;
    private int statusCode = 0;
    /**
     * Content-Length seen by the latest probe of each item, 0 when the header is absent.
     */
    private final Map<String, Long> sizeByTask = new WeakHashMap();
    /**
     * Content type per item, "video" when a configured type matched, read by MergeTask to choose
     * the mux inputs.
     */
    private final Map<String, String> contentTypeByTask = new WeakHashMap();
    /**
     * Output file name per item, "<key>.bin" unless updateFileName found a usable extension.
     */
    private final Map<String, String> fileNameByTask = new WeakHashMap();
    /**
     * Cleared for the whole group as soon as any probe reports no positive Content-Length.
     */
    boolean sizeKnown = true;

    GroupDownloader(Context context, DownloadingGroupEntity group) {
        // Eight parts by default, ten on API 28 and 29, twelve on API 30 and higher.
        int i = 8;
        this.threadCount = 8;
        this.context = context;
        this.group = group;
        if (Build.VERSION.SDK_INT >= 30) {
            i = 12;
        } else if (Build.VERSION.SDK_INT >= 28) {
            i = 10;
        }
        this.threadCount = i;
    }

    /**
     * Builds the part threads of one item from its size. Large items on range-capable servers get
     * threadCount equal ranges, and the last range also takes the remainder. For example, a size
     * of 10485761 with 8 threads gives threadSize 1310720: thread 0 covers 0 to 1310719, and
     * thread 7 covers 9175040 to 10485760, a length of 1310721. A size of 0 (unknown) gives one
     * thread with start 0, end -1 and length 0.
     */
    private void prepareThreads(String taskK, long size) {
        // An empty entity stands in when no item has the key, and TextUtils.isEmpty catches it
        // whether its default key is null or empty.
        DownloadingItemEntity item = new DownloadingItemEntity();
        Iterator<DownloadingItemEntity> it = this.group.getItems().iterator();
        while (true) {
            if (it.hasNext()) {
                DownloadingItemEntity candidate = it.next();
                if (candidate.getKey().equals(taskK)) {
                    item = candidate;
                    break;
                }
            } else {
                break;
            }
        }
        if (TextUtils.isEmpty(item.getKey())) {
            return;
        }
        item.setSize(size);
        // Adds this item's size each call, which restartAll relies on by resetting the sum to 0
        // before rebuilding.
        this.totalDownloaded += size;
        // Recomputes the total from every item, so items not yet probed add whatever size they
        // already hold.
        this.groupDownloaded = 0L;
        for (DownloadingItemEntity entity : this.group.getItems()) {
            this.groupDownloaded += entity.getSize();
        }
        this.group.setTotalSize(this.groupDownloaded);
        // Reuses the list that startDownload created. restartAll removes a filled list before
        // calling here, so parts are not added twice.
        List<DownloadTask> threads = this.threadsByTask.get(item.getKey());
        if (threads == null) {
            threads = Collections.synchronizedList(new LinkedList());
            this.threadsByTask.put(item.getKey(), threads);
        }
        // Large files on servers that accept byte ranges are split across several threads
        int tc = (this.rangeSupported && item.getSize() > 10485760) ? this.threadCount : 1;
        // Integer division leaves the remainder to the last thread. The int cast fits because only
        // items above 10 MiB are split, and each split part is at most a twelfth of the size.
        int threadSize = (int) (item.getSize() / tc);
        int i = 0;
        while (i < tc) {
            long ranges = threadSize;
            long start = i * ranges;
            long end = ((i + 1) * ranges) - 1;
            if (i == tc - 1) {
                end = item.getSize() - 1;
            }
            ThreadItemEntity threadItem = new ThreadItemEntity();
            threadItem.setHid(this.group.getHid());
            threadItem.setKey(taskK);
            threadItem.setIndex(i);
            threadItem.setStatus(item.getStatus());
            threadItem.setStart(start);
            threadItem.setEnd(end);
            threadItem.setDownloaded(0L);
            threadItem.setLength((end - start) + 1);
            threadItem.setUrl(item.getUrl());
            // Mode 0 marks a whole-file download and mode 1 marks a ranged part.
            if (tc == 1) {
                threadItem.setThreadMode(0);
            } else {
                threadItem.setThreadMode(1);
            }
            DownloadTask task = new DownloadTask();
            task.setThreadItem(threadItem);
            task.setContext(this.context);
            task.setCallback(this);
            threads.add(task);
            // The part name is the group hid, the item key and the index padded to three digits,
            // so index 3 becomes "<hid>.<key>.003".
            threadItem.setFileName(String.format("%s.%s.%03d", this.group.getHid(), taskK, Integer.valueOf(threadItem.getIndex())));
            String fullPath = StorageHelper.getInstance(this.context).getTempFilePath(this.group.getHid(), threadItem.getFileName());
            File localFile = new File(fullPath);
            if (localFile.isFile() && localFile.exists()) {
                long localLength = localFile.length();
                // A leftover part longer than its range is discarded, a shorter one is resumed
                if (localLength > threadItem.getEnd() - threadItem.getStart() + 1) {
                    localFile.delete();
                } else if (localFile.canWrite()) {
                    // A resumed part's current length goes into its progress slot. Nothing is
                    // recorded if no array exists for the key.
                    long[] sizeArray = this.downloadedByTask.get(taskK);
                    if (sizeArray != null) {
                        sizeArray[threadItem.getIndex()] = localLength;
                    }
                }
            }
            i++;
        }
        // Throttled to once a second, so this may send nothing.
        broadcastProgress(taskK);
        this.runningThreadCounts.put(taskK, 0);
        this.threadCountByTask.put(taskK, Integer.valueOf(tc));
        this.activeIndexByTask.put(taskK, -1);
        // Starts the first runnable thread of the freshly built list.
        updateTaskStatus(taskK);
    }

    /**
     * Takes the subtype of the MIME type, without parameters, as the extension. For example,
     * "video/mp4; codecs=avc1" gives "mp4" and the name "<key>.mp4". The regex admits only
     * letters, digits, dot, underscore, plus and hyphen, so the extension carries no format
     * specifier into String.format.
     */
    private void updateFileName(String taskK, String contentType) {
        String ext;
        String[] ss = contentType.split(";", 2)[0].trim().split("/");
        if (ss.length == 2 && ss[1].matches("[A-Za-z0-9][A-Za-z0-9._+-]*")) {
            ext = ss[1];
        } else {
            // A value without exactly one slash, including the empty type stored for a missing
            // header, leaves the existing name unchanged.
            ext = "";
        }
        if (!"".equals(ext)) {
            String fn = String.format("%s." + ext, taskK);
            this.fileNameByTask.put(taskK, fn);
        }
    }

    private void retryStartDownload(int index) {
        startDownload(index);
    }

    /**
     * Uses only the first extracted video. Its URLs replace the group URLs, and item URLs are
     * copied pairwise up to the shorter list, before every item is restarted from a fresh probe.
     */
    private void onVideoInfoExtracted(ArrayList<ClaVideoInfo> videos, boolean cancelled) {
        if (videos == null || videos.size() <= 0) {
            return;
        }
        ClaVideoInfo first = videos.get(0);
        this.extracting = false;
        this.group.setUrls(first.getVideoUrls());
        for (int i = 0; i < this.group.getItems().size() && i < first.getVideoUrls().size(); i++) {
            this.group.getItems().get(i).setUrl(first.getVideoUrls().get(i));
        }
        restartAll(true);
    }

    /**
     * Starts the item at nextIndex rather than the item named by taskK. The restartAll posts run
     * in item order, so the two line up. Zeroing the part count first keeps updateTaskStatus from
     * reporting completion until prepareThreads sets the new count.
     */
    private void startNextTask(String taskK) {
        if (this.nextIndex < this.group.getItems().size() && this.nextIndex < this.group.getUrls().size()) {
            this.threadCountByTask.put(taskK, 0);
            startDownload(this.nextIndex);
            this.nextIndex++;
        }
    }

    /**
     * Sends the probe request for an item. Only a thread item with index 0 goes through; any other
     * index returns before a request is made. Retries call this again with the same thread item.
     */
    private void requestRange(final ThreadItemEntity threadItem, final String taskK) {
        String cookie = "";
        String fileName;
        String url;
        long rangeStart;
        long rangeEnd;
        if (threadItem.getIndex() == 0) {
            url = threadItem.getUrl();
            fileName = threadItem.getFileName();
            rangeStart = threadItem.getStart();
            rangeEnd = threadItem.getEnd();
        } else {
            fileName = "";
            url = "";
            rangeStart = 0L;
            rangeEnd = -1L;
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return;
        }
        final AsyncHttpClient client = this.httpClient;
        client.setEnableRedirects(true);
        List headerList = new ArrayList();
        // A Range header is sent only for a known end. startDownload passes end -1, so the first
        // probe asks for the whole file.
        if (rangeStart >= 0 && rangeEnd != -1) {
            headerList.add(new cz.msebera.android.httpclient.message.BasicHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd));
        }
        String ua = WebUtils.userAgentFor(url);
        if (!TextUtils.isEmpty(ua)) {
            client.setUserAgent(ua);
        }
        // A cookie is taken from the WebView store only when the group headers carry none, looked
        // up for the page URL if there is one, otherwise for the file URL.
        if (!PremiumBoxApplication.getInstance().hasCookie(this.group.getHeaders())) {
            if (!TextUtils.isEmpty(this.group.getPageUrl())) {
                cookie = CookieManager.getInstance().getCookie(this.group.getPageUrl());
            } else {
                cookie = CookieManager.getInstance().getCookie(url);
            }
        }
        if (!TextUtils.isEmpty(cookie)) {
            headerList.add(new cz.msebera.android.httpclient.message.BasicHeader("Cookie", cookie));
        }
        // Group headers are appended after the cookie, so they reach the request together with any
        // header added here.
        if (this.group.getHeaders() != null && this.group.getHeaders().size() > 0) {
            headerList.addAll(this.group.getHeaders());
        }
        if (!TextUtils.isEmpty(threadItem.getReferer())) {
            headerList.add(new cz.msebera.android.httpclient.message.BasicHeader("Referer", threadItem.getReferer()));
        }
        Header[] headerArray = (Header[]) headerList.toArray(new Header[0]);
        ResponseHandlerInterface responseHandler = new ResponseHandlerInterface() {

            private void retryRequest(ThreadItemEntity item, String key) {
                GroupDownloader.this.requestRange(item, key);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            // Runs on the response headers before any body is read, and drives the rest of the
            // item's setup by calling prepareThreads at its end.
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                String domain;
                StatusLine statusLine = response.getStatusLine();
                GroupDownloader.this.statusCode = statusLine.getStatusCode();
                // A 403 or 404 on a group whose first URL matches the hard-coded host markers sets
                // group status 8, stops every thread and extracts fresh URLs from the page instead
                // of failing.
                if (GroupDownloader.this.statusCode == 403 || GroupDownloader.this.statusCode == 404) {
                    try {
                        domain = BrowserUtils.getDomainName(GroupDownloader.this.group.getUrls().get(0));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        // If the domain cannot be parsed, only the substring test on the full URL
                        // can match.
                        domain = "";
                    }
                    if (domain.contains("nico") || GroupDownloader.this.group.getUrls().get(0).contains("nicovideo")) {
                        GroupDownloader.this.group.setStatus(8);
                        GroupDownloader.this.stopAll();
                        GroupDownloader.this.extractVideoUrl();
                        return;
                    }
                }
                // Any other error response fails the probe instead of being taken as the file.
                if (GroupDownloader.this.statusCode >= 400) {
                    sendFailureMessage(GroupDownloader.this.statusCode, response.getAllHeaders(), null, null);
                    return;
                }
                // A usable response cancels the probe retry still waiting, if there is one.
                GroupDownloader.this.retryHandler.removeCallbacks(GroupDownloader.this.retryRunnable);
                GroupDownloader.this.sizeByTask.put(taskK, 0L);
                // An empty type stands for a missing Content-Type, which names no extension and
                // no stream kind.
                GroupDownloader.this.contentTypeByTask.put(taskK, "");
                Header[] headerArray = response.getAllHeaders();
                for (Header header : headerArray) {
                    String headName = header.getName();
                    if ("Content-Length".equalsIgnoreCase(headName)) {
                        GroupDownloader.this.sizeByTask.put(taskK, Long.parseLong(header.getValue()));
                    } else if ("Accept-Ranges".equalsIgnoreCase(headName) || "Content-Range".equalsIgnoreCase(headName)) {
                        // Only an exact value of "bytes" sets the flag, and a value such as "none"
                        // leaves it as it was.
                        if (header.getValue().equals("bytes")) {
                            GroupDownloader.this.rangeSupported = true;
                        }
                    } else if ("Content-Type".equalsIgnoreCase(headName)) {
                        GroupDownloader.this.contentTypeByTask.put(taskK, header.getValue());
                        // A non-video type is stored as "video" when it contains any type
                        // configured for the referer, or "video" when none are configured. For
                        // example, a configured "mpegurl" turns "application/x-mpegurl" into
                        // "video".
                        if (!GroupDownloader.this.contentTypeByTask.get(taskK).contains("video")) {
                            String[] contentTypes = PremiumBoxApplication.getInstance().getContentTypesFor(threadItem.getReferer());
                            if (contentTypes.length <= 0) {
                                contentTypes = new String[]{"video"};
                            }
                            for (String it : contentTypes) {
                                if (GroupDownloader.this.contentTypeByTask.get(taskK).contains(it)) {
                                    GroupDownloader.this.contentTypeByTask.put(taskK, "video");
                                }
                            }
                        }
                    }
                }
                if (GroupDownloader.this.sizeByTask.get(taskK).longValue() <= 0) {
                    GroupDownloader.this.sizeKnown = false;
                }
                // The extension is taken from the content type only on range-capable servers, so
                // otherwise the name stays "<key>.bin".
                if (GroupDownloader.this.rangeSupported) {
                    GroupDownloader.this.updateFileName(taskK, GroupDownloader.this.contentTypeByTask.get(taskK));
                }
                // An unknown size arrives here as 0 and yields a single whole-file thread.
                GroupDownloader.this.prepareThreads(taskK, GroupDownloader.this.sizeByTask.get(taskK).longValue());
            }

            @Override
            public void sendCancelMessage() {
                // A cancelled probe re-runs the start and completion check for the item.
                GroupDownloader.this.updateTaskStatus(taskK);
            }

            @Override
            public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 403 or 404 reaching here marks the item with status 3, which notifyStatus
                // reports before cancelling the whole group. Other status codes and errors retry
                // the probe after 5 seconds.
                if (statusCode == 403 || statusCode == 404) {
                    GroupDownloader.this.notifyStatus(3, taskK);
                } else {
                    // Only the latest retry is held in retryRunnable; stopAll, pause, cancel and
                    // suspend remove every retry still waiting.
                    GroupDownloader.this.retryRunnable = () -> retryRequest(threadItem, taskK);
                    GroupDownloader.this.retryHandler.postDelayed(GroupDownloader.this.retryRunnable, 5000L);
                }
            }

            // The remaining callbacks are empty, and the getters return no headers, no URI and
            // false, because the probe never reads a body.
            @Override
            public void sendFinishMessage() {
            }

            @Override
            public void sendProgressMessage(long bytesWritten, long bytesTotal) {
            }

            // The probe needs only the headers, so its connection is dropped instead of the body
            // being read.
            @Override
            public void sendResponseMessage(HttpResponse response) {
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
            public void sendRetryMessage(int retryNo) {
            }

            @Override
            public void sendStartMessage() {
            }

            @Override
            public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void setRequestHeaders(Header[] requestHeaders) {
            }

            @Override
            public void setRequestURI(URI requestURI) {
            }

            @Override
            public void setTag(Object TAG) {
            }

            @Override
            public void setUsePoolThread(boolean pool) {
            }

            @Override
            public void setUseSynchronousMode(boolean sync) {
            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public Object getTag() {
                return null;
            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        };
        // The overload without headers is used when no header was gathered.
        if (headerArray.length == 0) {
            client.get(this.context, url, responseHandler);
        } else {
            client.get(this.context, url, headerArray, null, responseHandler);
        }
    }

    /**
     * Starts an item only with a connection, and on a device that has dual networks only if the
     * "3GDownload" preference, default true, allows it. Otherwise it checks again every 5 seconds.
     */
    private void startDownload(final int index) {
        if (!WebUtils.isNetworkDisconnected(this.context) && (PrefsUtils.getBoolean2(this.context, "PremiumBox", "3GDownload", true) || !WebUtils.hasDualNetwork(this.context))) {
            // Every start gets a zeroed progress array of threadCount slots, discarding the item's
            // earlier progress.
            long[] sizeArray = new long[this.threadCount];
            for (int i = 0; i < this.threadCount; i++) {
                sizeArray[i] = 0;
            }
            this.downloadedByTask.put(this.group.getItems().get(index).getKey(), sizeArray);
            String url = this.group.getUrls().get(index);
            String taskK = this.group.getItems().get(index).getKey();
            String fileName = String.format("%s.bin", taskK);
            this.fileNameByTask.put(taskK, fileName);
            // Index 0 lets requestRange send the probe, and end -1 keeps the Range header off.
            ThreadItemEntity threadItem = new ThreadItemEntity();
            threadItem.setIndex(0);
            threadItem.setStatus(0);
            threadItem.setStart(0L);
            threadItem.setDownloaded(0L);
            threadItem.setEnd(-1L);
            threadItem.setFileName(fileName);
            threadItem.setUrl(url);
            threadItem.setReferer(this.group.getPageUrl());
            // Creates an empty list so the item has an entry before its probe answers.
            List<DownloadTask> threads = this.threadsByTask.get(taskK);
            if (threads == null) {
                threads = Collections.synchronizedList(new LinkedList<>());
                this.threadsByTask.put(taskK, threads);
            }
            requestRange(threadItem, this.group.getItems().get(index).getKey());
            return;
        }
        // No usable network yet: try again later
        this.uiHandler.postDelayed(() -> retryStartDownload(index), 5000L);
    }

    void extractVideoUrl() {
        if (this.extracting) {
            return;
        }
        final String pageUrl = this.group.getPageUrl();
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }
        this.extracting = true;
        // The lambda delivers the extracted videos to onVideoInfoExtracted, which clears the
        // extracting flag. No extractor means no extraction starts.
        ClaVideoExtractor ex = VideoUrlExtractor.getInstance().getVideoWithUrl(pageUrl, (videos, cancelled) -> onVideoInfoExtracted(videos, cancelled));
        if (ex == null) {
            return;
        }
        ex.start();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCallback(OnTaskStateListener callback) {
        this.callback = callback;
    }

    /**
     * Without storage permission it only broadcasts a permission request and changes nothing.
     * Otherwise it sets and persists group status 3 and resets all counters. With restart true, or
     * for an item without threads, the item gets a fresh probe, and these are spaced 2 s apart
     * (item 0 at once, item 1 after 2000 ms). An item that already has threads is rebuilt from its
     * stored size, which resumes from the part files on disk.
     */
    public void restartAll(boolean restart) {
        if (Build.VERSION.SDK_INT >= 23 && FileOpenUtils.getMissingStoragePermissions(this.context) != null) {
            Intent intent = new Intent("com.selravik.box.request.storage.permission").setPackage("com.selravik.box");
            this.context.sendBroadcast(intent);
            return;
        }
        if (this.group.getStatus() != 3) {
            this.group.setStatus(3);
            DatabaseManager.getInstance(this.context).updateDownloadingTask(this.group);
        }
        this.callback.updateNotification();
        this.groupDownloaded = 0L;
        this.nextIndex = 0;
        this.totalDownloaded = 0L;
        // Cleared before the loop, so the progress of items that get a fresh probe stays absent
        // until startDownload recreates their arrays.
        this.downloadedByTask.clear();
        for (int i = 0; i < this.group.getItems().size(); i++) {
            final String key = this.group.getItems().get(i).getKey();
            List<DownloadTask> threads = this.threadsByTask.get(key);
            if (restart || threads == null || threads.size() <= 0) {
                this.uiHandler.postDelayed(() -> startNextTask(key), i * 2000L);
            } else {
                // The old list is dropped so that prepareThreads builds a new set of parts, not a
                // second copy. The size lookup succeeds because only the probe path and this
                // branch fill a list, and the probe path stores the size first.
                this.threadsByTask.remove(key);
                long[] sizeArray = new long[this.threadCount];
                for (int j = 0; j < this.threadCount; j++) {
                    sizeArray[j] = 0;
                }
                this.downloadedByTask.put(key, sizeArray);
                prepareThreads(key, this.sizeByTask.get(key).longValue());
                updateTaskStatus(key);
            }
        }
    }

    public void startThreadAt(Context context, String taskK, int activeIndex) {
        List<DownloadTask> threads = this.threadsByTask.get(taskK);
        if (threads == null) {
            return;
        }
        // Starts every thread carrying the index, which in a list built by prepareThreads is
        // exactly one.
        for (DownloadTask thread : threads) {
            if (thread.getThreadItem().getIndex() == activeIndex) {
                thread.start();
            }
        }
    }

    /**
     * Picks the next thread to run, or detects that an item is complete. The first thread in list
     * order with status 0, 3 or 4 is the candidate. Shares its lock with onThreadStatusChanged, so
     * a status report and this check never interleave.
     */
    public synchronized void updateTaskStatus(String taskK) {
        List<DownloadTask> threads = this.threadsByTask.get(taskK);
        if (threads == null) {
            return;
        }
        try {
            DownloadTask runningTask = null;
            Iterator<DownloadTask> it = threads.iterator();
            while (it.hasNext()) {
                DownloadTask candidate = it.next();
                if (candidate.getThreadItem().getStatus() == 0 || candidate.getThreadItem().getStatus() == 3 || candidate.getThreadItem().getStatus() == 4) {
                    runningTask = candidate;
                    break;
                }
            }
            int doneCount = 0;
            // Threads with status 1 or 6 are neither started nor counted as done, so the item
            // cannot complete while one remains.
            if (runningTask == null) {
                // Finished threads whose part file is missing or incomplete are marked for another run
                for (DownloadTask thread : threads) {
                    if (thread.getThreadItem().getStatus() == 2) {
                        String fullPath = StorageHelper.getInstance(this.context).getTempFilePath(this.group.getHid(), thread.getThreadItem().getFileName());
                        File localFile = new File(fullPath);
                        if (localFile.isFile() && localFile.exists()) {
                            // A zero or negative range length, as for an unknown size, counts as
                            // done once the part file exists, whatever its length.
                            if (thread.getThreadItem().getEnd() - thread.getThreadItem().getStart() + 1 <= 0 || localFile.length() == (thread.getThreadItem().getEnd() - thread.getThreadItem().getStart()) + 1) {
                                doneCount++;
                                continue;
                            }
                            thread.getThreadItem().setStatus(3);
                        } else {
                            thread.getThreadItem().setStatus(3);
                        }
                        // When several finished parts fail the check, the last one in the list
                        // becomes the candidate.
                        runningTask = thread;
                    }
                }
            }
            if (runningTask != null) {
                // The same index already active means that thread is running, so nothing new
                // starts, unless it failed or its part was found incomplete (status 3) and no
                // start is still counted as running.
                if (this.activeIndexByTask.get(taskK).intValue() != runningTask.getThreadItem().getIndex() || (runningTask.getThreadItem().getStatus() == 3 && this.runningThreadCounts.get(taskK).intValue() <= 0)) {
                    this.activeIndexByTask.put(taskK, Integer.valueOf(runningTask.getThreadItem().getIndex()));
                    this.runningThreadCounts.put(taskK, Integer.valueOf(this.runningThreadCounts.get(taskK).intValue() + 1));
                    startThreadAt(this.context, taskK, runningTask.getThreadItem().getIndex());
                    return;
                }
                return;
            }
            // Completion needs every part counted done and no start still running. For example, 8
            // parts, all at status 2 with full-length files, give doneCount 8 and report status 2.
            if (this.threadCountByTask.get(taskK).intValue() > 0 && doneCount > 0 && this.runningThreadCounts.get(taskK).intValue() <= 0 && this.threadCountByTask.get(taskK).intValue() == doneCount) {
                // Threads finish on several pool threads; zero keeps a second caller from merging again.
                this.threadCountByTask.put(taskK, 0);
                notifyStatus(2, taskK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends at most one broadcast per second. Calls within a second of the last send return
     * without sending, so the final bytes may not be reported from here.
     */
    public void broadcastProgress(String taskK) {
        long downloadedTotal = 0;
        long now = System.currentTimeMillis();
        if (now - this.lastBroadcastTime < 1000) {
            return;
        }
        for (int i = 0; i < this.group.getItems().size(); i++) {
            String key = this.group.getItems().get(i).getKey();
            if (this.downloadedByTask.containsKey(key)) {
                long[] sizeArray = this.downloadedByTask.get(key);
                if (sizeArray != null) {
                    // Every array holds threadCount slots, so the unused slots of a single-thread
                    // item add zero.
                    for (int j = 0; j < this.threadCount; j++) {
                        downloadedTotal += sizeArray[j];
                    }
                }
            }
        }
        this.lastBroadcastTime = now;
        Intent intent = new Intent("com.selravik.box.download.progress.update");
        intent.setPackage("com.selravik.box");
        intent.putExtra("TaskHid", this.group.getHid());
        // Despite its extra name, the value carries the summed downloaded bytes, not a percentage.
        intent.putExtra("TaskPercent", downloadedTotal);
        intent.putExtra("TaskSize", this.totalDownloaded);
        this.context.sendBroadcast(intent);
    }

    /**
     * Stores the status on the matching item, and the merge flag stays true only if every item
     * then has status 2. For example, with a video and an audio item, the first to report 2 merges
     * nothing, and the second starts a MergeTask for both. A status other than 2 is reported to
     * the callback at once, and status 3 also cancels the whole group.
     */
    public void notifyStatus(int status, String taskK) {
        boolean merge = true;
        for (DownloadingItemEntity item : this.group.getItems()) {
            if (item.getKey().equals(taskK)) {
                item.setStatus(status);
            }
            if (item.getStatus() != 2) {
                merge = false;
            }
        }
        if (status != 2) {
            this.callback.downloadTaskCompleted(this.group.getHid(), status, this.fileNameByTask.get(taskK));
            if (status == 3) {
                cancel();
            }
        }
        if (!merge) {
            return;
        }
        // With several items every item is merged here. A single item reports its completion only
        // from MergeTask.
        if (this.group.getItems().size() > 1) {
            for (DownloadingItemEntity item2 : this.group.getItems()) {
                AppUtils.executeAsync(new MergeTask(item2.getKey()), new Void[0]);
            }
            return;
        }
        AppUtils.executeAsync(new MergeTask(taskK), new Void[0]);
    }

    /**
     * Applies one thread's report. Status 5 updates its progress slot, status 8 moves its range
     * end, and 1, 2, 3, 4 and 6 are stored as the thread status. Threads report from several pool
     * threads, so the running count is changed under the same lock as updateTaskStatus.
     */
    public synchronized void onThreadStatusChanged(int status, long downloaded, String taskK, int threadIndex) {
        // The running count is decremented before the list lookup, so it still happens after
        // stopAll or cancel has removed the list.
        if (status == 4 || status == 2 || status == 3) {
            this.runningThreadCounts.put(taskK, Integer.valueOf(this.runningThreadCounts.get(taskK).intValue() - 1));
        }
        List<DownloadTask> threads = this.threadsByTask.get(taskK);
        if (threads == null) {
            return;
        }
        try {
            for (DownloadTask thread : threads) {
                if (thread.getThreadItem().getIndex() == threadIndex) {
                    switch (status) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                            thread.getThreadItem().setStatus(status);
                            break;
                        case 5:
                            long[] sizes = this.downloadedByTask.get(taskK);
                            if (sizes != null) {
                                // The slot index is the thread index, which prepareThreads keeps
                                // below threadCount.
                                sizes[threadIndex] = downloaded;
                            }
                            broadcastProgress(taskK);
                            break;
                        case 8:
                            // The downloaded argument carries the new range end for status 8.
                            thread.getThreadItem().setEnd(downloaded);
                            break;
                    }
                    // Only the first thread with the index is updated.
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops and forgets every thread of every item and drops any waiting probe retry. The group
     * status is left as it was, which the 403 path relies on after setting status 8.
     */
    public void stopAll() {
        for (DownloadingItemEntity item : this.group.getItems()) {
            String key = item.getKey();
            List<DownloadTask> threads = this.threadsByTask.get(key);
            if (threads != null) {
                Iterator<DownloadTask> it = threads.iterator();
                while (it.hasNext()) {
                    DownloadTask task = it.next();
                    task.stop();
                }
                threads.clear();
            }
            this.threadsByTask.remove(key);
        }
        this.retryHandler.removeCallbacksAndMessages(null);
        this.callback.updateNotification();
    }

    public DownloadingGroupEntity getGroup() {
        return this.group;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean getSizeKnown() {
        return this.sizeKnown;
    }

    /**
     * Persists status 2 and cancels the threads but keeps their lists. restartAll(false) can then
     * rebuild each item from its stored size and resume from the part files.
     */
    public void pause() {
        if (this.group.getStatus() != 2) {
            this.group.setStatus(2);
            DatabaseManager.getInstance(this.context).updateDownloadingTask(this.group);
        }
        for (DownloadingItemEntity item : this.group.getItems()) {
            String key = item.getKey();
            List<DownloadTask> threads = this.threadsByTask.get(key);
            if (threads != null) {
                for (DownloadTask task : threads) {
                    task.cancel();
                }
            }
        }
        this.retryHandler.removeCallbacksAndMessages(null);
        this.callback.updateNotification();
    }

    /**
     * Like stopAll, but it also persists group status 2. notifyStatus and MergeTask call it when
     * an item fails.
     */
    public void cancel() {
        if (this.group.getStatus() != 2) {
            this.group.setStatus(2);
            DatabaseManager.getInstance(this.context).updateDownloadingTask(this.group);
        }
        for (DownloadingItemEntity item : this.group.getItems()) {
            String key = item.getKey();
            List<DownloadTask> threads = this.threadsByTask.get(key);
            if (threads != null) {
                for (DownloadTask task : threads) {
                    task.stop();
                }
                threads.clear();
            }
            this.threadsByTask.remove(key);
        }
        this.retryHandler.removeCallbacksAndMessages(null);
        this.callback.updateNotification();
    }

    /**
     * Asks each thread to schedule a retry, unless the group has status 2, and keeps every list in
     * place.
     */
    void suspend() {
        if (this.group.getStatus() != 2) {
            for (DownloadingItemEntity item : this.group.getItems()) {
                String key = item.getKey();
                List<DownloadTask> threads = this.threadsByTask.get(key);
                if (threads != null) {
                    for (DownloadTask task : threads) {
                        task.scheduleRetry();
                    }
                }
            }
        }
        this.retryHandler.removeCallbacksAndMessages(null);
        this.callback.updateNotification();
    }

    @SuppressLint({"StaticFieldLeak"})
    public class MergeTask extends AsyncTask<Void, Void, Boolean> {
        private final String taskK;

        MergeTask(String taskK) {
            this.taskK = taskK;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... paramses) {
            // Returns false if any part file is missing or, for a non-zero range, differs in
            // length from its range. No output is written in that case.
            List<DownloadTask> threads = GroupDownloader.this.threadsByTask.get(this.taskK);
            if (threads == null) {
                return false;
            }
            for (int i = 0; i < threads.size(); i++) {
                DownloadTask thread = threads.get(i);
                String fullPath = StorageHelper.getInstance(GroupDownloader.this.context).getTempFilePath(GroupDownloader.this.group.getHid(), thread.getThreadItem().getFileName());
                File f = new File(fullPath);
                if (!f.isFile() || !f.exists()) {
                    return false;
                }
                long localLength = f.length();
                if (thread.getThreadItem().getEnd() - thread.getThreadItem().getStart() + 1 != 0 && localLength != (thread.getThreadItem().getEnd() - thread.getThreadItem().getStart()) + 1) {
                    return false;
                }
            }
            // The joined file takes the item's output name in the same temp directory as its
            // parts, and replaces any earlier file of that name.
            String t = StorageHelper.getInstance(GroupDownloader.this.context).getTempFilePath(GroupDownloader.this.group.getHid(), GroupDownloader.this.fileNameByTask.get(this.taskK));
            File file = new File(t);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                try {
                    fos = new FileOutputStream(file, false);
                    // Concatenate the part files in thread order, deleting each one once copied
                    for (int i2 = 0; i2 < threads.size(); i2++) {
                        DownloadTask thread2 = threads.get(i2);
                        String fullPath2 = StorageHelper.getInstance(GroupDownloader.this.context).getTempFilePath(GroupDownloader.this.group.getHid(), thread2.getThreadItem().getFileName());
                        File f2 = new File(fullPath2);
                        try (InputStream in = new FileInputStream(f2)) {
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int len = in.read(buffer);
                                if (len == -1) {
                                    break;
                                }
                                fos.write(buffer, 0, len);
                            }
                        }
                        // A part is deleted only after it has been copied in full, so a failure
                        // mid-copy leaves the remaining parts on disk.
                        f2.delete();
                    }
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e3) {
                        }
                    }
                    return false;
                }
                return true;
            } catch (Throwable th) {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e4) {
                    }
                }
                // Anything not caught above is rethrown after the stream is closed.
                throw th;
            }
        }

        @Override
        protected void onPostExecute(Boolean joined) {
            if (joined.booleanValue()) {
                // With several items each merge removes its own list. The mux starts only when the
                // last list is gone, that is, after every item has joined.
                if (GroupDownloader.this.group.getItems().size() > 1) {
                    GroupDownloader.this.threadsByTask.remove(this.taskK);
                    if (GroupDownloader.this.threadsByTask.size() == 0) {
                        // Separate video and audio streams are muxed into one mp4
                        String vname = "";
                        String aname = "";
                        for (DownloadingItemEntity item : GroupDownloader.this.group.getItems()) {
                            // The last item typed as video gives the video input and the last
                            // typed as audio gives the audio input. Every probed item has a stored
                            // type, so the lookups find an entry.
                            if (GroupDownloader.this.contentTypeByTask.get(item.getKey()).contains("video")) {
                                vname = GroupDownloader.this.fileNameByTask.get(item.getKey());
                            } else if (GroupDownloader.this.contentTypeByTask.get(item.getKey()).contains("audio")) {
                                aname = GroupDownloader.this.fileNameByTask.get(item.getKey());
                            }
                        }
                        final String videopath = StorageHelper.getInstance(GroupDownloader.this.context).getTempPath(GroupDownloader.this.group.getHid()) + "/" + vname;
                        String audioPath = StorageHelper.getInstance(GroupDownloader.this.context).getTempPath(GroupDownloader.this.group.getHid()) + "/" + aname;
                        final String dir = videopath.substring(0, videopath.lastIndexOf("/"));
                        final long time = System.currentTimeMillis();
                        final String vname2 = vname;
                        // The output path is the temp directory path with the time and ".mp4"
                        // appended directly. For example, "/a/b" and time T give "/a/bT.mp4", a
                        // sibling of the temp directory.
                        String ffmpegCommand = dir + time + ".mp4";
                        // The "dash/webm" format uses the configured conversion arguments,
                        // defaulting to "-c copy". Every other format copies both streams
                        // unchanged.
                        if (GroupDownloader.this.group.getFormat().equals("dash/webm")) {
                            ffmpegCommand = "-i \"" + videopath + "\" -i \"" + audioPath + "\" " + PremiumBoxApplication.getInstance().getConfigString("webm_to_mp4_cmd", "-c copy") + " \"" + ffmpegCommand + "\"";
                        } else {
                            ffmpegCommand = "-i \"" + videopath + "\" -i \"" + audioPath + "\" -c copy \"" + ffmpegCommand + "\"";
                        }
                        AppUtils.runFfmpegCommandAsync((executionId, returnCode) -> onMergeFinished(videopath, dir, time, vname2, executionId, returnCode), ffmpegCommand);
                        // Status 9 is set only in memory. The group's final status comes later
                        // from onMergeFinished.
                        GroupDownloader.this.group.setStatus(9);
                        Intent intent = new Intent("com.selravik.box.download.attach");
                        PremiumBoxApplication.getInstance().sendBroadcast(intent.setPackage("com.selravik.box"));
                    }
                } else {
                    // A single item reports status 2 with its output name once no lists remain.
                    GroupDownloader.this.threadsByTask.remove(this.taskK);
                    if (GroupDownloader.this.threadsByTask.size() == 0) {
                        GroupDownloader.this.callback.downloadTaskCompleted(GroupDownloader.this.group.getHid(), 2, GroupDownloader.this.fileNameByTask.get(this.taskK));
                    }
                }
            } else {
                // A failed join reports status 3 under the first item's file name and cancels the
                // whole group.
                GroupDownloader.this.callback.downloadTaskCompleted(GroupDownloader.this.group.getHid(), 3, GroupDownloader.this.fileNameByTask.get(GroupDownloader.this.group.getItems().get(0).getKey()));
                GroupDownloader.this.cancel();
            }
            super.onPostExecute(joined);
        }

        // The muxed file replaces the video input only if FFmpeg succeeded and the input could be
        // deleted. Return code 0 reports status 2 and anything else reports status 3.
        private void onMergeFinished(String videopath, String dir, long time, String vname, long executionId, int returnCode) {
            File f = new File(videopath);
            if (returnCode == 0 && f.delete()) {
                File rf = new File(dir + time + ".mp4");
                rf.renameTo(f);
            }
            // The reported name is the video item's, the file the mux output replaces.
            GroupDownloader.this.callback.downloadTaskCompleted(GroupDownloader.this.group.getHid(), returnCode == 0 ? 2 : 3, vname);
        }

        @Override
        protected void onCancelled() {
            // Cancellation is reported like a failed join: status 3 under the first item's name,
            // then the whole group is cancelled.
            GroupDownloader.this.callback.downloadTaskCompleted(GroupDownloader.this.group.getHid(), 3, GroupDownloader.this.fileNameByTask.get(GroupDownloader.this.group.getItems().get(0).getKey()));
            GroupDownloader.this.cancel();
            super.onCancelled();
        }
    }
}
