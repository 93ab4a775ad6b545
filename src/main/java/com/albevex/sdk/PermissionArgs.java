/*
 * Carries a request code and permission names, and converts them to and from a Bundle under two
 * fixed keys so they can be stored as fragment arguments.
 */
package com.albevex.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class PermissionArgs {
    public int requestCode;

    public String[] permissions;
    public static final String KEY_REQUEST_CODE = "requestCode";

    public static final String KEY_PERMISSIONS = "permissions";
    public PermissionArgs(int requestCode, @NonNull String[] permissions) {
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    /**
     * If a key is absent, Bundle.getInt yields 0 and getStringArray yields null, so a bundle not
     * made by toBundle produces those values.
     */
    public PermissionArgs(Bundle bundle) {
        this.requestCode = bundle.getInt(KEY_REQUEST_CODE);
        this.permissions = bundle.getStringArray(KEY_PERMISSIONS);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_REQUEST_CODE, this.requestCode);
        bundle.putStringArray(KEY_PERMISSIONS, this.permissions);
        return bundle;
    }
}
