package com.selravik.box.data;

import android.net.Uri;

import org.videolan.libvlc.Media;

/**
 * A media file as the player list and the importer see it: its uri, length (ms), video size and,
 * for playlist entries, the content item it stands for.
 */
public class MediaWrapper {
    private Uri uri;
    private String title;
    private String hid;
    private String netPath;
    private String localPath;
    private long length;
    private int width;
    private int height;

    public MediaWrapper(Uri uri) {
        this.uri = uri;
    }

    /** Reads length and video size from a (parsed) media. */
    public MediaWrapper(Media media) {
        this.uri = media.getUri();
        this.length = media.getDuration();
        for (int i = 0; i < media.getTrackCount(); i++) {
            Media.Track track = media.getTrack(i);
            if (track instanceof Media.VideoTrack) {
                this.width = ((Media.VideoTrack) track).width;
                this.height = ((Media.VideoTrack) track).height;
                break;
            }
        }
    }

    public MediaWrapper(Media media, String title, String hid, String netPath, long length, String localPath) {
        this(media);
        this.title = title;
        this.hid = hid;
        this.netPath = netPath;
        this.length = length;
        this.localPath = localPath;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHid() {
        return hid;
    }

    public long getLength() {
        return length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
