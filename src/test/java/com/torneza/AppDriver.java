package com.torneza;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.torneza.model.UserAccount2;

import stubs.StubServer;

/**
 * Runs the app as Android would under Robolectric: the stand-in server, the launcher activity the manifest names,
 * the activities and services the app starts, and what a screen shows (its texts and a PNG of it).
 */
public final class AppDriver {
	private static StubServer server;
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
				throw new IllegalStateException(e);
			}
			server = s;
		}
		// AsyncTasks do their background work on the thread that executes them, so settle() sees their results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each test (a new Application) is a fresh install: no account left in memory by an earlier test.
		if (installedApp != app()) {
			installedApp = app();
			UserAccount2.logout(app());
		}
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
		if (info == null) {
			throw new IllegalStateException("the manifest declares no launcher activity");
		}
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
		Activity activity = Robolectric.buildActivity(classOf(component, Activity.class), intent).setup().get();
		settle();
		return activity;
	}

	/** The activity that the app asked to start last, started; null when it started none. */
	public static Activity next() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Runs the main looper and the services the app started until nothing is left to do. */
	public static void settle() {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app()).getNextStartedService();
			if (service != null) {
				runService(service);
				continue;
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				continue;
			}
			sleep(10);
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
		Service service = Robolectric.buildService(classOf(component, Service.class), intent).create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 20000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** The texts of the shown views of an activity's window, and of the dialog shown last. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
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

	/** Draws an activity's window into a PNG (needs @GraphicsMode(NATIVE) on the test). */
	public static void snapshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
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
		Activity activity = launch();
		if (activity.isFinishing() || activity.getClass().getSimpleName().equals("MainActivity")) {
			activity = next();
		}
		if (activity.getClass().getSimpleName().equals("TutorialActivity")) {
			view(activity, "buttonStart").performClick();
			settle();
			activity = next();
		}
		view(activity, "buttonRegister").performClick();
		Activity form = next();
		((android.widget.EditText) view(form, "nameEditText")).setText(name);
		((android.widget.EditText) view(form, "emailEditText")).setText(email);
		((android.widget.EditText) view(form, "passwordEditText")).setText(password);
		view(form, "Button_OK").performClick();
		settle();
		Activity home = next();
		return home == null ? form : home;
	}

	/** Finds a view by its resource name in an activity. */
	public static View view(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		return id == 0 ? null : activity.findViewById(id);
	}

	private static <T> Class<? extends T> classOf(ComponentName component, Class<T> type) {
		try {
			return Class.forName(component.getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
