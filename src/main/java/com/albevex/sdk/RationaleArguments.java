/*
 * Carries the rationale dialog's message, button and title texts, theme, request code and
 * permissions, and converts them to and from a Bundle under fixed keys. Fragments store toBundle's
 * output as their arguments and later rebuild an instance from getArguments, so both directions
 * must use the same keys.
 */
package com.albevex.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class RationaleArguments {
    public static final String KEY_ACCEPT_TEXT = "acceptText";
    public static final String KEY_DENY_TEXT = "denyText";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TITLE_TEXT = "titleText";
    public static final String KEY_THEME = "theme";
    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_PERMISSIONS = "permissions";

    public String message;
    public String acceptText;
    public String denyText;
    public String titleText;
    public int theme;
    public int requestCode;
    public String[] permissions;

    /**
     * Stores the references as given, so the permissions array is not copied.
     */
    public RationaleArguments(@NonNull String message, @NonNull String acceptText, @NonNull String denyText, @NonNull String titleText, int theme, int requestCode, @NonNull String[] permissions) {
        this.message = message;
        this.acceptText = acceptText;
        this.denyText = denyText;
        this.titleText = titleText;
        this.theme = theme;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    /**
     * args must not be null. A missing key yields null for the strings and the array, and 0 for
     * theme and requestCode; a bundle without a theme entry, for example, gives theme 0.
     */
    public RationaleArguments(Bundle args) {
        this.message = args.getString(KEY_MESSAGE);
        this.acceptText = args.getString(KEY_ACCEPT_TEXT);
        this.denyText = args.getString(KEY_DENY_TEXT);
        this.titleText = args.getString(KEY_TITLE_TEXT);
        this.theme = args.getInt(KEY_THEME);
        this.requestCode = args.getInt(KEY_REQUEST_CODE);
        this.permissions = args.getStringArray(KEY_PERMISSIONS);
    }

    /**
     * Returns a new Bundle on each call, and passing it to the Bundle constructor restores every
     * field.
     */
    public Bundle toBundle() {
        final Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, this.message);
        args.putString(KEY_ACCEPT_TEXT, this.acceptText);
        args.putString(KEY_DENY_TEXT, this.denyText);
        args.putString(KEY_TITLE_TEXT, this.titleText);
        args.putInt(KEY_THEME, this.theme);
        args.putInt(KEY_REQUEST_CODE, this.requestCode);
        args.putStringArray(KEY_PERMISSIONS, this.permissions);
        return args;
    }
}
