/*
 * Walks a user through the friends screens: another user's profile and the friend request cycle,
 * the friends and requests lists, the become-public hint, the friends sync, finding people, adding
 * Facebook friends, another user's apps, bookmarks and friends, and private messages. Other users
 * and their data are made directly on the stub server, while the device user acts through the
 * activities AppDriver starts, and each test checks both what the screens show and what the server
 * recorded. The private helpers find views by walking the window's view tree, so lists are
 * addressed by their place in tree order and rows by the text they show. Every tap or row click is
 * followed by AppDriver.settle before the next check, and names come from AppDriver.unique so that
 * tests sharing the server don't see each other's users.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.torneza.model.Account;
import com.torneza.model.db.FriendsContract;

import stubs.StubServer;

/** Friends, friend requests, profiles of other users, finding people and private messages (issues 9 and 15). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * Set before every test; other users, friendships and counts are made and read through it.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		// Fetched fresh for each test from AppDriver, the same server the app's requests reach.
		server = AppDriver.server();
	}

	// ---- issue 9: the profile of another user ----

	@Test
	public void profileRequestIsConfirmedByTheOtherAccountThenRemoved() {
		// Bob registers on this device, sets a bio and public privacy, has his apps recorded on
		// the server and logs out, so that Ann can then register on the same device.
		String bobName = AppDriver.unique("Bob"), bobEmail = bobName + "@example.com";
		Activity bobHome = AppDriver.register(bobName, bobEmail, "secret2");
		String bobId = server.findAccount(bobEmail);
		editProfile(bobHome, "Plays chess daily", R.id.radioPublic);
		server.reportApps(bobId, "com.example.chess", "com.example.notes");
		logout(bobHome);
		String annName = AppDriver.unique("Ann"), annEmail = annName + "@example.com";
		Activity annHome = AppDriver.register(annName, annEmail, "secret1");
		String annId = server.findAccount(annEmail);

		// The search goes through the results screen and opens the profile of the first row that
		// shows Bob's name.
		Activity profile = searchUser(annHome, bobName);
		assertEquals(bobName, text(profile, R.id.textUsername));
		assertEquals("Plays chess daily", text(profile, R.id.textBio));
		// his own device reported its apps too
		assertEquals(server.installedApps(bobId).size(), ((ViewGroup) profile.findViewById(R.id.layoutApps)).getChildCount());
		assertTrue(server.installedApps(bobId).contains("com.example.chess"));
		// A user who is not yet a friend is offered the add action; once it is tapped, the sent
		// note is shown instead.
		assertEquals(profile.getString(R.string.user_action_add), text(profile, R.id.buttonSocial));
		tap(profile, R.id.buttonSocial);
		assertEquals(profile.getString(R.string.user_action_request_sent), text(profile, R.id.textSocial));

		// Bob's device: the request comes as a notification that opens Ann's profile, where he confirms it
		Activity bobHome2 = login(logout(annHome), bobEmail, "secret2");
		// The tick comes before reading the notifications drawer, whose first row is expected to
		// be Ann's request.
		AppDriver.tick();
		click((ListView) bobHome2.findViewById(R.id.drawerNotifications).findViewById(android.R.id.list), 0);
		Activity annProfile = AppDriver.next();
		assertEquals(annName, text(annProfile, R.id.textUsername));
		assertEquals(annProfile.getString(R.string.user_action_confirm), text(annProfile, R.id.buttonSocial));
		tap(annProfile, R.id.buttonSocial);
		assertEquals(annProfile.getString(R.string.user_action_remove), text(annProfile, R.id.buttonSocial));
		// The server's count confirms that the friendship now exists on Ann's side.
		assertEquals(1, server.account(annId).get("number_friends"));

		// from Bob's friends list Ann's profile says they are friends; removing ends it
		ListView friends = lists(AppDriver.myFriends(bobHome2)).get(0);
		// The first list on the friends screen holds the friends; Ann's row is found by her name.
		click(friends, row(friends, annName));
		Activity again = AppDriver.next();
		// The ribbon is shown on the profile of someone who is already a friend.
		assertEquals(View.VISIBLE, again.findViewById(R.id.ribbon).getVisibility());
		assertEquals(again.getString(R.string.user_action_remove), text(again, R.id.buttonSocial));
		tap(again, R.id.buttonSocial);
		// Removal asks for confirmation first; once confirmed, a toast names the user, the profile
		// closes and both counts drop to 0.
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(again.getString(R.string.user_removed_format, annName), toast());
		assertTrue(again.isFinishing());
		assertEquals(0, server.account(annId).get("number_friends"));
		assertEquals(0, server.account(bobId).get("number_friends"));
	}

	@Test
	public void profileStatesAndErrors() {
		Activity home = register();
		// The id of the account just registered on this device, used to open one's own profile.
		String me = Account.load(home).getId();
		// one's own profile: edit instead of add, no message button
		Activity self = openProfile(me);
		assertEquals(self.getString(R.string.pref_edit_profile_title), text(self, R.id.buttonSocial));
		assertEquals(View.GONE, self.findViewById(R.id.buttonMessage).getVisibility());
		// an avatar accepts at once
		String ava = server.createAvatar(AppDriver.unique("Ava"), "Knows every puzzle game");
		Activity avatar = openProfile(ava);
		// Tapping add on an avatar shows the added toast and switches the button to remove with no
		// confirming step, and the server counts the friendship.
		tap(avatar, R.id.buttonSocial);
		assertEquals(avatar.getString(R.string.user_added), toast());
		assertEquals(avatar.getString(R.string.user_action_remove), text(avatar, R.id.buttonSocial));
		assertEquals(1, server.account(ava).get("number_friends"));
		// a request already sent shows the note instead of the button
		String carl = account(AppDriver.unique("Carl"));
		// The request goes from this account to Carl, so his profile shows it as already sent.
		server.requestFriend(me, carl);
		Activity pending = openProfile(carl);
		assertEquals(pending.getString(R.string.user_action_request_sent), text(pending, R.id.textSocial));
		assertEquals(View.GONE, pending.findViewById(R.id.buttonSocial).getVisibility());
		// an unknown user: the server's message shows
		Activity unknown = openProfile("999999999");
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.layoutError).getVisibility());
		// The error layout holds the server's message as its text.
		assertEquals("No such user", text(unknown, R.id.layoutError));
		// a private account may not send requests
		editProfile(home, "", R.id.radioPrivate);
		String dora = account(AppDriver.unique("Dora"));
		Activity locked = openProfile(dora);
		// The tap shows the locked-feature text in a dialog, and the server's empty notification
		// list for Dora shows that no request went out.
		tap(locked, R.id.buttonSocial);
		assertTrue(AppDriver.texts(locked).contains(locked.getString(R.string.profile_dialog_feature_locked_text)));
		assertEquals(0, server.notifications(dora).size());
	}

	// ---- issue 15: my friends ----

	@Test
	public void myFriendsConfirmIgnoreAndRemove() {
		Activity home = register();
		String me = Account.load(home).getId();
		String carlName = AppDriver.unique("Carl"), doraName = AppDriver.unique("Dora");
		String carl = account(carlName);
		String dora = account(doraName);
		// Two incoming requests, from Carl and from Dora, with no friends yet, so the title uses
		// the count format with 0.
		server.requestFriend(carl, me);
		server.requestFriend(dora, me);
		Activity friends = AppDriver.myFriends(home);
		assertEquals(friends.getString(R.string.my_friends_count2, 0), text(friends, R.id.textTitle));
		assertEquals(View.GONE, friends.findViewById(R.id.layoutHintBecomePublic).getVisibility());
		// The second list in tree order holds the pending requests; the first holds the friends.
		ListView requests = lists(friends).get(1);
		assertEquals(2, rows(requests));

		// Menu item 0 confirms and item 1 ignores; both rows leave the requests list, but only
		// Carl moves into the friends list.
		action(requests, row(requests, carlName), 0);
		assertEquals(friends.getString(R.string.user_added), toast());
		action(requests, row(requests, doraName), 1);
		assertEquals(friends.getString(R.string.user_ignored), toast());
		assertEquals(0, rows(requests));
		ListView list = lists(friends).get(0);
		assertEquals(1, rows(list));
		assertTrue(texts(list.getAdapter().getView(row(list, carlName), null, list)).contains(carlName));
		// With exactly one friend the title switches to the one-friend string, which takes no
		// count argument.
		assertEquals(friends.getString(R.string.my_friends_count1), text(friends, R.id.textTitle));
		assertEquals(1, server.account(carl).get("number_friends"));
		// Ignoring leaves Dora with no friends on the server.
		assertEquals(0, server.account(dora).get("number_friends"));

		// remove Carl from the action menu, after the confirmation
		action(list, row(list, carlName), 5);
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(friends.getString(R.string.user_removed), toast());
		assertEquals(0, rows(list));
		// With the only friend gone the title goes back to the count format with 0.
		assertEquals(friends.getString(R.string.my_friends_count2, 0), text(friends, R.id.textTitle));
		assertEquals(0, server.account(carl).get("number_friends"));
	}

	@Test
	public void becomePublicHintForAPrivateAccount() {
		Activity home = register();
		// A friends-only account sees the hint on two separate instances of the screen.
		editProfile(home, "", R.id.radioFriends);
		Activity first = AppDriver.myFriends(home), second = AppDriver.myFriends(home);
		assertEquals(View.VISIBLE, first.findViewById(R.id.layoutHintBecomePublic).getVisibility());
		// The become-public button hides the hint and opens the account editor.
		first.findViewById(R.id.buttonBecomePublic).performClick();
		assertEquals(View.GONE, first.findViewById(R.id.layoutHintBecomePublic).getVisibility());
		assertEquals("EditAccountActivity", AppDriver.next().getClass().getSimpleName());
		// Dismissing on the second instance hides it there, and a screen opened afterwards starts
		// without it, although the account is still friends-only.
		second.findViewById(R.id.buttonBecomePublicDismiss).performClick();
		assertEquals(View.GONE, second.findViewById(R.id.layoutHintBecomePublic).getVisibility());
		assertEquals(View.GONE, AppDriver.myFriends(home).findViewById(R.id.layoutHintBecomePublic).getVisibility());
	}

	@Test
	public void friendsSyncStoresFriendsAndRefreshesTheList() {
		Activity home = register();
		String me = Account.load(home).getId();
		Activity friends = AppDriver.myFriends(home);
		ListView list = lists(friends).get(0);
		assertEquals(0, rows(list));
		String bobName = AppDriver.unique("Bob");
		String bob = account(bobName);
		// The friendship is made on the server after the list is already open, so only a sync can
		// bring it to the device.
		server.makeFriends(me, bob);
		AppDriver.tick();
		// After the tick the provider holds exactly that friend, read here as "uid username".
		Cursor c = home.getContentResolver().query(FriendsContract.notifyUri, new String[] { "uid", "username" }, null, null, null);
		List<String> stored = new ArrayList<String>();
		while (c.moveToNext()) {
			stored.add(c.getString(0) + " " + c.getString(1));
		}
		c.close();
		assertEquals(java.util.Collections.singletonList(bob + " " + bobName), stored);
		// The list already open shows the new row and the title uses the one-friend string,
		// without reopening the screen.
		assertEquals(1, rows(list));
		assertEquals(friends.getString(R.string.my_friends_count1), text(friends, R.id.textTitle));
	}

	@Test
	public void findPeopleSuggestedAndAvatars() {
		Activity home = register();
		String me = Account.load(home).getId();
		String carl = account(AppDriver.unique("Carl"));
		String doraName = AppDriver.unique("Dora");
		String dora = account(doraName);
		// Carl is a friend and Dora is Carl's friend, so Dora is a friend of a friend.
		server.makeFriends(me, carl);
		server.makeFriends(carl, dora);
		String avaName = AppDriver.unique("Ava");
		server.createAvatar(avaName, "Knows every puzzle game");
		Activity find = AppDriver.openFrom(AppDriver.myFriends(home), R.id.buttonFindFriends);

		Activity suggested = AppDriver.openFrom(find, R.id.buttonSuggestedFriends);
		ListView list = lists(suggested).get(0);
		// friends of friends come first, under their separator, which takes no clicks
		assertFalse(list.getAdapter().isEnabled(0));
		assertTrue(list.getAdapter().isEnabled(1));
		assertEquals(doraName, texts(list.getAdapter().getView(1, null, list)).get(0));
		click(list, 1);
		assertEquals(doraName, text(AppDriver.next(), R.id.textUsername));

		Activity avatars = AppDriver.openFrom(find, R.id.buttonAvatars);
		ListView avatarList = lists(avatars).get(0);
		// The avatar's row is found by name and opens that avatar's profile.
		click(avatarList, row(avatarList, avaName));
		assertEquals(avaName, text(AppDriver.next(), R.id.textUsername));
	}

	@Test
	public void addFacebookFriendsWhoAreOnTheService() {
		// Three Facebook identities: Ann is a Facebook friend of both Carl and Dora.
		String annFb = server.newFacebookUser(AppDriver.unique("Ann")), carlFb = server.newFacebookUser(AppDriver.unique("Carl")),
				doraFb = server.newFacebookUser(AppDriver.unique("Dora"));
		server.makeFacebookFriends(annFb, carlFb);
		server.makeFacebookFriends(annFb, doraFb);
		// Carl and Dora get accounts first, each by a sign-in and logout; then Ann signs in, and
		// the next screen lists both of them.
		String carl = facebookAccount(carlFb), dora = facebookAccount(doraFb);
		server.signInFacebook(annFb);
		AppDriver.facebookLogin(AppDriver.toLogin());
		Activity add = AppDriver.next();
		assertEquals("AddFBFriendsActivity", add.getClass().getSimpleName());
		ListView list = lists(add).get(0);
		assertEquals(2, rows(list));
		// every friend is picked at first; a tap unpicks one
		click(list, row(list, (String) server.account(dora).get("username")));
		tap(add, R.id.buttonSend);
		assertEquals(add.getString(R.string.add_fb_friends_sending_successful), toast());
		assertTrue(add.isFinishing());
		assertEquals(1, server.notifications(carl).size());
		// The server has a notification only for the picked friend.
		assertEquals(0, server.notifications(dora).size());
	}

	@Test
	public void anotherUsersAppsGamesBookmarksAndFriends() throws Exception {
		// Unique package names, lowercased; notes is installed on this device before registering
		// so that the bookmarks header can hide it.
		String game = AppDriver.unique("com.example.game").toLowerCase(), notes = AppDriver.unique("com.example.notes").toLowerCase();
		AppDriver.install(notes, null, 0, 0);
		Activity home = register();
		String me = Account.load(home).getId();
		String bobName = AppDriver.unique("Bob"), carlName = AppDriver.unique("Carl");
		String bob = account(bobName);
		String carl = account(carlName);
		Map<String, Object> info = new HashMap<String, Object>();
		// Only the game gets app info on the server, a title made from its last six characters and
		// a puzzle category.
		info.put("title", "Game " + game.substring(game.length() - 6));
		info.put("category", "GAME_PUZZLE");
		server.setAppInfo(game, info);
		server.reportApps(bob, game, notes);
		server.bookmark(bob, game);
		server.bookmark(bob, notes);
		server.makeFriends(me, bob);
		// Bob is a friend of this account and of Carl, so Bob's friend list holds two people.
		server.makeFriends(bob, carl);
		Activity friends = AppDriver.myFriends(home);
		ListView list = lists(friends).get(0);
		int bobRow = row(list, bobName);

		// Menu item 4 of Bob's row opens his apps, which are split over two pages of one row each;
		// the second page shows the game's title.
		action(list, bobRow, 4);
		Activity apps = AppDriver.next();
		assertEquals(bobName, text(apps, R.id.textUsername));
		List<ListView> pages = lists(apps);
		assertNameAndFirstRowShown(apps, pages.get(0));
		assertEquals(1, rows(pages.get(0)));
		assertEquals(1, rows(pages.get(1)));
		assertTrue(allTexts(pages.get(1)).contains("Game " + game.substring(game.length() - 6)));

		// Menu item 2 opens Bob's bookmarks, both apps, with a header row above them.
		action(list, bobRow, 2);
		Activity bookmarks = AppDriver.next();
		ListView marks = lists(bookmarks).get(0);
		assertNameAndFirstRowShown(bookmarks, marks);
		assertEquals(2, rows(marks));
		// the header row hides the apps this device has installed
		marks.getAdapter().getView(0, null, marks).performClick();
		assertEquals(1, rows(marks));
		assertFalse(allTexts(marks).toString().contains("Notes"));

		// Menu item 1 opens Bob's friends: Carl and this account.
		action(list, bobRow, 1);
		Activity friendsOfBob = AppDriver.next();
		ListView theirFriends = lists(friendsOfBob).get(0);
		assertNameAndFirstRowShown(friendsOfBob, theirFriends);
		assertTrue(allTexts(theirFriends).contains(carlName));
		assertEquals(2, rows(theirFriends));
	}

	@Test
	public void privateMessageEmptyRefusedAndError() {
		Activity home = register();
		String me = Account.load(home).getId();
		String bobName = AppDriver.unique("Bob");
		String bob = account(bobName);
		server.makeFriends(me, bob);
		ListView list = lists(AppDriver.myFriends(home)).get(0);
		click(list, row(list, bobName));
		Activity message = AppDriver.openFrom(AppDriver.next(), R.id.buttonMessage);
		assertEquals(bobName, text(message, R.id.message_header));
		// The request count before sending marks where to look for this test's requests.
		int sent = server.requests().size();
		((EditText) message.findViewById(R.id.message)).setText("   ");
		// A message of only spaces is refused on the device: the screen stays open and no
		// send_message request follows the mark.
		tap(message, R.id.Button_OK);
		assertFalse(message.isFinishing());
		// refused on the device: nothing goes to the server
		assertFalse(server.requests().subList(sent, server.requests().size()).toString().contains("send_message"));
		((EditText) message.findViewById(R.id.message)).setText("See you at chess club");
		tap(message, R.id.Button_OK);
		assertEquals(message.getString(R.string.message_success), toast());
		assertTrue(message.isFinishing());
		// The server's last message record holds sender, receiver and text in that order.
		Map<String, Object> last = server.messages().get(server.messages().size() - 1);
		assertEquals(me + " " + bob + " See you at chess club", last.get("from") + " " + last.get("to") + " " + last.get("message"));
		// a user who is gone: the message is not sent and a retry is offered
		Activity gone = AppDriver.start(new Intent(home, com.torneza.activities.MessageActivity.class).putExtra("uid", "999999999"));
		((EditText) gone.findViewById(R.id.message)).setText("Hello?");
		tap(gone, R.id.Button_OK);
		assertTrue(AppDriver.texts(gone).contains(gone.getString(R.string.message_not_sent)));
		assertFalse(gone.isFinishing());
	}

	// ---- helpers: the screens a user goes through ----

	/** Another user's account, made on another device. */
	private String account(String name) {
		// Element 0 of what createAccount returns is used as the account id in later server calls.
		return server.createAccount(name, name + "@example.com", "x")[0];
	}

	private static Activity register() {
		return AppDriver.register(AppDriver.unique("Ann"));
	}

	private static void tap(Activity activity, int id) {
		// settle before returning, so the click's effects have landed when the caller checks them.
		activity.findViewById(id).performClick();
		AppDriver.settle();
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the string "null", which then fails the
		// comparison instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity activity, int id) {
		// Fails with ClassCastException if the view under the id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A profile link as a notification or another app opens it (torneza://user, through the manifest). */
	private static Activity openProfile(String userId) {
		// The view intent is sent without naming a class, so the activity is chosen by the uri
		// alone.
		return AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("torneza://user?uid=" + userId)));
	}

	/** My friends, find friends, search: the system's search sends the query to the searchable activity. */
	private static Activity searchUser(Activity home, String query) {
		Activity find = AppDriver.openFrom(AppDriver.myFriends(home), R.id.buttonFindFriends);
		// The search button is clicked, but the search itself is started by sending ACTION_SEARCH
		// with the query and the SEARCH_USER flag in the app data, limited to this package; the
		// users are the second list of the results screen.
		find.findViewById(R.id.buttonSearchFriend).performClick();
		Bundle appData = new Bundle();
		appData.putBoolean("com.torneza.activities.SEARCH_USER", true);
		Activity results = AppDriver.start(new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName())
				.putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData));
		ListView users = lists(results).get(1);
		click(users, row(users, query));
		return AppDriver.next();
	}

	private static void editProfile(Activity home, String bio, int privacy) {
		// The edit screen is opened from the home menu; the bio and the privacy radio button given
		// by id are set, then saved.
		shadowOf(home).clickMenuItem(R.id.mi_editprofile);
		Activity edit = AppDriver.next();
		((EditText) edit.findViewById(R.id.editTextBio)).setText(bio);
		((android.widget.RadioButton) edit.findViewById(privacy)).setChecked(true);
		tap(edit, R.id.buttonSave);
	}

	private static Activity logout(Activity home) {
		// Logout asks for confirmation; the activity it starts next, the login screen, is
		// returned.
		shadowOf(home).clickMenuItem(R.id.mi_logout);
		AppDriver.settle();
		AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
		return AppDriver.next();
	}

	private static Activity login(Activity login, String email, String password) {
		// Returns the activity the OK button starts.
		Activity form = AppDriver.openFrom(login, R.id.buttonCustomLogin);
		((EditText) form.findViewById(R.id.emailEditText)).setText(email);
		((EditText) form.findViewById(R.id.passwordEditText)).setText(password);
		return AppDriver.openFrom(form, R.id.Button_OK);
	}

	/** An account made by signing in with this Facebook identity on another device; returns its id. */
	private String facebookAccount(String fbId) {
		server.signInFacebook(fbId);
		AppDriver.facebookLogin(AppDriver.toLogin());
		String id = Account.load(AppDriver.app()).getId();
		Account.logout(AppDriver.app());
		// Clearing the started activities keeps this sign-in's screens out of later AppDriver.next
		// calls.
		shadowOf(AppDriver.app()).clearNextStartedActivities();
		return id;
	}

	/** The user's name and the first row of the list show whole on the screen. */
	private static void assertNameAndFirstRowShown(Activity activity, ListView list) {
		AppDriver.assertWhollyShown(activity.findViewById(R.id.textUsername));
		// The child after the header views is the first row, as laid out on screen rather than as
		// an adapter position.
		AppDriver.assertWhollyShown(list.getChildAt(list.getHeaderViewsCount()));
	}

	/** The views of a type under a view, in tree order. */
	private static <T extends View> List<T> views(View view, Class<T> type) {
		// Depth-first: the view itself comes before its children, which are visited in child
		// order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/** The lists of an activity's pages, in page order. */
	private static List<ListView> lists(Activity activity) {
		// Starting at the decor view covers the whole window, so lists of every page are found.
		return views(activity.getWindow().getDecorView(), ListView.class);
	}

	private static int rows(ListView list) {
		// Header and footer views are adapter items too, so they are subtracted to count data
		// rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : views(view, TextView.class)) {
			texts.add(text.getText().toString());
		}
		return texts;
	}

	private static List<String> allTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		// Only data rows, from the first position past the headers; each getView with no view to
		// reuse builds a fresh row.
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rows(list); i++) {
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	/** The position of the first row that shows the text. */
	private static int row(ListView list, String text) {
		// A row matches when the text appears anywhere in its joined texts; header rows are
		// searched too, the first match wins, and no match fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).toString().contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	private static void click(ListView list, int position) {
		// The click gets a freshly built view for the position and the id the list reports for it,
		// followed by settle.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		AppDriver.settle();
	}

	/** A row's action button, then an item of the menu it opens. */
	private static void action(ListView list, int position, int item) {
		// The row's action button opens a dialog menu, and the item is clicked by its index in
		// that menu.
		list.getAdapter().getView(position, null, list).findViewById(R.id.layoutActionButton).performClick();
		AppDriver.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppDriver.settle();
	}
}
