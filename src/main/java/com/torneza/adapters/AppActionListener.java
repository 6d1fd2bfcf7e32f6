/*
 * Handles a choice from the action dialog shown for an installed app. The clicked index picks one
 * action on the app's package: launch, details, comments, share, hide or unhide, or uninstall.
 * Each action logs a matching event, and the dialog is then cancelled. The adapter supplies the
 * context for every action.
 */
package com.torneza.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.torneza.activities.AppActivity;
import com.torneza.activities.AppShareActivity;
import com.torneza.activities.BlacklistAppActivity;
import com.torneza.utils.AppUtils;

/**
 * The numbered cases must match the order of entries in the dialog this listener is attached to;
 * an index outside 0 to 5 does nothing but close the dialog.
 */
final class AppActionListener implements DialogInterface.OnClickListener {
    private InstalledAppAdapter adapter;
    private final ApplicationInfo appInfo;
    private final boolean hidden;

    AppActionListener(InstalledAppAdapter adapter, ApplicationInfo appInfo, boolean hidden) {
        this.adapter = adapter;
        this.appInfo = appInfo;
        this.hidden  = hidden;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0: // Open
            AppUtils.launchApp(appInfo.packageName, adapter.getContext());
            BaseListAdapter.logEvent("ActionMenu", "Installed", "Launch");
            break;

        case 1: // Show Details
            AppActivity.openApp(appInfo.packageName, adapter.getContext());
            BaseListAdapter.logEvent("ActionMenu", "Installed", "Details");
            break;

        case 2: // Show Comments
            AppActivity.openComments(appInfo.packageName, adapter.getContext());
            BaseListAdapter.logEvent("ActionMenu", "Installed", "Comments");
            break;

        case 3: // Share App
            // Calls toString on nonLocalizedLabel, so that label must be set on the
            // ApplicationInfo or this line throws.
            AppShareActivity.start(appInfo.packageName, appInfo.nonLocalizedLabel.toString(), adapter.getContext());
            BaseListAdapter.logEvent("ActionMenu", "Installed", "Share");
            break;

        case 4: // Hide/Unhide App
            Intent intent = new Intent(adapter.getContext(), BlacklistAppActivity.class);
            intent.putExtra("package_name", appInfo.packageName);
            // The flag extra tells the blacklist screen which way to go: an app already hidden
            // sends 2, and a visible one sends 1.
            intent.putExtra("flag", hidden ? 2 : 1);
            adapter.getContext().startActivity(intent);
            BaseListAdapter.logEvent("ActionMenu", "Hide/Unhide", "launch");
            break;

        case 5: // Uninstall App
            AppUtils.uninstallApp(appInfo.packageName, adapter.getContext());
            BaseListAdapter.logEvent("ActionMenu", "Uninstall", "launch");
            break;
        }
        // Runs after every branch, unmatched indexes included, so the dialog closes whatever was
        // picked.
        dialog.cancel();
    }
}
