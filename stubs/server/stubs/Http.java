// Stand-in for the backend's web layer: one request (query + form parameters, body, headers) and one answer of
// the stand-in server, and the error an endpoint throws to answer {"message": ...}.
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http {

	private Http() {
	}

	static final class Req {
		String method, path, scheme, host, contentType = "";
		byte[] body = new byte[0];
		Map<String, List<String>> headers;
		final List<String[]> params = new ArrayList<String[]>(); // arrival order: query, then form
		Data.User user; // caller, when aid and sig check out

		String get(String name) {
			String v = null;
			for (String[] p : params) {
				if (p[0].equals(name)) v = p[1];
			}
			return v;
		}

		String get(String name, String def) {
			String v = get(name);
			return v == null ? def : v;
		}

		String need(String name) {
			String v = get(name);
			if (v == null || v.trim().length() == 0) throw new Fail(400, "Missing parameter " + name);
			return v;
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		boolean has(String name) {
			return get(name) != null;
		}

		String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		Data.User user() {
			if (user == null) throw new Fail(403, "Please sign in first");
			return user;
		}

		Data.User fullUser(String what) {
			if (user().type != Data.FULL) throw new Fail(403, "Please create an account to " + what);
			return user;
		}
	}

	static final class Res {
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		static Res json(int status, Object value) {
			Res r = new Res();
			r.status = status;
			r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Res json(Object value) {
			return json(200, value);
		}

		static Res bytes(String type, byte[] b) {
			Res r = new Res();
			r.contentType = type;
			r.body = b;
			return r;
		}

		static Res redirect(int status, String location, String html) {
			Res r = bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			r.status = status;
			r.headers.put("Location", location);
			return r;
		}
	}

	/** Thrown by an endpoint: answered as status + {"message": text}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final Object body;

		Fail(int status, String message) {
			this(status, message, Json.obj("message", message));
		}

		Fail(int status, String message, Object body) {
			super(message);
			this.status = status;
			this.body = body;
		}
	}

	static void parseQuery(String q, List<String[]> into) {
		if (q == null || q.length() == 0) return;
		for (String part : q.split("&")) {
			if (part.length() == 0) continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			into.add(new String[] { decode(k), decode(v) });
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return s;
		}
	}

	/** The parts of a multipart/form-data body: name -> bytes (file parts and text parts alike). */
	static Map<String, byte[]> multipart(Req r) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		int b = r.contentType.indexOf("boundary=");
		if (b < 0) return parts;
		String boundary = r.contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = r.body;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int nextPos = indexOf(body, delim, start);
			if (headEnd < 0 || nextPos < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			int n = head.indexOf("name=\"");
			if (n >= 0) {
				String name = head.substring(n + 6, head.indexOf('"', n + 6));
				int end = nextPos - 2; // CRLF before the delimiter
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(body, headEnd + 4, Math.max(0, end - headEnd - 4));
				parts.put(name, out.toByteArray());
			}
			pos = nextPos;
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
