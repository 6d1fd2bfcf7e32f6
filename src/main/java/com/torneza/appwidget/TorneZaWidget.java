/*
 * Home-screen widget that shows one app at a time from a server list, skipping apps already
 * installed, with previous and next buttons and tap-to-open. Broadcasts and widget updates only
 * adjust the selected index or cached state in shared preferences, then start UpdateService. The
 * service builds the views on a worker thread, from a response cached for up to 30 minutes or from
 * a fresh fetch. The app list, the time of the response it came from, and downloaded icons are
 * static, shared with IconLoader and cleared on enable or disable. The selected index lives in
 * topapps_selected and is clamped when views are built.
 */
package com.torneza.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.torneza.R;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class retrieves apps and displays them as a widget. Loading is done by
 * {@link UpdateService} on its own thread.
 * 
 */
public class TorneZaWidget extends AppWidgetProvider {

    /**
     * Short-lived service: a start spawns a worker only when none is running, and that worker
     * builds and pushes the views, then stops the service.
     */
    public static class UpdateService extends Service implements Runnable {

        /**
         * Guards the running flag so that overlapping starts spawn a single worker.
         */
        private static Object lock = new Object();
        private static boolean running = false;
        /**
         * The topapps_time of the response the static apps list was parsed from; loadApps compares
         * the two to decide whether the list is still current.
         */
        static long lastFetchTime = 0;
        /**
         * Shared between the worker, IconLoader callbacks and the provider; buildViews filters it
         * in place.
         */
        static ArrayList<AppEntry> apps;
        /**
         * Bitmaps keyed by icon URL; each read and write of the map's contents locks the map
         * itself.
         */
        static HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
        private Thread worker;

        /**
         * Builds the app view from the list returned by loadApps, or the error view when that list
         * is null or empty.
         */
        private RemoteViews buildViews(Context context) {
            // Replaces the static list, so the filtered list produced below is what later runs may
            // get back from loadApps.
            apps = loadApps(context);
            if (apps != null) {
                synchronized (apps) {
                    if (apps.size() > 0) {
                        PackageManager pm = context.getPackageManager();
                        ArrayList<AppEntry> installed = new ArrayList<AppEntry>();

                        // Remove already installed apps
                        final int fullSize = apps.size();
                        // Walks from the last entry backwards. Lists of five entries or fewer are
                        // left unfiltered.
                        for (int i = fullSize - 1; i >= 0; --i) {
                            // Example: with 8 apps where the last three are installed, the third
                            // match leaves 8 - 3 = 5 and the loop stops, so 5 remain. Installed
                            // apps earlier in the list are then kept.
                            if (fullSize - installed.size() <= 5) {
                                // Keep at least five apps
                                break;
                            }
                            AppEntry app = apps.get(i);
                            if (app != null) {
                                try {
                                    // getPackageInfo throws for a package that is not installed,
                                    // and the empty catch treats that as not installed.
                                    PackageInfo info = pm.getPackageInfo(app.packageName, 0);
                                    if (info != null) {
                                        installed.add(app);
                                    }
                                } catch (Exception e) {
                                    // Continue
                                }
                            }
                        }
                        // removeAll matches by AppEntry equality, which is identity here because
                        // the class defines no equals.
                        apps.removeAll(installed);

                        int appsSize = apps.size();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // The stored index may be out of range, since onReceive increments it
                        // without an upper bound and filtering can shrink the list.
                        int pos = prefs.getInt("topapps_selected", 0);

                        // Make sure the selected app is within range before bothering to do anything else
                        if (pos < 0) {
                            pos = 0;
                            prefs.edit().putInt("topapps_selected", pos).commit();
                        } else if (pos >= appsSize) {
                            // Example: a stored 9 with six remaining apps is clamped to 5 and
                            // written back, so the next tap starts from a valid index.
                            pos = appsSize - 1;
                            prefs.edit().putInt("topapps_selected", pos).commit();
                        }
                        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.appwidget);

                        // Description
                        String description = apps.get(pos).description;
                        // The title is bolded through HTML, and the description, if any, follows
                        // after a space.
                        view.setTextViewText(R.id.TextViewNote, Html.fromHtml("<b>" + apps.get(pos).title + "</b> "
                                + (description != null ? description : "")));

                        // App launcher
                        String pname = apps.get(pos).packageName;
                        Intent intent;
                        // The deep link is limited to this package, whose activity must handle the
                        // "torneza" scheme with host "app".
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("torneza://app?pname=" + pname)).setPackage(getPackageName());
                        // NEW_TASK is needed because the activity is launched from outside any
                        // activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXTRA_FROM_APPWIDGET", true);
                        // Request code 0 with no flags: the intent's data differs per package, so
                        // each app gets its own PendingIntent rather than an earlier one.
                        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0 /* no flags */);
                        view.setOnClickPendingIntent(R.id.LinearLayoutAppInfo, pi);

                        // Go back
                        if (pos <= 0) {
                            // At the first app the back button is drawn in its off state and gets
                            // no click intent.
                            view.setImageViewResource(R.id.Button_Previous, R.drawable.skin_black_left_off);
                        } else {
                            intent = new Intent("com.torneza.appwidget.ACTION_SHOW_PREV_APP");
                            // The previous and next PendingIntents share request code 0 but differ
                            // by action, so they stay distinct.
                            pi = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* no flags */);
                            if (pi != null) {
                                view.setOnClickPendingIntent(R.id.Button_Previous, pi);
                            }
                            view.setImageViewResource(R.id.Button_Previous, R.drawable.skin_black_left_on);
                        }

