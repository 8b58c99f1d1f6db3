/*
 * Dialog button handler that only dismisses the dialog it was clicked in; the tip dialog's Confirm
 * button uses it.
 */
package com.pelrovo.agent.android.core.utils;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final TipDisplayRunnable owner;

    ConfirmClickListener(TipDisplayRunnable owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
