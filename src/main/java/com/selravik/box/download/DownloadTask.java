/*
 * Downloads one byte range of a file over HTTP into a temporary part file, keeps bytes already on
 * disk, and reports progress and outcome to a GroupDownloader. Callers set the context, thread
 * item and callback before start(). startDownload checks the network and the part file, builds
 * Range, Cookie, group and Referer headers, and sends a GET whose anonymous handler streams the
 * body to disk. The handler's callbacks update state, statusCode, retryPending and notifyPending.
 * onFinish then uses these to decide whether to report, to check the file size, or to repost
 * restartTask on the main-thread handler after 1, 3 or 5 seconds.
 */
package com.selravik.box.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ThreadItemEntity;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;
import app.browser2.WebUtils;

import com.selravik.box.browser.BrowserUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;

public class DownloadTask {

    /**
     * Each task has its own client, so cancelAllRequests in cancel, stop and scheduleRetry targets
     * this task's own requests.
     */
    public AsyncHttpClient client;


    private GroupDownloader callback;
    boolean stopped;
    /**
     * Starts true and is set true again on each response in onPreProcessResponse. The first chunk
     * written then calls updateTaskStatus and clears the flag, so each response triggers one such
     * update.
     */
    boolean notifyPending;
    /**
     * When true, onFinish skips its reporting because a restart is already posted or a URL refresh
     * is under way. startDownload clears it once the network check passes.
     */
    boolean retryPending;
    /**
     * Passed as the response handler's append flag. It is set true once existing bytes are kept,
     * so the response is added after them.
     */
    private boolean resuming;
    ThreadItemEntity threadItem;
    /**
     * HTTP status of the last failed response, recorded in onFailure.
     */
    int statusCode;

    /**
     * Set to 2 by onSuccess, and to 3 by onFailure or when the part file's folder cannot be made.
     * onFinish passes it on to the callback.
     */
    public int state;

    /**
     * Bytes of the part file kept from an earlier attempt. onProgress adds them, so the reported
     * count runs from the start of the segment.
     */
    public long downloadedBytes;

    public Context context;

    public Handler handler;

    /**
     * A single Runnable instance, so removeCallbacks in cancel, stop and scheduleRetry matches the
     * one given to postDelayed. A fresh lambda on each call would not match.
     */
    private final Runnable restartTask = this::startDownload;

    public DownloadTask() {
        // loopj constructor arguments: no NoHttpResponseException workaround, port 80 for http and
        // port 443 for https.
        client = new AsyncHttpClient(false, 80, 443);
        callback = null;
        stopped = false;
        notifyPending = true;
        retryPending = false;
        resuming = false;
        statusCode = 0;
        state = 0;
        downloadedBytes = 0;
        // Posts retries to the main looper, whatever thread started the task.
        handler = new Handler(Looper.getMainLooper());
    }

    // Checks the part file against the expected segment size, truncating it when too long.
    private boolean isPartialFileValid() {
        boolean valid = true;

        String path;
        // Uses the same temp path that startDownload writes to, built from the item's folder and
        // file names.
        File file = new File(path = StorageHelper.getInstance(this.context).getTempFilePath(this.threadItem.getDirName(), this.threadItem.getFileName()));
        if (file.isFile() && file.exists()) {
            long length = file.length();
            // Example: startPos 1000 and endPos 1999 give a span of 1000 bytes. A 1200-byte file
            // is cut to 1000 bytes and passes, while an 800-byte file fails. When the span is 0,
            // any existing file passes.
            if (this.threadItem.getEndPos() - this.threadItem.getStartPos() + 1L != 0L) {
                if (length > this.threadItem.getEndPos() - this.threadItem.getStartPos() + 1L) {
                    StorageHelper.getInstance(context).truncateFile(path, this.threadItem.getEndPos() - this.threadItem.getStartPos() + 1L);
                } else if (length != this.threadItem.getEndPos() - this.threadItem.getStartPos() + 1L) {
                    valid = false;
                }
            }

            return valid;
        } else {
            // A missing part file counts as invalid, which makes onFinish restart the download.
            return false;
        }
    }

    /**
     * These static accessors let the anonymous response handler reach the private members of its
     * task.
     */
    static Runnable restartTaskOf(DownloadTask task) {
        return task.restartTask;
    }

    static GroupDownloader callbackOf(DownloadTask task) {
        return task.callback;
    }

    static boolean checkPartialFile(DownloadTask task) {
        return task.isPartialFileValid();
    }

    static void notifyStateOf(DownloadTask task, int status, long bytes) {
        task.notifyCallback(status, bytes);
    }

