/*
 * Shows a permission rationale dialog through the platform DialogFragment that cannot be dismissed
 * by back press or an outside touch. newInstance packs the texts, theme, request code and
 * permissions into the fragment's arguments through PermissionRationaleArgs. onCreateDialog
 * unpacks them and passes them, with the listener that showIfAllowed stored, to
 * RationaleDialogFactory. showIfAllowed skips show once state has been saved. It checks the
 * manager on API 26 and up, and its own savedState flag on every level. The listener is dropped in
 * onDetach, so a recreated dialog gets null unless showIfAllowed runs again.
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
    public RationaleListener listener = null;
    /**
     * Set in onSaveInstanceState and never cleared in this class, so once it is true this instance
     * is never shown again through showIfAllowed.
     */
    public boolean savedState = false;

    public static PermissionRationaleDialogFragment newInstance(
            @NonNull String message, @NonNull String acceptText, @NonNull String denyText,
            @NonNull String titleText, int theme, int requestCode, @NonNull String[] permissions) {

        PermissionRationaleDialogFragment dialogFragment = new PermissionRationaleDialogFragment();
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        savedState = true;
        super.onSaveInstanceState(outState);
    }

    public void showIfAllowed(FragmentManager manager, @Nullable RationaleListener listener) {
        // Stored before the checks, so a skipped show still keeps this listener for a later
        // onCreateDialog.
        this.listener = listener;
        // FragmentManager.isStateSaved only exists from API 26, so older levels rely on savedState
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isStateSaved()) {
            return;
        }
        if (savedState) {
            return;
        }

        show(manager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        // Rebuilt from the arguments Bundle that newInstance set, so it requires an instance made
        // by newInstance; onCreateDialog also runs again when the fragment is recreated.
        PermissionRationaleArgs args = new PermissionRationaleArgs(getArguments());
        return RationaleDialogFactory.createDialog(getActivity(),
                args.requestCode, args.message, args.acceptText, args.denyText, args.titleText,
                args.theme, listener);
    }
}
