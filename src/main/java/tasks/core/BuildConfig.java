package tasks.core;

/**
 * 构建配置常量。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.huawei.hmf.tasks";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final String VERSION_NAME = "";
    public static final int VERSION_CODE = 1;
}
