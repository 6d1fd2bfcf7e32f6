package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torneza.model.UserAccount2;
import com.torneza.model.db.GenericsContract;

import java.net.HttpURLConnection;
import java.net.URL;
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
	private StubServer server;
	private String me;
	private final String tag = "p" + System.nanoTime();

	@Before
	public void setUp() {
		server = AppDriver.server();
		// the account object is kept in a static field that outlives one test's application
		UserAccount2.logout(AppDriver.app());
	}

	@Test
	public void myAppsShowsTheInstalledAppsWithTheFriendsWhoHaveThem() {
		install(pkg("zeta"), "Zeta Notes", 3, 0);
		install(pkg("alpha"), "alpha Maps", 7, 0);
		String friend = server.createAccount("F" + tag, "f" + tag + "@example.com", "secret1")[0];
		server.reportApps(friend, pkg("alpha"));
		signUp();
		server.makeFriends(me, friend);
		ListActivity my = myApps(relaunch());

		// the user's two apps and this app, by label whatever the case
		assertEquals(3, my.getListAdapter().getCount());
		List<String> labels = new ArrayList<String>();
		for (View row : rows(my)) {
			labels.add(text(row, "textComment"));
		}
		assertEquals("[alpha Maps, TorneZa, Zeta Notes]", labels.toString());
		assertEquals(my.getString(R.string.app_installed_version) + " 1.7", text(row(my, "alpha Maps"), "textAppName"));
		ViewGroup friends = (ViewGroup) find(row(my, "alpha Maps"), "layoutFriends");
		assertEquals(View.VISIBLE, friends.getVisibility());
		assertEquals(1, friends.getChildCount());
		assertEquals(friend, friends.getChildAt(0).getTag());
		assertEquals(View.GONE, find(row(my, "Zeta Notes"), "layoutFriends").getVisibility());
	}

	@Test
	public void hidingAndUnhidingAnAppFromMyApps() {
		install(pkg("alpha"), "Alpha Maps", 7, 0);
		signUp();
		ListActivity my = myApps(relaunch());
		pickAction(my, "Alpha Maps", 4);
		// the server's answer is shown
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		assertFalse("Cannot connect our servers".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, find(row(my, "Alpha Maps"), "hiddenMask").getVisibility());
		ListActivity again = myApps(relaunch());
		assertEquals(View.VISIBLE, find(row(again, "Alpha Maps"), "hiddenMask").getVisibility());

		pickAction(again, "Alpha Maps", 4);
		assertEquals(View.INVISIBLE, find(row(again, "Alpha Maps"), "hiddenMask").getVisibility());
		assertEquals(View.INVISIBLE, find(row(myApps(relaunch()), "Alpha Maps"), "hiddenMask").getVisibility());
	}

	@Test
	public void homeHeaderCountsTheAppsTheUserInstalled() {
		install(pkg("user"), "User App", 1, 0);
		install(pkg("system"), "System App", 1, ApplicationInfo.FLAG_SYSTEM);
		install(pkg("updated"), "Updated System App", 2, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		Activity home = signUp();
		// this app, the user's app and the updated system app
		assertEquals("3", text(home, "textMyAppsCounter"));
		install(pkg("more"), "More", 1, 0);
		assertEquals("4", text(relaunch(), "textMyAppsCounter"));
	}

	@Test
	public void syncFromSettingsSendsTheDeviceInventory() {
		install(pkg("kept"), "Kept", 1, 0);
		install(pkg("gone"), "Gone", 1, 0);
		install(pkg("system"), "System App", 1, ApplicationInfo.FLAG_SYSTEM);
		signUp();
		assertEquals(sorted("com.torneza", pkg("kept"), pkg("gone")), sorted(server.installedApps(me)));

		install(pkg("new"), "New", 1, 0);
		shadowOf(AppDriver.app().getPackageManager()).deletePackage(pkg("gone"));
		Activity home = relaunch();
		shadowOf(home).clickMenuItem(R.id.mi_prefs);
		PreferenceActivity settings = (PreferenceActivity) AppDriver.next();
		clickPreference(settings, R.string.settings_sync_apps);
		assertEquals(settings.getString(R.string.settings_sync_apps), ShadowToast.getTextOfLatestToast());
		assertEquals(sorted("com.torneza", pkg("kept"), pkg("new")), sorted(server.installedApps(me)));
	}

	@Test
	public void appSyncRules() {
		install(pkg("a"), "A", 1, 0);
		signUp();
		int synced = count("/3/account/sync_apps.json 200");
		ListActivity my = myApps(relaunch());

		// within 56 hours of the last sync the menu key sends nothing
		install(pkg("b"), "B", 1, 0);
		menuKey(my);
		assertEquals(synced, count("/3/account/sync_apps.json 200"));

		// later, an inventory that changed goes out; one that did not is not sent again
		age("com.torneza.utils.LAST_APPS_SYNC", 57);
		menuKey(my);
		assertEquals(synced + 1, count("/3/account/sync_apps.json 200"));
		assertTrue(server.installedApps(me).contains(pkg("b")));
		age("com.torneza.utils.LAST_APPS_SYNC", 57);
		menuKey(my);
		assertEquals(synced + 1, count("/3/account/sync_apps.json 200"));
	}

	@Test
	public void installingAnAppIsReportedToTheServer() {
		signUp();
		install(pkg("new"), "New App", 5, 0);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("new"), false);
		assertTrue(server.installedApps(me).contains(pkg("new")));
		assertEquals(0, keptEvents());
	}

	@Test
	public void appEventRules() {
		install(pkg("a"), "A", 1, 0);
		signUp();
		int sent = count("/3/account/share_app.json 200");
		// the added and removed halves of an update are not events of their own
		packageEvent(Intent.ACTION_PACKAGE_REMOVED, pkg("a"), true);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("a"), true);
		assertEquals(sent, count("/3/account/share_app.json 200"));
		packageEvent(Intent.ACTION_PACKAGE_REPLACED, pkg("a"), true);
		assertEquals(sent + 1, count("/3/account/share_app.json 200"));
		// a removal takes the app off the user's apps
		shadowOf(AppDriver.app().getPackageManager()).deletePackage(pkg("a"));
		packageEvent(Intent.ACTION_PACKAGE_REMOVED, pkg("a"), false);
		assertFalse(server.installedApps(me).contains(pkg("a")));
		// an event the server refuses (406) is not kept for a retry
		int refused = count("/3/account/share_app.json 406");
		packageEvent(Intent.ACTION_PACKAGE_ADDED, "", false);
		assertEquals(refused + 1, count("/3/account/share_app.json 406"));
		assertEquals(0, keptEvents());
	}

	@Test
	public void failedEventsAreKeptAndSentLater() {
		signUp();
		install(pkg("x"), "X", 1, 0);
		network(false);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("x"), false);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, "", false);
		assertEquals(2, keptEvents());
		assertFalse(server.installedApps(me).contains(pkg("x")));

		network(true);
		relaunch();
		assertTrue(server.installedApps(me).contains(pkg("x")));
		// the sent event and the one the server refused (406) are both dropped
		assertEquals(0, keptEvents());
	}

	@Test
	public void installEventIsTweetedWhenTheSettingIsOn() throws Exception {
		install(pkg("tw"), "Tweeted App", 1, 0);
		install(pkg("quiet"), "Quiet", 1, 0);
		server.signInTwitter("tw" + tag);
		webLogin(toLogin(), R.id.buttonTwitter);
		int tweets = server.tweets().size();
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("quiet"), false);

		turnOn(R.string.settings_auto_post_twitter);
		// only an installation is posted
		packageEvent(Intent.ACTION_PACKAGE_REPLACED, pkg("quiet"), false);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("tw"), false);
		waitFor(true, tweets + 1);
		assertEquals(tweets + 1, server.tweets().size());
		String text = (String) server.tweets().get(tweets).get("text");
		assertTrue(text, text.startsWith("Just installed Tweeted App http://goo.gl/"));
		assertTrue(text, text.contains(" on my #Android "));
		assertEquals("tw" + tag, server.tweets().get(tweets).get("screen_name"));
	}

	@Test
	public void installEventIsPostedOnFacebookWhenTheSettingIsOn() {
		install(pkg("fb"), "Facebook Posted", 1, 0);
		install(pkg("quiet"), "Quiet", 1, 0);
		server.signInFacebook("fb" + tag);
		Activity login = toLogin();
		AppDriver.view(login, "buttonFacebook").performClick();
		Activity fb = AppDriver.next();
		for (int i = 0; i < 500 && !fb.isFinishing(); i++) {
			AppDriver.settle();
		}
		int posts = server.facebookPosts().size();
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("quiet"), false);

		turnOn(R.string.settings_auto_post_facebook);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg("fb"), false);
		waitFor(false, posts + 1);
		assertEquals(posts + 1, server.facebookPosts().size());
		Map<String, Object> post = server.facebookPosts().get(posts);
		assertEquals("fb" + tag, post.get("to"));
		assertTrue(post.toString(), ((String) post.get("message")).startsWith("Just installed Facebook Posted on my Android "));
		assertTrue(post.toString(), ((String) post.get("link")).endsWith(pkg("fb")));
	}

	@Test
	public void openAndMarketButtonsStartTheAppOrTheMarketAndAreLogged() {
		install(pkg("open"), "Openable", 1, 0);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg("open"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg("open");
		info.activityInfo.name = pkg("open") + ".Main";
		shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(launcher, info);
		signUp();
		ListActivity my = myApps(relaunch());
		int logged = server.activityLog().size();

		my.getListView().performItemClick(row(my, "Openable"), position(my, "Openable"), 0);
		Activity page = AppDriver.next();
		AppDriver.view(page, "buttonInstall").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.settle();
		Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(pkg("open"), started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage());

		AppDriver.view(page, "buttonInstall").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.settle();
		started = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals("market://details?id=" + pkg("open"), started.getData().toString().substring(0, ("market://details?id=" + pkg("open")).length()));

		List<Map<String, Object>> log = server.activityLog().subList(logged, server.activityLog().size());
		assertEquals(2, log.size());
		assertEquals("launch_button_pressed", log.get(0).get("action"));
		assertEquals(pkg("open"), log.get(0).get("detail"));
		assertEquals("market_button_pressed", log.get(1).get("action"));
		assertEquals(pkg("open"), log.get(1).get("detail"));
	}

	@Test
	public void errorPathsOfHidingAndLaunching() {
		install(pkg("nolaunch"), "No Launcher", 1, 0);
		signUp();
		ListActivity my = myApps(relaunch());
		// an app without a launcher: the press is logged and a message says it cannot be started
		int logged = server.activityLog().size();
		pickAction(my, "No Launcher", 0);
		assertEquals(my.getString(R.string.app_cannot_launch), ShadowToast.getTextOfLatestToast());
		assertEquals(logged + 1, server.activityLog().size());
		// hiding without a network: the app stays visible
		network(false);
		pickAction(my, "No Launcher", 4);
		assertEquals("Cannot connect our servers", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, find(row(my, "No Launcher"), "hiddenMask").getVisibility());
	}

	// ---- helpers ----

	private String pkg(String name) {
		return "org.example." + tag + "." + name;
	}

	private Activity signUp() {
		Activity home = AppDriver.register("U" + tag, "u" + tag + "@example.com", "secret1");
		me = server.findAccount("u" + tag + "@example.com");
		return home;
	}

	/** Launcher -> tutorial -> the login screen. */
	private static Activity toLogin() {
		Activity activity = AppDriver.launch();
		activity = AppDriver.next();
		if (activity.getClass().getSimpleName().equals("TutorialActivity")) {
			AppDriver.view(activity, "buttonStart").performClick();
			AppDriver.settle();
			activity = AppDriver.next();
		}
		return activity;
	}

	/** A web sign-in button: the test loads the page as the WebView would and hands on its redirect. */
	private static void webLogin(Activity login, int button) throws Exception {
		login.findViewById(button).performClick();
		AppDriver.settle();
		Activity web = AppDriver.next();
		WebView view = (WebView) web.findViewById(R.id.webview);
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		conn.setInstanceFollowRedirects(false);
		String callback = conn.getHeaderField("Location");
		conn.disconnect();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback);
		AppDriver.settle();
	}

	/** Home menu -> settings -> ticks a sharing setting. */
	private static void turnOn(int key) {
		shadowOf(relaunch()).clickMenuItem(R.id.mi_prefs);
		PreferenceActivity settings = (PreferenceActivity) AppDriver.next();
		clickPreference(settings, key);
		assertTrue(((android.preference.CheckBoxPreference) settings.findPreference(settings.getString(key))).isChecked());
	}

	/** The launcher again, as when the user comes back to the app: it leads to home. */
	private static Activity relaunch() {
		AppDriver.launch();
		return AppDriver.next();
	}

	private static ListActivity myApps(Activity home) {
		AppDriver.view(home, "buttonMyApps").performClick();
		return (ListActivity) AppDriver.next();
	}

	/** Taps the row's controls and picks an item of the action menu it shows; runs what that starts. */
	private static void pickAction(ListActivity my, String label, int item) {
		find(row(my, label), "layoutInstalledControl").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppDriver.settle();
		if (item == 4) {
			AppDriver.next();
		}
	}

	private static void menuKey(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppDriver.settle();
	}

	private static void clickPreference(PreferenceActivity settings, int key) {
		Preference pref = settings.findPreference(settings.getString(key));
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		AppDriver.settle();
	}

	private static void install(String pkg, String label, int version, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		info.versionName = "1." + version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(AppDriver.app().getPackageManager()).installPackage(info);
	}

	/** What Android does when a package is added, removed or replaced: the manifest's receivers for it get the intent. */
	private static void packageEvent(String action, String pkg, boolean replacing) {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
		for (ResolveInfo info : AppDriver.app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(AppDriver.app(), intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		AppDriver.settle();
	}

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	/** App events the app keeps for a later retry. */
	private static int keptEvents() {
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
		for (int i = 0; i < 300 && (tweets ? server.tweets() : server.facebookPosts()).size() < size; i++) {
			AppDriver.settle();
		}
	}

	private static List<View> rows(ListActivity activity) {
		ListView list = activity.getListView();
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
		throw new AssertionError("no row " + label);
	}

	private static int position(ListActivity activity, String label) {
		return rows(activity).indexOf(row(activity, label));
	}

	private static View find(View root, String idName) {
		return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
	}

	private static String text(View root, String idName) {
		return ((TextView) find(root, idName)).getText().toString();
	}

	private static String text(Activity activity, String idName) {
		return ((TextView) AppDriver.view(activity, idName)).getText().toString();
	}

	private static List<String> sorted(String... items) {
		List<String> l = new ArrayList<String>();
		for (String s : items) {
			l.add(s);
		}
		return sorted(l);
	}

	private static List<String> sorted(List<String> l) {
		List<String> copy = new ArrayList<String>(l);
		java.util.Collections.sort(copy);
		return copy;
	}
}
