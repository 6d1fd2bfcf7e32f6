/*
 * Checks the home tiles that list apps (top apps, top games, local top, friends' apps, feeling
 * lucky), home's around-me and worldwide pages, and lists opened from a link in a server dialog.
 * Each test seeds the server through helpers that make catalogue apps, other users, their places
 * and their installs, then registers the device user and opens a tile with openTile. openTile
 * builds the started activity under its own controller, so a test can destroy it and open the tile
 * again to see which choices are kept. Pages are read by scrolling a page fragment's list to its
 * end (items) and keeping only the apps the test made (appTitles), so other rows on the server do
 * not matter.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.location.*;
import android.net.*;
import android.os.Looper;
import android.support.v4.app.*;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import com.torneza.activities.FeelingLuckyActivity;
import com.torneza.fragments.BaseListFragment;
import com.torneza.model.*;
import com.torneza.utils.*;

import stubs.StubServer;

/** Top charts, friends' apps, generic lists and feeling lucky (issue 14). */
@RunWith(RobolectricTestRunner.class)
public class TopChartsTest {
	private StubServer server;
	/**
	 * Set in setUp; the helpers put it into every package, title, user name and e-mail they build.
	 */
	private long n;

	@Before
	public void setUp() {
		server = AppDriver.server();
		n = System.nanoTime();
	}

	// ---- jobs ----

	@Test
	public void topAppsShowsTheTrendingAppsOfAllDevices() {
		// Alpha is reported by two users and Beta by one, and Gamma is a game; trending must list
		// Alpha, then Beta, and leave Gamma out.
		String a = app("Alpha", "BUSINESS", false), b = app("Beta", "COMMUNICATION", false), g = app("Gamma", "ARCADE", true);
		server.reportApps(other("Bob")[0], b, a, g);
		server.reportApps(other("Cy")[0], a);
		Activity top = openTile(register("Ann"), 0).get();
		assertEquals(Arrays.asList(title(a), title(b)), appTitles(top, 0, a, b, g));
		// The indicator draws the trending title for page 0 and the popular title for page 1.
		assertEquals(top.getString(R.string.bigtitle_trending), titles(top).get(0));
		assertEquals(top.getString(R.string.bigtitle_popular), titles(top).get(1));
	}

	@Test
	public void topGamesShowsGamesOnly() {
		String a = app("Alpha", "BUSINESS", false), g = app("Gamma", "ARCADE", true), h = app("Hotel", "RACING", true);
		// Hotel is reported twice and Gamma once, and Alpha is not a game, so the games page lists
		// Hotel, then Gamma.
		server.reportApps(other("Bob")[0], a, g, h);
		server.reportApps(other("Cy")[0], h);
		Activity top = openTile(register("Ann"), 2).get();
		assertEquals(Arrays.asList(title(h), title(g)), appTitles(top, 0, a, g, h));
		// The category filter starts on the first game category.
		assertEquals(top.getResources().getStringArray(R.array.categories_game)[0], AppDriver.text(top, "filterCategory"));
	}

	@Test
	@Config(shadows = AppDriver.GeocoderShadow.class)
	public void topLocalShowsTheAppsOfTheSavedCountryOrOfTheChosenOne() {
		String f = app("Foxtrot", "TOOLS", false), d = app("Delta", "TOOLS", false);
		// Each app is reported by a user placed in one country, so a country filter shows exactly
		// one of them.
		server.reportApps(located(other("Eve")[0], "FR"), f);
		server.reportApps(located(other("Hal")[0], "DE"), d);
		Activity home = registerAt("FR", "Ann");
		ActivityController<? extends Activity> first = openTile(home, 5);
		// The filter starts on the country of the device's place.
		assertEquals(FilterOption.countryName("FR"), AppDriver.text(first.get(), "filterCountry"));
		assertEquals(Arrays.asList(title(f)), appTitles(first.get(), 0, f, d));
		choose(first.get(), "buttonCountry", FilterOption.countryName("DE"));
		assertEquals(Arrays.asList(title(d)), appTitles(first.get(), 0, f, d));
		// The first screen is torn down fully, so the next open starts from stored state rather
		// than from a live activity.
		first.pause().stop().destroy();
		// the chosen country stays over the place
		Activity again = openTile(home, 5).get();
		assertEquals(FilterOption.countryName("DE"), AppDriver.text(again, "filterCountry"));
		// The page title is Top in with the country name, upper-cased.
		assertEquals(("Top in " + FilterOption.countryName("DE")).toUpperCase(), titles(again).get(0));
		assertEquals(Arrays.asList(title(d)), appTitles(again, 0, f, d));
	}

