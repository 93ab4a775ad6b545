package com.albevex.sdk.notification;

/// <summary>
/// Specifies, what content of a notification will be visible, if it was posted to the lock screen.
/// </summary>
public enum LockScreenVisibility
{
    /// <summary>
    /// Do not show the notification on the lock screen (value: -1).
    /// </summary>
    SECRET(-1),

    /// <summary>
    /// Show the notification in a redacted form (value: 0).
    /// </summary>
    PRIVATE(0),

    /// <summary>
    /// Show the full notification content (default, value: 1).
    /// </summary>
    PUBLIC(1);

    /**
     * May be negative: SECRET is stored as -1.
     */
    private final int value;

    LockScreenVisibility(int value) {
        this.value = value;
    }

    /**
     * Reverses getValue for -1, 0 and 1; any other integer falls back to PUBLIC, which shows full
     * content.
     */
    public static LockScreenVisibility fromValue(int value) {
        for (LockScreenVisibility v : values()) {
            if (v.getValue() == value) {
                return v;
            }
        }
        return LockScreenVisibility.PUBLIC;
    }

    public int getValue() {
        return value;
    }

};
