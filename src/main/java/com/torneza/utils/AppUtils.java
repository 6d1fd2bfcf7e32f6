/*
 * Static helpers used across the app, grouped by concern: querying, launching and uninstalling
 * packages; building catalog, icon, image and short URLs; formatting a past date as a relative
 * phrase; calling account endpoints through ApiPathRequest and HttpHelper; and adjusting views,
 * dialogs and system intents. Package launches and market visits first send a logging intent to
 * LoggingService and only then start the target activity. Shared state is limited to the public
 * TIMEOUT_MS value and the compiled email pattern. Many helpers catch their own exceptions and
 * return a fallback ("", null, false or a partial list). A few reject a null view or activity with
 * IllegalArgumentException instead.
 */
package com.torneza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.torneza.MainActivity;
import com.torneza.R;
import com.torneza.activities.FacebookLoginActivity;
import com.torneza.activities.HintBalloonActivity;
import com.torneza.model.GeoPlace;
import com.torneza.model.Account;
import com.torneza.services.LoggingService;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared across the app.
 */
public final class AppUtils {

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). The field is public and not final, so
     * an assignment anywhere changes the value for every later reader.
     */
    public static int TIMEOUT_MS = 10 * 60 * 1000;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+");

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private AppUtils() {

    }

    /**
     * Returns false for a null context or package name, and for any lookup failure.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        boolean result = false;
        if (context != null && packageName != null) {
            try {
                PackageManager pm = context.getPackageManager();
                // Only used for its side effect: the lookup throws when the package is not
                // installed, so reaching the next line means it exists.
                pm.getApplicationInfo(packageName, 0);
                result = true;
            } catch (Exception e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * Does nothing for null arguments or a package that is not installed. Otherwise the launch is
     * logged before the app is started.
     */
    public static void launchApp(final String packageName, final Context context) {
        if (context == null || packageName == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        if (isPackageInstalled(context, packageName)) {
            Intent loggingIntent = new Intent(context, LoggingService.class);
            loggingIntent.putExtra("com.torneza.LoggingService.EXTRA_DETAIL", packageName);
            loggingIntent.putExtra("com.torneza.LoggingService.EXTRA_ACTION", "launch_button_pressed");
            // The logging service is started before the launch attempt, so a press is recorded
            // even when the launch then fails.
            context.startService(loggingIntent);

            try {
                // Any failure to start the package's launch intent, for example when it has no
                // launchable activity, shows the "cannot launch" toast instead of propagating.
                context.startActivity(pm.getLaunchIntentForPackage(packageName));
            } catch (Exception e) {
                Toast.makeText(context, R.string.app_cannot_launch, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Logs the press, then opens the market details page for the package. A page view is sent to
     * the analytics tracker only if the market activity started.
     */
    public static void openMarket(final String packageName, final Context context) {
        if (context == null || packageName == null) {
            return;
        }

        Intent loggingIntent = new Intent(context, LoggingService.class);
        loggingIntent.putExtra("com.torneza.LoggingService.EXTRA_DETAIL", packageName);
        loggingIntent.putExtra("com.torneza.LoggingService.EXTRA_ACTION", "market_button_pressed");
        context.startService(loggingIntent);

        try {
            Toast.makeText(context, R.string.message_opening_market, Toast.LENGTH_LONG).show();

            // The referrer value is percent-encoded so that the market receives it as one
            // parameter, which decodes to
            // utm_source=catalog.example&utm_medium=device&utm_campaign= with an empty campaign.
            Intent goMarket = new Intent(Intent.ACTION_VIEW,
                Uri.parse(new StringBuilder()
                    .append("market://details?id=")
                    .append(packageName)
                    .append("&referrer=")
                    .append("utm_source%3Dcatalog.example%26")
                    .append("utm_medium%3Ddevice%26")
                    .append("utm_campaign%3D")
                    .toString()
                )
            );
            goMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(goMarket);
        } catch (Exception e) {
            Toast.makeText(context, R.string.app_cannot_open_market, Toast.LENGTH_SHORT).show();
            // Returning here skips the analytics page view, so only successful market openings are
            // tracked.
            return;
        }

        try {
            // Tracker failures are swallowed so that analytics can never undo a market opening
            // that already succeeded.
            com.google.android.apps.analytics.tracker.AnalyticsTracker tracker = com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance();
            tracker.trackPageView("/androidmarket/" + packageName);
        } catch (Exception e) {}
    }

    /**
     * Turns the age of modifiedDate into a localized "… ago" phrase, or into a formatted date once
     * the age reaches a 30-day month or a 360-day year. A null date gives "".
     */
    public static String formatTimeAgo(final Context context, final Date modifiedDate, final boolean useAbsoluteDate) {
        if (modifiedDate == null) {
            return "";
        }

        Date referenceDate = Calendar.getInstance().getTime();
        long tdiff = referenceDate.getTime() - modifiedDate.getTime();
        // Whole seconds elapsed. Each unit below is the total in that unit, reduced modulo the
        // next larger unit, so the values read like a mixed-radix breakdown.
        long dt = tdiff / 1000;

        long sec = 0;
        long min = 0;
        long hrs = 0;
        long d = 0;
        long mon = 0;
        long yr = 0;

        // Example: dt = 93784 s gives sec = 4, min = 1563 % 60 = 3, hrs = 26 % 24 = 2, d = 1, mon
        // = 0 and yr = 0, which leads to the "1 day 2 hours" phrase.
        sec = dt;
        if (sec>=60) {
            sec = sec % 60;
        }

        min = dt / 60;
        if (min>=60) {
            min = min % 60;
        }

        hrs = dt / 60 / 60;
        if (hrs>=24) {
            hrs = hrs % 24;
        }

        d = dt / 60 / 60 / 24;
        if (d>=30) {
            d = d % 30;
        }

        mon = dt / 60 / 60 / 24 / 30;
        if (mon>=12) {
            mon = mon % 12;
        }

        yr = dt / 60 / 60 / 24 / 30 / 12;

        // With absolute dates requested, a year or more shows only the date, and a day or more
        // shows the date with a time. Otherwise control falls through to the relative phrasing
        // below.
        if (useAbsoluteDate) {
            if (yr > 0) {
                return new SimpleDateFormat("E, MMM dd, yyyy").format(modifiedDate);
            } else if (d > 0) {
                return new SimpleDateFormat("E, MMM dd HH:mm").format(modifiedDate);
            }
        }

        String time = "";
        if (yr > 0) {
            return new SimpleDateFormat("E, MMM dd, yyyy").format(modifiedDate);
        } else if (mon > 0) {
            return new SimpleDateFormat("E, MMM dd, yyyy").format(modifiedDate);
        } else {
            // From 4 days on, only the day count is shown and the hours are dropped.
            if (d > 3) {
                time = context.getString(R.string.time_ago, context.getString(R.string.time_2days, d));
            } else if (d > 0) {
                if (hrs == 0) {
                    if (d == 1) {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_1day));
                    } else {
                       time = context.getString(R.string.time_ago, context.getString(R.string.time_2days, d));
                    }
                } else if (hrs == 1) {
                    if (d == 1) {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_1day_1hour));
                    } else {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_2days_1hour, d));
                    }
                } else {
                    if (d == 1) {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_1day_2hours, hrs));
                    } else {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_2days_2hours, d, hrs));
                    }
                }
            } else if (hrs > 0) {
                if (min == 0) {
                    if (hrs == 1) {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_1hour));
                    } else {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_2hours, hrs));
                    }
                } else if (min == 1) {
                    if (hrs == 1) {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_1hour_1min));
                    } else {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_2hours_1min, hrs));
                    }
                } else {
                    if (hrs == 1) {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_1hour_2mins, min));
                    } else {
                        time = context.getString(R.string.time_ago, context.getString(R.string.time_2hours_2mins, hrs, min));
                    }
                }
            } else if (min > 0) {
                if (min == 1) {
                    time = context.getString(R.string.time_ago, context.getString(R.string.time_1min));
                } else {
                    time = context.getString(R.string.time_ago, context.getString(R.string.time_2mins, min));
                }
            } else {
                // Zero, one and negative differences all land here as "1 sec".
                if (sec <= 1) {
                    time = context.getString(R.string.time_ago, context.getString(R.string.time_1sec));
                } else {
                    time = context.getString(R.string.time_ago, context.getString(R.string.time_2secs, sec));
                }
            }
        }

        return time;
    }

    public static String getIconUrl(final String packageName, final Context context, boolean small) {
        String dpi = context.getString(R.string.dpi) + "";
        String size = (small && (dpi.equals("ldpi") || dpi.equals("mdpi"))) ? "_small" : "";
        return String.format("http://icons.catalog.example/%s%s.png", packageName, size);
    }

    public static String getDefaultIconUrl(final String packageName, final Context context) {
        return getIconUrl(packageName, context, false);
    }

    /**
     * Returns "" when the telephony service gives no ID, a blank one, or throws.
     */
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            if (deviceId != null && !deviceId.trim().equals("")) {
                return deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns ApplicationInfo entries for apps that are not system apps, plus system apps that
     * were updated. An entry that throws is skipped alone, and a failure of the overall query
     * returns whatever was collected.
     */
    public static List getInstalledApps(Context context, boolean populate) {
        List apps = new ArrayList();
        PackageManager pkgMgr = context.getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES also reports packages that were uninstalled with their data
            // kept, so these can appear in the result too.
            List<ApplicationInfo> installed = pkgMgr.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (ApplicationInfo packageInfo : installed) {
                try {
                    boolean isSystem = (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    boolean isUpdate = (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

                    boolean isObtained = false;

                    // keep user-installed apps and updated system apps
                    if (isSystem) {
                        isObtained = isUpdate;
                    } else {
                        isObtained = true;
                    }

                    if (isObtained) {
                        if (populate) {
                            // When populate is set, the label is stored in nonLocalizedLabel.
                            // Later loadLabel calls then return it without going back to the
                            // PackageManager.
                            packageInfo.nonLocalizedLabel = packageInfo.loadLabel(pkgMgr);
                        }
                        apps.add(packageInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorneZa", "Could not load apps.");
        }

        return apps;
    }

    /**
     * Returns the SHA-1 of the string's default-charset bytes as 40 lowercase hex characters. It
     * returns "" on any exception, including null input.
     */
    public static String sha1Hex(String data) {
        String output = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(data.getBytes());
            byte[] digest = md.digest();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps two with a
                // leading zero. For example, byte 0x0a becomes "10a", then "0a".
                buf.append(Integer.toString((digest[i] & 0xFF)+0x100, 16).substring(1));
            }
            output = buf.toString();
        } catch (Exception e) {
            output = "";
            e.printStackTrace();
        }

        return output;
    }

    /**
     * The argument must not be null. Example: "my-cool tag" becomes "#mycooltag", and an input
     * already starting with '#' keeps that single '#'.
     */
    public static String normalizeHashtag(final String hashtag) {
        String output = hashtag.replaceAll(" ", "");
        output = output.replaceAll("-", "");
        if (!output.startsWith("#")) {
            output = "#" + output;
        }

        return output;
    }

    public static String buildAppUrl(String title, String packageName) {
        String permalink = title.toLowerCase();
        // Whitespace characters and literal '+' become '-'. Runs are not merged, so "a  b" gives
        // "a--b".
        permalink = permalink.replaceAll("[\\s+\\t\\n]", "-");
        // Removes backslash, '.', '#', '%', '&', '*', braces, ':', '<', '>', '?', '/' and
        // parentheses. Example: "Cool App: Pro!" becomes "cool-app-pro!".
        permalink = permalink.replaceAll("[\\\\.\\#\\%\\&\\*\\{\\}\\:\\<\\>\\?\\/\\(\\)]", "");
        String url = "";
        try {
            // The multi-argument URI constructor quotes any remaining characters that are illegal
            // in a path, rather than rejecting them.
            URI uri = new URI("http", "catalog.example", "/app/" + permalink + "/" + packageName, null);
            url = uri.toURL().toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            url = "http://catalog.example/app/" + packageName;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = "http://catalog.example/app/" + packageName;
        }

        return url;
    }

    /**
     * Performs blocking network I/O, so it must not run on the UI thread. On any failure or
     * non-2xx reply, the long catalog URL is returned.
     */
    public static String shortenUrl(String title, String packageName) {
        String url = buildAppUrl(title, packageName);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            JSONObject json = new JSONObject();
            json.put("longUrl", url);
            HttpPost httpPost = new HttpPost("https://www.googleapis.com/urlshortener/v1/url");
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
            HttpResponse response = httpClient.execute(httpPost);
            // Integer division by 100 accepts any 2xx status code.
            if (response.getStatusLine().getStatusCode() / 100 == 2 && response.getEntity() != null) {
                String output = EntityUtils.toString(response.getEntity(), "utf-8");
                JSONObject result = new JSONObject(output);
                // A 2xx reply without an "id" field makes the result null rather than the long
                // URL.
                url = result.optString("id", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closes the connection, also when a non-2xx reply's body is left unread
            httpClient.getConnectionManager().shutdown();
        }

        return url;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getCountry(Context context) {
        GeoPlace geoPlace = AppState.getGeoPlace(context);

        String country = "";
        if (!"".equals(geoPlace.getCountry())) {
            country = geoPlace.getCountry();
        }

        return country;
    }

    /**
     * Latitude and longitude are always sent. Country, locality and admin area are sent only when
     * they are not the empty string.
     */
    public static List toLocationParams(GeoPlace geoPlace) {
        List reqParams = new ArrayList();

        try {
            reqParams.add(new BasicNameValuePair("latitude", geoPlace.getLatitude() + ""));
            reqParams.add(new BasicNameValuePair("longitude", geoPlace.getLongitude() + ""));
            if (!"".equals(geoPlace.getCountry()))
                reqParams.add(new BasicNameValuePair("country", geoPlace.getCountry()));
            if (!"".equals(geoPlace.getLocality()))
                reqParams.add(new BasicNameValuePair("locality", geoPlace.getLocality()));
            if (!"".equals(geoPlace.getAdminArea()))
                reqParams.add(new BasicNameValuePair("admin_area", geoPlace.getAdminArea()));
            // loc_hash is the StringHash of "country,adminArea" in decimal, so places in the same
            // country and admin area share one hash.
            reqParams.add(new BasicNameValuePair("loc_hash", StringHash.hash(geoPlace.getCountry() + "," + geoPlace.getAdminArea()) + ""));
        } catch (Exception e) {
            Log.w("TorneZa", "Cannot locate the application event...");
        }

        return reqParams;
    }

    public static List getLocationParams(final Context context) {
        GeoPlace geoPlace = AppState.getGeoPlace(context);
        List reqParams = toLocationParams(geoPlace);
        return reqParams;
    }

    /**
     * Detaches background drawables from the whole subtree and empties every ViewGroup in it.
     * Failures are ignored, and a null view does nothing.
     */
    public static void releaseViewTree(View view) {
        if (view == null) {
            return;
        }
        try {
            if (view.getBackground() != null) {
                // A drawable keeps a reference to its callback view, so clearing it lets the view
                // be released even if the drawable lives on.
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Children are visited before removeAllViews runs below, because getChildAt
                    // can no longer reach them once they are removed.
                    releaseViewTree(((ViewGroup) view).getChildAt(i));
                }

                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            // just ignore
        }
    }

    /**
     * Images on the users host get "_large" before a trailing ".jpg". Other URLs get type=large
     * and size=bigger query parameters. A null URL is returned as null.
     */
    public static String toLargeImageUrl(final String imageUrl) {
        String largeImageUrl = imageUrl;

        if (largeImageUrl != null && largeImageUrl.contains("users.catalog.example")) {
            if (!largeImageUrl.endsWith("_large.jpg") && largeImageUrl.endsWith(".jpg")) {
                // Example: ".../p/42.jpg" becomes ".../p/42_large.jpg". A URL that already ends in
                // "_large.jpg", or does not end in ".jpg", is left unchanged.
                largeImageUrl = largeImageUrl.substring(0, largeImageUrl.length() - 4) + "_large" + ".jpg";
            }
        } else {
            largeImageUrl = appendQueryParam(largeImageUrl, "type", "large");
            largeImageUrl = appendQueryParam(largeImageUrl, "size", "bigger");
        }

        return largeImageUrl;
    }

    // appends name=value before any fragment, using '&' when a query is already present
    private static String appendQueryParam(String url, String name, String value) {
        try {
            String nurl = url;
            int qmi = url.indexOf('?');
            int ai = url.indexOf('#');
            char tok = (qmi != -1) ? '&' : '?';
            String enc = new StringBuilder()
                    .append(tok)
                    .append(URLEncoder.encode(name, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"))
                    .toString();

            if (ai == -1) {
                nurl += enc;
            } else {
                nurl = nurl.substring(0, ai) + enc + nurl.substring(ai);
            }

            return nurl;
        } catch (Exception e) {
            return url;
        }
    }

    public static void uninstallApp(final String packageName, final Context context) {
        // Starts the system uninstall flow for the package, which the user must confirm.
        Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        context.startActivity(uninstall);
    }

    /**
     * Returns a three-way result. true means the server accepted the change and the stored
     * account's bookmark count was updated. false means a 400 reply, or a 200 reply with no stored
     * account. null means any other status or any exception, including a reply without "count".
     */
    public static Boolean updateBookmark(final String mode, final String detail, final Context context) {
        try {
            // Any mode other than exactly "add" removes the bookmark.
            String path = mode.equals("add") ? "/account/bookmarks/add.json" : "/account/bookmarks/remove.json";
            ApiPathRequest request = new ApiPathRequest(HttpMethod.POST, path)
                .addParam("pn", detail).build();

            ApiResponse response = HttpHelper.fetchWithAccount(request, context);
            String responseBody = response.getBody();
            if (response.getStatusCode() == 200) {
                JSONObject responseJson = new JSONObject(responseBody);
                int count = responseJson.getInt("count");
                Account userAccount = Account.load(context);
                if (userAccount != null) {
                    userAccount.setBookmarksCount(count);
                    // Saves the count returned by the server rather than incrementing locally, so
                    // the stored total follows the server.
                    userAccount.save(false);
                    return true;
                }
            } else if (response.getStatusCode() == 400) {
                return false;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return false;
    }

    /**
     * Returns true only for a 200 reply. A 400 reply, any other status and any exception all give
     * false.
     */
    public static boolean recommendApp(final String message, final String detail, final Collection friends, final Context context) {
        try {
            ApiPathRequest request = new ApiPathRequest(HttpMethod.POST, "/account/recommend_app.json")
                .addParam("package_name", detail)
                .addParam("message", message);

            JSONArray addressees = new JSONArray();
            Iterator iterator = friends.iterator();
            while (iterator.hasNext()) {
                // Each friend must be a String. Any other element type throws here, and the catch
                // turns that into false.
                addressees.put((String) iterator.next());
            }

            // The addressee list travels as a JSON array payload, while the package and message
            // are sent as request parameters.
            ApiResponse response = HttpHelper.fetchWithAccount(request.withPayload(addressees.toString()).build(), context);
            if (response.getStatusCode() == 200) {
                return true;
            } else if (response.getStatusCode() == 400) {
                return false;
            }
        } catch (Exception e) {}

        return false;
    }

    public static boolean isValidEmail(final String email) {
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Returns null when the arrays differ in length, or when an exception occurs (for example a
     * null key in the sorted part).
     */
    public static Map mergeToMap(String[] keys, String[] values, int firstTotal) {
        Map fields = null;
        if (keys.length == values.length) {
            try {
                fields = new LinkedHashMap();
                // The first firstTotal pairs keep their input order, and the rest are appended in
                // natural key order. Example: keys [z, a, m, b] with firstTotal 2 give z, a, b, m.
                Map other = new TreeMap();
                for (int i = 0; i < keys.length; i++) {
                    if (i < firstTotal) {
                        fields.put(keys[i], values[i]);
                    } else {
                        other.put(keys[i], values[i]);
                    }
                }
                Iterator it = other.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // If a key from the sorted group already appeared in the first group, put
                    // replaces its value but keeps its earlier position.
                    fields.put(key, other.get(key));
                }
            } catch (Exception e) {
                fields = null;
            }
        }

        return fields;
    }

    public static boolean isNetworkLocationEnabled(final Context context) {
        LocationManager lman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lman.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isNetworkConnected(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is null when there is no connection at all, which also gives false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Opens the balloon activity with the message and the view's on-screen bounds so that it can
     * place itself. Any failure is swallowed.
     */
    public static void showHintBalloon(final View view, final String message) {
        try {
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);
            // This call overwrites the rectangle, so the bounds passed on are the view's visible
            // area in global coordinates.
            view.getGlobalVisibleRect(rect);

            Intent intent = new Intent(view.getContext(), HintBalloonActivity.class)
                .putExtra("com.torneza.HintBalloonActivity.EXTRA_MESSAGE", message);
            intent.setSourceBounds(rect);
            view.getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static void setDarkBackground(View view) {
        if (view == null) {
            throw new IllegalArgumentException("No view");
        }
        Resources resources = view.getContext().getResources();
        int color = resources.getColor(android.R.color.background_dark);
        setStripedBackground(view, color);
    }

    /**
     * Layers a plain colour under a repeating stripe bitmap and sets the result as the view's
     * background. A null view throws IllegalArgumentException.
     */
    public static void setStripedBackground(View view, int color) {
        if (view == null) {
            throw new IllegalArgumentException("No view");
        }
        Context context = view.getContext();
        Resources resources = context.getResources();
        Drawable colorDrawable = new ColorDrawable(color);
        // The cast requires the stripe resource to be a bitmap drawable, because tiling is set
        // through BitmapDrawable.
        BitmapDrawable stripedDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.grey_stripe_5);
        stripedDrawable.setDither(true);
        stripedDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
        // Layer order matters: the colour is drawn first and the stripes on top.
        Drawable backgroundDrawable = new LayerDrawable(new Drawable[] { colorDrawable, stripedDrawable });
        view.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Builds a send intent to the feedback address. The body starts with blank lines and is
     * followed by a block of device, locale, app version and, when an account is stored, user-id
     * details.
     */
    public static Intent createFeedbackIntent(Context context) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@catalog.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject_feedback));

        String meta = "";
        // The leading newlines leave room for the user to type above the diagnostic block.
        meta += "\n\n\n\n\n\n\n\n\n\n\n\n----------------------------\n";
        meta += "SDK: " + android.os.Build.VERSION.SDK + "\n";
        meta += "RELEASE: " + android.os.Build.VERSION.RELEASE + "\n";
        meta += "MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n";
        meta += "MODEL: " + android.os.Build.MODEL + "\n";
        meta += "LOCALE: " + Locale.getDefault().getLanguage() + "\n";
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            int versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
            meta += "APP VERSION: " + versionCode + "\n";
        } catch (Exception e) {}
        Account userAccount = Account.load(context);
        if (userAccount != null) {
            meta += "USER: " + userAccount.getId() + "\n";
        }
        meta += "----------------------------\n\n";
        intent.putExtra(android.content.Intent.EXTRA_TEXT, meta);

        return intent;
    }

    /**
     * Both views share one listener, and a view missing from the current layout is skipped. A null
     * activity throws IllegalArgumentException.
     */
    public static void bindClickListeners(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity needed");
        }

        ActivityClickListener clickListener = new ActivityClickListener(activity);

        View buttonSearch = activity.findViewById(R.id.buttonSearch);
        if (buttonSearch != null) {
            buttonSearch.setOnClickListener(clickListener);
        }

        View headerIcon = activity.findViewById(R.id.headerIcon);
        if (headerIcon != null) {
            headerIcon.setOnClickListener(clickListener);
        }
    }

    /**
     * Returns a new array one element longer with extra at the end, for example [a, b] plus c
     * gives [a, b, c]. A null extra returns the same array instance.
     */
    public static CharSequence[] appendCharSequence(CharSequence[] sources, CharSequence extra) {
        if (extra == null) {
            return sources;
        } else {
            CharSequence[] targets = new CharSequence[sources.length + 1];
            for(int i = 0; i < sources.length; i++) {
                targets[i] = sources[i];
            }
            targets[targets.length - 1] = extra;
            return targets;
        }
    }

    public static void openFacebookLogin(Context context) {
        // The stored session is cleared before the login screen opens, so each login starts
        // without earlier credentials.
        FacebookSessionHelper.clearSession(context);
        Intent loginIntent = new Intent(context, FacebookLoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(loginIntent);
    }

    /**
     * Asks the launcher, by broadcast, to add a home-screen shortcut named "TorneZa" that opens
     * MainActivity with the launcher icon. Any failure is ignored.
     */
    public static void addHomeShortcut(final Context context) {
        try {
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(context, MainActivity.class.getName());

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "TorneZa");

            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_launcher);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Shows the bitmap scaled to cover the profile bar's target size. A null view or context does
     * nothing, and a null image leaves the view unchanged.
     */
    public static void setProfileBarImage(final ImageView imageView, final Bitmap image, final Context context) {
        if (imageView == null || context == null) {
            return;
        }

        if (image != null) {
            imageView.setImageBitmap(image);

            // adjust scaling and image rendering
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int targetWidth = context.getResources().getDimensionPixelSize(R.dimen.profile_bar_imagewidth);
            int targetHeight = context.getResources().getDimensionPixelSize(R.dimen.profile_bar_height);
            // The aspect ratios are compared by cross-multiplying, which avoids division. A wider
            // image is scaled to the target height, otherwise to the target width, so both target
            // sides are covered. Example: a 200×100 image with a 100×100 target gives scale 1.0.
            float scale = imageWidth * targetHeight > targetWidth * imageHeight
                ? targetHeight / (float) imageHeight
                : targetWidth / (float) imageWidth;

            float scaledHeight = scale * imageHeight;

            // If the width-driven scale makes the image taller than the bar, the view's height is
            // raised to fit it. Example: a 100×200 image with a 100×50 target gets a height of
            // 200.
            if (scaledHeight > targetHeight) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.height = (int) scaledHeight;
            }

            Matrix matrix = new Matrix(imageView.getImageMatrix());
            // setScale replaces the copied transform with a pure scale around the origin.
            matrix.setScale(scale, scale);
            imageView.setImageMatrix(matrix);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public static void showLoginDialog(final Context context) {
        // The positive button hands off to the login listener. Cancel has no listener, so it only
        // dismisses the dialog.
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.profile_dialog_please_login_title)
            .setMessage(R.string.profile_dialog_please_login_text)
            .setPositiveButton(R.string.button_login, new LoginDialogClickListener(context))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show();
    }

    public static void showLockedFeatureDialog(final Context context) {
        // Built like the login dialog, but the positive button opens editing through
        // EditFeatureClickListener.
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.profile_dialog_feature_locked_title)
            .setMessage(R.string.profile_dialog_feature_locked_text)
            .setPositiveButton(R.string.button_edit, new EditFeatureClickListener(context))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show();
    }
}
