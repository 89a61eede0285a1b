/*
 * Carries a video's title, page URL, quality, available streams, referer and request headers as a
 * Parcelable. writeToParcel and CREATOR must keep the same field order: title, url, quality,
 * streams, referer, headers. A field added to one must be added to the other at the same position.
 * The URL has no setter and is set only through the private constructor.
 */
package com.selravik.box.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

public class DownloadVideoCommonInfo implements Parcelable {

    private ArrayList<Header> headers;
    private ArrayList<StreamInfo> streams;

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public ArrayList<StreamInfo> getStreams() {
        return streams;
    }

    public String getReferer() {
        return referer;
    }

    private String referer;

    private String url;
    private int quality;
    private String title;




    /**
     * Rebuilds an instance in the order writeToParcel uses. The streams and headers are read into
     * new lists using their classes' loaders.
     */
    public static final Creator<DownloadVideoCommonInfo> CREATOR = new Creator<DownloadVideoCommonInfo>() {
        @Override
        public DownloadVideoCommonInfo createFromParcel(Parcel in) {
            String title = in.readString();
            String url = in.readString();
            int quality = in.readInt();

            ArrayList<StreamInfo> streams = new ArrayList<>();
            in.readList(streams, StreamInfo.class.getClassLoader());
            String referer = in.readString();
            ArrayList<Header> headers = new ArrayList<>();
            in.readList(headers, Header.class.getClassLoader());
            return new DownloadVideoCommonInfo(title,url,quality,streams,referer,headers);

        }

        @Override
        public DownloadVideoCommonInfo[] newArray(int size) {
            return new DownloadVideoCommonInfo[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public int getQuality() {
        return quality;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    public void setStreams(ArrayList<StreamInfo> streams) {
        this.streams = streams;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(quality);
        // writeList writes each element through Parcel.writeValue, so StreamInfo entries go
        // through their own writeToParcel.
        dest.writeList(streams);
        dest.writeString(referer);
        dest.writeList(headers);

    }

    public DownloadVideoCommonInfo() {
    }


    /**
     * Only CREATOR calls this constructor, which is the one place url is assigned.
     */
    private DownloadVideoCommonInfo(String title,
                                    String url,
                                    int quality,
                                    ArrayList<StreamInfo> streams,
                                    String referer,ArrayList<Header> headers

                                    ) {
        this.title = title;
        this.url = url;
        this.quality = quality;
        this.streams = streams;
        this.referer = referer;
        this.headers = headers;
    }
}
