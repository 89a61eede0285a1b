package com.selravik.box;

/**
 * 빌드 환경 및 버전 정보
 */
public final class BuildConfig
{
    public static final String APPLICATION_ID = "com.selravik.box";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 102;
    public static final String VERSION_NAME = "2.4.5";
}
