/*
 * Holds the rationale dialog settings and converts them to and from a Bundle, so a fragment can
 * keep them as arguments and rebuild them when its dialog is created. toBundle and the Bundle
 * constructor use the same seven KEY_ constants. A key changed on only one side would read back as
 * null or 0.
 */
package com.albevex.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class PermissionRationaleArgs {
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

    public PermissionRationaleArgs(
            @NonNull String message, @NonNull String acceptText, @NonNull String denyText,
            @NonNull String titleText, int theme, int requestCode, @NonNull String[] permissions) {
        this.message = message;
        this.acceptText = acceptText;
        this.denyText = denyText;
        this.titleText = titleText;
        this.theme = theme;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    /**
     * The bundle must be non-null. Missing keys take the Bundle defaults: null for the strings and
     * the array, and 0 for theme and requestCode.
     */
    public PermissionRationaleArgs(Bundle bundle) {
        this.message = bundle.getString(KEY_MESSAGE);
        this.acceptText = bundle.getString(KEY_ACCEPT_TEXT);
        this.denyText = bundle.getString(KEY_DENY_TEXT);
        this.titleText = bundle.getString(KEY_TITLE_TEXT);
        this.theme = bundle.getInt(KEY_THEME);
        this.requestCode = bundle.getInt(KEY_REQUEST_CODE);
        this.permissions = bundle.getStringArray(KEY_PERMISSIONS);
    }

    /**
     * Returns a new Bundle on each call; the permissions array is put as the same reference.
     */
    public Bundle toBundle() {
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_ACCEPT_TEXT, acceptText);
        args.putString(KEY_DENY_TEXT, denyText);
        args.putString(KEY_TITLE_TEXT, titleText);
        args.putInt(KEY_THEME, theme);
        args.putInt(KEY_REQUEST_CODE, requestCode);
        args.putStringArray(KEY_PERMISSIONS, permissions);
        return args;
    }
}
