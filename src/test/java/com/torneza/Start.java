/*
 * Walks the app from its launcher activity as far as it goes, printing each screen's texts and
 * saving a picture of it. The loop takes whatever AppDriver.next() gives after each screen; when
 * nothing was started, it presses the next id from the start.press property (default buttonStart)
 * that is shown on that screen. It stops when no activity follows or after 12 screens.
 */
package com.torneza;

import java.io.File;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in server, launches the manifest's launcher activity, follows
 * the activities it starts, and for each screen prints its texts and writes target/screens/NN-Name.png.
 * Where a screen starts nothing, the buttons named in -Dstart.press (ids, comma-separated; default buttonStart)
 * are pressed in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppDriver.server();
		// The ids are used up across all screens in order, not per screen: once all have been
		// pressed, a screen that starts nothing ends the walk.
		String[] press = System.getProperty("start.press", "buttonStart").split(",");
		int pressed = 0;
		int screen = 0;
		Activity activity = AppDriver.launch();
		while (activity != null && screen < 12) {
			// A finishing activity is passed through without being numbered or saved, but still
			// leads to the next one.
			if (!activity.isFinishing()) {
				show(activity, ++screen);
			}
			Activity next = AppDriver.next();
			while (next == null && pressed < press.length) {
				View button = AppDriver.view(activity, press[pressed++].trim());
				if (button != null && button.isShown()) {
					button.performClick();
					AppDriver.settle();
					next = AppDriver.next();
				}
			}
			activity = next;
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		String name = activity.getClass().getSimpleName();
		// Screen 3, a TutorialActivity, gives target/screens/03-TutorialActivity.png; the zero
		// padding keeps the files in order.
		File png = new File("target/screens", String.format("%02d-%s.png", screen, name));
		AppDriver.snapshot(activity, png);
		System.out.println("== " + name + " (" + png.getPath() + ")");
		for (String text : AppDriver.texts(activity)) {
			System.out.println("   " + text.replace('\n', ' '));
		}
	}
}