	@Test
	@Config(shadows = AppDriver.GeocoderShadow.class)
	public void aroundMeAndWorldwideShowWhatPeopleInstall() {
		String f = app("Foxtrot", "TOOLS", false), d = app("Delta", "TOOLS", false);
		share(located(other("Eve")[0], "FR"), f);
		share(located(other("Hal")[0], "DE"), d);
		Activity home = registerAt("FR", "Ann");
		ViewPager pager = (ViewPager) AppDriver.view(home, "viewpager");
		pager.setCurrentItem(3);
		AppDriver.settle();
		// Around me (page 3) lists only the install from the device's country; worldwide (page 4)
		// lists both, the one shared last first.
		assertEquals(Arrays.asList(title(f)), appTitles(home, 3, f, d));
		pager.setCurrentItem(4);
		AppDriver.settle();
		assertEquals(Arrays.asList(title(d), title(f)), appTitles(home, 4, f, d));
		// an install event opens the app's page
		shadowOf(list(home, 4)).performItemClick(indexOf(items(home, 4), d, "installed"));
		assertEquals(d, shadowOf(AppDriver.app()).getNextStartedActivity().getData().getQueryParameter("pname"));
	}

	@Test
	public void friendsAppsShowWhatFriendsHaveAndFriendsSeeMine() {
		String x = app("Xray", "TOOLS", false), y = app("Yank", "RACING", true), z = app("Zulu", "TOOLS", false);
		// This package is installed on the device; the friend's request at the end must find it in
		// the friends' top list.
		String mine = install("Mine");
		String[] dee = other("Dee");
		server.reportApps(dee[0], x, y);
		server.reportApps(other("Stranger")[0], z);
		Activity home = register("Ann");
		befriend(home, dee[0]);
		Activity friends = openTile(home, 3).get();
		// Page 0 lists the friend's non-game app and page 1 the friend's game; the stranger's app
		// is on neither.
		assertEquals(Arrays.asList(title(x)), appTitles(friends, 0, x, y, z));
		swipe(friends, 1);
		assertEquals(Arrays.asList(title(y)), appTitles(friends, 1, x, y, z));
		// and the friend sees the app my device reported
		assertTrue(AppDriver.asUser(dee[0], HttpMethod.GET, "friends/top.json", "c", "0").toString().contains("\"package_name\":\"" + mine + "\""));
	}

