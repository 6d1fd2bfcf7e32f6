/*
 * Lists the user's bookmarked apps from the server and copies each returned package into the local
 * Bookmarks store while parsing. Tapping a row opens the app's detail screen for a result, and an
 * OK result with a package name drops that app from the list. The Clear button shows confirm
 * dialog 2, and a hash of the local bookmarks taken in onCreate lets onResume reload only when
 * they changed. The static clearBookmarks posts the clear request, and startClearBookmarks starts
 * a ClearBookmarksTask at most once.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.adapters.AppListAdapter;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.model.AppEntry;
import com.torneza.model.Bookmarks;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.widgets.AbstractListActivity;
import com.torneza.widgets.pager.TitlePageIndicator;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksActivity extends AbstractListActivity {
	
	/**
	 * Stays null until startClearBookmarks first runs, and serves as the guard against starting a
	 * second task.
	 */
	ClearBookmarksTask clearTask = null;

	/**
	 * Returns true on HTTP 200 when "success" is true. The local count is zeroed only
	 * when an account exists and success is true. Any exception gives false.
	 */
	public static boolean clearBookmarks (Context context) {
		boolean result = false;
		try {
			final ApiRequest request = new ApiPathRequest(HttpMethod.POST, "/account/bookmarks/clear.json")
					.addParam("action", "clear").build();
			ApiResponse response = HttpHelper.fetchWithAccount(request, context);
			if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
				JSONObject json = new JSONObject(response.getBody());
				Account account = Account.load(context);
				if ((account != null) && (json.getBoolean("success"))) {
					account.setBookmarksCount(0);
					account.save(false);
				}
				// This read runs even when there is no account, so a missing success key throws
				// here and the result stays false.
				result = json.getBoolean("success");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public final BaseListAdapter createAdapter(List bookmarks) {
		if (bookmarks == null) { // not loaded yet
			bookmarks = new ArrayList<AppEntry>();
		}
		return new AppListAdapter(this, bookmarks);
	}

	/**
	 * Each available entry is also stored in the local Bookmarks, and the result comes back
	 * unchanged, including when it is null or empty.
	 */
	@Override
	public final List parseItems(JSONArray jsonArray) {
		List result = AppEntry.filterAvailable(this, true, jsonArray);
		if ((result != null) && (result.size() > 0)) {
			for (ListIterator it = result.listIterator(); it.hasNext();) {
				AppEntry entry = (AppEntry) it.next();
				Bookmarks.addBookmark(this, entry.packageName, false);
			}
			return result;
		} else
			return result;
	}

	@Override
	public final void handleIntent(Intent intent) {
		// Registers the list for context menus and binds this screen's click listeners each time
		// an intent is handled.
		registerForContextMenu(getListView());
		AppUtils.bindClickListeners(this);
	}

	@Override
	public final void onPageHeader(JSONObject json) {
	}
	
	@Override
	public final boolean showRetryButton () {
		return false;
	}
	
	/**
	 * Request code for the detail screen; onActivityResult matches the same value, though its
	 * switch reads the parameter, which shadows this field.
	 */
	private final int requestCode = 10;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10: {
			// Removes only the first row whose package matches and redraws; for example, rows a,
			// b, c with b returned leave a, c.
			if (resultCode == RESULT_OK){
				final String packageName = data.getStringExtra("package_name");
				if (packageName != null && packageName != "") {
					List appLists = controller.adapter.getItems();
					ListIterator itr = appLists.listIterator();
					while (itr.hasNext()) {
						if(((AppEntry)itr.next()).packageName.equals(packageName)) {
							itr.remove();
							controller.adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
			break;
		}
		}
	}
	
	@Override
	protected void onListItemClick (ListView listView, View v, int position, long id) {
		final Intent intent;
		AppEntry entry = (AppEntry) controller.adapter.getItem(position);
		if (entry != null) {
			final Uri uri = Uri.parse("torneza://app?pname=" + entry.packageName);
			intent = (new Intent(Intent.ACTION_VIEW, uri)).setPackage(getPackageName());
			startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	public final ApiRequest buildRequest () {
		return new ApiPathRequest(HttpMethod.GET, "account/bookmarks/show.json").build();
	}
	
	@Override
	protected final void initViews () {
		super.initViews();
		findViewById(R.id.Button_Clear).setOnClickListener(this);
		((TitlePageIndicator)findViewById(R.id.pagerIndicator)).setTitleProvider(new BookmarksPagerAdapter(this));
	}
	
	@Override
	public final int getLayoutId() {
		return R.layout.activity_bookmarks;
	}
	
	@Override
	public final String getEmptyText() {
		return getString(R.string.bookmarks_empty);
	}

	/**
	 * clearTask is never reset to null here, so repeat calls start no second task. Type 200 counts
	 * as authenticated; any other account, or none, gets the login dialog.
	 */
	final synchronized void startClearBookmarks () {
		Account account = Account.load(this);
		if ((account != null) && (account.getType() == 200)) { // authenticated
			if (clearTask == null) {
				clearTask = new ClearBookmarksTask(this);
				clearTask.execute();
			}
		} else {
			AppUtils.showLoginDialog(this);
		}
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.Button_Clear: {
			showDialog(2);
			break;
		}
		default:
			super.onClick(view);
		}
	}
	
	/**
	 * Stays 0 when no account existed in onCreate, so onResume then reloads for any bookmarks hash
	 * other than 0.
	 */
	private int bookmarksHash = 0;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Account account = Account.load(this);
		if(account!=null) {
			bookmarksHash = Bookmarks.getBookmarks(this).hashCode();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The base result here is discarded; for ids other than 2 and 4 only the final base call's
		// result is returned.
		super.onCreateDialog(id);
		switch (id) {
		case 2: {
			return new AlertDialog.Builder(this)
			.setMessage(R.string.bookmarks_clear_all_confirm)
			.setPositiveButton(R.string.button_yes, new ClearBookmarksClickListener(this))
			.setNegativeButton(android.R.string.cancel, null).create();
		}
		// Retry dialog shown after a failed operation; its positive button clears again.
		case 4: {
			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.message_retry)
			.setPositiveButton(R.string.button_retry, new ClearBookmarksClickListener(this))
			.setNegativeButton(android.R.string.cancel, null).create();
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
    protected void onResume() {
		super.onResume();
		Account userAccount = Account.load(this);
		// Reloads only when the local bookmarks hash differs from the one taken in onCreate; the
		// stored hash is not updated here, so later resumes keep comparing against that first
		// value.
		if (userAccount != null) {// authenticated
			if(Bookmarks.getBookmarks(this).hashCode()!=bookmarksHash) {
				reloadList();
			}
		}
	}
	
	/**
	 * Records a page view on every start, not only when the activity is created.
	 */
	@Override
    protected void onStart() {
    	super.onStart();
    	
    	// Page view tracking
    	com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/mybookmarks");
    }
}
