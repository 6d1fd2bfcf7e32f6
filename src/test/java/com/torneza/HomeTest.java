package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torneza.model.UserAccount2;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = AppDriver.server();
		UserAccount2.logout(AppDriver.app());
	}

	@Test
	public void explore() {
		String email = "h" + System.nanoTime() + "@example.com";
		Activity home = AppDriver.register("Hanna" + System.nanoTime() % 100000, email, "secret1");
		System.out.println("SHOWN " + home.getClass().getSimpleName() + " " + AppDriver.texts(home));
		System.out.println("REQ " + server.requests());
		dump(com.torneza.model.db.GenericsContract.silentUri.toString());
		System.out.println("NEXT " + shadowOf(AppDriver.app()).getNextStartedActivity());
	}

	private void dump(String uri) {
		try {
			Cursor c = AppDriver.app().getContentResolver().query(Uri.parse(uri), null, null, null, null);
			while (c.moveToNext()) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					b.append(c.getColumnName(i)).append('=').append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "blob" : c.getString(i)).append(' ');
				}
				System.out.println("ROW " + b);
			}
			c.close();
		} catch (Exception e) {
			System.out.println("DUMP " + e);
		}
	}
}
