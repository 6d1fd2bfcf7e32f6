package com.torneza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppPageTest {
	private StubServer server;
	private long n;

	@Before
	public void setUp() {
		server = AppDriver.server();
		n = System.nanoTime();
	}

	/** A catalogue app whose title is unique to this test. */
	private String newApp(String title, int ribbon, int screenshots) {
		String pkg = "com.example.a" + n;
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("title", title);
		info.put("creator", "Dev " + n);
		info.put("price", "1.99");
		info.put("rating", 4.0);
		info.put("ribbon", ribbon);
		info.put("screenshots", screenshots);
		server.setAppInfo(pkg, info);
		return pkg;
	}

	/** Searches as the search box would and returns the results screen. */
	private Activity search(Activity from, String query) {
		return AppDriver.start(new Intent(Intent.ACTION_SEARCH).setPackage(from.getPackageName()).putExtra(SearchManager.QUERY, query));
	}

	/**
	 * Starts the activity the app asked for last, letting its first layout run before the answers of its
	 * AsyncTasks arrive (as a real network round trip would).
	 */
	private Activity nextSlow() {
		Intent intent = shadowOf(AppDriver.app()).getNextStartedActivity();
		if (intent == null) return null;
		final List<Runnable> queued = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		Activity a;
		try {
			String cls = AppDriver.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			a = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		}
		for (Runnable r : queued) r.run();
		AppDriver.settle();
		return a;
	}

	private static ListView list(View v) {
		if (v instanceof ListView && v.isShown()) return (ListView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = list(g.getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	private static String text(Activity a, String id) {
		return ((TextView) AppDriver.view(a, id)).getText().toString();
	}

	@Test
	public void explore() {
		String title = "Notes" + n;
		String pkg = newApp(title, 1, 3);
		String[] other = server.createAccount("o" + n, "o" + n + "@example.com", "secret1");
		server.reportApps(other[0], pkg);
		Activity home = AppDriver.register("u" + n, "u" + n + "@example.com", "secret1");
		Activity results = search(home, title);
		ListView l = list(results.getWindow().getDecorView());
		l.performItemClick(l.getChildAt(0), 0, 0);
		Activity app = nextSlow();
		System.out.println("APP " + app + " " + AppDriver.texts(app));
		for (String id : new String[] {"layoutLoading", "layoutContent", "layoutError", "textAppName", "buttonInstall", "buttonBookmark", "ribbon"}) {
			android.view.View v = AppDriver.view(app, id);
			System.out.println("V " + id + " " + (v == null ? "null" : v.getVisibility() + " " + v.isShown() + (v instanceof android.widget.TextView ? " " + ((android.widget.TextView) v).getText() : "")));
		}
		java.util.List<String> r = server.requests();
		System.out.println("REQ " + r.subList(Math.max(0, r.size() - 12), r.size()));
	}
}
