/*
 * Checks three behaviours: which screen a launch opens with and without a stored account, how a
 * user-list screen loads its second page and shows a failed load, and how taps on home's pager
 * indicator move pages and send analytics page hits. Each test names its accounts with
 * System.nanoTime and reads list rows straight from the list controller's adapter.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torneza.activities.UserFriendsActivity;
import com.torneza.model.UserEntry;
import com.torneza.widgets.AbstractListActivity;

import stubs.StubServer;

/** The start of the app, the paged lists and the pager indicator. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Set before each test in setUp.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		server = AppDriver.server();
	}

	@Test
	public void freshInstallShowsTutorialThenLoginAndAStoredAccountShowsHome() {
		Activity tutorial = AppDriver.relaunch();
		assertEquals("TutorialActivity", tutorial.getClass().getSimpleName());
		AppDriver.view(tutorial, "buttonStart").performClick();
		AppDriver.settle();
		assertEquals("LoginActivity", AppDriver.next().getClass().getSimpleName());

		String name = "start" + System.nanoTime();
		assertEquals("HomeActivity", AppDriver.register(name, name + "@example.com", "secret1").getClass().getSimpleName());
		assertEquals("HomeActivity", AppDriver.relaunch().getClass().getSimpleName());
	}

	@Test
	public void listLoadsPageOneThenPageTwoAtTheEndAndShowsAFailedPage() {
		String tag = "list" + System.nanoTime();
		Activity home = AppDriver.register(tag, tag + "@example.com", "secret1");
		String owner = server.createAccount(tag + "owner", tag + "o@example.com", "pw")[0];
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			// (i * 7) % 12 takes each value 0 to 11 once, since 7 and 12 share no factor, so
			// friends are made out of order: i = 1 gives h, i = 2 gives c; the sort after the loop
			// gives the order the list must show.
			names.add(tag + "f" + (char) ('a' + (i * 7) % 12));
			server.makeFriends(owner, server.createAccount(names.get(i), names.get(i) + "@example.com", "pw")[0]);
		}
		Collections.sort(names);

		// The first page must hold 10 of the 12 friends, in name order.
		UserFriendsActivity.start(home, owner, tag + "owner", "", null, false, false, 0);
		AbstractListActivity list = (AbstractListActivity) AppDriver.next();
		assertEquals(names.subList(0, 10), usernames(list));
		// Selecting the last row is what asks for page two.
		list.getListView().setSelection(list.controller.adapter.getCount() - 1);
		// the list is laid out again at the next frame, when it reports the scroll
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AppDriver.settle();
		assertEquals(names, usernames(list));

		// An owner id the server does not know makes the first page fail: no rows, the server's
		// message as a toast and a retry dialog.
		UserFriendsActivity.start(home, "no-such-user-" + tag, "x", "", null, false, false, 0);
		AbstractListActivity failed = (AbstractListActivity) AppDriver.next();
		assertEquals(0, usernames(failed).size());
		assertEquals("No such user", ShadowToast.getTextOfLatestToast());
		assertEquals(failed.getString(R.string.message_retry),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pagerIndicatorFollowsPageChanges() {
		String name = "pager" + System.nanoTime();
		Activity home = AppDriver.register(name, name + "@example.com", "secret1");
		ViewPager pager = (ViewPager) AppDriver.view(home, "viewpager");
		View indicator = AppDriver.view(home, "pagerIndicator");
		// Home opens on page 1.
		assertEquals(1, pager.getCurrentItem());
		// Hits recorded before this point are skipped when waiting for the page hits below.
		int from = GoogleAnalyticsTracker.hits.size();
		// A tap at five sixths of the width moves one page right; at one sixth it moves one page
		// left, so two such taps go from 2 to 0.
		tap(indicator, indicator.getWidth() * 5 / 6f);
		assertEquals(2, pager.getCurrentItem());
		AppDriver.awaitHits(from, "page:/friendsfeed");
		tap(indicator, indicator.getWidth() / 6f);
		tap(indicator, indicator.getWidth() / 6f);
		assertEquals(0, pager.getCurrentItem());
		AppDriver.awaitHits(from, "page:/myhistory");
		// Setting page 4 directly also sends a page hit.
		pager.setCurrentItem(4);
		AppDriver.settle();
		AppDriver.awaitHits(from, "page:/worldwide");
	}

	private static List<String> usernames(AbstractListActivity list) {
		List<String> names = new ArrayList<String>();
		for (Object item : list.controller.adapter.getItems()) {
			names.add(((UserEntry) item).getUsername());
		}
		return names;
	}

	private static void tap(View view, float x) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, at y = 5, make a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		AppDriver.settle();
	}
}
