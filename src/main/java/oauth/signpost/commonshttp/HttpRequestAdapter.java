/*
 * Lets the signpost signer read and write an Apache HttpUriRequest through the library's
 * HttpRequest interface. Method, URL and headers are read from the wrapped request on every call,
 * while the body entity is taken once in the constructor, so an entity set on the request
 * afterwards is not seen by getMessagePayload() or getContentType().
 */
package oauth.signpost.commonshttp;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Wrapper around an {@link HttpUriRequest}.
 */
public final class HttpRequestAdapter implements oauth.signpost.http.HttpRequest {
	/**
	 * The wrapped request; header reads and writes go straight to it, so changes made through this
	 * wrapper show on the caller's request.
	 */
	private HttpUriRequest request;
	private HttpEntity entity;

	/**
	 * Creates a wrapper around the given request.
	 */

	public HttpRequestAdapter(HttpUriRequest request) {
		this.request = request;

		// Only entity-enclosing requests carry a body; for all others entity stays null, and
		// getMessagePayload() and getContentType() return null.
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
			this.entity = entityEnclosingRequest.getEntity();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getMethod() {
		// Taken from the request line, such as GET or POST.
		return request.getRequestLine().getMethod();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getHeader(String key) {
		// Only the first header with this name is read; an absent header gives null.
		Header firstHeader = request.getFirstHeader(key);
		return firstHeader == null ? null : firstHeader.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setHeader(String key, String value) {
		// setHeader replaces any existing headers of that name instead of adding another.
		request.setHeader(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getRequestUrl() {
		// The whole URI as a string, query included.
		return request.getURI().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final InputStream getMessagePayload() {
		try {
			// No entity gives null rather than an empty stream.
			return entity == null ? null : entity.getContent();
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

		if (entity != null) {
			Header header = entity.getContentType();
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
		// The URL can be read but never changed through this adapter; every call throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final java.util.Map<String, String> getAllHeaders() {
		// Repeated header names collapse to the last value seen: two Accept headers yield one
		// entry holding the second. The map is new on each call, so changing it leaves the request
		// untouched.
		java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
		for (Header header : request.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}
		return headers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object unwrap() {
		// The very request passed to the constructor, so callers get back their own object.
		return request;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and erased at run time, so the cast
		// checks nothing and the original Throwable propagates unchanged; the declared return type
		// only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
