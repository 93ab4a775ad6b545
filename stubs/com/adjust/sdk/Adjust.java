// Stand-in for the Adjust SDK's com.adjust.sdk.Adjust (no served adjust-android version has every
// member AdjustModule calls). It sends nothing; it keeps what it is handed so a run can see it.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static volatile AdjustConfig config;
    public static volatile boolean resumed;
    public static final Map<String, String> sessionCallbackParameters = new ConcurrentHashMap<>();
    public static final List<Uri> openedUrls = new CopyOnWriteArrayList<>();
    public static final List<String> pushTokens = new CopyOnWriteArrayList<>();
    public static final List<AdjustEvent> trackedEvents = new CopyOnWriteArrayList<>();
    public static final List<AdjustAdRevenue> trackedAdRevenues = new CopyOnWriteArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null key or value here. Adjust instead
     * logs an error and ignores an invalid session callback parameter.
     */
    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        openedUrls.add(url);
    }

    public static void setPushToken(String token, Context context) {
        pushTokens.add(token);
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        trackedAdRevenues.add(adRevenue);
    }
}
