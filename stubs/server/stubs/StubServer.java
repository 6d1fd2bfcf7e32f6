// Stand-in for the app's backend and the outside services it calls (api.torneza.com and the other API hosts,
// Facebook Graph, Twitter, the URL shortener, image hosts): one in-memory server on 127.0.0.1:443 (TLS) and :80
// that routes on the path and ignores Host, plus a small Java API for tests where a real service has a side door.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import stubs.Http.Fail;
import stubs.Http.Req;
import stubs.Http.Res;

/**
 * Serves every host through one handler: paths under /3/ go to Api, all others to Outside, and one
 * lock on the shared Data serializes every request and every public method, so no two requests are
 * ever served side by side. The public methods change that same state directly, without passing
 * through any HTTP check.
 */
public final class StubServer implements HttpHandler {

	private final Data d = new Data();
	private final Api api = new Api(d);
	private final Outside outside = new Outside(d);
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpsServer https;
	private HttpServer http;
	private ExecutorService pool;

	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer();
		s.start();
		System.out.println("stand-in server on 127.0.0.1 https:" + s.https.getAddress().getPort() + " http:" + s.http.getAddress().getPort());
	}

	/** Listens on 127.0.0.1:443 (TLS, keystore from -Dstub.keystore, password changeit, alias server) and :80. */
	public synchronized void start() throws IOException {
		if (https != null) throw new IllegalStateException("stand-in server already started");
		String keystore = System.getProperty("stub.keystore");
		if (keystore == null) {
			throw new IllegalStateException("stand-in server: system property stub.keystore (keystore of alias 'server') is not set");
		}
		int httpsPort = Integer.getInteger("stub.httpsPort", 443);
		int httpPort = Integer.getInteger("stub.httpPort", 80);
		SSLContext ssl;
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(keystore);
			try {
				ks.load(in, "changeit".toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server: cannot load keystore " + keystore + ": " + e, e);
		}
		InetAddress lo = InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
		pool = Executors.newCachedThreadPool();
		try {
			https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
		} catch (IOException e) {
			pool.shutdown();
			throw new IOException("stand-in server: cannot listen on 127.0.0.1:" + httpsPort + " (taken by another run?): " + e, e);
		}
		try {
			http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		} catch (IOException e) {
			https.stop(0);
			https = null;
			pool.shutdown();
			throw new IOException("stand-in server: cannot listen on 127.0.0.1:" + httpPort + " (taken by another run?): " + e, e);
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		http.createContext("/", this);
		https.setExecutor(pool);
		http.setExecutor(pool);
		https.start();
		http.start();
	}

	public synchronized void stop() {
		if (https != null) {
			https.stop(0);
			http.stop(0);
			pool.shutdownNow();
			https = null;
			http = null;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Res res;
		Req r = new Req();
		try {
			r.method = ex.getRequestMethod();
			r.scheme = ex instanceof HttpsExchange ? "https" : "http";
			r.headers = ex.getRequestHeaders();
			r.host = r.header("Host");
			r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
			Http.parseQuery(ex.getRequestURI().getRawQuery(), r.params);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			r.body = body.toByteArray();
			r.contentType = r.header("Content-Type") == null ? "" : r.header("Content-Type");
			if (r.contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				Http.parseQuery(r.bodyText(), r.params);
			}
			synchronized (d) {
				try {
					// Host is never consulted in routing, so every host name reaches the same
					// handlers, where the real hosts each serve only their own paths.
					res = r.path.startsWith("/3/") ? api.handle(r, r.path.substring(3)) : outside.handle(r, r.path);
				} catch (Fail f) {
					res = Res.json(f.status, f.body);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			res = Res.json(500, Json.obj("message", "Server error: " + e));
		}
		requests.add(r.method + " " + r.path + " " + res.status);
		if (Boolean.getBoolean("stub.verbose")) {
			System.out.println("stub: " + r.method + " " + r.scheme + "://" + r.host + r.path + " -> " + res.status);
		}
		ex.getResponseHeaders().set("Content-Type", res.contentType);
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		boolean noBody = "HEAD".equals(r.method) || res.body.length == 0;
		ex.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
		if (!noBody) {
			OutputStream out = ex.getResponseBody();
			out.write(res.body);
			out.close();
		}
		ex.close();
	}

	// ---- side doors for tests (what a real service would let an operator or an outside service do) ----

	/** "METHOD path status" of every request served so far. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** Chooses the Facebook user that the next oauth/access_token call signs in (made with this id if new). */
	public String signInFacebook(String fbId) {
		synchronized (d) {
			if (!d.fbUsers.containsKey(fbId)) {
				Data.FbUser f = d.newFbUser("Facebook User " + fbId);
				d.fbUsers.remove(f.id);
				f.id = fbId;
				d.fbUsers.put(fbId, f);
			}
			d.fbSignedIn = fbId;
			return fbId;
		}
	}

	/** A new Facebook identity; returns its id. */
	public String newFacebookUser(String name) {
		synchronized (d) {
			return d.newFbUser(name).id;
		}
	}

	public void makeFacebookFriends(String fbIdA, String fbIdB) {
		synchronized (d) {
			d.fbUsers.get(fbIdA).friends.add(fbIdB);
			d.fbUsers.get(fbIdB).friends.add(fbIdA);
		}
	}

	/** Makes every Facebook access token given so far expire. */
	public void expireFacebookTokens() {
		synchronized (d) {
			for (String[] t : d.fbTokens.values()) t[1] = "0";
		}
	}

	/** Withdraws every Twitter access token given so far, as a user revoking the app's access would. */
	public void revokeTwitterTokens() {
		synchronized (d) {
			// A revoked token is replaced by a new random value, so later tweet calls answer 401
			// Could not authenticate you; Twitter reports a revoked token with its own
			// invalid-or-expired-token error instead.
			for (Data.TwUser t : d.twUsers.values()) t.token = t.id + "-" + Data.randomHex(12);
		}
	}

	/** Chooses the Twitter user the next twitter login.php signs in (made if new); returns its id. */
	public String signInTwitter(String screenName) {
		synchronized (d) {
			for (Data.TwUser t : d.twUsers.values()) {
				if (t.screenName.equals(screenName)) {
					d.twSignedIn = t.id;
					return t.id;
				}
			}
			d.twSignedIn = d.newTwUser(screenName).id;
			return d.twSignedIn;
		}
	}

	/** Chooses the Google user the next google login.php signs in (made if new); returns its id. */
	public String signInGoogle(String email) {
		synchronized (d) {
			for (Map.Entry<String, String[]> g : d.googleUsers.entrySet()) {
				if (g.getValue()[0].equals(email)) {
					d.googleSignedIn = g.getKey();
					return g.getKey();
				}
			}
			d.googleSignedIn = newGoogle(d, email);
			return d.googleSignedIn;
		}
	}

	static String newGoogle(Data d, String email) {
		String id = String.valueOf(9000000 + d.googleUsers.size() + 1);
		String mail = email != null ? email : "google.user" + (d.googleUsers.size() + 1) + "@gmail.example";
		d.googleUsers.put(id, new String[] { mail, mail.substring(0, mail.indexOf('@')) });
		return id;
	}

	/** Registers an account as auth/torneza/register.json would; returns {id, secret}. */
	public String[] createAccount(String username, String email, String password) {
		synchronized (d) {
			Data.User u = d.newUser(Data.FULL, username);
			u.email = email;
			u.passSha1 = Data.sha1Hex(password);
			return new String[] { u.id, u.secret };
		}
	}

	/** An "avatar" persona account (friend requests to it are accepted at once); returns its id. */
	public String createAvatar(String username, String bio) {
		synchronized (d) {
			Data.User u = d.newUser(Data.FULL, username);
			u.avatar = true;
			u.bio = bio;
			return u.id;
		}
	}

	/** The apps a user's device reports, as account/sync_apps.json would store them. */
	public void reportApps(String userId, String... packages) {
		synchronized (d) {
			Data.User u = d.users.get(userId);
			for (String pkg : packages) {
				d.app(pkg, null);
				if (!u.apps.containsKey(pkg)) {
					Data.Installed i = new Data.Installed();
					i.pkg = pkg;
					i.since = Data.now();
					i.updated = i.since;
					u.apps.put(pkg, i);
				}
			}
		}
	}

	/** A friend request that a user sends from another device, as friends/add.json would take it. */
	public void requestFriend(String fromUserId, String toUserId) {
		synchronized (d) {
			api.addFriend(d.users.get(fromUserId), toUserId);
		}
	}

	/** A bookmark that a user makes on another device, as account/bookmarks/add.json would store it. */
	public void bookmark(String userId, String pkg) {
		synchronized (d) {
			d.app(pkg, null);
			d.users.get(userId).bookmarks.put(pkg, Data.now());
		}
	}

	public void makeFriends(String userIdA, String userIdB) {
		synchronized (d) {
			d.users.get(userIdA).friends.add(userIdB);
			d.users.get(userIdB).friends.add(userIdA);
		}
	}

	/**
	 * Store data of an app (what a market would tell the backend): keys title, description, creator, price,
	 * category, video (strings), rating (number), min_sdk, ribbon, screenshots (ints), featured, game (booleans).
	 */
	public void setAppInfo(String pkg, Map<String, Object> info) {
		synchronized (d) {
			Data.App a = d.app(pkg, (String) info.get("title"));
			a.description = info.containsKey("description") ? (String) info.get("description") : a.description;
			a.creator = info.containsKey("creator") ? (String) info.get("creator") : a.creator;
			a.price = info.containsKey("price") ? (String) info.get("price") : a.price;
			a.category = info.containsKey("category") ? (String) info.get("category") : a.category;
			a.video = info.containsKey("video") ? (String) info.get("video") : a.video;
			a.rating = info.containsKey("rating") ? ((Number) info.get("rating")).doubleValue() : a.rating;
			a.minSdk = info.containsKey("min_sdk") ? ((Number) info.get("min_sdk")).intValue() : a.minSdk;
			a.ribbon = info.containsKey("ribbon") ? ((Number) info.get("ribbon")).intValue() : a.ribbon;
			a.screenshots = info.containsKey("screenshots") ? ((Number) info.get("screenshots")).intValue() : a.screenshots;
			a.featured = info.containsKey("featured") ? (Boolean) info.get("featured") : a.featured;
			a.game = info.containsKey("game") ? (Boolean) info.get("game") : a.category.toUpperCase().startsWith("GAME");
		}
	}

	/** The remote dialog that account/home.json hands out (notes 3.9 keys); null for none. */
	public void setDialog(Map<String, Object> dialog) {
		synchronized (d) {
			d.dialog = dialog;
		}
	}

	/** The account as the client would receive it (with secret), or null. */
	public Map<String, Object> account(String userId) {
		synchronized (d) {
			return d.users.containsKey(userId) ? d.accountJson(d.users.get(userId)) : null;
		}
	}

	/** Id of the account with this username or e-mail, or null. */
	public String findAccount(String usernameOrEmail) {
		synchronized (d) {
			Data.User u = d.byName(usernameOrEmail) != null ? d.byName(usernameOrEmail) : d.byEmail(usernameOrEmail);
			return u == null ? null : u.id;
		}
	}

	public List<String> installedApps(String userId) {
		synchronized (d) {
			return new ArrayList<String>(d.users.get(userId).apps.keySet());
		}
	}

	public List<Map<String, Object>> notifications(String userId) {
		synchronized (d) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Data.Notif n : d.notifs) {
				if (n.uid.equals(userId)) l.add(d.notifJson(n));
			}
			return l;
		}
	}

	public List<Map<String, Object>> tweets() {
		return copy(d.tweets);
	}

	public List<Map<String, Object>> facebookPosts() {
		return copy(d.fbPosts);
	}

	/** E-mails the backend sent (password reset, invitations): to, subject, text, created. */
	public List<Map<String, Object>> mails() {
		return copy(d.mails);
	}

	public List<Map<String, Object>> messages() {
		return copy(d.messages);
	}

	public List<Map<String, Object>> activityLog() {
		return copy(d.log);
	}

	public List<Map<String, Object>> recommendations() {
		return copy(d.recommendations);
	}

	private List<Map<String, Object>> copy(List<Map<String, Object>> l) {
		synchronized (d) {
			return new ArrayList<Map<String, Object>>(l);
		}
	}
}
