/*
 * Connects to the Play Store install referrer service once per fetch and reports the result under
 * the Google source. fetchReferrer builds a client and starts an asynchronous connection; the
 * setup callback reads the referrer, closes the connection and then invokes the ReferrerListener.
 * The volatile fetching flag blocks new fetches until the setup callback or a disconnect clears
 * it.
 */
package com.albevex.sdk;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * Reads the Google Play install referrer through the Play Install Referrer library.
 */
public class PlayReferrerFetcher {
    public Context context;
    public final ReferrerListener callback;
    public final SdkLogger logger;

    public volatile boolean fetching;

    public PlayReferrerFetcher(Context context, ReferrerListener callback, SdkLogger logger) {
        this.logger = logger;
        this.context = context;
        this.callback = callback;
        this.fetching = false;
    }

    public synchronized void fetchReferrer() {
        // Ignores calls while a connection is open; the flag clears when it ends, so a later call
        // can retry.
        if (fetching) return;
        fetching = true;
        final InstallReferrerClient client;
        try {
            // If building the client throws, the flag is cleared before returning, so a later call
            // can try again.
            client = InstallReferrerClient.newBuilder(context).build();
        } catch (Exception e) {
            logger.logError("Play install referrer client: " + e.getMessage());
            fetching = false;
            return;
        }
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                ReferrerDetails referrerDetails = null;
                // Any other code, such as SERVICE_UNAVAILABLE or FEATURE_NOT_SUPPORTED, is logged
                // and nothing is reported.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        com.android.installreferrer.api.ReferrerDetails r = client.getInstallReferrer();
                        referrerDetails = new ReferrerDetails(r.getInstallReferrer(),
                                r.getReferrerClickTimestampSeconds(), r.getInstallBeginTimestampSeconds());
                        referrerDetails.serverClickTime = r.getReferrerClickTimestampServerSeconds();
                        referrerDetails.serverInstallTime = r.getInstallBeginTimestampServerSeconds();
                        referrerDetails.installVersion = r.getInstallVersion();
                        referrerDetails.googlePlayInstant = r.getGooglePlayInstantParam();
                    } catch (Exception e) {
                        logger.logError("Play install referrer: " + e.getMessage());
                    }
                } else {
                    logger.logError("Play install referrer unavailable, response " + responseCode);
                }
                // The connection is closed whatever the response, and before the listener runs.
                client.endConnection();
                if (referrerDetails != null) {
                    callback.onReferrerDetails(referrerDetails, InstallSourceNames.SOURCE_GOOGLE);
                }
                fetching = false;
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Clears the flag without reporting anything, so after a dropped connection the
                // next fetchReferrer call starts over.
                fetching = false;
            }
        });
    }
}
