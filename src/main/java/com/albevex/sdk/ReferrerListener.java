package com.albevex.sdk;

/**
 * Callback that receives install referrer details.
 */
public interface ReferrerListener {
    /**
     * source is one of the InstallSourceNames values.
     */
    void onReferrerDetails(ReferrerDetails referrerDetails, String source);
}
