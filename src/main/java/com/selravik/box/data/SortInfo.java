package com.selravik.box.data;

/** One row of the sort screen: a label and its sort code (0-7, as getAllContentDatas takes it; negative for a header). */
public class SortInfo {
    private String label;
    private int sort;

    public SortInfo(String label, int sort) {
        this.label = label;
        this.sort = sort;
    }

    // Newer names of the same fields, one line each.
    public String getTitle() { return label; }
    public int getType() { return sort; }
}
