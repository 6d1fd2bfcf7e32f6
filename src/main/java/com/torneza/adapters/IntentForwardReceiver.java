/*
 * Receives broadcasts for a list adapter and passes each Intent unchanged to its handleIntent; the
 * context given to onReceive is not used.
 */
package com.torneza.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every received {@link Intent} to the adapter.
 */
final class IntentForwardReceiver extends BroadcastReceiver {
    private BaseListAdapter adapter;

    IntentForwardReceiver(BaseListAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        adapter.handleIntent(intent);
    }
}