                        // Go forward
                        if (pos >= appsSize - 1) {
                            // At the last index the forward button is drawn in its off state with
                            // no click intent.
                            view.setImageViewResource(R.id.Button_Next, R.drawable.skin_black_right_off);
                        } else {
                            intent = new Intent("com.torneza.appwidget.ACTION_SHOW_NEXT_APP");
                            pi = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* no flags */);
                            if (pi != null) {
                                view.setOnClickPendingIntent(R.id.Button_Next, pi);
                            }
                            view.setImageViewResource(R.id.Button_Next, R.drawable.skin_black_right_on);
                        }

                        // Image, fetch if not valid default icon and not cached
                        String iconUrl = apps.get(pos).getIconUrl();
                        // URLs ending in /noicon.png are never downloaded; the platform's default
                        // app icon is drawn instead.
                        if (!iconUrl.endsWith("/noicon.png")) {
                            Bitmap bmp;
                            synchronized (iconCache) {
                                bmp = iconCache.get(iconUrl);
                            }
                            if (bmp != null) {
                                view.setViewVisibility(R.id.ImageViewAppIcon, View.VISIBLE);
                                view.setViewVisibility(R.id.ProgressBarLoading, View.GONE);
                                view.setImageViewBitmap(R.id.ImageViewAppIcon, bmp);
                            } else {
                                view.setViewVisibility(R.id.ImageViewAppIcon, View.GONE);
                                view.setViewVisibility(R.id.ProgressBarLoading, View.VISIBLE);
                                // On a cache miss the spinner is shown and a loader thread is
                                // started. Once the loader caches the bitmap it restarts this
                                // service, and the next build takes the cached branch.
                                new IconLoader(UpdateService.this, iconUrl).start();
                            }
                        } else {
                            view.setViewVisibility(R.id.ImageViewAppIcon, View.VISIBLE);
                            view.setViewVisibility(R.id.ProgressBarLoading, View.GONE);
                            view.setImageViewResource(R.id.ImageViewAppIcon, android.R.drawable.sym_def_app_icon);
                        }

