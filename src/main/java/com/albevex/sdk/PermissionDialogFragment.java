/*
 * Invisible, non-cancelable dialog fragment that hosts a single runtime permission request.
 * newInstance stores the code and permissions as arguments. showDialog records the listener and
 * shows the fragment unless state is already saved. onCreate issues the request on a fresh start,
 * and the result callback forwards the grant results to the listener and dismisses the fragment.
 * The listener is cleared on detach, so results arriving after that reach no one.
 */
package com.albevex.sdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PermissionDialogFragment extends DialogFragment {
    public static final String TAG = "PermissionDialogFragment";
    public PermissionRequestListener listener = null;
    public boolean stateSaved = false;
    public static PermissionDialogFragment newInstance(int requestCode, @NonNull String[] permissions) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        Bundle bundle = new PermissionArgs(requestCode, permissions).toBundle();
        fragment.setArguments(bundle);
        return fragment;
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
        this.stateSaved = true;
        super.onSaveInstanceState(outState);
    }
    public void showDialog(FragmentManager fragmentManager, @Nullable PermissionRequestListener listener) {
        // The listener is stored before the checks, so it is kept even when the dialog is not
        // shown.
        this.listener = listener;
        // Showing after state is saved would throw IllegalStateException, so the call returns
        // instead. FragmentManager.isStateSaved exists only from API 26; the stateSaved flag
        // covers this fragment's own saved state on any level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fragmentManager.isStateSaved()) {
            return;
        }
        if (this.stateSaved) {
            return;
        }
        this.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        PermissionArgs args = new PermissionArgs(this.getArguments());
        // Runtime permissions exist only from API 23. Below that no request is made, so no result
        // callback arrives. A restored fragment's request is already running.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(args.permissions, args.requestCode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Zero size and no dimming keep the dialog window invisible; only the system
                // permission prompt is seen.
                window.setLayout(0, 0);
                window.setDimAmount(0.0f);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.listener != null) {
            this.listener.onRequestPermissionsResult(grantResults);
        }
        // The state-loss variant avoids an exception when the result arrives after the host has
        // saved its state.
        this.dismissAllowingStateLoss();
    }
}
