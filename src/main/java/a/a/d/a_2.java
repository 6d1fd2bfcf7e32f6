package a.a.d;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Wrapper around an {@link HttpUriRequest}.
 */
public final class a_2 implements a.a.c.a_2 {
	/**
	 * The wrapped request; header reads and writes go straight to it, so changes made through this
	 * wrapper show on the caller's request.
	 */
	private HttpUriRequest a;
	private HttpEntity b;

	/**
	 * Creates a wrapper around the given request.
	 */

	public a_2(HttpUriRequest request) {
		this.a = request;

		// Only entity-enclosing requests carry a body; for all others b stays null, and c() and
		// d() return null.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
			this.b = entityEnclosingRequest.getEntity();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String a() {
		return a.getRequestLine().getMethod();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String a(String key) {
		// Only the first header with this name is read; an absent header gives null.
		Header firstHeader = a.getFirstHeader(key);
		return firstHeader == null ? null : firstHeader.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void a(String key, String value) {
		// setHeader replaces any existing headers of that name instead of adding another.
		a.setHeader(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String b() {
		return a.getURI().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final InputStream c() {
		try {
			return b == null ? null : b.getContent();
		} catch (Throwable thrown) {
			// A checked IOException from getContent passes out unchecked, so c() declares nothing.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String d() {
		String contentType = null;

		if (b != null) {
			Header header = b.getContentType();
			if (header != null) {
				contentType = header.getValue();
			}
		}
		return contentType;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
