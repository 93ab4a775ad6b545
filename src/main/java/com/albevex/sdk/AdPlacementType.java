/*
 * Kinds of ad unit, such as the rewarded video passed with an impression.
 */
package com.albevex.sdk;

public enum AdPlacementType {
    INTERSTITIAL,
    REWARDED_VIDEO,
    BANNER,
    OTHERS
}
