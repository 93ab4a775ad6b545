// Stand-in for Unity's com.unity3d.player.UnityPlayer (from the Unity engine's classes.jar, which
// can't be had here). The SDK only reads the game's current activity, which the engine sets and a
// test sets in its place.
package com.unity3d.player;

import android.app.Activity;

/**
 * Nothing here assigns this field, so it stays null.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
