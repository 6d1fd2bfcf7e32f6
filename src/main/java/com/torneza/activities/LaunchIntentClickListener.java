/*
 * Dialog button handler that opens the stored URI as an activity; it does not dismiss the dialog
 * itself.
 */
package com.torneza.activities;

import android.content.DialogInterface;
import android.content.Intent;

import java.net.URISyntaxException;

final class LaunchIntentClickListener implements DialogInterface.OnClickListener {

    private HomeActivity activity;
    private final String url;

    LaunchIntentClickListener(HomeActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A URI that fails to parse is logged and nothing is launched.
        try {
            activity.startActivity(parseBrowsableIntent(url));
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses exactly as the dismissing listener does: flags 0, CATEGORY_BROWSABLE added, component
     * and selector cleared, so the intent resolves only through filters that accept browsable
     * intents.
     */
    private static Intent parseBrowsableIntent(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }
}
