package com.selravik.box.data;

import org.videolan.libvlc.Media;

/**
 * A media file as the player list and the importer see it: its length (ms) and video size.
 */
public class MediaWrapper {
    private long length;
    private int width;
    private int height;

    /** Reads length and video size from a (parsed) media. */
    public MediaWrapper(Media media) {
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
