package com.torneza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torneza.model.UserAccount2;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = AppDriver.server();
		UserAccount2.logout(AppDriver.app());
	}

	@Test
	public void explore() {
		long n = System.nanoTime();
		Activity home = AppDriver.register("Sam" + n % 100000, "s" + n + "@example.com", "secret1");
		System.out.println("HOME " + home);
		AppDriver.view(home, "buttonSearch").performClick();
		AppDriver.settle();
		System.out.println("NEXT " + shadowOf(AppDriver.app()).getNextStartedActivity());
		Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " chess ");
		Activity res = AppDriver.start(i);
		System.out.println("RES " + AppDriver.texts(res));
		System.out.println("REQ " + server.requests());
	}
}
