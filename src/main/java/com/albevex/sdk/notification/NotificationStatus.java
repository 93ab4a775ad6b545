/*
 * Pairs each notification status with an integer code, and fromValue turns a code back into its
 * status by scanning the constants in declaration order.
 */
package com.albevex.sdk.notification;

public enum NotificationStatus {
    UNAVAILABLE(-1),
    UNKNOWN(0),
    SCHEDULED(1),
    DELIVERED(2);

    /**
     * Always one less than ordinal(): SCHEDULED has ordinal 2 but value 1.
     */
    private final int value;

    NotificationStatus(int value) {
        this.value = value;
    }

    /**
     * Any integer other than -1, 0, 1 or 2 maps to UNKNOWN, not UNAVAILABLE.
     */
    public static NotificationStatus fromValue(int value) {
        for (NotificationStatus v : values()) {
            if (v.getValue() == value) {
                return v;
            }
        }
        return NotificationStatus.UNKNOWN;
    }

    public int getValue() {
        return value;
    }

};
