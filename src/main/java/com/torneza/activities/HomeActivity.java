/*
 * Hosts the signed-in home screen: a user header, a pager of list fragments that opens on the home
 * page at index 1, and a sliding notifications drawer backed by a content-provider cursor.
 * onCreate sends the user to login when no account is stored. Otherwise it binds views, starts the
 * sync services, schedules the half-hour tick, registers a content observer and a broadcast
 * receiver, and starts shake detection; onDestroy undoes those registrations. While the drawer is
 * open, onScroll collects the sids of visible unread rows into unreadIds, and closing the drawer
 * starts MarkNotificationsReadTask. Default shared preferences hold the swipe-hint flag, the
 * highest remote dialog id shown, the avatar-hint flag and the last notifications sync time.
 */
package com.torneza.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedFragmentActivity;
import com.torneza.adapters.NotificationAdapter;
import com.torneza.fragments.BaseListFragment;
import com.torneza.model.Account;
import com.torneza.model.UserProfile;
import com.torneza.model.db.NotificationsContract;
import com.torneza.receivers.Ticker;
import com.torneza.services.AppsSyncService;
import com.torneza.services.HomeSyncService;
import com.torneza.services.NotificationsSyncService;
import com.torneza.utils.AppUtils;
import com.torneza.utils.AppState;
import com.torneza.utils.ImageLoader;
import com.torneza.utils.Refreshable;
import com.torneza.utils.ShakeDetector;
import com.torneza.widgets.pager.OnTabReselectedListener;
import com.torneza.widgets.pager.TitlePageIndicator;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Activity
 * <p>
 * Screen that starts after user is logged in. It shows the user's header,
 * a {@link ViewPager} with its {@link TitlePageIndicator}, and a
 * {@link SlidingDrawer} with the notifications list.
 * </p>
 * 
 * <p>
 * Unread notifications that become visible while the drawer is open are
 * collected and marked as read when the drawer is closed.
 * </p>
 */
