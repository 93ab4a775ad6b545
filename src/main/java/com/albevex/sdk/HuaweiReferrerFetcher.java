/*
 * Looks up the install referrer that the Huawei store records for this package and reports it to a
 * ReferrerListener. fetchReferrer queues one query on a dedicated single thread, reads the first
 * row and sends up to two ReferrerDetails, both carrying the same click and install times. The
 * volatile fetching flag is shared between the calling thread and that executor thread and keeps
 * at most one lookup in flight.
 */
package com.albevex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.albevex.sdk.internal.NamedSingleThreadExecutor;
import com.albevex.sdk.internal.SdkUtils;
import com.albevex.sdk.internal.TaskExecutor;

/**
 * Reads the Huawei AppGallery referrer provider. Its row holds the Huawei Ads referrer, the click
 * and install times and, in later store versions, the AppGallery referrer; each referrer is
 * reported under its own source with the shared times.
 */
public class HuaweiReferrerFetcher {
    public static final String PROVIDER_AUTHORITY = "com.huawei.appmarket.commondata";
    public static final String PROVIDER_URI = "content://com.huawei.appmarket.commondata/item/5";

    public Context context;
    public final ReferrerListener callback;
    public final SdkLogger logger;

    public TaskExecutor executor = null;
    public volatile boolean fetching;

    public HuaweiReferrerFetcher(Context context, ReferrerListener callback, SdkLogger logger) {
        this.logger = logger;
        this.context = context;
        this.callback = callback;
        // Each fetcher has its own executor; the query and the listener callbacks both run on its
        // thread, never on the caller's.
        this.executor = new NamedSingleThreadExecutor("InstallReferrerHuawei");
        this.fetching = false;
    }

    public synchronized void fetchReferrer() {
        // Ignores calls while a lookup is in flight, so repeated calls queue at most one task.
        if (fetching) return;
        fetching = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ReferrerDetails adsDetails = null;
                ReferrerDetails galleryDetails = null;
                Cursor cursor = null;
                try {
                    // The provider is queried only when SdkUtils reports it present; otherwise
                    // cursor stays null and nothing is reported.
                    if (SdkUtils.hasContentProvider(context, PROVIDER_AUTHORITY)) {
                        // The package name is passed as the only selection argument, with a null
                        // projection, selection and sort order.
                        cursor = context.getContentResolver().query(Uri.parse(PROVIDER_URI), null, null,
                                new String[]{context.getPackageName()}, null);
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        Long clickTime = parseTime(cursor.getString(1));
                        Long installTime = parseTime(cursor.getString(2));
                        adsDetails = new ReferrerDetails(cursor.getString(0), clickTime, installTime);
                        // Column 4 is read only when the row has five or more columns; with four
                        // or fewer, only the Ads referrer is reported.
                        if (cursor.getColumnCount() > 4) {
                            galleryDetails = new ReferrerDetails(cursor.getString(4), clickTime, installTime);
                        }
                    }
                } catch (Exception e) {
                    logger.logError("read Huawei install referrer : " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (adsDetails != null) {
                    callback.onReferrerDetails(adsDetails, InstallSourceNames.SOURCE_HUAWEI_ADS);
                }
                if (galleryDetails != null) {
                    callback.onReferrerDetails(galleryDetails, InstallSourceNames.SOURCE_HUAWEI_APP_GALLERY);
                }
                // Cleared even after failure or a missing row, so a later call can retry.
                fetching = false;
            }
        });
    }

    // The provider gives times as text; text that is no number gives null.
    static Long parseTime(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
