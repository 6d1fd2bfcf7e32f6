/*
 * Builds content URIs and column names for the generics table. Bookmarks stores its rows there
 * using the KIND and TEXT_1 columns. The table-wide URIs and the per-row URI all use the same
 * authority and path.
 */
package com.torneza.model.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs and column names for the generics table of the settings provider.
 */
public final class GenericsContract  implements BaseColumns {
    
    public static final String AUTHORITY = "com.torneza.android.settings";
    public static final String PATH = "generics";
    public static final Uri notifyUri = Uri.parse("content://" + AUTHORITY + "/" + PATH + "?" + "notify" + "=true");
    public static final Uri silentUri = Uri.parse("content://" + AUTHORITY + "/" + PATH + "?" + "notify" + "=false");
    
    public static Uri getGenericUri(long id) {
        return Uri.parse("content://" + AUTHORITY + "/" + PATH + "/" + id + "?" + "notify" + "=true");
    }
    
    public static final class Columns {
        /**
         * The row type, for example "Bookmark" for bookmark rows.
         */
        public static final String KIND = "kind";
        /**
         * A general text value, holding the package name for bookmark rows.
         */
        public static final String TEXT_1 = "text1";
    }
}
