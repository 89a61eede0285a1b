/*
 * Downloads one whole chunk file for a ClaM3u8DownloadTask, reusing the superclass's client,
 * handler and flags but with its own parent reference, retry runnable and request flow. It sends
 * no Range header and always overwrites the file. A chunk counts as done when the file length
 * equals its Content-Length, checked against the stored value before sending and against the
 * response header when it arrives. Besides per-thread status it reports each outcome to the task's
 * counter through updateThreadCount. A 403 or 404 ends the chunk, while other failures retry after
 * 3 seconds.
 */
package com.selravik.box.download;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ThreadItemEntity;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class ClaM3u8DownloadThread extends ClaGeneralDownloadThread {
    /**
     * A separate field from the superclass's private parentTask; every call in this class goes to
     * this task type.
     */
    private ClaM3u8DownloadTask parentTask = null;
    /**
     * This class's own runnable, so removeCallbacks in pause and stop matches what its handlers
     * post.
     */
    private final Runnable m_runnableRetryDownload = this::sendDownloadRequest;

    @Override
    public void setContext(Context con) {
        m_Context = con;
    }

    @Override
    public void setThreadInfo(ThreadItemEntity req_info) {
        threadInfo = req_info;
    }

    void setParentTask(ClaM3u8DownloadTask parent) {
        parentTask = parent;
    }

    @Override
    public ThreadItemEntity getThreadInfo() {
        return threadInfo;
    }

    @Override
    public void start() {
        sendDownloadRequest();
    }

    @Override
    public void pause() {
        // If the thread was active (1 set on start, 5 on progress, 7 on reconnect), the task's
        // counter is told it moved to 4. The status is then set to 4 here, because onCancel in
        // this class does nothing.
        if (threadInfo.getStatus() == 1 ||
                threadInfo.getStatus() == 5 ||
                threadInfo.getStatus() == 7) {
            parentTask.updateThreadCount(4);
        }
        client.cancelAllRequests(true);
        updateThreadStatus(4, 0);
        m_handler.removeCallbacks(m_runnableRetryDownload);
    }

    @Override
    public void stop() {
        // Same sequence as pause, so the task counts a stopped chunk the same way as a paused one.
        if (threadInfo.getStatus() == 1 ||
                threadInfo.getStatus() == 5 ||
                threadInfo.getStatus() == 7) {
            parentTask.updateThreadCount(4);
        }
        client.cancelAllRequests(true);
        updateThreadStatus(4, 0);
        m_handler.removeCallbacks(m_runnableRetryDownload);
    }

    @Override
    protected void sendDownloadRequest() {
        // There is no network or mobile-data check here; a request is sent whenever the fields
        // below are present.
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

        //完了しているファイルはスキップ
        if (threadInfo.getFile_len() > 0 && file.exists() && file.length() == threadInfo.getFile_len()) {
            threadInfo.setRecv_bytes(threadInfo.getFile_len());
            parentTask.updateThreadCount(2);
            updateThreadStatus(2, 0);
            parentTask.triggerNextThread(threadInfo.getSub_tag());
            return;
        }
        List<Header> headers = new ArrayList<>();
        String cookie = null;
        // Unlike the superclass, the page URL's cookies are used whenever a page URL exists,
        // without comparing hosts.
        if (!TextUtils.isEmpty(threadInfo.getBrowser_url())) {
            cookie = CookieManager.getInstance().getCookie(threadInfo.getBrowser_url());
        } else {
            cookie = CookieManager.getInstance().getCookie(threadInfo.getUrl());
        }
        if (!TextUtils.isEmpty(cookie))
            headers.add(new BasicHeader("Cookie", cookie));
        if (!TextUtils.isEmpty(threadInfo.getBrowser_url()))
            headers.add(new BasicHeader("Referer", threadInfo.getBrowser_url()));
        Header[] headerArr = headers.toArray(new Header[0]);
        FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(file, false) {
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                //ToDo:エラーが発生したときのエラー処理
                enable_next = true;
                // The name match ignores letter case.
                // A repeated header keeps its last value, and a non-numeric value makes
                // Long.parseLong throw NumberFormatException.
                Header[] _headers = response.getAllHeaders();
                long file_len = 0;
                for (Header header : _headers) {
                    if ("Content-Length".equalsIgnoreCase(header.getName())) {
                        file_len = Long.parseLong(header.getValue());
                    }
                }
                // Stays 0 when the response has no Content-Length header.
                threadInfo.setFile_len(file_len);
                //長さが一緒だったものは飛ばす
                if (file_len > 0 && file.exists() && file.length() == file_len) {
                    // The file on disk already matches the announced length, so the transfer is
                    // cancelled and the chunk reported done before any body is read.
                    client.cancelAllRequests(true);
                    threadInfo.setRecv_bytes(file_len);
                    parentTask.updateThreadCount(2);
                    updateThreadStatus(2, 0);
                    parentTask.triggerNextThread(threadInfo.getSub_tag());
                }
                // With no usable length, completion can't be matched against a size, and the task
                // turns off pause and resume.
                if (file_len <= 0) {
                    //キャンセルの無効
                    parentTask.disablePauseResume();
                }
                return;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                status = 3;
                failCode = statusCode;
                if (failCode == 403 || failCode == 404) {
                    // The chunk is abandoned: its file is removed and the task gets status 3 here,
                    // so onFinish below counts it but skips a second task report.
                    deleteTargetFile();
                    parentTask.updateTaskStatus(status, threadInfo.getSub_tag());
                } else {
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

            // Left empty because pause and stop already report status 4 themselves.
            @Override
            public void onCancel() {

            }

            @Override
            public void onRetry(int retryNo) {
                //ここで再接続中をセットする
                updateThreadStatus(7, 0);
            }

            @Override
            public void onFinish() {
                if (is_retry) return;
                // A failure that isn't being retried is counted and, unless it was a 403 or 404,
                // reported to the task; no next thread is triggered.
                if (status == 3) {
                    //エラーがあった場合はタスクに通知して終了する
                    parentTask.updateThreadCount(3);
                    if (failCode != 403 && failCode != 404) {
                        parentTask.updateTaskStatus(3, threadInfo.getSub_tag());
                    }
                    return;
                }
                if (status == 2) {
                    parentTask.updateThreadCount(2);
                }
                updateThreadStatus(status, 0);
                parentTask.triggerNextThread(threadInfo.getSub_tag());
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                //受信中のバイト数をセット
                threadInfo.setRecv_bytes(bytesWritten);
                // Only this response's bytes count, since the file is rewritten from zero each
                // attempt.
                updateThreadStatus(5, bytesWritten);
            }

            @Override
            protected byte[] getResponseData(HttpEntity entity) throws IOException {
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    // There is no clamp here. A length of -1 (unknown) disables both size checks
                    // in the loop, so it copies until end of stream.
                    long contentLength = entity.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), append);
                    if (instream != null) {
                        try {
                            byte[] tmp = new byte[4096];
                            int l, count = 0;
                            while ((l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                count += l;
                                if (count > contentLength && contentLength > 0) {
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

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        };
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
     * A private copy is needed because the superclass's version is private and uses its own parent
     * field, which is never set for this class.
     */
    private void updateThreadStatus(int status, long len) {
        //親にステータス変更を通知
        parentTask.updateThreadStatus(status, len, threadInfo.getSub_tag(), threadInfo.getReq_id());
    }

}
