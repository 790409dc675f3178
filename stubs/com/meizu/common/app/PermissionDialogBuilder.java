package com.meizu.common.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the device maker's permission dialog, which no registry serves: a plain dialog
 * with the message and allow / refuse buttons, each calling the listener. It has no "remember"
 * box, so checked is always false.
 */
public class PermissionDialogBuilder {

    public interface OnPermissionClickListener {
        void onPerMisssionClick(DialogInterface dialog, boolean checked, boolean granted);
    }

    private final Context context;
    private String message;
    private OnPermissionClickListener listener;

    public PermissionDialogBuilder(Context context) {
        this.context = context;
    }

    public PermissionDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public PermissionDialogBuilder setOnPermissonListener(OnPermissionClickListener listener) {
        this.listener = listener;
        return this;
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new Answer(true))
                .setNegativeButton(android.R.string.cancel, new Answer(false))
                .create();
    }

    private class Answer implements DialogInterface.OnClickListener {
        private final boolean granted;

        Answer(boolean granted) {
            this.granted = granted;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onPerMisssionClick(dialog, false, granted);
            }
        }
    }
}
