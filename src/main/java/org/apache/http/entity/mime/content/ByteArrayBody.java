/*
 * Multipart body part serving a byte array held in memory: the MIME type goes to
 * AbstractContentBody, and length, file name, transfer encoding and charset are answered from the
 * fields or constants below.
 */
package org.apache.http.entity.mime.content;

import java.io.OutputStream;

/**
 * A body part backed by a byte array.
 */

public final class ByteArrayBody extends AbstractContentBody {
	private final byte[] data;
	private final String filename;

	/**
	 * Creates a new body part.
	 *
	 * @param data     The binary data of this body part.
	 * @param mimeType The MIME type of the data.
	 * @param filename The name of the file.
	 */

	public ByteArrayBody(byte[] data, String mimeType, String filename) {
		super(mimeType);
		// Null data is rejected up front, so writeTo() and getContentLength() use the array without checks. An empty
		// array is allowed and reports length 0.
		if (data == null) {
			throw new IllegalArgumentException("byte[] may not be null");
		}
		// The array is kept, not copied; later changes by the caller show in what writeTo() writes
		// and getContentLength() reports.
		this.data = data;
		this.filename = filename;
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public final void writeTo(OutputStream out) {
		try {
			// The whole array goes out in one write; the stream is neither flushed nor closed
			// here.
			out.write(this.data);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public final String getTransferEncoding() {
		// The bytes are sent as they are, hence binary rather than an encoding such as base64.
		return "binary";
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public final long getContentLength() {
		return data.length;
	}

	@Override
	public final String getCharset() {
		// No charset, since the content is bytes rather than text.
		return null;
	}

	@Override
	public final String getFilename() {
		// May be null; the file name is never checked.
		return filename;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast lets an IOException from out.write leave writeTo() without a throws
		// clause.
		throw (T) thrown;
	}
}
