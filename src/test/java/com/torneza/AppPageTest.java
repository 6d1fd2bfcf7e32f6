/*
 * Drives the app end to end under Robolectric against a StubServer: each test seeds catalogue apps
 * and accounts on the server and starts screens through AppDriver (search, app page, discussion,
 * replies, screenshots, bookmarks, login). It then taps views and checks both what is shown and
 * the server's request log or account counters. The server and the stamp n are set in setUp and
 * shared by every helper, so titles, package names, user names and comments differ from those of
 * other tests. Helpers that read a screen, such as list and openApp, need that screen started
 * first, and AppDriver.settle or nextSlow follows each tap before anything is asserted.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.torneza.activities.AppActivity;
import com.torneza.activities.HomeActivity;
import com.torneza.model.AppEntry;
import com.torneza.model.Bookmarks;
import com.torneza.model.Account;

import stubs.StubServer;

/** App page, discussion, replies, screenshots and bookmarks, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppPageTest {
	/**
	 * Taken from AppDriver in setUp; newApp seeds it with app details and requests() reads its
	 * request log.
	 */
	private StubServer server;
	/**
	 * Taken from System.nanoTime and appended to titles, user names and comment texts, so searches
	 * and text checks match only what this test created.
	 */
	private long n;

	/**
	 * Runs before each test, so each test gets a new n and whatever server AppDriver.server
	 * returns at that moment.
	 */
	@Before
	public void setUp() {
		server = AppDriver.server();
		n = System.nanoTime();
	}

	// ---- helpers ----

	/** A catalogue app, as a market would describe it to the backend. */
	private String newApp(String title, int ribbon, int screenshots) {
		// The package is derived from the lower-cased title, e.g. title "Notes42" gives
		// com.example.notes42, so titles must be usable as a package segment.
		String pkg = "com.example." + title.toLowerCase();
		// The map holds the details the server will report for this package; the creator includes
		// n so the developer-name check can be exact.
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("title", title);
		info.put("creator", "Dev " + n);
		info.put("price", "1.99");
		info.put("rating", 4.0);
		// The ribbon value picks the drawable the tests expect: 1 gives ribbon_new and 2 gives
		// ribbon_featured. Screenshots is the number of images the screenshots pager shows.
		info.put("ribbon", ribbon);
		info.put("screenshots", screenshots);
		server.setAppInfo(pkg, info);
		return pkg;
	}

	/**
	 * Registers user "u"+n and returns the screen reached after registering, which tests use as
	 * the start of searches; the account is found again later with findAccount("u"+n).
	 */
	private Activity register() {
		return AppDriver.register("u" + n, "u" + n + "@example.com", "secret1");
	}

	/** Searches as the search box does and returns the results screen. */
	private Activity search(Activity from, String query) {
		// setPackage keeps the search intent inside this app, and the query travels in the
		// SearchManager.QUERY extra, as the search box would send it.
		return AppDriver.start(new Intent(Intent.ACTION_SEARCH).setPackage(from.getPackageName()).putExtra(SearchManager.QUERY, query));
	}

	/** Search, then a tap on the first result: the app page. */
	private Activity openApp(Activity from, String title) {
		// Only the row at position 0 is tapped, so the title must put the wanted app first; the n
		// in every title keeps the match unique.
		ListView results = list(search(from, title));
		results.performItemClick(results.getChildAt(0), 0, 0);
		return AppDriver.nextSlow();
	}

	/** The shown list of a screen, else its first list (an empty list is hidden behind its empty text). */
	private static ListView list(Activity a) {
		// The first pass wants a ListView that is shown. If none is shown, e.g. an empty list
		// hidden behind its empty text, the second pass takes the first ListView at any
		// visibility; null comes back only when the screen has no ListView.
		ListView l = list(a.getWindow().getDecorView(), true);
		return l != null ? l : list(a.getWindow().getDecorView(), false);
	}

	/**
	 * Depth-first search in child order; with shown false any ListView is accepted.
	 */
	private static ListView list(View v, boolean shown) {
		if (v instanceof ListView && (v.isShown() || !shown)) return (ListView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = list(g.getChildAt(i), shown);
				if (l != null) return l;
			}
		}
		return null;
	}

	/** Items in a list, without its headers and footers. */
	private static int items(ListView l) {
		// With headers or footers, the list's adapter is a HeaderViewListAdapter whose count
		// includes them, so the wrapped adapter is counted instead; e.g. ten rows plus one footer
		// give 10, not 11.
		return l.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount() : l.getAdapter().getCount();
	}

	/**
	 * settle runs after the click so the tap's effects are in place before the caller asserts.
	 */
	private static void click(Activity a, String id) {
		AppDriver.view(a, id).performClick();
		AppDriver.settle();
	}

	private static void type(Activity a, String id, String text) {
		((EditText) AppDriver.view(a, id)).setText(text);
	}

	/**
	 * Reads the resource id Robolectric recorded when the drawable was created, so it can be
	 * compared with R.drawable ids; the view must be an ImageView whose drawable was made from a
	 * resource.
	 */
	private static int drawableRes(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts log entries that start with the prefix. A prefix ending in " 200" counts only
	 * successful calls, one without a status counts every attempt. Tests take a count before and
	 * after a step and compare, since the log also holds earlier requests.
	 */
	private int requests(String what) {
		int count = 0;
		for (String r : server.requests()) {
			if (r.startsWith(what)) count++;
		}
		return count;
	}

	/**
	 * Registers the package as installed, together with a Main activity that has a MAIN/LAUNCHER
	 * filter, so the app page sees it as installed and a launch intent for it resolves to
	 * pkg+".Main".
	 */
	private static void install(String pkg) {
		AppDriver.install(pkg, null, 0, 0);
		ShadowPackageManager pm = shadowOf(AppDriver.app().getPackageManager());
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity is added before its intent filter is attached to it.
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** Hands a finished activity's result to the activity that started it for a result. */
	private static void returnResult(Activity to, int requestCode, Activity from) throws Exception {
		// onActivityResult is protected, so it is called by reflection with the result code and
		// intent that the finished activity set. The from activity must already have set its
		// result, e.g. by finishing.
		java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		m.setAccessible(true);
		m.invoke(to, requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppDriver.settle();
	}

	// ---- jobs ----

	@Test
	public void appPageShowsTheAppFromTheServer() {
		String title = "Notes" + n;
		String pkg = newApp(title, 1, 3);
		// A second account reports the app, so the page's users section must list exactly that one
		// user, tagged with the id in the first element of the returned array.
		String[] other = server.createAccount("o" + n, "o" + n + "@example.com", "secret1");
		server.reportApps(other[0], pkg);
		Activity app = openApp(register(), title);

		assertTrue(AppDriver.view(app, "layoutContent").isShown());
		assertEquals(title, AppDriver.text(app, "textAppName"));
		assertEquals("Dev " + n, AppDriver.text(app, "textDevName"));
		assertEquals("1.99", AppDriver.text(app, "textAppPrice"));
		ViewGroup users = (ViewGroup) AppDriver.view(app, "usersSection");
		assertEquals(1, users.getChildCount());
		assertEquals(other[0], users.getChildAt(0).getTag());
		// Ribbon 1 from newApp must show as ribbon_new.
		assertEquals(R.drawable.ribbon_new, drawableRes(AppDriver.view(app, "ribbon")));
		assertEquals(app.getString(R.string.app_install), AppDriver.text(app, "buttonInstall"));

		// The app is not installed, so the button opens the market. The link carries extra
		// parameters after the first '&', so only the part before it is compared.
		click(app, "buttonInstall");
		Intent market = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals("market://details?id=" + pkg, market.getDataString().substring(0, market.getDataString().indexOf('&')));
	}

	@Test
	public void discussionListsPostsAndPagesComments() {
		String title = "Talk" + n;
		String pkg = newApp(title, 0, 2);
		Activity results = search(register(), title);
		// The comment button on a search row opens the app page straight on the discussion tab,
		// index 1 of the pager, which is empty for a new app.
		list(results).getChildAt(0).findViewById(R.id.Button_Comment).performClick();
		Activity app = AppDriver.nextSlow();
		assertEquals(1, ((ViewPager) AppDriver.view(app, "viewpager")).getCurrentItem());
		assertEquals(app.getString(R.string.comments_empty), AppDriver.text(app, "emptyListText"));

		// Posting i = 0 through 10 makes eleven comments, one more than a page of ten, so the
		// later visit must fetch a second page; each post must add one successful add request.
		int posted = requests("POST /3/apps/comments/add.json 200");
		for (int i = 0; i <= 10; i++) {
			type(app, "Edit_Comment", "comment " + i + " on " + n);
			click(app, "Button_Comment");
		}
		assertEquals(posted + 11, requests("POST /3/apps/comments/add.json 200"));
		ListView comments = list(app);
		assertEquals(11, items(comments));
		assertTrue(AppDriver.texts(app).contains("comment 10 on " + n));
		// The edit box is expected to be cleared after every successful post.
		assertEquals("", AppDriver.text(app, "Edit_Comment"));

		// A new visit reads the stored comments from the server, ten a page, newest first.
		list(results).getChildAt(0).findViewById(R.id.Button_Comment).performClick();
		// The new page holds no local state, so its ten rows come from the server, newest first.
		Activity again = AppDriver.nextSlow();
		comments = list(again);
		assertEquals(10, items(comments));
		assertTrue(AppDriver.texts(again).contains("comment 10 on " + n));
		// Scrolls one list height at a time, settling after each, until the count leaves 10 or 20
		// tries pass; the oldest comment must then arrive as the eleventh item.
		for (int i = 0; i < 20 && items(comments) == 10; i++) {
			comments.scrollListBy(comments.getHeight());
			AppDriver.settle();
		}
		assertEquals(11, items(comments));
	}

	@Test
	public void repliesShowTheTopicAndAddAReply() {
		String title = "Thread" + n;
		newApp(title, 0, 2);
		Activity app = openApp(register(), title);
		type(app, "Edit_Comment", "first " + n);
		click(app, "Button_Comment");
		ListView comments = list(app);
		// Tapping the first comment opens its replies screen, which shows that comment's author
		// and text as the topic.
		comments.performItemClick(comments.getChildAt(0), 0, 0);
		Activity replies = AppDriver.next();

		assertEquals("u" + n, AppDriver.text(replies, "textUsername"));
		assertEquals("first " + n, AppDriver.text(replies, "textComment"));
		assertTrue(AppDriver.view(replies, "textNoReply").isShown());
		int replied = requests("POST /3/apps/comments/add_reply.json 200");
		// The reply has leading and trailing spaces; the list must show it trimmed, as "answer "
		// followed by n.
		type(replies, "Edit_Comment", "  answer " + n + " ");
		click(replies, "Button_Comment");

		assertEquals(replied + 1, requests("POST /3/apps/comments/add_reply.json 200"));
		assertTrue(AppDriver.texts(replies).contains("answer " + n));
		assertFalse(AppDriver.view(replies, "textNoReply").isShown());
		assertEquals("", AppDriver.text(replies, "Edit_Comment"));
		// The topic opened again lists the stored reply.
		comments.performItemClick(comments.getChildAt(0), 0, 0);
		Activity again = AppDriver.next();
		assertEquals("1", AppDriver.text(again, "textRepliesCounter"));
		assertTrue(AppDriver.texts(again).contains("answer " + n));
	}

	@Test
	public void screenshotsPageThroughTheAppsImages() throws Exception {
		String title = "Shots" + n;
		String pkg = newApp(title, 0, 3);
		Activity app = openApp(register(), title);
		// screenshot2 is the second thumbnail, so the pager opens at index 1 of the three images.
		click(app, "screenshot2");
		Activity shots = AppDriver.next();
		ViewPager pager = (ViewPager) AppDriver.view(shots, "viewpager");
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// The third image is not cached yet: it arrives through the loader and is put on its page.
		pager.setCurrentItem(2);
		ImageView third = null;
		// Polls up to 100 times, 50 ms apart (about five seconds), settling each round. The page's
		// ImageView is found by a tag built from pkg and the 1-based image number 3.
		for (int wait = 0; wait < 100; wait++) {
			AppDriver.settle();
			third = (ImageView) pager.findViewWithTag("http://screenshots.sharehub.example/" + pkg + "_3.png");
			if (third != null && third.getDrawable() != null) break;
			Thread.sleep(50);
		}
		assertNotNull(third.getDrawable());
		assertEquals(200, ((BitmapDrawable) third.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void bookmarkFromTheAppPageAndTheBookmarksScreen() {
		String title = "Mark" + n;
		String pkg = newApp(title, 1, 2);
		ListView results = list(search(register(), title));
		results.performItemClick(results.getChildAt(0), 0, 0);
		Activity app = AppDriver.nextSlow();
		assertEquals(app.getString(R.string.app_bookmark), AppDriver.text(app, "buttonBookmark"));
		click(app, "buttonBookmark");
		// The list the page was opened from follows.
		TextView row = (TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.Button_Bookmark);
		assertEquals(app.getString(R.string.app_unbookmark), row.getText().toString());

		String uid = server.findAccount("u" + n);
		// The server's count for the account must rise to 1 and the local Bookmarks store must
		// hold the package.
		assertEquals(1, server.account(uid).get("number_bookmarks"));
		assertEquals(app.getString(R.string.app_unbookmark), AppDriver.text(app, "buttonBookmark"));
		// A bookmarked app shows ribbon_bookmark in place of the ribbon_new that ribbon 1 gives.
		assertEquals(R.drawable.ribbon_bookmark, drawableRes(AppDriver.view(app, "ribbon")));
		assertTrue(Bookmarks.isBookmarked(app, pkg));
		Activity home2 = AppDriver.start(new Intent(app, HomeActivity.class));
		assertEquals("1", AppDriver.text(home2, "textMyBookmarksCount"));

		click(home2, "buttonBookmarks");
		Activity marks = AppDriver.next();
		ListView l = list(marks);
		assertEquals(1, items(l));
		assertTrue(AppDriver.texts(marks).contains(title));
		l.performItemClick(l.getChildAt(0), 0, 0);
		Activity opened = AppDriver.nextSlow();
		assertEquals(title, AppDriver.text(opened, "textAppName"));

		// Clearing takes effect only after the confirm dialog's positive button; then both the
		// server count and the list reach 0.
		click(marks, "Button_Clear");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals(0, server.account(uid).get("number_bookmarks"));
		assertEquals(0, items(l));
		assertFalse(Bookmarks.isBookmarked(marks, pkg));
	}

	/** The login screen's Facebook button, waiting for the sign-in that the Facebook stand-in answers. */
	private static void facebookSignIn(Activity login) throws InterruptedException {
		click(login, "buttonFacebook");
		AppDriver.next();
		// Waits up to 200 rounds of 50 ms (about ten seconds) for Account.load to return a stored
		// account. The loop ends quietly on timeout, leaving the caller's assertions to fail; the
		// last settle lets work after the sign-in run before the caller checks.
		for (int i = 0; i < 200 && Account.load(AppDriver.app()) == null; i++) {
			AppDriver.settle();
			Thread.sleep(50);
		}
		AppDriver.settle();
	}

	@Test
	public void bookmarksSyncBringsBackTheLocalCopy() throws Exception {
		String title = "Sync" + n;
		String pkg = newApp(title, 0, 2);
		// The server is told to accept a Facebook sign-in for "fb"+n before the login screen is
		// used.
		server.signInFacebook("fb" + n);
		Activity login = AppDriver.toLogin();
		facebookSignIn(login);
		Activity results = search(login, title);
		list(results).getChildAt(0).findViewById(R.id.Button_Bookmark).performClick();
		AppDriver.settle();
		assertTrue(Bookmarks.isBookmarked(results, pkg));

		// Signing out forgets the local copy; signing in again brings it back from the server.
		shadowOf(AppDriver.app()).clearNextStartedActivities();
		Activity home = AppDriver.relaunch();
		shadowOf(home).clickMenuItem(R.id.mi_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		// Signing out removes the local copy, so the later sign-in can only restore it from the
		// server.
		assertFalse(Bookmarks.isBookmarked(home, pkg));
		facebookSignIn(AppDriver.next());
		assertTrue(Bookmarks.isBookmarked(home, pkg));
	}

	// ---- rules, branches and error paths ----

	@Test
	public void appPageLoadErrorsAndRetry() {
		String title = "Retry" + n;
		// Ribbon 2 must show as ribbon_featured once the page loads.
		newApp(title, 2, 2);
		Activity home = register();
		ListView results = list(search(home, title));

		// The network is off before the tap, so the page's first load fails with the error text
		// and a retry dialog. It is back on before the retry is pressed, which then loads the
		// content.
		AppDriver.network(false);
		results.performItemClick(results.getChildAt(0), 0, 0);
		Activity app = AppDriver.nextSlow();
		assertEquals(app.getString(R.string.message_network_error), AppDriver.text(app, "layoutError"));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		AppDriver.network(true);
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals(title, AppDriver.text(app, "textAppName"));
		assertTrue(AppDriver.view(app, "layoutContent").isShown());
		assertEquals(R.drawable.ribbon_featured, drawableRes(AppDriver.view(app, "ribbon")));

		// An app the server does not know: the not-found image, which closes the page.
		AppActivity.openApp("com.example.none" + n, home);
		Activity missing = AppDriver.nextSlow();
		View notFound = AppDriver.view(missing, "errorImage");
		assertTrue(notFound.isShown());
		assertEquals(R.drawable.not_found_app, drawableRes(notFound));
		notFound.performClick();
		assertTrue(missing.isFinishing());
	}

	@Test
	public void installedAppGetsTheOptionsDialog() {
		String title = "Owned" + n;
		String pkg = newApp(title, 0, 2);
		install(pkg);
		Activity app = openApp(register(), title);
		// For an installed app the install button reads app_more and opens an options dialog
		// titled with the app name.
		assertEquals(app.getString(R.string.app_more), AppDriver.text(app, "buttonInstall"));

		String[] options = app.getResources().getStringArray(R.array.app_page_options);
		// Options 0, 1 and 2 must launch pkg+".Main", open its market page and start ACTION_DELETE
		// for "package:"+pkg. Started activities are cleared each round so getNextStartedActivity
		// returns only the one this option started.
		for (int which = 0; which < 3; which++) {
			shadowOf(AppDriver.app()).clearNextStartedActivities();
			click(app, "buttonInstall");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(title, shadowOf(dialog).getTitle().toString());
			assertEquals(options.length, dialog.getListView().getAdapter().getCount());
			shadowOf(dialog).clickOnItem(which);
			AppDriver.settle();
			Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
			if (which == 0) {
				assertEquals(pkg + ".Main", started.getComponent().getClassName());
			} else if (which == 1) {
				assertTrue(started.getDataString().startsWith("market://details?id=" + pkg));
			} else if (which == 2) {
				assertEquals(Intent.ACTION_DELETE, started.getAction());
				assertEquals("package:" + pkg, started.getDataString());
			}
		}
	}

	@Test
	public void emptyCommentsAndRepliesAreRefusedAndFailuresTold() {
		String title = "Quiet" + n;
		newApp(title, 0, 2);
		Activity app = openApp(register(), title);
		// The prefix has no status, so an unchanged count proves a blank comment sent no request
		// at all, not merely no successful one.
		int before = requests("POST /3/apps/comments/add.json");
		type(app, "Edit_Comment", "   ");
		click(app, "Button_Comment");
		assertEquals(before, requests("POST /3/apps/comments/add.json"));
		assertEquals(0, items(list(app)));

		// Offline, a post must fail with the discuss_post_error toast and add no row.
		AppDriver.network(false);
		type(app, "Edit_Comment", "offline " + n);
		click(app, "Button_Comment");
		assertEquals(app.getString(R.string.discuss_post_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, items(list(app)));
		AppDriver.network(true);

		type(app, "Edit_Comment", "topic " + n);
		click(app, "Button_Comment");
		ListView comments = list(app);
		comments.performItemClick(comments.getChildAt(0), 0, 0);
		Activity replies = AppDriver.next();
		int replyCount = requests("POST /3/apps/comments/add_reply.json");
		// A reply of only a space must send no request and leave the no-reply text shown.
		type(replies, "Edit_Comment", " ");
		click(replies, "Button_Comment");
		assertEquals(replyCount, requests("POST /3/apps/comments/add_reply.json"));
		assertTrue(AppDriver.view(replies, "textNoReply").isShown());
	}

	/**
	 * Linear scan over the item positions, reading each item as an AppEntry. It returns the first
	 * position whose package matches, or -1, which the tests use to check that a row has gone.
	 */
	private static int row(ListView l, String pkg) {
		for (int i = 0; i < items(l); i++) {
			if (((AppEntry) l.getItemAtPosition(i)).packageName.equals(pkg)) return i;
		}
		return -1;
	}

	@Test
	public void bookmarksScreenFollowsThePageTheRowsAndConfirmsClearing() throws Exception {
		// All three titles share "Pair"+n, so one search lists all three apps.
		String[] pkgs = { newApp("Pair" + n + "a", 0, 2), newApp("Pair" + n + "b", 0, 2), newApp("Pair" + n + "c", 0, 2) };
		Activity home = register();
		ListView rows = list(search(home, "Pair" + n));
		for (int i = 0; i < 3; i++) {
			rows.getChildAt(i).findViewById(R.id.Button_Bookmark).performClick();
			AppDriver.settle();
		}
		TextView label = (TextView) rows.getChildAt(0).findViewById(R.id.Button_Bookmark);
		assertEquals(home.getString(R.string.app_unbookmark), label.getText().toString());
		String uid = server.findAccount("u" + n);
		assertEquals(3, server.account(uid).get("number_bookmarks"));
		click(home, "buttonBookmarks");
		Activity marks = AppDriver.next();
		ListView l = list(marks);
		assertEquals(3, items(l));

		// Unbookmarking a page opened from the list drops it from the list on the way back.
		l.performItemClick(l.getChildAt(row(l, pkgs[0])), row(l, pkgs[0]), 0);
		int requestCode = shadowOf(marks).peekNextStartedActivityForResult().requestCode;
		Activity page = AppDriver.nextSlow();
		click(page, "buttonBookmark");
		// Back finishes the page after the unbookmark; the result handed back must drop that app
		// from the bookmarks list.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		returnResult(marks, requestCode, page);
		assertEquals(-1, row(l, pkgs[0]));
		// A row's own button removes it from this screen.
		l.getChildAt(row(l, pkgs[1])).findViewById(R.id.Button_Bookmark).performClick();
		AppDriver.settle();
		assertEquals(1, items(l));
		assertEquals(0, row(l, pkgs[2]));
		assertFalse(Bookmarks.isBookmarked(marks, pkgs[1]));

		// Clearing asks first; cancelling keeps the bookmarks.
		click(marks, "Button_Clear");
		// Cancelling the confirm dialog keeps the server count at 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.settle();
		assertEquals(1, server.account(uid).get("number_bookmarks"));
		// Offline, the clear fails and offers a retry, which clears once the network is back.
		AppDriver.network(false);
		click(marks, "Button_Clear");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(marks.getString(R.string.message_retry), shadowOf(retry).getMessage().toString());
		assertEquals(1, items(l));
		AppDriver.network(true);
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals(0, server.account(uid).get("number_bookmarks"));
		assertEquals(0, items(l));
		assertFalse(Bookmarks.isBookmarked(marks, pkgs[2]));
	}

	@Test
	public void quickAccountIsAskedToSignInBeforeBookmarkingOrPosting() {
		String title = "Guest" + n;
		newApp(title, 0, 2);
		Activity loginScreen = AppDriver.toLogin();
		// The quick account stores a local account, so Account.load is not null, yet bookmarking
		// and posting must still ask for sign-in. The log size is noted so that only requests made
		// afterwards are checked.
		click(loginScreen, "buttonQuick");
		assertNotNull(Account.load(AppDriver.app()));
		String login = loginScreen.getString(R.string.profile_dialog_please_login_title);
		int before = server.requests().size();

		Activity results = search(loginScreen, title);
		list(results).getChildAt(0).findViewById(R.id.Button_Bookmark).performClick();
		assertEquals(login, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		list(results).performItemClick(list(results).getChildAt(0), 0, 0);
		Activity app = AppDriver.nextSlow();
		// ShadowDialog.reset forgets earlier dialogs, so the next latest dialog must come from the
		// following tap.
		ShadowDialog.reset();
		click(app, "buttonBookmark");
		assertEquals(login, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowDialog.reset();
		type(app, "Edit_Comment", "hello " + n);
		click(app, "Button_Comment");
		assertEquals(login, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// None of the three refused actions may have sent a bookmark or comment add request.
		for (String r : server.requests().subList(before, server.requests().size())) {
			assertFalse(r, r.contains("bookmarks/add") || r.contains("comments/add"));
		}
	}
}
