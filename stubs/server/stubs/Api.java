// Stand-in for the backend's API under /3/ (every path the app calls): sign-in, accounts, friends,
// bookmarks, installed apps and the catalogue built from them, comments, notifications, messages, events.
// Every answer is computed from the state that earlier calls left in Data.
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.Data.App;
import stubs.Data.Comment;
import stubs.Data.Event;
import stubs.Data.Installed;
import stubs.Data.Notif;
import stubs.Data.User;
import stubs.Http.Fail;
import stubs.Http.Req;
import stubs.Http.Res;

final class Api {

	static final int PAGE_SIZE = 10;
	private final Data d;

	Api(Data d) {
		this.d = d;
	}

	Res handle(Req r, String p) {
		if (!p.equals("account/show.json") && !p.endsWith("/login.php")) authenticate(r);
		if ("HEAD".equals(r.method) && !p.endsWith("/login.php")) throw new Fail(405, "HEAD is not served here");
		if (p.equals("auth/torneza/login.json")) return login(r);
		if (p.equals("auth/torneza/register.json")) return register(r);
		if (p.equals("auth/torneza/forgotten_password.json")) return forgotPassword(r);
		if (p.equals("auth/quick/login.json")) return r.user != null ? account(r.user) : account(d.newUser(Data.GUEST, null));
		if (p.equals("auth/facebook/login.json")) return facebookLogin(r);
		if (p.equals("auth/twitter/login.php")) return webLogin(r, "twitter");
		if (p.equals("auth/google/login.php")) return webLogin(r, "google");
		if (p.equals("account/show.json")) return showAccount(r);
		if (p.equals("account/home.json")) return home(r);
		if (p.equals("account/update.json")) return updateAccount(r);
		if (p.equals("account/upload_picture.json")) return uploadPicture(r);
		if (p.equals("account/update_picture.json")) return updatePicture(r);
		if (p.equals("account/update_location.json")) return updateLocation(r);
		if (p.equals("account/sync_apps.json")) return syncApps(r);
		if (p.equals("account/share_app.json")) return shareApp(r);
		if (p.equals("account/log.json")) return log(r);
		if (p.equals("account/my_apps.json")) return myApps(r);
		if (p.equals("account/blacklist/add.json")) return blacklist(r, true);
		if (p.equals("account/blacklist/remove.json")) return blacklist(r, false);
		if (p.equals("account/bookmarks/show.json")) return page(r, apps(bookmarked(r.user()), r.user), null);
		if (p.equals("account/bookmarks/add.json")) return bookmark(r, true);
		if (p.equals("account/bookmarks/remove.json")) return bookmark(r, false);
		if (p.equals("account/bookmarks/clear.json")) return clearBookmarks(r);
		if (p.equals("account/bookmarks/sync.json")) return Res.json(Json.obj("items", apps(bookmarked(r.user()), r.user)));
		if (p.equals("account/friends.json")) return page(r, users(friendsOf(r.user()), r.user), Json.obj("number_friends", r.user.friends.size()));
		if (p.equals("account/friend_requests.json")) return friendRequests(r);
		if (p.equals("account/manage_friend_request.json")) return manageRequest(r);
		if (p.equals("account/show_suggested.json")) return suggested(r);
		if (p.equals("account/notifications.json")) return "POST".equals(r.method) ? markRead(r) : notifications(r);
		if (p.equals("account/recommend_app.json")) return recommend(r);
		if (p.equals("account/history.json")) return history(r);
		if (p.equals("friends/add.json")) return Res.json(addFriend(r.user(), r.need("id")));
		if (p.equals("friends/add_multiple.json")) return addFriends(r);
		if (p.equals("friends/remove.json")) return removeFriend(r);
		if (p.equals("friends/send_invitation_email.json")) return inviteByMail(r);
		if (p.equals("friends/from_fb.json")) return fromFacebook(r);
		if (p.equals("friends/invite_from_fb.json")) return inviteFromFacebook(r);
		if (p.equals("friends/from_sns.json")) return fromSocial(r);
		if (p.equals("friends/top.json")) return friendsTop(r);
		if (p.equals("friends/wall.json")) return wall(r);
		if (p.equals("users/search.json")) return searchUsers(r);
		if (p.equals("users/show.json")) return showUser(r);
		if (p.equals("users/friends.json")) return userFriends(r);
		if (p.equals("users/apps.json")) return userApps(r);
		if (p.equals("users/bookmarks.json")) return userBookmarks(r);
		if (p.equals("users/send_message.json")) return sendMessage(r);
		if (p.equals("users/top.json")) return topUsers(r);
		if (p.equals("avatars/show.json")) return avatars(r);
		if (p.equals("apps/show.json")) return showApp(r);
		if (p.equals("apps/top.json")) return topApps(r);
		if (p.equals("apps/search.json")) return searchApps(r);
		if (p.equals("apps/worldwide.json")) return worldwide(r);
		if (p.equals("apps/location.json")) return aroundMe(r);
		if (p.equals("apps/feelinglucky.json")) return feelingLucky(r);
		if (p.equals("apps/widget.json")) return widget(r);
		if (p.equals("apps/comments/show.json")) return comments(r);
		if (p.equals("apps/comments/add.json")) return addComment(r);
		if (p.equals("apps/comments/topic.json")) return topic(r);
		if (p.equals("apps/comments/add_reply.json")) return addReply(r);
		throw new Fail(404, "Unknown API path /3/" + p);
	}

