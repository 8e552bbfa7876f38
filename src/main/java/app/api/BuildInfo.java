/*
 * Fixed compile-time values describing a non-debug release build, which the compiler inlines into
 * callers.
 */
package app.api;

/**
 * Build configuration info.
 */
public final class BuildInfo {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.zentetra.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.1.8";
}
