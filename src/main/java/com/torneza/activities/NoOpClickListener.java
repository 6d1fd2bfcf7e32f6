/*
 * Dialog button handler that runs no code, for a button that needs no action beyond what the
 * dialog does itself on a click.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

    private MessageActivity activity;

    NoOpClickListener(MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
