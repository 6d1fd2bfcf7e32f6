/*
 * Exercises the app's core pieces against the stub server: the content provider's three tables and
 * their id uris, how ApiPathRequest builds and signs urls and bodies, ApiResponse parsing and the
 * time-limited cache in HttpHelper, saving, merging and logging out an Account, the hits a tracked
 * activity passes to the tracker, and the OAuth header the account's consumer adds. Inputs and
 * checks go through the static helpers at the end: values builds rows, column drains a cursor,
 * query splits a url's parameters, pct percent-encodes for the OAuth base string, and served
 * counts the stub server's logged requests. Counts of served requests are always compared with a
 * count taken earlier in the same test.
 */
package com.torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torneza.activities.AddShortcutActivity;
import com.torneza.model.Account;
import com.torneza.model.db.FriendsContract;
import com.torneza.model.db.GenericsContract;
import com.torneza.model.db.NotificationsContract;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import oauth.signpost.OAuthConsumer;
import stubs.StubServer;

/** The rules the core classes carry: provider, requests and signing, responses, cache, account, tracker, OAuth. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * Set before every test; served and findAccount read it.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		// Fetched fresh for each test, so served reads the request log of the server the app talks
		// to.
		server = AppDriver.server();
	}

	@Test
	public void providerTablesAndIdUris() {
		// Observing with descendants set to true reports changes to any uri under the friends
		// table, item uris included.
		ContentResolver cr = AppDriver.app().getContentResolver();
		Uri friends = Uri.parse("content://" + FriendsContract.AUTHORITY + "/friends");
		final List<Uri> changes = new ArrayList<Uri>();
		cr.registerContentObserver(friends, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		});

		// The first row goes through notifyUri and the second through silentUri; the returned item
		// uri starts with the table name and ends with the new row's id.
		Uri bob = cr.insert(FriendsContract.notifyUri, values("uid", "u1", "username", "bob", "mutual", 1));
		cr.insert(FriendsContract.silentUri, values("uid", "u2", "username", "ann", "mutual", 0));
		assertEquals("friends", bob.getPathSegments().get(0));
		assertEquals(1, changes.size()); // notify=false tells no observer
		// An item uri gives the single-row MIME type and the table uri the directory type.
		assertEquals("vnd.android.cursor.item/friends", cr.getType(bob));
		assertEquals("vnd.android.cursor.dir/friends", cr.getType(FriendsContract.notifyUri));
		// A query on an item uri returns only that row, even with no selection.
		assertEquals(Arrays.asList("bob"), column(cr.query(bob, new String[] { "username" }, null, null, null)));
		// Sorting by username puts the silent row, ann, ahead of bob.
		assertEquals(Arrays.asList("ann", "bob"), column(cr.query(FriendsContract.notifyUri, new String[] { "username" }, null, null, "username")));
		// the id of the uri is ANDed with the caller's selection
		assertEquals(0, cr.update(bob, values("username", "rob"), "mutual=?", new String[] { "0" }));
		// The same update with a selection the row meets changes exactly that one row.
		assertEquals(1, cr.update(bob, values("username", "rob"), "mutual=?", new String[] { "1" }));
		assertEquals(Arrays.asList("ann", "rob"), column(cr.query(FriendsContract.notifyUri, new String[] { "username" }, null, null, "username")));
		// Deleting through the item uri removes just that row and leaves ann.
		assertEquals(1, cr.delete(bob, null, null));
		assertEquals(Arrays.asList("ann"), column(cr.query(FriendsContract.notifyUri, new String[] { "username" }, null, null, null)));

		// Of the two notifications only n1 is unread, so the update below matches one row;
		// afterwards both are read and the limited query, sorted by sid, returns n1 then n2.
		cr.insert(NotificationsContract.notifyUri, values("sid", "n1", "message", "hello", "read", 0));
		cr.insert(NotificationsContract.notifyUri, values("sid", "n2", "message", "again", "read", 1));
		assertEquals(1, cr.update(NotificationsContract.notifyUri, values("read", 1), "read=?", new String[] { "0" }));
		assertEquals(Arrays.asList("hello", "again"), column(cr.query(NotificationsContract.notifyUri.buildUpon()
				.appendQueryParameter("limit", "2").build(), new String[] { "message" }, "read=1", null, "sid")));

		// parseId reads the trailing id of the returned uri; getGenericUri(id) then addresses that
		// row alone, so the update leaves the Other row untouched.
		long id = ContentUris.parseId(cr.insert(GenericsContract.silentUri, values("kind", "Bookmark", "text1", "a.b")));
		cr.insert(GenericsContract.silentUri, values("kind", "Other", "text1", "c.d"));
		assertEquals(1, cr.update(GenericsContract.getGenericUri(id), values("text1", "a.c"), null, null));
		assertEquals(Arrays.asList("a.c"), column(cr.query(GenericsContract.getGenericUri(id), new String[] { "text1" }, null, null, null)));
		// The selection removes only the Other kind, leaving the renamed Bookmark row.
		assertEquals(1, cr.delete(GenericsContract.notifyUri, "kind=?", new String[] { "Other" }));
		assertEquals(Arrays.asList("a.c"), column(cr.query(GenericsContract.notifyUri, new String[] { "text1" }, null, null, null)));
	}

	@Test
	public void requestBuildingAndSigning() throws Exception {
		// A path without a scheme is put under the API's base url, and its query string is split
		// into parameters that are percent-decoded, so a%20b is held as "a b".
		ApiPathRequest relative = new ApiPathRequest(HttpMethod.GET, "/apps/list.json?x=y&name=a%20b");
		assertTrue(relative.buildUrl().startsWith("https://api.torneza.com/3/apps/list.json?"));
		assertEquals("{x=y, name=a b}", query(relative.buildUrl()).toString());
		// A url with its own scheme and host is used unchanged.
		ApiPathRequest full = new ApiPathRequest(HttpMethod.GET, "http://api.social.example/3/friends/from_sns.json");
		assertEquals("http://api.social.example/3/friends/from_sns.json", full.buildUrl());

		// Adding x again replaces its value rather than adding a second x, withPayload adds a
		// parameter named payload, and each call returns the request so they chain.
		relative.addParam("x", "z").withPayload("p&q").addParam("aid", "7");
		relative.sign("s3cret");
		// The signed url carries aid, name, payload, x and sig, five parameters in all.
		Map<String, String> signed = query(relative.buildUrl());
		assertEquals("z", signed.get("x"));
		// the sorted raw params and the secret, which itself is never sent
		String base = "aid=7&name=a b&payload=p&q&x=z";
		// sig is the hex SHA-1 of that base with the secret appended.
		assertEquals(AppUtils.sha1Hex(base + "s3cret"), signed.get("sig"));
		assertFalse(relative.buildUrl().contains("s3cret"));
		// Signing again replaces sig rather than adding a second one, so the count stays at five
		// and the hash follows the new secret.
		relative.sign("other");
		signed = query(relative.buildUrl());
		assertEquals(AppUtils.sha1Hex(base + "other"), signed.get("sig"));
		assertEquals(5, signed.size());

		// A POST sends its parameters as a form body in which a space becomes +; a path without a
		// leading slash is also accepted.
		ApiPathRequest post = new ApiPathRequest(HttpMethod.POST, "account/update.json").addParam("bio", "x y");
		assertEquals("bio=x+y", EntityUtils.toString(post.getBody()));
	}

	@Test
	public void responsesAndTheCacheThroughHttpHelper() throws Exception {
		// A JSON body is parsed; a body that is not JSON, or a response built without a body,
		// gives null rather than an exception.
		assertEquals(3, new ApiResponse(200, "", "{\"a\":3}").getJson().getInt("a"));
		assertNull(new ApiResponse(200, "", "<html>").getJson());
		assertNull(new ApiResponse(204, "").getJson());

		// The arguments are the request, a maximum age of 1500 ms, whether the cache may be used,
		// and a context; served is read only after this fetch so it is the baseline.
		ApiResponse first = HttpHelper.fetchCached(new ApiPathRequest(HttpMethod.GET, "apps/top.json?t=new"), 1500, true, AppDriver.app());
		int served = served("/apps/top.json");
		assertEquals(200, first.getStatusCode());
		assertNotNull(first.getJson().getJSONArray("items"));
		// Within 1500 ms the same request is answered from the cache: same body and no new request
		// on the server.
		ApiResponse cached = HttpHelper.fetchCached(new ApiPathRequest(HttpMethod.GET, "apps/top.json?t=new"), 1500, true, AppDriver.app());
		assertEquals(first.getBody(), cached.getBody());
		assertEquals(served, served("/apps/top.json"));
		// With the cache flag false the server is asked again, one request more.
		HttpHelper.fetchCached(new ApiPathRequest(HttpMethod.GET, "apps/top.json?t=new"), 1500, false, AppDriver.app());
		assertEquals(served + 1, served("/apps/top.json"));
		// After 1600 ms the 1500 ms entry has expired, so even with the flag true the server is
		// asked again.
		Thread.sleep(1600);
		HttpHelper.fetchCached(new ApiPathRequest(HttpMethod.GET, "apps/top.json?t=new"), 1500, true, AppDriver.app());
		assertEquals(served + 2, served("/apps/top.json"));

		// an error answer is not cached and its message is read from the body
		ApiResponse denied = HttpHelper.fetchCached(new ApiPathRequest(HttpMethod.GET, "account/friends.json"), 1500, true, AppDriver.app());
		// ApiError reads a non-empty message from the JSON body of the 403 answer.
		assertEquals(403, denied.getStatusCode());
		assertTrue(new ApiError(denied.getJson()).message.length() > 0);
	}

	@Test
	public void accountSaveMergeLogout() throws Exception {
		android.content.Context ctx = AppDriver.app();
		new Account(ctx, new JSONObject("{\"id\":\"41\",\"username\":\"ann\"}")).save(false);
		assertNull(Account.load(ctx)); // nothing to merge into when signed out
		// save(true) stores this account outright; the following save(false) merges into it, so
		// the secret s1 absent from the new JSON survives while username is overwritten and
		// number_friends is added as 2.
		new Account(ctx, new JSONObject("{\"id\":\"41\",\"secret\":\"s1\",\"username\":\"ann\"}")).save(true);
		new Account(ctx, new JSONObject("{\"id\":\"41\",\"username\":\"anna\",\"number_friends\":2}")).save(false);
		Account merged = Account.load(ctx);
		assertEquals("s1", merged.getSecret());
		assertEquals("anna", merged.getUsername());
		assertEquals(2, merged.getFriendsCount());
		// The constructor throws JSONException when the JSON has no id, so reaching the next line
		// means it did not.
		try {
			new Account(ctx, new JSONObject("{\"username\":\"x\"}"));
			throw new AssertionError("an account without id");
		} catch (org.json.JSONException expected) {
		}

		// One row per table, plus two generic rows of different kinds, to see which of them logout
		// clears.
		ContentResolver cr = ctx.getContentResolver();
		cr.insert(FriendsContract.notifyUri, values("uid", "u9", "username", "zed"));
		cr.insert(NotificationsContract.notifyUri, values("sid", "n9", "message", "m"));
		cr.insert(GenericsContract.notifyUri, values("kind", "Bookmark", "text1", "a.b"));
		cr.insert(GenericsContract.notifyUri, values("kind", "WebImageStore", "text1", "http://x/y.png"));
		// Logout drops the stored account and empties friends and notifications, but removes only
		// the Bookmark generic row and keeps the WebImageStore one.
		Account.logout(ctx);
		assertNull(Account.load(ctx));
		assertEquals(0, column(cr.query(FriendsContract.notifyUri, new String[] { "uid" }, null, null, null)).size());
		assertEquals(0, column(cr.query(NotificationsContract.notifyUri, new String[] { "sid" }, null, null, null)).size());
		assertEquals(Arrays.asList("WebImageStore"), column(cr.query(GenericsContract.notifyUri, new String[] { "kind" }, null, null, null)));
	}

	@Test
	public void trackedActivityPassesPageViewsAndEventsToTheTracker() {
		// hits is a static list on the tracker; its current size marks where this test's hits
		// begin.
		int from = GoogleAnalyticsTracker.hits.size();
		// The activity opens a dialog on start; its positive button is what finishes it and sends
		// the click event.
		Activity activity = AppDriver.start(new Intent(AppDriver.app(), AddShortcutActivity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertTrue(activity.isFinishing());
		// A page view and an event each appear as one hit string, searched from index from onward.
		AppDriver.awaitHits(from, "page:/addShortcut");
		AppDriver.awaitHits(from, "event:Click:AddShortcut:Yes:1");
		// the session was started with the configuration from the resources
		AppDriver.awaitHits(0, "start:" + activity.getString(R.string.ga_api_key) + ":" + activity.getResources().getInteger(R.integer.ga_dispatchPeriod));
		// These checks search from index 0 because the session start need not fall after from.
		AppDriver.awaitHits(0, "anonymizeIp:" + activity.getResources().getBoolean(R.bool.ga_anonymizeIp));
	}

	@Test
	public void twitterConsumerSignsWithOAuthHeader() throws Exception {
		// The nested twitter object holds the consumer key and secret and the token and its secret
		// from which getConsumer builds the consumer.
		Account account = new Account(AppDriver.app(), new JSONObject("{\"id\":\"5\",\"twitter\":{\"consumer_key\":\"ck\","
				+ "\"consumer_secret\":\"cs\",\"oauth_token\":\"tk\",\"oauth_token_secret\":\"ts\"}}"));
		OAuthConsumer consumer = account.getTwitter().getConsumer();
		HttpPost post = new HttpPost("https://api.twitter.com/1/statuses/update.json");
		// The form body is UTF-8 url-encoded, and its parameter enters the signature base string
		// alongside the oauth ones.
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("status", "hi there!")), "UTF-8"));
		consumer.sign(post);

		// The header reads OAuth followed by comma-separated key="value" pairs; after the
		// six-character prefix each pair is split once on =, unquoted and percent-decoded, and the
		// TreeMap keeps the keys sorted.
		String header = post.getFirstHeader("Authorization").getValue();
		assertTrue(header.startsWith("OAuth "));
		Map<String, String> oauth = new TreeMap<String, String>();
		for (String part : header.substring(6).split(",")) {
			String[] kv = part.trim().split("=", 2);
			oauth.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
		}
		assertEquals("ck", oauth.get("oauth_consumer_key"));
		assertEquals("tk", oauth.get("oauth_token"));
		// HMAC-SHA1 over the method, the url, the oauth params and the form body
		String signature = oauth.remove("oauth_signature");
		// realm is not part of the signature base, and the form parameter is, so the map now holds
		// exactly the signed parameters in sorted order.
		oauth.remove("realm");
		oauth.put("status", "hi there!");
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			params.append(params.length() > 0 ? "&" : "").append(pct(e.getKey())).append('=').append(pct(e.getValue()));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		// The HMAC key is the consumer secret and the token secret joined by &.
		mac.init(new SecretKeySpec("cs&ts".getBytes("UTF-8"), "HmacSHA1"));
		// The base string is the method, the encoded url and the encoded parameter string, joined
		// by &; the signature in the header is the Base64 of its MAC.
		byte[] raw = mac.doFinal(("POST&" + pct("https://api.twitter.com/1/statuses/update.json") + "&" + pct(params.toString())).getBytes("UTF-8"));
		assertEquals(java.util.Base64.getEncoder().encodeToString(raw), signature);
	}

	@Test
	public void registerThenLoginGivesTheSameAccountOverTheNamedHosts() throws Exception {
		// nanoTime makes the name unique so this account cannot clash with others on the same
		// server.
		String name = "core" + System.nanoTime();
		Activity home = AppDriver.register(name, name + "@example.com", "secret1");
		assertEquals("HomeActivity", home.getClass().getSimpleName());
		Account registered = Account.load(AppDriver.app());
		// The id stored on the device equals the id the server recorded for the email.
		assertEquals(server.findAccount(name + "@example.com"), registered.getId());
		String id = registered.getId();
		String secret = registered.getSecret();

		// https by the API's name, signed with the stored account; a wrong secret is refused with a message
		ApiResponse me = HttpHelper.fetchWithAccount(new ApiPathRequest(HttpMethod.GET, "account/friends.json"), AppDriver.app());
		assertEquals(200, me.getStatusCode());
		assertEquals(0, me.getJson().getInt("number_friends"));
		// fetchForAccount signs with the given account instead; the right id with a wrong secret
		// is refused with 403.
		ApiResponse forged = HttpHelper.fetchForAccount(new ApiPathRequest(HttpMethod.GET, "account/friends.json"), AppDriver.app(),
				new Account(AppDriver.app(), new JSONObject().put("id", id).put("secret", "wrong")));
		assertEquals(403, forged.getStatusCode());
		assertTrue(new ApiError(forged.getJson()).message.length() > 0);
		// http by an image host's name
		byte[] png = HttpHelper.downloadBytes("http://users.service.example/anonymous1.jpg");
		// Bytes 1 to 3 of a PNG file read PNG as ASCII, which shows that the image bytes came
		// through whole.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

		// After logout the login form is filled in through views looked up by name.
		Account.logout(AppDriver.app());
		Activity login = AppDriver.toLogin();
		AppDriver.view(login, "buttonCustomLogin").performClick();
		Activity form = AppDriver.next();
		((EditText) AppDriver.view(form, "emailEditText")).setText(name + "@example.com");
		((EditText) AppDriver.view(form, "passwordEditText")).setText("secret1");
		AppDriver.view(form, "Button_OK").performClick();
		AppDriver.settle();
		assertEquals("HomeActivity", AppDriver.next().getClass().getSimpleName());
		// Logging in again gives back the same id and secret that registration stored.
		assertEquals(id, Account.load(AppDriver.app()).getId());
		assertEquals(secret, Account.load(AppDriver.app()).getSecret());
	}

	/**
	 * Arguments come as key, value pairs; every value is stored as a String through
	 * String.valueOf, so 1 becomes "1", and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		return v;
	}

	/**
	 * Collects column 0 of every row as a string and closes the cursor, so the cursor cannot be
	 * used again.
	 */
	private static List<String> column(Cursor c) {
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			l.add(c.getString(0));
		}
		c.close();
		return l;
	}

	/**
	 * Takes everything after the first ?, or the whole url when there is none, since -1 plus 1 is
	 * 0; each pair is split once on = and both sides are decoded, so + also becomes a space, a
	 * pair without = throws, and a repeated key keeps its last value.
	 */
	private static Map<String, String> query(String url) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return m;
	}

	/**
	 * Counts logged requests whose text contains the path anywhere, so a longer path that contains
	 * it would also be counted.
	 */
	private int served(String path) {
		int n = 0;
		for (String r : server.requests()) {
			if (r.contains(path)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Turns form encoding into RFC 3986 percent-encoding: a space becomes %20 instead of +, *
	 * becomes %2A, and ~ stays bare; for example "hi there!" becomes hi%20there%21.
	 */
	private static String pct(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