	@Test
	public void genericListsShowTheLinkedListWithItsTitle() throws Exception {
		String a = app("Alpha", "BUSINESS", false);
		server.reportApps(other("Bob")[0], a);
		// A forced dialog whose positive button links to a list by a torneza URI; home shows it
		// after registering.
		Map<String, Object> dialog = AppDriver.info("id", 1, "force", true, "title", "New", "message", "Top lists", "positive_button_title", "Apps",
				"positive_button_intent", "torneza://apps/apps/top.json?t=popular");
		// The finally clears the dialog so that later tests do not get it.
		try {
			server.setDialog(dialog);
			String me = Account.load(register("Gil")).getId();
			Activity apps = follow(DialogInterface.BUTTON_POSITIVE);
			// The screen's title and first row are compared with what the same request returns for
			// this user.
			JSONObject sent = AppDriver.asUser(me, HttpMethod.GET, "apps/top.json", "t", "popular");
			assertEquals(Arrays.asList(sent.getString("title")), titles(apps));
			assertTrue(AppDriver.texts(apps).contains(sent.getJSONArray("items").getJSONObject(0).getString("title")));
			// the next home sync brings a link to a list of users
			dialog.put("positive_button_intent", "torneza://users/users/top.json");
			// The changed dialog is set again, and the relaunch shows it on the next home start.
			server.setDialog(dialog);
			AppDriver.relaunch();
			Activity users = follow(DialogInterface.BUTTON_POSITIVE);
			sent = AppDriver.asUser(me, HttpMethod.GET, "users/top.json");
			assertEquals(Arrays.asList(sent.getString("title")), titles(users));
			assertTrue(AppDriver.texts(users).contains(sent.getJSONArray("items").getJSONObject(0).getString("username")));
		} finally {
			server.setDialog(null);
		}
	}

	/** Presses a button of the dialog shown last; returns the activity it opened. */
	private static Activity follow(int button) {
		// The dialog must already be shown for its button to be found.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppDriver.settle();
		return AppDriver.next();
	}

	@Test
	@Config(shadows = AppDriver.GeocoderShadow.class)
	public void feelingLuckyShowsOneUnknownAppAtATime() throws Exception {
		String l1 = app("Lima", "TOOLS", false), l2 = app("Mike", "TOOLS", false), gm = app("Golf", "RACING", true);
		// Mike is given a price and a rating of 4.5, shown as 4.5 of 5 stars.
		server.setAppInfo(l2, AppDriver.info("price", "$1.99", "rating", 4.5));
		String mine = install("Mine");
		String[] fs = { other("Fa")[0], other("Fb")[0], other("Fc")[0], other("Fd")[0] };
		for (String f : fs) {
			// All four friends, placed in the device's country, report Lima and the app installed
			// here; only the first also reports Mike and the game.
			server.reportApps(located(f, "IS"), l1, mine);
		}
		server.reportApps(fs[0], l2, gm);
		Activity home = registerAt("IS", "Ann");
		befriend(home, fs);
		home = AppDriver.relaunch();
		// the splash first, then (2 s later) the app; the looper is held while the screen is made
		AppDriver.view(home, "buttonTile4").performClick();
		// The activity is built from the started intent and only created, so its content can be
		// seen hidden before start.
		ActivityController<FeelingLuckyActivity> starting = Robolectric.buildActivity(FeelingLuckyActivity.class,
				shadowOf(AppDriver.app()).getNextStartedActivity()).create();
		View content = (View) starting.get().findViewById(R.id.appImages).getParent();
		assertEquals(View.INVISIBLE, content.getVisibility());
		Activity lucky = starting.start().postCreate(null).resume().visible().get();
		// Two seconds on the main looper end the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(content.isShown());
		assertEquals(title(l1), AppDriver.text(lucky, "textAppName"));
		assertEquals("FREE", AppDriver.text(lucky, "textAppPrice"));
		// Four friends have Lima, but only three face views exist; the installed app is never
		// shown.
		assertEquals(3, faces(lucky));
		// next app: the one I have is skipped
		AppDriver.view(lucky, "buttonFeelluckyApps").performClick();
		AppDriver.settle();
		assertEquals(title(l2), AppDriver.text(lucky, "textAppName"));
		assertEquals("$1.99", AppDriver.text(lucky, "textAppPrice"));
		assertEquals(4.5f / 5, rating(lucky), 0.001f);
		// Only the first friend reports Mike, so one face shows.
		assertEquals(1, faces(lucky));
		AppDriver.view(lucky, "imageProfile1").performClick();
		// The first face opens the profile of fs[0], the only friend with Mike.
		assertEquals(fs[0], shadowOf(AppDriver.app()).getNextStartedActivity().getData().getQueryParameter("uid"));
		AppDriver.view(lucky, "buttonFeelluckyGames").performClick();
		AppDriver.settle();
		assertEquals(title(gm), AppDriver.text(lucky, "textAppName"));
		AppDriver.view(lucky, "appImages").performClick();
		// Tapping the app images opens the game's page by its package.
		assertEquals(gm, shadowOf(AppDriver.app()).getNextStartedActivity().getData().getQueryParameter("pname"));
	}

