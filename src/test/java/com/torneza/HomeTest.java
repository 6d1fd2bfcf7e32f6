/*
 * Robolectric tests drive the home screen through AppDriver, which registers accounts against a
 * StubServer and moves the app forward with settle, tick and relaunch. Each test then checks the
 * views, the app's content providers, or the server's request log. Log entries are "METHOD path
 * status" strings, so most checks compare a count taken before an action with one taken after it,
 * and earlier traffic in the log never matters. Unique names and System.nanoTime() package names
 * keep each test's accounts and apps apart. Private helpers turn pages, find page fragments,
 * inject sensor events and last-known locations, and name the activity the app last asked to
 * start.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.torneza.activities.HomeActivity;
import com.torneza.activities.HomePagerAdapter;
import com.torneza.model.Account;
import com.torneza.model.db.FriendsContract;
import com.torneza.model.db.GenericsContract;
import com.torneza.model.db.NotificationsContract;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;
import com.torneza.widgets.pager.TitlePageIndicator;

import stubs.StubServer;

/** The home screen, its sync, notifications, location, shake to refresh and the hints (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Log entry of a successful location upload; tests compare its frequency before and after
	 * registering or relaunching.
	 */
	private static final String LOCATION = "POST /3/account/update_location.json 200";
	private StubServer server;

	@Before
	public void setUp() {
		// Fetched before every test; its requests() log only grows, which is why the tests take
		// baseline counts.
		server = AppDriver.server();
	}

	@Test
	public void homeScreenShowsHeaderAndPager() {
		String name = AppDriver.unique("Hana");
		HomeActivity home = register(name);
		assertEquals(name, AppDriver.text(home, "textMyScreenName"));
		// the picture's band, the name and the grid's first tile all show on the default screen
		assertTrue(((ImageView) AppDriver.view(home, "buttonMyAccount")).getDrawable() instanceof BitmapDrawable);
		AppDriver.assertWhollyShown(AppDriver.view(home, "textMyScreenName"));
		AppDriver.assertWhollyShown(AppDriver.view(home, "buttonTile0").findViewById(R.id.text));
		// A fresh account has no about-me text and no friends or bookmarks, so the text is GONE
		// and both counts read "0".
		assertEquals(View.GONE, AppDriver.view(home, "textAboutMe").getVisibility());
		assertEquals("0", AppDriver.text(home, "textMyFriendsCount"));
		assertEquals("0", AppDriver.text(home, "textMyBookmarksCount"));
		ViewPager pager = (ViewPager) AppDriver.view(home, "viewpager");
		HomePagerAdapter adapter = (HomePagerAdapter) pager.getAdapter();
		assertEquals(5, adapter.getCount());
		// The pager opens on page 1, not 0, and the indicator must agree with it before any swipe.
		assertEquals(1, pager.getCurrentItem());
		TitlePageIndicator indicator = (TitlePageIndicator) AppDriver.view(home, "pagerIndicator");
		assertEquals(1, indicator.getCurrentPage());
		assertEquals(home.getString(R.string.bigtitle_worldwide), adapter.getPageTitle(4));
		// page() settles and then idles a second so the indicator has caught up before it is read.
		page(home, 4);
		assertEquals(4, indicator.getCurrentPage());
		// the header icon goes back to the apps grid
		AppDriver.view(home, "headerIcon").performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void headerButtonsAndMenu() {
		HomeActivity home = register(AppDriver.unique("Ben"));
		assertEquals("MyAppsActivity", clickStarts(home, "buttonMyApps"));
		assertEquals("BookmarksActivity", clickStarts(home, "buttonBookmarks"));
		assertEquals("HeadEditor", clickStarts(home, "buttonMyAccount"));
		// my friends: a hint dialog the first time, whose button goes on to the friends screen
		assertNull(clickStarts(home, "buttonMyFriends"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals("MyFriendsActivity", startedName());
		// A second click goes straight to the friends screen, which proves the hint is shown only
		// once.
		assertEquals("MyFriendsActivity", clickStarts(home, "buttonMyFriends"));

		RoboMenu menu = new RoboMenu(home);
		// Preparing the menu for a registered account removes the login item while keeping the
		// account items.
		home.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(R.id.mi_login));
		assertEquals("EditAccountActivity", select(home, menu, R.id.mi_editprofile));
		assertEquals("SettingsActivity", select(home, menu, R.id.mi_prefs));
		assertEquals("TutorialActivity", select(home, menu, R.id.mi_tutorial));
		// Feedback starts an implicit send intent, so only its action is checked instead of a
		// resolved class name.
		home.onOptionsItemSelected(menu.findItem(R.id.mi_feedback));
		assertEquals(Intent.ACTION_SEND, shadowOf(AppDriver.app()).getNextStartedActivity().getAction());
		// Logout asks for confirmation first; only its positive button clears the stored account,
		// opens login and finishes home.
		assertNull(select(home, menu, R.id.mi_logout));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertNull(Account.load(home));
		assertEquals("LoginActivity", startedName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void quickAccountMenuOffersLogin() {
		Activity login = AppDriver.toLogin();
		// The quick button leads to home without the registration form; AppDriver.next() returns
		// the activity it started.
		AppDriver.view(login, "buttonQuick").performClick();
		AppDriver.settle();
		HomeActivity home = (HomeActivity) AppDriver.next();
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		// For this account the menu swaps edit-profile for a login item, and that item opens the
		// login screen.
		assertNull(menu.findItem(R.id.mi_editprofile));
		assertEquals("LoginActivity", select(home, menu, R.id.mi_login));
	}

	@Test
	public void homeSyncFillsTilesPictureCountsAndFriends() throws Exception {
		String pkg = "org.example.tiles" + System.nanoTime();
		String[] friend = other("Tilda");
		server.setAppInfo(pkg, AppDriver.info("title", "Tile App " + pkg.hashCode()));
		// The friend reports the app before this user exists, so the app is already on the server
		// when home first syncs.
		server.reportApps(friend[0], pkg);
		// Baseline taken before registering, because registration itself triggers the first home
		// sync.
		int synced = countRequests("GET /3/account/friends.json 200");
		HomeActivity home = register(AppDriver.unique("Gus"));
		String me = Account.load(home).getId();
		// no friends hash stored yet: the first home sync starts a friends sync
		assertEquals(synced + 1, countRequests("GET /3/account/friends.json 200"));

		// the profile picture, stored and shown in the header
		assertTrue(((ImageView) AppDriver.view(home, "buttonMyAccount")).getDrawable() instanceof BitmapDrawable);

		// a friend made elsewhere: the next tick syncs home, which sees another friends hash and syncs friends
		server.makeFriends(me, friend[0]);
		// One tick runs the periodic sync; the friend made on the server must show in both the
		// header count and the friends provider.
		AppDriver.tick();
		assertEquals("1", AppDriver.text(home, "textMyFriendsCount"));
		assertEquals(1, count(FriendsContract.silentUri, null));

		// tiles as the server hands them out, their images stored, the grid shows them and follows their links
		JSONArray tiles = AppDriver.asUser(me, HttpMethod.POST, "account/home.json").getJSONArray("tiles");
		// The same tiles are fetched from the server as this user, and every one must be stored as
		// a TileInfo row with int3=1.
		assertEquals(tiles.length(), count(GenericsContract.silentUri, "kind='TileInfo' AND int3=1"));
		JSONObject tile = tiles.getJSONObject(0);
		// A tile's position field selects which buttonTile view shows it.
		View frame = AppDriver.view(home, "buttonTile" + tile.getInt("position"));
		assertEquals(tile.getString("title"), ((TextView) frame.findViewById(R.id.text)).getText().toString());
		// Exactly one stored image row for the tile's image means it was fetched once and kept.
		assertEquals(1, count(GenericsContract.silentUri, "kind='WebImageStore' AND text1='" + tile.getString("image") + "'"));
		// The frame's first child is the ImageView; a non-null bitmap shows the stored image was
		// decoded into it.
		assertNotNull(((BitmapDrawable) ((ImageView) ((android.view.ViewGroup) frame).getChildAt(0)).getDrawable()).getBitmap());
		frame.performClick();
		assertEquals(tile.getString("activity"), shadowOf(AppDriver.app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void notificationsAreStoredCountedListedAndMarkedRead() throws Exception {
		String pkg = "org.example.recommended" + System.nanoTime();
		server.setAppInfo(pkg, AppDriver.info("title", "Recommended " + pkg.hashCode()));
		String[] friend = other("Rita");
		HomeActivity home = register(AppDriver.unique("Nell"));
		String me = Account.load(home).getId();
		// The friend recommends the app to this user; the payload is a JSON array of recipient
		// ids.
		AppDriver.asUser(friend[0], HttpMethod.POST, "account/recommend_app.json", "package_name", pkg, "payload", "[\"" + me + "\"]");

		AppDriver.tick();
		assertEquals(1, count(NotificationsContract.notifyUri, "read=0"));
		assertEquals("1", AppDriver.text(home, "countNotifications"));
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The status-bar notification is posted under the id R.string.service_notification.
		assertNotNull(shadowOf(nm).getNotification(R.string.service_notification));
		SlidingDrawer drawer = (SlidingDrawer) AppDriver.view(home, "drawerNotifications");
		ListView list = (ListView) drawer.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// getView builds the row on demand, so its message can be read without laying out the
		// drawer.
		View item = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) item.findViewById(R.id.textNotificationMessage)).getText().toString().contains("Recommended " + pkg.hashCode()));

		// opening it follows its link
		list.performItemClick(item, 0, list.getAdapter().getItemId(0));
		Intent opened = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals("torneza://app?pname=" + pkg, opened.getDataString());
		// resolvedName falls back to the package manager for an intent without a component, as
		// this data-URI one may be.
		assertEquals("AppActivity", resolvedName(opened));

		// seen in the open drawer, marked read on the server when it closes
		drawer.open();
		// the user moves the list to its top: the shown rows are seen
		list.setSelection(0);
		// A short idle lets the app handle the visible rows as seen; that cancels the status-bar
		// notification before the drawer closes.
		idle(100);
		assertNull(shadowOf(nm).getNotification(R.string.service_notification));
		drawer.close();
		AppDriver.settle();
		// Closing the drawer pushes the read state to the server, and the local unread count and
		// badge drop to zero.
		assertEquals(Boolean.TRUE, server.notifications(me).get(0).get("read"));
		assertEquals(0, count(NotificationsContract.notifyUri, "read=0"));
		assertEquals("0", AppDriver.text(home, "countNotifications"));
	}

	@Test
	@Config(shadows = AppDriver.GeocoderShadow.class)
	public void knownLocationIsSentSavedAndUsedByAroundMeAndTopLocal() {
		Address place = new Address(Locale.ENGLISH);
		place.setCountryCode("FR");
		// The nanoTime suffix makes the admin area, and with it the location hash, shared only by
		// this test's neighbour.
		place.setAdminArea("Bretagne " + System.nanoTime());
		place.setLocality("Rennes");
		AppDriver.GeocoderShadow.places = Collections.singletonList(place);
		setLastLocation(48.11, -1.68);
		// someone at the same place installs an app
		String pkg = "org.example.nearby" + System.nanoTime();
		String[] neighbour = other("Nina");
		// The neighbour uploads a location whose loc_hash is StringHash of "FR," plus the admin
		// area, the same place the app resolves below.
		AppDriver.asUser(neighbour[0], HttpMethod.POST, "account/update_location.json", "latitude", "48.1", "longitude", "-1.6",
				"country", "FR", "admin_area", place.getAdminArea(), "loc_hash",
				String.valueOf(com.torneza.utils.StringHash.hash("FR," + place.getAdminArea())));
		AppDriver.asUser(neighbour[0], HttpMethod.POST, "account/share_app.json", "app_package", pkg, "app_name", "Nearby App", "event_type", "installed");

		// Baseline before registering, since the first start of home sends the known location
		// once.
		int sent = countRequests(LOCATION);
		HomeActivity home = register(AppDriver.unique("Loic"));
		assertEquals(sent + 1, countRequests(LOCATION));
		assertEquals("FR", AppState.getGeoPlace(home).getCountry());
		// The stored place keeps the latitude as the string "48.11".
		assertEquals("48.11", AppState.getGeoPlace(home).getLatitude());

		page(home, 3);
		// Page 3 lists events near the user; its first item must be the neighbour's install.
		android.support.v4.app.ListFragment aroundMe = pageList(home, 3);
		assertEquals(pkg, ((com.torneza.model.Event) aroundMe.getListAdapter().getItem(0)).packageName);

		AppDriver.view(home, "buttonTile5").performClick();
		Activity local = AppDriver.next();
		assertEquals("TopLocalActivity", local.getClass().getSimpleName());
		// Tile 5 opens the local top list with its country filter already set to the stored
		// country.
		assertEquals(com.torneza.model.FilterOption.countryName("FR"), AppDriver.text(local, "filterCountry"));
	}

	@Test
	public void wallShowsTheKindsItKnowsWhileHistoryShowsOwnUpdates() {
		String pkg = "org.example.walled" + System.nanoTime();
		String[] friend = other("Walt");
		HomeActivity home = register(AppDriver.unique("Wanda"));
		server.makeFriends(Account.load(home).getId(), friend[0]);
		for (String type : new String[] { "installed", "updated" }) {
			AppDriver.asUser(friend[0], HttpMethod.POST, "account/share_app.json", "app_package", pkg, "app_name", "Walled", "event_type", type);
		}
		// the user's own update, reported by the app
		AppDriver.install(pkg, "Walled", 2, 0);
		AppDriver.deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, true));

		// The relaunch builds a new home whose pages load the stored events afresh.
		home = (HomeActivity) AppDriver.relaunch();
		page(home, 2);
		ListAdapter wall = pageList(home, 2).getListAdapter();
		// The friend shared both an install and an update, yet the wall on page 2 holds one item,
		// the install.
		assertEquals(1, wall.getCount());
		assertEquals("installed", ((com.torneza.model.Event) wall.getItem(0)).eventType);
		page(home, 0);
		ListAdapter history = pageList(home, 0).getListAdapter();
		// Page 0 holds the user's own events, and the newest is the update reported above.
		assertEquals("updated", ((com.torneza.model.FeedEvent) history.getItem(0)).eventType);
	}

	@Test
	public void shakeRefreshesTheShownList() throws Exception {
		SensorManager sm = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before registering so home finds it when it starts listening.
		Sensor accelerometer = accelerometer(sm);
		HomeActivity home = register(AppDriver.unique("Sam"));
		page(home, 4);
		int before = countRequests("GET /3/apps/worldwide.json 200");
		// An x of 30 on top of 9.8 on z counts as a shake; on page 4 it refetches the worldwide
		// list once and shows a toast.
		shake(sm, accelerometer, 30f);
		assertEquals(home.getString(R.string.toast_refreshing), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, countRequests("GET /3/apps/worldwide.json 200"));
	}

	@Test
	public void swipeHintShowsOnceUntilClosed() {
		HomeActivity home = register(AppDriver.unique("Wes"));
		View hint = AppDriver.view(home, "hint_swipe_text");
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(View.VISIBLE, AppDriver.view(home, "hint_swipe").getVisibility());
		hint.performClick();
		// A click on the text hides both hint views, and the relaunch shows they stay hidden.
		assertEquals(View.INVISIBLE, hint.getVisibility());
		assertEquals(View.INVISIBLE, AppDriver.view(home, "hint_swipe").getVisibility());
		assertEquals(View.INVISIBLE, AppDriver.view(AppDriver.relaunch(), "hint_swipe_text").getVisibility());
	}

	@Test
	public void hintBalloonPointsAtTheCategoryButtonOnce() {
		HomeActivity home = register(AppDriver.unique("Bea"));
		AppDriver.view(home, "buttonTile5").performClick();
		Activity local = AppDriver.next();
		// The balloon starts after a delay, so the looper is idled 600 ms before looking for it.
		idle(600);
		Intent balloon = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals("HintBalloonActivity", resolvedName(balloon));
		android.graphics.Rect target = new android.graphics.Rect();
		AppDriver.view(local, "buttonCategory").getGlobalVisibleRect(target);
		// The balloon intent carries the category button's on-screen rectangle as its source
		// bounds.
		assertEquals(target, balloon.getSourceBounds());
		Activity shown = AppDriver.start(balloon);
		assertEquals(local.getString(R.string.message_hint_header_category), AppDriver.text(shown, "messageView"));
		// A tap anywhere on the balloon's content finishes it.
		shown.findViewById(android.R.id.content).performClick();
		assertTrue(shown.isFinishing());
		// the hint is shown once
		AppDriver.view(home, "buttonTile5").performClick();
		AppDriver.next();
		idle(600);
		// Reopening the local screen starts no balloon, because it is shown only once.
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
	}

	@Test
	public void homeSyncRules() throws Exception {
		HomeActivity home = register(AppDriver.unique("Rex"));
		String me = Account.load(home).getId();
		AlarmManager am = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		// Registering schedules a repeating alarm every five hours.
		assertEquals(5 * AlarmManager.INTERVAL_HOUR, shadowOf(am).peekNextScheduledAlarm().interval);

		// same friends, picture fetched minutes ago: neither is fetched again
		int before = server.requests().size();
		AppDriver.tick();
		// Only the requests made during this tick are examined, from the baseline index to the end
		// of the log.
		List<String> done = server.requests().subList(before, server.requests().size());
		assertTrue(done.contains("POST /3/account/home.json 200"));
		assertFalse(done.contains("GET /3/account/friends.json 200"));
		// No request path containing ".jpg" means the picture was not fetched again.
		assertFalse(done.toString().contains(".jpg"));

		// a remote dialog is shown once, again only when forced
		Map<String, Object> dialog = AppDriver.info("id", 7);
		// The title includes this user's id, so the dialog found later must be the one this test
		// set.
		dialog.put("title", "News " + me);
		dialog.put("message", "<b>Hello</b>");
		server.setDialog(dialog);
		// The finally clears the server's dialog even when an assertion fails, so later ticks
		// never receive it.
		try {
			AppDriver.tick();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("News " + me, shadowOf(shown).getTitle().toString());
			shown.dismiss();
			AppDriver.tick();
			// The same dialog object is still the latest, so the second tick showed nothing new.
			assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());
			dialog.put("force", true);
			AppDriver.tick();
			// With force set, the same id produces a new dialog.
			assertFalse(shown == ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.setDialog(null);
		}

		// the server rejects the account (here: a wrong key): it is logged out and the login screen opens
		JSONObject stale = new JSONObject(server.account(me));
		stale.put("secret", "0000");
		new Account(home, stale).save(true);
		AppDriver.tick();
		assertNull(Account.load(home));
		assertEquals("LoginActivity", startedName());
		assertTrue(home.isFinishing());

		// signed out, the alarm syncs nothing
		before = server.requests().size();
		AppDriver.tick();
		// With no account stored, a tick adds nothing to the request log.
		assertEquals(before, server.requests().size());
	}

	@Test
	public void notificationRules() {
		String pkg = "org.example.many" + System.nanoTime();
		server.setAppInfo(pkg, AppDriver.info("title", "Many"));
		String[] friend = other("Max");
		HomeActivity home = register(AppDriver.unique("Ona"));
		String me = Account.load(home).getId();
		// Status-bar notifications are turned off before anything arrives.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean(home.getString(R.string.settings_notification), false).commit();
		// Ten recommendations plus one message make 11 unread rows, and the badge caps at "9+"
		// above nine.
		for (int i = 0; i < 10; i++) {
			AppDriver.asUser(friend[0], HttpMethod.POST, "account/recommend_app.json", "package_name", pkg, "payload", "[\"" + me + "\"]");
		}
		AppDriver.asUser(friend[0], HttpMethod.POST, "users/send_message.json", "uid", me, "message", "Hi");
		AppDriver.tick();
		assertEquals(11, count(NotificationsContract.notifyUri, "read=0"));
		assertEquals("9+", AppDriver.text(home, "countNotifications"));
		// notifications are off in the settings: nothing in the status bar
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(R.string.service_notification));

		// one without a link: opening it tells of the error
		shadowOf(AppDriver.app()).checkActivities(true);
		ListView list = (ListView) AppDriver.view(home, "drawerNotifications").findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			// Rows whose activity column is empty carry no link; clicking them ends in the error
			// toast.
			if (c.getString(c.getColumnIndex("activity")).length() == 0) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		assertEquals(home.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = AppDriver.GeocoderShadow.class)
	public void locationRules() {
		// the geocoder knows no place: only the coordinates are kept, nothing is sent
		AppDriver.GeocoderShadow.places = new ArrayList<Address>();
		// With an empty place list the geocoder finds nothing, so only coordinates are stored and
		// no upload is made.
		setLastLocation(52.5, 13.4);
		int sent = countRequests(LOCATION);
		HomeActivity home = register(AppDriver.unique("Lea"));
		assertEquals("52.5", AppState.getGeoPlace(home).getLatitude());
		// An unknown country is stored as an empty string, not null.
		assertEquals("", AppState.getGeoPlace(home).getCountry());
		assertEquals(sent, countRequests(LOCATION));

		// next start, the place is known: sent once, and not again the same day
		Address place = new Address(Locale.ENGLISH);
		place.setCountryCode("DE");
		place.setAdminArea("Berlin");
		AppDriver.GeocoderShadow.places = Collections.singletonList(place);
		AppDriver.relaunch();
		// On the relaunch the place is found and sent once, and AppState, read through the old
		// context, now holds DE.
		assertEquals(sent + 1, countRequests(LOCATION));
		assertEquals("DE", AppState.getGeoPlace(home).getCountry());
		AppDriver.relaunch();
		// A second relaunch on the same day sends nothing more.
		assertEquals(sent + 1, countRequests(LOCATION));
	}

	@Test
	public void locationListenerEndsWithTheScreen() {
		// no last known location: the home screen asks for updates, and stops asking when it is destroyed
		register(AppDriver.unique("Ugo"));
		LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
		// Baseline number of listeners, counted after the first home has started.
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		// the user opens the app again: the launcher starts a new home screen
		shadowOf(AppDriver.app()).clearNextStartedActivities();
		AppDriver.launch();
		org.robolectric.android.controller.ActivityController<HomeActivity> again = org.robolectric.Robolectric
				.buildActivity(HomeActivity.class, shadowOf(AppDriver.app()).getNextStartedActivity()).setup();
		AppDriver.settle();
		assertEquals(listening + 1, shadowOf(lm).getLocationUpdateListeners().size());
		// Pausing, stopping and destroying it must remove exactly the listener it added.
		again.pause().stop().destroy();
		assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void shakeRules() throws Exception {
		SensorManager sm = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = accelerometer(sm);
		HomeActivity home = register(AppDriver.unique("Tom"));
		// on the apps grid there is no list to refresh
		shake(sm, accelerometer, 30f);
		// Home opens on the apps grid, page 1, which has no list to refresh, so no toast appears.
		assertNull(ShadowToast.getTextOfLatestToast());
		page(home, 4);
		// a gentle move is no shake
		shake(sm, accelerometer, 12f);
		assertNull(ShadowToast.getTextOfLatestToast());
		// shake to refresh turned off in the settings
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("settings_shake_to_refresh", false).commit();
		shake(sm, accelerometer, 30f);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyClosesHintAndPagesFirst() {
		HomeActivity home = register(AppDriver.unique("Kai"));
		// The first back press only hides the swipe hint.
		home.onBackPressed();
		assertEquals(View.INVISIBLE, AppDriver.view(home, "hint_swipe_text").getVisibility());
		assertFalse(home.isFinishing());
		page(home, 3);
		// On another page, back returns to page 1 instead of finishing; only the next press
		// finishes.
		home.onBackPressed();
		assertEquals(1, ((ViewPager) AppDriver.view(home, "viewpager")).getCurrentItem());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	private HomeActivity register(String name) {
		return (HomeActivity) AppDriver.register(name);
	}

	/**
	 * Settles the page change, then idles a second so delayed work on the new page, such as
	 * loading its list, runs.
	 */
	private static void page(HomeActivity home, int page) {
		((ViewPager) AppDriver.view(home, "viewpager")).setCurrentItem(page);
		AppDriver.settle();
		idle(1000);
	}

	/**
	 * The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives its
	 * pages; an unvisited page returns null.
	 */
	private static android.support.v4.app.ListFragment pageList(HomeActivity home, int page) {
		return (android.support.v4.app.ListFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + AppDriver.view(home, "viewpager").getId() + ":" + page);
	}

	/**
	 * Registers a new accelerometer with the shadow manager; it must exist before home starts for
	 * home to listen to it.
	 */
	private static Sensor accelerometer(SensorManager sm) {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		return accelerometer;
	}

	private static void idle(long ms) {
		// Runs main-looper tasks due within the given milliseconds of fake time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Shakes are at least a second apart (closer ones count once). */
	private static void shake(SensorManager sm, Sensor accelerometer, float x) throws InterruptedException {
		// Sleeps 1.1 s of real time, just past the one-second spacing, so each call counts as its
		// own shake.
		Thread.sleep(1100);
		// The event is x on the x axis and 9.8 on z, close to gravity on a device lying flat.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0f, 9.8f }).build());
		AppDriver.settle();
	}

	/** Another user (of another device): {id, secret}. */
	private String[] other(String name) {
		// The address is built from the lower-cased unique name, so each call makes a new account.
		String n = AppDriver.unique(name);
		return server.createAccount(n, n.toLowerCase() + "@example.com", "secret1");
	}

	private void setLastLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
		// The fix is stored for the network provider, which is the provider the last-known lookup
		// must read.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	private static int count(Uri uri, String selection) {
		// A null selection counts every row; the cursor is closed before the count returns.
		Cursor c = AppDriver.app().getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private int countRequests(String request) {
		// Counts exact matches only, so the method, path and status must all agree.
		return Collections.frequency(server.requests(), request);
	}

	/** Clicks a view and returns the simple class name of the activity it asked for (null for none). */
	private static String clickStarts(Activity activity, String id) {
		AppDriver.view(activity, id).performClick();
		AppDriver.settle();
		return startedName();
	}

	private static String select(HomeActivity home, RoboMenu menu, int id) {
		home.onOptionsItemSelected(menu.findItem(id));
		AppDriver.settle();
		return startedName();
	}

	private static String startedName() {
		// getNextStartedActivity consumes the intent, so each call sees the next one, and null
		// means nothing was started.
		Intent intent = shadowOf(AppDriver.app()).getNextStartedActivity();
		return intent == null ? null : resolvedName(intent);
	}

	private static String resolvedName(Intent intent) {
		// Takes the explicit component, or else resolves the intent;
		// "com.torneza.activities.HomeActivity" yields "HomeActivity".
		String c = intent.getComponent() != null ? intent.getComponent().getClassName()
				: AppDriver.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return c.substring(c.lastIndexOf('.') + 1);
	}
}
