package com.pririvan.clocall;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pririvan.clocall";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "clocall";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    public static final boolean ENABLE_FEATURE = false;
}
