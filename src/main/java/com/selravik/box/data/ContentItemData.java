/*
 * Holds one saved content item and moves it between components as a Parcelable. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances from that stream. Each one-line accessor at the end is another name for a
 * field of the older getters and setters, so a value set under one name is read back under any
 * other name of the same field. Lists are held by reference: a list returned by a getter is the
 * live one.
 */
package com.selravik.box.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One saved content item (a downloaded or imported file), a row of the database's content table.
 * Both vocabularies of its callers stand here: the older accessors and, one line each, the newer names.
 */
public class ContentItemData implements Parcelable {
    private String hid;
    private String subHid;
    private String title;
    private float contentSize;
    private float duration;
    private ArrayList<Integer> resolution = new ArrayList<>();
    private ArrayList<String> subFilePaths = new ArrayList<>();
    private String createDate;
    private String thumbnailPath;
    private float playbackTime;
    private int isNew;
    private String webURL;
    private String mediaUri;
    private int isSelected;
    private String contentType;

    public ContentItemData() {
    }

    /**
     * Reading order must match writeToParcel field for field. A field added to one and not at the
     * same position in the other makes every later value come from the wrong bytes.
     */
    protected ContentItemData(Parcel in) {
        hid = in.readString();
        subHid = in.readString();
        title = in.readString();
        contentSize = in.readFloat();
        duration = in.readFloat();
        // readList fills the list it is given, so a fresh list is made first.
        resolution = new ArrayList<>();
        in.readList(resolution, Integer.class.getClassLoader());
        // createStringArrayList returns null for a list written as null, so subFilePaths can be
        // null after a round trip; firstPath allows for that.
        subFilePaths = in.createStringArrayList();
        createDate = in.readString();
        thumbnailPath = in.readString();
        playbackTime = in.readFloat();
        isNew = in.readInt();
        webURL = in.readString();
        mediaUri = in.readString();
        isSelected = in.readInt();
        contentType = in.readString();
    }

    /**
     * Writes in the same order the Parcel constructor reads; flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeString(subHid);
        dest.writeString(title);
        dest.writeFloat(contentSize);
        dest.writeFloat(duration);
        // resolution goes through the generic writeList and is read back with Integer's class
        // loader.
        dest.writeList(resolution);
        dest.writeStringList(subFilePaths);
        dest.writeString(createDate);
        dest.writeString(thumbnailPath);
        dest.writeFloat(playbackTime);
        dest.writeInt(isNew);
        dest.writeString(webURL);
        dest.writeString(mediaUri);
        dest.writeInt(isSelected);
        dest.writeString(contentType);
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform to rebuild single items and arrays of them from a Parcel.
     */
    public static final Creator<ContentItemData> CREATOR = new Creator<ContentItemData>() {
        @Override
        public ContentItemData createFromParcel(Parcel in) {
            return new ContentItemData(in);
        }

        @Override
        public ContentItemData[] newArray(int size) {
            return new ContentItemData[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public void setSubHid(String subHid) {
        this.subHid = subHid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getContentSize() {
        return contentSize;
    }

    public void setContentSize(float contentSize) {
        this.contentSize = contentSize;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * Returns the live list, so changes to it change this item.
     */
    public ArrayList<Integer> getResolution() {
        return resolution;
    }

    public void setResolution(ArrayList<Integer> resolution) {
        this.resolution = resolution;
    }

    public ArrayList<String> getSubFilePaths() {
        return subFilePaths;
    }

    public void setSubFilePaths(ArrayList<String> subFilePaths) {
        this.subFilePaths = subFilePaths;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public float getPlaybackTime() {
        return playbackTime;
    }

    public void setPlaybackTime(float playbackTime) {
        this.playbackTime = playbackTime;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public String getWebURL() {
        return webURL;
    }

    public void setWebURL(String webURL) {
        this.webURL = webURL;
    }

    public String getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    // Newer names of the same fields, one line each.
    public String getContentHid() { return hid; }
    public String getId() { return hid; }
    public void setId(String id) { this.hid = id; }
    public String getKey() { return hid; }
    public String getUniqueKey() { return subHid; }
    public String getName() { return title; }
    public void setName(String name) { this.title = name; }
    public String getFileName() { return title; }
    public float getFileSize() { return contentSize; }
    public float getSize() { return contentSize; }
    public void setSize(float size) { this.contentSize = size; }
    /**
     * Unlike the float overload, this setSize replaces the resolution list, not contentSize.
     */
    public void setSize(ArrayList<Integer> size) { this.resolution = size; }
    public ArrayList<String> getPaths() { return subFilePaths; }
    public void setPaths(ArrayList<String> paths) { this.subFilePaths = paths; }
    public ArrayList<String> getPathList() { return subFilePaths; }
    public List<String> getImageUrls() { return subFilePaths; }
    /**
     * getContentPath, getFilePath and getSavedPath all return the first entry of subFilePaths.
     */
    public String getContentPath() { return firstPath(); }
    public String getFilePath() { return firstPath(); }
    public String getSavedPath() { return firstPath(); }
    /**
     * getDetail returns the create date.
     */
    public String getDetail() { return createDate; }
    public String getThumbnail() { return thumbnailPath; }
    public void setThumbnail(String thumbnail) { this.thumbnailPath = thumbnail; }
    public String getThumbPath() { return thumbnailPath; }
    public String getImageUrl() { return thumbnailPath; }
    /**
     * The long position is converted to float and stored as playbackTime, which getPlaybackTime
     * returns.
     */
    public void setLastPosition(long position) { this.playbackTime = position; }
    public int getNewFlag() { return isNew; }
    public void setNewFlag(int flag) { this.isNew = flag; }
    /**
     * setStatus writes the isNew flag, the same field as setNewFlag.
     */
    public void setStatus(int status) { this.isNew = status; }
    public String getContentUri() { return mediaUri; }
    public void setContentUri(String uri) { this.mediaUri = uri; }
    public String getUrl() { return mediaUri; }
    public String getOnlinePath() { return mediaUri; }
    public String getStreamUrl() { return mediaUri; }
    public String getNetPath() { return mediaUri; }
    /**
     * getCheckState, setCheckState, setSelectState and setInPlaylist all use isSelected.
     */
    public int getCheckState() { return isSelected; }
    public void setCheckState(int state) { this.isSelected = state; }
    public void setSelectState(int state) { this.isSelected = state; }
    public void setInPlaylist(int state) { this.isSelected = state; }
    /**
     * getMimeType, setMimeType and setType all use contentType.
     */
    public String getMimeType() { return contentType; }
    public void setMimeType(String mimeType) { this.contentType = mimeType; }
    public void setType(String type) { this.contentType = type; }

    /**
     * Returns null when the path list is null or empty, and otherwise its first entry. For
     * example, paths ["a", "b"] give "a".
     */
    private String firstPath() {
        return subFilePaths == null || subFilePaths.isEmpty() ? null : subFilePaths.get(0);
    }
}
