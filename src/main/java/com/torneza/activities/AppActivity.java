package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.fragments.AppDetailsFragment;
import com.torneza.fragments.CommentsFragment;
import com.torneza.model.Bookmarks;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.widgets.WebContentActivity;
import com.torneza.widgets.pager.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends WebContentActivity implements OnPageChangeListener {
    
    /**
     * Set from the server response, with the local bookmark store as fallback. updateRibbon lets
     * it override ribbonType.
     */
    boolean bookmarked = false;
    /**
     * Ribbon code from the app JSON: 1 shows the new ribbon, 2 the featured ribbon, any other
     * value hides the ribbon.
     */
    private int ribbonType= 0;
    /**
     * Initial pager page. handleIntent sets it to 1 for comments links, and setupViews passes it
     * to the pager indicator.
     */
    private int startPage = 0;
    String appTitle, packageName;
    AppDetailsFragment details;
    CommentsFragment commentsFragment;
    private ViewPager viewPager;
    private TitlePageIndicator pagerIndicator;
    private String label, category, action;
    /**
     * The numeric value from the link's value parameter, sent with the link's category, action and
     * label as one analytics event in onResume.
     */
    private int trackingValue;
    
    public static void openApp(final String packageName, Context context) {
        // Opens the page with no tracking fields, so the link carries only pname and value=1.
        openAppLink(packageName, context, null, null, null);
    }
    
    public static void openAppLink(final String packageName, final Context context, final String category, final String action, final String label) {
        if (packageName != null && !packageName.equals("")) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("torneza://app?pname=").append(packageName);
            if (category != null && category.length() > 0) {
                urlBuilder.append("&category=").append(category);
            }
            if (action != null && action.length() > 0) {
                urlBuilder.append("&action=").append(action);
            }
            if (label != null && label.length() > 0) {
                urlBuilder.append("&label=").append(label);
            }
            // Every link built here carries value=1, so links made through this method always
            // report a tracking value of 1.
            urlBuilder.append("&value=").append(1);
            if (context != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuilder.toString()))
                        .setPackage(context.getPackageName()));
            }
        }
    }
    
    public static void openComments(final String packageName, Context context) {
        if (packageName != null && !packageName.equals("")) {
            StringBuilder urlBuilder = new StringBuilder();
            // The "comments" host is what makes handleIntent open the pager on its comments page.
            urlBuilder.append("torneza://comments?pname=").append(packageName);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuilder.toString()))
                    .setPackage(context.getPackageName()));
        }
    }
    
    final void updateRibbon() {
        // Skips work once the activity is finishing or when the layout has no ribbon view.
        if (isFinishing()) return;
        ImageView ribbon = (ImageView) this.findViewById(R.id.ribbon);
        if (ribbon == null) return;
        // A bookmark wins over the server's ribbon type. For example, bookmarked with ribbonType 2
        // still shows the bookmark ribbon.
        if (bookmarked) {
            ribbon.setImageResource(R.drawable.ribbon_bookmark);
            ribbon.setVisibility(View.VISIBLE);
        } else {
            switch (ribbonType){
            case 1:
                ribbon.setImageResource(R.drawable.ribbon_new);
                ribbon.setVisibility(View.VISIBLE);
                break;
            case 2:
                ribbon.setImageResource(R.drawable.ribbon_featured);
                ribbon.setVisibility(View.VISIBLE);
                break;
            default:
                ribbon.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    @Override
    protected final void setupViews() {
        setContentView(R.layout.activity_app);
        AppUtils.setDarkBackground(findViewById(android.R.id.content));
        AppUtils.setStripedBackground(findViewById(R.id.layoutLoading),
                getResources().getColor(android.R.color.background_dark));
        AppUtils.setStripedBackground(findViewById(R.id.layoutError),
                getResources().getColor(android.R.color.background_dark));
        
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Leaves a 3-pixel gap between the pager's pages.
        viewPager.setPageMargin(3);
        viewPager.setAdapter(new AppPagerAdapter(this, getSupportFragmentManager()));
        
        pagerIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);
        pagerIndicator.setOnPageChangeListener(this);
        // The indicator both drives the pager and receives page changes, so onPageSelected runs
        // through it.
        pagerIndicator.setViewPager(viewPager, startPage);
        
        // Presumably wires the layout's buttons to bookmarkApp, installApp and shareApp, which
        // take a View for that purpose.
        AppUtils.bindClickListeners(this);
    }
    
    
    /* On Page Change Listener */
    @Override
    public final void onPageScrollStateChanged(int position) {
    }
    
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    protected final void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        // For a comments link the start page becomes 1. If the pager already exists, it is moved
        // directly, because setupViews only applies startPage when it builds the pager.
        if (uri.getHost().equals("comments")) {
            this.startPage = 1;
            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }
        }
        packageName = uri.getQueryParameter("pname");
        label = uri.getQueryParameter("label");
        category = uri.getQueryParameter("category");
        action = uri.getQueryParameter("action");
        // A missing or non-numeric value makes parseInt throw NumberFormatException, which falls
        // back to 0. For example, "value=abc" or no value gives 0.
        try { trackingValue = Integer.parseInt(uri.getQueryParameter("value")); } catch (NumberFormatException e) { trackingValue = 0; }
    }
    
    @Override
    protected final void onContentLoaded(ApiResponse response) throws JSONException {
        TextView errorText = (TextView) findViewById(R.id.layoutError); 
        // A null response means the request failed. The error text, and a retry dialog unless the
        // activity is closing, replace the loading and content layouts.
        if (response == null) { 
            errorText.setText(getResources().getString(R.string.message_network_error));
            errorText.setVisibility(View.VISIBLE);
            this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            this.findViewById(R.id.layoutContent).setVisibility(View.GONE);
            if (!this.isFinishing()) showDialog(1);
            return;
        }
        int code = response.getStatusCode();
        if (code == 200) {
            JSONObject json = new JSONObject(response.getBody());
            final JSONObject app = json.optJSONObject("app");
            // Shows the error layout when the details fragment is not attached yet, the JSON has
            // no "app" object, or the app has no "title". optString with a null default returns
            // null only when the key is absent.
            if (details == null || app == null || app.optString("title", null) == null) {
                this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                this.findViewById(R.id.layoutContent).setVisibility(View.GONE);
                this.findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
            } else {
                // bindApp fills the details page and returns the package name, which replaces the
                // one from the link. If it returns null, the layouts are left unchanged, so
                // loading stays on screen.
                packageName = details.bindApp(app);
                appTitle = app.optString("title");
                if (packageName != null) {
                    if (AppUtils.isPackageInstalled(this, packageName)) {
                        Button buttonInstall = (Button) this.findViewById(R.id.buttonInstall);
                        buttonInstall.setText(R.string.app_more);
                    }
                    
                    // The server's "bookmarked" flag wins. The local store is consulted only when
                    // the flag is absent, and it is then rewritten without a broadcast to match
                    // the result.
                    bookmarked = json.optBoolean("bookmarked", Bookmarks.isBookmarked(this, packageName));
                    if (bookmarked) Bookmarks.addBookmark(this, packageName, false);
                    else Bookmarks.removeBookmark(this, packageName, false);
                    ribbonType = app.optInt("ribbon", 0);
                    updateRibbon();
                    
                    Button bookmark = (Button) this.findViewById(R.id.buttonBookmark);
                    bookmark.setText(bookmarked ? R.string.app_unbookmark : R.string.app_bookmark);
                    
                    this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    this.findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.layoutError).setVisibility(View.GONE);
                }
            }
        } else if (code == 404) {
            // For 404 the text is cleared and a not-found image is shown instead. Tapping the
            // image triggers AppFinishListener.
            errorText.setText("");
            errorText.setVisibility(View.VISIBLE);
            this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            this.findViewById(R.id.layoutContent).setVisibility(View.GONE);
            ImageView errorImage = (ImageView) findViewById(R.id.errorImage);
            errorImage.setImageResource(R.drawable.not_found_app);
            errorImage.setVisibility(View.VISIBLE);
            errorImage.setOnClickListener(new AppFinishListener(this));
        } else {
            String message = this.getString(R.string.error_occured);
            try {
                // Uses the body's "message" field when the body is JSON. A body that does not
                // parse keeps the generic error text.
                JSONObject error = new JSONObject(response.getBody());
                message = error.optString("message", this.getString(R.string.error_occured));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
            this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            this.findViewById(R.id.layoutContent).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected final ApiRequest buildRequest() {
        // The package name comes from the link's pname parameter, so handleIntent has to run
        // before this request is built.
        return new ApiPathRequest(HttpMethod.GET, "apps/show.json").
                addParam("package_name", packageName).build();
    }
    
    @Override
    public final void onPageSelected(int position) {
        switch (position) {
        // Only the comments page, index 1, records a page view. For package "a.b" the path is
        // "/discussions/app/a.b".
        case 1:
            final String url = "/discussions/app/" + packageName;
            com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(url);
            break;
        }
    }
    
    public void bookmarkApp(final View v) {
        final Account account = Account.load(this);
        // Bookmarking needs a stored account whose type is 200. With no account, or another type,
        // the login dialog is shown instead.
        if (account == null || account.getType() != 200) {
            AppUtils.showLoginDialog(this);
        } else {
            if (packageName != null) {
                // The pressed button is passed to the task. The click is tracked as soon as the
                // task is started.
                new BookmarkTask(this, packageName, (Button) v).execute();
                trackEvent("Click", "ToggleBookmark", packageName, 1);
            }
        }
    }
    
    public void installApp(final View v) {
        // An app that is already installed gets the options dialog instead of another trip to the
        // market.
        if (AppUtils.isPackageInstalled(this, packageName)) {
            this.showDialog(2);
        } else {
            AppUtils.openMarket(packageName, this);
            trackEvent("Click", "Install", packageName, 1);
        }
    }
    
    public void shareApp(final View v) {
        AppShareActivity.start(packageName, appTitle, this);
        trackEvent("Click", "ShareApp", packageName, 1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        switch (id) {
        case 1:
            return new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.message_retry)
                    .setPositiveButton(R.string.button_retry, new AppRetryListener(this))
                    .setNegativeButton(android.R.string.cancel, new AppFinishDialogListener(this))
                    .create();
        case 2:
            // The options dialog is titled with the app's title, or with the "more" label when no
            // title has loaded yet.
            String title = appTitle != null ? appTitle : getString(R.string.app_more);
            return new AlertDialog.Builder(this).setTitle(title).
                setItems(R.array.app_page_options,
                    new AppOptionsClickListener(this))
                .create();
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on an app that is not bookmarked locally returns RESULT_OK with its package
            // name to the caller and finishes. Returning false leaves the key unconsumed. A
            // bookmarked app takes the default back handling.
            if (!Bookmarks.isBookmarked(this, packageName)) {
                final Intent intent = new Intent();
                intent.putExtra("package_name", packageName);
                this.setResult(RESULT_OK, intent);
                finish();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        final String url = "/app/" + packageName;
        com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(url);
        // The link's tracking fields are sent only when a category was given. A missing action or
        // label is sent as an empty string.
        if (category != null) {
            trackEvent(category, action == null ? "" : action, 
                    label == null ? "" : label, trackingValue);
        }
        // The install button is refreshed on every resume, because the app may have been installed
        // or removed while this screen was in the background.
        if (packageName != null) {
            Button buttonInstall = (Button) this.findViewById(R.id.buttonInstall);
            if (AppUtils.isPackageInstalled(this, packageName)) {
                buttonInstall.setText(R.string.app_more);
            } else {
                buttonInstall.setText(R.string.app_install);
            }
        }
    }
    
    
}
