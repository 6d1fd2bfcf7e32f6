/*
 * URIs for the friends table of the settings provider. notifyUri and silentUri differ only in the
 * notify query parameter, true or false.
 */
package com.torneza.model.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FriendsContract implements BaseColumns {

    public static final String AUTHORITY = "com.torneza.android.settings";
    public static final String PATH = "friends";  // url path
    public static final Uri notifyUri = Uri.parse("content://"
            + AUTHORITY + "/" + PATH + "?" + "notify" + "=true");
    public static final Uri silentUri = Uri.parse("content://"
            + AUTHORITY + "/" + PATH + "?" + "notify" + "=false");
}
