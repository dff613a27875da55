/*
 * Build constants: the package name, the build type, and a debug flag parsed from text.
 */
package app.lorveno;

public final class DialConfig {
  public static final String packageName = "app.lorveno";
  public static final String buildType = "debug";
  public static final boolean debug = Boolean.parseBoolean("true");
}
