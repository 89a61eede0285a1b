package com.selravik.box.data;

/** One choice of the skip interval: its value in seconds and its label. */
public class BetweenTime {
    private int id;
    private String title;

    public BetweenTime(int id, String title) {
        this.id = id;
        this.title = title;
    }

    // Newer names of the same fields, one line each.
    public int getValue() { return id; }
    public String getLabel() { return title; }
}