	// ---- rules, branches and error paths ----

	@Test
	public void topAppsFiltersAndTheLastPageStayChosen() {
		String a = app("Alpha", "BUSINESS", false), b = app("Beta", "COMMUNICATION", false);
		String c = app("Charlie", "COMMUNICATION", false), p = app("Papa", "COMMUNICATION", false);
		server.setAppInfo(p, AppDriver.info("price", "$0.99"));
		String bob = other("Bob")[0];
		server.reportApps(bob, a, b, p);
		// Charlie's install is shared with a time 3 days back (3 × 86400000 ms), so only a longer
		// timeframe brings it in.
		AppDriver.asUser(bob, HttpMethod.POST, "account/share_app.json", "app_package", c, "event_type", "installed", "timestamp",
				String.valueOf(System.currentTimeMillis() - 3 * 86400000L));
		Activity home = register("Ann");
		ActivityController<? extends Activity> first = openTile(home, 0);
		Activity top = first.get();
		android.content.res.Resources res = top.getResources();
		// The label and value arrays are parallel: the label for COMMUNICATION is found at that
		// value's index.
		String communication = res.getStringArray(R.array.categories_app_no_games)[Arrays.asList(
				res.getStringArray(R.array.categories_app_no_games_values)).indexOf("COMMUNICATION")];
		choose(top, "buttonCategory", communication);
		assertEquals(communication, AppDriver.text(top, "filterCategory"));
		// With the category set, Beta and Papa remain and Alpha drops out; Charlie's older install
		// does not count yet.
		assertEquals(Arrays.asList(title(b), title(p)), appTitles(top, 0, a, b, c, p));
		// a week brings the app installed three days ago
		choose(top, "buttonTimeframe", res.getStringArray(R.array.timeframe_options)[1]);
		// Timeframe option 1 adds Charlie, in title order between Beta and Papa.
		assertEquals(Arrays.asList(title(b), title(c), title(p)), appTitles(top, 0, a, b, c, p));
		swipe(top, 2);
		// Page 2 lists only Papa, the one app given a price.
		assertEquals(Arrays.asList(title(p)), appTitles(top, 2, a, b, c, p));
		first.pause().stop().destroy();

		Activity again = openTile(home, 0).get();
		assertEquals(communication, AppDriver.text(again, "filterCategory"));
		// After destroy, a new open restores the category, page 2 and that page's list.
		assertEquals(2, ((ViewPager) AppDriver.view(again, "viewpager")).getCurrentItem());
		assertEquals(Arrays.asList(title(p)), appTitles(again, 2, a, b, c, p));
		swipe(again, 0);
		assertEquals(Arrays.asList(title(b), title(c), title(p)), appTitles(again, 0, a, b, c, p));
		// the games screen keeps its own choice
		assertEquals(res.getStringArray(R.array.categories_game)[0], AppDriver.text(openTile(home, 2).get(), "filterCategory"));
	}

