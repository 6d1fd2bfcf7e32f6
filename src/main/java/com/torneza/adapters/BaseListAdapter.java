/*
 * Base for the list adapters here. It keeps the item list and a layout inflater for subclasses,
 * gives a do-nothing handleIntent hook for them to override, and sends analytics events through a
 * static helper.
 */
package com.torneza.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

public class BaseListAdapter extends ArrayAdapter {

	protected final LayoutInflater inflater;
	/**
	 * The same list reference handed to ArrayAdapter, which getItems returns.
	 */
	private final List items;
	
	private BroadcastReceiver receiver = new IntentForwardReceiver(this);

	
    /**
     * Constructor
     *
     */
	public BaseListAdapter(Context context, List items) {
		super(context, 0, items);
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Default handler, to be overridden by child classes as needed
	 */
	public void handleIntent(Intent intent) {
		
	}

	
	/**
	 * Every event is sent with a value of 1.
	 */
	protected static void logEvent(String category, String action, String label) {
		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackEvent(category, action, label, 1);
	}

	
	public final List getItems() {
		return items;
	}
	
}
