package build.info;

/**
 * The BuildConfig class.
 */
public final class BuildConfig {

    /**
     * Whether it's debug mode.
     */
    public static final boolean DEBUG = false;

    /**
     * The library package name.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.huawei.secure.android.common.base";

    /**
     * The build type.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The flavor type.
     */
    public static final String FLAVOR = "";

    /**
     * The build version code.
     */
    public static final int VERSION_CODE = 10105302;

    public static final String FLAVOR_TYPE = "";
}
