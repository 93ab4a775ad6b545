/*
 * Exposes build metadata of the Appodeal ads module as public constants.
 */
package com.albevex.sdk.ads.appodeal;

/**
 * Build constants of the Appodeal ads module.
 */
public final class AppBuildInfo {
    /**
     * These constant values are inlined into classes that use them, so changing one needs those
     * classes recompiled.
     */
    public static final String packageName = "com.albevex.sdk.ads.appodeal";
    public static final String buildType = "release";
    public static final long versionCode = 17;
    public static final String versionName = "0.0.16";
    public static final boolean isDebug = false;

}
