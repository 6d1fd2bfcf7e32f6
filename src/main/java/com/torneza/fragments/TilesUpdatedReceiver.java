/*
 * Forwards the tiles-updated broadcast to its HomeGridFragment, which rereads its tiles; any other
 * action is ignored.
 */
package com.torneza.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TilesUpdatedReceiver extends BroadcastReceiver {

    private HomeGridFragment owner;

    TilesUpdatedReceiver(HomeGridFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.torneza.homesync.BROADCAST_TILES_UPDATED".equals(intent.getAction()))
            owner.refreshTiles();
    }
}
