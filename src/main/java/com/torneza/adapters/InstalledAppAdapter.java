/*
 * Binds ApplicationInfo items to rows that show the app's icon, label, installed version and
 * first-install date. Each row also gets a strip of friend avatars and a hidden mask, both read
 * from a JSON object keyed by package name. getView recycles rows through a ViewCache kept in each
 * row's tag, caches icons per package, and refills the friend child views already in the strip.
 * The same object listens for clicks: the row control opens an options dialog whose items depend
 * on the app's hidden flag, and a friend avatar opens that user's profile.
 */
package com.torneza.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.UserActivity;
import com.torneza.model.UserProfile;
import com.torneza.utils.ImageLoader;
import com.google.android.apps.analytics.tracker.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InstalledAppAdapter extends ArrayAdapter implements View.OnClickListener {
    private final LayoutInflater inflater;
    private JSONObject friendsData;
    private final ImageLoadHandler messageHandler;
    /**
     * Holds icons keyed by package name, so loadIcon runs against the PackageManager only on the
     * first bind of each package.
     */
    private HashMap iconCache;
    private PackageManager packageManager;

    public InstalledAppAdapter(Context context, List apps, JSONObject friendsData) {
        super(context, 0, apps);
        this.iconCache = new HashMap();
        this.inflater = LayoutInflater.from(context);
        this.messageHandler = new ImageLoadHandler();
        this.packageManager = context.getPackageManager();
        // A null argument becomes an empty object, so getView and onClick can call optJSONObject
        // without a null check.
        if(friendsData != null) {
            this.friendsData = friendsData;
        } else {
            this.friendsData = new JSONObject();
        }

    }

    /**
     * Replaces the friend data as given, without the null substitution the constructor does; rows
     * pick it up the next time they are bound.
     */
    public final void setFriendsData(JSONObject friendsData) {
        this.friendsData = friendsData;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ApplicationInfo app = (ApplicationInfo) this.getItem(position);
        ViewFinder holder;
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_installed_app, parent, false);
            holder = new ViewCache(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewFinder) convertView.getTag();
        }

        String packageName = app.packageName;
        String label = app.nonLocalizedLabel.toString();
        ImageView imageIcon = (ImageView) holder.findChildView(R.id.imageAppIcon);
        Drawable icon = (Drawable) this.iconCache.get(packageName);
        if(icon == null) {
            icon = app.loadIcon(this.packageManager);
            this.iconCache.put(packageName, icon);
        }

        imageIcon.setImageDrawable(icon);
        ((TextView) holder.findChildView(R.id.textComment)).setText(label);
        TextView textVersion = (TextView) holder.findChildView(R.id.textAppName);
        TextView textDate = (TextView) holder.findChildView(R.id.textDate);

        try {
            PackageInfo packageInfo = this.packageManager.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            if(versionName != null) {
                textVersion.setText(this.getContext().getString(R.string.app_installed_version) + " " + versionName);
            } else {
                textVersion.setText(R.string.unknown);
            }

            // PackageInfo.firstInstallTime exists only from API level 9, so older devices hide the
            // date line.
            if(Build.VERSION.SDK_INT > 8) {
                long firstInstallTime = packageInfo.firstInstallTime;
                // The pattern gives an abbreviated weekday, a two-digit day, a short month name
                // and a four-digit year in the default locale, after the installed-time prefix.
                SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy");
                textDate.setText(this.getContext().getString(R.string.app_installed_time) + " " + format.format(new Date(firstInstallTime)));
                textDate.setVisibility(View.VISIBLE);
            } else {
                textDate.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            textVersion.setText(R.string.unknown);
            textDate.setVisibility(View.GONE);
        }

        View control = holder.findChildView(R.id.layoutInstalledControl);
        // The ApplicationInfo is stored in the control's tag so onClick can tell which app was
        // tapped.
        control.setTag(app);
        control.setOnClickListener(this);
        // Counts the friend views actually filled; this count decides which leftover children are
        // hidden and whether the strip shows at all.
        int shownFriends = 0;
        LinearLayout layoutFriends = (LinearLayout) holder.findChildView(R.id.layoutFriends);
        JSONObject appData = this.friendsData.optJSONObject(packageName);
        if(appData != null) {
            try {
                boolean hidden = appData.optBoolean("hidden", false);
                holder.findChildView(R.id.hiddenMask).setVisibility(hidden?View.VISIBLE: View.INVISIBLE);
                JSONArray friends = appData.optJSONArray("friends");
                if(friends != null) {
                    int count = friends.length();
                    if(count > 0) {
                        for(int index = 0; index < count; ++index) {
                            String friendId = friends.optString(index);
                            if(friendId != null) {
                                UserProfile cachedProfile = UserProfile.getCachedProfile(this.getContext(), friendId);
                                // Friends without a cached profile are skipped and do not take a
                                // child slot.
                                if(cachedProfile != null) {
                                    LinearLayout friendView;
                                    // Children left from an earlier bind of this recycled row are
                                    // refilled in order, and new ones are inflated and given this
                                    // adapter as listener only when the strip runs short. For
                                    // example, a strip with 2 children and 3 cached friends
                                    // refills children 0 and 1 and inflates a third.
                                    if(shownFriends < layoutFriends.getChildCount()) {
                                        friendView = (LinearLayout)layoutFriends.getChildAt(shownFriends);
                                    } else {
                                        friendView = (LinearLayout)this.inflater.inflate(R.layout.listitem_installed_user, (ViewGroup)null);
                                        friendView.setOnClickListener(this);
                                        layoutFriends.addView(friendView);
                                    }
                                    // This uid tag is what onClick passes to UserActivity when the
                                    // avatar is tapped.
                                    friendView.setTag(cachedProfile.getUid());

                                    ImageView friendIcon = (ImageView) friendView.findViewById(R.id.imageIcon);
                                    Message message = messageHandler.obtainImageMessage(friendIcon, R.drawable.loading_small);
                                    Bitmap profileImage = ImageLoader.loadBitmap(cachedProfile.getPictureUrl(), message);
                                    if(profileImage == null) {
                                        friendIcon.setImageResource(R.drawable.loading_small);
                                    } else {
                                        friendIcon.setImageBitmap(profileImage);
                                    }

                                    friendView.setVisibility(View.VISIBLE);
                                    ++shownFriends;
                                }
                            }
                        }
                    }
                }

                // Hides children beyond those filled in this bind; with 3 existing children and 1
                // friend shown, children 1 and 2 become gone.
                for(int index = shownFriends; index < layoutFriends.getChildCount(); ++index) {
                    layoutFriends.getChildAt(index).setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            holder.findChildView(R.id.hiddenMask).setVisibility(View.INVISIBLE);
        }

        if(shownFriends == 0) {
            layoutFriends.setVisibility(View.GONE);
        } else {
            layoutFriends.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public final void onClick(View view) {
        boolean hidden = false;
        // Only the row control has this id; the other views this adapter listens to are friend
        // avatars, whose tag holds a uid string.
        if(view.getId() == R.id.layoutInstalledControl) {
            AnalyticsTracker.getInstance().trackPageView("/myapps/action");
            ApplicationInfo app = (ApplicationInfo)view.getTag();
            JSONObject appData = this.friendsData.optJSONObject(app.packageName);
            // Apps missing from the friend data count as not hidden and get the regular option
            // list.
            if(appData != null) {
                hidden = appData.optBoolean("hidden", false);
            }

            (new AlertDialog.Builder(this.getContext())).setTitle(app.nonLocalizedLabel).setItems(hidden?R.array.installed_app_options_unhide:R.array.installed_app_options, new AppActionListener(this, app, hidden)).create().show();
        } else {
            UserActivity.openUser((String)view.getTag(), this.getContext());
            BaseListAdapter.logEvent("HeadClick", this.getClass().getName(), "");
        }

    }
}
