/*
 * Downloads one byte range of a file over HTTP into a temporary chunk file, resumes from whatever
 * the chunk already holds, and reports progress and outcome to its parent task. The parent wires
 * it with setContext, setThreadInfo and setParentTask before start. sendDownloadRequest then
 * checks the network, works out the resume offset, builds Range, Cookie, group and Referer
 * headers, and issues an asynchronous GET. The response handler streams the body into the file,
 * clamped to the remaining range, and on finish checks the file size before telling the parent to
 * move on. Failures and short files reschedule sendDownloadRequest on the main-thread handler, and
 * pause, stop and restart cancel that.
 */
package com.selravik.box.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.data.ThreadItemEntity;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class ClaGeneralDownloadThread {
    /**
     * One client serves every attempt of this thread, so cancelAllRequests on it is how pause,
     * stop and restart abort an in-flight transfer; 80 and 443 are the HTTP and HTTPS ports.
     */
    public AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    public Context m_Context;
    ThreadItemEntity threadInfo;
    private ClaGeneralDownloadTask parentTask = null;
    boolean is_check = false;
    /**
     * Set true when a response arrives and cleared after its first chunk is written, so
     * triggerNextThread fires once per response, as soon as data starts flowing.
     */
    boolean enable_next = true;
    /**
     * True while a retry is scheduled; onFinish returns early on it so an aborted or short attempt
     * does not report completion.
     */
    boolean is_retry = false;
    private boolean is_append = false;
    int failCode = 0;
    /**
     * Outcome of the current attempt: onSuccess sets 2, onFailure sets 3, and onFinish reads it.
     */
    public int status = 0;
    /**
     * Bytes already in the chunk file when the request began; onProgress adds it to bytesWritten
     * so the reported progress covers the whole range.
     */
    public long current = 0;

    /**
     * Retries are posted to the main looper, so they run on the UI thread.
     */
    public Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks matches the exact instance that postDelayed queued.
     */
    private final Runnable m_runnableRetryDownload = this::sendDownloadRequest;

    public void setContext(Context con) {
        m_Context = con;
    }

    public void setThreadInfo(ThreadItemEntity req_info) {
        threadInfo = req_info;
    }

    void setParentTask(ClaGeneralDownloadTask parent) {
        parentTask = parent;
    }

    public ThreadItemEntity getThreadInfo() {
        return threadInfo;
    }

    public void start() {
        sendDownloadRequest();
    }

    /**
     * The chunk file is kept, so a later start resumes from its length.
     */
    public void pause() {
        client.cancelAllRequests(true);
        m_handler.removeCallbacks(m_runnableRetryDownload);
    }

    public void stop() {
        client.cancelAllRequests(true);
        m_handler.removeCallbacks(m_runnableRetryDownload);
    }

    /**
     * Aborts the transfer and queues a fresh attempt; is_retry keeps onFinish quiet if it runs for
     * the aborted request.
     */
    void restart() {
        client.cancelAllRequests(true);
        m_handler.removeCallbacks(m_runnableRetryDownload);
        is_retry = true;
        //5秒後にリトライを開始する
        m_handler.postDelayed(m_runnableRetryDownload, 5000);
    }

    protected void sendDownloadRequest() {
        // With no connection, or only a mobile connection while the 3GDownload preference (default
        // true) is off, nothing is sent and the check repeats every 5 seconds.
        if (NetworkUtils.hasntNetworkConnection(m_Context) ||
                (!PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "3GDownload", true)
                        && NetworkUtils.hasOnlyMobileConnection(m_Context))) {
            is_retry = true;
            m_handler.postDelayed(m_runnableRetryDownload, 5000);
            return;
        }
        is_retry = false;
        if (threadInfo == null) {
            return;
        }
        if (parentTask == null) {
            return;
        }
        if (TextUtils.isEmpty(threadInfo.getUrl()) || TextUtils.isEmpty(threadInfo.getChunck_filename())) {
            return;
        }
        is_check = false;
        String path = FileUtils.getInstance(m_Context).getTempFileName(threadInfo.getTag(), threadInfo.getChunck_filename());
        File file = new File(path);
        // Absolute offset where this request starts; moved forward below when resuming.
        long cursor = threadInfo.getStart_range();
        current = 0;
        if (file.isFile() && file.exists()) {
            //既にファイルが存在している場合はそのファイルからcurrentを算出する
            current = file.length();
            // The range length is end - start + 1, so it is 0 for start 0 and end -1, the end
            // value that also suppresses the Range header below.
            if (threadInfo.getEnd_range() - threadInfo.getStart_range() + 1 == 0) {
                //範囲の長さが 0 である
                file.delete();
                current = 0;
            } else if (current > threadInfo.getEnd_range() - threadInfo.getStart_range() + 1) {
                //ファイルサイズが合わないので削除して作りなおす
                file.delete();
                current = 0;
            } else if (file.canWrite()) {
                //一致している
                //ダウンロード不要 現在のステータスをセット
                if (current == threadInfo.getEnd_range() - threadInfo.getStart_range() + 1) {
                    // The chunk is already complete: report full progress, then success, then let
                    // the parent start the next thread without any request.
                    updateThreadStatus(5, current);
                    updateThreadStatus(2, 0);
                    parentTask.triggerNextThread(threadInfo.getSub_tag());
                    return;
                }
                // Example: start 1000, end 1999 and 400 bytes on disk give cursor 1400, target_len
                // 600, the header bytes=1400-1999, and a file opened for appending.
                cursor += current;
                threadInfo.setTarget_len(threadInfo.getEnd_range() - cursor + 1);
                threadInfo.setFile_len(current);
                is_append = true;
            }
        }

        List<Header> headers = new ArrayList<>();
        // The Range header is sent only when the end is known; with end -1 the whole resource is
        // requested.
        if (threadInfo.getStart_range() >= 0 && threadInfo.getEnd_range() != -1) {
            headers.add(new BasicHeader("Range", "bytes=" + cursor + "-" + threadInfo.getEnd_range()));
        }
        String cookie = null;
        // Cookies come from the page URL when one is known on the same host, otherwise from the
        // download URL.
        if (!TextUtils.isEmpty(threadInfo.getBrowser_url())
                && TextUtils.equals(Uri.parse(threadInfo.getBrowser_url()).getHost(), Uri.parse(threadInfo.getUrl()).getHost())) {
            cookie = CookieManager.getInstance().getCookie(threadInfo.getBrowser_url());
        } else {
            cookie = CookieManager.getInstance().getCookie(threadInfo.getUrl());
        }
        if (!TextUtils.isEmpty(cookie))
            headers.add(new BasicHeader("Cookie", cookie));
        if (parentTask.getGroupEntity().getHeaders() != null && parentTask.getGroupEntity().getHeaders().size() > 0) {
            headers.addAll(parentTask.getGroupEntity().getHeaders());
        }
        if (!TextUtils.isEmpty(threadInfo.getBrowser_url()))
            headers.add(new BasicHeader("Referer", threadInfo.getBrowser_url()));
        Header[] headerArr = headers.toArray(new Header[0]);
        if (!file.getParentFile().isDirectory()) {
            if (!file.getParentFile().mkdirs()) {
                status = 3;
                parentTask.updateTaskStatus(status, threadInfo.getSub_tag());
                return;
            }
        }
        // is_append decides whether the library appends to the chunk or overwrites it.
        FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(file, is_append) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                status = 3;
                failCode = statusCode;
                // For 403 or 404, a URL matching the checked domain strings cancels the whole
                // parent task and asks it to recapture the URL; any other URL loses its partial
                // file and gets no retry. If domain parsing throws, domainName stays empty and
                // only the URL substring test applies.
                if (failCode == 403 || failCode == 404) {
                    //404 を返したときはURLが異なっている場合が多いので再キャッチする
                    String domainName = "";
                    try {
                        domainName = BrowserUtils.getDomainName(threadInfo.getUrl());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (domainName.contains("nico") ||
                            threadInfo.getUrl().contains("nicovideo")) {
                        is_retry = true;
                        parentTask.cancel();
                        parentTask.retryNicoVideoUrlCapture();
                    } else deleteTargetFile();
                } else {
                    // Every other failure, including a status of 0 for network errors, retries
                    // after 3 seconds.
                    is_retry = true;
                    //3秒後にリトライを開始する
                    m_handler.postDelayed(m_runnableRetryDownload, 3000);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                status = 2;
            }

            @Override
            public void onStart() {
                updateThreadStatus(1, 0);
            }

            @Override
            public void onCancel() {
                updateThreadStatus(4, 0);
            }

            @Override
            public void onRetry(int retryNo) {
                //ここで再接続中をセットする
                updateThreadStatus(7, 0);
            }

            @Override
            public void onFinish() {
                // When ranges are unsupported (0), success reaches the task only after
                // checkFileSize passes, otherwise a retry follows in 1 second, and failure is
                // reported straight away. When they are supported (1), the thread status is
                // updated and the next thread triggered whether the attempt succeeded or failed.
                if (is_retry) return;
                if (threadInfo.getSupportRange() == 0 && status == 2) {
                    if (!checkFileSize()) {
                        is_retry = true;
                        //1秒後にリトライを開始する
                        m_handler.postDelayed(m_runnableRetryDownload, 1000);
                        return;
                    }
                    parentTask.updateTaskStatus(status, threadInfo.getSub_tag());
                } else if (threadInfo.getSupportRange() == 0 && status == 3) {
                    parentTask.updateTaskStatus(status, threadInfo.getSub_tag());
                }
                if (threadInfo.getSupportRange() == 1) {
                    if (status == 2) {
                        if (!checkFileSize()) {
                            is_retry = true;
                            //1秒後にリトライを開始する
                            m_handler.postDelayed(m_runnableRetryDownload, 1000);
                            return;
                        }
                        updateThreadStatus(status, 0);
                    } else {
                        updateThreadStatus(status, 0);
                    }
                    parentTask.triggerNextThread(threadInfo.getSub_tag());
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                //受信中のバイト数をセット
                threadInfo.setRecv_bytes(bytesWritten);
                // Example: 400 bytes were on disk and 200 have arrived, so progress 600 is
                // reported.
                updateThreadStatus(5, current + bytesWritten);
            }

            @Override
            protected byte[] getResponseData(HttpEntity entity) throws IOException {
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    long contentLength = entity.getContentLength();
                    // target_len is set only when resuming, so this clamp applies only to a
                    // resumed request whose body is longer than the remaining range.
                    if (contentLength > threadInfo.getTarget_len() && threadInfo.getTarget_len() > 0)
                        contentLength = threadInfo.getTarget_len();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), append);
                    if (instream != null) {
                        try {
                            byte[] tmp = new byte[4096];
                            int l, count = 0;
                            // The loop ends at end of stream or when the worker thread is
                            // interrupted, which happens when the request is cancelled.
                            while ((l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                count += l;
                                if (count > contentLength && contentLength > 0) {
                                    // Example: contentLength 600 and a first read of 4096 give
                                    // count 4096, so 4096 - 3496 = 600 bytes are written, count
                                    // becomes 600, and the loop breaks below.
                                    buffer.write(tmp, 0, l - (int) (count - contentLength));
                                    count = (int) contentLength;
                                } else {
                                    buffer.write(tmp, 0, l);
                                }
                                sendProgressMessage(count, (int) contentLength);
                                //これ以後の解析
                                if (enable_next) {
                                    parentTask.triggerNextThread(threadInfo.getSub_tag());
                                    enable_next = false;
                                }
                                if (count >= contentLength && contentLength > 0)
                                    break;
                            }
                        } finally {
                            AsyncHttpClient.silentCloseInputStream(instream);
                            buffer.flush();
                            AsyncHttpClient.silentCloseOutputStream(buffer);
                        }
                    }
                }
                return null;
            }

            //onPreProcessResponse
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface _this, HttpResponse response) {
                // Re-arms the one-shot trigger for each response, including retries.
                enable_next = true;
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        };
        // The timeout comes from the "time_out" config value, 30000 ms by default.
        client.setResponseTimeout(PremiumBoxApplication.getContext().getConfigExtraValue("time_out", 30 * 1000));
        client.setEnableRedirects(true);
        String user_agent = NetworkUtils.getUserAgentString(threadInfo.getUrl());
        if (!TextUtils.isEmpty(user_agent)) {
            client.setUserAgent(user_agent);
        }

        //リクエストの実行
        if (headerArr.length == 0) {
            client.get(m_Context, threadInfo.getUrl(), responseHandler);
        } else {
            client.get(m_Context, threadInfo.getUrl(), headerArr, null, responseHandler);
        }
    }

    /**
     * Forwards with this thread's sub_tag and req_id so the parent can tell its threads apart.
     */
    private void updateThreadStatus(int status, long len) {
        //親にステータス変更を通知
        parentTask.updateThreadStatus(status, len, threadInfo.getSub_tag(), threadInfo.getReq_id());
    }

    /**
     * Passes a zero-length range unchecked and an exact match as is. An oversized file is cut to
     * the range length and passes. A short or missing file fails, so the caller retries. Example:
     * the range 1000..1999 expects 1000 bytes, so 1200 bytes are cut to 1000 and 800 bytes fail.
     */
    private boolean checkFileSize() {
        String path = FileUtils.getInstance(m_Context).getTempFileName(threadInfo.getTag(), threadInfo.getChunck_filename());
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            long len = file.length();
            if (threadInfo.getEnd_range() - threadInfo.getStart_range() + 1 == 0) {
                //範囲の長さが 0 の場合はチェックしないでそのまま進む
                return true;
            } else if (len > threadInfo.getEnd_range() - threadInfo.getStart_range() + 1) {
                //ファイルサイズが合わないので切り出す
                FileUtils.getInstance(m_Context).cutFileSize(path, threadInfo.getEnd_range() - threadInfo.getStart_range() + 1);
                return true;
            } else if (len == threadInfo.getEnd_range() - threadInfo.getStart_range() + 1) {
                //ファイルサイズが合っている
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
