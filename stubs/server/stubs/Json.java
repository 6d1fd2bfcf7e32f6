// Stand-in for the backend's JSON layer: a small JSON reader and writer for the stand-in server (the test class
// path keeps the server free of android classes, so org.json is not used here).
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

	private Json() {
	}

	/** Builds an object from key/value pairs; null values are left out (the server never sends JSON null). */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	// ---- writer ----

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (e.getValue() == null) continue;
				if (!first) sb.append(',');
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<Object>) v) {
				if (!first) sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "0" : String.valueOf(d));
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v.toString());
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	// ---- reader ----

	/** Parses a JSON text: objects become Maps, arrays Lists, numbers Long or Double. Throws IllegalArgumentException. */
	public static Object parse(String text) {
		Json.Reader r = new Json.Reader(text);
		r.ws();
		Object v = r.value();
		r.ws();
		if (r.pos != text.length()) throw r.fail("trailing text");
		return v;
	}

	private static final class Reader {
		final String s;
		int pos;

		Reader(String s) {
			this.s = s;
		}

		IllegalArgumentException fail(String what) {
			return new IllegalArgumentException("bad JSON (" + what + ") at " + pos);
		}

		void ws() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		char peek() {
			if (pos >= s.length()) throw fail("end of text");
			return s.charAt(pos);
		}

		void expect(char c) {
			if (peek() != c) throw fail("expected " + c);
			pos++;
		}

		Object value() {
			char c = peek();
			if (c == '{') {
				pos++;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				ws();
				if (peek() == '}') {
					pos++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					ws();
					m.put(k, value());
					ws();
					if (peek() == ',') {
						pos++;
					} else {
						expect('}');
						return m;
					}
				}
			}
			if (c == '[') {
				pos++;
				List<Object> l = new ArrayList<Object>();
				ws();
				if (peek() == ']') {
					pos++;
					return l;
				}
				while (true) {
					ws();
					l.add(value());
					ws();
					if (peek() == ',') {
						pos++;
					} else {
						expect(']');
						return l;
					}
				}
			}
			if (c == '"') return string();
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String num = s.substring(start, pos);
			try {
				if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) return Long.valueOf(num);
				return Double.valueOf(num);
			} catch (NumberFormatException e) {
				throw fail("value");
			}
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = peek();
				pos++;
				if (c == '"') return sb.toString();
				if (c == '\\') {
					char e = peek();
					pos++;
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						if (pos + 4 > s.length()) throw fail("escape");
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
		}
	}
}
