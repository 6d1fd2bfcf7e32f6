/*
 * Dialog button handler that sends the text currently in MessageActivity's message field, read at
 * click time and passed on unchanged, even when it is empty.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class SendMessageClickListener implements DialogInterface.OnClickListener {

    private MessageActivity activity;

    SendMessageClickListener(MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String message = activity.messageField.getText().toString();
        activity.sendMessage(message);
    }
}
