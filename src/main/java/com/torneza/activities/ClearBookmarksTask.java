/*
 * Clears the user's bookmarks on a background thread, then updates the screen. The constructor
 * prepares a progress dialog, and onPreExecute closes dialog 4 and shows the progress.
 * doInBackground calls BookmarksActivity.clearBookmarks. On success, onPostExecute deletes the
 * local Bookmark rows, toasts and empties the list adapter; otherwise it reopens dialog 4, and in
 * every path it resets the activity's clearTask field.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.db.GenericsContract;

final class ClearBookmarksTask extends AsyncTask implements DialogInterface.OnCancelListener {
    private BookmarksActivity activity;
    private ProgressDialog progressDialog;

    public ClearBookmarksTask(BookmarksActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.loading_dots));
        progressDialog.setOnCancelListener(this);
    }
    
    /**
     * Any exception is logged and turned into false, so failures here reach onPostExecute as false
     * rather than null.
     */
    private Boolean clearBookmarks() {
        Boolean response = null;

        try {
            response = BookmarksActivity.clearBookmarks(this.activity);
        } catch (Exception e) {
            e.printStackTrace();
            response = false;
            Log.e("TorneZa", "Error while clearing bookmarks" + e.getMessage());
        }

        return response;
    }
    
    protected final Object doInBackground(Object... params) {
        return this.clearBookmarks();
    }

    /**
     * Cancelling finishes the activity instead of cancelling the task, so the background clear
     * keeps running.
     */
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }

    protected final void onPostExecute(Object result) {
        Boolean response = (Boolean)result;

        if (response) {
            try {
                if (this.activity != null) {
                    // The selection limits the delete to rows of kind Bookmark, so other kinds at
                    // notifyUri stay.
                    this.activity.getContentResolver().delete(GenericsContract.notifyUri, "kind='Bookmark'", null);

                    Toast.makeText(this.activity, "Bookmarks cleared!", Toast.LENGTH_LONG).show();

                    if (!this.activity.isFinishing()) {
                        this.progressDialog.dismiss();
                    }

                    // The adapter is emptied after the provider rows are gone, so the list matches
                    // the stored data.
                    this.activity.controller.adapter.clear();
                    this.activity.controller.adapter.notifyDataSetChanged();

                } else {
                    throw new IllegalArgumentException("No context");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!this.activity.isFinishing()) {
                    progressDialog.dismiss();
                    this.activity.showDialog(4);
                }
                Log.e("TorneZa", "Error: " + e.getMessage());
            }
        } else {
            // Fail
            if (!this.activity.isFinishing()) {
                progressDialog.dismiss();
                this.activity.showDialog(4);
            }
        }

        // Reset on every path, letting the activity start another clear task.
        this.activity.clearTask = null;
    }

    protected final void onPreExecute() {
        try {
            // dismissDialog throws when dialog 4 was never shown, so the failure is swallowed.
            if (!this.activity.isFinishing()) {
                this.activity.dismissDialog(4);
            }
        } catch (Exception e) {
        }
        
        if (!this.activity.isFinishing()) {
            this.progressDialog.show();
        }
    }
}
