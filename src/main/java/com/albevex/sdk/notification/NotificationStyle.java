/*
 * Maps each notification style to a fixed integer; fromValue searches the constants and falls back
 * to NONE for unknown codes, so 7 gives NONE.
 */
package com.albevex.sdk.notification;

public enum NotificationStyle {
    NONE(0),
    BIG_PICTURE_STYLE(1),
    BIG_TEXT_STYLE(2);

    private final int value;

    NotificationStyle(int value) {
        this.value = value;
    }

    public static NotificationStyle fromValue(int value) {
        for (NotificationStyle v : values()) {
            if (v.getValue() == value) {
                return v;
            }
        }
        return NotificationStyle.NONE;
    }

    public int getValue() {
        return value;
    }

}
