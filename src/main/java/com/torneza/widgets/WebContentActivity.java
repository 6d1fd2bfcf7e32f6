package com.torneza.widgets;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.torneza.MainActivity;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiResponse;

import org.json.JSONException;

/**
 * Base class for activities that load their content from the server.
 */
public abstract class WebContentActivity extends TrackedFragmentActivity {

    protected abstract ApiRequest buildRequest();

    protected abstract void setupViews();

    protected abstract void handleIntent(Intent intent);

    protected abstract void onContentLoaded(ApiResponse result) throws JSONException;

    /**
     * Fetches the content from the server
     */
    public final void loadContent() {

        ContentLoadTask task = new ContentLoadTask(this);
        // Each call starts a separate background fetch.
        task.execute();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // drawing optimization
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // user must be logged in
        if (Account.load(this) == null) {
            // Without a stored account, the user is sent to MainActivity and this activity ends
            // before any view setup or load.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // initialize content view
        setupViews();

        // The first intent takes the same path as later ones: it is parsed, then the content is
        // loaded.
        onNewIntent(getIntent());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // parse intent
        handleIntent(intent);

        // reload content
        loadContent();
    }
}
