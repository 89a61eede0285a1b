/*
 * Holds one playlist and carries it between components as a Parcelable, with the Parcel
 * constructor reading the nine fields in the order writeToParcel writes them. contentHids and
 * contentNames are parallel lists: the entry at index i of one belongs with index i of the other.
 * Any code that adds, removes or reorders entries must change both lists together. contentCount is
 * a separate stored number and is not worked out from the lists.
 */
package com.selravik.box.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One playlist (album), a row of the database's playlist table. The content of the playlist is
 * kept as the hids of its content items and the names shown for them, index by index.
 */
public class PlaylistData implements Parcelable {
    private String hid;
    private int order;
    private int editDisable;
    private String name;
    private String createDate;
    private int contentCount;
    /**
     * Parallel to contentNames by index; for example, contentHids[2] names the item shown as
     * contentNames[2].
     */
    private ArrayList<String> contentHids = new ArrayList<>();
    private ArrayList<String> contentNames = new ArrayList<>();
    /**
     * Selection state as an int; getSelectState and setSelectState use this field too.
     */
    private int selected;

    public PlaylistData() {
    }

    /**
     * Stores the given lists themselves, so later changes by the caller show up in this playlist.
     */
    public PlaylistData(String hid, int order, int editDisable, String name, String createDate, int contentCount,
                        ArrayList<String> contentHids, ArrayList<String> contentNames, int selected) {
        this.hid = hid;
        this.order = order;
        this.editDisable = editDisable;
        this.name = name;
        this.createDate = createDate;
        this.contentCount = contentCount;
        this.contentHids = contentHids;
        this.contentNames = contentNames;
        this.selected = selected;
    }

    /** The newer form passes one more value, always 0, that no field holds. */
    public PlaylistData(String hid, int order, int editDisable, String name, String createDate, int contentCount,
                        ArrayList<String> contentHids, ArrayList<String> contentNames, int selected, int unused) {
        // Delegates and drops the last argument.
        this(hid, order, editDisable, name, createDate, contentCount, contentHids, contentNames, selected);
    }

    /**
     * Reads in the writeToParcel order; lists written as null come back null.
     */
    protected PlaylistData(Parcel in) {
        hid = in.readString();
        order = in.readInt();
        editDisable = in.readInt();
        name = in.readString();
        createDate = in.readString();
        contentCount = in.readInt();
        contentHids = in.createStringArrayList();
        contentNames = in.createStringArrayList();
        selected = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hid);
        dest.writeInt(order);
        dest.writeInt(editDisable);
        dest.writeString(name);
        dest.writeString(createDate);
        dest.writeInt(contentCount);
        dest.writeStringList(contentHids);
        dest.writeStringList(contentNames);
        dest.writeInt(selected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform to rebuild playlists and arrays of them from a Parcel.
     */
    public static final Creator<PlaylistData> CREATOR = new Creator<PlaylistData>() {
        @Override
        public PlaylistData createFromParcel(Parcel in) {
            return new PlaylistData(in);
        }

        @Override
        public PlaylistData[] newArray(int size) {
            return new PlaylistData[size];
        }
    };

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getEditDisable() {
        return editDisable;
    }

    public void setEditDisable(int editDisable) {
        this.editDisable = editDisable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public int getContentCount() {
        return contentCount;
    }

    /**
     * Callers that change the lists must set this themselves, since nothing here keeps it in step.
     */
    public void setContentCount(int contentCount) {
        this.contentCount = contentCount;
    }

    public ArrayList<String> getContentHids() {
        return contentHids;
    }

    /**
     * Replacing one list without the other breaks their index pairing.
     */
    public void setContentHids(ArrayList<String> contentHids) {
        this.contentHids = contentHids;
    }

    public ArrayList<String> getContentNames() {
        return contentNames;
    }

    public void setContentNames(ArrayList<String> contentNames) {
        this.contentNames = contentNames;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    // Newer names of the same fields, one line each.
    public String getId() { return hid; }
    /**
     * getCount returns the stored contentCount, not the size of contentHids.
     */
    public int getCount() { return contentCount; }
    /**
     * getContentKeys returns the live contentHids list.
     */
    public ArrayList<String> getContentKeys() { return contentHids; }
    public int getSelectState() { return selected; }
    public void setSelectState(int state) { this.selected = state; }
}
