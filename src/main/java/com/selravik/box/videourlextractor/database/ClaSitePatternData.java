package com.selravik.box.videourlextractor.database;

import java.util.HashMap;
import java.util.Map;

/** The extraction rule of one site: its domain and the pattern map (key -> pattern or flag) its extractor reads. */
public class ClaSitePatternData {
    private String domain;
    private Map<String, String> patternMap;
    private int state;

    public ClaSitePatternData(String domain, Map<String, String> patternMap, int state) {
        this.domain = domain;
        this.state = state;
        setPatternMap(patternMap);
    }

    public Map<String, String> getPatternMap() {
        return patternMap;
    }

    public void setPatternMap(Map<String, String> patternMap) {
        this.patternMap = patternMap == null ? new HashMap<>() : patternMap;
    }

    // Other names of the same setter, one line each.
    public void setPatternDetail(Map<String, String> patternMap) { setPatternMap(patternMap); }
    public void setOptions(Map<String, String> patternMap) { setPatternMap(patternMap); }
    public void setPatterns(Map<String, String> patternMap) { setPatternMap(patternMap); }
}
