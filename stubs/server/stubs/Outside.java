// Stand-in for the services outside the backend that the app calls: Facebook's Graph API (the routes the Facebook stand-in calls),
// Twitter's statuses/update (OAuth 1 HMAC-SHA1 check), the Google URL shortener and goo.gl links, and the image
// hosts (uploaded pictures as stored; icons, screenshots and avatars as small solid-colour PNGs).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.Http.Fail;
import stubs.Http.Req;
import stubs.Http.Res;

/**
 * Answers, from the shared Data, the Facebook, Twitter, URL-shortener and image-host paths,
 * choosing the service by path alone; it keeps far fewer checks than those services and serves
 * generated solid-colour PNGs where they serve real images.
 */
final class Outside {

	private final Data d;

	Outside(Data d) {
		this.d = d;
	}

	Res handle(Req r, String p) {
		if (p.equals("/oauth/access_token")) return fbAccessToken(r);
		if (p.equals("/me")) return fbMe(r);
		if (p.equals("/me/friends")) return fbFriends(r);
		if (p.matches("/[^/]+/feed")) return fbFeed(r, p.substring(1, p.length() - 5));
		if (p.matches("/[^/]+/picture")) return fbPicture(p.substring(1, p.length() - 8));
		if (p.equals("/1/statuses/update.json")) return tweet(r);
		if (p.equals("/urlshortener/v1/url")) return shorten(r);
		if (p.startsWith("/pictures/")) return stored(p);
		if (p.matches("/[^/]+\\.(png|jpg|jpeg)") || p.matches("/(twitter|google)/[^/]+\\.png")) return placeholder(p);
		if (p.matches("/[A-Za-z0-9]+") && d.shortUrls.containsKey(p.substring(1))) {
			String url = d.shortUrls.get(p.substring(1));
			return Res.redirect(301, url, "<a href=\"" + Data.html(url) + "\">moved here</a>");
		}
		throw new Fail(404, "Nothing at " + p);
	}

	// ---- Facebook ----

	private static Fail oauthError(String message) {
		// Facebook's OAuthException objects also carry a numeric code, such as 190 for token
		// errors; this stub sends only type and message.
		return new Fail(400, message, Json.obj("error", Json.obj("type", "OAuthException", "message", message)));
	}

	private Res fbAccessToken(Req r) {
		// Facebook also requires client_secret, redirect_uri and code and rejects wrong ones; this
		// stub ignores them and signs in the chosen or a new user.
		if (r.get("client_id", "").length() == 0) throw oauthError("Missing client_id parameter.");
		Data.FbUser f = d.fbSignedIn != null ? d.fbUsers.get(d.fbSignedIn) : d.newFbUser(null);
		d.fbSignedIn = f.id;
		String token = "fb" + Data.randomHex(20);
		d.fbTokens.put(token, new String[] { f.id, String.valueOf(Data.now() + 86400) });
		return Res.json(Json.obj("access_token", token, "expires_in", 86400));
	}

	private Data.FbUser fbUser(Req r) {
		String[] t = d.fbTokens.get(r.get("access_token", ""));
		if (t == null) throw oauthError("Invalid OAuth access token.");
		if (Long.parseLong(t[1]) < Data.now()) throw oauthError("Error validating access token: Session has expired.");
		return d.fbUsers.get(t[0]);
	}

	private Res fbMe(Req r) {
		Data.FbUser f = fbUser(r);
		return Res.json(Json.obj("id", f.id, "name", f.name, "email", f.email));
	}

	private Res fbFriends(Req r) {
		List<Object> l = new ArrayList<Object>();
		for (String id : fbUser(r).friends) l.add(Json.obj("id", id, "name", d.fbUsers.get(id).name));
		return Res.json(Json.obj("data", l));
	}

	private Res fbFeed(Req r, String target) {
		Data.FbUser f = fbUser(r);
		// Facebook answers a GET on a feed with its posts; this stub rejects every method but
		// POST.
		if (!"POST".equals(r.method)) throw oauthError("Only posting to a feed is served here.");
		String to = target.equals("me") ? f.id : target;
		if (!d.fbUsers.containsKey(to)) {
			throw new Fail(400, "(#803) Some of the aliases you requested do not exist: " + target,
					Json.obj("error", Json.obj("type", "OAuthException", "message", "(#803) Some of the aliases you requested do not exist: " + target)));
		}
		String id = to + "_" + d.next();
		Map<String, Object> post = Json.obj("id", id, "from", f.id, "to", to, "created", Data.now());
		for (String[] p : r.params) {
			if (!p[0].equals("access_token")) post.put(p[0], p[1]);
		}
		d.fbPosts.add(post);
		return Res.json(Json.obj("id", id));
	}

	private Res fbPicture(String id) {
		if (!d.fbUsers.containsKey(id)) {
			throw oauthError("(#803) Some of the aliases you requested do not exist: " + id);
		}
		// Facebook answers this path with a redirect to the image and honours a type parameter;
		// this stub sends a 50 by 50 PNG directly.
		return Res.bytes("image/png", png(50, 50, colour("fb" + id)));
	}

	// ---- Twitter ----

