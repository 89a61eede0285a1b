/*
 * Downloads an HLS stream for a download group. It fetches the playlist into the group's temp
 * folder as index.m3u8 and follows a master playlist to its highest-bandwidth variant. It then
 * builds one ClaM3u8DownloadThread per media segment, keeps them per item hid in threadMap, and
 * starts them a few at a time. Threads report back through updateThreadStatus, updateThreadCount
 * and triggerNextThread, which also decides when an item is complete or failed. When an encrypted
 * playlist has no stored key, the key is downloaded before any segment. Once every item's thread
 * list is gone, the playlist is rewritten to name the local chunk and key files, and FFmpeg
 * remuxes it into temp.mp4 before the listener is told.
 */
package com.selravik.box.download;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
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
import com.selravik.box.utils.M3U8Parser;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class ClaM3u8DownloadTask extends ClaGeneralDownloadTask {
    /**
     * Result of the latest index or key request, set by the handler callbacks: 1 on start, 2 on
     * success, 3 on failure, 4 on cancel and 7 on retry. onFinish reads it to choose the next
     * step. The parameters named status in updateThreadStatus and updateTaskStatus shadow this
     * field.
     */
    public int status = 0;
    /**
     * Last playlist read by parseM3u8; start parses again when it is null instead of resuming
     * existing threads.
     */
    private Playlist taskPlayList;
    /**
     * True while a failed request has a retry queued, so that request's onFinish does nothing;
     * each new index or key request resets it.
     */
    private boolean is_retry = false;
    /**
     * Index into the download items and content URLs for the request in flight;
     * parseMasterPlaylist uses it to pick which URL to replace.
     */
    private int tag_index = 0;

    /**
     * Segment count of the most recently parsed media playlist, compared with finished-chunk
     * counts in updateTaskProgress and triggerNextThread.
     */
    public int all = 0;
    /**
     * Threads started by triggerNextThread minus those ended through updateThreadCount. When it is
     * zero and nothing is left to start, the item fails unless every chunk is done.
     */
    private int running = 0;
    /**
     * req_id of the last thread started, so triggerNextThread never starts the same one twice in a
     * row; start resets it to -1.
     */
    private int cur_req_id = -1;
    public String filename = "";
    /**
     * Segment threads per item hid. The map is synchronized and holds its keys weakly, so an entry
     * lasts only while its hid string is still referenced elsewhere. An entry is removed when its
     * item completes or the task is removed.
     */
    private final Map<String, List<ClaM3u8DownloadThread>> threadMap = Collections.synchronizedMap(new WeakHashMap<String, List<ClaM3u8DownloadThread>>());

    ClaM3u8DownloadTask(Context context, DownloadingGroupEntity groupEntity) {
        super(context, groupEntity);
    }

    @Override
    public boolean getIsSelected() {
        return this.isSelected;
    }

    @Override
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public DownloadingGroupEntity getGroupEntity() {
        return this.groupEntity;
    }

    @Override
    public void setTaskStateListener(OnTaskStateListener listener) {
        mListener = listener;
    }

    /**
     * Begins or resumes the download. If storage permissions are still missing, it only broadcasts
     * a request and returns. Otherwise it marks the group with download status 3, writing to the
     * database only on a change, resets the counters, and then either fetches the index playlist
     * or resumes from the stored one.
     */
    @Override
    public void start(boolean isNewUrlCapture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (IntentUtils.getRequirePermissionList(context) != null) {
                context.sendBroadcast(new Intent("com.selravik.box.request.storage.permission"));
                return;
            }
        }

        if (groupEntity.getDownloadStatus() != 3) {
            groupEntity.setDownloadStatus(3);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }

        // Counters are reset so that progress throttling and the duplicate-start guard begin fresh
        // on every start.
        req_item_idx = 0;
        running = 0;
        totalReceivedBytes = 0L;
        prevSendTime = 0;
        cur_req_id = -1;
        for (int i = 0; i < groupEntity.getContentURLs().size(); i++) {
            // The index file is shared by the whole group, so once it is missing only one fetch is
            // scheduled and the loop stops. The delay is 2000 ms times the loop index, so 0 ms
            // when the file is missing on the first pass. The lambda reads req_item_idx when it
            // runs, and start has just set that to 0.
            if (!checkM3u8FileExist()) {
                m_handler.postDelayed(() -> {
                    downloadM3u8IndexFile(req_item_idx);
                    req_item_idx++;
                }, 2000L * i);
                break;
            } else {
                // With the index present, an item that has no threads, or has threads but no
                // parsed playlist, is parsed again; otherwise its next pending chunk is started.
                String sub_tag = groupEntity.getDownloadItems().get(i).getHid();
                List<ClaM3u8DownloadThread> thread_list = threadMap.get(sub_tag);
                if (thread_list == null || thread_list.size() <= 0) {
                    parseM3u8(sub_tag);
                } else if (taskPlayList != null) {
                    triggerNextThread(sub_tag);
                } else {
                    parseM3u8(sub_tag);
                }
            }
        }
    }

    /**
     * True only when index.m3u8 is a regular file in the group's temp folder; its size is not
     * checked.
     */
    private boolean checkM3u8FileExist() {
        String fileFullName = FileUtils.getInstance(context).getTempFileName(groupEntity.getHid(), "index.m3u8");
        File downloadChunkFile = new File(fileFullName);
        return downloadChunkFile.isFile() && downloadChunkFile.exists();
    }

    /**
     * Stops and drops every item's segment threads, then cancels HTTP requests and any queued
     * index or key retry. It is called after an item fails and right after the merge is launched.
     */
    @Override
    public void remove() {
        for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {
            String sub_tag = itemEntity.getHid();
            List<ClaM3u8DownloadThread> thread_list = threadMap.get(sub_tag);
            if (thread_list != null) {
                for (ClaM3u8DownloadThread thread : thread_list) {
                    thread.stop();
                }
                thread_list.clear();
            }

            threadMap.remove(sub_tag);
        }

        // Cancelling all requests on the shared client also stops an index or key fetch that is in
        // progress.
        client.cancelAllRequests(true);
        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }

    /**
     * Marks the group with download status 2, written only on a change. Segment threads are paused
     * but kept in threadMap so that start can resume them, and requests and any queued retry are
     * cancelled.
     */
    @Override
    public void pause() {
        if (groupEntity.getDownloadStatus() != 2) {
            groupEntity.setDownloadStatus(2);
            DatabaseManager.getInstance(context).updateDownloadingTask(groupEntity);
        }
        for (DownloadingItemEntity itemEntity : groupEntity.getDownloadItems()) {
            String sub_tag = itemEntity.getHid();
            List<ClaM3u8DownloadThread> thread_list = threadMap.get(sub_tag);
            if (thread_list != null) {
                for (ClaM3u8DownloadThread thread : thread_list) {
                    thread.pause();
                }
            }
        }

        client.cancelAllRequests(true);
        m_headerHandler.removeCallbacks(retryDownloadHeader);
    }

    /**
     * Starts every thread of the item whose req_id matches; an unknown sub_tag is ignored.
     */
    @Override
    public void startThread(Context context, String sub_tag, int req_id) {
        List<ClaM3u8DownloadThread> itemEntityList = threadMap.get(sub_tag);
        if (itemEntityList == null) {
            return;
        }

        for (ClaM3u8DownloadThread itemEntity : itemEntityList) {
            if (itemEntity.getThreadInfo().getReq_id() == req_id) {
                itemEntity.start();
            }
        }
    }

    /**
     * Applies a segment thread's report to the first thread of the item with that req_id. Codes 1
     * to 6 are stored as the thread status, and 2 and 5 also refresh progress. Code 8 stores
     * end_range as the thread's end range instead. Any other code is ignored.
     */
    @Override
    public void updateThreadStatus(int status, long end_range, String sub_tag, int req_id) {
        List<ClaM3u8DownloadThread> itemEntityList = threadMap.get(sub_tag);
        if (itemEntityList != null) {
            for (ClaM3u8DownloadThread thread : itemEntityList) {
                if (thread.getThreadInfo().getReq_id() == req_id) {
                    switch (status) {
                        case 1:
                            thread.getThreadInfo().setStatus(status);
                            break;
                        case 6:
                            thread.getThreadInfo().setStatus(status);
                            break;
                        case 5:
                            thread.getThreadInfo().setStatus(status);
                            updateTaskProgress(sub_tag);
                            break;
                        case 3:
                            thread.getThreadInfo().setStatus(status);
                            break;
                        case 4:
                            thread.getThreadInfo().setStatus(status);
                            break;
                        case 2:
                            thread.getThreadInfo().setStatus(status);
                            updateTaskProgress(sub_tag);
                            break;
                        case 8:
                            thread.getThreadInfo().setEnd_range(end_range);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Counts the item's threads in status 2 as finished chunks and sums the received bytes of all
     * its threads. The broadcast sends that count as TaskPercent and the segment total as
     * TaskSize. With 120 segments and 30 finished, it sends 30 and 120, not a percentage.
     */
    @Override
    public void updateTaskProgress(String sub_tag) {
        List<ClaM3u8DownloadThread> threadList = threadMap.get(sub_tag);
        int percent = 0;
        long received_bytes = 0L;
        if (threadList != null) {
            for (ClaM3u8DownloadThread thread : threadList) {
                if (thread.getThreadInfo().getStatus() == 2) {
                    percent++;
                }
                received_bytes += thread.getThreadInfo().getRecv_bytes();
            }
        }

        // Throttle broadcasts: send on completion, after 1s, or after 300 KB more data
        long currentSystemTime = System.currentTimeMillis();
        // Example: the last send was at t=10000 ms with 1,000,000 bytes. At t=10500 with 1,400,000
        // bytes, the 400,000-byte jump exceeds 307,200, so it sends. At 1,200,000 bytes it would
        // wait until after t=11000. With no threads and all still 0, percent equals all, so it
        // always sends.
        if (percent == all || (currentSystemTime - prevSendTime) > 1000L ||
                received_bytes - totalReceivedBytes > 300 * 1024) {
            totalReceivedBytes = received_bytes;
            prevSendTime = currentSystemTime;
            Intent intent = new Intent();
            intent.setAction("com.selravik.box.download.progress.update");
            intent.putExtra("TaskHid", groupEntity.getHid());
            intent.putExtra("TaskPercent", (long) percent);
            intent.putExtra("TaskSize", (long) all);
            context.sendBroadcast(intent);
        }
    }

    /**
     * True when the item already has MAX_THREAD_COUNT or more threads in status 1, 5 or 7. An item
     * with no thread list is never at the limit.
     */
    private boolean checkMaxThreadCnt(String sub_tag) {
        List<ClaM3u8DownloadThread> threadList = threadMap.get(sub_tag);
        int activeThreadCnt = 0;
        if (threadList != null) {
            for (ClaM3u8DownloadThread thread : threadList) {
                if (thread.getThreadInfo().getStatus() == 5 ||
                        thread.getThreadInfo().getStatus() == 1 ||
                        thread.getThreadInfo().getStatus() == 7) {
                    activeThreadCnt++;
                }
            }
            return activeThreadCnt >= MAX_THREAD_COUNT;
        }

        return false;
    }

    /**
     * Starts at most one more chunk for the item, or settles the item when nothing is left. The
     * first thread in status 0, 3 or 4 is picked. Failing that, finished threads whose chunk file
     * is missing or empty are reset to 3, and the last of them is picked.
     */
    @Override
    public void triggerNextThread(String sub_tag) {
        boolean netThread = checkMaxThreadCnt(sub_tag);
        if (netThread) {
            return;
        }
        int itemEntityID = 0;
        List<ClaM3u8DownloadThread> threadList = threadMap.get(sub_tag);
        ClaM3u8DownloadThread nextDownloadThreadItem = null;
        if (threadList != null) {
            for (ClaM3u8DownloadThread thread : threadList) {
                if (thread.getThreadInfo().getStatus() == 0 ||
                        thread.getThreadInfo().getStatus() == 3 ||
                        thread.getThreadInfo().getStatus() == 4) {
                    nextDownloadThreadItem = thread;
                    break;
                }
            }

            // Re-queue finished chunks whose files are missing or empty
            if (nextDownloadThreadItem == null) {
                // Finished threads with a non-empty chunk file are counted in itemEntityID; that
                // count is only taken when no pending thread was found.
                for (ClaM3u8DownloadThread thread : threadList) {
                    if (thread.getThreadInfo().getStatus() == 2) {
                        File finished_file = new File(FileUtils.getInstance(context)
                                .getTempFileName(groupEntity.getHid(), thread.getThreadInfo().getChunck_filename()));
                        if (finished_file.isFile() && finished_file.exists()) {
                            if (finished_file.length() < 1) {
                                thread.getThreadInfo().setStatus(3);
                            } else {
                                itemEntityID++;
                                continue;
                            }
                        } else {
                            thread.getThreadInfo().setStatus(3);
                        }
                        nextDownloadThreadItem = thread;
                    }
                }
            }

            if (nextDownloadThreadItem != null) {
                // A thread with the same req_id as the last start is neither started again nor
                // added to running.
                if (cur_req_id != nextDownloadThreadItem.getThreadInfo().getReq_id()) {
                    cur_req_id = nextDownloadThreadItem.getThreadInfo().getReq_id();
                    running++;
                    nextDownloadThreadItem.start();
                }
            } else {
                // Example with 120 segments: 120 intact chunks mark the item complete with status
                // 2. With 118 intact chunks and two threads still running, it waits; once running
                // is 0, the item fails with status 3. With no intact chunks, the item fails once
                // nothing is running.
                if (all > 0 && itemEntityID > 0) {
                    if (all == itemEntityID) {
                        updateTaskStatus(2, sub_tag);
                    } else if (running == 0) {
                        updateTaskStatus(3, sub_tag);
                    }
                } else if (running == 0 && itemEntityID <= 0) {
                    updateTaskStatus(3, sub_tag);
                }
            }
        }
    }

    /**
     * Records an item's new status and reports it, except that an item already at status 2 is left
     * unchanged and nothing is reported. Status 2 drops the item's threads, and once no item has
     * threads left it rewrites the playlist and starts the mp4 merge. Any other status is reported
     * as it is, and status 3 also tears the task down.
     */
    @Override
    public void updateTaskStatus(int status, String sub_tag) {
        for (DownloadingItemEntity downloadItem : groupEntity.getDownloadItems()) {
            if (downloadItem.getHid().equals(sub_tag)) {
                if (downloadItem.getStatus() == 2) {
                    return;
                }
                downloadItem.setStatus(status);
            }
        }

        // An empty sub_tag comes from index or key request failures and reports status 3 for the
        // whole group, whatever status was passed.
        if (sub_tag.equals("")) {
            mListener.downloadTaskCompleted(groupEntity.getHid(), 3, filename);
            return;
        }

        // threadMap reaching size 0 signals that the last item with threads has finished.
        if (status == 2) {
            threadMap.remove(sub_tag);
            if (threadMap.size() == 0) {
                String indexFileFullName = FileUtils.getInstance(context)
                        .getTempFileName(groupEntity.getHid(), "index.m3u8");
                File indexFile = new File(indexFileFullName);
                // Rewrite the playlist so it points at the local chunk and key files
                try {
                    Playlist indexPlayList = M3U8Parser.readPlaylist(indexFile);
                    if (indexPlayList == null) {
                        mListener.downloadTaskCompleted(groupEntity.getHid(), 3, filename);
                        return;
                    }
                    if (indexPlayList.hasMediaPlaylist()) {
                        MediaPlaylist localPlayList = indexPlayList.getMediaPlaylist();
                        if (localPlayList.hasTracks()) {
                            List<TrackData> tracks = localPlayList.getTracks();
                            List<TrackData> trackList = new ArrayList<>();
                            // Track i gets the chunk name parseMediaPlaylist gave to req_id i, so
                            // track 7 becomes 0007.ts. Every key URI becomes index.key, the single
                            // file that downloadEncryptionKeyData writes. These names must stay in
                            // step.
                            for (int i = 0; i < tracks.size(); i++) {
                                TrackData track = tracks.get(i);
                                track = track.buildUpon().withUri(String.format("%04d.ts", i)).build();
                                if (track.hasEncryptionData()) {
                                    EncryptionData encryptionData = track.getEncryptionData();
                                    if (encryptionData.hasUri()) {
                                        encryptionData = encryptionData.buildUpon()
                                                .withUri("index.key").build();
                                    }
                                    track = track.buildUpon().withEncryptionData(encryptionData).build();
                                }
                                trackList.add(track);
                            }
                            localPlayList = localPlayList.buildUpon().withTracks(trackList).build();
                        }
                        indexPlayList = indexPlayList.buildUpon().withMediaPlaylist(localPlayList).build();
                    }
                    // The rewritten playlist overwrites index.m3u8. A read or write error is only
                    // logged, and the merge still runs on whatever file is there.
                    M3U8Parser.writePlaylist(indexPlayList, FileUtils.getInstance(context)
                            .getTempFileName(groupEntity.getHid(), "index.m3u8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Convert the local playlist to a single mp4 file
                try {
                    // The FFmpeg arguments after the input come from the app config key
                    // m3u8_to_mp4_cmd, with this default. The protocol whitelist and
                    // -allowed_extensions ALL let the HLS input open the local files the playlist
                    // names.
                    final String m3u8_to_mp4_cmd = PremiumBoxApplication.getContext()
                            .getConfigExtraValue("m3u8_to_mp4_cmd", "-bsf:a aac_adtstoasc -vcodec copy -c copy -crf 50");
                    final String outputFilename = "temp.mp4";
                    final String outputFileName = FileUtils.getInstance(context)
                            .getTempFileName(groupEntity.getHid(), outputFilename);
                    final String c = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL" +
                            " -i \"" + indexFileFullName + "\" " + m3u8_to_mp4_cmd + " \"" + outputFileName + "\"";
                    // Runs asynchronously. On return code 0, the mp4 length becomes the group's
                    // content size and status 2 is reported with temp.mp4. Any other code reports
                    // status 3 with filename.
                    UIUtils.executeFFmpegCmdAsync((executionId, returnCode) -> {
                        if (returnCode == 0) {
                            File mp4File = new File(outputFileName);
                            groupEntity.setContentSize(mp4File.length());
                            mListener.downloadTaskCompleted(groupEntity.getHid(), 2, outputFilename);
                        } else {
                            mListener.downloadTaskCompleted(groupEntity.getHid(), 3, filename);
                        }
                    }, c);

                    // Download status 9 is set and the attach broadcast is sent as soon as the
                    // command is launched, before the callback runs.
                    groupEntity.setDownloadStatus(9);
                    Intent intent = new Intent();
                    intent.setAction("com.selravik.box.download.attach");
                    PremiumBoxApplication.getContext().sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // remove runs right after the launch; it touches only HTTP requests, threads and
                // the retry callback, not the FFmpeg job.
                remove();
            }
        } else {
            mListener.downloadTaskCompleted(groupEntity.getHid(), status, filename);
            if (status == 3) {
                remove();
            }
        }
    }

    /**
     * Fetches content URL index_pos into index.m3u8, replacing any earlier file. Cookies come from
     * the page URL when one is set, otherwise from the content URL, and the page URL is also sent
     * as Referer. On success the file is parsed for the item at index_pos; on failure the group is
     * reported failed.
     */
    private void downloadM3u8IndexFile(final int index_pos) {
        // Cancelling first keeps only one index or key request in flight, so tag_index and
        // is_retry belong to that request.
        client.cancelAllRequests(true);
        tag_index = index_pos;
        is_retry = false;

        List<Header> requestHeaders = new ArrayList<>();
        String cookies;
        if (!TextUtils.isEmpty(groupEntity.getWebURL())) {
            cookies = CookieManager.getInstance().getCookie(groupEntity.getWebURL());
        } else {
            cookies = CookieManager.getInstance().getCookie(groupEntity.getContentURLs().get(index_pos));
        }
        if (!TextUtils.isEmpty(cookies)) {
            requestHeaders.add(new BasicHeader("Cookie", cookies));
        }

        if (!TextUtils.isEmpty(groupEntity.getWebURL())) {
            requestHeaders.add(new BasicHeader("Referer", groupEntity.getWebURL()));
        }

        Header[] headers = requestHeaders.toArray(new Header[0]);
        final File downloadChunkFile = new File(FileUtils.getInstance(context)
                .getTempFileName(groupEntity.getHid(), "index.m3u8"));
        FileAsyncHttpResponseHandler m_fileHandler = new FileAsyncHttpResponseHandler(downloadChunkFile, false) {

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            @Override
            public void onProgress(final int bytesWritten, final int totalSize) {

            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers,
                                  final Throwable throwable, final File file) {
                status = 3;
                // 403 and 404 are final: the partial file is deleted and onFinish reports failure.
                // Any other failure queues the same request again after 5 s and sets is_retry, so
                // this round's onFinish does nothing.
                if (statusCode == 403 || statusCode == 404) {
                    deleteTargetFile();
                } else {
                    retryDownloadHeader = () -> downloadM3u8IndexFile(index_pos);

                    is_retry = true;
                    m_headerHandler.postDelayed(retryDownloadHeader, 5000L);
                }
            }

            @Override
            public void onSuccess(final int statusCode, final Header[] headers,
                                  final File file) {
                status = 2;
            }

            @Override
            public void onStart() {
                status = 1;
            }

            @Override
            public void onCancel() {
                status = 4;
            }

            @Override
            public void onRetry(final int retryNo) {
                status = 7;
            }

            // Status 2 leads to parsing and status 3 to a failure report; status 4 or 7 leads to
            // neither.
            @Override
            public void onFinish() {
                if (is_retry) {
                    return;
                }
                // Clearing the queued retry and open requests keeps a stale retry from fetching
                // again after the outcome has been handled.
                m_headerHandler.removeCallbacks(retryDownloadHeader);
                client.cancelAllRequests(true);

                if (status == 2) {
                    parseM3u8(groupEntity.getDownloadItems().get(index_pos).getHid());
                } else if (status == 3) {
                    updateTaskStatus(3, "");
                }
            }

            // Streams the body into the target file in 4 KB reads, truncating the file first, and
            // stops early if the worker thread is interrupted. Returning null keeps no body bytes
            // in memory.
            @Override
            protected byte[] getResponseData(HttpEntity entity) throws IOException {
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    long contentLength = entity.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), false);
                    if (instream != null) {
                        try {
                            byte[] tmp = new byte[4096];
                            int len_read;
                            int count = 0;
                            while ((len_read = instream.read(tmp)) != -1 &&
                                    !Thread.currentThread().isInterrupted()) {
                                count += len_read;
                                buffer.write(tmp, 0, len_read);
                                sendProgressMessage(count, (int) contentLength);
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
        };

        client.setEnableRedirects(true);
        // The user agent is looked up per URL and set on the shared client only when one is
        // returned; an empty result keeps the client's previous agent.
        String ua = NetworkUtils.getUserAgentString(groupEntity.getContentURLs().get(index_pos));
        if (!TextUtils.isEmpty(ua)) {
            client.setUserAgent(ua);
        }

        if (headers.length == 0) {
            client.get(context, groupEntity.getContentURLs().get(index_pos), m_fileHandler);
        } else {
            client.get(context, groupEntity.getContentURLs().get(index_pos),
                    headers, null, m_fileHandler);
        }
    }

    /**
     * Reads index.m3u8 into taskPlayList and sends it down the master or media path. A playlist
     * with neither leads to no further step.
     */
    private void parseM3u8(final String sub_tag) {
        try {
            final File indexFile = new File(FileUtils.getInstance(context)
                    .getTempFileName(groupEntity.getHid(), "index.m3u8"));
            // A missing index file or a parser error fails the item, while a playlist read as
            // null returns with no status change.
            if (!indexFile.isFile() || !indexFile.exists()) {
                updateTaskStatus(3, sub_tag);
                return;
            }
            taskPlayList = M3U8Parser.readPlaylist(indexFile);
            if (taskPlayList == null) return;

            if (taskPlayList.hasMasterPlaylist()) {
                parseMasterPlaylist(sub_tag);
            } else if (taskPlayList.hasMediaPlaylist()) {
                parseMediaPlaylist(sub_tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateTaskStatus(3, sub_tag);
        }
    }

    /**
     * Replaces the current item's URL with the highest-bandwidth variant and fetches the index
     * again, so the chosen media playlist overwrites the master in index.m3u8. When several
     * variants share the top bandwidth, the last one wins. An empty variant list does nothing.
     */
    private void parseMasterPlaylist(String sub_tag) {
        MasterPlaylist masterPlaylist = taskPlayList.getMasterPlaylist();
        List<PlaylistData> playlistDataList = masterPlaylist.getPlaylists();
        if (playlistDataList != null && playlistDataList.size() > 0) {
            // Pick the variant stream with the highest bandwidth
            int max_bandwidth = 0;
            for (int i = 0; i < playlistDataList.size(); i++) {
                if (playlistDataList.get(i).getStreamInfo() != null &&
                        max_bandwidth < playlistDataList.get(i).getStreamInfo().getBandwidth()) {
                    max_bandwidth = playlistDataList.get(i).getStreamInfo().getBandwidth();
                }
            }

            String temp = "";
            for (int i = 0; i < playlistDataList.size(); i++) {
                if (playlistDataList.get(i).getStreamInfo() != null &&
                        max_bandwidth == playlistDataList.get(i).getStreamInfo().getBandwidth()) {
                    temp = playlistDataList.get(i).getUri();
                }
            }

            // A variant URI that is not a full URL replaces the last path segment of the item's
            // URL, so .../a/master.m3u8 with hi/index.m3u8 becomes .../a/hi/index.m3u8.
            if (!UIUtils.isValidUrl(temp)) {
                ArrayList<String> curContentURLs = groupEntity.getContentURLs();
                // The item's file URL is expected to be in the content URL list. The entry is
                // replaced at the same index, so positions stay aligned with the download items.
                int idx = curContentURLs.indexOf(groupEntity.getDownloadItems().get(tag_index).getFileURL());
                String idx_old_url = curContentURLs.get(idx);
                String idx_new_url = idx_old_url.substring(0, idx_old_url.lastIndexOf("/") + 1) + temp;
                curContentURLs.remove(idx);
                curContentURLs.add(idx, idx_new_url);
                groupEntity.getDownloadItems().get(tag_index).setFileURL(idx_new_url);
                groupEntity.setContentURLs(curContentURLs);
            } else {
                // For a full URL, everything from the last # onward is dropped.
                int pos = temp.lastIndexOf("#");
                if (pos != -1) {
                    temp = temp.substring(0, pos);
                }

                ArrayList<String> curContentURLs = groupEntity.getContentURLs();
                int idx = curContentURLs.indexOf(groupEntity.getDownloadItems().get(tag_index).getFileURL());
                curContentURLs.remove(idx);
                curContentURLs.add(idx, temp);
                groupEntity.getDownloadItems().get(tag_index).setFileURL(temp);
                groupEntity.setContentURLs(curContentURLs);
            }
            downloadM3u8IndexFile(tag_index);
        }
    }

    /**
     * Builds one segment thread per track for item sub_tag and records the duration and segment
     * count. It then either fetches the key first or starts chunk downloads. A playlist without
     * tracks, or a sub_tag that matches no item, returns with no status change.
     */
    private void parseMediaPlaylist(String sub_tag) {
        MediaPlaylist mediaPlaylist = taskPlayList.getMediaPlaylist();
        if (!mediaPlaylist.hasTracks()) {
            return;
        }

        List<TrackData> trackDataList = mediaPlaylist.getTracks();
        DownloadingItemEntity itemEntity = new DownloadingItemEntity();
        for (DownloadingItemEntity downloadItem : groupEntity.getDownloadItems()) {
            if (downloadItem.getHid().equals(sub_tag)) {
                itemEntity = downloadItem;
                break;
            }
        }
        if (TextUtils.isEmpty(itemEntity.getHid())) {
            return;
        }

        itemEntity.setDuration(mediaPlaylist.getTargetDuration());
        itemEntity.setContentSize(trackDataList.size());

        // totalReceivedBytes is borrowed to sum every item's content size, which is now a track
        // count. The sum becomes the group's content size, and the field is then zeroed for
        // progress use.
        file_len = trackDataList.size();
        for (DownloadingItemEntity downloadItem : groupEntity.getDownloadItems()) {
            totalReceivedBytes += downloadItem.getContentSize();
        }
        groupEntity.setContentSize(totalReceivedBytes);
        totalReceivedBytes = 0L;

        List<ClaM3u8DownloadThread> threadItemEntityList = threadMap.get(itemEntity.getHid());
        if (threadItemEntityList == null) {
            threadItemEntityList = Collections.synchronizedList(new LinkedList<ClaM3u8DownloadThread>());
            threadMap.put(itemEntity.getHid(), threadItemEntityList);
        }

        boolean isEncrypted = false;
        EncryptionData encryptionData = null;
        try {
            // Each thread's req_id is its track index, and its chunk file is the four-digit form
            // of that index; updateTaskStatus later writes these names into the local playlist.
            // Threads start with the item's status, so only an item in status 0, 3 or 4 gets
            // threads that triggerNextThread will pick directly.
            for (int i = 0; i < trackDataList.size(); i++) {
                TrackData trackData = trackDataList.get(i);
                // Only the last encryption data seen is kept, and one index.key file serves every
                // track.
                if (trackData.hasEncryptionData()) {
                    isEncrypted = true;
                    encryptionData = trackData.getEncryptionData();
                }
                String url = trackData.getUri();
                // A relative segment URI is joined to the prefix BrowserUtils derives from the
                // item's URL, with a / added unless the URI already begins with one.
                if (!UIUtils.isValidUrl(url)) {
                    if (url.startsWith("/")) {
                        url = BrowserUtils.getM3u8UrlPrefix(itemEntity.getFileURL()) + url;
                    } else {
                        url = BrowserUtils.getM3u8UrlPrefix(itemEntity.getFileURL()) + "/" + url;
                    }
                }
                ThreadItemEntity threadItemEntity = new ThreadItemEntity();
                threadItemEntity.setTag(groupEntity.getHid());
                threadItemEntity.setSub_tag(sub_tag);
                threadItemEntity.setReq_id(i);
                threadItemEntity.setStatus(itemEntity.getStatus());
                threadItemEntity.setStart_range(0L);
                threadItemEntity.setEnd_range(-1L);
                threadItemEntity.setRecv_bytes(0L);
                threadItemEntity.setTarget_len(-1L);
                threadItemEntity.setUrl(url);
                threadItemEntity.setChunck_filename(String.format("%04d.ts", i));

                ClaM3u8DownloadThread m3u8DownloadTask = new ClaM3u8DownloadThread();
                m3u8DownloadTask.setContext(context);
                m3u8DownloadTask.setParentTask(this);
                m3u8DownloadTask.setThreadInfo(threadItemEntity);

                // Locking the wrapper map takes the same lock Collections.synchronizedMap uses, so
                // the add cannot interleave with map operations.
                synchronized (threadMap) {
                    threadItemEntityList.add(m3u8DownloadTask);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        running = 0;
        all = trackDataList.size();

        // Fetch the decryption key first if it isn't stored yet
        if (isEncrypted) {
            if (encryptionData.hasUri()) {
                final File indexKeyFile = new File(FileUtils.getInstance(context)
                        .getTempFileName(groupEntity.getHid(), "index.key"));
                // A stored key of at least one byte is reused. Otherwise the key download starts,
                // and chunk downloads wait for its onFinish.
                if (!indexKeyFile.isFile() || !indexKeyFile.exists() || indexKeyFile.length() <= 0L) {
                    String keyUrl = null;
                    try {
                        keyUrl = encryptionData.getUri();
                        if (!UIUtils.isValidUrl(keyUrl)) {
                            if (keyUrl.startsWith("/")) {
                                keyUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getFileURL()) + keyUrl;
                            } else {
                                keyUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getFileURL()) + "/" + keyUrl;
                            }
                        }
                        downloadEncryptionKeyData(tag_index, keyUrl);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        updateTaskProgress(sub_tag);
        triggerNextThread(sub_tag);
    }

    /**
     * Fetches the playlist key into index.key the same way the index is fetched, with the same
     * 403/404 handling and 5 s retry. On success it refreshes progress and starts chunk threads
     * for the item at index_pos.
     */
    private void downloadEncryptionKeyData(final int index_pos, final String keyUrl) {
        client.cancelAllRequests(true);
        tag_index = index_pos;
        is_retry = false;

        List<Header> requestHeaders = new ArrayList<>();
        String cookies;
        if (!TextUtils.isEmpty(groupEntity.getWebURL())) {
            cookies = CookieManager.getInstance().getCookie(groupEntity.getWebURL());
        } else {
            cookies = CookieManager.getInstance().getCookie(keyUrl);
        }
        if (!TextUtils.isEmpty(cookies)) {
            requestHeaders.add(new BasicHeader("Cookie", cookies));
        }

        if (!TextUtils.isEmpty(groupEntity.getWebURL())) {
            requestHeaders.add(new BasicHeader("Referer", groupEntity.getWebURL()));
        }

        Header[] headers = requestHeaders.toArray(new Header[0]);
        final File downloadChunkFile = new File(FileUtils.getInstance(context)
                .getTempFileName(groupEntity.getHid(), "index.key"));
        FileAsyncHttpResponseHandler m_fileHandler = new FileAsyncHttpResponseHandler(downloadChunkFile, false) {

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            }

            @Override
            public void onProgress(final int bytesWritten, final int totalSize) {

            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers,
                                  final Throwable throwable, final File file) {
                status = 3;
                if (statusCode == 403 || statusCode == 404) {
                    deleteTargetFile();
                } else {
                    retryDownloadHeader = () -> downloadEncryptionKeyData(index_pos, keyUrl);

                    is_retry = true;
                    m_headerHandler.postDelayed(retryDownloadHeader, 5000L);
                }
            }

            @Override
            public void onSuccess(final int statusCode, final Header[] headers,
                                  final File file) {
                status = 2;
            }

            @Override
            public void onStart() {
                status = 1;
            }

            @Override
            public void onCancel() {
                status = 4;
            }

            @Override
            public void onRetry(final int retryNo) {
                status = 7;
            }

            @Override
            public void onFinish() {
                if (is_retry) {
                    return;
                }
                m_headerHandler.removeCallbacks(retryDownloadHeader);
                client.cancelAllRequests(true);

                if (status == 3) {
                    updateTaskStatus(3, "");
                } else if (status == 2) {
                    updateTaskProgress(groupEntity.getDownloadItems().get(index_pos).getHid());
                    triggerNextThread(groupEntity.getDownloadItems().get(index_pos).getHid());
                }
            }

            @Override
            protected byte[] getResponseData(HttpEntity entity) throws IOException {
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    long contentLength = entity.getContentLength();
                    FileOutputStream buffer = new FileOutputStream(getTargetFile(), false);
                    if (instream != null) {
                        try {
                            byte[] tmp = new byte[4096];
                            int len_read;
                            int count = 0;
                            while ((len_read = instream.read(tmp)) != -1 &&
                                    !Thread.currentThread().isInterrupted()) {
                                count += len_read;
                                buffer.write(tmp, 0, len_read);
                                sendProgressMessage(count, (int) contentLength);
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
        };

        client.setEnableRedirects(true);
        String ua = NetworkUtils.getUserAgentString(keyUrl);
        if (!TextUtils.isEmpty(ua)) {
            client.setUserAgent(ua);
        }

        if (headers.length == 0) {
            client.get(context, keyUrl, m_fileHandler);
        } else {
            client.get(context, keyUrl, headers, null, m_fileHandler);
        }
    }

    /**
     * Called with a thread's final status; statuses 2, 3 and 4 each free one running slot.
     */
    void updateThreadCount(int status) {
        if (status == 2 ||
                status == 3 ||
                status == 4) {
            running--;
        }
    }

    @Override
    public boolean isAllowPauseResume() {
        return allowPauseResume;
    }

    /**
     * Clears the inherited flag that isAllowPauseResume reports.
     */
    void disablePauseResume() {
        allowPauseResume = false;
    }

    /**
     * Returns the live synchronized map itself, so callers that iterate over it need to hold its
     * lock.
     */
    Map<String, List<ClaM3u8DownloadThread>> getThreadMap() {
        return threadMap;
    }
}