	/** As ApiRequest.sign makes it: with an aid, the sig over all other params (sorted by name, stable) must match. */
	private void authenticate(Req r) {
		String aid = r.get("aid");
		if (aid == null) return;
		User u = d.users.get(aid);
		if (u == null) throw new Fail(403, "Unknown account, please sign in again");
		String sig = r.get("sig");
		List<String[]> ps = new ArrayList<String[]>();
		for (String[] p : r.params) {
			if (!p[0].equals("sig")) ps.add(p);
		}
		Collections.sort(ps, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return a[0].compareTo(b[0]);
			}
		});
		StringBuilder base = new StringBuilder();
		for (String[] p : ps) {
			if (base.length() > 0) base.append('&');
			base.append(p[0]).append('=').append(p[1]);
		}
		if (sig == null || !Data.sha1Hex(base + u.secret).equals(sig)) throw new Fail(403, "Bad request signature");
		r.user = u;
	}

	private Res account(User u) {
		return Res.json(d.accountJson(u));
	}

	// ---- paging and list helpers ----

	private Res page(Req r, List<Map<String, Object>> items, Map<String, Object> header) {
		Map<String, Object> m = header == null ? new LinkedHashMap<String, Object>() : header;
		if (!r.has("page") && "true".equals(r.get("all"))) {
			m.put("page", 1);
			m.put("has_next", false);
			m.put("items", items);
			return Res.json(m);
		}
		int page = Math.max(1, r.getInt("page", 1));
		int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
		int to = Math.min(items.size(), from + PAGE_SIZE);
		m.put("page", page);
		m.put("has_next", to < items.size());
		m.put("items", new ArrayList<Map<String, Object>>(items.subList(from, to)));
		return Res.json(m);
	}

	private List<Map<String, Object>> users(List<User> l, User viewer) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (User u : l) out.add(d.userJson(u, viewer));
		return out;
	}

	private List<Map<String, Object>> apps(List<App> l, User viewer) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (App a : l) out.add(d.appJson(a, viewer));
		return out;
	}

	private List<Map<String, Object>> events(List<Event> l, User viewer) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int i = l.size() - 1; i >= 0; i--) out.add(d.eventJson(l.get(i), viewer));
		return out;
	}

	private User other(Req r, String... names) {
		for (String n : names) {
			String id = r.get(n);
			if (id != null && id.length() > 0) {
				User u = d.users.get(id);
				if (u == null) throw new Fail(404, "No such user");
				return u;
			}
		}
		throw new Fail(400, "Missing parameter " + names[0]);
	}

	private void checkVisible(User owner, User viewer) {
		if (!d.visibleTo(owner, viewer)) throw new Fail(403, owner.username + " shares this with friends only");
	}

	private List<User> friendsOf(User u) {
		List<User> l = new ArrayList<User>();
		for (String id : u.friends) l.add(d.users.get(id));
		sortByName(l);
		return l;
	}

	private static void sortByName(List<User> l) {
		Collections.sort(l, new Comparator<User>() {
			public int compare(User a, User b) {
				return a.username.compareToIgnoreCase(b.username);
			}
		});
	}

	private List<App> bookmarked(User u) {
		List<App> l = new ArrayList<App>();
		for (String pkg : u.bookmarks.keySet()) l.add(0, d.apps.get(pkg));
		return l;
	}

	private App needApp(Req r, String name) {
		String pkg = r.get(name);
		App a = pkg == null ? null : d.apps.get(pkg);
		if (a == null && r.has("app_id")) a = d.appById(r.get("app_id"));
		if (a == null) throw new Fail(404, "App not found");
		return a;
	}

	// ---- A: sign-in ----

	private Res login(Req r) {
		String email = r.need("email").trim();
		User u = d.byEmail(email);
		if (u == null) u = d.byName(email);
		if (u == null || u.passSha1 == null || !u.passSha1.equalsIgnoreCase(r.need("pass"))) {
			throw new Fail(400, "Wrong e-mail or password");
		}
		merge(r.user, u);
		return account(u);
	}

	private Res register(Req r) {
		String email = r.need("email").trim();
		String pass = r.need("pass").toLowerCase();
		String username = r.need("username").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Please enter a valid e-mail address");
		if (!pass.matches("[0-9a-f]{40}")) throw new Fail(400, "Bad password");
		if (d.byEmail(email) != null) throw new Fail(400, "This e-mail address is already registered");
		User guest = r.user != null && r.user.type == Data.GUEST ? r.user : null;
		User taken = d.byName(username);
		if (username.length() > 40 || (taken != null && taken != guest)) {
			throw new Fail(400, "The username " + username + " is taken");
		}
		User u = guest != null ? guest : d.newUser(Data.FULL, username);
		u.type = Data.FULL;
		u.username = username;
		u.email = email;
		u.passSha1 = pass;
		return account(u);
	}

	private Res forgotPassword(Req r) {
		String email = r.need("email").trim();
		User u = d.byEmail(email);
		if (u == null) throw new Fail(404, "No account uses the e-mail address " + email);
		d.mails.add(Json.obj("to", u.email, "subject", "Your TorneZa password", "text", "Hello " + u.username
				+ ", a new password was requested for your account.", "created", Data.now()));
		return Res.json(Json.obj("message", "We have sent an e-mail to " + email + " to choose a new password."));
	}

	/** A guest account's device data moves to the account it signs in to. */
	private void merge(User guest, User into) {
		if (guest == null || guest == into || guest.type != Data.GUEST) return;
		if (into.apps.isEmpty()) {
			into.apps.putAll(guest.apps);
			into.device = guest.device;
		}
		guest.apps.clear();
		if (into.country == null) {
			into.country = guest.country;
			into.adminArea = guest.adminArea;
			into.locality = guest.locality;
			into.locHash = guest.locHash;
			into.latitude = guest.latitude;
			into.longitude = guest.longitude;
		}
		for (Event e : d.events) {
			if (e.uid.equals(guest.id)) e.uid = into.id;
		}
	}

	private Res facebookLogin(Req r) {
		String token = r.need("fb_access_token");
		String fbId = r.need("fb_id");
		String[] t = d.fbTokens.get(token);
		if (t == null || !t[0].equals(fbId) || Long.parseLong(t[1]) < Data.now()) {
			throw new Fail(400, "Facebook did not confirm the sign-in, please try again");
		}
		Data.FbUser f = d.fbUsers.get(fbId);
		User u = d.byLink("facebook", fbId);
		if (u == null && r.user != null) u = r.user;
		if (u == null) {
			u = d.newUser(Data.FULL, f.name);
			u.email = d.byEmail(f.email) == null ? f.email : null;
		}
		if (u.type == Data.GUEST) {
			u.type = Data.FULL;
			u.username = d.uniqueName(f.name, u);
		}
		u.fbId = fbId;
		merge(r.user, u);
		return account(u);
	}

	private Res webLogin(Req r, String kind) {
		if ("HEAD".equals(r.method)) return Res.bytes("text/html; charset=utf-8", new byte[0]);
		User linkTo = null;
		if (r.has("aid")) {
			linkTo = d.users.get(r.get("aid"));
			if (linkTo == null || !Data.sha1Hex(linkTo.id + Data.sha1Hex(linkTo.secret)).equals(r.get("token"))) {
				return callback("status=error&message=" + Http.encode("Your session has expired, please sign in again"));
			}
		}
		String extId;
		String name;
		if (kind.equals("twitter")) {
			Data.TwUser t = d.twSignedIn != null ? d.twUsers.get(d.twSignedIn) : d.newTwUser(null);
			d.twSignedIn = t.id;
			extId = t.id;
			name = t.screenName;
		} else {
			if (d.googleSignedIn == null) d.googleSignedIn = StubServer.newGoogle(d, null);
			extId = d.googleSignedIn;
			name = d.googleUsers.get(extId)[1];
		}
		String label = kind.equals("twitter") ? "Twitter" : "Google";
		User u = d.byLink(kind, extId);
		if (u != null && linkTo != null && u != linkTo) {
			if (linkTo.type != Data.GUEST) {
				return callback("status=error&message=" + Http.encode("This " + label + " account is linked to another user"));
			}
			merge(linkTo, u);
		}
		if (u == null) u = linkTo != null ? linkTo : d.newUser(Data.FULL, name);
		if (u.type == Data.GUEST) {
			u.type = Data.FULL;
			u.username = d.uniqueName(name, u);
		}
		if (kind.equals("twitter")) {
			u.twId = extId;
		} else {
			u.googleId = extId;
			if (u.email == null && d.byEmail(d.googleUsers.get(extId)[0]) == null) {
				u.email = d.googleUsers.get(extId)[0];
			}
		}
		return callback("status=ok&id=" + u.id + "&secret=" + u.secret);
	}

	private Res callback(String query) {
		String loc = "torneza://auth?" + query;
		return Res.redirect(302, loc, "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + Data.html(loc)
				+ "\"></head><body><a href=\"" + Data.html(loc) + "\">Continue</a></body></html>");
	}

	private Res showAccount(Req r) {
		User u = d.users.get(r.need("aid"));
		if (u == null) throw new Fail(403, "Unknown account");
		boolean ok = u.secret.equals(r.get("secret"));
		for (String[] p : r.params) ok |= p[0].equals(u.secret);
		if (!ok) throw new Fail(403, "Wrong account credentials");
		return account(u);
	}

	// ---- B: own account and device ----

	private Res home(Req r) {
		User u = r.user();
		List<Object> tiles = new ArrayList<Object>();
		for (App a : rank(d.apps.values(), "popular", null, null, 0, null)) {
			// one promoted app, in the grid's spare slot (tile 1, hidden by default); the other tiles keep their screens
			if (tiles.size() == 1) break;
			tiles.add(Json.obj("position", 1, "image", Data.iconUrl(a.pkg), "title", a.title,
					"activity", "torneza://app?pname=" + a.pkg, "visibility", 0));
		}
		return Res.json(Json.obj("friendsSha1", d.friendsSha1(u), "user", d.accountJson(u), "tiles", tiles,
				"dialog", d.dialog));
	}

	private Res updateAccount(Req r) {
		User u = r.fullUser("edit your profile");
		if (r.has("username")) {
			String name = r.get("username").trim();
			User taken = d.byName(name);
			if (name.length() == 0 || name.length() > 40 || (taken != null && taken != u)) {
				throw new Fail(400, name.length() == 0 ? "Please choose a username" : "The username " + name + " is taken");
			}
			u.username = name;
		}
		if (r.has("privacy")) {
			int privacy = r.getInt("privacy", -1);
			if (privacy < 0 || privacy > 2) throw new Fail(400, "Bad privacy setting");
			u.privacy = privacy;
		}
		u.bio = r.get("bio", u.bio);
		if (r.get("picture", "").trim().length() > 0) u.picture = r.get("picture").trim();
		u.marginTop = r.getInt("picture_margin_top", u.marginTop);
		return account(u);
	}

	private Res uploadPicture(Req r) {
		User u = r.user();
		byte[] file = Http.multipart(r).get("file");
		if (file == null || file.length == 0) throw new Fail(400, "No picture received");
		String path = "/pictures/" + u.id + "_" + d.next() + ".jpg";
		d.pictures.put(path, file);
		u.pictureUploaded = "http://users.catalog.example" + path;
		return Res.json(Json.obj("image_url", u.pictureUploaded));
	}

	private Res updatePicture(Req r) {
		User u = r.user();
		u.marginTop = r.getInt("picture_margin_top", u.marginTop);
		return Res.json(Json.obj("picture_margin_top", u.marginTop));
	}

	private Res updateLocation(Req r) {
		User u = r.user();
		try {
			u.latitude = Double.parseDouble(r.need("latitude"));
			u.longitude = Double.parseDouble(r.need("longitude"));
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad location");
		}
		u.country = r.get("country");
		u.adminArea = r.get("admin_area");
		u.locality = r.get("locality");
		u.locHash = r.get("loc_hash");
		u.locationTime = Data.now();
		return Res.json(Json.obj("success", true, "country", u.country, "admin_area", u.adminArea));
	}

	@SuppressWarnings("unchecked")
	private Res syncApps(Req r) {
		User u = r.user();
		Map<String, Object> payload;
		Map<String, Object> list;
		try {
			payload = (Map<String, Object>) Json.parse(r.need("payload"));
			list = (Map<String, Object>) payload.get("apps");
		} catch (RuntimeException e) {
			throw new Fail(400, "Bad payload");
		}
		if (list == null) throw new Fail(400, "Bad payload: no apps");
		Set<String> seen = new LinkedHashSet<String>();
		for (Map.Entry<String, Object> e : list.entrySet()) {
			Object v = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get("v") : null;
			Installed i = installed(u, e.getKey(), null, Data.now());
			i.versionCode = v instanceof Number ? ((Number) v).longValue() : i.versionCode;
			seen.add(e.getKey());
		}
		u.apps.keySet().retainAll(seen);
		payload.remove("apps");
		u.device = payload;
		return Res.json(Json.obj("count", u.apps.size()));
	}

	private Installed installed(User u, String pkg, String title, long time) {
		d.app(pkg, title);
		Installed i = u.apps.get(pkg);
		if (i == null) {
			i = new Installed();
			i.pkg = pkg;
			i.since = time;
			i.updated = time;
			u.apps.put(pkg, i);
		}
		return i;
	}

	private Res shareApp(Req r) {
		User u = r.user();
		String pkg = r.get("app_package", "").trim();
		String type = r.get("event_type", "");
		if (pkg.length() == 0 || !(type.equals("installed") || type.equals("removed") || type.equals("updated"))) {
			throw new Fail(406, "Unknown app event");
		}
		long time = Data.now();
		try {
			time = r.has("timestamp") ? Long.parseLong(r.get("timestamp")) / 1000 : time;
		} catch (NumberFormatException e) {
			throw new Fail(406, "Bad timestamp");
		}
		App a = d.app(pkg, r.get("app_name"));
		if (type.equals("removed")) {
			u.apps.remove(pkg);
		} else {
			Installed i = installed(u, pkg, null, time);
			i.updated = time;
			i.versionName = r.get("app_version_name", i.versionName);
			try {
				i.versionCode = Long.parseLong(r.get("app_version_code", String.valueOf(i.versionCode)));
			} catch (NumberFormatException e) {
				// keeps the last known version
			}
			if (type.equals("updated")) a.updated = Math.max(a.updated, time);
		}
		putDevice(u, r, "device_model", "device_version", "imei", "carrier");
		Event e = d.event(u, type, pkg, time);
		return Res.json(Json.obj("id", e.id));
	}

	private static void putDevice(User u, Req r, String... names) {
		for (String n : names) {
			if (r.has(n)) u.device.put(n, r.get(n));
		}
	}

	private Res log(Req r) {
		User u = r.user();
		d.log.add(Json.obj("user_id", u.id, "action", r.get("action", "default"), "detail", r.get("detail"), "created", Data.now()));
		return Res.json(Json.obj("success", true));
	}

	private Res myApps(Req r) {
		User u = r.user();
		putDevice(u, r, "imei", "model");
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String pkg : u.apps.keySet()) {
			m.put(pkg, Json.obj("hidden", u.hidden.contains(pkg), "friends", friendIdsWith(u, pkg)));
		}
		return Res.json(m);
	}

	private List<Object> friendIdsWith(User u, String pkg) {
		List<Object> ids = new ArrayList<Object>();
		for (String id : u.friends) {
			User f = d.users.get(id);
			if (f.apps.containsKey(pkg) && !f.hidden.contains(pkg) && d.visibleTo(f, u)) ids.add(id);
		}
		return ids;
	}

	private Res blacklist(Req r, boolean add) {
		User u = r.user();
		App a = needApp(r, "package_name");
		if (add) {
			u.hidden.add(a.pkg);
		} else {
			u.hidden.remove(a.pkg);
		}
		return Res.json(Json.obj("message", a.title + (add ? " is now hidden from others" : " is visible again")));
	}

	// ---- C: bookmarks ----

	private Res bookmark(Req r, boolean add) {
		User u = r.user();
		if (u.type != Data.FULL) throw new Fail(400, "Please create an account to bookmark apps");
		String pkg = r.need("pn");
		if (add) {
			if (!d.apps.containsKey(pkg)) throw new Fail(404, "App not found");
			if (!u.bookmarks.containsKey(pkg)) {
				u.bookmarks.put(pkg, Data.now());
			}
		} else {
			u.bookmarks.remove(pkg);
		}
		return Res.json(Json.obj("count", u.bookmarks.size()));
	}

	private Res clearBookmarks(Req r) {
		User u = r.user();
		if (!"clear".equals(r.get("action"))) throw new Fail(400, "Unknown action");
		u.bookmarks.clear();
		return Res.json(Json.obj("success", true, "count", 0));
	}

	// ---- D: friends ----

	private Res friendRequests(Req r) {
		User u = r.user();
		List<User> l = new ArrayList<User>();
		for (String id : u.requestsIn.keySet()) l.add(0, d.users.get(id));
		return page(r, users(l, u), null);
	}

	private void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		a.requestsIn.remove(b.id);
		b.requestsIn.remove(a.id);
		d.event(a, "friend_add", null, Data.now()).otherUid = b.id;
		d.event(b, "friend_add", null, Data.now()).otherUid = a.id;
	}

	private Res manageRequest(Req r) {
		User u = r.user();
		User from = other(r, "from_id");
		if (!u.requestsIn.containsKey(from.id)) throw new Fail(404, "No friend request from " + from.username);
		if ("true".equals(r.get("confirm"))) {
			befriend(u, from);
			d.notify(from, 4, u.picture, "<b>" + Data.html(u.username) + "</b> accepted your friend request", null);
		} else {
			u.requestsIn.remove(from.id);
		}
		return Res.json(Json.obj("success", true, "number_friends", u.friends.size()));
	}

	Map<String, Object> addFriend(User u, String id) {
		User t = d.users.get(id);
		if (t == null) throw new Fail(404, "No such user");
		if (t == u || u.friends.contains(t.id)) {
			throw new Fail(400, t == u ? "You cannot add yourself" : t.username + " is already your friend");
		}
		if (t.avatar || u.requestsIn.containsKey(t.id)) {
			befriend(u, t);
			return Json.obj("status", "added", "avatar", t.avatar, "message", t.username + " is now your friend");
		}
		if (!t.requestsIn.containsKey(u.id)) {
			t.requestsIn.put(u.id, Data.now());
			d.notify(t, 3, u.picture, "<b>" + Data.html(u.username) + "</b> wants to be your friend", "torneza://user?uid=" + u.id);
		}
		return Json.obj("status", "requested", "avatar", false, "message", "Friend request sent to " + t.username);
	}

	private Res addFriends(Req r) {
		User u = r.user();
		int n = 0;
		for (Object id : jsonArray(r.need("ids"))) {
			try {
				addFriend(u, String.valueOf(id));
				n++;
			} catch (Fail f) {
				// already a friend or gone: the others still go out
			}
		}
		return Res.json(Json.obj("count", n));
	}

	private static List<?> jsonArray(String s) {
		try {
			return (List<?>) Json.parse(s);
		} catch (RuntimeException e) {
			throw new Fail(400, "Expected a JSON array");
		}
	}

	private Res removeFriend(Req r) {
		User u = r.user();
		User f = other(r, "id");
		if (!u.friends.remove(f.id)) throw new Fail(404, f.username + " is not your friend");
		f.friends.remove(u.id);
		return Res.json(Json.obj("success", true, "number_friends", u.friends.size()));
	}

	private Res inviteByMail(Req r) {
		User u = r.user();
		String email = r.need("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Please enter a valid e-mail address");
		String link = (String) d.accountJson(u).get("invite_url");
		d.invites.add(Json.obj("user_id", u.id, "email", email, "created", Data.now()));
		d.mails.add(Json.obj("to", email, "subject", u.username + " invites you to TorneZa", "text",
				u.username + " shares apps on TorneZa: " + link, "created", Data.now()));
		return Res.json(Json.obj("message", "Invitation sent to " + email));
	}

	private Data.FbUser facebookOf(User u) {
		Data.FbUser f = u.fbId == null ? null : d.fbUsers.get(u.fbId);
		boolean valid = false;
		for (String[] t : d.fbTokens.values()) {
			valid |= f != null && t[0].equals(f.id) && Long.parseLong(t[1]) >= Data.now();
		}
		if (!valid) {
			throw new Fail(401, "Please sign in with Facebook", Json.obj("message", "Please sign in with Facebook", "code", "fb_session"));
		}
		return f;
	}

	private Res fromFacebook(Req r) {
		User u = r.user();
		List<User> l = new ArrayList<User>();
		for (String fb : facebookOf(u).friends) {
			User o = d.byLink("facebook", fb);
			if (o != null && o != u && !u.friends.contains(o.id)) l.add(o);
		}
		return page(r, users(l, u), null);
	}

	private Res inviteFromFacebook(Req r) {
		User u = r.user();
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (String fb : facebookOf(u).friends) {
			if (d.byLink("facebook", fb) == null) l.add(fbContact(fb));
		}
		return page(r, l, null);
	}

	private Map<String, Object> fbContact(String fb) {
		return Json.obj("id", fb, "username", d.fbUsers.get(fb).name, "picture", "http://graph.facebook.com/" + fb + "/picture", "from", 1);
	}

	private Res fromSocial(Req r) {
		User u = r.user();
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		if (u.fbId != null || u.twId == null) {
			for (String fb : facebookOf(u).friends) l.add(fbContact(fb));
		}
		for (User f : friendsOf(u)) {
			if (f.twId != null && u.twId != null) {
				l.add(Json.obj("id", f.twId, "username", d.twUsers.get(f.twId).screenName, "picture", f.picture, "from", 2));
			}
		}
		return page(r, l, null);
	}

	private Res suggested(Req r) {
		User u = r.user();
		boolean separators = "true".equals(r.get("seperators"));
		Set<User> taken = new LinkedHashSet<User>();
		taken.add(u);
		for (String id : u.friends) taken.add(d.users.get(id));
		for (User o : d.users.values()) {
			if (o.requestsIn.containsKey(u.id) || o.type != Data.FULL) taken.add(o);
		}
		List<User> fb = new ArrayList<User>();
		if (u.fbId != null && d.fbUsers.containsKey(u.fbId)) {
			for (String id : d.fbUsers.get(u.fbId).friends) {
				User o = d.byLink("facebook", id);
				if (o != null && taken.add(o)) fb.add(o);
			}
		}
		List<User> fof = new ArrayList<User>();
		for (String id : u.friends) {
			for (String id2 : d.users.get(id).friends) {
				if (taken.add(d.users.get(id2))) fof.add(d.users.get(id2));
			}
		}
		List<User> same = new ArrayList<User>();
		for (User o : d.users.values()) {
			if (!taken.contains(o) && !Collections.disjoint(o.apps.keySet(), u.apps.keySet()) && d.visibleTo(o, u)) {
				taken.add(o);
				same.add(o);
			}
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		group(items, separators, "sep_facebook", "Facebook friends", fb, u);
		group(items, separators, "sep_friends", "Friends of friends", fof, u);
		group(items, separators, "sep_apps", "Same apps as you", same, u);
		return page(r, items, null);
	}

	private void group(List<Map<String, Object>> items, boolean separators, String id, String label, List<User> l, User u) {
		if (l.isEmpty()) return;
		if (separators) {
			items.add(Json.obj("id", id, "separator", true, "display_name", label, "summary", l.size() + (l.size() == 1 ? " person" : " people")));
		}
		items.addAll(users(l, u));
	}

	private Res friendsTop(Req r) {
		User u = r.user();
		boolean games = "1".equals(r.get("c"));
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (String id : u.friends) {
			User f = d.users.get(id);
			if (!d.visibleTo(f, u)) continue;
			for (String pkg : f.apps.keySet()) {
				if (!f.hidden.contains(pkg) && d.apps.get(pkg).game == games) {
					counts.put(pkg, counts.containsKey(pkg) ? counts.get(pkg) + 1 : 1);
				}
			}
		}
		List<App> l = new ArrayList<App>();
		for (String pkg : counts.keySet()) l.add(d.apps.get(pkg));
		sortByCount(l, counts);
		return page(r, apps(l, u), null);
	}

	private static void sortByCount(List<App> l, final Map<String, Integer> counts) {
		Collections.sort(l, new Comparator<App>() {
			public int compare(App a, App b) {
				int c = counts.get(b.pkg) - counts.get(a.pkg);
				return c != 0 ? c : a.title.compareToIgnoreCase(b.title);
			}
		});
	}

	/** Whether an event goes into the wall, around-me and worldwide feeds: the kinds the wall shows, of users the viewer may see. */
	private boolean shown(Event e, User viewer) {
		User o = d.users.get(e.uid);
		return !"updated".equals(e.type) && d.visibleTo(o, viewer) && (e.pkg == null || o == viewer || !o.hidden.contains(e.pkg));
	}

	private Res wall(Req r) {
		User u = r.user();
		List<Event> l = new ArrayList<Event>();
		for (Event e : d.events) {
			if (u.friends.contains(e.uid) && shown(e, u)) l.add(e);
		}
		return page(r, events(l, u), null);
	}

	private Res history(Req r) {
		User u = r.user();
		List<Event> l = new ArrayList<Event>();
		for (Event e : d.events) {
			if (e.uid.equals(u.id)) l.add(e);
		}
		return page(r, events(l, u), null);
	}

	// ---- E: other users ----

	private Res searchUsers(Req r) {
		String q = r.need("q").trim().toLowerCase();
		List<User> l = new ArrayList<User>();
		for (User o : d.users.values()) {
			if (o != r.user && (o.type == Data.FULL || o.avatar)
					&& (o.username.toLowerCase().contains(q) || q.equalsIgnoreCase(o.email))) {
				l.add(o);
			}
		}
		sortByName(l);
		return page(r, users(l, r.user), null);
	}

	private Res showUser(Req r) {
		User o = other(r, "id", "uid");
		Map<String, Object> m = d.userJson(o, r.user);
		boolean visible = d.visibleTo(o, r.user);
		m.put("privacy", o.privacy);
		m.put("visible", visible);
		User viewer = r.user;
		int friendship = viewer == null || viewer == o ? 0 : viewer.friends.contains(o.id) ? 1
				: o.requestsIn.containsKey(viewer.id) ? -1 : viewer.requestsIn.containsKey(o.id) ? -2 : 0;
		m.put("friendship", friendship);
		if (visible) {
			List<App> shown = shownApps(o, viewer, null);
			m.put("number_apps", shown.size());
			m.put("number_bookmarks", o.bookmarks.size());
			m.put("apps", apps(shown, viewer));
			m.put("bookmarks", apps(bookmarked(o), viewer));
			m.put("friends", users(friendsOf(o), viewer));
		}
		return Res.json(m);
	}

	private Res userFriends(Req r) {
		User o = other(r, "id", "uid");
		checkVisible(o, r.user);
		return page(r, users(friendsOf(o), r.user), Json.obj("number_friends", o.friends.size(), "username", o.username));
	}

	private List<App> shownApps(User o, User viewer, Boolean games) {
		List<App> l = new ArrayList<App>();
		for (Installed i : o.apps.values()) {
			App a = d.apps.get(i.pkg);
			if ((o == viewer || !o.hidden.contains(i.pkg)) && (games == null || a.game == games)) l.add(0, a);
		}
		return l;
	}

	private Res userApps(Req r) {
		User o = other(r, "id", "uid");
		checkVisible(o, r.user);
		return page(r, apps(shownApps(o, r.user, "1".equals(r.get("c"))), r.user), Json.obj("username", o.username));
	}

	private Res userBookmarks(Req r) {
		User o = other(r, "id", "uid");
		checkVisible(o, r.user);
		return page(r, apps(bookmarked(o), r.user), Json.obj("username", o.username));
	}

	private Res sendMessage(Req r) {
		User u = r.fullUser("send messages");
		User to = other(r, "uid");
		String text = r.need("message");
		String id = d.next();
		d.messages.add(Json.obj("id", id, "from", u.id, "to", to.id, "message", text, "created", Data.now()));
		d.notify(to, 8, u.picture, "<b>" + Data.html(u.username) + "</b>: " + Data.html(text), null);
		return Res.json(Json.obj("id", id));
	}

	private Res topUsers(Req r) {
		final User viewer = r.user;
		List<User> l = new ArrayList<User>();
		for (User o : d.users.values()) {
			if (o.type == Data.FULL && d.visibleTo(o, viewer) && !o.apps.isEmpty()) l.add(o);
		}
		Collections.sort(l, new Comparator<User>() {
			public int compare(User a, User b) {
				int c = shownApps(b, viewer, null).size() - shownApps(a, viewer, null).size();
				return c != 0 ? c : a.username.compareToIgnoreCase(b.username);
			}
		});
		return page(r, users(l, viewer), Json.obj("title", "Top users"));
	}

	private Res avatars(Req r) {
		List<User> l = new ArrayList<User>();
		for (User o : d.users.values()) {
			if (o.avatar) l.add(o);
		}
		return page(r, users(l, r.user), null);
	}

	// ---- F: catalogue ----

	private Res showApp(Req r) {
		App a = needApp(r, "package_name");
		Map<String, Object> app = d.appJson(a, r.user);
		List<Object> shots = new ArrayList<Object>();
		for (int i = 1; i <= a.screenshots; i++) {
			shots.add("http://screenshots.sharehub.example/" + a.pkg + "_" + i + ".png");
		}
		app.put("screenshots", shots);
		app.put("screenshots_count", a.screenshots);
		if (a.video != null) {
			app.put("video", a.video);
			app.put("video_thumbnail", "http://screenshots.sharehub.example/" + a.pkg + "_video.png");
		}
		List<Object> owners = new ArrayList<Object>();
		for (User o : d.owners(a.pkg)) {
			if (d.visibleTo(o, r.user)) owners.add(Json.obj("id", o.id, "username", o.username, "picture", o.picture));
		}
		app.put("users_list", owners);
		int n = 0;
		for (Comment c : d.comments.values()) n += c.pkg.equals(a.pkg) ? 1 : 0;
		app.put("number_comments", n);
		return Res.json(Json.obj("app", app, "bookmarked", r.user != null && r.user.bookmarks.containsKey(a.pkg)));
	}

	static boolean inCategory(App a, String c) {
		if (c == null || c.length() == 0 || c.equalsIgnoreCase("all")) return true;
		if (c.equalsIgnoreCase("games") || c.equalsIgnoreCase("game")) return a.game;
		if (c.equalsIgnoreCase("apps") || c.equalsIgnoreCase("app")) return !a.game;
		return a.category.equalsIgnoreCase(c);
	}

	static long window(String dd) {
		return "day".equals(dd) ? 86400L : "week".equals(dd) ? 7 * 86400L : 30 * 86400L;
	}

	/** Ranks apps by how many users show them: t = popular|paid|country (owners), trending (installed within d), updated (updated within d). */
	List<App> rank(Iterable<App> from, String t, String c, String cc, long since, User viewer) {
		final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (App a : from) {
			if (!inCategory(a, c) || ("paid".equals(t) && a.price.length() == 0)) continue;
			int n = 0;
			for (User o : d.owners(a.pkg)) {
				Installed i = o.apps.get(a.pkg);
				boolean inWindow = "trending".equals(t) ? i.since >= since : "updated".equals(t) ? i.updated >= since && i.updated > i.since : true;
				if (inWindow && (cc == null || cc.length() == 0 || cc.equalsIgnoreCase(o.country)) && (viewer == null || d.visibleTo(o, viewer) || o.privacy < 2)) {
					n++;
				}
			}
			if (n > 0) counts.put(a.pkg, n);
		}
		List<App> l = new ArrayList<App>();
		for (String pkg : counts.keySet()) l.add(d.apps.get(pkg));
		sortByCount(l, counts);
		return l;
	}

	private Res topApps(Req r) {
		String t = r.get("t", "popular");
		long since = Data.now() - window(r.get("d"));
		return page(r, apps(rank(d.apps.values(), t, r.get("c"), r.get("cc"), since, r.user), r.user), Json.obj("title", title(r)));
	}

	private static String title(Req r) {
		String t = r.get("t", "popular");
		String s = "country".equals(t) ? "Top apps in " + r.get("cc", "your country") : "Top " + t + " apps";
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	private Res searchApps(Req r) {
		String q = r.need("q").trim().toLowerCase();
		List<App> found = new ArrayList<App>();
		for (App a : d.apps.values()) {
			if (a.title.toLowerCase().contains(q) || a.pkg.toLowerCase().contains(q) || a.description.toLowerCase().contains(q)) {
				found.add(a);
			}
		}
		List<App> l = rank(found, "popular", null, null, 0, r.user);
		for (App a : found) {
			if (!l.contains(a)) l.add(a);
		}
		return page(r, apps(l, r.user), null);
	}

	private Res worldwide(Req r) {
		List<Event> l = new ArrayList<Event>();
		for (Event e : d.events) {
			if (e.pkg != null && d.users.get(e.uid).privacy == 0 && shown(e, r.user)) l.add(e);
		}
		return page(r, events(l, r.user), null);
	}

	private Res aroundMe(Req r) {
		User u = r.user;
		String hash = r.get("loc_hash", u == null ? null : u.locHash);
		String country = r.get("country", u == null ? null : u.country);
		String area = r.get("admin_area", u == null ? null : u.adminArea);
		if (hash == null && country == null) throw new Fail(400, "Location unknown");
		List<Event> l = new ArrayList<Event>();
		for (Event e : d.events) {
			boolean near = hash != null && e.locHash != null ? hash.equals(e.locHash)
					: country != null && country.equalsIgnoreCase(e.country) && (area == null || area.equalsIgnoreCase(e.adminArea));
			if (e.pkg != null && near && shown(e, u) && (d.users.get(e.uid).privacy == 0 || d.users.get(e.uid) == u)) {
				l.add(e);
			}
		}
		return page(r, events(l, u), null);
	}

	private Res feelingLucky(Req r) {
		User u = r.user;
		boolean games = "1".equals(r.get("c"));
		List<App> l = new ArrayList<App>();
		for (App a : rank(d.apps.values(), "popular", games ? "games" : "apps", r.get("cc"), 0, u)) {
			if (u == null || !u.apps.containsKey(a.pkg)) l.add(a);
		}
		for (int i = l.size() - 1, moved = 0; i >= moved; i--) {
			if (l.get(i).featured) {
				l.add(0, l.remove(i));
				moved++;
				i++;
			}
		}
		return page(r, apps(l, u), null);
	}

	private Res widget(Req r) {
		List<App> l = new ArrayList<App>();
		if (r.user != null) {
			for (String id : r.user.friends) {
				for (String pkg : d.users.get(id).apps.keySet()) {
					if (!l.contains(d.apps.get(pkg)) && !d.users.get(id).hidden.contains(pkg)) l.add(d.apps.get(pkg));
				}
			}
			l = rank(l, "popular", null, null, 0, r.user);
		}
		if (l.isEmpty()) l = rank(d.apps.values(), "popular", null, null, 0, r.user);
		return Res.json(Json.obj("items", apps(l.subList(0, Math.min(10, l.size())), r.user)));
	}

	// ---- G: comments ----

	private Res comments(Req r) {
		App a = needApp(r, "package_name");
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Comment c : d.comments.values()) {
			if (c.pkg.equals(a.pkg) && c.replyTo == null) l.add(0, d.commentJson(c));
		}
		return page(r, l, Json.obj("title", a.title, "package_name", a.pkg));
	}

	private Comment comment(User u, App a, Req r, String replyTo) {
		String text = r.need("comment").trim();
		Comment c = new Comment();
		c.id = d.next();
		c.pkg = a.pkg;
		c.uid = u.id;
		c.text = text;
		c.replyTo = replyTo;
		c.model = r.get("model");
		c.adminArea = r.get("admin_area", u.adminArea);
		c.created = Data.now();
		c.updated = c.created;
		d.comments.put(c.id, c);
		d.event(u, replyTo == null ? "comment" : "reply", a.pkg, c.created).commentId = c.id;
		return c;
	}

	private Res addComment(Req r) {
		User u = r.fullUser("comment");
		App a = needApp(r, "package_name");
		Comment c = comment(u, a, r, null);
		Set<String> told = new LinkedHashSet<String>();
		for (Comment o : d.comments.values()) {
			if (o.pkg.equals(a.pkg) && !o.uid.equals(u.id) && told.add(o.uid)) {
				d.notify(d.users.get(o.uid), 1, Data.iconUrl(a.pkg), "<b>" + Data.html(u.username) + "</b> commented on <b>"
						+ Data.html(a.title) + "</b>", "torneza://replies?comment_id=" + c.id);
			}
		}
		return Res.json(d.commentJson(c));
	}

	private Comment topicOf(Req r) {
		Comment c = d.comments.get(r.need("comment_id"));
		if (c == null) throw new Fail(404, "Comment not found");
		return c.replyTo != null ? d.comments.get(c.replyTo) : c;
	}

	private Res topic(Req r) {
		Comment t = topicOf(r);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Comment c : d.comments.values()) {
			if (t.id.equals(c.replyTo)) l.add(d.commentJson(c));
		}
		Map<String, Object> head = d.commentJson(t);
		head.put("title", d.apps.get(t.pkg).title);
		return page(r, l, head);
	}

	private Res addReply(Req r) {
		User u = r.fullUser("reply");
		Comment t = topicOf(r);
		Comment c = comment(u, d.apps.get(t.pkg), r, t.id);
		t.replies++;
		t.updated = c.created;
		if (!t.uid.equals(u.id)) {
			d.notify(d.users.get(t.uid), 2, u.picture, "<b>" + Data.html(u.username) + "</b> replied to your comment on <b>"
					+ Data.html(d.apps.get(t.pkg).title) + "</b>", "torneza://replies?comment_id=" + t.id);
		}
		return Res.json(d.commentJson(c));
	}

	// ---- H: notifications, recommendations ----

	private Res notifications(Req r) {
		User u = r.user();
		long latest = 0;
		try {
			latest = Long.parseLong(r.get("latest_nid", "0"));
		} catch (NumberFormatException e) {
			// "" = nothing stored yet
		}
		List<Object> l = new ArrayList<Object>();
		for (Notif n : d.notifs) {
			if (n.uid.equals(u.id) && (!n.read || Long.parseLong(n.id) > latest)) l.add(0, d.notifJson(n));
		}
		return Res.json(Json.obj("items", l));
	}

	private Res markRead(Req r) {
		User u = r.user();
		List<?> ids = jsonArray(r.need("read_ids"));
		int n = 0;
		for (Notif x : d.notifs) {
			if (x.uid.equals(u.id) && ids.contains(x.id) && !x.read) {
				x.read = true;
				n++;
			}
		}
		return Res.json(Json.obj("count", n));
	}

	private Res recommend(Req r) {
		User u = r.user();
		App a = needApp(r, "package_name");
		List<?> ids = jsonArray(r.need("payload"));
		List<Object> sent = new ArrayList<Object>();
		for (Object id : ids) {
			User to = d.users.get(String.valueOf(id));
			if (to != null && to != u) {
				d.notify(to, 5, Data.iconUrl(a.pkg), "<b>" + Data.html(u.username) + "</b> recommends <b>" + Data.html(a.title)
						+ "</b>" + (r.get("message", "").length() > 0 ? ": " + Data.html(r.get("message")) : ""),
						"torneza://app?pname=" + a.pkg);
				sent.add(to.id);
			}
		}
		if (sent.isEmpty()) throw new Fail(400, "No recipients");
		d.recommendations.add(Json.obj("from", u.id, "to", sent, "package_name", a.pkg, "message", r.get("message"), "created", Data.now()));
		return Res.json(Json.obj("count", sent.size()));
	}
}
