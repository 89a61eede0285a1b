/*
 * Keeps download groups in a list whose order is both their start order and their row position on
 * screen. A group counts as running unless its status is 0, 2 or 6. startWaitingTasks starts
 * status-0 groups from the front until the running count reaches the ConcurrentDownload
 * preference, clamped to 1..10. Local broadcasts change that limit, pause, resume or suspend one
 * group, or start waiting groups once storage permission arrives. Finish callbacks and the restore
 * of stored groups are posted to the main thread. A successful group's file is moved into the
 * download folder and saved as content; a failed group is marked 6. Each change ends in
 * updateNotification, which shows the running count and tells the list to refresh.
 */
package com.selravik.box.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.selravik.box.R;
import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.listener.OnTaskStateListener;
import com.selravik.box.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;

/**
 * Bound service that holds the download groups in list order, runs them (an M3u8DownloadTask for
 * stream types, a GroupDownloader otherwise) within the ConcurrentDownload limit, and is their
 * callback. Group status: 0 waiting, 2 paused, 3 downloading, 6 failed, 8 extracting, 9 converting.
 */
public class ClaDownloadTaskManager extends Service implements OnTaskStateListener {

    /**
     * Clients in the same process cast the binder from onBind and call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public ClaDownloadTaskManager getService() {
            return ClaDownloadTaskManager.this;
        }
    }

    /**
     * One notification stands for all groups. It is replaced on every update and cancelled once
     * nothing runs.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "com.selravik.box.downloadservice.channel";

    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler onto which background callbacks are posted before they touch tasks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GroupDownloader> tasks = new ArrayList<>();
    /**
     * True from prepareRestore until the posted restore body has added the stored groups.
     * Meanwhile isIdle answers false even for an empty list.
     */
    private boolean restoring = false;

