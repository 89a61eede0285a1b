/*
 * String keys whose values spell out their own field names, giving callers one agreed spelling for
 * each pattern or referer key.
 */
package com.selravik.box.videourlextractor.common;

/**
 * The fields are static but not final, so an assignment anywhere changes the value every reader
 * sees.
 */
public class ClaContentInfoPatternDefine {
    public static String kPatternForEnable = "kPatternForEnable";
    public static String kRefererForDownload = "kRefererForDownload";
    public static String kPatternForAddressPrefix = "kPatternForAddressPrefix";
    public static String kPatternForValidUrl = "kPatternForValidUrl";
    public static String kPatternForApiUrl = "kPatternForApiUrl";
    public static String kPatternForID = "kPatternForID";
    public static String kPatternForTitle = "kPatternForTitle";
    public static String kPatternForStreamURL = "kPatternForStreamURL";
    /**
     * Ten token keys follow one scheme, numbered with two digits from 01 to 10.
     */
    public static String kPatternForToken01 = "kPatternForToken01";
    public static String kPatternForToken02 = "kPatternForToken02";
    public static String kPatternForToken03 = "kPatternForToken03";
    public static String kPatternForToken04 = "kPatternForToken04";
    public static String kPatternForToken05 = "kPatternForToken05";
    public static String kPatternForToken06 = "kPatternForToken06";
    public static String kPatternForToken07 = "kPatternForToken07";
    public static String kPatternForToken08 = "kPatternForToken08";
    public static String kPatternForToken09 = "kPatternForToken09";
    public static String kPatternForToken10 = "kPatternForToken10";
    public static String kPatternForM3u8SeqURL = "kPatternForM3u8SeqURL";
    public static String kPatternForSigFunction = "kPatternForSigFunction";
}