	private Res tweet(Req r) {
		String auth = r.header("Authorization");
		Map<String, String> oauth = new java.util.LinkedHashMap<String, String>();
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String part : auth.substring(6).split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					oauth.put(part.substring(0, eq).trim(), Http.decode(part.substring(eq + 1).trim().replace("\"", "")));
				}
			}
		}
		Data.TwUser t = null;
		for (Data.TwUser x : d.twUsers.values()) {
			if (x.token.equals(oauth.get("oauth_token")) && d.byLink("twitter", x.id) != null) t = x;
		}
		if (t == null || !d.twConsumerKey.equals(oauth.get("oauth_consumer_key"))) {
			throw new Fail(401, "Could not authenticate you.", Json.obj("error", "Could not authenticate you."));
		}
		// oauth_timestamp only enters the signature here, while Twitter also rejects a request
		// whose timestamp is far from its clock.
		if (!signature(r, oauth, t.tokenSecret).equals(oauth.get("oauth_signature"))) {
			throw new Fail(401, "Invalid signature", Json.obj("error", "Incorrect signature"));
		}
		String status = r.get("status", "");
		if (status.length() == 0 || status.codePointCount(0, status.length()) > 140) {
			throw new Fail(403, "Status is over 140 characters.", Json.obj("error", status.length() == 0 ? "Missing status." : "Status is over 140 characters."));
		}
		// Twitter rejects a status that repeats the user's previous one; this stub accepts
		// duplicates.
		String id = d.next();
		d.tweets.add(Json.obj("id", id, "text", status, "screen_name", t.screenName, "created", Data.now()));
		return Res.json(Json.obj("id", id, "id_str", id, "text", status, "user", Json.obj("id", t.id, "screen_name", t.screenName)));
	}

	/** OAuth 1.0 HMAC-SHA1 over method, URL and the oauth, query and form parameters (RFC 5849 3.4). */
	private String signature(Req r, Map<String, String> oauth, String tokenSecret) {
		List<String[]> ps = new ArrayList<String[]>();
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
				ps.add(new String[] { pct(e.getKey()), pct(e.getValue()) });
			}
		}
		for (String[] p : r.params) ps.add(new String[] { pct(p[0]), pct(p[1]) });
		Collections.sort(ps, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder norm = new StringBuilder();
		for (String[] p : ps) norm.append(norm.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
		String host = r.host == null ? "api.twitter.com" : r.host.toLowerCase();
		if (host.endsWith(r.scheme.equals("https") ? ":443" : ":80")) host = host.substring(0, host.lastIndexOf(':'));
		String base = r.method + "&" + pct(r.scheme + "://" + host + r.path) + "&" + pct(norm.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((pct(d.twConsumerSecret) + "&" + pct(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String pct(String s) {
		return Http.encode(s).replace("*", "%2A").replace("%7E", "~");
	}

	// ---- URL shortener ----

	private Res shorten(Req r) {
		Object longUrl = null;
		try {
			longUrl = ((Map<?, ?>) Json.parse(r.bodyText())).get("longUrl");
		} catch (RuntimeException e) {
			// answered below
		}
		if (!(longUrl instanceof String) || ((String) longUrl).length() == 0) {
			throw new Fail(400, "Required longUrl", Json.obj("error", Json.obj("code", 400, "message", "Required")));
		}
		String code = null;
		for (Map.Entry<String, String> e : d.shortUrls.entrySet()) {
			if (e.getValue().equals(longUrl)) code = e.getKey();
		}
		if (code == null) {
			code = Long.toString(Long.parseLong(d.next()) * 7919, 36);
			d.shortUrls.put(code, (String) longUrl);
		}
		return Res.json(Json.obj("kind", "urlshortener#url", "id", "http://goo.gl/" + code, "longUrl", longUrl));
	}

	// ---- images ----

	private Res stored(String p) {
		byte[] b = d.pictures.get(p.replace("_large.jpg", ".jpg"));
		if (b == null) throw new Fail(404, "No picture at " + p);
		return Res.bytes("image/jpeg", b);
	}

	private Res placeholder(String p) {
		String name = p.substring(p.lastIndexOf('/') + 1, p.lastIndexOf('.'));
		if (p.startsWith("/twitter/") || p.startsWith("/google/") || name.matches("anonymous\\d+(_large)?")) {
			return Res.bytes("image/png", png(64, 64, colour(name.replace("_large", ""))));
		}
		String[] suffixes = { "", "_small", "_featured_small", "_video" };
		for (String s : suffixes) {
			if (name.endsWith(s) && d.apps.containsKey(name.substring(0, name.length() - s.length()))) {
				String pkg = name.substring(0, name.length() - s.length());
				return Res.bytes("image/png", s.equals("_featured_small") || s.equals("_video") ? png(240, 100, colour(pkg + s))
						: png(s.length() == 0 ? 72 : 36, s.length() == 0 ? 72 : 36, colour(pkg)));
			}
		}
		int u = name.lastIndexOf('_');
		if (u > 0 && name.substring(u + 1).matches("\\d+") && d.apps.containsKey(name.substring(0, u))) {
			Data.App a = d.apps.get(name.substring(0, u));
			int n = Integer.parseInt(name.substring(u + 1));
			if (n >= 1 && n <= a.screenshots) return Res.bytes("image/png", png(120, 200, colour(name)));
		}
		throw new Fail(404, "No image at " + p);
	}

	static int colour(String key) {
		int h = key.hashCode() * 0x9E3779B1;
		return (h ^ (h >>> 15)) & 0xffffff;
	}

	/** A w x h PNG of one colour (truecolour, 8 bits). */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) z.write(row);
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream i = new DataOutputStream(ihdr);
			i.writeInt(w);
			i.writeInt(h);
			i.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(o, "IHDR", ihdr.toByteArray());
			chunk(o, "IDAT", raw.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		o.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt((int) crc.getValue());
	}
}
