/*
 * Drives the app's sign-in screens end to end under Robolectric and checks both what the screens
 * show and what the server side recorded. Each test starts from AppDriver (relaunch, toLogin,
 * register, openFrom) and follows the activities the app starts with AppDriver.next(). The
 * StubServer taken in setUp is used before the app acts, to seed accounts, bookmarks and social
 * sign-ins, and afterwards to read back accounts, mails, notifications and the request log. The
 * upper tests walk the main jobs and the lower ones the form checks and error paths. Most clicks
 * are followed by AppDriver.settle() before anything is asserted, and names and e-mails come from
 * AppDriver.unique.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.Scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.torneza.model.AppEntry;
import com.torneza.model.Bookmarks;
import com.torneza.model.Account;
import com.torneza.model.db.FriendsContract;
import com.torneza.model.db.GenericsContract;

import stubs.StubServer;

/** Issue 10: first run, sign-up, sign-in and sign-out, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Set again before every test; every test below both prepares server data and checks it
	 * through this field, so it must be set first.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		// Runs before each test, so no test depends on a server reference left by another.
		server = AppDriver.server();
	}

	// ---- jobs ----

	@Test
	public void firstRunShowsTutorialOnceThenLogin() {
		// The first relaunch must show the tutorial and the last one must not, so the order of the
		// two relaunches is what the test checks.
		Activity tutorial = AppDriver.relaunch();
		assertEquals("TutorialActivity", AppDriver.name(tutorial));
		ViewPager pager = (ViewPager) AppDriver.view(tutorial, "viewpager");
		// Page 3 is the last page; the start button is then looked up in the pager's last child
		// view, taken as the view of that page.
		pager.setCurrentItem(3);
		AppDriver.settle();
		assertEquals(3, pager.getCurrentItem());
		View last = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.buttonStart);
		last.performClick();
		AppDriver.settle();
		// Start must both finish the tutorial and open login; the relaunch after it shows that the
		// tutorial is not offered a second time.
		assertTrue(tutorial.isFinishing());
		assertEquals("LoginActivity", AppDriver.name(AppDriver.next()));
		assertEquals("LoginActivity", AppDriver.name(AppDriver.relaunch()));
	}

	@Test
	public void registerStoresAccountAndOpensHome() {
		// The display name is derived from the e-mail's hash, so the same expression can be
		// checked against the server record at the end.
		String email = AppDriver.unique("reg") + "@example.com";
		Activity home = AppDriver.register("Reg " + email.hashCode(), email, "secret1");
		assertEquals("HomeActivity", AppDriver.name(home));
		// The server must know the account under this e-mail, and its id must be the one stored on
		// the device.
		String id = server.findAccount(email);
		assertNotNull(id);
		assertEquals(id, Account.load(home).getId());
		Map<String, Object> account = server.account(id);
		assertEquals("Reg " + email.hashCode(), account.get("username"));
		// Type 200 is what a registered account carries; the quick-login test expects 100 for an
		// anonymous account and 200 once it registers.
		assertEquals(200, account.get("type"));
	}

	@Test
	public void loginWithEmailAndPassword() {
		String email = AppDriver.unique("login") + "@example.com";
		// Registering leaves the device signed in; the id is kept to compare with the account the
		// form signs into later.
		String id = Account.load(AppDriver.register(AppDriver.unique("Login"), email, "pass12")).getId();
		String marked = AppDriver.unique("com.example.marked");
		// The bookmark exists on the server only, so the device can learn of it only through
		// signing in.
		server.bookmark(id, marked);
		Activity form = AppDriver.openFrom(logoutFromHome(), R.id.buttonCustomLogin);
		// After logout neither the account nor the bookmark is on the device, so the true result
		// after sign-in can only come from the server.
		assertNull(Account.load(form));
		assertFalse(Bookmarks.isBookmarked(form, marked));
		// Spaces around the address are added on purpose: sign-in must still succeed with them.
		fill(form, R.id.emailEditText, " " + email + " ");
		fill(form, R.id.passwordEditText, "pass12");
		form.findViewById(R.id.Button_OK).performClick();
		AppDriver.settle();
		Activity home = AppDriver.next();
		assertEquals("HomeActivity", AppDriver.name(home));
		// The account is read through the form's context although home is now in front.
		assertEquals(id, Account.load(form).getId());
		// the account's bookmarks come back from the server: the bookmarks screen lists them
		assertTrue(Bookmarks.isBookmarked(form, marked));
		ListView marks = (ListView) AppDriver.openFrom(home, R.id.buttonBookmarks).findViewById(android.R.id.list);
		// The account has only this one bookmark, so it must be the first row.
		assertEquals(marked, ((AppEntry) marks.getItemAtPosition(0)).packageName);
	}

	@Test
	public void lostPasswordSendsMail() {
		String email = AppDriver.unique("lost") + "@example.com";
		// The account is made on the server directly, so the device holds no account for it.
		server.createAccount(AppDriver.unique("Lost"), email, "pass12");
		Activity form = AppDriver.openFrom(AppDriver.toLogin(), R.id.buttonCustomLogin);
		fill(form, R.id.emailEditText, email);
		form.findViewById(R.id.buttonLostPassword).performClick();
		// The lost-password button asks for confirmation first; only its positive button sends the
		// request.
		AppDriver.clickDialog(AlertDialog.BUTTON_POSITIVE);
		AppDriver.settle();
		// The latest dialog is now the answer to the request, not the confirmation, so its title
		// and message are checked.
		AlertDialog answer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(form.getString(R.string.profile_forgotten_password), shadowOf(answer).getTitle().toString());
		assertTrue(shadowOf(answer).getMessage().toString().contains(email));
		// The loop ORs over every mail the server holds, so one mail to this address anywhere in
		// the list passes.
		boolean mailed = false;
		for (Map<String, Object> mail : server.mails()) {
			mailed |= email.equals(mail.get("to"));
		}
		assertTrue(mailed);
	}

	@Test
	public void quickLoginGivesAnonymousAccountAndAsksToLogIn() {
		// Quick login needs no form: one click creates an account and opens home.
		AppDriver.toLogin().findViewById(R.id.buttonQuick).performClick();
		AppDriver.settle();
		Activity home = AppDriver.next();
		assertEquals("HomeActivity", AppDriver.name(home));
		Account account = Account.load(home);
		// Type 100 marks the anonymous account, and the device and the server must agree on it.
		assertEquals(100, account.getType());
		assertEquals(100, server.account(account.getId()).get("type"));
		Activity friends = AppDriver.myFriends(home);
		assertEquals("MyFriendsActivity", AppDriver.name(friends));
		// Inviting friends with an anonymous account shows the please-login dialog instead of
		// inviting.
		friends.findViewById(R.id.buttonInviteFriends).performClick();
		AlertDialog please = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(friends.getString(R.string.profile_dialog_please_login_title), shadowOf(please).getTitle().toString());
		AppDriver.clickDialog(AlertDialog.BUTTON_POSITIVE);
		Activity login = AppDriver.next();
		assertEquals("LoginActivity", AppDriver.name(login));
		// The login screen must stay open so the user can register from it.
		assertFalse(login.isFinishing());
		String email = AppDriver.unique("guest") + "@example.com";
		submitRegister(AppDriver.openFrom(login, R.id.buttonRegister), AppDriver.unique("Guest"), email, "secret1");
		assertEquals("HomeActivity", AppDriver.name(AppDriver.next()));
		// Registering from the anonymous session keeps its id: the server finds the new e-mail
		// under the guest's id, and the stored type becomes 200.
		assertEquals(account.getId(), server.findAccount(email));
		assertEquals(200, Account.load(login).getType());
	}

	@Test
	public void facebookLoginOffersFriendsOnTheService() {
		// Both social users are made friends on the server before either signs in; signInFacebook
		// is called before each facebookLogin with the user that sign-in is for.
		String friendFb = server.newFacebookUser("Fern " + AppDriver.unique(""));
		String myFb = server.newFacebookUser("Mia " + AppDriver.unique(""));
		server.makeFacebookFriends(friendFb, myFb);
		server.signInFacebook(friendFb);
		Activity login = AppDriver.toLogin();
		// The friend signs in first so that an app account exists for them; only then can the
		// second sign-in find a friend already on the service.
		AppDriver.facebookLogin(login);
		String friendId = Account.load(login).getId();
		// Logging out between the two sign-ins gives the second user a separate account, which the
		// id comparison below checks.
		login = logoutFromHome();
		server.signInFacebook(myFb);
		AppDriver.facebookLogin(login);
		Account me = Account.load(login);
		assertTrue(me.isFacebookConnected());
		assertFalse(friendId.equals(me.getId()));
		// After the second sign-in the app goes on to the screen that offers Facebook friends
		// already on the service.
		Activity add = AppDriver.next();
		assertEquals("AddFBFriendsActivity", AppDriver.name(add));
		String friendName = (String) server.account(friendId).get("username");
		// The message argument prints every text on the screen when the friend's name is missing.
		assertTrue(AppDriver.texts(add).toString(), AppDriver.texts(add).contains(friendName));
		add.findViewById(R.id.buttonSend).performClick();
		AppDriver.settle();
		assertEquals(add.getString(R.string.add_fb_friends_sending_successful), ShadowToast.getTextOfLatestToast());
		// Sending adds exactly one notification for the friend and closes the screen.
		assertEquals(1, server.notifications(friendId).size());
		assertTrue(add.isFinishing());
	}

	@Test
	public void twitterAndGoogleWebLogin() throws Exception {
		// signInTwitter is set before the web login; webLogin returns the id of the account that
		// login ends in.
		server.signInTwitter(AppDriver.unique("tw"));
		String id = AppDriver.webLogin(AppDriver.toLogin(), R.id.buttonTwitter);
		// The account is loaded through the application, as no activity is kept from the web
		// login.
		assertEquals(id, Account.load(AppDriver.app()).getId());
		assertNotNull(server.account(id).get("twitter"));
		// Logs out so the Google login starts from the login screen with no account stored.
		Activity login = logoutFromHome();
		String mail = AppDriver.unique("g") + "@gmail.example";
		server.signInGoogle(mail);
		id = AppDriver.webLogin(login, R.id.buttonGoogle);
		// The server account must carry the address given to signInGoogle.
		assertEquals(mail, server.account(id).get("email"));
	}

	@Test
	public void infoPagesShowTheirRawPage() throws Exception {
		Activity login = AppDriver.toLogin();
		// The two arrays are parallel: button i must show raw page i.
		int[] buttons = { R.id.infoFacebook, R.id.infoTwitter, R.id.infoGoogle };
		int[] pages = { R.raw.info_facebook, R.raw.info_twitter, R.raw.info_google };
		for (int i = 0; i < buttons.length; i++) {
			Activity info = AppDriver.openFrom(login, buttons[i]);
			assertEquals("WebviewDialogActivity", AppDriver.name(info));
			ShadowWebView web = shadowOf((WebView) info.findViewById(R.id.WebViewTutorial));
			// With the \A delimiter Scanner reads the whole stream as one token, which gives the
			// full file text.
			String html = new Scanner(login.getResources().openRawResource(pages[i]), "UTF-8").useDelimiter("\\A").next();
			// Both sides are trimmed so white space at the ends does not fail the comparison.
			assertEquals(html.trim(), web.getLastLoadDataWithBaseURL().data.trim());
			// Each info page must finish on close before the next button is tried from the same
			// login screen.
			info.findViewById(R.id.buttonClose).performClick();
			assertTrue(info.isFinishing());
		}
	}

	@Test
	public void logoutFromHomeMenuForgetsAccount() {
		String email = AppDriver.unique("out") + "@example.com";
		AppDriver.register(AppDriver.unique("Out"), email, "secret1");
		// Element 0 of what createAccount returns is the new account's id.
		String friend = server.createAccount(AppDriver.unique("Pal"), AppDriver.unique("pal") + "@example.com", "secret1")[0];
		server.makeFriends(server.findAccount(email), friend);
		// Relaunching with a stored account opens home, which must fill one friends row and one
		// profile-picture row; these give logout something to clear.
		Activity home = AppDriver.relaunch();
		assertEquals("HomeActivity", AppDriver.name(home));
		// A null kind counts every row; ProfilePicture counts only rows of that kind.
		assertEquals(1, rows(home, FriendsContract.notifyUri, null));
		assertEquals(1, rows(home, GenericsContract.notifyUri, "ProfilePicture"));
		shadowOf(home).clickMenuItem(R.id.mi_logout);
		AppDriver.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(Account.load(home));
		Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(home).getAll();
		// Neither the account key nor the friends hash key may remain; the message lists the keys
		// that do.
		assertFalse(prefs.keySet().toString(), prefs.containsKey("com.torneza.model.ACCOUNT") || prefs.containsKey("com.torneza.friends.FRIENDS_IDS_SHA1"));
		// Both local tables go from 1 row to 0, so logout clears cached friend data as well as the
		// account.
		assertEquals(0, rows(home, FriendsContract.notifyUri, null));
		assertEquals(0, rows(home, GenericsContract.notifyUri, "ProfilePicture"));
		assertTrue(home.isFinishing());
		Activity login = AppDriver.next();
		assertEquals("LoginActivity", AppDriver.name(login));
		assertFalse(login.isFinishing());
	}

	// ---- rules, branches, error paths ----

	@Test
	public void registerFormChecksAndTakenEmail() {
		// The e-mail is registered first so the last submit reaches the taken-address branch.
		String email = AppDriver.unique("taken") + "@example.com";
		server.createAccount(AppDriver.unique("Taken"), email, "secret1");
		Activity form = AppDriver.openFrom(AppDriver.toLogin(), R.id.buttonRegister);
		// A name of spaces only is rejected as too short, so white space does not count toward its
		// length.
		submitRegister(form, "  ", email, "secret1");
		assertEquals(form.getString(R.string.profile_name_tooshort), ShadowToast.getTextOfLatestToast());
		// bob@x is rejected as an invalid address although it has an at sign.
		submitRegister(form, "Bob", "bob@x", "secret1");
		assertEquals(form.getString(R.string.profile_email_notvalid), ShadowToast.getTextOfLatestToast());
		// Five characters are too short, while secret1 with seven passes.
		submitRegister(form, "Bob", "bob@example.com", "12345");
		assertEquals(form.getString(R.string.profile_pass_tooshort), ShadowToast.getTextOfLatestToast());
		// None of the three local checks reaches the server: no dialog has been shown yet.
		assertNull(ShadowAlertDialog.getLatestDialog());
		submitRegister(form, AppDriver.unique("Bob"), email, "secret1");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(form.getString(R.string.profile_registration_failed), shadowOf(dialog).getTitle().toString());
		// The message is compared as literal text, not through a resource as the title is.
		assertEquals("This e-mail address is already registered", shadowOf(dialog).getMessage().toString());
		// The form stays open after the failure so the user can edit and send again.
		assertFalse(form.isFinishing());
	}

	@Test
	public void loginFormChecksAndWrongPassword() {
		String email = AppDriver.unique("wrong") + "@example.com";
		server.createAccount(AppDriver.unique("Wrong"), email, "right1");
		Activity form = AppDriver.openFrom(AppDriver.toLogin(), R.id.buttonCustomLogin);
		fill(form, R.id.emailEditText, "a@b.c");
		fill(form, R.id.passwordEditText, "right1");
		form.findViewById(R.id.Button_OK).performClick();
		assertEquals(form.getString(R.string.profile_email_notvalid), ShadowToast.getTextOfLatestToast());
		fill(form, R.id.emailEditText, email);
		// Four characters fail, while right1 and wrong1, six each, pass the local check.
		fill(form, R.id.passwordEditText, "1234");
		form.findViewById(R.id.Button_OK).performClick();
		assertEquals(form.getString(R.string.profile_pass_tooshort), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestDialog());
		// A well-formed wrong password gets past the local checks and is answered with a failure
		// dialog.
		fill(form, R.id.passwordEditText, "wrong1");
		form.findViewById(R.id.Button_OK).performClick();
		AppDriver.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(form.getString(R.string.profile_login_failed), shadowOf(dialog).getTitle().toString());
		assertEquals("Wrong e-mail or password", shadowOf(dialog).getMessage().toString());
		assertNull(Account.load(form));
		// retry after mending the password signs in
		fill(form, R.id.passwordEditText, "right1");
		// The password is mended while the failure dialog is open; the dialog's positive button
		// retries with the form's current values, so this attempt signs in.
		AppDriver.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(Account.load(form));
	}

	@Test
	public void lostPasswordChecksAndUnknownEmail() {
		Activity form = AppDriver.openFrom(AppDriver.toLogin(), R.id.buttonCustomLogin);
		// a@b fails the e-mail check before any confirmation dialog is shown.
		fill(form, R.id.emailEditText, "a@b");
		form.findViewById(R.id.buttonLostPassword).performClick();
		assertEquals(form.getString(R.string.profile_email_notvalid), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestDialog());
		String email = AppDriver.unique("nobody") + "@example.com";
		fill(form, R.id.emailEditText, email);
		form.findViewById(R.id.buttonLostPassword).performClick();
		AppDriver.clickDialog(AlertDialog.BUTTON_POSITIVE);
		AppDriver.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// An address that was never registered gets a message naming it.
		assertEquals("No account uses the e-mail address " + email, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void noNetworkStopsEveryLoginButton() {
		Activity login = AppDriver.toLogin();
		// The network goes off only after the login screen is open, so every button below takes
		// the offline branch.
		AppDriver.network(false);
		int[] buttons = { R.id.buttonFacebook, R.id.buttonTwitter, R.id.buttonQuick, R.id.buttonCustomLogin, R.id.infoGoogle };
		for (int button : buttons) {
			login.findViewById(button).performClick();
			AppDriver.settle();
			assertEquals(login.getString(R.string.message_no_network), ShadowToast.getTextOfLatestToast());
			// No button may start an activity, and no account may be stored at the end.
			assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
		}
		assertNull(Account.load(login));
	}

	@Test
	public void webLoginErrorCallbacks() throws Exception {
		Activity login = AppDriver.toLogin();
		Activity web = AppDriver.openFrom(login, R.id.buttonTwitter);
		// A URL that is not the app's callback returns false and leaves the web screen open.
		assertFalse(AppDriver.callback(web, "https://api.twitter.com/oauth/authorize"));
		assertFalse(web.isFinishing());
		// An error status finishes the screen and shows the decoded message: Denied%20by%20you
		// becomes Denied by you.
		assertTrue(AppDriver.callback(web, "torneza://auth?status=error&message=Denied%20by%20you"));
		assertEquals("Denied by you", ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		web = AppDriver.openFrom(login, R.id.buttonGoogle);
		// An unknown status falls to the generic network error.
		assertTrue(AppDriver.callback(web, "torneza://auth?status=odd"));
		assertEquals(login.getString(R.string.message_network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		web = AppDriver.openFrom(login, R.id.buttonGoogle);
		// Status ok with an id and secret that do not sign in ends in the same network error, and
		// no account is stored.
		assertTrue(AppDriver.callback(web, "torneza://auth?status=ok&id=0&secret=nope"));
		AppDriver.settle();
		assertEquals(login.getString(R.string.message_network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		assertNull(Account.load(login));
	}

	@Test
	public void quickAccountKeepsItsIdThroughTwitterLogin() throws Exception {
		Activity login = AppDriver.toLogin();
		login.findViewById(R.id.buttonQuick).performClick();
		AppDriver.settle();
		Activity home = AppDriver.next();
		String guest = Account.load(home).getId();
		shadowOf(home).clickMenuItem(R.id.mi_login);
		Activity again = AppDriver.next();
		assertEquals("LoginActivity", AppDriver.name(again));
		// Counts successful quick-login requests in the server log, so the check after the second
		// press shows that it sends none.
		int quickLogins = count(server.requests(), "POST /3/auth/quick/login.json 200");
		assertTrue(quickLogins > 0);
		again.findViewById(R.id.buttonQuick).performClick();
		AppDriver.settle();
		// The second login screen closes itself once home opens again, with the same guest id.
		assertTrue(again.isFinishing());
		home = AppDriver.next();
		assertEquals("HomeActivity", AppDriver.name(home));
		assertEquals(quickLogins, count(server.requests(), "POST /3/auth/quick/login.json 200"));
		assertEquals(guest, Account.load(home).getId());
		shadowOf(home).clickMenuItem(R.id.mi_login);
		again = AppDriver.next();
		server.signInTwitter(AppDriver.unique("tw"));
		// A Twitter login from the guest session keeps the guest id, raises the type to 200 and
		// attaches Twitter on the server.
		assertEquals(guest, AppDriver.webLogin(again, R.id.buttonTwitter));
		assertEquals(200, server.account(guest).get("type"));
		assertNotNull(server.account(guest).get("twitter"));
	}

	@Test
	public void tutorialDpadIsClampedAndLeadsHomeWhenSignedIn() {
		Activity tutorial = AppDriver.relaunch();
		ViewPager pager = (ViewPager) AppDriver.view(tutorial, "viewpager");
		// Left on page 0 stays on page 0.
		tutorial.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0, pager.getCurrentItem());
		// Five presses right from page 0 would reach 5, but the pager stops at 3, its last page.
		for (int i = 0; i < 5; i++) {
			tutorial.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		assertEquals(3, pager.getCurrentItem());
		Activity home = AppDriver.register(AppDriver.unique("Tut"), AppDriver.unique("tut") + "@example.com", "secret1");
		// From the home menu the tutorial opens again; with an account stored, its start button
		// leads home instead of to login.
		shadowOf(home).clickMenuItem(R.id.mi_tutorial);
		tutorial = AppDriver.next();
		assertEquals("TutorialActivity", AppDriver.name(tutorial));
		AppDriver.view(tutorial, "buttonStart").performClick();
		assertEquals("HomeActivity", AppDriver.name(AppDriver.next()));
	}

	// ---- helpers ----

	private static int rows(Context context, Uri uri, String kind) {
		// A null kind passes no selection, so every row counts; otherwise rows are filtered by
		// kind=? bound to the given kind.
		Cursor cursor = context.getContentResolver().query(uri, null, kind == null ? null : "kind=?",
				kind == null ? null : new String[] { kind }, null);
		// The count is taken before the cursor is closed.
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	private static int count(List<String> items, String item) {
		int n = 0;
		for (String i : items) {
			// Only whole strings equal to the item count.
			n += i.equals(item) ? 1 : 0;
		}
		return n;
	}

	/** Opens the app again (signed in: home) and logs out from the home menu; returns the login screen. */
	private static Activity logoutFromHome() {
		// Clearing started activities first keeps AppDriver.next() at the end from returning an
		// activity started earlier.
		shadowOf(AppDriver.app()).clearNextStartedActivities();
		Activity home = AppDriver.relaunch();
		assertEquals("HomeActivity", AppDriver.name(home));
		shadowOf(home).clickMenuItem(R.id.mi_logout);
		AppDriver.clickDialog(AlertDialog.BUTTON_POSITIVE);
		return AppDriver.next();
	}

	/**
	 * Replaces the field's whole text.
	 */
	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * All three fields are filled on every call, so no value carries over from a previous submit;
	 * settle follows the click so callers can check toasts and dialogs at once.
	 */
	private static void submitRegister(Activity form, String name, String email, String password) {
		fill(form, R.id.nameEditText, name);
		fill(form, R.id.emailEditText, email);
		fill(form, R.id.passwordEditText, password);
		form.findViewById(R.id.Button_OK).performClick();
		AppDriver.settle();
	}
}
