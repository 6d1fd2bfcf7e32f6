/*
 * Robolectric tests of the settings screen, the launcher shortcut, the home-screen widget and
 * screen-view tracking, run against the StubServer. Settings items are tapped through click, which
 * returns the activity intent each tap started. The widget is exercised without a real host:
 * addWidget binds an id and sends APPWIDGET_UPDATE, deliverBroadcasts hands each recorded
 * broadcast to its receiver in order (tracking progress in the static delivered index), and
 * waitForIcon polls the rendered views until the icon load finishes. WidgetHost routes
 * provider-wide updates to the bound ids so the shadow can render them.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torneza.appwidget.TorneZaWidget;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import stubs.StubServer;

/** Settings, the home-screen shortcut, the widget and tracking (issue 19). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsWidgetTest.WidgetHost.class)
public class SettingsWidgetTest {
	private StubServer server;
	/**
	 * Index in the app's recorded broadcast list of the next one not yet delivered; addWidget
	 * resets it so broadcasts from before the widget existed are never delivered.
	 */
	private static int delivered;

	/** The system's widget service updates every widget of a provider given by name; Robolectric's shadow knows ids only. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Turns an update by provider into one for each id bound to that provider, so
			// getViewFor(id) returns the new views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Before
	public void setUp() {
		server = AppDriver.server();
	}

	// ---- jobs ----

	@Test
	public void settingsScreenItemsDoWhatTheySay() {
		// A unique package name keeps this install from matching apps already known to the server.
		String pkg = "org.example.resync" + System.nanoTime();
		Activity home = AppDriver.register(AppDriver.unique("Set"));
		String me = Account.load(home).getId();
		// Seeds exactly one recent query straight into the app's suggestion provider, so the count
		// before clearing is 1.
		new SearchRecentSuggestions(home, "com.torneza.SuggestionProvider", 1).saveRecentQuery("chess", null);
		PreferenceActivity settings = openSettings(home);

		// The edit-profile item opens EditAccountActivity, compared by its simple class name.
		assertEquals("EditAccountActivity", startedName(click(settings, R.string.settings_edit_profile)));
		Intent mail = click(settings, R.string.settings_feedback);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@catalog.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(home.getString(R.string.email_subject_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Intent market = click(settings, R.string.settings_rate);
		assertEquals("market://details?id=com.torneza", market.getDataString());

		assertEquals(1, suggestions());
		click(settings, R.string.settings_clear_search_history);
		assertEquals(0, suggestions());
		assertEquals(home.getString(R.string.message_search_history_cleared), ShadowToast.getTextOfLatestToast());

		// an app installed since the last sync reaches the server only through resync
		AppDriver.install(pkg, "Resynced", 3, 0);
		// Installing alone does not report the app; only the sync item sends it to the server.
		assertFalse(server.installedApps(me).contains(pkg));
		click(settings, R.string.settings_sync_apps);
		assertTrue(server.installedApps(me).contains(pkg));

		click(settings, R.string.settings_credits);
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.settings_artwork), shadowOf(credits).getMessage().toString());
		// the auto-post toggles are off for networks the account is not linked to
		assertFalse(pref(settings, R.string.settings_auto_post_twitter).isEnabled());
		assertFalse(pref(settings, R.string.settings_auto_post_facebook).isEnabled());
	}

	@Test
	public void shortcutFromTheLauncherListPointsAtTheApp() {
		Activity home = AppDriver.register(AppDriver.unique("Sho"));
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		Activity ask = AppDriver.start(create);
		assertEquals("AddShortcutActivity", ask.getClass().getSimpleName());
		// The broadcast count before confirming, so exactly one new broadcast can be checked.
		int sent = shadowOf(AppDriver.app()).getBroadcastIntents().size();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertTrue(ask.isFinishing());
		List<Intent> broadcasts = shadowOf(AppDriver.app()).getBroadcastIntents();
		assertEquals(sent + 1, broadcasts.size());
		Intent install = broadcasts.get(sent);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("TorneZa", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(home.getResources().getResourceName(R.drawable.icon_launcher), icon.resourceName);
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, target.getAction());
		// the shortcut opens the app's start, which leads a signed-in user home
		Activity main = AppDriver.start(target);
		assertEquals(MainActivity.class, main.getClass());
		assertEquals("HomeActivity", AppDriver.next().getClass().getSimpleName());
	}

	@Test
	public void widgetShowsAppsWithIconsAndSteps() throws Exception {
		Activity home = AppDriver.register(AppDriver.unique("Wid"));
		String me = Account.load(home).getId();
		// friend[0] is the new account's id, used for reporting apps and making friends.
		String[] friend = server.createAccount(AppDriver.unique("Fri"), AppDriver.unique("fri") + "@example.com", "secret1");
		String[] pkgs = new String[6];
		for (int i = 0; i < pkgs.length; i++) {
			pkgs[i] = "org.example.widget" + i + "x" + System.nanoTime();
			server.setAppInfo(pkgs[i], AppDriver.info("title", "Widget App " + i, "description", "Plays tune " + i));
		}
		// The friend reports six apps and becomes a friend, so the widget's feed has items from
		// those apps.
		server.reportApps(friend[0], pkgs);
		server.makeFriends(me, friend[0]);
		// The expected items are fetched from the same endpoint the widget uses, so the assertions
		// follow the server's order instead of a fixed one.
		JSONArray items = new JSONObject(HttpHelper.fetchWithAccount(new ApiPathRequest(HttpMethod.GET, "apps/widget.json").build(),
				home).getBody()).getJSONArray("items");

		int id = addWidget();
		View widget = waitForIcon(id);
		// The note is the title and description joined by a space, e.g. "Widget App 0 Plays tune
		// 0".
		assertEquals(note(items, 0), text(widget, R.id.TextViewNote));
		assertEquals(View.GONE, widget.findViewById(R.id.ProgressBarLoading).getVisibility());
		// The icon fetch is logged as "GET /<path> 200"; the request list is printed if it is
		// missing.
		assertTrue(server.requests().toString(), server.requests().contains("GET /" + iconPath(items, 0) + " 200"));

		// next, next, previous
		tap(widget.findViewById(R.id.Button_Next));
		widget = waitForIcon(id);
		assertEquals(note(items, 1), text(widget, R.id.TextViewNote));
		tap(widget.findViewById(R.id.Button_Next));
		widget = waitForIcon(id);
		assertEquals(note(items, 2), text(widget, R.id.TextViewNote));
		tap(widget.findViewById(R.id.Button_Previous));
		widget = waitForIcon(id);
		assertEquals(note(items, 1), text(widget, R.id.TextViewNote));

		// open: the app's page for the shown app
		widget.findViewById(R.id.LinearLayoutAppInfo).performClick();
		Intent open = shadowOf(AppDriver.app()).getNextStartedActivity();
		// The app page is opened through the app's own URI with the shown item's package name.
		assertEquals("torneza://app?pname=" + items.getJSONObject(1).getString("package_name"), open.getDataString());
		Activity page = AppDriver.start(open);
		assertEquals("AppActivity", page.getClass().getSimpleName());
	}

	@Test
	public void trackedScreensReachTheAnalyticsStandIn() {
		// Only hits recorded after this point are checked, so hits from earlier tests don't count.
		int from = GoogleAnalyticsTracker.hits.size();
		Activity home = AppDriver.register(AppDriver.unique("Tra"));
		shadowOf(home).clickMenuItem(R.id.mi_editprofile);
		AppDriver.settle();
		AppDriver.next();
		AppDriver.view(home, "buttonMyAccount").performClick();
		AppDriver.settle();
		AppDriver.next();
		PreferenceActivity settings = openSettings(home);
		click(settings, R.string.settings_credits);
		// The expected hits, in the order the steps above produce them.
		AppDriver.awaitHits(from, "page:/login", "page:/register", "event:Click:Home:MenuEditprofile:1", "page:/editaccount",
				"event:Click:Home:EditPhoto:1", "page:/headeditor", "page:/settings", "event:Settings:Click:Credits:1");
	}

	// ---- rules, branches and error paths ----

	@Test
	public void quickAccountSettingsAskToLogInAndShortcutDeclined() {
		// The quick button signs in without a full account, which the settings item below rejects.
		Activity login = AppDriver.toLogin();
		AppDriver.view(login, "buttonQuick").performClick();
		AppDriver.settle();
		Activity home = AppDriver.next();
		PreferenceActivity settings = (PreferenceActivity) AppDriver.start(new Intent(home, com.torneza.activities.SettingsActivity.class));
		// Editing the profile starts no activity and asks the user to log in instead.
		assertNull(click(settings, R.string.settings_edit_profile));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.profile_dialog_please_login_text), shadowOf(ask).getMessage().toString());

		// no and back both close the question without a shortcut
		int sent = shadowOf(AppDriver.app()).getBroadcastIntents().size();
		Activity no = AppDriver.start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Activity back = AppDriver.start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		AppDriver.settle();
		assertTrue(no.isFinishing());
		assertTrue(back.isFinishing());
		assertEquals(sent, shadowOf(AppDriver.app()).getBroadcastIntents().size());
	}

	@Test
	public void failedWidgetLoadShowsErrorAndRetries() {
		AppDriver.register(AppDriver.unique("Err"));
		int asked = widgetRequests();
		// With the network off the widget must show its error and leave the request count
		// unchanged.
		AppDriver.network(false);
		int id = addWidget();
		View widget = shadowOf(manager()).getViewFor(id);
		TextView message = (TextView) widget.findViewById(R.id.TextViewMessage);
		assertEquals(AppDriver.app().getString(R.string.widget_error), message.getText().toString());
		assertEquals(asked, widgetRequests());
		// once online, tapping the message loads again
		AppDriver.network(true);
		// Tapping the error message sends the widget another load, which now succeeds.
		tap(message);
		assertNotNull(waitForIcon(id).findViewById(R.id.TextViewNote));
	}

	// ---- helpers ----

	private int widgetRequests() {
		int n = 0;
		for (String r : server.requests()) {
			// Counts only requests for the widget feed, matched by their logged prefix.
			n += r.startsWith("GET /3/apps/widget.json") ? 1 : 0;
		}
		return n;
	}

	private static PreferenceActivity openSettings(Activity home) {
		shadowOf(home).clickMenuItem(R.id.mi_prefs);
		AppDriver.settle();
		return (PreferenceActivity) AppDriver.next();
	}

	private static Preference pref(PreferenceActivity settings, int key) {
		return settings.findPreference(settings.getString(key));
	}

	/** Taps a preference in the settings list as the user does; returns the activity it asked for (null for none). */
	private static Intent click(PreferenceActivity settings, int key) {
		// Clearing first means a null result shows this tap started nothing, not that an earlier
		// start was left over.
		shadowOf(AppDriver.app()).clearNextStartedActivities();
		AppDriver.clickPreference(settings, key);
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private static String startedName(Intent intent) {
		String c = intent.getComponent().getClassName();
		// Keeps the text after the last dot, e.g. "com.torneza.activities.EditAccountActivity"
		// gives "EditAccountActivity".
		return c.substring(c.lastIndexOf('.') + 1);
	}

	private static int suggestions() {
		// Counts every saved query in the suggestion provider's table; the cursor is closed before
		// returning.
		Cursor c = AppDriver.app().getContentResolver().query(Uri.parse("content://com.torneza.SuggestionProvider/suggestions"),
				null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(AppDriver.app());
	}

	/** The user puts the widget on the home screen: the system binds an id and sends APPWIDGET_UPDATE for it. */
	private static int addWidget() {
		delivered = shadowOf(AppDriver.app()).getBroadcastIntents().size();
		// An id from 40 to 1039, since nanoTime is positive here; a value ending in 517 gives 557.
		int id = 40 + (int) (System.nanoTime() % 1000);
		// Binding makes getAppWidgetIds for the provider return this id, which WidgetHost relies
		// on.
		shadowOf(manager()).bindAppWidgetId(id, new ComponentName(AppDriver.app(), TorneZaWidget.class));
		update(id);
		return id;
	}

	private static void update(int id) {
		// The explicit component sends the update only to the widget's receiver, for the one new
		// id.
		AppDriver.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(AppDriver.app(), TorneZaWidget.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		deliverBroadcasts();
	}

	/** Hands each broadcast sent since the last call to the manifest receivers it resolves to, as the system does. */
	private static void deliverBroadcasts() {
		List<Intent> sent = shadowOf(AppDriver.app()).getBroadcastIntents();
		// The size is read again on each pass, and each broadcast is delivered once because
		// delivered moves past it.
		while (delivered < sent.size()) {
			AppDriver.deliver(sent.get(delivered++));
		}
		AppDriver.settle();
	}

	/** Taps a view of the widget: its pending broadcast reaches the widget. */
	private static void tap(View view) {
		// The click fires the view's pending broadcast, which is recorded but not yet delivered,
		// so it is delivered right after.
		view.performClick();
		deliverBroadcasts();
	}

	/** The widget once its icon loader has fetched the shown app's icon and the service has run again. */
	private static View waitForIcon(int id) {
		AppDriver.settle();
		// Up to 300 settle rounds; a visible icon means the fetch finished and the views were
		// updated, otherwise the test fails.
		for (int i = 0; i < 300; i++) {
			View view = shadowOf(manager()).getViewFor(id);
			View icon = view.findViewById(R.id.ImageViewAppIcon);
			if (icon != null && icon.getVisibility() == View.VISIBLE) {
				return view;
			}
			AppDriver.settle();
		}
		throw new AssertionError("no icon shown");
	}

	private static String note(JSONArray items, int i) throws Exception {
		JSONObject app = items.getJSONObject(i);
		return app.getString("title") + " " + app.getString("description");
	}

	private static String iconPath(JSONArray items, int i) throws Exception {
		return Uri.parse(items.getJSONObject(i).getString("icon")).getPath().substring(1);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
