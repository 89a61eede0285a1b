/*
 * Holds one file of a download group, linked to its group through groupHid. It travels between
 * components as a Parcelable, either alone or nested in a DownloadingGroupEntity's item list. The
 * Parcel constructor reads the 22 fields in exactly the order writeToParcel writes them. Besides
 * the plain getters and setters, the later one-line accessors write the same fields under other
 * names. Segment count, speed, message, cookies, referer and headers are reachable only through
 * those setters, yet still travel in the Parcel.
 */
package com.selravik.box.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One file of a download group, a row of the database's downloadingitem table
 * (order is stored in the column "sequence").
 */
public class DownloadingItemEntity implements Parcelable {
    private String hid;
    /**
     * hid of the owning DownloadingGroupEntity.
     */
    private String groupHid;
    /**
     * Position within the group; setIndex writes it too.
     */
    private int order;
    private int status;
    private String title;
    private String extension;
    private String fileURL;
    private String thumbURL;
    private String destFilePath;
    private String destThumbPath;
    private String tmpDownloadPath;
    /**
     * Starts empty, but can become null through the setter or after unparceling a list written as
     * null.
     */
    private ArrayList<String> subSequentInfo = new ArrayList<>();
    private float downloadProgress;
    private long contentSize;
    private String contentType;
    private int duration;
    private int segmentCount;
    private float speed;
    private String message;
    private String cookies;
    private String referer;
    /**
     * Headers kept as plain strings, unlike the group's Header objects.
     */
    private ArrayList<String> itemHeaders = new ArrayList<>();

    public DownloadingItemEntity() {
    }

    /**
     * Order must mirror writeToParcel exactly. When nested in a group, reading one field more or
     * fewer here also shifts every group field read after the item list.
     */
    protected DownloadingItemEntity(Parcel in) {
        hid = in.readString();
        groupHid = in.readString();
        order = in.readInt();
        status = in.readInt();
        title = in.readString();
        extension = in.readString();
        fileURL = in.readString();
        thumbURL = in.readString();
        destFilePath = in.readString();
        destThumbPath = in.readString();
        tmpDownloadPath = in.readString();
        // createStringArrayList gives null for a list written as null.
        subSequentInfo = in.createStringArrayList();
        downloadProgress = in.readFloat();
        contentSize = in.readLong();
        contentType = in.readString();
        duration = in.readInt();
        segmentCount = in.readInt();
        speed = in.readFloat();
        message = in.readString();
        cookies = in.readString();
        referer = in.readString();
        // Last field read; it must stay last in writeToParcel as well.
        itemHeaders = in.createStringArrayList();
    }

    /**
     * Writes in field declaration order, matching the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeString(groupHid);
        dest.writeInt(order);
        dest.writeInt(status);
        dest.writeString(title);
        dest.writeString(extension);
        dest.writeString(fileURL);
        dest.writeString(thumbURL);
        dest.writeString(destFilePath);
        dest.writeString(destThumbPath);
        dest.writeString(tmpDownloadPath);
        dest.writeStringList(subSequentInfo);
        dest.writeFloat(downloadProgress);
        dest.writeLong(contentSize);
        dest.writeString(contentType);
        dest.writeInt(duration);
        dest.writeInt(segmentCount);
        dest.writeFloat(speed);
        dest.writeString(message);
        dest.writeString(cookies);
        dest.writeString(referer);
        dest.writeStringList(itemHeaders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Also used by DownloadingGroupEntity to rebuild its item list.
     */
    public static final Creator<DownloadingItemEntity> CREATOR = new Creator<DownloadingItemEntity>() {
        @Override
        public DownloadingItemEntity createFromParcel(Parcel in) {
            return new DownloadingItemEntity(in);
        }

        @Override
        public DownloadingItemEntity[] newArray(int size) {
            return new DownloadingItemEntity[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getGroupHid() {
        return groupHid;
    }

    public void setGroupHid(String groupHid) {
        this.groupHid = groupHid;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getThumbURL() {
        return thumbURL;
    }

    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }

    public String getDestFilePath() {
        return destFilePath;
    }

    public void setDestFilePath(String destFilePath) {
        this.destFilePath = destFilePath;
    }

    public String getDestThumbPath() {
        return destThumbPath;
    }

    public void setDestThumbPath(String destThumbPath) {
        this.destThumbPath = destThumbPath;
    }

    public String getTmpDownloadPath() {
        return tmpDownloadPath;
    }

    public void setTmpDownloadPath(String tmpDownloadPath) {
        this.tmpDownloadPath = tmpDownloadPath;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getSubSequentInfo() {
        return subSequentInfo;
    }

    public void setSubSequentInfo(ArrayList<String> subSequentInfo) {
        this.subSequentInfo = subSequentInfo;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    // Newer names of the same fields, one line each.
    public String getKey() { return hid; }
    /**
     * getSize and setSize use contentSize, like getContentSize and setContentSize.
     */
    public long getSize() { return contentSize; }
    public void setSize(long size) { this.contentSize = size; }
    /**
     * getUrl and setUrl use fileURL.
     */
    public String getUrl() { return fileURL; }
    public void setUrl(String url) { this.fileURL = url; }
    /**
     * getTag returns hid, the same value as getHid and getKey.
     */
    public String getTag() { return hid; }
    public void setIndex(int index) { this.order = index; }
    public void setSegmentCount(int count) { this.segmentCount = count; }
    public void setMimeType(String mimeType) { this.contentType = mimeType; }
    /**
     * setItemStatus, setItemProgress, setItemSize, setItemPath, setItemName and setItemUrl write
     * status, downloadProgress, contentSize, destFilePath, title and fileURL, the same fields as
     * the plain setters.
     */
    public void setItemStatus(int status) { this.status = status; }
    public void setItemProgress(float progress) { this.downloadProgress = progress; }
    public void setItemSize(long size) { this.contentSize = size; }
    public void setItemPath(String path) { this.destFilePath = path; }
    public void setItemName(String name) { this.title = name; }
    public void setItemUrl(String url) { this.fileURL = url; }
    /**
     * speed, message, cookies, referer and itemHeaders have setters only and no getters in this
     * class; they are still parceled.
     */
    public void setItemSpeed(float speed) { this.speed = speed; }
    public void setItemMessage(String message) { this.message = message; }
    public void setItemCookies(String cookies) { this.cookies = cookies; }
    public void setItemReferer(String referer) { this.referer = referer; }
    public void setItemHeaders(ArrayList<String> headers) { this.itemHeaders = headers; }
}
