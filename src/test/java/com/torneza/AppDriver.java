/*
 * Drives the whole app under Robolectric as a device would: it starts a StubServer once per JVM,
 * starts activities and services from the intents the app emits, and pumps the main looper until
 * work settles. Most helpers repeat one cycle: act on a view, settle() to run posted work and
 * started services, then next() to start the activity the app asked for. server() belongs at the
 * start of each test, since it installs the direct AsyncTask executor, clears the account when the
 * Application is new and sets the field asUser reads. Other helpers read screens, change network,
 * apps and alarms, and await analytics hits.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import stubs.StubServer;

/**
 * Runs the app as Android would under Robolectric: the stand-in server, the launcher activity the manifest names,
 * the activities and services the app starts, and what a screen shows (its texts and a PNG of it).
 */
public final class AppDriver {
	/**
	 * Shared by every test in the JVM; created lazily by server().
	 */
	private static StubServer server;
	/**
	 * The Application seen by the last server() call; a different one marks a new test.
	 */
	private static Application installedApp;

	private AppDriver() {
	}

	/** The stand-in server, started once per test JVM. */
	public static synchronized StubServer server() {
		if (server == null) {
			StubServer s = new StubServer();
			try {
				s.start();
			} catch (IOException e) {
				// A server that fails to start leaves the field null, so the next call tries
				// again.
				throw new IllegalStateException(e);
			}
			server = s;
		}
		// AsyncTasks do their background work on the thread that executes them, so settle() sees their results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each test (a new Application) is a fresh install: no account left in memory by an earlier test.
		if (installedApp != app()) {
			installedApp = app();
			Account.logout(app());
		}
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
	public static Activity launch() {
		// setPackage limits the lookup to this app, so launcher activities of other installed
		// packages are never chosen.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
		if (info == null) {
			throw new IllegalStateException("the manifest declares no launcher activity");
		}
		// The resolved class is written into the intent, so start() skips resolution and the
		// activity receives an explicit intent.
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return start(main);
	}

	/** Starts an activity for an intent, resolving it through the manifest as Android does. */
	public static Activity start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalStateException("no activity handles " + intent);
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		// setup() takes the activity through create, start, post-create, resume and becoming
		// visible before settle() runs what those steps posted or started.
		Activity activity = Robolectric.buildActivity(classOf(component, Activity.class), intent).setup().get();
		settle();
		return activity;
	}