	@Test
	public void aroundMeAsksForLocationAndCommentsOpenTheirReplies() throws Exception {
		String f = app("Foxtrot", "TOOLS", false);
		// Another user comments on Foxtrot; the comment id is kept to match the page that opens.
		JSONObject comment = AppDriver.asUser(other("Eve")[0], HttpMethod.POST, "apps/comments/add.json", "package_name", f, "comment", "Nice " + n);
		Activity home = register("Ann");
		// With no place set on this device, around me shows the disabled-location text and a retry
		// button.
		swipe(home, 3);
		assertEquals(home.getString(R.string.around_me_loc_disabled), pageText(home, 3, R.id.emptyListText));
		assertTrue(fragment(home, 3).getView().findViewById(R.id.buttonRetry).isShown());
		swipe(home, 4);
		// Clicking the comment event on worldwide opens that comment by its id.
		shadowOf(list(home, 4)).performItemClick(indexOf(items(home, 4), f, "comment"));
		assertEquals(comment.getString("id"), shadowOf(AppDriver.app()).getNextStartedActivity().getData().getQueryParameter("comment_id"));
	}

	@Test
	public void friendsAppsTellWhenThereAreNoFriendsAndHideAppsIHave() {
		String x = app("Xray", "TOOLS", false), mine = install("Mine");
		String dee = other("Dee")[0];
		server.reportApps(dee, x, mine);
		Activity home = register("Ann");
		ActivityController<? extends Activity> alone = openTile(home, 3);
		// With no friends the page says so; the activity is destroyed so that the next open starts
		// fresh.
		assertEquals(home.getString(R.string.friends_apps_empty_list_and_no_friends), pageText(alone.get(), 0, R.id.emptyListText));
		alone.pause().stop().destroy();
		befriend(home, dee);
		Activity friends = openTile(home, 3).get();
		// Once a friend exists both apps are listed, the installed one included; clicking the
		// first row takes it off the list.
		assertEquals(Arrays.asList(title(mine), title(x)), appTitles(friends, 0, x, mine));
		list(friends, 0).getChildAt(0).performClick();
		assertEquals(Arrays.asList(title(x)), appTitles(friends, 0, x, mine));
	}

