/*
 * Keeps the set of bookmarked package names as rows in the settings provider's generics table,
 * each with kind "Bookmark" and the package name in text1. Queries, inserts and deletes all go
 * through notifyUri. addBookmark and removeBookmark send an app-local broadcast only when asked to
 * and when the change actually happened. toggleBookmark builds on isBookmarked and always asks for
 * the broadcast.
 */
package com.torneza.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

import com.torneza.model.db.GenericsContract;

public final class Bookmarks {
    
    public static HashSet<String> getBookmarks(final Context context) {
        HashSet<String> bookmarks = new HashSet<String>();
        // Reads only the text1 column of bookmark rows, so each package name appears once in the
        // set even if it was stored more than once.
        Cursor cursor = context.getContentResolver().query(GenericsContract.notifyUri, new String[]{GenericsContract.Columns.TEXT_1}, 
                GenericsContract.Columns.KIND + "='" + KIND_BOOKMARK + "'", null, null);
        // A null cursor yields an empty set.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bookmarks.add(cursor.getString(0));
            }
            cursor.close();
        }
        return bookmarks;
    }
    
    public static void addBookmark(Context context, String packageName, boolean broadcast) {
        if (context == null) {
            throw new IllegalArgumentException("No context");
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(GenericsContract.Columns.KIND, KIND_BOOKMARK);
        values.put(GenericsContract.Columns.TEXT_1, packageName);
        // Each call inserts a new row. The broadcast is sent only when a broadcast was requested
        // and the provider returned a URI for the new row.
        Uri item = cr.insert(GenericsContract.notifyUri, values);
        if (item != null && broadcast) {
            // The broadcast carries the package name and is limited to this app's own package.
            context.sendBroadcast(new Intent(ACTION_BOOKMARK_ADDED)
                    .putExtra("com.torneza.EXTRA_PACKAGENAME", packageName)
                    .setPackage(context.getPackageName())
                );
        }
    }
    
    public static boolean isBookmarked(Context context, String packageName) {
        // A null context counts as not bookmarked rather than throwing.
        if (context == null) return false;
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {GenericsContract._ID};
        String selection = GenericsContract.Columns.KIND + "='" + KIND_BOOKMARK + "' AND " +
        GenericsContract.Columns.TEXT_1 + "=?"; 
        String[] selectionArgs = new String[] {packageName};
        Cursor cursor = cr.query(GenericsContract.notifyUri, projection, selection, selectionArgs, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }
    
    public static void removeBookmark(Context context, String packageName, boolean broadcast) {
        if (context == null) {
            throw new IllegalArgumentException("No context");
        }
        ContentResolver cr = context.getContentResolver();
        // Deletes every bookmark row for the package, so repeated inserts are all removed
        // together.
        int deletedCount = cr.delete(GenericsContract.notifyUri, 
                GenericsContract.Columns.KIND + "='" + KIND_BOOKMARK + "' AND " + 
                GenericsContract.Columns.TEXT_1 + "=?", new String[] {packageName});
        // Sends the removal broadcast only when at least one row was deleted and a broadcast was
        // requested.
        if (deletedCount > 0 && broadcast) {
            context.sendBroadcast(new Intent(ACTION_BOOKMARK_REMOVED)
                    .putExtra("com.torneza.EXTRA_PACKAGENAME", packageName)
                    .setPackage(context.getPackageName())
                    );
        }
    }
    
    
    /**
     * Toggles bookmark state
     * @return <code>true</code> if bookmarked, <code>false</code> when bookmark was removed.
     */
    public static boolean toggleBookmark(Context context, String packageName) {
        if (context == null) {
            throw new IllegalArgumentException("No context");
        }
        if (isBookmarked(context, packageName)) {
            removeBookmark(context, packageName, true);
            return false;
        } else {
            addBookmark(context, packageName, true);
            return true;
        }
    }
    
    public static final String KIND_BOOKMARK = "Bookmark";
    public static final String ACTION_BOOKMARK_ADDED = "com.torneza.bookmark.ACTION_BOOKMARK_ADDED";
    public static final String ACTION_BOOKMARK_REMOVED = "com.torneza.bookmark.ACTION_BOOKMARK_REMOVED";
    
}
