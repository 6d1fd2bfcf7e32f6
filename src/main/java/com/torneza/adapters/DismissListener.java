/*
 * Closes the dialog when its button is clicked, whichever button index is passed, and does nothing
 * else.
 */
package com.torneza.adapters;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    private FriendActionListener owner;

    DismissListener(FriendActionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
