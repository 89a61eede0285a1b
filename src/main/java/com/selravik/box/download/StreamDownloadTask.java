/*
 * Downloads one stream piece to its temp file for an M3u8DownloadTask listener. It reuses
 * DownloadTask's client, handler and flags, but has no network check, Range header or resume. Each
 * attempt either reports a file that is already complete, or sends a GET with cookie, item headers
 * and referer and rewrites the file from its first byte. The response handler stores the
 * Content-Length as the item's file size and stops early when the file on disk already matches it.
 * Failures other than 403 and 404 repost streamRestartTask after 3 seconds. Status changes go to
 * the listener through onThreadStatusChanged, and progress ticks through onProgressTick.
 */
package com.selravik.box.download;

import android.content.Context;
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
import java.util.ArrayList;

import app.browser2.StorageHelper;
import app.browser2.WebUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;

public class StreamDownloadTask extends DownloadTask {
    private M3u8DownloadTask listener;
    /**
     * This class's own restart Runnable, kept as a single instance so stop and cancel can remove
     * the one that onFailure posted.
     */
    private final Runnable streamRestartTask = this::startDownload;

    public StreamDownloadTask() {
        this.listener = null;
    }

    static Runnable restartTaskOfStream(StreamDownloadTask task) {
        return task.streamRestartTask;
    }

    static M3u8DownloadTask listenerOf(StreamDownloadTask task) {
        return task.listener;
    }

    static void notifyStreamState(StreamDownloadTask task, int status, long bytes) {
        task.notifyCallback(status, bytes);
    }

    /**
     * Being private, this hides the parent's method rather than overriding it. Calls made in this
     * class go to the listener, not to a GroupDownloader.
     */
    private void notifyCallback(int status, long bytes) {
        this.listener.onThreadStatusChanged(status, bytes, this.threadItem.getThreadId(), this.threadItem.getTaskId());
    }

    @Override
    public ThreadItemEntity getThreadItem() {
        return this.threadItem;
    }

    @Override
    public void cancel() {
        // Tick 4 is sent only when the item's state is 1, 5 or 7, but status 4 is reported in
        // every case.
        if(this.threadItem.getState() == 1 || this.threadItem.getState() == 5 || this.threadItem.getState() == 7)
            this.listener.onProgressTick(4);

        this.client.cancelAllRequests(true);

        this.notifyCallback(4, 0L);
        this.handler.removeCallbacks(this.streamRestartTask);
    }

