/*
 * Callers get an instance through forActivity or forFragment and then use only the abstract
 * operations, which each subclass carries out with its own host's APIs. The host is fixed at
 * construction and never replaced. showRationale is the one concrete operation; it forwards to
 * showRationaleFragment with its arguments reordered.
 */
package com.albevex.sdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Runs a PermissionRequest against its host: an Activity (ActivityPermissionRequester) or an
 * androidx Fragment (FragmentPermissionRequester).
 */
public abstract class PermissionImpl<T> {

    public final T host;

    public PermissionImpl(@NonNull T host) {
        this.host = host;
    }

    public static PermissionImpl<Activity> forActivity(@NonNull Activity activity) {
        return new ActivityPermissionRequester(activity);
    }

    public static PermissionImpl<Fragment> forFragment(@NonNull Fragment fragment) {
        return new FragmentPermissionRequester(fragment);
    }

    /**
     * The wrapped host, whichever its type.
     */
    public T getHost() {
        return this.host;
    }

    public abstract Context getContext();

    public abstract void requestPermissions(int requestCode,
                                            @Nullable PermissionRequestListener listener,
                                            @NonNull String... perms);

    /**
     * Subclasses answer from the host's own rationale check, as the Fragment version does with
     * shouldShowRequestPermissionRationale.
     */
    public abstract boolean shouldShowRationale(@NonNull String permission);

    public abstract void showRationaleFragment(@NonNull String title,
                                               @NonNull String rationale,
                                               @NonNull String positiveButton,
                                               @NonNull String negativeButton,
                                               int theme,
                                               int requestCode,
                                               @Nullable RationaleCallback callback,
                                               @NonNull String... perms);

    /**
     * Unlike showRationaleFragment, takes no permission list and reports to a PermissionCallback
     * rather than a RationaleCallback.
     */
    public abstract void showRationaleDialog(@NonNull String title,
                                             @NonNull String rationale,
                                             @NonNull String positiveButton,
                                             @NonNull String negativeButton,
                                             int theme,
                                             int requestCode,
                                             @Nullable PermissionCallback callback);

    /**
     * Shows the rationale as a dialog fragment of the host; the callback hears which button was
     * pressed.
     */
    public void showRationale(String rationaleText, String acceptText, String denyText, String titleText,
                              int theme, int requestCode, RationaleCallback callback, String... perms) {
        // Reorders the arguments: rationaleText, acceptText, denyText and titleText arrive in that
        // order, but showRationaleFragment takes the title first, then the rationale, positive and
        // negative text.
        showRationaleFragment(titleText, rationaleText, acceptText, denyText, theme, requestCode, callback, perms);
    }
}
