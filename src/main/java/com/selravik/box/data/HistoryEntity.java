package com.selravik.box.data;

/**
 * One row of the database's history table: a visited page (history) or a bookmark.
 * The suggestion list also uses it for its section markers, whose hid is "-1", "-2" or "-3".
 */
public class HistoryEntity {
    private String hid;
    private String url;
    private String title;
    private String faviconPath;

    public HistoryEntity() {
    }

    public HistoryEntity(String hid) {
        this.hid = hid;
    }

    /** A search suggestion row; its type value (2) is not kept. */
    public HistoryEntity(String hid, String faviconPath, String url, int type, String title) {
        this.hid = hid;
        this.faviconPath = faviconPath;
        this.url = url;
        this.title = title;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Newer names of the same fields, one line each.
    public String getId() { return hid; }
    public String getType() { return hid; }
    public String getIcon() { return faviconPath; }
    public String getIconPath() { return faviconPath; }
}
