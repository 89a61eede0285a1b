package com.selravik.box.data;

/** One choice of the number of concurrent downloads: the number and its label. */
public class ConcurrentDownload {
    private int id;
    private String title;

    public ConcurrentDownload(int id, String title) {
        this.id = id;
        this.title = title;
    }

    // Newer names of the same fields, one line each.
    public int getValue() { return id; }
    public String getLabel() { return title; }
}
