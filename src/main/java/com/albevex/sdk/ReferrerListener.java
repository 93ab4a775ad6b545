package com.albevex.sdk;

/**
 * Callback that receives install referrer details.
 */
public interface ReferrerListener {
    /**
     * The second argument is passed as a String.
     */
    void onReferrerDetails(ReferrerDetails referrerDetails, String throwable);
}
