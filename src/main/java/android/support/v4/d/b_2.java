package android.support.v4.d;

import java.io.Writer;

public final class b_2 extends Writer {
	private final String a;
	/**
	 * Holds the characters written since the last newline.
	 */
	private StringBuilder b = new StringBuilder(128);

	public b_2(String tag) {
		this.a = tag;
	}

	// ends the buffered line; its text is built but not written anywhere
	private void a() {
		if (b.length() > 0) {
			b.toString();
			b.delete(0, b.length());
		}
	}

	@Override
	public final void close() {
		a();
	}

	@Override
	public final void flush() {
		a();
	}

	@Override
	public final void write(char[] buf, int offset, int count) {
		for (int i = 0; i < count; i++) {
			char c = buf[offset + i];
			switch (c) {
			// Newlines are not stored; each one ends the current line and empties the buffer.
			// Other characters, '\r' included, are kept.
			case '\n':
				a();
				break;
			default:
				b.append(c);
			}
		}
	}
}
