/*
 * Level-filtered wrapper over android.util.Log. Each call checks isEnabled before formatting, so a
 * disabled message costs only that check. Formatting uses String.format with Locale.US, so the
 * output does not vary with the device locale.
 */
package com.albevex.sdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Writes to android.util.Log under a tag. Messages above the level are neither formatted nor
 * written; NONE is silent.
 */
public class SdkLogger {
    public static final String DEFAULT_TAG = "AlbevexSDK";

    public final LogLevel level;
    public final String tag;

    public SdkLogger(@NonNull LogLevel level, @NonNull String tag) {
        this.level = level;
        this.tag = tag;
    }

    /**
     * A null level gives a silent logger, so callers can pass an unset configuration value
     * straight in.
     */
    public static SdkLogger forLevel(@Nullable LogLevel level) {
        return new SdkLogger(level == null ? LogLevel.NONE : level, DEFAULT_TAG);
    }

    /**
     * Returns a new logger with the same level, because both fields are final.
     */
    public SdkLogger withTag(@NonNull String tag) {
        return new SdkLogger(level, tag);
    }

    /**
     * A message passes when its level comes no later in LogLevel's declaration order than the
     * logger's own level, so that level and every earlier one are written.
     */
    public boolean isEnabled(@NonNull LogLevel messageLevel) {
        return level != LogLevel.NONE && messageLevel.ordinal() <= level.ordinal();
    }

    public void debug(String format, Object... args) {
        if (isEnabled(LogLevel.DEBUG)) {
            Log.d(tag, format(format, args));
        }
    }

    public void info(String format, Object... args) {
        if (isEnabled(LogLevel.INFO)) {
            Log.i(tag, format(format, args));
        }
    }

    public void warn(String format, Object... args) {
        if (isEnabled(LogLevel.WARN)) {
            Log.w(tag, format(format, args));
        }
    }

    public void error(@Nullable Throwable error, String format, Object... args) {
        if (isEnabled(LogLevel.ERROR)) {
            Log.e(tag, format(format, args), error);
        }
    }

    /**
     * Writes the message exactly as given, with no formatting and no throwable.
     */
    public void logError(String message) {
        if (isEnabled(LogLevel.ERROR)) {
            Log.e(tag, message);
        }
    }

    /**
     * Without arguments the text is returned unformatted, so a literal percent sign in a plain
     * message does not make String.format throw.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(Locale.US, format, args);
    }
}
