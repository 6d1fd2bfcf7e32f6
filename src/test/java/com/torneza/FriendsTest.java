package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = AppDriver.server();
	}

	@Test
	public void explore() throws Exception {
		long n = System.nanoTime();
		String bobEmail = "bob" + n + "@example.com";
		String bobId = server.createAccount("Bob" + n, bobEmail, "secret2")[0];
		server.reportApps(bobId, "com.example.chess", "com.example.notes");
		Activity home = AppDriver.register("Ann" + n, "ann" + n + "@example.com", "secret1");
		System.out.println("HOME " + AppDriver.texts(home));
		AppDriver.view(home, "buttonMyFriends").performClick();
		AppDriver.settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.settle();
		}
		Activity friends = AppDriver.next();
		System.out.println("FRIENDS " + friends + " " + AppDriver.texts(friends));
		com.torneza.activities.UserActivity.openUser(bobId, friends);
		Activity user = AppDriver.next();
		System.out.println("USER " + user + " " + AppDriver.texts(user));
		AppDriver.view(user, "buttonSocial").performClick();
		AppDriver.settle();
		System.out.println("USER2 " + AppDriver.texts(user));
		System.out.println("NOTIFS " + server.notifications(bobId));
		Activity login = logout(home);
		System.out.println("LOGIN " + login + " " + AppDriver.texts(login));
		Activity bobHome = login(login, bobEmail, "secret2");
		System.out.println("BOBHOME " + bobHome + " " + AppDriver.texts(bobHome));
		long t0 = System.currentTimeMillis();
		tick();
		System.out.println("TICK took " + (System.currentTimeMillis() - t0));
		android.widget.ListView list = (android.widget.ListView) AppDriver.view(bobHome, "drawerNotifications").findViewById(android.R.id.list);
		System.out.println("LIST " + list + " " + (list == null ? 0 : list.getCount()));
		if (list != null && list.getCount() > 0) {
			shadowOf(list).performItemClick(0);
			Activity prof = AppDriver.next();
			System.out.println("PROF " + prof + " " + AppDriver.texts(prof));
			AppDriver.view(prof, "buttonSocial").performClick();
			AppDriver.settle();
			System.out.println("PROF2 " + AppDriver.texts(prof) + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
	}

	/** The app's repeating alarm goes off (Ticker): the sync services run. */
	private static void tick() throws Exception {
		shadowOf((android.app.AlarmManager) AppDriver.app().getSystemService(android.content.Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation.send();
		AppDriver.settle();
	}

	private static Activity logout(Activity home) {
		shadowOf(home).clickMenuItem(R.id.mi_logout);
		AppDriver.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		return AppDriver.next();
	}

	private static Activity login(Activity login, String email, String password) {
		AppDriver.view(login, "buttonCustomLogin").performClick();
		Activity form = AppDriver.next();
		((EditText) AppDriver.view(form, "emailEditText")).setText(email);
		((EditText) AppDriver.view(form, "passwordEditText")).setText(password);
		AppDriver.view(form, "Button_OK").performClick();
		AppDriver.settle();
		return AppDriver.next();
	}
}