    /**
     * Forwards a status and a byte count together with the item's thread and task ids. Both
     * callback and threadItem must already be set.
     */
    private void notifyCallback(int status, long bytes) {
        this.callback.onThreadStatusChanged(status, bytes, this.threadItem.getThreadId(), this.threadItem.getTaskId());
    }

    public ThreadItemEntity getThreadItem() {
        return this.threadItem;
    }

    /**
     * Also removes any restart that was already posted, so an earlier delayed retry does not send
     * the request again.
     */
    public void cancel() {
        this.client.cancelAllRequests(true);
        this.handler.removeCallbacks(this.restartTask);
    }

    /**
     * Cancels the live request and replaces any posted restart with a single one 5 seconds away.
     * Setting retryPending makes the cancelled request's onFinish skip its reporting.
     */
    void scheduleRetry() {
        this.client.cancelAllRequests(true);
        this.handler.removeCallbacks(this.restartTask);
        this.retryPending = true;
        this.handler.postDelayed(this.restartTask, 5000L);
    }

    protected void startDownload() {
        // Proceeds only when there is a connection and either the "3GDownload" preference (default
        // true) is on or WebUtils.hasDualNetwork returns false. Otherwise the else branch tries
        // again in 5 seconds.
        if (!WebUtils.isNetworkDisconnected(this.context) && (PrefsUtils.getBoolean2(context,"PremiumBox","3GDownload",true) || !WebUtils.hasDualNetwork(this.context))) {
            this.retryPending = false;
            // With no item, callback, URL or file name, the method returns without a request and
            // schedules nothing.
            if (this.threadItem != null && this.callback != null && !TextUtils.isEmpty(this.threadItem.getUrl()) && !TextUtils.isEmpty(this.threadItem.getFileName())) {
                this.stopped = false;
                long rangeStart = this.threadItem.getStartPos();
                String path = StorageHelper.getInstance(this.context).getTempFilePath(this.threadItem.getDirName(), this.threadItem.getFileName());
                File file = new File(path);
                // Reset on each attempt, so onProgress does not add bytes that a previous attempt
                // already counted.
                this.downloadedBytes = 0L;
                if (file.isFile() && file.exists()) {
                    this.downloadedBytes = file.length();
                    // A span of 0, or a file longer than the span, is deleted, and the request
                    // starts over from startPos.
                    if (this.threadItem.getEndPos() - this.threadItem.getStartPos() + 1L == 0L) {
                        file.delete();
                        this.downloadedBytes = 0L;
                    } else if (this.downloadedBytes > this.threadItem.getEndPos() - this.threadItem.getStartPos() + 1L) {
                        file.delete();
                        this.downloadedBytes = 0L;
                    } else if (file.canWrite()) {
                        // Segment is already complete
                        if (this.downloadedBytes == this.threadItem.getEndPos() - this.threadItem.getStartPos() + 1L) {
                            // Reports the whole span as progress, then status 2, then refreshes
                            // the task, and sends no request.
                            this.notifyCallback(5, this.downloadedBytes);
                            this.notifyCallback(2, 0L);
                            this.callback.updateTaskStatus(this.threadItem.getThreadId());
                            return;
                        }

                        // Resume after the bytes already on disk
                        rangeStart += this.downloadedBytes;
                        // Example: startPos 1000, endPos 1999 and 400 bytes on disk give
                        // rangeStart 1400, a remaining length of 600 and a file size of 400. The
                        // request then asks for bytes=1400-1999.
                        this.threadItem.setRemainingLength(this.threadItem.getEndPos() - rangeStart + 1L);
                        this.threadItem.setFileSize(this.downloadedBytes);
                        // Makes the response handler append to the part file instead of
                        // overwriting it.
                        this.resuming = true;
                    }
                }

                ArrayList headerList = new ArrayList();
                // No Range header is sent when startPos is negative or endPos is -1, so the server
                // returns the whole resource.
                if (this.threadItem.getStartPos() >= 0L && this.threadItem.getEndPos() != -1L) {
                    headerList.add(new BasicHeader("Range", "bytes=" + rangeStart + "-" + this.threadItem.getEndPos()));
                }

                String cookie = "";
                // Browser cookies are added only when the group's headers carry none. Cookies for
                // the referer are preferred over cookies for the URL.
                if (!PremiumBoxApplication.getInstance().hasCookie(this.callback.getGroup().getHeaders())) {
                    if (!TextUtils.isEmpty(this.threadItem.getReferer())) {
                        cookie = CookieManager.getInstance().getCookie(this.threadItem.getReferer());
                    } else {
                        cookie = CookieManager.getInstance().getCookie(this.threadItem.getUrl());
                    }
                }

                if (!TextUtils.isEmpty(cookie)) {
                    headerList.add(new BasicHeader("Cookie", cookie));
                }

                // The headers go out in this order: Range, Cookie, the group's own headers, then
                // Referer.
                if (this.callback.getGroup().getHeaders() != null && this.callback.getGroup().getHeaders().size() > 0) {
                    headerList.addAll(this.callback.getGroup().getHeaders());
                }

                if (!TextUtils.isEmpty(this.threadItem.getReferer())) {
                    headerList.add(new BasicHeader("Referer", this.threadItem.getReferer()));
                }

                Header[] headers = (Header[]) (headerList.toArray(new Header[0]));


                // If the folder neither exists nor can be made, the task fails with state 3 and
                // sends no request.
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                    this.state = 3;
                    this.callback.notifyStatus(3, this.threadItem.getThreadId());
                } else {
                    // loopj 1.4.11 refuses a handler made off a looper thread; such a one answers on the pool thread.
                    FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(file, this.resuming, false, Looper.myLooper() == null) {
                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        @Override
                        protected byte[] getResponseData(HttpEntity entity) throws IOException {
                            if (entity != null) {
                                InputStream content = entity.getContent();
                                long contentLength = entity.getContentLength();

                                // A positive maxLength caps how much of the body is written, and
                                // the loop below stops at that count.
                                if(contentLength > DownloadTask.this.threadItem.getMaxLength() && DownloadTask.this.threadItem.getMaxLength() > 0)
                                    contentLength = DownloadTask.this.threadItem.getMaxLength();

                                // Opened in append mode when resuming; otherwise the part file is
                                // overwritten.
                                FileOutputStream stream = new FileOutputStream(this.getTargetFile(), this.append);
                                if (content != null) {
                                    try {
                                        byte[] buffer = new byte[4096];
                                        long total = 0;

                                        while(true) {
                                            int read = content.read(buffer);
                                            // An interrupt of the worker thread ends the copy
                                            // early, keeping whatever has been written so far.
                                            if (read == -1 || Thread.currentThread().isInterrupted()) {
                                                break;
                                            }

                                            total += read;

                                            // Never write past the expected length
                                            if(total > contentLength && contentLength > 0) {
                                                // Example: with contentLength 10000, a 4096-byte
                                                // read brings total to 10240. So 4096 - 240 = 3856
                                                // bytes are written and total becomes 10000, which
                                                // ends the loop below.
                                                stream.write(buffer, 0, read - (int) (total - contentLength));
                                                total = contentLength;
                                            } else
                                            {
                                            stream.write(buffer, 0, read);
                                            }
                                            long written = total;
                                            // This counts only the bytes of the current response;
                                            // onProgress adds downloadedBytes.
                                            sendProgressMessage(written, (int) contentLength);

                                            if (DownloadTask.this.notifyPending) {
                                                DownloadTask.callbackOf(DownloadTask.this).updateTaskStatus(DownloadTask.this.threadItem.getThreadId());
                                                DownloadTask.this.notifyPending = false;
                                            }

                                            // When the length is unknown (0 or less), the loop
                                            // runs until the stream ends.
                                            if(written >= contentLength && contentLength > 0)
                                                break;
                                        }
                                    } finally {
                                        AsyncHttpClient.silentCloseInputStream(content);
                                        stream.flush();
                                        AsyncHttpClient.silentCloseOutputStream(stream);
                                    }

                                    // Returns null because the body is written to disk and not
                                    // kept in memory.
                                    return null;
                                }
                            }

                            return null;
                        }

                        @Override
                        public void onStart() {
                            DownloadTask.notifyStateOf(DownloadTask.this, 1, 0L);
                        }

                        @Override
                        public void onCancel() {
                            DownloadTask.notifyStateOf(DownloadTask.this, 4, 0L);
                        }

                        @Override
                        public void onRetry(int retryNo) {
                            DownloadTask.notifyStateOf(DownloadTask.this, 7, 0L);
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            DownloadTask.this.threadItem.setProgress(bytesWritten);
                            // The reported count includes bytes kept from earlier attempts, while
                            // the item's progress holds only this response's bytes.
                            DownloadTask.notifyStateOf(DownloadTask.this, 5, bytesWritten + DownloadTask.this.downloadedBytes);
                        }

                        @Override
                        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                            DownloadTask.this.notifyPending = true;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            DownloadTask.this.state = 2;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            DownloadTask.this.state = 3;
                            DownloadTask.this.statusCode = statusCode;
                            // On a 403 or 404 the part file is deleted. The exception is a URL
                            // whose domain contains "nico" or which contains "nicovideo": there
                            // all threads are stopped and extractVideoUrl is called instead. Any
                            // other status posts a restart in 3 seconds.
                            if (statusCode == 403 || statusCode == 404) {
                                String domain ="";
                                try {
                                    // If the URL cannot be parsed, the domain stays empty and only
                                    // the "nicovideo" check on the full URL applies.
                                    domain = BrowserUtils.getDomainName(DownloadTask.this.threadItem.getUrl());
                                } catch (URISyntaxException e)  {
                                    e.printStackTrace();
                                }
                                if (!domain.contains("nico") && !DownloadTask.this.threadItem.getUrl().contains("nicovideo"))
                                    this.deleteTargetFile();
                                else
                                {
                                    DownloadTask.this.retryPending = true;
                                    DownloadTask.callbackOf(DownloadTask.this).stopAll();
                                    DownloadTask.callbackOf(DownloadTask.this).extractVideoUrl();
                                }
                            } else {
                                DownloadTask.this.retryPending = true;
                                DownloadTask.this.handler.postDelayed(DownloadTask.restartTaskOf(DownloadTask.this), 3000L);
                            }

                        }

                        @Override
                        public void onFinish() {
                            // Runs after onSuccess or onFailure. It is skipped when a restart or a
                            // URL refresh is already under way.
                            if (!DownloadTask.this.retryPending) {
                                // In mode 0 a success must pass the size check before notifyStatus
                                // is called. A failed check restarts the download in 1 second,
                                // keeping the bytes already on disk.
                                if (DownloadTask.this.threadItem.getMode() == 0) {
                                    if (DownloadTask.this.state == 2) {
                                        if (!DownloadTask.checkPartialFile(DownloadTask.this)) {
                                            DownloadTask.this.retryPending = true;
                                            DownloadTask.this.handler.postDelayed(DownloadTask.restartTaskOf(DownloadTask.this), 1000L);
                                            return;
                                        }

                                        DownloadTask.callbackOf(DownloadTask.this).notifyStatus(DownloadTask.this.state, DownloadTask.this.threadItem.getThreadId());
                                    } else if (DownloadTask.this.state == 3) {
                                        DownloadTask.callbackOf(DownloadTask.this).notifyStatus(DownloadTask.this.state, DownloadTask.this.threadItem.getThreadId());
                                    }
                                }

                                // Mode 1 applies the same size check on success, sends the state
                                // through onThreadStatusChanged, and then refreshes the task.
                                if (DownloadTask.this.threadItem.getMode() == 1) {
                                    if (DownloadTask.this.state == 2) {
                                        if (!DownloadTask.checkPartialFile(DownloadTask.this)) {
                                            DownloadTask.this.retryPending = true;
                                            DownloadTask.this.handler.postDelayed(DownloadTask.restartTaskOf(DownloadTask.this), 1000L);

                                            return;
                                        }

                                        DownloadTask.notifyStateOf(DownloadTask.this, DownloadTask.this.state, 0L);
                                    } else {
                                        DownloadTask.notifyStateOf(DownloadTask.this, DownloadTask.this.state, 0L);
                                    }

                                    DownloadTask.callbackOf(DownloadTask.this).updateTaskStatus(DownloadTask.this.threadItem.getThreadId());
                                }

                            }
                        }
                    };
                    // Response timeout in milliseconds, read from the "time_out" config value,
                    // 30000 by default.
                    this.client.setResponseTimeout(PremiumBoxApplication.getInstance().getConfigInt("time_out",30000));
                    this.client.setEnableRedirects(true);
                    // The user agent is set only when WebUtils gives one for this URL; otherwise
                    // the client keeps its current one.
                    String userAgent = WebUtils.userAgentFor(this.threadItem.getUrl());
                    if (!TextUtils.isEmpty(userAgent))
                        this.client.setUserAgent(userAgent);
                    // When there are no headers, the plain get overload is used.
                    if(headers.length == 0)
                        this.client.get (this.context, this.threadItem.getUrl(), responseHandler);
                    else
                        this.client.get(this.context, this.threadItem.getUrl(), headers, null, responseHandler);
                }
            }

        } else {
            // Without a usable network the attempt waits 5 seconds and runs startDownload again,
            // repeating until the conditions allow a request.
            this.retryPending = true;
            this.handler.postDelayed(this.restartTask, 5000L);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    void setCallback(GroupDownloader callback) {
        this.callback = callback;
    }

    public void setThreadItem(ThreadItemEntity threadItem) {
        this.threadItem = threadItem;
    }

    public void start() {
        this.startDownload();
    }

    /**
     * Behaves like cancel: live requests and any posted restart are dropped.
     */
    public void stop() {
        this.client.cancelAllRequests(true);
        this.handler.removeCallbacks(this.restartTask);
    }
}
