/*
 * Binds the permission-request operations to an Activity host, which every method reaches through
 * getHost(). Permission requests and the fragment-based rationale both go through the host's
 * platform FragmentManager. showRationaleDialog instead builds a plain dialog from the host
 * context. The rationale fragment is looked up by tag first, so repeated calls while one is on
 * screen do not stack a second copy.
 */
package com.albevex.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

public class ActivityPermissionRequester extends PermissionImpl<Activity> {

    public ActivityPermissionRequester(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public Context getContext() {
        // The Activity host is itself a Context, so it is returned directly, and
        // showRationaleDialog builds its dialog from it.
        return this.getHost();
    }

    @Override
    public void requestPermissions(int requestCode,
                                   @Nullable PermissionRequestListener listener,
                                   @NonNull String... perms) {
        // A new dialog fragment is created on each call, and the listener is handed to showDialog
        // rather than kept here.
        PermissionDialogFragment.newInstance(requestCode, perms).showDialog(getHost().getFragmentManager(), listener);
    }

    @Override
    public boolean shouldShowRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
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
        FragmentManager fm = getHost().getFragmentManager();

        // With no manager nothing can be shown, so the call returns silently and the callback is
        // never invoked.
        if (fm == null) {
            return;
        }

        // Duplicate detection depends on this exact tag string, and an object found under it that
        // is not a rationale fragment counts as absent.
        Object fragment = fm.findFragmentByTag("PermissionRationaleDialogFragment");

        // If the fragment hasn't been added, or it has been removed, then show the rationale
        if (!(fragment instanceof PermissionRationaleDialogFragment)) {
            PermissionRationaleDialogFragment.newInstance(rationale, positiveButton, negativeButton,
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
        // Unlike showRationaleFragment, this path makes no duplicate check, so each call shows a
        // new dialog.
        Dialog dialog = AlertDialogs.createPlatformDialog(this.getContext(), requestCode, rationale, positiveButton,
                negativeButton, title, theme, callback);

        dialog.show();
    }
}