                        return view;
                    }
                }
            }
            // Reached when loading returned null or an empty list.
            return buildErrorViews(context);
        }

        /**
         * Retrieves apps and stores the response in the preferences.
         */
        private static ArrayList<AppEntry> fetchApps(final Context context, final SharedPreferences prefs) {
            // The loading view is pushed before the network call, so the widget shows progress
            // while the request runs.
            TorneZaWidget.showLoading(context, AppWidgetManager.getInstance(context));
            try {
                final ApiPathRequest request = new ApiPathRequest(HttpMethod.GET, "apps/widget.json");
                String body = HttpHelper.fetchWithAccount(request.build(), context).getBody();
                // Parsing happens before anything is saved, so a body that fails to parse is never
                // cached and this method returns null.
                ArrayList<AppEntry> apps = TorneZaWidget.parseApps(body, context);
                lastFetchTime = System.currentTimeMillis();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("topapps_json", body);
                edit.putLong("topapps_time", lastFetchTime);
                // A freshly fetched list restarts at the first app.
                edit.putInt("topapps_selected", 0);
                edit.commit();
                return apps;
            } catch (Exception e) {
                Log.e("TorneZaWidget", "Couldn't retrieve apps from API", e);
            }
            // A null result here sends buildViews to the error view.
            return null;
        }

        /**
         * Shows a generic error message that can be tapped to refresh.
         */
        private static RemoteViews buildErrorViews(final Context ctxt) {
            RemoteViews view = new RemoteViews(ctxt.getPackageName(), R.layout.appwidget_loading);
            view.setTextViewText(R.id.TextViewMessage, ctxt.getString(R.string.widget_error));
            // Tapping the message sends ACTION_REFRESH, which onReceive turns into a cleared cache
            // and a new fetch.
            Intent intent = new Intent("com.torneza.appwidget.ACTION_REFRESH");
            PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0 /* no requestCode */, intent, 0 /* no flags */);
            if (pi != null) {
                view.setOnClickPendingIntent(R.id.TextViewMessage, pi);
            }
            return view;
        }

        /**
         * Determines whether to load from cache or not
         */
        private static ArrayList<AppEntry> loadApps(final Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long time = prefs.getLong("topapps_time", 0);
            // Example: a response saved at time T is reused until T + 1,800,000 ms. A stored time
            // of 0, as written by a refresh, is always outside that window.
            if (System.currentTimeMillis() < time + 30 * 60 * 1000) {
                // Within 30 minutes, load cached apps if not already loaded
                if (time == lastFetchTime && apps != null && apps.size() > 0) {
                    // Good, apps are already loaded
                    return apps;
                }
                // Open list from cached response
                String body = prefs.getString("topapps_json", null);
                if (body != null) {
                    try {
                        // Records which response the returned list came from, so the next call can
                        // return the static list directly.
                        lastFetchTime = time;
                        // A parse failure falls through to a network fetch.
                        return TorneZaWidget.parseApps(body, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failed to load from cache or cache expired
            return fetchApps(context, prefs);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            // A start that arrives while a worker is still running does not create a second
            // thread.
            synchronized (lock) {
                if (!running) {
                    running = true;
                    worker = new Thread(this);
                    worker.start();
                }
            }
        }

        /**
         * Builds the widget views on the worker thread and pushes them to the widget.
         */
        @Override
        public void run() {
            final ComponentName me = new ComponentName(this, TorneZaWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            try {
                // Any exception from building or pushing the views gets one attempt at showing the
                // error view.
                manager.updateAppWidget(me, buildViews(this));
            } catch (Exception e) {
                try {
                    manager.updateAppWidget(me, buildErrorViews(this));
                } catch (Exception e2) {
                    // Nothing more can be done, don't crash because of it
                }
            }
            // Cleared after the update so the next start can spawn a new worker.
            running = false;
            // Kill the service when done
            stopSelf();
        }

    }

    /**
     * Reads app data from a JSON response body.
     */
    public static ArrayList<AppEntry> parseApps(final String body, final Context context) throws Exception {
        // Parse response
        final ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
        try {
            // Expects an object with an items array. A missing required field in any item fails
            // the whole parse, and the cause is wrapped in a single exception.
            JSONObject json = new JSONObject(body);
            JSONArray items = json.getJSONArray("items");
            // An empty items array yields an empty list, which buildViews turns into the error
            // view.
            final int appCount = items.length();
            for (int i = 0; i < appCount; ++i) {
                JSONObject app = items.getJSONObject(i);
                apps.add(new AppEntry(app, context));
            }
        } catch (Exception e) {
            throw new Exception("Problem parsing API response", e);
        }
        return apps;
    }

    /**
     * Pushes the loading layout to every instance of this widget; a null context or manager makes
     * it a no-op.
     */
    static void showLoading(Context context, AppWidgetManager manager) {
        // Show loading
        if (context != null && manager != null) {
            final ComponentName me = new ComponentName(context, TorneZaWidget.class);
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.appwidget_loading);
            view.setTextViewText(R.id.TextViewMessage, context.getText(R.string.loading_dots));
            manager.updateAppWidget(me, view);
        }
    }

    /**
     * Initiates a wide-scale update.
     */
    private static void refreshWidget(Context context, AppWidgetManager manager) {
        if (context != null && manager != null) {
            // Show loading and kick off load
            showLoading(context, manager);
            // The loading view is shown first, and the service then chooses between the cache and
            // the network.
            context.startService(new Intent(context, UpdateService.class));
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Dump service data when removed
        UpdateService.lastFetchTime = 0;
        // The list is emptied in place under its own lock. An empty list fails the size check in
        // loadApps, which forces a reload.
        if (UpdateService.apps != null) {
            synchronized (UpdateService.apps) {
                UpdateService.apps.clear();
            }
        }
        if (UpdateService.iconCache != null) {
            // Icons are dropped only on disable; onEnabled keeps them.
            synchronized (UpdateService.iconCache) {
                UpdateService.iconCache.clear();
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Reset cached data
        UpdateService.lastFetchTime = 0;
        // Together with the zeroed lastFetchTime, emptying the list stops loadApps from reusing
        // it, so the next load reparses or refetches.
        if (UpdateService.apps != null) {
            synchronized (UpdateService.apps) {
                UpdateService.apps.clear();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int pos = prefs.getInt("topapps_selected", 0);
        // Next only increments the stored index, and buildViews clamps it to the list.
        if (TextUtils.equals("com.torneza.appwidget.ACTION_SHOW_NEXT_APP", action)) {
            // Go forward
            prefs.edit().putInt("topapps_selected", pos + 1).commit();
            context.startService(new Intent(context, UpdateService.class));
        } else if (TextUtils.equals("com.torneza.appwidget.ACTION_SHOW_PREV_APP", action) && pos > 0) {
            // Go back
            prefs.edit().putInt("topapps_selected", pos - 1).commit();
            context.startService(new Intent(context, UpdateService.class));
        } else if (TextUtils.equals("com.torneza.appwidget.ACTION_REFRESH", action)) {
            // Refresh
            SharedPreferences.Editor edit = prefs.edit();
            // A time of 0 puts the stored response outside the 30-minute window, which forces a
            // network fetch.
            edit.putLong("topapps_time", 0);
            edit.putInt("topapps_selected", 0);
            edit.putString("topapps_json", null);
            edit.commit();

            // Reset static
            UpdateService.lastFetchTime = 0;
            refreshWidget(context, AppWidgetManager.getInstance(context));
        } else {
            // Reached for the standard widget actions, and also for a previous-app broadcast when
            // the index is already 0.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each update shows the loading view and starts the service; whether the network is used
        // depends on the age of the cached response.
        refreshWidget(context, appWidgetManager);
    }

}