public final class HomeActivity extends TrackedFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener,
		SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerScrollListener, Refreshable, OnTabReselectedListener {

	/* Dialog ids for this activity */
	private static final int DIALOG_LOGOUT = 213;
	/**
	 * Shown once, on the first press of the friends button, in place of opening MyFriendsActivity.
	 * Its continue button is handled by MyFriendsClickListener in onCreateDialog.
	 */
	private static final int DIALOG_FIRST_TIME_AVATAR = 21345;

	/**
	 * Message code posted to uiHandler to drive the swipe hint. hideSwipeHint removes pending
	 * messages with this code so the hint is not shown again after it has been hidden.
	 */
	static final int ID_HINT = 2113;

	/* Public shared prefs constants */
	public static final String PREF_SHOW_SWIPE_HINT = "com.torneza.home.PREF_SHOW_SWIPE_HINT";
	/**
	 * Holds the highest remote dialog id already shown. When the key is absent the read falls back
	 * to -1, so on first use any id of 0 or more qualifies.
	 */
	public static final String PREF_DIALOG_SHOWED = "com.torneza.home.PREF_DIALOG_SHOWED";
	/**
	 * Read with a default of true, so the avatar dialog appears until the first friends-button
	 * press sets this to false.
	 */
	public static final String PREF_HINT_AVATAR = "com.torneza.utils.HINT_AVATAR";

	/** Detector which calls {@link #refresh()}, null if it can't be created */
	private ShakeDetector shakeDetector;

	/** Notifications drawer */
	private SlidingDrawer notificationsDrawer;

	/** Notifications counter badge */
	private TextView notificationCountView;

	/** list to show notification in it's drawer */
	private ListView notificationsList;

	/** Adapter for notifications list view */
	private NotificationAdapter notificationsAdapter;

	/** Layout inflater local instance */
	private LayoutInflater inflater;

	/** TextView to draw installed apps counter */
	TextView myAppsCounter;

	/** Main pager for fragments */
	private ViewPager viewPager;

	/** {@link TitlePageIndicator} at the Top */
	private TitlePageIndicator pageIndicator;

	/** Preferences */
	private SharedPreferences prefs;
	/** Location listener for this activity */
	private LocationListener locationListener = new LocationUpdateListener(this);

	/** User's name at the header view */
	private TextView screenNameView;
	/** User's Bio under name */
	private TextView aboutMeView;
	/** User's avatar at the header */
	private ImageView myAvatarView;

	/** User's Bookmarks count at the header */
	private TextView bookmarksCountView;

	/** User's friends count at the header */
	private TextView friendsCountView;

	/** Notification ids which waiting to be marked as read */
	HashSet unreadIds = new HashSet();

	/** Receiver for account, profile image and remote dialog broadcasts */
	private BroadcastReceiver accountReceiver = new HomeSyncReceiver(this);

	/**
	 * Observer for unread messages. It will be notified about to update view
	 * with message count badge.
	 * */
	private ContentObserver contentObserver = new UnreadCountObserver(this,
			new Handler());

	/** UI handler to display messages in UI thread */
	private Handler uiHandler = new HintSwipeHandler(this);

	/** Text shown in the installed apps counter */
	static String appCount=".";
	
	/** current user */
	private Account currentUser;

	/** A {@link DisplayMetrics} object instance */
	private DisplayMetrics displayMetrics = new DisplayMetrics();

	/** Bind and draw user's personal info in the header */
	void bindUserHeader(Account account) {
		// Called from onResume with a freshly loaded account, so the header is redrawn every time
		// the screen returns. A bio that is null or only whitespace hides its view entirely
		// instead of leaving an empty line.
		this.screenNameView.setText(account.getUsername());
		if (account.getBio() != null && !"".equals(account.getBio().trim())) {
			this.aboutMeView.setVisibility(View.VISIBLE);
			this.aboutMeView.setText(account.getBio());
		} else {
			this.aboutMeView.setVisibility(View.GONE);
		}
		// The counts are concatenated with an empty string because setText(int) would treat a
		// plain number as a string resource id.
		this.bookmarksCountView.setText(account.getBookmarksCount() + "");
		this.friendsCountView.setText(account.getFriendsCount() + "");

		final Bitmap b = account.getProfileBitmap();

		// When the account has no bitmap, the avatar view keeps whatever it showed before.
		if (b != null) {
			this.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);

			AppUtils.setProfileBarImage(myAvatarView, b, this);

			// The stored top margin is multiplied by the freshly read display density to get
			// pixels. For example, a margin of 10 at density 1.5 scrolls the image up by 15 px.
			myAvatarView.scrollTo(0,
					(int) (account.getPictureMarginTop() * displayMetrics.density));

		}

	}

	/** Hide helpful swipe message from the screen */
	private void hideSwipeHint() {

		/* Remove animation swiping to another screen hint */
		uiHandler.removeMessages(ID_HINT);

		/* Hide swipe hint from the screen */
		findViewById(R.id.hint_swipe_text).setVisibility(View.INVISIBLE);
		// The text and the animated hint are both hidden. The commit persists the flag, so
		// onCreate skips the hint on later launches.
		findViewById(R.id.hint_swipe).setVisibility(View.INVISIBLE);

		/* Also mark as not showed in preferences */
		prefs.edit().putBoolean(PREF_SHOW_SWIPE_HINT, false).commit();
	}

	/** Refresh page in viewpager at given position */
	private synchronized void refreshPage(int pageIndex) {

		/* get fragment from fragment manager */
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + viewPager.getId() + ":" + pageIndex);

		/* Check and refresh it */
		if (fragment != null && fragment instanceof BaseListFragment) {

			((BaseListFragment) fragment).reload();
			// The fragment is looked up by a tag built from the pager's view id and the page
			// index. If no fragment has that tag, or it is not a BaseListFragment, nothing reloads
			// and no toast appears. The method is synchronized on the activity, so shake refreshes
			// and tab reselects run one at a time.
			Toast.makeText(this, R.string.toast_refreshing, Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Sets read to 1 on rows with this sid that are still unread and returns the number of rows
	 * changed. A second call with the same sid returns 0, because the read=0 condition no longer
	 * matches.
	 */
	int markNotificationsRead(final String sid) {
		final ContentValues values = new ContentValues();
		values.put("read", 1);

		return this.getContentResolver().update(NotificationsContract.notifyUri,
				values, "sid=? AND read=0", new String[] { sid });

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torneza.utils.Refreshable#refresh()
	 */
	@Override
	public void refresh() {

		/* Check if shake option is enabled */
		if (prefs.getBoolean("settings_shake_to_refresh",
				true)) {

			// Reached from the shake detector. The setting defaults to true, so shaking refreshes
			// the page the indicator reports as current unless the user has turned the option off.
			refreshPage(pageIndicator.getCurrentPage());
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(
	 * int, float, int)
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged
	 * (int)
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Show remote dialog to user. A dialog is shown only once per id, unless
	 * it's forced.
	 * 
	 * @param json
	 *            Remote dialog
	 * 
	 * @throws JSONException
	 *             If something bad happens due to parsing data coming from
	 *             server
	 */
	public void showRemoteDialog(JSONObject json) throws JSONException {

		/* If it's been shown earlier, ignore it */
		if (json != null) {

			// getInt and getString throw JSONException when id, title or message is missing. That
			// ends the method before any preference is written.
			final int dialogId = json.getInt("id");

            boolean force = json.optBoolean("force", false);
			// Ids work as an increasing watermark. With 5 stored, id 4 is skipped and id 7 is
			// shown; force shows any id regardless of the stored value.
			if (force || dialogId > prefs.getInt(PREF_DIALOG_SHOWED, -1)) {

				final String title = json.getString("title");
				final String message = json.getString("message");

				final String btnPositiveTitle = json.optString(
						"positive_button_title", null);

				final String btnPositiveIntent = json.optString(
						"positive_button_intent", null);

				final String btnNeutralTitle = json.optString(
						"neutral_button_title", "");

				final String btnNeutralIntent = json.optString(
						"neutral_button_intent", null);

				// When the JSON has no negative title, the platform OK label is used, so the
				// dialog gets a negative button.
				final String btnNegativeTitle = json.optString(
						"negative_button_title", getString(android.R.string.ok));

				final String btnNegativeIntent = json.optString(
						"negative_button_intent", null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(title).setMessage(Html.fromHtml(message));

				// Ok button defaults to ok
				if (btnNegativeTitle != null) {
					// A button with no intent string gets a null listener, so pressing it only
					// dismisses the dialog.
					builder.setNegativeButton(btnNegativeTitle,
							(btnNegativeIntent == null) ? null
									: new UriIntentClickListener(this,
											btnNegativeIntent));
				}

				// Positive, neutral and negative buttons each use their own listener class, which
				// holds the intent string from the JSON.
				if (btnPositiveTitle != null) {
					builder.setPositiveButton(btnPositiveTitle,
							(btnPositiveIntent == null) ? null
									: new DismissingLaunchClickListener(this,
											btnPositiveIntent));
				}

				if (btnNeutralTitle != null) {

					builder.setNeutralButton(
							btnNeutralTitle,
							(btnNeutralIntent == null) ? null
									: new LaunchIntentClickListener(this,
											btnNeutralIntent));
				}

				// Try to show this dialog, if activity isn't finished.
				if (!isFinishing()) {
					// The watermark is written only when the dialog is actually shown. Math.max
					// keeps a forced lower id from lowering it: with 7 stored, a forced id 3
					// leaves 7.
					prefs.edit().putInt(PREF_DIALOG_SHOWED, Math.max(dialogId, prefs.getInt(PREF_DIALOG_SHOWED, -1))).commit();
					builder.create().show();
				}
			}
		}
	}

	@Override
	public void onPageSelected(int position) {

		// Page 1 is the home page and sends no page view. Pages 0, 2, 3 and 4 map to fixed
		// tracking paths, and any other index is ignored.
		switch (position) {

		case 0:
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/myhistory");
			break;

		/* case 1 is home icon */
		case 2:
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/friendsfeed");
			break;

		case 3:
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/aroundme");
			break;

		case 4:
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/worldwide");

		}
	}

	@Override
	public void onTabReselected(int position) {
		// Reselecting the current tab reloads that page, the same action that a shake triggers.
		refreshPage(position);
	}

	/**
	 * Update badges for notification circle in the main menu
	 * 
	 * @param unreadCount
	 *            unread count from {@link Cursor}. Zero if counter emulates
	 *            read.
	 */
	public void updateNotificationBadge(int unreadCount) {

		// A count of zero or less shows a grey 0. Counts from 1 to 9 show the number in white on
		// red, and any count above 9, such as 12, shows 9+.
		if (unreadCount <= 0) {

			notificationCountView.setBackgroundResource(R.drawable.nfc_icon_grey);
			notificationCountView.setTextColor(Color.BLACK);
			notificationCountView.setText("0");

		} else {
			notificationCountView.setBackgroundResource(R.drawable.nfc_icon_red);
			notificationCountView.setTextColor(Color.WHITE);

			if (unreadCount > 9) {
				notificationCountView.setText("9+");
			} else {
				notificationCountView.setText(unreadCount + "");
			}
		}

	}

	/** On back pressed. */
	@Override
	public void onBackPressed() {

		/* If swipe hint is currently visible, hide it */
		if (findViewById(R.id.hint_swipe_text).getVisibility() == View.VISIBLE) {

			// Back unwinds one layer at a time: first the swipe hint, then an open drawer, then
			// any page other than 1 returns to page 1. Only on the home page does the superclass
			// handle back and close the activity.
			hideSwipeHint();

		} else {

			/* If notification drawer is open, close it instead of app. */
			if (notificationsDrawer.isOpened()) {

				notificationsDrawer.animateClose();

			} else {

				/*
				 * If user is not on the home screen, doesn't quit from the app,
				 * but return to that home
				 */
				if (pageIndicator.getCurrentPage() != 1) {
					viewPager.setCurrentItem(1);
				} else {
					/* otherwise use super implementation */
					super.onBackPressed();
				}

			}
		}
	}

	@Override
	public void onClick(View v) {

		// One listener serves all the header and button views. Ids not listed here are ignored.
		switch (v.getId()) {

		case R.id.headerIcon:

			// The header icon either says the user is already home or jumps back to page 1.
			if (pageIndicator.getCurrentPage() == 1) {
				Toast.makeText(this, R.string.home_already_on_home,
						Toast.LENGTH_SHORT).show();
			} else {
				viewPager.setCurrentItem(1);
			}

			break;

		case R.id.hint_swipe_text:

			hideSwipeHint();
			break;

		case R.id.buttonMyAccount:

			trackEvent("Click", "Home", "EditPhoto", 1);

			startActivity(new Intent(this, HeadEditor.class));

			break;

		case R.id.buttonHeaderMyAccount:

			// The account is loaded again here rather than taken from currentUser. A null account
			// skips opening the profile but still records the click event.
			final Account account = Account.load(this);

			if (account != null) {
				/* Open user's activity to show profiles. */
				UserActivity.openUser(account.getId(), this);
			}

			trackEvent("Click", "Home", "HeaderUsername", 1);

			break;

		/* UI click handlers */
		case R.id.buttonMyApps:
			startActivity(new Intent(this, MyAppsActivity.class));
			break;

		case R.id.buttonMyFriends:

			// The first press sets the preference to false before showing the dialog, so the hint
			// appears only once even if it is dismissed. Later presses open MyFriendsActivity
			// directly.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					PREF_HINT_AVATAR, true)) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean(PREF_HINT_AVATAR, false).commit();

				showDialog(DIALOG_FIRST_TIME_AVATAR);

			} else {

				startActivity(new Intent(this, MyFriendsActivity.class));

			}
			break;

		case R.id.buttonBookmarks:
			startActivity(new Intent(this, BookmarksActivity.class));
			break;

		}

	}

	/**
	 * The account check comes first. Without an account, the activity starts login and finishes
	 * before prefs, views, listeners or registrations are set up, so those fields stay unset in
	 * that case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/* Parent oncreate */
		super.onCreate(savedInstanceState);

		/* Get current user account, if valid, open home page */
		currentUser = Account.load(this);

		/*
		 * If there is no user account, open login screen instead of remaining
		 * here
		 */
		if (currentUser == null) {

			startActivity(new Intent(this, LoginActivity.class));
			finish();

		} else {

			/* Set shared preferences */
			prefs = PreferenceManager.getDefaultSharedPreferences(this);

			/*
			 * try to make location update
			 */
			try {
				// Location is best-effort. A cached network fix is sent at once through
				// LocationUpdateTask; otherwise network updates are requested with zero time and
				// distance thresholds. Any exception, such as a missing provider, is printed and
				// startup continues.
				final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				final Location lastLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (lastLocation == null) {

					/*
					 * Try to acquire location in background
					 */
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0,
							locationListener);

				} else {

					/*
					 * Update location in background to use in requests
					 * immediately
					 */
					new LocationUpdateTask(this).execute(lastLocation);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			inflater = LayoutInflater.from(this);

			// appCount is static, so a value set by an earlier instance survives. The stored
			// sInstalledCount preference replaces it whenever that key exists.
			appCount = prefs.getString("sInstalledCount", appCount);

			/* Set root view */
			setContentView(R.layout.activity_home);

			/* Get components */
			notificationsDrawer = (SlidingDrawer) this
					.findViewById(R.id.drawerNotifications);

			// The badge, list and empty view are all looked up inside the drawer view.
			notificationCountView = (TextView) notificationsDrawer
					.findViewById(R.id.countNotifications);

			notificationsList = (ListView) notificationsDrawer
					.findViewById(android.R.id.list);

			notificationsList.setEmptyView(notificationsDrawer
					.findViewById(android.R.id.empty));

			// Managed query
			final Cursor c = managedQuery(NotificationsContract.notifyUri,
					null, null, null, "created DESC");

			/* Make adapter for this drawer */
			notificationsAdapter = new NotificationAdapter(this, c);

			// The adapter shows the managed cursor sorted newest first by created. The activity
			// manages that cursor's lifecycle.
			notificationsList.setAdapter(notificationsAdapter);

			// Bind views.
			myAppsCounter = (TextView) findViewById(R.id.textMyAppsCounter);
			screenNameView = (TextView) findViewById(R.id.textMyScreenName);
			aboutMeView = (TextView) findViewById(R.id.textAboutMe);
			myAvatarView = (ImageView) findViewById(R.id.buttonMyAccount);
			bookmarksCountView = (TextView) findViewById(R.id.textMyBookmarksCount);
			friendsCountView = (TextView) findViewById(R.id.textMyFriendsCount);

			/* Set initial text of the installed apps counter */
			myAppsCounter.setText(appCount);

			// Create main pager and indicator.
			viewPager = (ViewPager) findViewById(R.id.viewpager);

            AppUtils.setStripedBackground(viewPager, getResources().getColor(android.R.color.background_dark));

			viewPager.setPageMargin(getResources().getDimensionPixelSize(
					R.dimen.gap));

			viewPager.setAdapter(new HomePagerAdapter(this,
					getSupportFragmentManager()));

			pageIndicator = (TitlePageIndicator) findViewById(R.id.pagerIndicator);

			pageIndicator.setOnPageChangeListener(this);

			pageIndicator.setOnTabReselectedListener(this);

			// Binding starts the pager on page 1, the home page that back and the header icon both
			// return to.
			pageIndicator.setViewPager(viewPager, 1);

			if (prefs.getBoolean(PREF_SHOW_SWIPE_HINT, true)) {

				// The hint animation is driven by ID_HINT messages on uiHandler, and the text is
				// made visible alongside it.
				uiHandler.sendEmptyMessage(ID_HINT);

				findViewById(R.id.hint_swipe_text).setVisibility(View.VISIBLE);
			}

			/* Different event listeners */
			notificationsList.setOnScrollListener(this);

			notificationsList.setOnItemClickListener(this);

			/*
			 * Drawer callbacks to enable close or open events at any time when
			 * needed
			 */
			notificationsDrawer.setOnDrawerCloseListener(this);
			notificationsDrawer.setOnDrawerOpenListener(this);
			notificationsDrawer.setOnDrawerScrollListener(this);

			View view = this.findViewById(R.id.hint_swipe_text);
			if (view != null) {
				view.setOnClickListener(this);
			}
			this.findViewById(R.id.buttonMyAccount).setOnClickListener(this);

			view = this.findViewById(R.id.buttonHeaderMyAccount);
			if (view != null) {
				view.setOnClickListener(this);
			}
			this.findViewById(R.id.buttonMyApps).setOnClickListener(this);
			this.findViewById(R.id.buttonMyFriends).setOnClickListener(this);
			this.findViewById(R.id.buttonBookmarks).setOnClickListener(this);

			AppUtils.bindClickListeners(this);

			/* Go home button at the top */
			view = findViewById(R.id.headerIcon);

			if (view != null) {
				view.setOnClickListener(this);
			}

			/* Bind title to the viewpager */
			viewPager.setOnPageChangeListener(pageIndicator);

			/* Load profile in background */
			UserProfile.loadProfiles(this);

			/* Start home and apps sync */
			startService(new Intent(this, HomeSyncService.class));

			// Home and apps sync start on every creation. Notifications sync is started separately
			// in onResume, with a throttle.
			startService(new Intent(this, AppsSyncService.class));

			/*
			 * Schedule the next tick at the next 30 minute boundary of
			 * elapsed realtime
			 */
			long time = SystemClock.elapsedRealtime();
			// Rounds elapsed time down to a half-hour multiple and adds one interval. For example,
			// 4,000,000 ms gives 2 × 1,800,000 + 1,800,000 = 5,400,000. A time exactly on a
			// boundary, such as 3,600,000, also yields 5,400,000, the next boundary rather than
			// the current one.
			long start = ((time / AlarmManager.INTERVAL_HALF_HOUR) * AlarmManager.INTERVAL_HALF_HOUR)
					+ AlarmManager.INTERVAL_HALF_HOUR;

			Ticker.schedule(this, start);

			// Calling onChange directly fills the badge with the current unread state before the
			// observer is registered for later changes.
			contentObserver.onChange(true);

			/* Register observer for notification changes */
			this.getContentResolver().registerContentObserver(
					NotificationsContract.notifyUri, true, contentObserver);

			/* Call initially to open the drawer if requested */
			onNewIntent(getIntent());

			// Listen for home sync broadcasts.
			IntentFilter filter = new IntentFilter();
			// These are the three home sync actions handled by HomeSyncReceiver. The receiver is
			// unregistered in onDestroy.
			filter.addAction("com.torneza.homesync.BROADCAST_ACCOUNT_UPDATED");
			filter.addAction("com.torneza.homesync.BROADCAST_PROFILEIMAGE_UPDATED");
			filter.addAction("com.torneza.homesync.BROADCAST_REMOTEDIALOG");
			this.registerReceiver(accountReceiver, filter);

			/* Create shake detector, if possible */
			try {
				// If construction throws, the field stays null, and onPause and onResume check for
				// null before using it.
				shakeDetector = new ShakeDetector(this);

			} catch (Exception e) {
				shakeDetector = null;
			}

			if (shakeDetector != null) {
				/*
				 * Start monitoring
				 */
				shakeDetector.start(this);
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {

		case DIALOG_LOGOUT:

			// Dialogs requested through showDialog are built here once per id and then reused.
			// Unknown ids are passed to the superclass.
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.home_message_logoutconfirm)
					.setPositiveButton(R.string.home_menu_logout,
							new LogoutClickListener(this))
					.setNegativeButton(android.R.string.cancel, null).create();
			break;

		case DIALOG_FIRST_TIME_AVATAR:

			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.home_hint_avatar_title)
					.setMessage(R.string.home_hint_avatar_message)
					.setPositiveButton(
							R.string.button_continue,
							new MyFriendsClickListener(this)).create();

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {

		// If onCreate finished early, the observer and receiver were never registered. The catch
		// absorbs any exception so that super.onDestroy always runs.
		try {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			this.getContentResolver().unregisterContentObserver(contentObserver);
			this.unregisterReceiver(accountReceiver);
			ImageLoader.clearCache();
		} catch (Exception e) {

		}
		super.onDestroy();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SlidingDrawer.OnDrawerCloseListener#onDrawerClosed()
	 */
	@Override
	public void onDrawerClosed() {

		/*
		 * When drawer is closed, mark the collected unread notifications as
		 * read.
		 */
		new MarkNotificationsReadTask(this).execute();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SlidingDrawer.OnDrawerOpenListener#onDrawerOpened()
	 */
	@Override
	public void onDrawerOpened() {

		/* Cancel the status bar notification */
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Opening the drawer cancels the status-bar notification posted under the
		// service_notification id.
		if (nm != null) {
			nm.cancel(R.string.service_notification);
		}

		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/notifications");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {

		/*
		 * Start intent from notification action. Action value should be an
		 * intent serialized as URI.
		 */
		final Cursor c = (Cursor) parent.getItemAtPosition(position);

		try {

			// The activity column holds an intent serialized as a URI. Any failure in reading the
			// columns, parsing the URI or starting the activity is printed and shown as a generic
			// error toast.
			final Intent i = Intent.parseUri(c.getString(c
					.getColumnIndex("activity")),
					0);

			/* The launched screen gets no access to this app's content URIs */
			i.setFlags(i.getFlags()
					& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

			// The row's sid is passed to the launched screen as the notification_id extra.
			i.putExtra(
					"notification_id",
					c.getString(c
							.getColumnIndex("sid")));

			startActivity(i);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.error_occured),
					Toast.LENGTH_SHORT).show();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		/*
		 * Open the notifications drawer if the intent asks for it
		 */
		if (intent.hasExtra("com.torneza.activities.EXTRA_OPEN_NOTIFICATION")) {
			// onCreate calls this with the launch intent, and the system calls it for later
			// intents, so the drawer opens in both cases. Only the presence of the extra matters,
			// not its value.
			notificationsDrawer.open();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		/*
		 * Button Click to invoke edit account for current user account
		 */
		case R.id.mi_editprofile:

			// Edit profile opens only for a stored non-premium account. In every other case the
			// item is still consumed with no action.
			final Account account = Account.load(this);

			if (account != null && !account.isPremium()) {
				startActivity(new Intent(this, EditAccountActivity.class));

				trackEvent("Click", "Home", "MenuEditprofile", 1);
			}

			break;

		case R.id.mi_prefs:

			startActivity(new Intent(this, SettingsActivity.class));
			break;

		case R.id.mi_feedback:

			startActivity(AppUtils.createFeedbackIntent(this));
			break;

		case R.id.mi_logout:

			/* Ask for logout confirmation */
			com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/home/logout");

			// The logout confirmation is built in onCreateDialog; its positive button runs
			// LogoutClickListener.
			showDialog(DIALOG_LOGOUT);

			break;

		case R.id.mi_tutorial:

			startActivity(new Intent(this, TutorialActivity.class));
			break;

		case R.id.mi_login:

			/*
			 * Button Click to invoke login for current user account
			 */
			final Account instance = Account.load(this);

			// The login screen opens only when the stored account's type is greater than 0.
			if (instance != null && instance.getType() > 0) {

				com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/home/login");

				startActivity(new Intent(this, LoginActivity.class));
			}

			break;
		default:

			// Unhandled ids go to the superclass; every handled case falls through to return true.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();

		/* If it's still running, then pause */
		if (shakeDetector != null) {
			// Detection stops while the activity is paused, and onResume resumes it.
			shakeDetector.pause();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		/* Before creating menu, clear it from previous state */
		menu.clear();
		MenuInflater menuInflater = getMenuInflater();

		/* Show menu, according user's session */
		final Account account = Account.load(this);

		// The menu is cleared and inflated again on every preparation, so it follows account
		// changes. A type of exactly 100 selects home_withlogin.
		if (account != null && account.getType() == 100) {

			menuInflater.inflate(R.menu.home_withlogin, menu);

		} else {

			menuInflater.inflate(R.menu.home, menu);

		}

		/* Find edit profile item and show it only if not in premium mode */
		final MenuItem item = menu.findItem(R.id.mi_editprofile);
		if (item != null && account != null) {
			// Edit profile is hidden for premium accounts, matching the check in
			// onOptionsItemSelected.
			item.setVisible(!account.isPremium());
		}

		return true;

	}

	@Override
	protected void onResume() {
		// The account is loaded again because it may have been removed while the activity was
		// stopped. If it is missing, login opens and the rest of resume is skipped.
		super.onResume();

		/* Check account first */
		currentUser = Account.load(this);

		/*
		 * If there is no user account, open login screen instead of remaining
		 * here
		 */
		if (currentUser == null) {

			startActivity(new Intent(this, LoginActivity.class));
			finish();

		} else {

			/*
			 * Render user's personal info in the header
			 */
			bindUserHeader(currentUser);

			/*
			 * Count how many apps has this user right now
			 */

			new InstalledCountTask(this).execute();

			/*
			 * If there was not new updates in last 3 minutes, it's worth to try
			 * again
			 */
			final long lastUpdate = prefs.getLong(
					"com.torneza.activities.LAST_HOME_UPDATE", 0);

			// 180000 ms is three minutes. With the stamp at its default of 0 on first run, the
			// sync always starts. The stamp is written before the service starts, so resumes
			// within the window do not start it again.
			if (System.currentTimeMillis() > lastUpdate
					+ 180000L) {

				prefs.edit()
						.putLong("com.torneza.activities.LAST_HOME_UPDATE",
								System.currentTimeMillis()).commit();

				startService(new Intent(this, NotificationsSyncService.class)
						.putExtra("com.torneza.notificationsync.EXTRA_NO_NOTIFICATION",
								true));

			}

			/*
			 * Resume the detector, if there is one
			 */
			if (shakeDetector != null) {
				shakeDetector.resume();
			}

		}

	}

	/** Collect visible unread items in list, to mark them as 'Read' later */
	@Override
	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		/*
		 * When list view is scrolled, then we're interested if it's scrolled
		 * only when notifications drawer is opened
		 */

		if (notificationsDrawer.isOpened()) {

			// Only positions from firstVisibleItem up to but excluding firstVisibleItem +
			// visibleItemCount are checked; for example, 3 and 5 check positions 3 through 7.
			// unreadIds is a set, so a row seen on many scroll events is stored once, and a row
			// that throws is skipped without stopping the loop.
			for (int i = firstVisibleItem; i < (firstVisibleItem + visibleItemCount); i++) {

				try {

					/*
					 * Get unread field value, if it's unread - add to set of ids
					 * to mark them as read
					 */
					final Cursor c = (Cursor) notificationsAdapter.getItem(i);

					final String sid = c
							.getString(c
									.getColumnIndex("sid"));

					if (c.getInt(c
							.getColumnIndex("read")) == 0) {
						unreadIds.add(sid);

					}
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * The drawer scroll callbacks are required by OnDrawerScrollListener and take no action.
	 */
	@Override
	public void onScrollEnded() {

	}

	@Override
	public void onScrollStarted() {

	}

	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {

		// Ignore

	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs even after onCreate has finished early, so a null currentUser yields the
		// path with an empty id.
		final String path = "/home/fromuser/"
				+ (currentUser == null ? "" : currentUser.getId());

		com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView(path);

	}

}
