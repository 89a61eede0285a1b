/*
 * Holds one download group with its request headers, content URLs and per-file
 * DownloadingItemEntity list, and carries it between components as a Parcelable. writeToParcel and
 * the Parcel constructor walk the fields in one fixed order. Headers are flattened to a count plus
 * name/value strings and rebuilt as BasicHeader objects, while the items are nested through
 * DownloadingItemEntity's own CREATOR. The one-line accessors at the end are other names for the
 * same fields.
 */
package com.selravik.box.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * One download (a group of files), a row of the database's downloadinggroup table with its items.
 */
public class DownloadingGroupEntity implements Parcelable {
    private String hid;
    private int priority;
    private String webURL;
    private long contentSize;
    private String contentType;
    private String title;
    private String createDate;
    private String thumbnailPath;
    private int downloadStatus;
    private float downloadProgress;
    /**
     * Header is not Parcelable, so the group writes headers by hand as a count followed by
     * name/value pairs.
     */
    private ArrayList<Header> headers = new ArrayList<>();
    private ArrayList<String> contentURLs = new ArrayList<>();
    private ArrayList<DownloadingItemEntity> downloadItems = new ArrayList<>();
    private String message;

    public DownloadingGroupEntity() {
    }

    /**
     * Must read in the order writeToParcel writes, since each field starts where the previous one
     * ended.
     */
    protected DownloadingGroupEntity(Parcel in) {
        hid = in.readString();
        priority = in.readInt();
        webURL = in.readString();
        contentSize = in.readLong();
        contentType = in.readString();
        title = in.readString();
        createDate = in.readString();
        thumbnailPath = in.readString();
        downloadStatus = in.readInt();
        downloadProgress = in.readFloat();
        // Number of name/value pairs that follow. A null header list was written as 0, so headers
        // is never null after unparceling.
        int count = in.readInt();
        headers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the name is read before the value,
            // matching the write order.
            headers.add(new BasicHeader(in.readString(), in.readString()));
        }
        contentURLs = in.createStringArrayList();
        // Rebuilds each item with DownloadingItemEntity.CREATOR. An item list written as null
        // comes back null.
        downloadItems = in.createTypedArrayList(DownloadingItemEntity.CREATOR);
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeInt(priority);
        dest.writeString(webURL);
        dest.writeLong(contentSize);
        dest.writeString(contentType);
        dest.writeString(title);
        dest.writeString(createDate);
        dest.writeString(thumbnailPath);
        dest.writeInt(downloadStatus);
        dest.writeFloat(downloadProgress);
        // A null header list writes count 0 and no pairs, which the reader turns into an empty
        // list.
        dest.writeInt(headers == null ? 0 : headers.size());
        if (headers != null) {
            for (Header header : headers) {
                dest.writeString(header.getName());
                dest.writeString(header.getValue());
            }
        }
        dest.writeStringList(contentURLs);
        // Each item writes itself through its own writeToParcel, so the item layout must stay in
        // step with DownloadingItemEntity's reader for the group's later fields to line up.
        dest.writeTypedList(downloadItems);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform to rebuild groups and arrays of groups from a Parcel.
     */
    public static final Creator<DownloadingGroupEntity> CREATOR = new Creator<DownloadingGroupEntity>() {
        @Override
        public DownloadingGroupEntity createFromParcel(Parcel in) {
            return new DownloadingGroupEntity(in);
        }

        @Override
        public DownloadingGroupEntity[] newArray(int size) {
            return new DownloadingGroupEntity[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getWebURL() {
        return webURL;
    }

    public void setWebURL(String webURL) {
        this.webURL = webURL;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    public ArrayList<String> getContentURLs() {
        return contentURLs;
    }

    public void setContentURLs(ArrayList<String> contentURLs) {
        this.contentURLs = contentURLs;
    }

    public ArrayList<DownloadingItemEntity> getDownloadItems() {
        return downloadItems;
    }

    public void setDownloadItems(ArrayList<DownloadingItemEntity> downloadItems) {
        this.downloadItems = downloadItems;
    }

    // Newer names of the same fields, one line each.
    public String getId() { return hid; }
    public ArrayList<DownloadingItemEntity> getItems() { return downloadItems; }
    public void setItems(ArrayList<DownloadingItemEntity> items) { this.downloadItems = items; }
    public ArrayList<String> getUrls() { return contentURLs; }
    public void setUrls(ArrayList<String> urls) { this.contentURLs = urls; }
    /**
     * getStatus and setStatus use the same field as getDownloadStatus and setDownloadStatus.
     */
    public int getStatus() { return downloadStatus; }
    public void setStatus(int status) { this.downloadStatus = status; }
    public float getProgress() { return downloadProgress; }
    public void setProgress(float progress) { this.downloadProgress = progress; }
    public long getFileSize() { return contentSize; }
    /**
     * setFileSize, setSize and setTotalSize all write contentSize.
     */
    public void setFileSize(long size) { this.contentSize = size; }
    public void setSize(long size) { this.contentSize = size; }
    public void setTotalSize(long size) { this.contentSize = size; }
    public String getMimeType() { return contentType; }
    public void setMimeType(String mimeType) { this.contentType = mimeType; }
    public String getFormat() { return contentType; }
    public String getFileName() { return title; }
    public void setName(String name) { this.title = name; }
    /**
     * setFilePath writes the title, as setName does.
     */
    public void setFilePath(String path) { this.title = path; }
    /**
     * getUrl, getPageUrl and getReferer all return webURL.
     */
    public String getUrl() { return webURL; }
    public void setUrl(String url) { this.webURL = url; }
    public String getPageUrl() { return webURL; }
    public String getReferer() { return webURL; }
    /**
     * message has only this setter here but is still written to and read from the Parcel.
     */
    public void setMessage(String message) { this.message = message; }
}
