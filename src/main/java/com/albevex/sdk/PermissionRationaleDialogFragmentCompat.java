/*
 * Shows a non-cancelable rationale alert through the AndroidX fragment classes, built by
 * AlertDialogs.createDialog from RationaleArguments and given the callback stored by
 * showIfAllowed.
 */
package com.albevex.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

public class PermissionRationaleDialogFragmentCompat extends AppCompatDialogFragment {

    public static final String TAG = "PermissionRationaleDialogFragmentCompat";

    @Nullable
    public RationaleCallback listener = null;

    public static PermissionRationaleDialogFragmentCompat newInstance(@NonNull String message,
                                                                      @NonNull String acceptText,
                                                                      @NonNull String denyText,
                                                                      @NonNull String titleText,
                                                                      int theme,
                                                                      int requestCode,
                                                                      @NonNull String[] permissions) {
        PermissionRationaleDialogFragmentCompat fragment = new PermissionRationaleDialogFragmentCompat();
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
        // Clearing on detach keeps the detached fragment from holding the host's callback.
        listener = null;
    }

    public void showIfAllowed(FragmentManager fm, @Nullable RationaleCallback listener) {
        // It is assigned before the check, so the callback is kept even when nothing is shown.
        this.listener = listener;
        // The AndroidX FragmentManager offers isStateSaved at every API level, so no version check
        // or own flag is needed. Showing after a state save would throw IllegalStateException.
        if (fm.isStateSaved()) {
            return;
        }
        show(fm, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches then do not dismiss the rationale.
        setCancelable(false);
        RationaleArguments args = new RationaleArguments(getArguments());
        // The callback is read when the dialog is created, so it is null if showIfAllowed was
        // given null.
        return AlertDialogs.createDialog(getActivity(), args.requestCode, args.message, args.acceptText, args.denyText, args.titleText, args.theme, listener);
    }
}
