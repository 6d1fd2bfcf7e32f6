/*
 * Robolectric tests of the search flow, run against the shared StubServer that AppDriver provides:
 * a screen opens the system search dialog, submit types a query and captures the ACTION_SEARCH
 * intent the dialog starts, and SearchResultsActivity is built from that intent so its two pager
 * pages (apps on 0, users on 1) can be read. The recent-query test also checks the suggestions
 * saved by each submit and their removal from the settings screen. The SystemSearch shadow
 * resolves searchable metadata from the manifest, which the dialog and getSuggestions both need.
 * Data names carry the per-test nanoTime suffix n so that only this test's records match a query.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.torneza.activities.SearchResultsActivity;
import com.torneza.model.AppEntry;
import com.torneza.model.UserEntry;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SystemSearch.class)
public class SearchTest {
	/**
	 * Shared with other tests through AppDriver, so records from earlier tests may still be there;
	 * the n suffix keeps them from matching.
	 */
	private StubServer server;
	/**
	 * Set fresh for each test; appended to queries, emails and package names.
	 */
	private long n;

	@Before
	public void setUp() {
		server = AppDriver.server();
		n = System.nanoTime();
	}

	@Test
	public void searchFromTheButton() {
		// With n = 123, q is "kn123": "Board kn123" and "Fankn123" contain it, while "Board
		// other123" does not, so each page should list exactly one entry.
		String q = "kn" + n;
		apps("Board " + q, "Board other" + n);
		server.createAccount("Fan" + q, "fan" + n + "@example.com", "secret2");
		Activity home = register("Sam");
		AppDriver.view(home, "buttonSearch").performClick();
		// The padded query is passed through, so the extra is only compared after trimming.
		Intent intent = submit(" " + q + " ");
		assertEquals(q, intent.getStringExtra(SearchManager.QUERY).trim());
		// setup() runs the create, start and resume steps; settle then lets the result lists load.
		ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
		AppDriver.settle();
		Activity results = controller.get();
		assertTrue(title(results).contains(q));
		assertEquals(Arrays.asList("Board " + q), titles(results, 0));
		((ViewPager) AppDriver.view(results, "viewpager")).setCurrentItem(1);
		AppDriver.settle();
		assertEquals(Arrays.asList("Fan" + q), titles(results, 1));
		// a new query in the same screen replaces the old one
		((ViewPager) AppDriver.view(results, "viewpager")).setCurrentItem(0);
		AppDriver.view(results, "buttonSearch").performClick();
		// Delivers the second search to the same activity instance, which must drop the old
		// results and title.
		controller.newIntent(submit("other" + n));
		AppDriver.settle();
		// The title is the search string, a space and the query in double quotes, for example:
		// Search "other123".
		assertEquals(results.getString(R.string.search) + " \"other" + n + '"', title(results));
		assertEquals(Arrays.asList("Board other" + n), titles(results, 0));
		((ViewPager) AppDriver.view(results, "viewpager")).setCurrentItem(1);
		AppDriver.settle();
		// No account name contains "other" plus n, so the users page ends empty.
		assertEquals(new ArrayList<String>(), titles(results, 1));
	}

	@Test
	public void searchKeyAmongFriendsFindsUsers() {
		String q = "ky" + n;
		server.createAccount("Pal" + q, "pal" + n + "@example.com", "secret2");
		Activity home = register("Kim");
		Activity friends = AppDriver.myFriends(home);
		// the search key: the system hands it to the screen's onSearchRequested
		assertTrue(friends.onSearchRequested());
		ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class, submit(q)).setup();
		AppDriver.settle();
		Activity results = controller.get();
		ViewPager pager = (ViewPager) AppDriver.view(results, "viewpager");
		// A search started from the friends screen opens the results on the users page.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Arrays.asList("Pal" + q), titles(results, 1));
		// on the apps page, a search from the screen's own button stays there
		pager.setCurrentItem(0);
		AppDriver.settle();
		AppDriver.view(results, "buttonSearch").performClick();
		controller.newIntent(submit("other" + n));
		AppDriver.settle();
		// The page stays at 0 because this search came from the results screen's own button on the
		// apps page.
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void recentQueriesAreSuggestedUntilCleared() {
		Activity home = register("Rae");
		// A blank query is searched first so the later empty-prefix check can show it was not
		// saved.
		AppDriver.start(new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName()).putExtra(SearchManager.QUERY, "  "));
		AppDriver.view(home, "buttonSearch").performClick();
		AppDriver.start(submit("tango" + n));
		AppDriver.view(home, "buttonSearch").performClick();
		AppDriver.start(submit("tangerine" + n));
		// Most recent first and filtered by prefix: "tan" matches both, "tango" only the older
		// one.
		assertEquals(Arrays.asList("tangerine" + n, "tango" + n), suggestions(home, "tan", 2));
		assertEquals(Arrays.asList("tango" + n), suggestions(home, "tango", 1));
		// the blank query searched first was not kept
		assertEquals(Arrays.asList("tangerine" + n, "tango" + n), suggestions(home, "", 2));
		shadowOf(home).clickMenuItem(R.id.mi_prefs);
		PreferenceActivity settings = (PreferenceActivity) AppDriver.next();
		AppDriver.clickPreference(settings, R.string.settings_clear_search_history);
		assertEquals(settings.getString(R.string.message_search_history_cleared), ShadowToast.getTextOfLatestToast());
		assertEquals(new ArrayList<String>(), suggestions(home, "tan", 0));
	}

	// ---- helpers ----

	private Activity register(String who) {
		// The username takes only the last five digits of n, while the email uses all of n.
		return AppDriver.register(who + n % 100000, who + n + "@example.com", "secret1");
	}

	private void apps(String... titles) {
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("title", titles[i]);
			// Each title gets its own package, e.g. index 0 gives "com.example.s<n>x0".
			server.setAppInfo("com.example.s" + n + "x" + i, info);
		}
	}

	/** Types a query into the search box the app opened and submits it: the intent the system sends. */
	private static Intent submit(String query) {
		// Settling first lets the dialog the click opened be shown before it is looked up.
		AppDriver.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof android.app.SearchDialog && dialog.isShowing());
		// The query box lives inside the platform's search dialog, so it is found through the
		// system resource id, not the app's R.
		SearchView box = (SearchView) dialog.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
		// Passing true submits the query, which makes the dialog start the results activity
		// instead of just filling the box.
		box.setQuery(query, true);
		AppDriver.settle();
		Intent intent = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		// The intent must target SearchResultsActivity, the app's searchable activity.
		assertEquals(SearchResultsActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The recent queries the search box offers for a prefix, waiting up to 2 s for the last one saved. */
	private static List<String> suggestions(Activity activity, String prefix, int expected) {
		SearchManager manager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchable = manager.getSearchableInfo(activity.getComponentName());
		List<String> found = new ArrayList<String>();
		// Queries are saved asynchronously, so the lookup repeats for up to 2000 ms until it
		// returns the expected count; otherwise the last list is returned for the assertion to
		// show.
		long end = System.currentTimeMillis() + 2000;
		do {
			found.clear();
			Cursor c = manager.getSuggestions(searchable, prefix);
			while (c.moveToNext()) {
				// Each suggestion row carries the saved query in SUGGEST_COLUMN_TEXT_1.
				found.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
			c.close();
		} while (found.size() != expected && System.currentTimeMillis() < end);
		return found;
	}

	private static String title(Activity results) {
		return ((TextView) AppDriver.view(results, "textTitle")).getText().toString();
	}

	/** The titles (apps) or names (users) listed on a results page. */
	private static List<String> titles(Activity results, int page) {
		// The pager's fragments are found by the tag "android:switcher:<pager id>:<position>" that
		// the support library's FragmentPagerAdapter gives them.
		ListFragment fragment = (ListFragment) ((FragmentActivity) results).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
		ListAdapter adapter = fragment.getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items of any other type are skipped, so they never show up in the returned list.
			if (item instanceof UserEntry) {
				names.add(((UserEntry) item).getUsername());
			} else if (item instanceof AppEntry) {
				names.add(((AppEntry) item).title);
			}
		}
		return names;
	}

	/** The system's search service: an activity's own searchable, else the application's default one. */
	@Implements(SearchManager.class)
	public static class SystemSearch extends ShadowSearchManager {
		/**
		 * Needed by both the search dialog and the suggestions helper; without it the app's
		 * searchable configuration would not be found.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) {
			try {
				PackageManager pm = AppDriver.app().getPackageManager();
				ActivityInfo activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
				// An activity with no searchable metadata of its own falls back to the
				// application's default_searchable activity, whose metadata is read in its place.
				if (activity.metaData == null || !activity.metaData.containsKey("android.app.searchable")) {
					component = new ComponentName(component.getPackageName(), pm.getApplicationInfo(component.getPackageName(),
							PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
					activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
				}
				// Parses the searchable XML resource named by the metadata and builds a
				// SearchableInfo from it through the platform's non-public static factory, called
				// by reflection.
				XmlResourceParser xml = AppDriver.app().getResources().getXml(activity.metaData.getInt("android.app.searchable"));
				return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
						ClassParameter.from(android.content.Context.class, AppDriver.app()),
						ClassParameter.from(org.xmlpull.v1.XmlPullParser.class, xml),
						ClassParameter.from(ComponentName.class, component));
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown component yields null, which means that screen has no search.
				return null;
			}
		}
	}
}