	@Test
	@Config(shadows = AppDriver.GeocoderShadow.class)
	public void feelingLuckyRetriesAfterAFailureAndRunsOut() {
		String e = app("Echo", "TOOLS", false), g = app("Golf", "RACING", true);
		server.reportApps(located(other("Kai")[0], "NZ"), e, g);
		server.setAppInfo(g, AppDriver.info("featured", true, "game", true));
		Activity home = registerAt("NZ", "Ann");
		// The network is off when the tile opens, so the first load fails and a retry dialog
		// appears; it is back on before retry is pressed.
		AppDriver.network(false);
		Activity lucky = openTile(home, 4).get();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lucky.getString(R.string.message_retry), shadowOf(retry).getMessage().toString());
		AppDriver.network(true);
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals(title(g), AppDriver.text(lucky, "textAppName"));
		// a featured app shows its banner in place of the icon
		for (int i = 0; i < 100 && bitmap(lucky, "appBanner") == null; i++) {
			AppDriver.settle();
		}
		Assert.assertNotNull(bitmap(lucky, "appBanner"));
		Assert.assertNull(bitmap(lucky, "appIcon"));
		AppDriver.view(lucky, "buttonFeelluckyApps").performClick();
		AppDriver.settle();
		assertEquals(title(e), AppDriver.text(lucky, "textAppName"));
		// no more apps: the app stays and the button goes off
		AppDriver.view(lucky, "buttonFeelluckyApps").performClick();
		AppDriver.settle();
		assertEquals(title(e), AppDriver.text(lucky, "textAppName"));
		// The button is disabled once no app is left.
		assertFalse(AppDriver.view(lucky, "buttonFeelluckyApps").isEnabled());
		AppDriver.view(lucky, "buttonFeelluckyCancel").performClick();
		assertTrue(lucky.isFinishing());
	}

	// ---- helpers ----

	private Activity register(String name) {
		String u = name + n % 1000000;
		return AppDriver.register(u, u.toLowerCase() + n + "@example.com", "secret1");
	}

	/** Registers on a device whose last known place is in the given country. */
	private Activity registerAt(String country, String name) {
		Address place = new Address(Locale.ENGLISH);
		place.setCountryCode(country);
		place.setAdminArea("Area " + country);
		// places is static and set before registering, so the address is already there when the
		// app looks up the device's place.
		AppDriver.GeocoderShadow.places = Collections.singletonList(place);
		LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		// The location is stamped with the current time and put as the network provider's last
		// known location.
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		return register(name);
	}

	/** Another user, of another device: {id, secret}. */
	private String[] other(String name) {
		String u = name + n % 1000000;
		// Another user has its own password, unlike the device user's secret1.
		return server.createAccount(u, u.toLowerCase() + n + "@example.com", "secret2");
	}

	/** Another user's device sends its place (as the app's location update does); returns the user. */
	private String located(String user, String country) {
		// The coordinates are fixed; only the country and admin area vary, and loc_hash is hashed
		// from the same country,Area text.
		AppDriver.asUser(user, HttpMethod.POST, "account/update_location.json", "latitude", "10", "longitude", "20", "country", country,
				"admin_area", "Area " + country, "loc_hash", String.valueOf(com.torneza.utils.StringHash.hash(country + ",Area " + country)));
		return user;
	}

	/** Another user's device reports an install (as the app's event sender does). */
	private void share(String user, String pkg) {
		AppDriver.asUser(user, HttpMethod.POST, "account/share_app.json", "app_package", pkg, "app_name", title(pkg), "event_type", "installed");
	}

	/** An app known to the catalogue: its package; its title is name + a unique number. */
	private String app(String name, String category, boolean game) {
		// Alpha with n = 42 gives org.example.alpha42.
		String pkg = "org.example." + name.toLowerCase() + n;
		server.setAppInfo(pkg, AppDriver.info("title", title(pkg), "category", category, "game", game));
		return pkg;
	}

	/** An app installed on this device. */
	private String install(String name) {
		String pkg = "org.example." + name.toLowerCase() + n;
		AppDriver.install(pkg, null, 0, 0);
		return pkg;
	}

	private static Bitmap bitmap(Activity activity, String id) {
		android.graphics.drawable.Drawable d = ((ImageView) AppDriver.view(activity, id)).getDrawable();
		// Returns null when the image holds no bitmap drawable; the banner wait loop relies on
		// that.
		return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
	}

	private static String title(String pkg) {
		// org.example.alpha42 gives Alpha 42: digits are stripped from the name, its first letter
		// is upper-cased, and all the package's digits are appended.
		String name = pkg.substring("org.example.".length()).replaceAll("[0-9]", "");
		return Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + pkg.replaceAll("[^0-9]", "");
	}

	/** Each other user asks to be my friend from their device; I confirm the requests in My friends. */
	private void befriend(Activity home, String... others) {
		for (String o : others) {
			// Each other user sends a friend request; the target id is the account stored on this
			// device.
			AppDriver.asUser(o, HttpMethod.POST, "friends/add.json", "id", Account.load(home).getId());
		}
		Activity friends = AppDriver.myFriends(home);
		// Page 1 of My friends holds the requests; the first row is confirmed each time, so a
		// confirmed row must leave the list.
		swipe(friends, 1);
		for (int i = 0; i < others.length; i++) {
			list(friends, 1).getChildAt(0).findViewById(R.id.layoutActionButton).performClick();
			// Item 0 of the action dialog is the one clicked to confirm.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			AppDriver.settle();
		}
	}

	/** Opens what a home tile starts, keeping hold of it so that the user can leave it later. */
	private static ActivityController<? extends Activity> openTile(Activity home, int i) {
		// skips what was started before (a hint balloon)
		shadowOf(AppDriver.app()).clearNextStartedActivities();
		AppDriver.view(home, "buttonTile" + i).performClick();
		// The intent is only recorded, so the activity is built here from its class name.
		Intent intent = shadowOf(AppDriver.app()).getNextStartedActivity();
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			AppDriver.settle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Picks an item of the dialog that a button opens. */
	private static void choose(Activity activity, String button, String label) {
		AppDriver.view(activity, button).performClick();
		AppDriver.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		// The label must be among the items; the loop goes on until one's text equals it.
		while (!label.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
			i++;
		}
		shadowOf(dialog).clickOnItem(i);
		AppDriver.settle();
	}

	/** Where the list shows the event of a type about an app. */
	private static int indexOf(List<?> events, String pkg, String type) {
		int at = 0;
		// The event must be in the list; the loop goes on until both package and type match.
		while (!(pkg.equals(((Event) events.get(at)).packageName) && type.equals(((Event) events.get(at)).eventType))) {
			at++;
		}
		return at;
	}

	private static String pageText(Activity activity, int page, int id) {
		return ((TextView) fragment(activity, page).getView().findViewById(id)).getText().toString();
	}

	private static void swipe(Activity activity, int page) {
		((ViewPager) AppDriver.view(activity, "viewpager")).setCurrentItem(page);
		AppDriver.settle();
	}

	private static int faces(Activity lucky) {
		int shown = 0;
		for (String id : new String[] { "imageProfile1", "imageProfile2", "imageProfile3" }) {
			shown += AppDriver.view(lucky, id).isShown() ? 1 : 0;
		}
		return shown;
	}

	/** The share of the rating stars that the lucky screen fills. */
	private static float rating(Activity lucky) throws Exception {
		java.lang.reflect.Field rating = com.torneza.widgets.StarBar.class.getDeclaredField("rating");
		rating.setAccessible(true);
		// Reads the private rating field by reflection; 4.5 of 5 gives 0.9.
		return rating.getFloat(AppDriver.view(lucky, "ratingBar"));
	}

	/** The titles the pager indicator of an activity draws. */
	private static List<String> titles(Activity activity) {
		final List<String> drawn = new ArrayList<String>();
		View indicator = AppDriver.view(activity, "pagerIndicator");
		// Draws the indicator onto a 480 × 60 canvas whose drawText only records the text, so the
		// titles come back in draw order.
		indicator.draw(new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		return drawn;
	}

	private static ListView list(Activity activity, int i) {
		return ((BaseListFragment) fragment(activity, i)).getListView();
	}

	private static Fragment fragment(Activity activity, int i) {
		ViewPager pager = (ViewPager) AppDriver.view(activity, "viewpager");
		// Finds the page fragment by the tag the support pager adapter gives it,
		// android:switcher:<pager id>:<position>.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
	}

	/** Of the given apps, the titles that page i lists, in their order (scrolled to its end). */
	private static List<String> appTitles(Activity activity, int i, String... pkgs) {
		List<String> titles = new ArrayList<String>();
		List<String> mine = Arrays.asList(pkgs);
		for (Object item : items(activity, i)) {
			// Rows are either AppEntry or Event, and both give a package.
			String pkg = item instanceof AppEntry ? ((AppEntry) item).packageName : ((Event) item).packageName;
			if (mine.contains(pkg)) {
				titles.add(title(pkg));
			}
		}
		return titles;
	}

	/** The items of page i's list once the user has scrolled to its end. */
	private static List<?> items(Activity activity, int i) {
		BaseListFragment f = (BaseListFragment) fragment(activity, i);
		ListView list = f.getListView();
		// While the list still has a footer view, a scroll to its end is reported to the fragment,
		// at most 30 times, so every page is loaded.
		for (int more = 0; more < 30 && list.getFooterViewsCount() > 0; more++) {
			f.onScroll(list, 0, list.getCount(), list.getCount());
			AppDriver.settle();
		}
		List<Object> items = new ArrayList<Object>();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			// Null items are left out.
			if (list.getAdapter().getItem(k) != null) {
				items.add(list.getAdapter().getItem(k));
			}
		}
		return items;
	}
}
