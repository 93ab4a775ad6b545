package com.albevex.sdk;

/**
 * Callback for the outcome of a permission rationale dialog.
 */
public interface PermissionCallback {
    /**
     * requestCode tells apart which request the dialog's answer belongs to.
     */
    void onAllow(int requestCode);

    void onDeny(int requestCode);
}
