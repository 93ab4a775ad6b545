/*
 * String labels passed with referrer details to name the source that supplied them; the Samsung
 * fetcher passes SOURCE_SAMSUNG.
 */
package com.albevex.sdk;

public final class InstallSourceNames {

    public static final String SOURCE_GOOGLE = "google";
    public static final String SOURCE_HUAWEI_APP_GALLERY = "huawei_app_gallery";
    public static final String SOURCE_HUAWEI_ADS = "huawei_ads";
    public static final String SOURCE_SAMSUNG = "samsung";
    public static final String SOURCE_XIAOMI = "xiaomi";
    public static final String SOURCE_VIVO = "vivo";
    public static final String SOURCE_META = "meta";
}
