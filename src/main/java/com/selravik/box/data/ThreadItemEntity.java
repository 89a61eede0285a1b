/*
 * Plain holder for the state of one download thread, with no logic of its own. Several accessors
 * with different names read or write the same field, so a value set under an older name is
 * returned by a newer one and the other way round.
 */
package com.selravik.box.data;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * One download thread: a byte range (or one HLS segment) of a download item, written to a part
 * file named fileName in the temp folder of the group (dirName). It is not stored in the database.
 */
public class ThreadItemEntity {
    private String url;
    private String browser_url;
    /**
     * Written by setTag and setKey, and read back only through getThreadId.
     */
    private String tag;
    /**
     * Shared by setFileName and setFilePath, so whatever was last set through either of them is
     * what both getFileName and getFilePath return.
     */
    private String chunck_filename;
    /**
     * Read by getStart and getStartPos. setStartOffset and setEndOffset take an int, so through
     * them the range only reaches Integer.MAX_VALUE bytes.
     */
    private long start_range;
    private long end_range;
    /**
     * setDownloadedSize, setDownloaded and setProgress all overwrite this one count.
     */
    private long recv_bytes;
    /**
     * setFileSize and setContentLength write the same value.
     */
    private long file_len;
    /**
     * Read as getMaxLength and written by both setLength and setRemainingLength.
     */
    private long target_len;
    /**
     * getStatus and getState return this same value.
     */
    private int status;
    /**
     * Written by setHid or setGroupHid and read back through getDirName.
     */
    private String hid;
    /**
     * getTaskId returns this same index.
     */
    private int index;
    private int mode;
    private ArrayList<Header> headers;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen by every other holder
     * of this entity.
     */
    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    // Newer names of the same fields, one line each.
    public String getThreadId() { return tag; }
    public void setKey(String key) { this.tag = key; }
    public int getTaskId() { return index; }
    public String getDirName() { return hid; }
    public void setGroupHid(String groupHid) { this.hid = groupHid; }
    public String getReferer() { return browser_url; }
    public void setReferer(String referer) { this.browser_url = referer; }
    public String getFileName() { return chunck_filename; }
    public void setFileName(String fileName) { this.chunck_filename = fileName; }
    public String getFilePath() { return chunck_filename; }
    public void setFilePath(String filePath) { this.chunck_filename = filePath; }
    public long getStart() { return start_range; }
    public void setStart(long start) { this.start_range = start; }
    public long getStartPos() { return start_range; }
    public void setStartOffset(int start) { this.start_range = start; }
    public long getEnd() { return end_range; }
    public void setEnd(long end) { this.end_range = end; }
    public long getEndPos() { return end_range; }
    public void setEndOffset(int end) { this.end_range = end; }
    public long getDownloadedSize() { return recv_bytes; }
    public void setDownloadedSize(long size) { this.recv_bytes = size; }
    public void setDownloaded(long size) { this.recv_bytes = size; }
    public void setProgress(long size) { this.recv_bytes = size; }
    public long getFileSize() { return file_len; }
    public void setFileSize(long size) { this.file_len = size; }
    public void setContentLength(long length) { this.file_len = length; }
    public long getMaxLength() { return target_len; }
    public void setLength(long length) { this.target_len = length; }
    public void setRemainingLength(long length) { this.target_len = length; }
    public int getState() { return status; }
    public void setThreadMode(int mode) { this.mode = mode; }
}
