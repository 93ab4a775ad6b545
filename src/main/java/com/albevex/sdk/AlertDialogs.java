/*
 * Builds non-cancelable alert dialogs, in AndroidX and framework flavors, whose button presses are
 * routed to a caller's callback together with a fixed request code. Each create method picks a
 * themed builder when themeResId is positive and attaches one shared listener to both buttons.
 * That listener tells the buttons apart by the which argument. The rationale variants always add
 * both buttons, while the permission variants add a button or the title only when its text is not
 * blank.
 */
package com.albevex.sdk;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.albevex.sdk.internal.SdkUtils;

public final class AlertDialogs {
    /**
     * The listener captures requestCode and callback. BUTTON_NEGATIVE calls onNegative,
     * BUTTON_POSITIVE calls onPositive, and any other which value, such as a neutral button, does
     * nothing. A null callback turns every press into a no-op.
     */
    public static DialogInterface.OnClickListener createClickListener(final int requestCode, final RationaleCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (callback != null) {
                        callback.onNegative(requestCode);
                    }
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (callback != null) {
                        callback.onPositive(requestCode);
                    }
                }
            }
        };
    }

    public static AlertDialog createDialog(Context context, int requestCode, String message, String positiveButton, String negativeButton, String title, int themeResId, RationaleCallback onClickCallback) {
        AlertDialog.Builder builder;
        // A themeResId of 0 or below falls back to the builder constructor without a theme, so the
        // context's own dialog theme applies.
        if (themeResId > 0) {
            builder = new AlertDialog.Builder(context, themeResId);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        DialogInterface.OnClickListener onClickListener = createClickListener(requestCode, onClickCallback);
        // With setCancelable(false), back presses and outside touches cannot dismiss the dialog,
        // so the user's choice reaches the callback only through the two buttons.
        builder = builder.setCancelable(false)
                .setPositiveButton(positiveButton, onClickListener)
                .setNegativeButton(negativeButton, onClickListener)
                .setMessage(message);
        // A blank title is skipped, so the dialog shows only its message and buttons.
        if (!SdkUtils.isBlank(title)) {
            builder = builder.setTitle(title);
        }

        return builder.create();
    }

    /**
     * Mirrors the AndroidX createDialog step for step, but builds with
     * android.app.AlertDialog.Builder.
     */
    public static android.app.AlertDialog createPlatformDialog(Context context, int requestCode, String message, String positiveButton, String negativeButton, String title, int themeResId, RationaleCallback onClickCallback) {
        android.app.AlertDialog.Builder builder;
        if (themeResId > 0) {
            builder = new android.app.AlertDialog.Builder(context, themeResId);
        } else {
            builder = new android.app.AlertDialog.Builder(context);
        }

        DialogInterface.OnClickListener onClickListener = createClickListener(requestCode, onClickCallback);
        builder = builder.setCancelable(false)
                .setPositiveButton(positiveButton, onClickListener)
                .setNegativeButton(negativeButton, onClickListener)
                .setMessage(message);
        if (!SdkUtils.isBlank(title)) {
            builder = builder.setTitle(title);
        }

        return builder.create();
    }

    /**
     * Permission counterpart of the rationale listener: negative maps to onDeny and positive to
     * onAllow, both with the captured request code.
     */
    public static DialogInterface.OnClickListener createClickListener(final int requestCode, final PermissionCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (callback != null) {
                        callback.onDeny(requestCode);
                    }
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (callback != null) {
                        callback.onAllow(requestCode);
                    }
                }
            }
        };
    }

    /**
     * Unlike the rationale version, each button is added only when its label is not blank. For
     * example, a blank negativeButton yields a dialog with only the positive button.
     */
    public static AlertDialog createDialog(Context context, int requestCode, String message, String positiveButton, String negativeButton, String title, int themeResId, PermissionCallback onClickCallback) {
        AlertDialog.Builder builder;
        if (themeResId > 0) {
            builder = new AlertDialog.Builder(context, themeResId);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        DialogInterface.OnClickListener onClickListener = createClickListener(requestCode, onClickCallback);
        builder = builder.setCancelable(false)
                .setMessage(message);

        // If both labels are blank, the dialog has no buttons and, being non-cancelable, closes
        // only when code calls dismiss on it.
        if (!SdkUtils.isBlank(positiveButton)) {
            builder = builder.setPositiveButton(positiveButton, onClickListener);
        }

        if (!SdkUtils.isBlank(negativeButton)) {
            builder = builder.setNegativeButton(negativeButton, onClickListener);
        }

        if (!SdkUtils.isBlank(title)) {
            builder = builder.setTitle(title);
        }

        return builder.create();
    }

    /**
     * Framework counterpart of the permission createDialog, with the same blank-label rules for
     * buttons and title.
     */
    public static android.app.AlertDialog createPlatformDialog(Context context, int requestCode, String message, String positiveButton, String negativeButton, String title, int themeResId, PermissionCallback onClickCallback) {
        android.app.AlertDialog.Builder builder;
        if (themeResId > 0) {
            builder = new android.app.AlertDialog.Builder(context, themeResId);
        } else {
            builder = new android.app.AlertDialog.Builder(context);
        }

        DialogInterface.OnClickListener onClickListener = createClickListener(requestCode, onClickCallback);
        builder = builder.setCancelable(false)
                .setMessage(message);

        if (!SdkUtils.isBlank(positiveButton)) {
            builder = builder.setPositiveButton(positiveButton, onClickListener);
        }

        if (!SdkUtils.isBlank(negativeButton)) {
            builder = builder.setNegativeButton(negativeButton, onClickListener);
        }

        if (!SdkUtils.isBlank(title)) {
            builder = builder.setTitle(title);
        }

        return builder.create();
    }
}
