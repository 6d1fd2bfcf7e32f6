/*
 * Shows one app's icon and title with a list of friends to share it with, then checks the chosen
 * channels before sharing. The list joins friends fetched by the server request with friends read
 * from a local content provider, each group under its own header row. The adapter made in
 * createAdapter is kept in a field so share can read its checkboxes and selections. share then
 * asks to connect a missing account through dialog 23 or 3, warns that nothing is chosen, or runs
 * AppShareTask.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.ShareListAdapter;
import com.torneza.model.ContactEntry;
import com.torneza.model.Account;
import com.torneza.model.db.FriendsContract;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.AbstractListActivity;
import com.torneza.widgets.pager.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppShareActivity extends AbstractListActivity {

	private Handler handler;
	String packageName;
	ShareListAdapter adapter;
	String title;
	ImageView icon;
	private final int initialCount = 0;

	public AppShareActivity() {
		super();
		// The handler is made in the constructor so it already exists when handleIntent asks it for
		// a message.
		handler = new AppIconHandler(this);
	}

	/**
	 * Callers pass the package name and title as extras, and handleIntent reads them back with the
	 * same keys.
	 */
	public static void start(String packageName, String title,
			Context context) {
		Intent intent = new Intent(context, AppShareActivity.class);
		intent.putExtra("com.torneza.activities.EXTRA_PACKAGE_NAME", packageName);
		intent.putExtra("com.torneza.activities.EXTRA_TITLE", title);
		context.startActivity(intent);
	}

	/**
	 * A null list means nothing is loaded yet, so an empty list is used; the adapter also takes
	 * item clicks on the list view, and share later reads it through the field.
	 */
	@Override
	public final BaseListAdapter createAdapter(final List friends) {
		adapter = new ShareListAdapter(
				this,
				friends == null ? new ArrayList<ContactEntry>(100)
						: friends);
		getListView().setOnItemClickListener(adapter);
		return adapter;
	}

	/**
	 * Puts local friends first. The server friends are sorted and get a header only when there is
	 * at least one; the sorted local friends are then inserted at the front and get their own
	 * header when the cursor had rows. With 1 local and 2 server friends the result is [local
	 * header, local1, server header, server1, server2].
	 */
	@Override
	public final List parseItems(JSONArray jsonArray) {
		ArrayList<ContactEntry> list = ContactEntry.fromJsonArray(jsonArray);
		Collections.sort(list);
		if (list.size() > 0)
			list.add(0, new ContactEntry(getString(R.string.share_my_facebook_friends)));
		Cursor cursor = getContentResolver().query(FriendsContract.silentUri, new String[]{"uid", "username", "pcitureUrl"}, null, null, null);
		ArrayList<ContactEntry> localFriends = new ArrayList<ContactEntry>();
		try {
			while (cursor.moveToNext()) {
				// Column order follows the projection: uid, username, then the picture column.
				ContactEntry entry = new ContactEntry(cursor.getString(0), cursor.getString(1), 0);
				entry.pictureUrl = cursor.getString(2);
				localFriends.add(entry);
			}
			Collections.sort(localFriends, new ContactEntryComparator(this));
			list.addAll(0,localFriends);
			if (cursor.getCount() > 0)
				list.add(0, new ContactEntry(getString(R.string.share_my_torneza_friends)));
		} finally {
			// The finally block closes the cursor even if reading or sorting throws.
			cursor.close();
		}
		return list;
	}

	/**
	 * The title falls back to the package name when missing or empty, and the icon and title views
	 * are filled only when a package name is present.
	 */
	@Override
	public final void handleIntent(Intent intent) {
		icon = (ImageView) findViewById(R.id.iconView);
		if ((intent != null) && (intent.getExtras() != null)) {
			packageName = intent.getStringExtra("com.torneza.activities.EXTRA_PACKAGE_NAME");
			title = intent.getStringExtra("com.torneza.activities.EXTRA_TITLE");
			if ((title == null) || (title.length() == 0))
				title = packageName;
			if (packageName != null) {
				Message message = handler.obtainMessage(0);
				Bitmap bitmap = ImageLoader.loadBitmap(AppUtils
						.getDefaultIconUrl(packageName, this), message);
				// With no bitmap returned, the platform's default app icon is shown; the handler
				// message is passed to the loader along with the icon URL.
				if (bitmap == null)
					icon.setImageResource(android.R.drawable.sym_def_app_icon);
				else
					icon.setImageBitmap(bitmap);
				TextView textTitle = (TextView) findViewById(R.id.textAppTitle);
				textTitle.setText(title);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 310 with result 123 reloads the list, and the base class still sees every
		// result.
		if ((requestCode == 310) && (resultCode == 123))
			reloadList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// These ids match the ones share shows; both connect dialogs use the same listener, and
		// any other id goes to the base class.
		switch (dialogId) {
		case 3:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.profile_connect_twitter)
					.setMessage(R.string.profile_connect_twitter_hint)
					.setPositiveButton(R.string.button_connect,
							new EditAccountDialogListener(this))
					.setNegativeButton(android.R.string.cancel, null).create();
		case 23:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.profile_connect_facebook)
					.setMessage(R.string.profile_connect_facebook_hint)
					.setPositiveButton(R.string.button_connect,
							new EditAccountDialogListener(this))
					.setNegativeButton(android.R.string.cancel, null).create();
		} // switch
		return super.onCreateDialog(dialogId);
	}

	@Override
	public final void onPageHeader(JSONObject json) {
	}

	@Override
	public final void onError(ApiError error) {
		// An auth error opens the login screen and closes this one; other errors get the base
		// handling.
		if (ApiError.isAuthError(error)) {
			AppUtils.openFacebookLogin(this);
			finish();
		} else {
			super.onError(error);
		}
	}

	@Override
	public final ApiRequest buildRequest() {
		return new ApiPathRequest(HttpMethod.GET, "http://api.social.example/3/friends/from_sns.json").build();
	}
	
	@Override
	protected final void initViews () {
		super.initViews();
		((TitlePageIndicator) findViewById(R.id.pagerIndicator)).setTitleProvider(new SharePagerAdapter(this));
	}
	
	/**
	 * Checks run in order and stop at the first hit, so a checked Facebook box with no linked
	 * account shows dialog 23 even if Twitter is also unlinked. Nothing happens when no account is
	 * saved.
	 */
	public void share(View v){
		Account userAccount = Account.load(this);
		if (userAccount != null) {
			// check share with FB
			if (adapter.isFacebookChecked() && userAccount.getFacebook() == null) {
				showDialog(23);
			} else if (adapter.isTwitterChecked() && userAccount.getTwitter() == null) {
				showDialog(3);
			} else if (!adapter.isFacebookChecked() && !adapter.isTwitterChecked()
					&& adapter.getSelectedItems().isEmpty()) { // we should have at least one checked
				Toast.makeText(this, R.string.share_at_least_with_one,
						Toast.LENGTH_SHORT).show();
			} else {
				// launch share task
				new AppShareTask(this).execute();
			}

		} // userAccount
	}

	@Override
	public final int getLayoutId() {
		return R.layout.activity_appshare;
	}
}