	/** The activity that the app asked to start last, started; null when it started none. */
	public static Activity next() {
		// getNextStartedActivity takes the intent off the recorded queue, so each started activity
		// is handed out once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Runs the main looper and the services the app started until nothing is left to do. */
	public static void settle() {
		// At most 200 rounds, after which it returns without failing even if work remains.
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app()).getNextStartedService();
			if (service != null) {
				// One service per round: after it runs the loop starts over, since the service may
				// have posted more work or started more services.
				runService(service);
				continue;
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				continue;
			}
			sleep(10);
			// The earliest return is in round 3, so at least four rounds pass, giving other
			// threads time to post results; it ends once the looper is still idle after a 10 ms
			// sleep.
			if (shadowOf(Looper.getMainLooper()).isIdle() && round > 2) {
				return;
			}
		}
	}

	/** Creates and starts a service the app asked for, and waits until it stops itself. */
	public static Service runService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		// startCommand passes flags 0 and start id 1, as for a first start.
		Service service = Robolectric.buildService(classOf(component, Service.class), intent).create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds for the service to call stopSelf, idling the looper between
		// polls; on timeout the service is returned still running.
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		// A last idle delivers what the service posted just before stopping.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** The texts of the shown views of an activity's window, and of the dialog shown last. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the dialog Robolectric saw last, and only while it is showing, so a dismissed one
		// adds no texts.
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not shown hides its whole subtree, which is therefore skipped; texts come
		// depth-first, parents before children, and empty ones are left out.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Fails unless the view is laid out with a size and shows whole in its window, clipped by nothing. */
	public static void assertWhollyShown(View view) {
		assertNotNull("not laid out", view);
		android.graphics.Rect shown = new android.graphics.Rect();
		// A view partly outside its window has a visible rect smaller than itself: 100 by 50 with
		// 20 px cut off gives 100 by 30 and fails; a wholly hidden one makes getGlobalVisibleRect
		// return false.
		assertTrue(view + " is not wholly on screen", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
				&& view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight());
	}

	/** Draws an activity's window into a PNG (needs @GraphicsMode(NATIVE) on the test). */
	public static void snapshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		// A window not yet laid out has size 0, for which no bitmap can be created, so 480 by 800
		// is drawn instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Missing folders of the output path are created first.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Goes from the app's start to a signed-in home screen as a new user does: the launcher, the tutorial's start
	 * button, the login screen's register button, the register form. Returns the activity shown last.
	 */
	public static Activity register(String name, String email, String password) {
		Activity activity = toLogin();
		view(activity, "buttonRegister").performClick();
		Activity form = next();
		((android.widget.EditText) view(form, "nameEditText")).setText(name);
		((android.widget.EditText) view(form, "emailEditText")).setText(email);
		((android.widget.EditText) view(form, "passwordEditText")).setText(password);
		view(form, "Button_OK").performClick();
		settle();
		Activity home = next();
		// When the app starts nothing after OK, the form itself is returned so the test can
		// inspect it.
		return home == null ? form : home;
	}

	/** A new user of this name (an e-mail address is made from it) registers from the app's start. */
	public static Activity register(String name) {
		// The e-mail's local part is the lower-cased name followed by System.nanoTime(), so
		// repeated calls in one JVM register different addresses; the password is fixed.
		return register(name, name.toLowerCase() + System.nanoTime() + "@example.com", "secret1");
	}

	/** The simple class name of an activity (null for none). */
	public static String name(Activity activity) {
		return activity == null ? null : activity.getClass().getSimpleName();
	}

	/** Past the launcher, which shows nothing itself and starts the first screen. */
	public static Activity follow(Activity activity) {
		// Only an activity whose simple name is MainActivity is followed; the activity it started
		// is returned, or null if it started none.
		return name(activity).equals("MainActivity") ? next() : activity;
	}

	/** The user opens the app (again): the screen the launcher leads to. */
	public static Activity relaunch() {
		return follow(launch());
	}

	/** The launcher, the tutorial's start button: the login screen. */
	public static Activity toLogin() {
		Activity activity = relaunch();
		// The tutorial may or may not come first; when the launcher leads straight to the login
		// screen this step is skipped.
		if (name(activity).equals("TutorialActivity")) {
			view(activity, "buttonStart").performClick();
			settle();
			activity = next();
		}
		// Any other screen here fails the test at once rather than later in the flow.
		assertEquals("LoginActivity", name(activity));
		return activity;
	}

	/** Clicks a view of an activity and starts the activity that asked for. */
	public static Activity openFrom(Activity activity, int button) {
		activity.findViewById(button).performClick();
		settle();
		// null when the click started no activity.
		return next();
	}

	/** Presses a button of the alert dialog shown last. */
	public static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		settle();
	}

	/** The home screen's friends button (the first time through its hint dialog): the friends screen. */
	public static Activity myFriends(Activity home) {
		view(home, "buttonMyFriends").performClick();
		settle();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		// The hint's positive button is pressed only while the latest alert dialog is still
		// showing, so an older dismissed dialog is ignored.
		if (hint != null && hint.isShowing()) {
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		}
		return next();
	}

	/** The Facebook button of a screen, then waits for the stand-in's sign-in thread and the task that follows it. */
	public static void facebookLogin(Activity from) {
		Activity fb = openFrom(from, R.id.buttonFacebook);
		assertEquals("FacebookLoginActivity", name(fb));
		// Repeats settle() for up to 10 seconds until the sign-in screen finishes, then fails if
		// it has not.
		long end = System.currentTimeMillis() + 10000;
		while (!fb.isFinishing() && System.currentTimeMillis() < end) {
			settle();
		}
		assertTrue(fb.isFinishing());
	}

	/**
	 * A web sign-in button: the screen checks the page, the test loads it as the WebView would (not following the
	 * redirect) and hands the torneza://auth redirect it ends in to the screen's WebViewClient. Returns the
	 * signed-in account's id.
	 */
	public static String webLogin(Activity from, int button) throws IOException {
		Activity web = openFrom(from, button);
		assertEquals("LoginWebViewActivity", name(web));
		String url = shadowOf((WebView) view(web, "webview")).getLastLoadedUrl();
		// The URL must be present and use https before anything is fetched.
		assertTrue("sign-in page not over https: " + url, url != null && url.startsWith("https://"));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read; that header
		// is the callback URL handed to the screen.
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		String callback = conn.getHeaderField("Location");
		conn.disconnect();
		assertTrue(callback(web, callback));
		settle();
		// Both the success toast and the finished screen are required before the id is read from
		// the stored account.
		assertEquals(from.getString(R.string.profile_login_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		return Account.load(from).getId();
	}

	/** Hands a URL to the web sign-in screen's WebViewClient as its WebView would; true when the screen took it. */
	public static boolean callback(Activity web, String url) {
		WebView view = (WebView) view(web, "webview");
		// Calls the client's shouldOverrideUrlLoading directly; true means the screen handled the
		// URL instead of letting the WebView load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Starts the activity the app asked for last, letting its first layout run before the answers of its
	 * AsyncTasks arrive, as a network round trip does on a device.
	 */
	public static Activity nextSlow() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		List<Runnable> queued = new ArrayList<Runnable>();
		// While the activity is built, AsyncTasks are collected instead of run, so its first
		// layout sees no results.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		Activity a;
		try {
			String cls = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			a = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
			// One idle lets layout and other posted work run while the collected tasks still wait.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} finally {
			// The direct executor is restored even when building fails, so later helpers run tasks
			// at once again.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		}
		// The collected tasks then run on this thread in the order they were queued, and settle()
		// delivers their results.
		for (Runnable r : queued) {
			r.run();
		}
		settle();
		return a;
	}

	/** The device goes online (a connected Wi-Fi network) or offline. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means an active connected Wi-Fi network; offline means no active network at all,
		// so getActiveNetworkInfo() returns null.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Hands an intent to the receivers the manifest declares for it, as the system does (Robolectric registers no
	 * manifest receivers here): the one it names if it names one, else those it resolves to; then settles.
	 */
	public static void deliver(Intent intent) {
		List<String> receivers = new ArrayList<String>();
		// An explicit component is looked up directly and must be declared; an implicit intent
		// goes to every declared receiver that matches, possibly none.
		if (intent.getComponent() != null) {
			try {
				receivers.add(app().getPackageManager().getReceiverInfo(intent.getComponent(), 0).name);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException("the manifest declares no receiver " + intent.getComponent(), e);
			}
		} else {
			for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
				receivers.add(info.activityInfo.name);
			}
		}
		for (String receiver : receivers) {
			// Each receiver is a new instance made through its no-argument constructor and gets
			// the application as context, on this thread.
			try {
				((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app(), intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		settle();
	}

	/** The alarm the app keeps scheduled goes off: its broadcast goes to its receiver, and what that starts runs. */
	public static void tick() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Peeks rather than removes the next scheduled alarm and delivers the intent saved in its
		// PendingIntent, so the alarm stays scheduled.
		deliver(shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent());
	}

	/** A name or address part no earlier test of this JVM used. */
	public static String unique(String prefix) {
		// Relies on System.nanoTime() differing between calls.
		return prefix + System.nanoTime();
	}

	/** A map of keys and values, as the stand-in server takes them. */
	public static Map<String, Object> info(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate key and value: info("a", 1, "b", 2) gives {a=1, b=2}; a repeated key
		// keeps its last value, an odd count throws ArrayIndexOutOfBoundsException and a
		// non-String key a ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/** A request as another device of the given user makes it, through the app's own client. */
	public static JSONObject asUser(String userId, HttpMethod method, String path, String... params) {
		try {
			// Reads the static server field directly, so server() must have run first; the account
			// is built from the JSON the server holds for that user.
			Account account = new Account(app(), new JSONObject(server.account(userId)));
			ApiPathRequest request = new ApiPathRequest(method, path);
			// params alternate name and value, as in info().
			for (int i = 0; i < params.length; i += 2) {
				request.addParam(params[i], params[i + 1]);
			}
			return new JSONObject(HttpHelper.fetchForAccount(request.build(), app(), account).getBody());
		} catch (Exception e) {
			// Any failure, from JSON parsing to the request itself, surfaces as an
			// IllegalStateException wrapping it.
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the analytics stand-in has seen these hits, in this order, since hit number from. */
	public static void awaitHits(int from, String... hits) {
		List<String> seen = new ArrayList<String>();
		// Up to 500 polls 10 ms apart, about five seconds.
		for (int i = 0; i < 500; i++) {
			synchronized (GoogleAnalyticsTracker.hits) {
				// Copied under the list's own lock so the check works on a stable copy while other
				// threads append; a from beyond the list's size throws IndexOutOfBoundsException.
				seen = new ArrayList<String>(GoogleAnalyticsTracker.hits.subList(from, GoogleAnalyticsTracker.hits.size()));
			}
			int at = 0;
			// The expected hits must appear in order but others may come between: seen [a, x, b]
			// matches a, b, while seen [b, a] stops at 1 and keeps waiting.
			for (String hit : seen) {
				if (at < hits.length && hit.equals(hits[at])) {
					at++;
				}
			}
			if (at == hits.length) {
				return;
			}
			sleep(10);
		}
		throw new AssertionError(java.util.Arrays.toString(hits) + " not in order in " + seen);
	}

	/** Taps a preference in the settings list as the user does. */
	public static void clickPreference(PreferenceActivity settings, int key) {
		Preference pref = settings.findPreference(settings.getString(key));
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// The preference is found by identity among the adapter's items; when it is absent nothing
		// is clicked, yet settle() still runs.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				// performItemClick gets a row view newly made by the adapter, as the list would
				// pass its own.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		settle();
	}

	/** An app installed on the device. */
	public static void install(String pkg, String label, int version, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		// versionName is derived from the code: version 3 gives 1.3.
		info.versionName = "1." + version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// flags go straight into ApplicationInfo.flags, such as ApplicationInfo.FLAG_SYSTEM to
		// mark a system app.
		info.applicationInfo.flags = flags;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** The text of a TextView of an activity, by its resource name. */
	public static String text(Activity activity, String idName) {
		return ((TextView) view(activity, idName)).getText().toString();
	}

	/** Stands in for the platform geocoder, which has no answer under Robolectric: it gives the places set here. */
	@Implements(Geocoder.class)
	public static class GeocoderShadow {
		/**
		 * Static and returned as is for every query, whatever the coordinates or max, so what a
		 * test puts here is what every geocoding call sees; Robolectric applies this shadow only
		 * to tests that list it among their shadows.
		 */
		static List<Address> places = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return places;
		}
	}

	/** Finds a view by its resource name in an activity. */
	public static View view(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		// getIdentifier returns 0 for an unknown name, which becomes null here; a known id missing
		// from the layout gives null as well.
		return id == 0 ? null : activity.findViewById(id);
	}

	private static <T> Class<? extends T> classOf(ComponentName component, Class<T> type) {
		try {
			// asSubclass rejects a class of the wrong kind with a ClassCastException; a missing
			// class becomes an IllegalStateException.
			return Class.forName(component.getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can see it; the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}
}
