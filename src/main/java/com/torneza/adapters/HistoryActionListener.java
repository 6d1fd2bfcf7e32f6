/*
 * Handles a choice from the history action menu for one FeedEvent. The chosen index picks an
 * action on the event's package: open app details, open comments, share, launch or uninstall. Each
 * action is followed by an analytics event, and then the dialog is cancelled.
 */
package com.torneza.adapters;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.torneza.activities.AppActivity;
import com.torneza.activities.AppShareActivity;
import com.torneza.model.FeedEvent;
import com.torneza.utils.AppUtils;

final class HistoryActionListener implements OnClickListener {

	private HistoryAdapter adapter;
	private final FeedEvent item;
	
	HistoryActionListener(HistoryAdapter adapter, FeedEvent data) {
		this.adapter = adapter;
		this.item = data;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

    	// Indexes follow the order of the menu items. Any other index takes no action.
    	switch (which) {
    		case 0: {
    			AppActivity.openApp(item.packageName, adapter.getContext());
    			HistoryAdapter.logEvent("ActionMenu", "History", "Details");
    			break;
    		}

    		case 1: {
    			AppActivity.openComments(item.packageName, adapter.getContext());
    			HistoryAdapter.logEvent("ActionMenu", "History", "Comments");
    			break;
    		}

    		case 2: {
    			AppShareActivity.start(item.packageName, item.appTitle, adapter.getContext());
    			HistoryAdapter.logEvent("ActionMenu", "History", "Share");
    			break;
    		}

    		case 3: {
    			AppUtils.launchApp(item.packageName, adapter.getContext());
    			HistoryAdapter.logEvent("ActionMenu", "History", "Launch");
    			break;
    		}

    		case 4: {
    			AppUtils.uninstallApp(item.packageName, adapter.getContext());
    			HistoryAdapter.logEvent("ActionMenu", "History", "Uninstall");
    			break;
    		}

    		default:
    			break;
    	}
    	// Runs for every choice, unknown ones included, so the menu closes each time.
    	dialog.cancel();
	}
}
