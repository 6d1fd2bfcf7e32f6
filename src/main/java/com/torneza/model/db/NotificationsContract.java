/*
 * Builds content URIs for the notifications table under the settings provider's shared authority.
 * Only notifyUri, which carries notify=true, is public.
 */
package com.torneza.model.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs for the notifications table of the settings provider.
 */
public final class NotificationsContract implements BaseColumns {
    
    public static final String AUTHORITY = "com.torneza.android.settings";
    public static final String PATH = "notifications";  // url path
    public static final Uri notifyUri = Uri.parse("content://"
            + AUTHORITY + "/" + PATH + "?" + "notify" + "=true");
    /**
     * Same table path as notifyUri but with notify=false. It is private, so other classes cannot
     * use it.
     */
    private static Uri silentUri = Uri.parse("content://"
            + AUTHORITY + "/" + PATH + "?" + "notify" + "=false");
}
