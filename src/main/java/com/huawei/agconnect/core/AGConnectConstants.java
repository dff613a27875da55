/*
 * Holds fixed build metadata for the core package: its package name, build type, flavor, version
 * name, version code and debug flag.
 */
package com.huawei.agconnect.core;

public final class AGConnectConstants {

    public static final String PACKAGE_NAME = "com.huawei.agconnect.core";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    public static final String VERSION_NAME = "1.4.0.300";

    public static final int VERSION_CODE = -1;

    public static final boolean DEBUG = false;
}
