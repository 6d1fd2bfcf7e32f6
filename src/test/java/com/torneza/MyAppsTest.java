/*
 * Robolectric tests that drive the app through AppDriver against a StubServer and check the My
 * Apps list, hiding, the home header's installed count, inventory sync, package broadcasts,
 * auto-posting to Twitter and Facebook, and launch and market logging. Each test installs packages
 * whose names carry a per-instance tag and signs up a fresh account. It then reads results from
 * the server's request log, its stored installed apps and activity log, and from list rows laid
 * out by hand. Helpers wrap the recurring steps: opening My Apps from a relaunched home, picking
 * from a row's action menu, delivering package intents and counting requests.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torneza.model.db.GenericsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * My apps with the friends who have them, hiding, the installed count, app sync, app events and their posting,
 * launch and market logging: run from the app's start with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {
	/**
	 * Set fresh in setUp; every check of what the app sent goes through it.
	 */
	private StubServer server;
	/**
	 * Account id of the user made by signUp; it stays null until a test calls signUp, so
	 * server.installedApps(me) and makeFriends(me, …) must come after it.
	 */
	private String me;
	/**
	 * Nanosecond suffix shared by package names, user names and emails, so accounts and packages
	 * made by one test do not collide with another's.
	 */
	private final String tag = "p" + System.nanoTime();

	@Before
	public void setUp() {
		server = AppDriver.server();
	}

	@Test
	public void myAppsShowsTheInstalledAppsWithTheFriendsWhoHaveThem() {
		// The labels differ in case on purpose: plain String order puts "Zeta Notes" before "alpha
		// Maps", so the order asserted below holds only if sorting ignores case.
		AppDriver.install(pkg("zeta"), "Zeta Notes", 3, 0);
		AppDriver.install(pkg("alpha"), "alpha Maps", 7, 0);
		// The friend reports alpha before the user exists; the friendship can only be made after
		// signUp sets me.
		String friend = server.createAccount("F" + tag, "f" + tag + "@example.com", "secret1")[0];
		server.reportApps(friend, pkg("alpha"));
		signUp();
		server.makeFriends(me, friend);
		// Relaunched after the friendship is made, so the list is loaded with the friend already
		// known.
		ListActivity my = myApps(AppDriver.relaunch());

		// the user's two apps and this app, by label whatever the case
		assertEquals(3, my.getListAdapter().getCount());
		List<String> labels = new ArrayList<String>();
		for (View row : rows(my)) {
			labels.add(text(row, "textComment"));
		}
		assertEquals("[alpha Maps, TorneZa, Zeta Notes]", labels.toString());
		// The 7 given at install is expected to read as version 1.7 in the row's app-name field.
		assertEquals(my.getString(R.string.app_installed_version) + " 1.7", text(row(my, "alpha Maps"), "textAppName"));
		ViewGroup friends = (ViewGroup) find(row(my, "alpha Maps"), "layoutFriends");
		assertEquals(View.VISIBLE, friends.getVisibility());
		assertEquals(1, friends.getChildCount());
		// The friend's avatar view is tagged with their account id, which is how the row says who
		// has the app.
		assertEquals(friend, friends.getChildAt(0).getTag());
		assertEquals(View.GONE, find(row(my, "Zeta Notes"), "layoutFriends").getVisibility());
	}

	@Test
	public void hidingAndUnhidingAnAppFromMyApps() {
		AppDriver.install(pkg("alpha"), "Alpha Maps", 7, 0);
		signUp();
		ListActivity my = myApps(AppDriver.relaunch());
		// Item 4 of the row's action menu toggles hiding; pickAction also calls AppDriver.next for
		// that item.
		pickAction(my, "Alpha Maps", 4);
		// the server's answer is shown
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		assertFalse("Cannot connect our servers".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, find(row(my, "Alpha Maps"), "hiddenMask").getVisibility());
		// A relaunched list still shows the mask, so the hidden state is stored, not only drawn
		// once.
		ListActivity again = myApps(AppDriver.relaunch());
		assertEquals(View.VISIBLE, find(row(again, "Alpha Maps"), "hiddenMask").getVisibility());

		pickAction(again, "Alpha Maps", 4);
		// Unhiding sets the mask to INVISIBLE rather than GONE, and the next relaunch agrees.
		assertEquals(View.INVISIBLE, find(row(again, "Alpha Maps"), "hiddenMask").getVisibility());
		assertEquals(View.INVISIBLE, find(row(myApps(AppDriver.relaunch()), "Alpha Maps"), "hiddenMask").getVisibility());
	}

	@Test
	public void homeHeaderCountsTheAppsTheUserInstalled() {
		AppDriver.install(pkg("user"), "User App", 1, 0);
		// FLAG_SYSTEM alone keeps an app out of the count; adding FLAG_UPDATED_SYSTEM_APP brings
		// it back in.
		AppDriver.install(pkg("system"), "System App", 1, ApplicationInfo.FLAG_SYSTEM);
		AppDriver.install(pkg("updated"), "Updated System App", 2, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		Activity home = signUp();
		// this app, the user's app and the updated system app
		assertEquals("3", AppDriver.text(home, "textMyAppsCounter"));
		AppDriver.install(pkg("more"), "More", 1, 0);
		// The counter is read after a relaunch, where it goes from 3 to 4.
		assertEquals("4", AppDriver.text(AppDriver.relaunch(), "textMyAppsCounter"));
	}

	@Test
	public void syncFromSettingsSendsTheDeviceInventory() {
		AppDriver.install(pkg("kept"), "Kept", 1, 0);
		AppDriver.install(pkg("gone"), "Gone", 1, 0);
		AppDriver.install(pkg("system"), "System App", 1, ApplicationInfo.FLAG_SYSTEM);
		signUp();
		// Sign-up already sent the inventory: this app plus the two user apps, the system app left
		// out; both sides are sorted because order is not checked.
		assertEquals(sorted("com.torneza", pkg("kept"), pkg("gone")), sorted(server.installedApps(me)));

		AppDriver.install(pkg("new"), "New", 1, 0);
		// Removing "gone" means the next sync must drop it on the server, not only add "new".
		shadowOf(AppDriver.app().getPackageManager()).deletePackage(pkg("gone"));
		Activity home = AppDriver.relaunch();
		shadowOf(home).clickMenuItem(R.id.mi_prefs);
		PreferenceActivity settings = (PreferenceActivity) AppDriver.next();
		AppDriver.clickPreference(settings, R.string.settings_sync_apps);
		// The toast shown after the sync repeats the preference's own title.
		assertEquals(settings.getString(R.string.settings_sync_apps), ShadowToast.getTextOfLatestToast());
		assertEquals(sorted("com.torneza", pkg("kept"), pkg("new")), sorted(server.installedApps(me)));
	}

	@Test
	public void appSyncRules() {
		AppDriver.install(pkg("a"), "A", 1, 0);
		signUp();
		// Snapshot of successful sync requests; sign-up's own sync is already in the log, so later
		// checks compare against this number.
		int synced = count("/3/account/sync_apps.json 200");
		ListActivity my = myApps(AppDriver.relaunch());

		// within 56 hours of the last sync the menu key sends nothing
		AppDriver.install(pkg("b"), "B", 1, 0);
		// B was installed, so the inventory has changed; only the time rule keeps this key press
		// from syncing.
		menuKey(my);
		assertEquals(synced, count("/3/account/sync_apps.json 200"));

		// later, an inventory that changed goes out; one that did not is not sent again
		age("com.torneza.utils.LAST_APPS_SYNC", 57);
		menuKey(my);
		assertEquals(synced + 1, count("/3/account/sync_apps.json 200"));
		assertTrue(server.installedApps(me).contains(pkg("b")));
		// Aged again, but the inventory is unchanged since the last sync, so the count stays at
		// synced + 1.
		age("com.torneza.utils.LAST_APPS_SYNC", 57);
		menuKey(my);
		assertEquals(synced + 1, count("/3/account/sync_apps.json 200"));
	}

	@Test
	public void installingAnAppIsReportedToTheServer() {
		signUp();
		AppDriver.install(pkg("new"), "New App", 5, 0);
		// EXTRA_REPLACING false marks a first install rather than half of an update.
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("new"), false);
		assertTrue(server.installedApps(me).contains(pkg("new")));
		// A sent event leaves nothing in the retry store.
		assertEquals(0, keptEvents());
	}

	@Test
	public void appEventRules() {
		AppDriver.install(pkg("a"), "A", 1, 0);
		signUp();
		int sent = count("/3/account/share_app.json 200");
		// the added and removed halves of an update are not events of their own
		packageEvent(Intent.ACTION_PACKAGE_REMOVED, pkg("a"), true);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("a"), true);
		assertEquals(sent, count("/3/account/share_app.json 200"));
		// Only the REPLACED broadcast of an update produces one share_app request.
		packageEvent(Intent.ACTION_PACKAGE_REPLACED, pkg("a"), true);
		assertEquals(sent + 1, count("/3/account/share_app.json 200"));
		// a removal takes the app off the user's apps
		shadowOf(AppDriver.app().getPackageManager()).deletePackage(pkg("a"));
		packageEvent(Intent.ACTION_PACKAGE_REMOVED, pkg("a"), false);
		assertFalse(server.installedApps(me).contains(pkg("a")));
		// an event the server refuses (406) is not kept for a retry
		int refused = count("/3/account/share_app.json 406");
		// An empty package name is what the server answers with 406 here.
		packageEvent(Intent.ACTION_PACKAGE_ADDED, "", false);
		assertEquals(refused + 1, count("/3/account/share_app.json 406"));
		assertEquals(0, keptEvents());
	}

	@Test
	public void failedEventsAreKeptAndSentLater() {
		signUp();
		AppDriver.install(pkg("x"), "X", 1, 0);
		// Offline, both events fail and are kept, including the one the server will later refuse.
		AppDriver.network(false);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("x"), false);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, "", false);
		assertEquals(2, keptEvents());
		assertFalse(server.installedApps(me).contains(pkg("x")));

		AppDriver.network(true);
		// Relaunching with the network back is what sends the kept events.
		AppDriver.relaunch();
		assertTrue(server.installedApps(me).contains(pkg("x")));
		// the sent event and the one the server refused (406) are both dropped
		assertEquals(0, keptEvents());
	}

	@Test
	public void installEventIsTweetedWhenTheSettingIsOn() throws Exception {
		AppDriver.install(pkg("tw"), "Tweeted App", 1, 0);
		AppDriver.install(pkg("quiet"), "Quiet", 1, 0);
		server.signInTwitter("tw" + tag);
		AppDriver.webLogin(AppDriver.toLogin(), R.id.buttonTwitter);
		// Snapshot, because the server may hold tweets from earlier sign-ins.
		int tweets = server.tweets().size();
		// Delivered before the setting is on, so it must not be tweeted.
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("quiet"), false);

		turnOn(R.string.settings_auto_post_twitter);
		// only an installation is posted
		packageEvent(Intent.ACTION_PACKAGE_REPLACED, pkg("quiet"), false);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("tw"), false);
		// Polls because posting happens off the test thread; a timeout leaves the assertion below
		// to fail.
		waitFor(true, tweets + 1);
		assertEquals(tweets + 1, server.tweets().size());
		String text = (String) server.tweets().get(tweets).get("text");
		assertTrue(text, text.startsWith("Just installed Tweeted App http://goo.gl/"));
		assertTrue(text, text.contains(" on my #Android "));
		assertEquals("tw" + tag, server.tweets().get(tweets).get("screen_name"));
	}

	@Test
	public void installEventIsPostedOnFacebookWhenTheSettingIsOn() {
		AppDriver.install(pkg("fb"), "Facebook Posted", 1, 0);
		AppDriver.install(pkg("quiet"), "Quiet", 1, 0);
		server.signInFacebook("fb" + tag);
		AppDriver.facebookLogin(AppDriver.toLogin());
		int posts = server.facebookPosts().size();
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("quiet"), false);

		turnOn(R.string.settings_auto_post_facebook);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("fb"), false);
		// Same wait, on the Facebook post list.
		waitFor(false, posts + 1);
		assertEquals(posts + 1, server.facebookPosts().size());
		Map<String, Object> post = server.facebookPosts().get(posts);
		assertEquals("fb" + tag, post.get("to"));
		assertTrue(post.toString(), ((String) post.get("message")).startsWith("Just installed Facebook Posted on my Android "));
		// The posted link ends with the package name.
		assertTrue(post.toString(), ((String) post.get("link")).endsWith(pkg("fb")));
	}

	@Test
	public void openAndMarketButtonsStartTheAppOrTheMarketAndAreLogged() {
		AppDriver.install(pkg("open"), "Openable", 1, 0);
		// A launcher activity is registered for the package so the open choice can resolve it;
		// errorPathsOfHidingAndLaunching covers an app without one.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg("open"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg("open");
		info.activityInfo.name = pkg("open") + ".Main";
		shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(launcher, info);
		signUp();
		ListActivity my = myApps(AppDriver.relaunch());
		// Snapshot so only the two presses made below are counted.
		int logged = server.activityLog().size();

		my.getListView().performItemClick(row(my, "Openable"), position(my, "Openable"), 0);
		Activity page = AppDriver.next();
		AppDriver.view(page, "buttonInstall").performClick();
		// Item 0 of the install button's dialog opens the app, item 1 the market.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.settle();
		Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
		// The started intent may name the package through its component or through setPackage;
		// both are accepted.
		assertEquals(pkg("open"), started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage());

		AppDriver.view(page, "buttonInstall").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.settle();
		started = shadowOf(AppDriver.app()).getNextStartedActivity();
		// Only the prefix is compared, so parameters after the id do not matter.
		assertEquals("market://details?id=" + pkg("open"), started.getData().toString().substring(0, ("market://details?id=" + pkg("open")).length()));

		// Exactly two entries, in press order: launch then market, each with the package as
		// detail.
		List<Map<String, Object>> log = server.activityLog().subList(logged, server.activityLog().size());
		assertEquals(2, log.size());
		assertEquals("launch_button_pressed", log.get(0).get("action"));
		assertEquals(pkg("open"), log.get(0).get("detail"));
		assertEquals("market_button_pressed", log.get(1).get("action"));
		assertEquals(pkg("open"), log.get(1).get("detail"));
	}

	@Test
	public void errorPathsOfHidingAndLaunching() {
		AppDriver.install(pkg("nolaunch"), "No Launcher", 1, 0);
		signUp();
		ListActivity my = myApps(AppDriver.relaunch());
		// an app without a launcher: the press is logged and a message says it cannot be started
		int logged = server.activityLog().size();
		// Item 0 of the row menu is launch; this package has no launcher.
		pickAction(my, "No Launcher", 0);
		assertEquals(my.getString(R.string.app_cannot_launch), ShadowToast.getTextOfLatestToast());
		assertEquals(logged + 1, server.activityLog().size());
		// hiding without a network: the app stays visible
		AppDriver.network(false);
		pickAction(my, "No Launcher", 4);
		assertEquals("Cannot connect our servers", ShadowToast.getTextOfLatestToast());
		// Hiding failed offline, so the mask stays INVISIBLE.
		assertEquals(View.INVISIBLE, find(row(my, "No Launcher"), "hiddenMask").getVisibility());
	}

	// ---- helpers ----

	private String pkg(String name) {
		// All test packages share the tag, so they never match this app's own package or another
		// test's.
		return "org.example." + tag + "." + name;
	}

	private Activity signUp() {
		// The account id is looked up by email, since register returns the home screen, not the
		// id.
		Activity home = AppDriver.register("U" + tag, "u" + tag + "@example.com", "secret1");
		me = server.findAccount("u" + tag + "@example.com");
		return home;
	}

	/** Home menu -> settings -> ticks a sharing setting. */
	private static void turnOn(int key) {
		// Relaunched first so the menu click goes to a fresh home screen.
		shadowOf(AppDriver.relaunch()).clickMenuItem(R.id.mi_prefs);
		PreferenceActivity settings = (PreferenceActivity) AppDriver.next();
		AppDriver.clickPreference(settings, key);
		// The preference must be checked after the click; if it was already on, this assertion
		// fails.
		assertTrue(((android.preference.CheckBoxPreference) settings.findPreference(settings.getString(key))).isChecked());
	}

	private static ListActivity myApps(Activity home) {
		AppDriver.view(home, "buttonMyApps").performClick();
		return (ListActivity) AppDriver.next();
	}

	/** Taps the row's controls and picks an item of the action menu it shows; runs what that starts. */
	private static void pickAction(ListActivity my, String label, int item) {
		// Tapping the row's control area opens the action menu as an alert dialog.
		find(row(my, label), "layoutInstalledControl").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppDriver.settle();
		// Only the hide item opens a further screen, which AppDriver.next takes so later lookups
		// use the list.
		if (item == 4) {
			AppDriver.next();
		}
	}

	private static void menuKey(Activity activity) {
		// onKeyDown is called directly, as for a hardware menu press; settle lets any sync it
		// starts finish.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppDriver.settle();
	}

	/** What Android does when a package is added, removed or replaced: the manifest's receivers for it get the intent. */
	private static void packageEvent(String action, String pkg, boolean replacing) {
		// Receivers read the package from the "package:" data URI and the update flag from
		// EXTRA_REPLACING.
		AppDriver.deliver(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
	}

	/** App events the app keeps for a later retry. */
	private static int keptEvents() {
		// Only "_id" is fetched because only the count matters; rows of kind AppEvent are the kept
		// events.
		Cursor c = AppDriver.app().getContentResolver().query(GenericsContract.silentUri, new String[] { "_id" }, "kind=?",
				new String[] { "AppEvent" }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Moves a stored time back by some hours, as if that time had passed. */
	private static void age(String key, int hours) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
				.putLong(key, System.currentTimeMillis() - hours * 3600000L).commit();
	}

	/**
	 * endsWith matches a path and status at the end of a logged request, whatever comes before it.
	 */
	private int count(String request) {
		int n = 0;
		for (String r : server.requests()) {
			if (r.endsWith(request)) {
				n++;
			}
		}
		return n;
	}

	/** Waits for the thread that posts to Twitter or Facebook. */
	private void waitFor(boolean tweets, int size) {
		// Up to 300 settle rounds, stopping once the list reaches size.
		for (int i = 0; i < 300 && (tweets ? server.tweets() : server.facebookPosts()).size() < size; i++) {
			AppDriver.settle();
		}
	}

	private static List<View> rows(ListActivity activity) {
		ListView list = activity.getListView();
		// ListView creates no child rows until measured and laid out; 480 × 4000 px is tall enough
		// for every row these tests make, since only rows inside that height exist as children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static View row(ListActivity activity, String label) {
		for (View row : rows(activity)) {
			if (label.equals(text(row, "textComment"))) {
				return row;
			}
		}
		// Missing rows fail the test with the label in the message.
		throw new AssertionError("no row " + label);
	}

	private static int position(ListActivity activity, String label) {
		// The child index equals the adapter position only because the list was just laid out from
		// its top.
		return rows(activity).indexOf(row(activity, label));
	}

	private static View find(View root, String idName) {
		// The id is resolved by name in the view's own package at run time.
		return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
	}

	private static String text(View root, String idName) {
		return ((TextView) find(root, idName)).getText().toString();
	}

	private static List<String> sorted(String... items) {
		List<String> l = new ArrayList<String>();
		for (String s : items) {
			l.add(s);
		}
		return sorted(l);
	}

	private static List<String> sorted(List<String> l) {
		// Sorts a copy, so the caller's list is left in its order.
		List<String> copy = new ArrayList<String>(l);
		java.util.Collections.sort(copy);
		return copy;
	}
}
