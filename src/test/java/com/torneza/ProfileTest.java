/*
 * Robolectric tests for the profile form and the head editor: saving name, bio and privacy,
 * linking Facebook, Twitter and Google, picking or uploading a cropped picture, and dragging the
 * head offset, along with refusals and offline retries. Each test registers a unique account,
 * drives EditAccountActivity or HeadEditor through AppDriver, then checks the StubServer's stored
 * account map, its request log and the relaunched home header. Started activities queue up on the
 * application shadow, so helpers clear that queue before a step whose start they then read with
 * started().
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.torneza.model.Account;
import com.torneza.utils.HttpHelper;
import com.torneza.widgets.FrameImageView;

import stubs.StubServer;

/** Editing the profile, its picture and the head position (issue 18). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Set fresh in setUp and read after each step to see what the app saved.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		server = AppDriver.server();
	}

	// ---- jobs ----

	@Test
	public void editedProfileIsSavedAndShownOnTheHomeHeader() {
		Activity home = AppDriver.register(AppDriver.unique("Eda"));
		String id = Account.load(home).getId();
		Activity edit = openEdit(home);
		String name = AppDriver.unique("Edna");
		// The name is padded with spaces; the stored username checked below has none, so saving
		// trims it.
		fill(edit, R.id.editTextUsername, "  " + name + " ");
		fill(edit, R.id.editTextBio, "Collects puzzle games");
		((RadioButton) edit.findViewById(R.id.radioFriends)).setChecked(true);
		tap(edit, R.id.buttonSave);
		// A successful save finishes the form.
		assertTrue(edit.isFinishing());
		Map<String, Object> stored = server.account(id);
		assertEquals(name, stored.get("username"));
		assertEquals("Collects puzzle games", stored.get("bio"));
		assertEquals(1, ((Number) stored.get("privacy")).intValue());

		Activity again = AppDriver.relaunch();
		assertEquals(name, text(again, R.id.textMyScreenName));
		assertEquals("Collects puzzle games", text(again, R.id.textAboutMe));
		assertEquals(View.VISIBLE, again.findViewById(R.id.textAboutMe).getVisibility());
		// The reopened form shows the saved privacy choice.
		assertTrue(((RadioButton) openEdit(again).findViewById(R.id.radioFriends)).isChecked());
	}

	@Test
	public void linkingFacebookTwitterAndGoogleShowsEachConnected() throws Exception {
		Activity home = AppDriver.register(AppDriver.unique("Lin"));
		String id = Account.load(home).getId();
		Activity edit = openEdit(home);
		String off = edit.getString(R.string.profile_disconnected);
		// Each status title is read in Facebook, Twitter, Google order; all three start
		// disconnected.
		assertEquals(off + off + off, statuses(edit));

		server.signInFacebook(server.newFacebookUser("Lin " + AppDriver.unique("")));
		AppDriver.facebookLogin(edit);
		// The Facebook login starts activities; they are cleared so later checks see only new
		// ones.
		drainStarted();
		server.signInTwitter(AppDriver.unique("lin"));
		webLink(openEdit(home), R.id.buttonTwitter);
		server.signInGoogle(AppDriver.unique("lin") + "@gmail.example");
		webLink(openEdit(home), R.id.buttonGoogle);

		// Linking the three services keeps the same account id rather than switching accounts.
		assertEquals(id, Account.load(home).getId());
		Map<String, Object> stored = server.account(id);
		assertNotNull(stored.get("facebook"));
		assertNotNull(stored.get("twitter"));
		assertNotNull(stored.get("google"));
		String on = edit.getString(R.string.profile_connected);
		assertEquals(on + on + on, statuses(openEdit(home)));
	}

	@Test
	public void croppedGalleryPhotoOrAnOfferedPictureBecomesTheHeaderPicture() {
		Activity home = AppDriver.register(AppDriver.unique("Pia"));
		String id = Account.load(home).getId();
		// The picture offered at sign-up, chosen back at the end of the test.
		String offered = (String) server.account(id).get("picture");
		// Two crop apps, so a chooser is shown instead of starting one directly.
		installCropApps("org.example.crop.one", "org.example.crop.two");
		Activity edit = openEdit(home);
		ViewGroup pictures = (ViewGroup) edit.findViewById(R.id.layoutPictures);
		// the last entry adds a photo: the picture policy first, then the gallery
		pictures.getChildAt(pictures.getChildCount() - 1).performClick();
		AppDriver.settle();
		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(policy.isShowing());
		policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		Intent gallery = started();
		// The gallery is started through a chooser wrapping an ACTION_GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		AppDriver.settle();
		// two crop apps: the chooser lists them, the picked one crops the photo
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// Item 1 of the chooser is the second crop app.
		shadowOf(chooser).clickOnItem(1);
		AppDriver.settle();
		Intent crop = started();
		assertEquals("org.example.crop.two", crop.getComponent().getPackageName());
		assertEquals("content://media/external/images/media/7", crop.getDataString());
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 20, 20));
		// The crop result carries the 300 × 300 bitmap in its "data" extra, which the form
		// uploads.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		AppDriver.settle();
		String uploaded = (String) server.account(id).get("picture_uploaded");
		assertTrue(uploaded, uploaded.startsWith("http://users.catalog.example/pictures/"));
		assertTrue(server.requests().toString(), server.requests().contains("POST /3/account/upload_picture.json 200"));
		// the uploaded picture goes to the head editor, then is saved with the profile
		confirmHead(edit);
		tap(edit, R.id.buttonSave);
		// The uploaded picture becomes the profile picture only when the form is saved.
		assertEquals(uploaded, server.account(id).get("picture"));

		AppDriver.tick();
		Activity again = AppDriver.relaunch();
		// the header shows the bytes the server stored for the upload
		byte[] stored = HttpHelper.downloadBytes(uploaded);
		Bitmap expected = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		// Robolectric bitmaps are compared by their shadow descriptions, which record how each was
		// made.
		assertEquals(shadowOf(expected).getDescription(), shadowOf(headerBitmap(again)).getDescription());

		// the pictures offered now: the default one and the uploaded one; the default one is chosen back
		edit = openEdit(again);
		pictures = (ViewGroup) edit.findViewById(R.id.layoutPictures);
		// Three entries: the default picture, the uploaded one, and the add entry at the end.
		assertEquals(3, pictures.getChildCount());
		pictures.getChildAt(0).performClick();
		AppDriver.settle();
		confirmHead(edit);
		tap(edit, R.id.buttonSave);
		assertEquals(offered, server.account(id).get("picture"));
	}

	@Test
	public void draggedHeadOffsetIsSavedAndUsedOnTheHeader() {
		Activity home = AppDriver.register(AppDriver.unique("Hed"));
		String id = Account.load(home).getId();
		// Tapping the header picture opens the head editor directly.
		tap(home, R.id.buttonMyAccount);
		Activity editor = AppDriver.next();
		assertEquals("HeadEditor", editor.getClass().getSimpleName());
		FrameImageView head = (FrameImageView) editor.findViewById(R.id.framedHead);
		int offset = drag(head, 150);
		assertTrue(offset > 0);
		tap(editor, R.id.Button_OK);
		assertTrue(editor.isFinishing());
		// The offset is kept in dp both on the server and in the local account.
		assertEquals(offset, ((Number) server.account(id).get("picture_margin_top")).intValue());
		assertEquals(offset, Account.load(home).getPictureMarginTop());

		Activity again = AppDriver.relaunch();
		float density = again.getResources().getDisplayMetrics().density;
		// The header scrolls by the offset scaled back to pixels; for example 40 dp at density 1.5
		// gives 60 px.
		assertEquals((int) (offset * density), again.findViewById(R.id.buttonMyAccount).getScrollY());
		// the own profile page places the picture by the same offset
		tap(again, R.id.buttonHeaderMyAccount);
		Activity profile = AppDriver.next();
		assertEquals("UserActivity", profile.getClass().getSimpleName());
		View picture = profile.findViewById(R.id.imagePicture);
		// The profile picture gets its offset after loading, so this polls up to 100 settle
		// rounds.
		for (int i = 0; i < 100 && picture.getScrollY() == 0; i++) {
			AppDriver.settle();
		}
		assertEquals((int) (offset * density), picture.getScrollY());
	}

	// ---- rules, branches and error paths ----

	@Test
	public void emptyUsernameIsRefusedTakenNameAndNoNetworkOfferRetry() {
		String taken = AppDriver.unique("Tak");
		// A second account holds the name that will be refused.
		server.createAccount(taken, taken.toLowerCase() + "@example.com", "secret1");
		Activity home = AppDriver.register(AppDriver.unique("Ret"));
		String id = Account.load(home).getId();
		Activity edit = openEdit(home);
		// Snapshot of update requests, to prove an empty name sends none.
		int saves = count("POST /3/account/update.json");
		// A name of spaces only counts as empty.
		fill(edit, R.id.editTextUsername, "   ");
		tap(edit, R.id.buttonSave);
		assertEquals(edit.getString(R.string.profile_please_enter_username), ShadowToast.getTextOfLatestToast());
		assertEquals(saves, count("POST /3/account/update.json"));
		assertFalse(edit.isFinishing());

		// a name that another user has: the server refuses, the screen offers to retry
		fill(edit, R.id.editTextUsername, taken);
		tap(edit, R.id.buttonSave);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals(edit.getString(R.string.message_retry), shadowOf(retry).getMessage().toString());
		// The refused name is not stored on the account.
		assertFalse(taken.equals(server.account(id).get("username")));
		assertFalse(edit.isFinishing());

		// no network: the same offer; once back online the retry button saves
		String name = AppDriver.unique("Rita");
		fill(edit, R.id.editTextUsername, name);
		// The first retry offer is dismissed before going offline, so the next dialog is a new
		// one.
		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.network(false);
		tap(edit, R.id.buttonSave);
		retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		AppDriver.network(true);
		// The positive button retries the save once the network is back, and the form then
		// finishes.
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals(name, server.account(id).get("username"));
		assertTrue(edit.isFinishing());
	}

	@Test
	public void pictureRulesPolicyOnceAndCropApps() {
		Activity home = AppDriver.register(AppDriver.unique("Rul"));
		Activity edit = openEdit(home);
		ViewGroup pictures = (ViewGroup) edit.findViewById(R.id.layoutPictures);
		// The last entry is the add-photo entry.
		View add = pictures.getChildAt(pictures.getChildCount() - 1);
		// declining the policy picks nothing
		add.performClick();
		AppDriver.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle();
		// Declining the policy starts nothing.
		assertNull(started());
		add.performClick();
		AppDriver.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		Intent gallery = started();
		assertNotNull(gallery);
		// agreed once: the next time goes straight to the gallery
		ShadowAlertDialog.reset();
		add.performClick();
		AppDriver.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		gallery = started();
		assertNotNull(gallery);

		// no crop app: a message; one crop app: it is started at once
		Intent photo = new Intent().setData(Uri.parse("content://media/external/images/media/9"));
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, photo);
		AppDriver.settle();
		// No crop app is installed yet, so only this message appears.
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());
		assertNull(started());
		installCropApps("org.example.crop.only");
		// The same gallery result again, now with exactly one crop app, starts it without a
		// chooser.
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, photo);
		AppDriver.settle();
		Intent crop = started();
		assertEquals("org.example.crop.only", crop.getComponent().getPackageName());

	}

	@Test
	public void headEditorButtonsAndOfflineRetry() {
		Activity home = AppDriver.register(AppDriver.unique("Off"));
		String id = Account.load(home).getId();
		// edit opens the profile form; upload opens it straight at the gallery
		tap(home, R.id.buttonMyAccount);
		Activity editor = AppDriver.next();
		tap(editor, R.id.Button_Edit);
		// Edit closes the head editor and opens the profile form.
		assertTrue(editor.isFinishing());
		assertEquals("EditAccountActivity", AppDriver.next().getClass().getSimpleName());
		drainStarted();
		tap(home, R.id.buttonMyAccount);
		editor = AppDriver.next();
		tap(editor, R.id.Button_Upload);
		// Upload opens the form with the "upload" extra set, and the form starts a chooser at
		// once.
		assertTrue(AppDriver.next().getIntent().getBooleanExtra("upload", false));
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());

		tap(home, R.id.buttonMyAccount);
		editor = AppDriver.next();
		int offset = drag((FrameImageView) editor.findViewById(R.id.framedHead), 120);
		AppDriver.network(false);
		tap(editor, R.id.Button_OK);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertFalse(editor.isFinishing());
		// Offline, the offset is not saved: the server still holds 0 and the editor stays open.
		assertEquals(0, ((Number) server.account(id).get("picture_margin_top")).intValue());
		AppDriver.network(true);
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertTrue(editor.isFinishing());
		// The retry saves the dragged offset and closes the editor.
		assertEquals(offset, ((Number) server.account(id).get("picture_margin_top")).intValue());
	}

	// ---- helpers ----

	private static Activity openEdit(Activity home) {
		// Cleared before and after, so callers see only activities started after the form opened.
		drainStarted();
		shadowOf(home).clickMenuItem(R.id.mi_editprofile);
		AppDriver.settle();
		Activity edit = AppDriver.next();
		assertEquals("EditAccountActivity", edit.getClass().getSimpleName());
		drainStarted();
		return edit;
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		AppDriver.settle();
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String statuses(Activity edit) {
		String s = "";
		for (int button : new int[] { R.id.buttonFacebook, R.id.buttonTwitter, R.id.buttonGoogle }) {
			// The three titles are joined with no separator, in button order.
			s += ((TextView) edit.findViewById(button).findViewById(R.id.textTitle)).getText();
		}
		return s;
	}

	private static Intent started() {
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private static void drainStarted() {
		shadowOf(AppDriver.app()).clearNextStartedActivities();
	}

	private int count(String path) {
		int n = 0;
		for (String r : server.requests()) {
			// Matches the path followed by a space, so any status counts, but a longer path that
			// starts with it does not.
			if (r.startsWith(path + " ")) {
				n++;
			}
		}
		return n;
	}

	/** The head editor opened for a chosen picture: confirmed, its result handed back to the edit screen. */
	private static void confirmHead(Activity edit) {
		// The chosen picture must have started HeadEditor; its request is used to return the
		// result.
		Intent request = started();
		assertEquals("com.torneza.activities.HeadEditor", request.getComponent().getClassName());
		Activity editor = AppDriver.start(request);
		tap(editor, R.id.Button_OK);
		assertTrue(editor.isFinishing());
		// The editor's result code and intent are handed back to the form as its activity result.
		shadowOf(edit).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		AppDriver.settle();
	}

	/** Drags the frame to y as a finger does; returns the offset in dp the editor computes from the view's size. */
	private static int drag(FrameImageView head, int y) {
		// The expected offset mirrors the editor: pixels = clamp(y − bar/2, 0, height − bar), then
		// divided by density. For example, y 150, bar 40, height 400 and density 1 give 130 px and
		// 130 dp.
		int bar = head.getResources().getDimensionPixelSize(R.dimen.profile_bar_height);
		long now = SystemClock.uptimeMillis();
		head.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		int px = Math.max(0, Math.min(y - bar / 2, head.getHeight() - bar));
		int dp = (int) (px / head.getResources().getDisplayMetrics().density);
		assertEquals(dp, head.getOffset());
		return dp;
	}

	private static Bitmap headerBitmap(Activity home) {
		return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.buttonMyAccount)).getDrawable()).getBitmap();
	}

	/** The crop apps installed on the device: each has an activity for com.android.camera.action.CROP on images. */
	private static void installCropApps(String... packages) {
		for (String pkg : packages) {
			ComponentName component = new ComponentName(pkg, pkg + ".CropActivity");
			AppDriver.install(pkg, "Crop " + pkg, 0, 0);
			shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
			try {
				filter.addDataType("image/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new IllegalStateException(e);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	/** A web sign-in started from the edit screen: the page's redirect goes to the screen's WebViewClient. */
	private static void webLink(Activity edit, int button) throws Exception {
		AppDriver.webLogin(edit, button);
		// Clears what the sign-in started so the next openEdit starts from an empty queue.
		drainStarted();
	}
}
