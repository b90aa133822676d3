/*
 * Static helpers that show a cancelable alert with a message, an OK button and an optional Cancel
 * button. Every show overload forwards to popup, passing null for the listeners and labels it does
 * not take.
 */
package org.cydelin.myclass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class MyAlert {
    /**
     * Passing this as the cancel listener adds a Cancel button that only closes the dialog, since
     * popup adds Cancel only for a non-null listener.
     */
    public static final DialogInterface.OnClickListener CANCEL_LISTENER =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface arg0, final int arg1) {
                    // do Nothing
                }
            };

    private static void popup(final Context mContext,
                              final String message,
                              final OnClickListener listenerOk,
                              final OnClickListener listenerCancel,
                              final String okText,
                              final String CancelText) {
        // Back or a touch outside cancels the dialog without calling either listener.
        final AlertDialog alert = new AlertDialog.Builder(mContext).setCancelable(true).create();
        alert.setCanceledOnTouchOutside(true);
        if (message != null) {
            alert.setMessage(message);
        }
        // A null okText falls back to the platform OK label.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, okText != null ?
                        okText :
                        mContext.getString(android.R.string.ok),
                new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Dismissed first, even when no listener is given.
                        dialog.dismiss();
                        if (listenerOk != null) {
                            listenerOk.onClick(dialog, which);
                        }
                    }
                });
        String cancelStr = CancelText != null ? CancelText : mContext.getString(android.R.string.cancel);
        // With no cancel listener only the OK button exists, so show(context, message) gives a
        // one-button notice.
        if (listenerCancel != null) {
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, cancelStr,
                    new OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            if (listenerCancel != null) {
                                listenerCancel.onClick(dialog, which);
                            }
                        }
                    });
        }
        alert.show();
    }

    public static void show(final Context mContext, final String message) {
        MyAlert.popup(mContext, message, null, null, null, null);
    }

    public static void show(final Context mContext,
                            final String message,
                            final OnClickListener listenerOk) {
        MyAlert.popup(mContext, message, listenerOk, null, null, null);
    }

    public static void show(final Context mContext,
                            final String message,
                            final OnClickListener listenerOk,
                            final DialogInterface.OnClickListener listenerCancel) {
        MyAlert.popup(mContext, message, listenerOk, listenerCancel, null, null);
    }

    public static void show(final Context mContext,
                            final String message,
                            final OnClickListener listenerOk,
                            final DialogInterface.OnClickListener listenerCancel,
                            final String okText,
                            final String CancelText) {
        MyAlert.popup(mContext, message, listenerOk, listenerCancel, okText, CancelText);
    }
}
