/*
 * Plain holder of one install referrer, which the store fetchers fill and pass to
 * ReferrerListener.onReferrerDetails. The constructor sets three fields and callers assign the
 * rest directly.
 */
package com.albevex.sdk;

import androidx.annotation.Nullable;

/**
 * One install referrer as a store reports it. Fields a store doesn't offer stay null; times are in
 * the store's own unit.
 */
public class ReferrerDetails {
    public String installReferrer;
    /**
     * Boxed, so an absent value can stay null rather than read as 0.
     */
    public Long clickTime;
    public Long installTime;
    /**
     * The server times are set only after construction, as the Xiaomi fetcher does.
     */
    public Long serverClickTime;
    public Long serverInstallTime;
    public String installVersion;
    // Google Play only.
    public Boolean googlePlayInstant;
    // Meta only: true for a click-through, false for a view-through.
    public Boolean isClick;

    public ReferrerDetails(@Nullable String installReferrer, @Nullable Long clickTime, @Nullable Long installTime) {
        this.installReferrer = installReferrer;
        this.clickTime = clickTime;
        this.installTime = installTime;
    }
}
