/*
 * Screen positions an ad can take, from full screen to one edge.
 */
package com.albevex.sdk;

/**
 * UNKNOWN is replaced by the placement type's default when the event is built.
 */
public enum AdPlacement {
    FULL_SCREEN,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
    UNKNOWN
}
