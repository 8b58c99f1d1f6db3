/*
 * Main-thread task that shows a tip message, either as a titled AlertDialog whose Confirm and
 * Cancel buttons both just dismiss it when the context is an Activity, or otherwise as a long
 * Toast.
 */
package com.pelrovo.agent.android.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

final class TipDisplayRunnable implements Runnable {

    final Context context;
    final String message;

    TipDisplayRunnable(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void run() {

        // A dialog needs an Activity window, so other contexts such as an Application fall back to
        // a Toast.
        if (context instanceof Activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setMessage(this.message);
            builder.setTitle("Examplesoft Tip Info");
            builder.setPositiveButton("Confirm", new ConfirmClickListener(this));
            builder.setNegativeButton("Cancel", new CancelClickListener(this));
            builder.create().show();
        } else {
            Toast.makeText(this.context, this.message, Toast.LENGTH_LONG).show();
        }



    }

}
