/*
 * AndroidX version of the platform rationale fragment, with the same argument packing through
 * PermissionRationaleArgs and the same dialog that cannot be cancelled. The dialog is built by
 * AlertDialogs.createDialog with a RationaleCallback listener. showIfAllowed stores the listener
 * and skips show once the manager reports saved state. The listener is cleared in onDetach.
 */
package com.albevex.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

public class PermissionRationaleCompatDialogFragment extends AppCompatDialogFragment {
    /**
     * Tag under which show adds the fragment; its value differs from the platform fragment's tag.
     */
    public static final String TAG = "PermissionRationaleDialogFragmentCompat";
    public RationaleCallback listener = null;

    public static PermissionRationaleCompatDialogFragment newInstance(
            @NonNull String message, @NonNull String acceptText, @NonNull String denyText,
            @NonNull String titleText, int theme, int requestCode, @NonNull String[] permissions) {

        PermissionRationaleCompatDialogFragment dialogFragment = new PermissionRationaleCompatDialogFragment();
        Bundle args = new PermissionRationaleArgs(message, acceptText, denyText, titleText, theme,
                requestCode, permissions).toBundle();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public void showIfAllowed(FragmentManager manager, @Nullable RationaleCallback listener) {
        // Stored before the check. The AndroidX manager reports saved state on every API level.
        this.listener = listener;
        // DialogFragment.show commits a transaction, and a commit after state is saved throws
        // IllegalStateException, so the call returns silently here instead.
        if (manager.isStateSaved()) {
            return;
        }

        show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        // Requires arguments set by newInstance; the Bundle constructor reads from getArguments()
        // without a null check.
        PermissionRationaleArgs args = new PermissionRationaleArgs(getArguments());
        return AlertDialogs.createDialog(getActivity(),
                args.requestCode, args.message, args.acceptText, args.denyText, args.titleText,
                args.theme, listener);
    }
}
