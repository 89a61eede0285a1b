/*
 * Parcelable description of one media stream: name, container, URL, type, codec list and bitrate.
 * writeToParcel and CREATOR use the same order (name, container, url, type, codecs, bitrate), so a
 * field added to one must be added to the other at the same position. Name, URL and type have no
 * setters and are set only by the six-argument constructor.
 */
package com.selravik.box.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StreamInfo  implements Parcelable {
    private String name;
    private String container;
    private String url;
    private String type;

    public String getUrl() {
        return url;
    }

    public int getBitrate() {
        return bitrate;
    }

    private int bitrate;

    public String getContainer() {
        return container;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public String getName() {
        return name;
    }
    private ArrayList<String> codecs;

    public static final Creator<StreamInfo> CREATOR = new Creator<StreamInfo>() {
        @Override
        public StreamInfo createFromParcel(Parcel in) {
            String name = in.readString();
            String container = in.readString();
            String url = in.readString();
            String type = in.readString();
            ArrayList<String> codecs = new ArrayList<>();
            // Codecs are read into a new list using the String class loader, in the position
            // writeList used.
            in.readList(codecs, String.class.getClassLoader());
            int bitrate = in.readInt();




            return new StreamInfo(name,container,url,type,codecs,bitrate);
        }

        @Override
        public StreamInfo[] newArray(int size) {
            return new StreamInfo[size];
        }
    };

    public ArrayList<String> getCodecs() {
        return codecs;
    }


    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }


    public void setContainer(String container) {
        this.container = container;
    }

    public void setCodecs(ArrayList<String> codecs) {
        this.codecs = codecs;
    }

    /**
     * Leaves every field null or 0 until the setters run.
     */
    public StreamInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(container);
        dest.writeString(url);
        dest.writeString(type);
        dest.writeList(codecs);
        dest.writeInt(bitrate);
    }

    public StreamInfo(String name, String container, String url, String type, ArrayList<String> codecs, int bitrate) {
        this.name = name;
        this.container = container;
        this.url = url;
        this.type = type;
        this.codecs = codecs;
        this.bitrate = bitrate;
    }
}
