/*
 * Dialog button handler that only dismisses the dialog it was clicked in; the tip dialog's Cancel
 * button uses it.
 */
package com.pelrovo.agent.android.core.utils;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final TipDisplayRunnable owner;

    CancelClickListener(TipDisplayRunnable owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
