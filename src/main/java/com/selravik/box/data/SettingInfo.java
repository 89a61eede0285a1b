package com.selravik.box.data;

/**
 * One row of a settings list. state 0 is a disabled row or a section header; isChild non-zero shows
 * the content as a value label; isSwitch is 0 for no switch, 1 for off and 2 for on.
 */
public class SettingInfo {
    private int id;
    private String title;
    private int state;
    private String content;
    private int isChild;
    private int isSwitch;
    private int showBadge;
    private int detailLabelColor;
    private String url;

    public SettingInfo(int id, String title, int state, String content, int isChild, int isSwitch) {
        this.id = id;
        this.title = title;
        this.state = state;
        this.content = content;
        this.isChild = isChild;
        this.isSwitch = isSwitch;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // Newer names of the same fields, one line each.
    public int getEnableState() { return state; }
    public String getValue() { return content; }
    public int getContentType() { return isChild; }
    public int getSwitchState() { return isSwitch; }
    public void setSwitchState(int state) { this.isSwitch = state; }
    public int getBadge() { return showBadge; }
    public void setCellType(int type) { this.showBadge = type; }
    public int getTextColor() { return detailLabelColor; }
    public void setDetailColor(int color) { this.detailLabelColor = color; }
}
