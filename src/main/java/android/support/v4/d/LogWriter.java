/*
 * Collects the characters passed to write into one reusable line buffer, and empties it at every
 * newline and on each flush or close, so a finished line is never carried into the next one.
 */
package android.support.v4.d;

import java.io.Writer;

public final class LogWriter extends Writer {
	private final String tag;
	/**
	 * Holds the characters written since the last newline.
	 */
	private StringBuilder builder = new StringBuilder(128);

	public LogWriter(String tag) {
		this.tag = tag;
	}

	// ends the buffered line; its text is built but not written anywhere
	private void flushBuilder() {
		if (builder.length() > 0) {
			builder.toString();
			// delete keeps the buffer's capacity, so later lines reuse the same storage.
			builder.delete(0, builder.length());
		}
	}

	@Override
	public final void close() {
		flushBuilder();
	}

	@Override
	public final void flush() {
		flushBuilder();
	}

	@Override
	public final void write(char[] buf, int offset, int count) {
		for (int i = 0; i < count; i++) {
			char c = buf[offset + i];
			switch (c) {
			// Newlines are not stored; each one ends the current line and empties the buffer.
			// Other characters, '\r' included, are kept.
			case '\n':
				flushBuilder();
				break;
			default:
				builder.append(c);
			}
		}
	}
}
