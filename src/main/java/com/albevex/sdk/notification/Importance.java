package com.albevex.sdk.notification;

/// <summary>
/// Specifies the importance of a notification channel.
/// </summary>
public enum Importance {
    /// <summary>
/// May not be shown at all.
/// </summary>
    NONE(0),

    /// <summary>
/// May not be visually intrusive e.g. does not make a sound.
/// </summary>
    MIN(1),

    /// <summary>
/// May be not visually intrusive e.g. does not make a sound.
/// </summary>
    LOW(2),

    /// <summary>
/// Default level of importance.
/// </summary>
    DEFAULT(3),

    /// <summary>
/// High level of importance.
/// </summary>
    HIGH(4),

    /// <summary>
/// Increased level of importance.
/// </summary>
    MAX(5);

    /**
     * Integer form used when the level is stored or passed on; fromValue reverses it.
     */
    private final int value;

    Importance(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants; any integer outside 0..5 yields DEFAULT instead of an
     * error.
     */
    public static Importance fromValue(int value) {
        for (Importance v : values()) {
            if (v.getValue() == value) {
                return v;
            }
        }
        return Importance.DEFAULT;
    }

    public int getValue() {
        return value;
    }

}
