/*
 * Adds or removes a bookmark for one URL off the main thread, then shows the outcome on the
 * AppActivity and on the pressed button. onPreExecute disables the button, and doInBackground
 * picks the action from the local bookmark state and calls the server. onPostExecute turns the
 * Boolean result into one of three outcomes: an error, a refusal, or a local toggle with a new
 * label and ribbon.
 */
package com.torneza.activities;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.Bookmarks;
import com.torneza.utils.AppUtils;

final class BookmarkTask extends AsyncTask {

    private AppActivity activity;
    private String url;
    private Button button;
	
    public BookmarkTask(AppActivity activity, String url, Button button) {
        this.activity = activity;
        this.button = button;
        this.url = url;
    }
    
	@Override
	protected final Object doInBackground(Object... args) {

		// Stays null if either call throws, which onPostExecute reports as a general error rather
		// than as a refusal.
		Boolean success = null;

		try {
			if(Bookmarks.isBookmarked(this.activity, url))
			{
				AppActivity.trackEvent("Remove", "Bookmark", url);
				success = AppUtils.updateBookmark("remove", this.url, activity);
			}
			else
			{
				AppActivity.trackEvent("Add", "Bookmark", url);
				success = AppUtils.updateBookmark("add", this.url, activity);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;

	}
	
    @Override
    protected final void onPreExecute() {
		super.onPreExecute();

		this.button.setEnabled(false);
		Toast.makeText(this.activity, R.string.saving_dots, Toast.LENGTH_SHORT).show();
    }

	@Override
	protected final void onPostExecute(Object result) {

		Boolean success = (Boolean) result;

		if(success != null) {
			if (success.booleanValue()) {
				// The local bookmark state is toggled only after the server accepted the change,
				// and the returned state drives the label and toast.
				this.activity.bookmarked = Bookmarks.toggleBookmark(this.activity, this.url);
				if (this.activity.bookmarked) {
					this.button.setText(R.string.app_unbookmark);
					Toast.makeText(this.activity, this.activity.getString(R.string.bookmarks_added, this.activity.appTitle), Toast.LENGTH_SHORT).show();
				} else {
					this.button.setText(R.string.app_bookmark);
					Toast.makeText(this.activity, this.activity.getString(R.string.bookmarks_removed, this.activity.appTitle), Toast.LENGTH_SHORT).show();
				}
				this.activity.updateRibbon();
			} else {
				Toast.makeText(this.activity, this.activity.getResources().getString(R.string.bookmarks_not_allowed_to_bookmark), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this.activity, this.activity.getResources().getString(R.string.bookmarks_error), Toast.LENGTH_SHORT).show();
		}
		
		// Re-enabled on every path, so a later tap can start a new task.
		this.button.setEnabled(true);
	}

}
