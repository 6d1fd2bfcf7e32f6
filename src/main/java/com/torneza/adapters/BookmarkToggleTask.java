/*
 * Toggles the bookmark of one app entry on a background thread, then brings the adapter's
 * in-memory bookmark set, the local bookmark store and the button label in line with the outcome.
 * The label is disabled before the request and re-enabled once the result is applied, whatever
 * that result is. Success, refusal and failure are carried as TRUE, FALSE and null.
 */
package com.torneza.adapters;

import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.BookmarksActivity;
import com.torneza.model.AppEntry;
import com.torneza.model.Bookmarks;
import com.torneza.utils.AppUtils;

/** Adds or removes an App to/from Bookmarks */
final class BookmarkToggleTask extends AsyncTask {
    private AppListAdapter owner;
    private TextView label;
    private AppEntry bookmark;

    public BookmarkToggleTask(AppListAdapter owner, AppEntry bookmark, TextView label) {
        this.owner = owner;
        this.label = label;
        this.bookmark = bookmark;
    }

    /**
     * Picks add or remove from the adapter's bookmark set as it stands when the task runs, and
     * returns the server call's answer. Any exception becomes null, so onPostExecute can tell a
     * failure from a refusal.
     */
    private Boolean toggleBookmark() {
        try {
            if (owner.bookmarks.contains(bookmark.packageName)) {
                // Remove bookmark
                return AppUtils.updateBookmark("remove", bookmark.packageName, owner.getContext());
            } else {
                // Add bookmark
                return AppUtils.updateBookmark("add", bookmark.packageName, owner.getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ----------
    // Callbacks
    // ----------

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Keeps the label from being tapped again until onPostExecute re-enables it, so only one
        // toggle runs at a time for this row.
        label.setEnabled(false);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return toggleBookmark();
    }

    @Override
    protected final void onPostExecute(Object result) {
        final Boolean success = (Boolean) result;
        if (success != null) {
            if (success) {
                // The local store follows the server, then the state is read back from it.
                if (owner.bookmarks.contains(bookmark.packageName)) Bookmarks.removeBookmark(owner.getContext(), bookmark.packageName, true);
                else Bookmarks.addBookmark(owner.getContext(), bookmark.packageName, true);
                boolean isBookmarked = Bookmarks.isBookmarked(owner.getContext(), bookmark.packageName);
                // On the bookmarks screen, an app that was in the set leaves the list entirely
                // instead of just changing its label. The in-memory set is checked here before the
                // branches below update it.
                if (owner.getContext() instanceof BookmarksActivity && owner.bookmarks.contains(bookmark.packageName)) {
                    owner.getItems().remove(bookmark);
                    owner.bookmarks.remove(bookmark.packageName);
                } else if (isBookmarked) {
                    label.setText(R.string.app_unbookmark);
                    owner.bookmarks.add(bookmark.packageName);
                } else {
                    label.setText(R.string.app_bookmark);
                    owner.bookmarks.remove(bookmark.packageName);
                }
                owner.notifyDataSetChanged();
            } else {
                // FALSE means the server answered but did not allow the change; the null case
                // below means the request threw.
                Toast.makeText(owner.getContext(), owner.getContext().getResources().getString(R.string.bookmarks_not_allowed_to_bookmark), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(owner.getContext(), owner.getContext().getResources().getString(R.string.bookmarks_error), Toast.LENGTH_SHORT).show();
        }
        label.setEnabled(true);
    }
}