    /**
     * Registered without a handler, so onReceive runs on the main thread like the posted work.
     */
    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if ("com.selravik.box.change.simul.downloads".equals(intent.getAction())) {
                applyConcurrentLimit();
            } else if ("com.selravik.box.storage.permission.granted".equals(intent.getAction())) {
                startWaitingTasks();
            } else if ("com.selravik.box.download.request.change".equals(intent.getAction())) {
                // A missing DownloadStatus extra gives -1, which changeStatus ignores.
                changeStatus(intent.getStringExtra("DownloadTaskHid"), intent.getIntExtra("DownloadStatus", -1));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selravik.box.download.request.change");
        filter.addAction("com.selravik.box.change.simul.downloads");
        filter.addAction("com.selravik.box.storage.permission.granted");
        // From API 33 the flag keeps other apps from sending these actions. Earlier versions only
        // accept senders holding the named permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(requestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(requestReceiver, filter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. The exception is caught so
        // the groups below are still stopped.
        try {
            unregisterReceiver(requestReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops every group so no download keeps writing after the service ends.
        for (GroupDownloader task : tasks) {
            task.stopAll();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the stored groups are read.
     */
    public void prepareRestore() {
        restoring = true;
    }

    /**
     * Takes the groups stored in the database (called from a background thread). Groups already
     * held are skipped; paused and failed ones stay so, the others wait for a free slot.
     */
    public void restoreDownloadingGroups(ArrayList<DownloadingGroupEntity> groups) {
        // The caller is on a background thread, so the list is changed on the main thread through
        // the handler.
        handler.post(() -> {
            if (groups != null) {
                for (DownloadingGroupEntity group : groups) {
                    // Groups already held, for example enqueued before the restore ran, and groups
                    // without items are skipped.
                    if (indexOfTask(group.getHid()) >= 0 || group.getItems() == null || group.getItems().isEmpty()) {
                        continue;
                    }
                    // Any other stored status, such as 3, 8 or 9 left over from a previous run,
                    // becomes 0 so the group queues again.
                    if (group.getStatus() != 2 && group.getStatus() != 6) {
                        group.setStatus(0);
                    }
                    tasks.add(createTask(group));
                }
            }
            // Cleared only after all groups are in the list, so isIdle cannot report idle halfway
            // through the restore.
            restoring = false;
            startWaitingTasks();
            updateNotification();
        });
    }

    /**
     * Adds a group the caller has already stored; it starts at once when a slot is free.
     */
    public void enqueue(DownloadingGroupEntity group) {
        // A null group or a hid already in the list is ignored, so each hid is held only once.
        if (group == null || indexOfTask(group.getHid()) >= 0) {
            return;
        }
        group.setStatus(0);
        tasks.add(createTask(group));
        startWaitingTasks();
        updateNotification();
    }

    public void addTask(DownloadingGroupEntity group) {
        enqueue(group);
    }

    /**
     * Stream content types get an M3u8DownloadTask. Setting this service as callback routes
     * completion to downloadTaskCompleted.
     */
    private GroupDownloader createTask(DownloadingGroupEntity group) {
        GroupDownloader task = BrowserUtils.checkM3U8MimeType(group.getContentType())
                ? new M3u8DownloadTask(this, group) : new GroupDownloader(this, group);
        task.setCallback(this);
        return task;
    }

    /**
     * The preference is stored as a string. Text that will not parse falls back to 5, and the
     * result is clamped, so "0" gives 1 and "15" gives 10.
     */
    private int getConcurrentLimit() {
        int limit = 5;
        try {
            limit = Integer.parseInt(PrefsUtils.getString2(this, "PremiumBox", "ConcurrentDownload", "5"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return Math.max(1, Math.min(10, limit));
    }

    /**
     * Every status other than 0, 2 and 6 takes a slot, including 8 (extracting) and 9
     * (converting).
     */
    private static boolean isRunning(GroupDownloader task) {
        int status = task.getGroup().getStatus();
        return status != 0 && status != 2 && status != 6;
    }

    private int getRunningCount() {
        int count = 0;
        for (GroupDownloader task : tasks) {
            if (isRunning(task)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts waiting groups in list order while the running count is below the limit.
     */
    private void startWaitingTasks() {
        // Example: limit 3, one group running, and waiting groups A, B and C in that order. A and
        // B start; C stays at 0.
        int running = getRunningCount();
        int limit = getConcurrentLimit();
        // Walks a copy, so a change to tasks made while a group starts cannot break the loop.
        for (GroupDownloader task : new ArrayList<>(tasks)) {
            if (running >= limit) {
                break;
            }
            if (task.getGroup().getStatus() == 0) {
                task.restartAll(false);
                // Counted locally instead of being re-read, so the limit holds even before the
                // started group's status changes.
                running++;
            }
        }
    }

    /**
     * Re-reads the limit: groups running beyond it go back to waiting, and free slots are filled.
     */
    private void applyConcurrentLimit() {
        // Example: the limit drops from 5 to 2 with four groups running. The third and fourth in
        // list order are paused, set back to 0 and saved. startWaitingTasks then counts two
        // running and starts nothing.
        int limit = getConcurrentLimit();
        int running = 0;
        for (GroupDownloader task : tasks) {
            if (isRunning(task)) {
                running++;
                if (running > limit) {
                    task.pause();
                    // Set after pause so the group is waiting rather than paused, which lets
                    // startWaitingTasks pick it up again later.
                    task.getGroup().setStatus(0);
                    DatabaseManager.getInstance(this).updateDownloadingTask(task.getGroup());
                }
            }
        }
        startWaitingTasks();
        updateNotification();
    }

    /**
     * DownloadStatus 2 pauses, 3 resumes (or waits for a slot), 7 holds the group until the
     * network allows downloading (only mobile data with 3GDownload off).
     */
    private void changeStatus(String hid, int status) {
        // An unknown or empty hid is ignored.
        int index = indexOfTask(hid);
        if (index < 0) {
            return;
        }
        GroupDownloader task = tasks.get(index);
        switch (status) {
            case 2:
                task.pause();
                // Pausing may free a slot for the next waiting group.
                startWaitingTasks();
                break;
            case 3:
                // Resumes at once only when a slot is free. Otherwise the group is saved as
                // waiting and starts when a slot opens.
                if (getRunningCount() < getConcurrentLimit()) {
                    task.restartAll(false);
                } else {
                    task.getGroup().setStatus(0);
                    DatabaseManager.getInstance(this).updateDownloadingTask(task.getGroup());
                }
                break;
            case 7:
                task.suspend();
                break;
            default:
                // Unknown codes return before the notification refresh.
                return;
        }
        updateNotification();
    }

    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    /**
     * True when no group is running or waiting, so nothing will write to the download folder.
     */
    public boolean isIdle() {
        if (restoring) {
            return false;
        }
        for (GroupDownloader task : tasks) {
            int status = task.getGroup().getStatus();
            // Waiting groups (0) also make this false, because they will start writing later.
            if (status != 2 && status != 6) {
                return false;
            }
        }
        return true;
    }

    public int getTaskCount() {
        return tasks.size();
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    public DownloadingGroupEntity getTask(int position) {
        if (position < 0 || position >= tasks.size()) {
            return null;
        }
        return tasks.get(position).getGroup();
    }

    public Object getItem(int position) {
        if (position < 0 || position >= tasks.size()) {
            return null;
        }
        return tasks.get(position);
    }

    /**
     * Null or empty hids give -1. Otherwise the first group with an equal hid wins.
     */
    public int indexOfTask(String hid) {
        if (TextUtils.isEmpty(hid)) {
            return -1;
        }
        for (int i = 0; i < tasks.size(); i++) {
            if (hid.equals(tasks.get(i).getGroup().getHid())) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSelected(int position) {
        return position >= 0 && position < tasks.size() && tasks.get(position).isSelected();
    }

    public void toggleSelected(int position) {
        if (position >= 0 && position < tasks.size()) {
            GroupDownloader task = tasks.get(position);
            task.setSelected(!task.isSelected());
        }
    }

    public void setAllSelected(boolean selected) {
        for (GroupDownloader task : tasks) {
            task.setSelected(selected);
        }
    }

    /**
     * Stops the selected groups and deletes their rows and temp folders.
     */
    public void removeSelectedTasks() {
        // The iterator removes while looping. Each selected group is taken out of the list before
        // it is cancelled and its database row and temp folder are deleted.
        Iterator<GroupDownloader> it = tasks.iterator();
        while (it.hasNext()) {
            GroupDownloader task = it.next();
            if (task.isSelected()) {
                it.remove();
                task.cancel();
                removeGroupData(task.getGroup().getHid());
            }
        }
        // Slots freed by removed running groups go to waiting ones.
        startWaitingTasks();
        updateNotification();
        sendBroadcast(new Intent("com.selravik.box.media.download.setbadge").setPackage(getPackageName()));
    }

    private void removeGroupData(String hid) {
        DatabaseManager.getInstance(this).removeDownloadingTaskWithHid(hid);
        StorageHelper.getInstance(this).deleteRecursively(new File(StorageHelper.getInstance(this).getTempPath(hid)));
    }

    public boolean canResume(int position) {
        return position >= 0 && position < tasks.size() && tasks.get(position).getSizeKnown();
    }

    /**
     * For stream rows: the bytes of the finished segments so far.
     */
    public String getSizeText(float size, int position) {
        // Non-stream rows and out-of-range positions give an empty string.
        if (position < 0 || position >= tasks.size() || !(tasks.get(position) instanceof M3u8DownloadTask)) {
            return "";
        }
        long bytes = 0;
        for (List<StreamDownloadTask> threads : ((M3u8DownloadTask) tasks.get(position)).getThreads().values()) {
            // Each thread list is locked while it is summed, so the sum does not run over a list
            // that another holder of the same lock is changing.
            synchronized (threads) {
                for (StreamDownloadTask thread : threads) {
                    bytes += thread.getThreadItem().getDownloadedSize();
                }
            }
        }
        return AppUtils.formatFileSize(bytes);
    }

    /**
     * For stream rows the progress holds finished segments and size the segment count.
     */
    public float getProgress(float size, int position) {
        // Guards against division by zero. Example: 30 finished segments of 120 give 25; the
        // result is capped at 100.
        DownloadingGroupEntity group = getTask(position);
        if (group == null || size <= 0) {
            return 0f;
        }
        return Math.min(100f, group.getProgress() / size * 100f);
    }

    /**
     * Saves the status and progress of every group.
     */
    public void release() {
        for (GroupDownloader task : tasks) {
            DatabaseManager.getInstance(this).updateDownloadingTask(task.getGroup());
        }
    }

    /**
     * Shows how many groups are running, refreshes the list rows and ends the notification once
     * nothing runs.
     */
    @Override
    public void updateNotification() {
        // Text is the download label, the running count, a slash and the list size, for example "2
        // / 5". The refresh broadcast below is sent even without a notification manager.
        int running = getRunningCount();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            if (running > 0) {
                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.label_menu_download) + " " + running + " / " + tasks.size())
                        .setOngoing(true)
                        .build();
                nm.notify(NOTIFICATION_ID, notification);
            } else {
                nm.cancel(NOTIFICATION_ID);
            }
        }
        sendBroadcast(new Intent("com.selravik.box.download.task.update").setPackage(getPackageName()));
    }

    /**
     * Status 2: the finished file is moved from the group's temp folder into the download folder
     * and stored as content, and the group is dropped. Status 3: the group is marked failed.
     */
    @Override
    public void downloadTaskCompleted(String hid, int status, String fileName) {
        // The callback can come from a download thread, so the work is posted to the main thread.
        handler.post(() -> onTaskFinished(hid, status, fileName));
    }

    private void onTaskFinished(String hid, int status, String fileName) {
        int index = indexOfTask(hid);
        if (index < 0) {
            return;
        }
        GroupDownloader task = tasks.get(index);
        DownloadingGroupEntity group = task.getGroup();
        // If the file cannot be moved, status turns to 3 and the group falls into the failure
        // branch below.
        if (status == 2) {
            ContentItemData item = moveToDownloads(group, fileName);
            if (item == null) {
                status = 3;
            } else {
                // Removed only after the file has left the temp folder, since removeGroupData
                // deletes that folder.
                tasks.remove(task);
                removeGroupData(hid);
                Intent complete = new Intent("com.selravik.box.downloadtask.complete").setPackage(getPackageName());
                complete.putExtra("ContentData", item);
                sendBroadcast(complete);
                sendBroadcast(new Intent("com.selravik.box.media.download.setbadge").setPackage(getPackageName()));
            }
        }
        if (status == 3) {
            // Status 6 no longer counts as running, so startWaitingTasks below can reuse the slot.
            group.setStatus(6);
            DatabaseManager.getInstance(this).updateDownloadingTask(group);
        }
        // Sent for both outcomes, carrying the hid so the screen can refresh that row.
        Intent update = new Intent("com.selravik.box.download.task.update").setPackage(getPackageName());
        update.putExtra("DownloadTaskHid", hid);
        sendBroadcast(update);
        startWaitingTasks();
        updateNotification();
    }

    /**
     * Returns null when the file name is empty, the temp file is missing, or the move fails or
     * throws; the caller then marks the group failed.
     */
    private ContentItemData moveToDownloads(DownloadingGroupEntity group, String fileName) {
        StorageHelper storage = StorageHelper.getInstance(this);
        File source = new File(storage.getTempFilePath(group.getHid(), fileName));
        if (TextUtils.isEmpty(fileName) || !source.isFile()) {
            return null;
        }
        String title = TextUtils.isEmpty(group.getTitle()) ? "unknown" : group.getTitle();
        // Keeps the dot, so "clip.mp4" gives ".mp4" and a name without a dot gives "".
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
        String name;
        // With no extension or ".bin", the title is kept only when it already ends in a non-empty
        // ext. Otherwise the extension comes from the group's MIME type. Any other ext is appended
        // unless the title already has it, so title "Trailer" and file "seg.ts" give "Trailer.ts".
        if (ext.isEmpty() || ".bin".equals(ext)) {
            name = storage.hasExtension(title, ext) && !ext.isEmpty() ? title : storage.nameWithExtension(title, group.getMimeType());
        } else {
            name = storage.hasExtension(title, ext) ? title : title + ext;
        }
        File dir = new File(storage.getDownloadPath());
        storage.ensureDir(dir);
        File dest = new File(dir, name);
        // Names clash-free copies: if "Trailer.mp4" exists, "Trailer (1).mp4" and then "Trailer
        // (2).mp4" are tried. A name whose only dot is first, such as ".mp4", gets the number
        // after the whole name.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String suffix = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; dest.exists(); n++) {
            name = base + " (" + n + ")" + suffix;
            dest = new File(dir, name);
        }
        try {
            if (!storage.moveFile(source, dest)) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String mimeType = group.getMimeType();
        ContentItemData item = new ContentItemData();
        // The content gets a new hid and the title without its extension. The size is read from
        // the moved file.
        item.setHid(DatabaseManager.getInstance(this).createHid());
        item.setTitle(storage.stripExtension(name));
        item.setContentSize(dest.length());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(dest.getAbsolutePath());
        item.setSubFilePaths(paths);
        item.setCreateDate(DateUtils.getCurrDate(13));
        item.setIsNew(1);
        item.setWebURL(group.getWebURL());
        // Stream MIME types are stored as "video".
        item.setContentType(BrowserUtils.checkM3U8MimeType(mimeType) ? "video" : mimeType);
        // The thumbnail path holds a kind word. An empty MIME type counts as video, and types that
        // are not video, audio or image leave it unset.
        if (TextUtils.isEmpty(mimeType) || mimeType.contains("video") || BrowserUtils.checkM3U8MimeType(mimeType)) {
            item.setThumbnailPath("video");
        } else if (mimeType.contains("audio")) {
            item.setThumbnailPath("audio");
        } else if (mimeType.contains("image")) {
            item.setThumbnailPath("image");
        }
        DatabaseManager.getInstance(this).addContentData(item, item.getCreateDate());
        return item;
    }
}