    @Override
    protected void startDownload() {
        // Cleared before the null checks. Unlike DownloadTask, no network or preference check is
        // made before the request.
        this.retryPending = false;
        if (this.threadItem == null) return;
        if (this.listener == null) return;
        if (!TextUtils.isEmpty(this.threadItem.getUrl()) && !TextUtils.isEmpty(this.threadItem.getFileName())) {
            this.stopped = false;

            String path = StorageHelper.getInstance(this.context).getTempFilePath(this.threadItem.getDirName(), this.threadItem.getFileName());
            File file = new File(path);
            // File already fully downloaded
            if (this.threadItem.getFileSize() > 0 && file.exists() && file.length() == this.threadItem.getFileSize()) {
                this.threadItem.setProgress(this.threadItem.getFileSize());
                this.listener.onProgressTick(2);
                this.notifyCallback(2, 0L);
                this.listener.updateTaskStatus(this.threadItem.getThreadId());
            } else {
                ArrayList headerList = new ArrayList();
                String cookie = "";
                // Cookies are added only when the item's headers carry none, preferring the
                // referer's cookies. The headers go out in this order: Cookie, item headers,
                // Referer.
                if (!PremiumBoxApplication.getInstance().hasCookie(this.threadItem.getHeaders())) {
                    if (!TextUtils.isEmpty(this.threadItem.getReferer())) {
                        cookie = CookieManager.getInstance().getCookie(this.threadItem.getReferer());
                    } else {
                        cookie = CookieManager.getInstance().getCookie(this.threadItem.getUrl());
                    }
                }

                if (!TextUtils.isEmpty(cookie)) {
                    headerList.add(new BasicHeader("Cookie", cookie));
                }

                if (this.threadItem.getHeaders() != null && this.threadItem.getHeaders().size() > 0)
                    headerList.addAll(this.threadItem.getHeaders());

                if (!TextUtils.isEmpty(this.threadItem.getReferer()))
                    headerList.add(new BasicHeader("Referer", this.threadItem.getReferer()));

                Header[] headers = (Header[]) (headerList.toArray(new Header[0]));

                // With append false, every attempt writes the file from its first byte.
                // loopj 1.4.11 refuses a handler made off a looper thread; such a one answers on the pool thread.
                FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(file, false, false, Looper.myLooper() == null) {
                    @Override
                    public boolean getUseSynchronousMode() {
                        return false;
                    }

                    @Override
                    protected byte[] getResponseData(HttpEntity entity) throws IOException {
                        if (entity != null) {
                            InputStream content = entity.getContent();
                            // There is no maxLength cap here; the Content-Length alone bounds what
                            // is written.
                            long contentLength = entity.getContentLength();
                            FileOutputStream stream = new FileOutputStream(this.getTargetFile(), this.append);
                            if (content != null) {
                                try {
                                    byte[] buffer = new byte[4096];
                                    long total = 0;

                                    while(true) {
                                        int read = content.read(buffer);
                                        if (read == -1 || Thread.currentThread().isInterrupted()) {
                                            break;
                                        }

                                        total += read;
                                        if(total > contentLength && contentLength > 0)
                                        {
                                            // Same trimming as DownloadTask: the part of the last
                                            // chunk beyond contentLength is dropped, and the check
                                            // below ends the loop.
                                            stream.write(buffer, 0, read - (int) (total - contentLength));
                                            total = contentLength;
                                        } else
                                        stream.write(buffer, 0, read);

                                        long written = total;
                                        sendProgressMessage(written, (int) contentLength);

                                        if (StreamDownloadTask.this.notifyPending) {
                                            // Runs once per response, on the first chunk after
                                            // onPreProcessResponse set the flag.
                                            StreamDownloadTask.listenerOf(StreamDownloadTask.this).updateTaskStatus(StreamDownloadTask.this.threadItem.getThreadId());
                                            StreamDownloadTask.this.notifyPending = false;
                                        }

                                        if (written >= contentLength && contentLength > 0)
                                            break;
                                    }
                                } finally {
                                    AsyncHttpClient.silentCloseInputStream(content);
                                    stream.flush();
                                    AsyncHttpClient.silentCloseOutputStream(stream);
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    public void onStart() {
                        StreamDownloadTask.notifyStreamState(StreamDownloadTask.this, 1, 0L);
                    }

                    // Left empty because cancel and stop report status 4 themselves.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        StreamDownloadTask.notifyStreamState(StreamDownloadTask.this, 7, 0L);
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        StreamDownloadTask.this.threadItem.setProgress(bytesWritten);
                        // Counts from zero, since every attempt rewrites the file from the start.
                        StreamDownloadTask.notifyStreamState(StreamDownloadTask.this, 5, bytesWritten);
                    }

                    @Override
                    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                        StreamDownloadTask.this.notifyPending = true;

                        long length = 0L;

                        // Names are matched in any letter case and the last match wins. Without the
                        // header the size stays 0.
                        for (NameValuePair header : response.getAllHeaders()) {
                            if ("Content-Length".equalsIgnoreCase(header.getName())) {
                                length = Long.parseLong(header.getValue());
                            }
                        }
                        // Stored on every response, so a later startDownload compares the file on
                        // disk against this size.
                        StreamDownloadTask.this.threadItem.setFileSize(length);

                        // The target file already holds the whole response
                        if (length > 0 && file.exists() && file.length() == length) {
                            // Cancels the request and reports completion in the same order as the
                            // early exit in startDownload: progress, tick 2, status 2, task
                            // update.
                            StreamDownloadTask.this.client.cancelAllRequests(true);

                            StreamDownloadTask.this.threadItem.setProgress(length);

                            StreamDownloadTask.listenerOf(StreamDownloadTask.this).onProgressTick(2);

                            StreamDownloadTask.this.notifyCallback(2, 0L);

                            StreamDownloadTask.listenerOf(StreamDownloadTask.this).updateTaskStatus(StreamDownloadTask.this.threadItem.getThreadId());
                        }

                        // A length of 0 or less marks the size as unknown, which turns off pause and resume.
                        if(length <= 0)
                            StreamDownloadTask.listenerOf(StreamDownloadTask.this).markSizeUnknown();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        StreamDownloadTask.this.state = 2;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        StreamDownloadTask.this.state = 3;
                        StreamDownloadTask.this.statusCode = statusCode;
                        // Other statuses retry from the first byte after 3 seconds. A 403 or 404
                        // deletes the file and reports state 3 through notifyStatus, after which
                        // onFinish sends tick 3.
                        if (statusCode != 403 && statusCode != 404) {
                            StreamDownloadTask.this.retryPending = true;
                            StreamDownloadTask.this.handler.postDelayed(StreamDownloadTask.restartTaskOfStream(StreamDownloadTask.this), 3000L);
                        } else {
                            this.deleteTargetFile();
                            StreamDownloadTask.listenerOf(StreamDownloadTask.this).notifyStatus(StreamDownloadTask.this.state, StreamDownloadTask.this.threadItem.getThreadId());
                        }

                    }

                    @Override
                    public void onFinish() {
                        if (!StreamDownloadTask.this.retryPending) {
                            // Failure (a 403 or 404, whose status onFailure has reported) sends
                            // tick 3. Otherwise tick 2 is sent only on success, and the current
                            // state is reported before updateTaskStatus.
                            if (StreamDownloadTask.this.state == 3) {
                                StreamDownloadTask.listenerOf(StreamDownloadTask.this).onProgressTick(3);
                            } else {
                                if (StreamDownloadTask.this.state == 2) {
                                    StreamDownloadTask.listenerOf(StreamDownloadTask.this).onProgressTick(2);
                                }
                                StreamDownloadTask.notifyStreamState(StreamDownloadTask.this, StreamDownloadTask.this.state, 0L);
                                StreamDownloadTask.listenerOf(StreamDownloadTask.this).updateTaskStatus(StreamDownloadTask.this.threadItem.getThreadId());
                            }

                        }
                    }
                };
                // Same client setup as DownloadTask: the configured timeout, redirects on, and a
                // user agent per URL when one exists.
                this.client.setResponseTimeout(PremiumBoxApplication.getInstance().getConfigInt("time_out",30000));
                this.client.setEnableRedirects(true);
                String userAgent = WebUtils.userAgentFor(this.threadItem.getUrl());
                if (!TextUtils.isEmpty(userAgent))
                    this.client.setUserAgent(userAgent);

                if(headers.length == 0)
                    this.client.get (this.context, this.threadItem.getUrl(), responseHandler);
                else
                this.client.get(this.context, this.threadItem.getUrl(), headers, null, responseHandler);
            }

        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setThreadItem(ThreadItemEntity threadItem) {
        this.threadItem = threadItem;
    }

    @Override
    public void start() {
        this.startDownload();
    }

    @Override
    public void stop() {
        // Behaves like cancel: tick 4 only for states 1, 5 and 7, then status 4, and the posted
        // restart is removed.
        if(this.threadItem.getState() == 1 || this.threadItem.getState() == 5 || this.threadItem.getState() == 7)
            this.listener.onProgressTick(4);
        this.client.cancelAllRequests(true);

        this.notifyCallback(4, 0L);
        this.handler.removeCallbacks(this.streamRestartTask);
    }

    void setListener(M3u8DownloadTask listener) {
        this.listener = listener;
    }
}
