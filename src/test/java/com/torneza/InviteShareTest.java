/*
 * Robolectric tests go from the home screen to the invite and share screens through AppDriver,
 * acting as the user. They check what the StubServer recorded (mails, tweets, Facebook posts,
 * recommendations) or which activity the app asked to start. The nested Contacts provider serves
 * the device's address book from a static list that setUp clears, so each test builds its own. A
 * per-test nanoTime value n goes into names, addresses and packages, which keeps records from
 * different tests apart, and last() reads the newest record of a server list.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.torneza.model.Account;
import com.torneza.utils.AppState;

import stubs.StubServer;

/** Inviting friends (e-mail, SMS, Facebook, Twitter) and sharing an app, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class InviteShareTest {
	private StubServer server;
	/**
	 * Set from System.nanoTime() before each test and mixed into every name, address and package
	 * the test creates.
	 */
	private long n;

	@Before
	public void setUp() {
		server = AppDriver.server();
		// rows is static and outlives a test, so it is emptied before each one.
		Contacts.rows.clear();
		n = System.nanoTime();
	}

	@Test
	public void inviteByEmail() {
		// Three contacts; the third has no address, so the e-mail screen lists only two.
		contacts("1", "Zoe Zed", "zoe" + n + "@example.com", "2", "Al Alpha", "al" + n + "@example.com", "3", "No Mail", null);
		Activity invite = toInvite(register("Ivy"));
		Activity mail = open(invite, 2);
		ListView list = list(mail);
		assertEquals(2, list.getCount());
		// Index 1 holds the contact given first, so the list's order is not the provider's order.
		View zoe = list.getChildAt(1);
		assertEquals("zoe" + n + "@example.com", text(zoe, R.id.email));
		zoe.findViewById(R.id.buttonInvitePerMail).performClick();
		// Before settling, the row already hides its button and shows the posting text.
		assertEquals(View.GONE, zoe.findViewById(R.id.buttonInvitePerMail).getVisibility());
		assertEquals(mail.getString(R.string.invite_friends_per_email_button_post_idle), text(zoe, R.id.textviewInvitationStatus));
		AppDriver.settle();
		// The row is fetched again after settling because the list may have rebound its views.
		assertEquals(mail.getString(R.string.invited), text(list.getChildAt(1), R.id.textviewInvitationStatus));
		Map<String, Object> sent = last(server.mails());
		assertEquals("zoe" + n + "@example.com", sent.get("to"));
		assertTrue(((String) sent.get("text")).contains(Account.load(mail).getInviteUrl()));
		// or one mail through the device's mail app
		mail.findViewById(R.id.buttonInvitePerMail).performClick();
		// The screen-wide button starts a chooser; its EXTRA_INTENT holds the actual send intent.
		Intent send = (Intent) started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// register() names the user "Ivy" plus the last five digits of n, and that name appears in
		// the text.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Ivy" + n % 100000));
	}

	@Test
	public void inviteRules() {
		Activity invite = toInvite(register("Eve"));
		// no address book to read: the screen says so and closes
		Activity mail = open(invite, 2);
		assertEquals(mail.getString(R.string.invite_friends_per_email_error_loading_contacts), ShadowToast.getTextOfLatestToast());
		assertTrue(mail.isFinishing());
		// an address book without e-mail addresses
		contacts("1", "No Mail", null);
		mail = open(invite, 2);
		assertEquals(mail.getString(R.string.invite_friends_per_email_no_contacts), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(mail).getCount());
		// an address the server refuses: the row offers its button again
		contacts("2", "Bad Mail", "bad" + n);
		mail = open(invite, 2);
		list(mail).getChildAt(0).findViewById(R.id.buttonInvitePerMail).performClick();
		AppDriver.settle();
		View row = list(mail).getChildAt(0);
		// After the refusal the row offers its button again and hides the status.
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttonInvitePerMail).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.textviewInvitationStatus).getVisibility());
		// a tweet from an account without Twitter: connect it first
		int before = server.tweets().size();
		Activity tweet = open(invite, 1);
		// An account without Twitter sees the connect hint as soon as the tweet screen opens.
		assertTrue(AppDriver.texts(tweet).contains(tweet.getString(R.string.profile_connect_twitter_hint)));
		AppDriver.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// Dismissing the hint and pressing OK shows it again; only the positive button leads to
		// profile editing, and no tweet is sent.
		tweet.findViewById(R.id.Button_OK).performClick();
		AppDriver.settle();
		assertTrue(AppDriver.texts(tweet).contains(tweet.getString(R.string.profile_connect_twitter_hint)));
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("EditAccountActivity", startedName());
		assertEquals(before, server.tweets().size());
	}

	@Test
	public void inviteBySms() throws Exception {
		Activity invite = toInvite(register("Sid"));
		Account account = Account.load(invite);
		String shortUrl = AppState.getShortUrl(invite);
		HttpURLConnection conn = (HttpURLConnection) new URL(shortUrl).openConnection();
		// Redirects are off so the stub shortener's 301 and its Location header can be read
		// directly.
		conn.setInstanceFollowRedirects(false);
		assertEquals(301, conn.getResponseCode());
		assertEquals(account.getInviteUrl(), conn.getHeaderField("Location"));
		choice(invite, 3).performClick();
		Intent sms = started();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms", sms.getData().getScheme());
		// the short link the shortener made stands in for the long invite link
		String body = sms.getStringExtra("sms_body");
		// The message uses the short link and never the long invite link.
		assertTrue(body, body.contains(shortUrl) && !body.contains(account.getInviteUrl()));
		// after signing out, the next account on this device invites with a short link of its own
		Account.logout(AppDriver.app());
		invite = toInvite(register("Ted"));
		choice(invite, 3).performClick();
		body = started().getStringExtra("sms_body");
		// The new account's text has a new short link, so a link is not reused across sign-outs.
		assertTrue(body, !body.contains(shortUrl) && body.contains(AppState.getShortUrl(invite)));
	}

	@Test
	public void inviteFromFacebook() {
		String onService = server.newFacebookUser("Finn " + n);
		String notYet = server.newFacebookUser("Nora " + n);
		String me = server.newFacebookUser("Mae " + n);
		server.makeFacebookFriends(me, onService);
		server.makeFacebookFriends(me, notYet);
		// This friend signs in once and so becomes an account; the other stays outside the
		// service.
		server.signInFacebook(onService);
		AppDriver.facebookLogin(AppDriver.toLogin());
		Account.logout(AppDriver.app());
		server.signInFacebook(me);
		AppDriver.facebookLogin(AppDriver.toLogin());
		Activity invite = toInvite(AppDriver.relaunch());
		Activity fb = open(invite, 0);
		ListView list = list(fb);
		// Only the Facebook friend not yet on the service is listed for an invitation.
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Nora " + n, text(row, R.id.username));
		row.findViewById(R.id.buttonInviteFBPost).performClick();
		assertEquals(fb.getString(R.string.invite_from_fb_button_post_idle), text(row, R.id.textviewInvitationStatus));
		AppDriver.settle();
		assertEquals(fb.getString(R.string.invited), text(list.getChildAt(0), R.id.textviewInvitationStatus));
		Map<String, Object> post = last(server.facebookPosts());
		assertEquals(notYet, post.get("to"));
		assertEquals(me, post.get("from"));
		assertEquals(Account.load(fb).getShareLink(), post.get("link"));
		// an expired session leads back to the Facebook login
		server.expireFacebookTokens();
		// With expired tokens the Facebook screen finishes at once and sends the user to the
		// Facebook login.
		assertTrue(open(invite, 0).isFinishing());
		assertEquals("FacebookLoginActivity", startedName());
	}

	@Test
	public void inviteByTweet() throws Exception {
		String screenName = "tw" + n;
		server.signInTwitter(screenName);
		AppDriver.webLogin(AppDriver.toLogin(), R.id.buttonTwitter);
		Activity invite = toInvite(AppDriver.relaunch());
		Activity tweet = open(invite, 1);
		EditText message = (EditText) tweet.findViewById(R.id.tweetMessage);
		// The message box is filled with the account's tweet text before the user edits it.
		assertEquals(Account.load(tweet).getTweetText(), message.getText().toString());
		message.setText("Come along " + n);
		tweet.findViewById(R.id.Button_OK).performClick();
		AppDriver.settle();
		Map<String, Object> sent = last(server.tweets());
		assertEquals("Come along " + n, sent.get("text"));
		assertEquals(screenName, sent.get("screen_name"));
		assertEquals(tweet.getString(R.string.tweet_success), ShadowToast.getTextOfLatestToast());
		assertTrue(tweet.isFinishing());
		// a refused post shows the unauthorized dialog, which offers to connect Twitter again
		server.revokeTwitterTokens();
		tweet = open(invite, 1);
		tweet.findViewById(R.id.Button_OK).performClick();
		AppDriver.settle();
		// The newest tweet is still the earlier one, so the refused post recorded nothing.
		assertEquals(sent, last(server.tweets()));
		assertTrue(AppDriver.texts(tweet).contains(tweet.getString(R.string.tweet_unauthorized)));
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("EditAccountActivity", startedName());
	}

	@Test
	public void shareApp() throws Exception {
		String pkg = newApp("Sharable " + n);
		// a friend on the service who signed in with Twitter on his own device
		String bobName = "bt" + n;
		server.signInTwitter(bobName);
		// webLogin returns the new account's id, used below to make this user a friend on the
		// service.
		String bob = AppDriver.webLogin(AppDriver.toLogin(), R.id.buttonTwitter);
		Account.logout(AppDriver.app());
		String me = server.newFacebookUser("Mae " + n);
		String fbFriend = server.newFacebookUser("Nora " + n);
		server.makeFacebookFriends(me, fbFriend);
		server.signInTwitter("tw" + n);
		String id = AppDriver.webLogin(AppDriver.toLogin(), R.id.buttonTwitter);
		server.makeFriends(id, bob);
		Activity home = AppDriver.relaunch();
		// connect Facebook from the profile screen
		shadowOf(home).clickMenuItem(R.id.mi_editprofile);
		Activity edit = AppDriver.next();
		server.signInFacebook(me);
		AppDriver.facebookLogin(edit);
		Activity share = openShare(home, "Sharable " + n);
		ListView list = list(share);
		// Positions 0 and 1 pick the user's own Facebook wall and Twitter, whose posts are the
		// second-to-last records checked below.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		// Bob is chosen both as a friend on the service, which gives the recommendation, and on
		// Twitter, which gives the mention tweet.
		shadowOf(list).performItemClick(row(list, bobName, 0));
		shadowOf(list).performItemClick(row(list, bobName, 2));
		shadowOf(list).performItemClick(row(list, "Nora " + n, 1));
		((EditText) share.findViewById(R.id.editSharetext)).setText("Try it " + n);
		shareButton(share).performClick();
		AppDriver.settle();
		assertEquals(share.getString(R.string.share_sharing_completed), ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> posts = server.facebookPosts();
		// The wall post comes second to last and the post to the Facebook friend last, so order
		// matters.
		Map<String, Object> wall = posts.get(posts.size() - 2);
		assertEquals(me, wall.get("to"));
		assertEquals("Try it " + n, wall.get("message"));
		assertEquals(fbFriend, last(posts).get("to"));
		List<Map<String, Object>> tweets = server.tweets();
		String tweet = (String) tweets.get(tweets.size() - 2).get("text");
		// The plain tweet is the share text followed by a shortened link.
		assertTrue(tweet, tweet.startsWith("Try it " + n + " http://goo.gl/"));
		// The mention tweet is "@", Bob's screen name and a space, followed by the same tweet
		// text.
		assertEquals("@" + bobName + " " + tweet, last(tweets).get("text"));
		Map<String, Object> rec = last(server.recommendations());
		assertEquals(pkg, rec.get("package_name"));
		// The recommendation goes to Bob alone.
		assertEquals(java.util.Collections.singletonList(bob), rec.get("to"));
	}

	@Test
	public void shareRules() throws Exception {
		newApp("Rules " + n);
		// an account with neither Facebook nor Twitter is sent to the Facebook login
		Activity home = register("Reg");
		Activity share = openShare(home, "Rules " + n);
		// An e-mail account with no social login cannot share; the screen finishes and opens the
		// Facebook login.
		assertTrue(share.isFinishing());
		assertEquals("FacebookLoginActivity", startedName());
		Account.logout(home);
		// with Twitter only: nothing chosen, then Facebook chosen without a Facebook account
		server.signInTwitter("tr" + n);
		AppDriver.webLogin(AppDriver.toLogin(), R.id.buttonTwitter);
		share = openShare(AppDriver.relaunch(), "Rules " + n);
		shareButton(share).performClick();
		// With nothing chosen, the share button only shows a toast.
		assertEquals(share.getString(R.string.share_at_least_with_one), ShadowToast.getTextOfLatestToast());
		shadowOf(list(share)).performItemClick(0);
		shareButton(share).performClick();
		// Choosing Facebook without a Facebook account shows the connect hint, and the screen
		// stays open.
		assertTrue(AppDriver.texts(share).contains(share.getString(R.string.profile_connect_facebook_hint)));
		assertTrue(!share.isFinishing());
	}

	// ---- helpers ----

	/** Home, my friends, the invite button: the invite screen. */
	private static Activity toInvite(Activity home) {
		Activity friends = AppDriver.myFriends(home);
		AppDriver.view(friends, "buttonInviteFriends").performClick();
		return AppDriver.next();
	}

	/** The invite screen's buttons in their order: Facebook, Twitter, e-mail, SMS, cancel. */
	private static View choice(Activity invite, int index) {
		// Indices follow the layout's child order, so a reordered layout changes what each index
		// opens.
		return ((ViewGroup) AppDriver.view(invite, "layoutInviteFriends")).getChildAt(index);
	}

	private static Activity open(Activity invite, int choice) {
		choice(invite, choice).performClick();
		// Clicks a choice and returns the activity it started.
		return AppDriver.next();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The device's address book holds these contacts: id, name, e-mail (or null), ... */
	private static void contacts(String... fields) {
		// Registers the provider on every call. Fields come in triples; ("1", "Al", null) adds
		// {"1", "Al", null}, and a count that is not a multiple of three fails on the index.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		for (int i = 0; i < fields.length; i += 3) {
			Contacts.rows.add(new String[] { fields[i], fields[i + 1], fields[i + 2] });
		}
	}

	/** A catalogue app (what a market tells the backend); returns its package. */
	private String newApp(String title) {
		// The package depends only on n, so a second call in one test would reuse it with a new
		// title.
		server.setAppInfo("com.example.share" + n, AppDriver.info("title", title));
		return "com.example.share" + n;
	}

	private static Map<String, Object> last(List<Map<String, Object>> l) {
		// Newest record; an empty list makes get(-1) fail.
		return l.get(l.size() - 1);
	}

	private Activity register(String who) {
		// The display name is who plus the last five digits of n, e.g. n = 123456789 gives
		// "Reg56789".
		return AppDriver.register(who + n % 100000, who + n + "@example.com", "secret1");
	}

	/** The intent of the activity the app asked to start last (not started). */
	private static Intent started() {
		// Consumes the queued intent, so two calls return different intents.
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private static String startedName() {
		// The greedy regex strips up to the last dot; an intent without a component, or no intent
		// at all, throws.
		return started().getComponent().getClassName().replaceAll(".*\\.", "");
	}

	/** Searches for the app as the search box does, opens the first result and taps its share button. */
	private static Activity openShare(Activity from, String title) {
		// The search intent is limited to the app's package so the app's own search results screen
		// handles it.
		Activity results = AppDriver.start(new Intent(Intent.ACTION_SEARCH).setPackage(from.getPackageName())
				.putExtra(SearchManager.QUERY, title));
		ListView list = (ListView) results.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity app = AppDriver.nextSlow();
		View bookmark = AppDriver.view(app, "buttonBookmark");
		ViewGroup bar = (ViewGroup) bookmark.getParent();
		// The share button is the sibling right after the bookmark button in the same bar.
		bar.getChildAt(bar.indexOfChild(bookmark) + 1).performClick();
		return AppDriver.next();
	}

	/** The row of a person to share with, by name and kind (0 service, 1 Facebook, 2 Twitter). */
	private static int row(ListView list, String username, int from) {
		// Starts at 2 because positions 0 and 1 are not people; a missing person fails the test
		// with an AssertionError.
		for (int i = 2; i < list.getCount(); i++) {
			com.torneza.model.ContactEntry item = (com.torneza.model.ContactEntry) list.getItemAtPosition(i);
			if (item != null && username.equals(item.username) && item.from == from) {
				return i;
			}
		}
		throw new AssertionError("no row for " + username);
	}

	/** The share screen's button, last in its layout. */
	private static View shareButton(Activity share) {
		// The first child of the content frame is the screen's layout, and its last child is the
		// button.
		ViewGroup layout = (ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	/** The device's address book as the test sets it up: {contact id, name, e-mail or null}. */
	public static class Contacts extends ContentProvider {
		static final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The e-mail data path returns address and contact id for rows that have an address;
			// every other URI returns id and name for all rows. Projection, selection and order
			// are ignored.
			boolean emails = uri.getPath().startsWith("/data/emails");
			MatrixCursor c = new MatrixCursor(emails ? new String[] { ContactsContract.CommonDataKinds.Email.DATA,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID } : new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME });
			for (String[] r : rows) {
				if (!emails) {
					c.addRow(new Object[] { r[0], r[1] });
				} else if (r[2] != null) {
					c.addRow(new Object[] { r[2], r[0] });
				}
			}
			return c;
		}

		/**
		 * The remaining operations are not used by these tests and return null or 0.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public android.net.Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
