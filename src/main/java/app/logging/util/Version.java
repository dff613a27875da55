/*
 * Exposes a fixed version string constant through a static getter.
 */
package app.logging.util;

/**
 * 此类为版本信息
 *
 */
public class Version {
    /**
     * 版本号
     */
    private static final String VERSION = "1.1.3.308";

    public static String getVersion() {
        return VERSION;
    }

}
