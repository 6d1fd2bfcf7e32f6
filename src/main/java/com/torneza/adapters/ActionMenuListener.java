/*
 * Handles a choice from a history entry's action dialog. The index of the chosen item selects one
 * action on the stored feed entry's package, and each action is logged under
 * "ActionMenu"/"History". The dialog is then cancelled. The owning HistoryAdapter supplies the
 * Context for every action.
 */
package com.torneza.adapters;

import android.content.DialogInterface;
import android.content.Intent;

import com.torneza.activities.AppActivity;
import com.torneza.activities.AppShareActivity;
import com.torneza.activities.BlacklistAppActivity;
import com.torneza.model.FeedEvent;
import com.torneza.utils.AppUtils;

final class ActionMenuListener implements DialogInterface.OnClickListener {
    private HistoryAdapter owner;
    private final FeedEvent entry;

	ActionMenuListener(HistoryAdapter owner, FeedEvent entry) {
        this.owner = owner;this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the position of the tapped item in the dialog's list, so these case numbers
        // must follow the order of that list. A value outside 0 to 5 runs no action and goes
        // straight to the cancel.
        switch (which) {
        case 0:
            AppActivity.openApp(this.entry.packageName, this.owner.getContext());
            HistoryAdapter.logEvent("ActionMenu", "History", "Details");
            break;
        case 1:
            AppActivity.openComments(this.entry.packageName, this.owner.getContext());
            HistoryAdapter.logEvent("ActionMenu", "History", "Comments");
            break;
        case 2:
            AppShareActivity.start(this.entry.packageName, this.entry.appTitle, this.owner.getContext());
            HistoryAdapter.logEvent("ActionMenu", "History", "Share");
            break;
        case 3:
            Intent hide = new Intent(this.owner.getContext(), BlacklistAppActivity.class);
            hide.putExtra("package_name", this.entry.packageName);
            // The flag is 2 when the entry is already hidden and 1 otherwise, so one screen
            // handles both directions.
            hide.putExtra("flag", this.entry.hidden ? 2 : 1);
            this.owner.getContext().startActivity(hide);
            HistoryAdapter.logEvent("ActionMenu", "History", "Hide/Unhide");
            break;
        case 4:
            AppUtils.launchApp(this.entry.packageName, this.owner.getContext());
            HistoryAdapter.logEvent("ActionMenu", "History", "Launch");
            break;
        case 5:
            AppUtils.uninstallApp(this.entry.packageName, this.owner.getContext());
            HistoryAdapter.logEvent("ActionMenu", "History", "Uninstall");
            break;
        }
        dialog.cancel();
    }
}
