package com.albevex.sdk.notification;

/// <summary>
/// Specifies, which notifications in a group will alert on receiving a new notification.
/// </summary>
public enum GroupAlertBehavior
{
    /// <summary>
    /// Alert on all notifications (default).
    /// </summary>
    ALL(0),

    /// <summary>
    /// Alert only on the group summary notification.
    /// </summary>
    SUMMARY(1),

    /// <summary>
    /// Alert only on the child notifications.
    /// </summary>
    CHILDREN(2);

    /**
     * Integer form of the constant; fromValue reverses it, so stored values must stay 0, 1 and 2.
     */
    private final int value;

    GroupAlertBehavior(int value) {
        this.value = value;
    }

    /**
     * Any integer other than 0, 1 or 2 falls back to ALL instead of failing, so unknown input
     * alerts on every notification.
     */
    public static GroupAlertBehavior fromValue(int value) {
        for (GroupAlertBehavior v : values()) {
            if (v.getValue() == value) {
                return v;
            }
        }
        return GroupAlertBehavior.ALL;
    }

    public int getValue() {
        return value;
    }

};
