/*
 * Shows a non-cancelable rationale alert, built by AlertDialogs.createPlatformDialog from the
 * stored RationaleArguments, on the platform DialogFragment rather than AndroidX. showIfAllowed
 * stores the callback and shows the fragment unless a state save is detected. onCreateDialog then
 * passes that callback to the dialog.
 */
package com.albevex.sdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PermissionRationaleDialogFragment extends DialogFragment {

    public static final String TAG = "PermissionRationaleDialogFragment";

    // The listener needs to be cleared on detach
    @Nullable
    public RationaleCallback listener = null;
    // Set once the instance state has been saved
    public boolean stateSaved = false;

    /**
     * Packs the dialog texts, theme, request code and permissions into the arguments bundle so
     * they survive fragment recreation.
     */
    public static PermissionRationaleDialogFragment newInstance(@NonNull String message,
                                                                @NonNull String acceptText,
                                                                @NonNull String denyText,
                                                                @NonNull String titleText,
                                                                int theme,
                                                                int requestCode,
                                                                @NonNull String[] permissions) {
        PermissionRationaleDialogFragment fragment = new PermissionRationaleDialogFragment();
        final Bundle args = new RationaleArguments(message, acceptText, denyText, titleText, theme, requestCode, permissions).toBundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This class never resets the flag, so once it is set, showIfAllowed on this instance
        // shows nothing.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    public void showIfAllowed(FragmentManager fm, @Nullable RationaleCallback listener) {
        // The callback is stored before show so that onCreateDialog, which runs later, can hand it
        // to the dialog. It is kept even when showing is skipped.
        this.listener = listener;
        // The platform FragmentManager.isStateSaved exists only from API 26, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fm.isStateSaved()) {
            return;
        }
        // Below API 26, this instance's own flag is the only guard.
        if (stateSaved) {
            return;
        }
        show(fm, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        RationaleArguments args = new RationaleArguments(getArguments());
        // The listener passed here is whatever the field holds when the dialog is built, and it
        // may be null.
        return AlertDialogs.createPlatformDialog(getActivity(), args.requestCode, args.message, args.acceptText, args.denyText, args.titleText, args.theme, listener);
    }

}
