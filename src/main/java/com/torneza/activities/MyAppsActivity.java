/*
 * Lists installed apps and opens an app's screen when one is tapped. The adapter is built over the
 * static apps list and appsJson, and onStart launches a LoadAppsTask each time the screen becomes
 * visible. A receiver for the app-hidden and app-unhidden broadcasts is registered in onCreate and
 * unregistered in onDestroy. The menu key starts AppsSyncService instead of opening a menu.
 */
package com.torneza.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedListActivity;
import com.torneza.adapters.InstalledAppAdapter;
import com.torneza.services.AppsSyncService;
import com.torneza.utils.AppUtils;
import com.torneza.widgets.pager.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the installed apps list
 */
public class MyAppsActivity extends TrackedListActivity {

    /**
     * Static, so its contents are shared by every instance of this screen and outlive each one.
     */
    static final List apps = new ArrayList();

    InstalledAppAdapter adapter;
    JSONObject appsJson = new JSONObject();

	private BroadcastReceiver receiver = new MyAppsBroadcastReceiver(this); 
	
	/**
	 * Register broadcast receiver for apps being hidden/unhidden
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_myapps);

		((TitlePageIndicator) findViewById(R.id.pagerIndicator)).setTitleProvider(new MyAppsPagerAdapter(this));

		AppUtils.setDarkBackground(findViewById(android.R.id.content));
		AppUtils.bindClickListeners(this);

		adapter = new InstalledAppAdapter(this, apps, appsJson);
		setListAdapter(adapter);

		// Any registration error is swallowed, and the screen then gets no hide or unhide
		// broadcasts.
		try {    		
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.torneza.BROADCAST_APP_HIDDEN");
			filter.addAction("com.torneza.BROADCAST_APP_UNHIDDEN");
			registerReceiver(receiver, filter);
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Unregister the broadcast receiver
	 */
	@Override
	protected void onDestroy() {
		try {			
			// Errors are ignored, for example when registration failed in onCreate and there is
			// nothing to unregister.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
    /**
     * The menu key starts syncing the apps in the background
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The key is consumed instead of opening a menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	// Each press sends a new start request to the service.
        	startService(new Intent(this, AppsSyncService.class));
            handled = true;
        } else
        	handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    /**
     * Click on list item, open the screen of that app
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The item is cast to ApplicationInfo; a null item does nothing.
        final ApplicationInfo info = (ApplicationInfo)adapter.getItem(position);
        if (info != null) {
            AppActivity.openApp(info.packageName, this);
        }
    }

    /**
     * Async load all installed apps
     */
    @Override
    public void onStart() {
        super.onStart();
        com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/myapps");
        (new LoadAppsTask(this)).execute();
    }
    

}
