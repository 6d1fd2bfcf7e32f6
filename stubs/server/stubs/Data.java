// Stand-in for the backend's database: the in-memory state of the stand-in server (accounts, friends, installed
// apps, the catalogue built from them, events, comments, notifications, messages, pictures) and the JSON shapes
// the client reads (the keys the app's parsers read).
package stubs;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {

	static final int GUEST = 100;
	static final int FULL = 200;
	static final String DEFAULT_PICTURE = "http://users.service.example/anonymous1.jpg";

	static final class User {
		String id, secret, email, passSha1, username, bio = "", picture = DEFAULT_PICTURE, pictureUploaded;
		int type, privacy, marginTop;
		boolean avatar;
		long created;
		String fbId, twId, googleId;
		final Set<String> friends = new LinkedHashSet<String>();
		final Map<String, Long> requestsIn = new LinkedHashMap<String, Long>(); // pending: from id -> time
		final Map<String, Long> bookmarks = new LinkedHashMap<String, Long>(); // package -> time
		final Set<String> hidden = new LinkedHashSet<String>();
		final Map<String, Installed> apps = new LinkedHashMap<String, Installed>();
		Map<String, Object> device = new LinkedHashMap<String, Object>();
		String country, adminArea, locality, locHash;
		double latitude, longitude;
		long locationTime;
	}

	static final class Installed {
		String pkg, versionName;
		long versionCode, since, updated;
	}

	static final class App {
		String id, pkg, title, description = "", creator, price = "", category = "", video;
		double rating;
		int minSdk, ribbon, screenshots = 2;
		boolean featured, game, named;
		long created, updated;
	}

	static final class Event {
		String id, uid, type, pkg, otherUid, commentId, country, adminArea, locHash;
		long created;
	}

	static final class Comment {
		String id, pkg, uid, text, replyTo, model, adminArea;
		long created, updated;
		int replies;
	}

	static final class Notif {
		String id, uid, icon, message, activity;
		int type;
		long created;
		boolean read;
	}

	static final class FbUser {
		String id, name, email;
		final Set<String> friends = new LinkedHashSet<String>();
	}

	static final class TwUser {
		String id, screenName, token, tokenSecret;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, App> apps = new LinkedHashMap<String, App>(); // by package
	final List<Event> events = new ArrayList<Event>();
	final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	final List<Notif> notifs = new ArrayList<Notif>();
	final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> invites = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> mails = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> log = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> recommendations = new ArrayList<Map<String, Object>>();
	final Map<String, byte[]> pictures = new HashMap<String, byte[]>(); // path -> bytes
	final Map<String, FbUser> fbUsers = new LinkedHashMap<String, FbUser>();
	final Map<String, String[]> fbTokens = new HashMap<String, String[]>(); // token -> {fbId, expiry s}
	final List<Map<String, Object>> fbPosts = new ArrayList<Map<String, Object>>();
	final Map<String, TwUser> twUsers = new LinkedHashMap<String, TwUser>();
	final List<Map<String, Object>> tweets = new ArrayList<Map<String, Object>>();
	final Map<String, String[]> googleUsers = new LinkedHashMap<String, String[]>(); // id -> {email, name}
	final Map<String, String> shortUrls = new LinkedHashMap<String, String>(); // code -> long URL
	final String twConsumerKey = randomHex(10), twConsumerSecret = randomHex(20);
	String fbSignedIn, twSignedIn, googleSignedIn;
	Map<String, Object> dialog;
	private long seq = 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	String next() {
		return String.valueOf(++seq);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/** Lowercase hex SHA-1 of the platform-charset bytes, as the client's AppUtils.sha1Hex computes it. */
	static String sha1Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA1").digest(s.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte x : d) sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- accounts ----

	User newUser(int type, String username) {
		User u = new User();
		u.id = next();
		u.secret = randomHex(16);
		u.type = type;
		u.created = now();
		u.username = username != null ? uniqueName(username, null) : "guest" + u.id;
		users.put(u.id, u);
		return u;
	}

	String uniqueName(String wanted, User self) {
		String base = wanted.trim().length() == 0 ? "user" : wanted.trim();
		String name = base;
		for (int i = 2; byName(name) != null && byName(name) != self; i++) name = base + i;
		return name;
	}

	User byName(String name) {
		for (User u : users.values()) {
			if (u.username != null && u.username.equalsIgnoreCase(name)) return u;
		}
		return null;
	}

	User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
		}
		return null;
	}

	User byLink(String kind, String id) {
		for (User u : users.values()) {
			String v = kind.equals("facebook") ? u.fbId : kind.equals("twitter") ? u.twId : u.googleId;
			if (id.equals(v)) return u;
		}
		return null;
	}

	/** sha1 of the sorted friend ids concatenated, as FriendsSyncService computes it. */
	String friendsSha1(User u) {
		List<String> ids = new ArrayList<String>(u.friends);
		Collections.sort(ids);
		StringBuilder sb = new StringBuilder();
		for (String id : ids) sb.append(id);
		return sha1Hex(sb.toString());
	}

	boolean visibleTo(User owner, User viewer) {
		return owner == viewer || owner.privacy == 0 || (owner.privacy == 1 && viewer != null && owner.friends.contains(viewer.id));
	}

	Map<String, Object> accountJson(User u) {
		Map<String, Object> m = Json.obj("id", u.id, "secret", u.secret, "type", u.type, "premium", u.type == GUEST,
				"username", u.username, "email", u.email, "bio", u.bio, "privacy", u.privacy, "picture", u.picture,
				"picture_margin_top", u.marginTop, "picture_uploaded", u.pictureUploaded, "avatar", u.avatar,
				"number_friends", u.friends.size(), "number_bookmarks", u.bookmarks.size(), "created", u.created);
		if (u.fbId != null) {
			String token = null;
			long expires = 0;
			for (Map.Entry<String, String[]> e : fbTokens.entrySet()) {
				if (e.getValue()[0].equals(u.fbId) && Long.parseLong(e.getValue()[1]) > expires) {
					token = e.getKey();
					expires = Long.parseLong(e.getValue()[1]);
				}
			}
			FbUser f = fbUsers.get(u.fbId);
			m.put("facebook", Json.obj("id", u.fbId, "name", f == null ? null : f.name, "access_token", token,
					"expires", expires > 0 ? expires : null, "picture", "http://graph.facebook.com/" + u.fbId + "/picture"));
		}
		if (u.twId != null) {
			TwUser t = twUsers.get(u.twId);
			m.put("twitter", Json.obj("id", t.id, "screen_name", t.screenName, "consumer_key", twConsumerKey,
					"consumer_secret", twConsumerSecret, "oauth_token", t.token, "oauth_token_secret", t.tokenSecret,
					"picture", "http://users.catalog.example/twitter/" + t.screenName + ".png"));
		}
		if (u.googleId != null) {
			String[] g = googleUsers.get(u.googleId);
			m.put("google", Json.obj("id", u.googleId, "email", g[0], "name", g[1],
					"picture", "http://users.catalog.example/google/" + u.googleId + ".png"));
		}
		String invite = "http://catalog.example/u/" + u.id;
		m.put("invite_url", invite);
		m.put("share_link", invite);
		int invited = 0;
		for (Map<String, Object> i : invites) {
			if (u.id.equals(i.get("user_id"))) invited++;
		}
		m.put("invite_stats_desc", invited + " invitations sent, " + u.friends.size() + " friends");
		m.put("invite_content", "Join me on TorneZa to share apps: " + invite);
		m.put("tweet_text", "I share my apps on TorneZa: " + invite);
		return m;
	}

	int mutual(User a, User b) {
		int n = 0;
		for (String id : a.friends) {
			if (b.friends.contains(id)) n++;
		}
		return n;
	}

	Map<String, Object> userJson(User u, User viewer) {
		Map<String, Object> m = Json.obj("id", u.id, "username", u.username, "picture", u.picture, "bio", u.bio,
				"picture_margin_top", u.marginTop, "avatar", u.avatar, "number_friends", u.friends.size());
		if (viewer != null && viewer != u) {
			m.put("mutual", mutual(u, viewer));
			m.put("friend", viewer.friends.contains(u.id));
			m.put("request_sent", u.requestsIn.containsKey(viewer.id));
			m.put("request_received", viewer.requestsIn.containsKey(u.id));
		}
		return m;
	}

	// ---- catalogue ----

	App app(String pkg, String title) {
		App a = apps.get(pkg);
		if (a == null) {
			a = new App();
			a.id = next();
			a.pkg = pkg;
			String last = pkg.substring(pkg.lastIndexOf('.') + 1);
			a.title = last.length() == 0 ? pkg : Character.toUpperCase(last.charAt(0)) + last.substring(1);
			a.created = now();
			a.updated = a.created;
			apps.put(pkg, a);
		}
		if (title != null && title.trim().length() > 0 && !a.named) {
			a.title = title.trim();
			a.named = true;
		}
		return a;
	}

	App appById(String id) {
		for (App a : apps.values()) {
			if (a.id.equals(id)) return a;
		}
		return null;
	}

	static String iconUrl(String pkg) {
		return "http://icons.catalog.example/" + pkg + ".png";
	}

	/** Users (not the given one) who have the app installed and show it. */
	List<User> owners(String pkg) {
		List<User> l = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.apps.containsKey(pkg) && !u.hidden.contains(pkg)) l.add(u);
		}
		return l;
	}

	static String downloads(int n) {
		if (n < 50) return "<50";
		return n < 1000 ? "50 - 1,000" : n < 1000000 ? "1,000 - 1,000,000" : ">1M";
	}

	Map<String, Object> appJson(App a, User viewer) {
		List<User> owners = owners(a.pkg);
		List<Object> friendIds = new ArrayList<Object>();
		List<Object> triples = new ArrayList<Object>();
		for (User o : owners) {
			if (viewer != null && viewer.friends.contains(o.id) && visibleTo(o, viewer)) {
				friendIds.add(o.id);
				if (triples.size() < 3) triples.add(Json.obj("id", o.id, "username", o.username, "picture", o.picture));
			}
		}
		return Json.obj("id", a.id, "package_name", a.pkg, "title", a.title, "name", a.title, "description",
				a.description, "icon", iconUrl(a.pkg), "creator", a.creator, "downloads", downloads(owners.size()),
				"price", a.price, "rating", a.rating, "ribbon", a.ribbon, "featured", a.featured, "min_sdk", a.minSdk,
				"category", a.category, "game", a.game, "hidden", viewer != null && viewer.hidden.contains(a.pkg),
				"friends", friendIds, "users", triples, "count", friendIds.size(), "number_users", owners.size(),
				"created", a.created, "updated", a.updated);
	}

	// ---- events, comments, notifications ----

	Event event(User u, String type, String pkg, long created) {
		Event e = new Event();
		e.id = next();
		e.uid = u.id;
		e.type = type;
		e.pkg = pkg;
		e.created = created;
		e.country = u.country;
		e.adminArea = u.adminArea;
		e.locHash = u.locHash;
		events.add(e);
		return e;
	}

	Map<String, Object> eventJson(Event e, User viewer) {
		User u = users.get(e.uid);
		Map<String, Object> m = Json.obj("id", e.id, "event_type", e.type, "created", e.created, "user_id", u.id,
				"username", u.username, "user_picture", u.picture, "avatar", u.avatar, "admin_area", e.adminArea,
				"other_uid", e.otherUid);
		if (e.otherUid != null && users.containsKey(e.otherUid)) {
			m.put("other_username", users.get(e.otherUid).username);
		}
		App a = e.pkg == null ? null : apps.get(e.pkg);
		if (a != null) {
			m.putAll(Json.obj("app_id", a.id, "package_name", a.pkg, "app_title", a.title, "icon", iconUrl(a.pkg),
					"price", a.price, "min_sdk", a.minSdk, "hidden", u.hidden.contains(a.pkg)));
		}
		Comment c = e.commentId == null ? null : comments.get(e.commentId);
		if (c != null) {
			m.put("comment", c.text);
			m.put("comment_id", c.id);
			if (c.replyTo == null) m.put("id", c.id); // the lists open a comment item's replies by its id
			m.put("number_replies", c.replies);
			if (c.replyTo != null) {
				m.put("reply_to", c.replyTo);
				m.put("reply_to_username", users.get(comments.get(c.replyTo).uid).username);
			}
		}
		return m;
	}

	Map<String, Object> commentJson(Comment c) {
		User u = users.get(c.uid);
		App a = apps.get(c.pkg);
		return Json.obj("id", c.id, "user_id", u.id, "username", u.username, "user_picture", u.picture, "comment",
				c.text, "created", c.created, "updated", c.updated, "number_replies", c.replies, "package_name", c.pkg,
				"app_title", a == null ? null : a.title, "icon", iconUrl(c.pkg), "reply_to", c.replyTo,
				"admin_area", c.adminArea);
	}

	Notif notify(User to, int type, String icon, String message, String activity) {
		Notif n = new Notif();
		n.id = next();
		n.uid = to.id;
		n.type = type;
		n.icon = icon;
		n.message = message;
		n.activity = activity;
		n.created = now();
		notifs.add(n);
		return n;
	}

	Map<String, Object> notifJson(Notif n) {
		return Json.obj("id", n.id, "type", n.type, "icon", n.icon, "message", n.message, "created", n.created,
				"read", n.read, "activity", n.activity);
	}

	// ---- social identities ----

	FbUser newFbUser(String name) {
		FbUser f = new FbUser();
		f.id = String.valueOf(100000000000L + fbUsers.size() + 1);
		f.name = name != null ? name : "Facebook User " + (fbUsers.size() + 1);
		f.email = f.name.toLowerCase().replaceAll("[^a-z0-9]+", ".") + "@facebook.example";
		fbUsers.put(f.id, f);
		return f;
	}

	TwUser newTwUser(String screenName) {
		TwUser t = new TwUser();
		t.id = String.valueOf(5000000 + twUsers.size() + 1);
		t.screenName = screenName != null ? screenName : "tw_user" + (twUsers.size() + 1);
		t.token = t.id + "-" + randomHex(12);
		t.tokenSecret = randomHex(16);
		twUsers.put(t.id, t);
		return t;
	}
}
