/*
 * Reads the Unity player's current activity through reflection. A missing class or field, or a
 * value that is not an Activity, is logged and gives null.
 */
package com.albevex.sdk.unity;

import android.app.Activity;
import android.util.Log;

/**
 * The SDK's link to the Unity engine. Unity's classes are read by reflection, so the SDK builds
 * without them.
 */
public final class AlbevexSDKUnityPlugin {
    public static final String TAG = "AlbevexSDK-Unity";
    public static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    private AlbevexSDKUnityPlugin() { }

    /**
     * The game's activity (UnityPlayer.currentActivity); null outside a Unity player.
     */
    public static Activity getUnityActivity() {
        try {
            // get(null) reads the field as a static; a failed cast lands in the same catch.
            return (Activity) Class.forName(UNITY_PLAYER_CLASS).getField("currentActivity").get(null);
        } catch (Exception e) {
            Log.e(TAG, "Unity activity not available: " + e);
            return null;
        }
    }
}
