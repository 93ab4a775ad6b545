/*
 * Carries out the permission host operations for an androidx Fragment by placing dialog fragments
 * on its child FragmentManager, so they belong to the fragment rather than to its activity. Each
 * call reaches the fragment through getHost, so the fragment must be attached when a request or
 * rationale is shown.
 */
package com.albevex.sdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Works through the child FragmentManager of the wrapped androidx Fragment, with the AppCompat
 * dialogs.
 */
public class FragmentPermissionRequester extends PermissionImpl<Fragment> {

    public FragmentPermissionRequester(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public Context getContext() {
        // requireContext throws IllegalStateException when the fragment is not attached, rather
        // than returning null.
        return this.getHost().requireContext();
    }

    @Override
    public void requestPermissions(int requestCode,
                                   @Nullable PermissionRequestListener listener,
                                   @NonNull String... perms) {
        // The request code and permission list travel inside the new dialog fragment;
        // showIfAllowed receives the child manager and the listener.
        PermissionDialogFragmentCompat.newInstance(requestCode, perms).showIfAllowed(getHost().getChildFragmentManager(), listener);
    }

    @Override
    public boolean shouldShowRationale(@NonNull String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void showRationaleFragment(@NonNull String title,
                                      @NonNull String rationale,
                                      @NonNull String positiveButton,
                                      @NonNull String negativeButton,
                                      int theme,
                                      int requestCode,
                                      @Nullable RationaleCallback callback,
                                      @NonNull String... perms) {
        FragmentManager fm = getHost().getChildFragmentManager();

        // As with the Activity host, a shown rationale dialog is not stacked on.
        Fragment fragment = fm.findFragmentByTag(PermissionRationaleDialogFragmentCompat.TAG);
        // When a rationale is already showing, the new request is only logged, and its callback is
        // never called.
        if (!(fragment instanceof PermissionRationaleDialogFragmentCompat)) {
            // The argument order differs from this method's: rationale comes first and title
            // fourth.
            PermissionRationaleDialogFragmentCompat.newInstance(rationale, positiveButton, negativeButton,
                    title, theme, requestCode, perms).showIfAllowed(fm, callback);
        } else {
            Log.d("PermissionRequest", "Found existing fragment, not showing rationale.");
        }
    }

    @Override
    public void showRationaleDialog(@NonNull String title,
                                    @NonNull String rationale,
                                    @NonNull String positiveButton,
                                    @NonNull String negativeButton,
                                    int theme,
                                    int requestCode,
                                    @Nullable PermissionCallback callback) {
        // Builds and shows a plain dialog at once with the fragment's context, so it also needs
        // the fragment to be attached; unlike the fragment path, it makes no duplicate check.
        AlertDialogs.createDialog(this.getContext(), requestCode, rationale, positiveButton,
                negativeButton, title, theme, callback).show();
    }
}
