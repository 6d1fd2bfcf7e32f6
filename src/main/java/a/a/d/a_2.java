package a.a.d;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Wrapper around an {@link HttpUriRequest}.
 */
public final class a_2 implements oauth.signpost.http.HttpRequest {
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

		// Only entity-enclosing requests carry a body; for all others b stays null, and
		// getMessagePayload() and getContentType() return null.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
			this.b = entityEnclosingRequest.getEntity();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getMethod() {
		return a.getRequestLine().getMethod();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getHeader(String key) {
		// Only the first header with this name is read; an absent header gives null.
		Header firstHeader = a.getFirstHeader(key);
		return firstHeader == null ? null : firstHeader.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setHeader(String key, String value) {
		// setHeader replaces any existing headers of that name instead of adding another.
		a.setHeader(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getRequestUrl() {
		return a.getURI().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final InputStream getMessagePayload() {
		try {
			return b == null ? null : b.getContent();
		} catch (Throwable thrown) {
			// A checked IOException from getContent passes out unchecked, so getMessagePayload() declares nothing.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getContentType() {
		String contentType = null;

		if (b != null) {
			Header header = b.getContentType();
			if (header != null) {
				contentType = header.getValue();
			}
		}
		return contentType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setRequestUrl(String url) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final java.util.Map<String, String> getAllHeaders() {
		java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
		for (Header header : a.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}
		return headers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object unwrap() {
		return a;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
