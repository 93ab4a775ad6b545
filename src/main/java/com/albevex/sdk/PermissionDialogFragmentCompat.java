/*
 * Hosts a runtime permission request inside an invisible, non-cancelable dialog fragment and hands
 * the grant results to a listener. newInstance stores the request code and permissions in the
 * arguments, and showIfAllowed records the listener and adds the fragment. onCreate then sends the
 * request, and onRequestPermissionsResult forwards the results and dismisses the fragment.
 */
package com.albevex.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

public class PermissionDialogFragmentCompat extends AppCompatDialogFragment {

    public static final String TAG = "PermissionDialogFragmentCompat";

    @Nullable
    public PermissionRequestListener listener = null;

    public static PermissionDialogFragmentCompat newInstance(int requestCode, @NonNull String[] permissions) {
        PermissionDialogFragmentCompat fragment = new PermissionDialogFragmentCompat();
        final Bundle args = new PermissionArgs(requestCode, permissions).toBundle();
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
        // Dropping the listener on detach keeps the fragment from holding the host's callback
        // after it leaves its host.
        listener = null;
    }

    public void showIfAllowed(FragmentManager fm, @Nullable PermissionRequestListener listener) {
        this.listener = listener;
        // Showing after the host saved its state would throw IllegalStateException, so the call is
        // skipped, though the listener is still stored.
        if (fm.isStateSaved()) {
            return;
        }
        show(fm, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, a back press or an outside touch could dismiss the fragment before the
        // result arrives.
        setCancelable(false);
        PermissionArgs args = new PermissionArgs(getArguments());
        // Runtime permission requests exist only from API 23. Below that no request is sent here,
        // nor when the fragment is restored, since its request is already running.
        if(savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(args.permissions, args.requestCode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // A 0 by 0 window with no dimming leaves only the system permission prompt
                // visible.
                window.setLayout(0, 0);
                window.setDimAmount(0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Send the result to the provided listener
        if (listener != null) {
            // Only grantResults is passed, in the order of the requested permissions. It is empty
            // if the request was interrupted.
            listener.onRequestPermissionsResult(grantResults);
        }
        // The result can arrive after the host saved its state, when a plain dismiss would throw.
        dismissAllowingStateLoss();
    }
}
