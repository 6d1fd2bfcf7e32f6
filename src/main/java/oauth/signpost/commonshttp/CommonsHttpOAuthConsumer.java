/*
 * Signpost OAuth consumer for Apache HttpClient requests: the inherited signing code calls wrap()
 * to get an HttpRequestAdapter through which it reads the request and writes its headers, and the
 * constructor only passes the key and secret on to the base class.
 */
package oauth.signpost.commonshttp;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Consumer that accepts Apache HTTP requests and wraps them.
 * 
 */
public final class CommonsHttpOAuthConsumer extends oauth.signpost.AbstractOAuthConsumer {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final oauth.signpost.http.HttpRequest wrap(Object request) {
		// Anything that is not an Apache HttpRequest is rejected here, before any wrapping.
		if (!(request instanceof HttpRequest))
			throw new IllegalArgumentException("This consumer expects requests of type "
					+ HttpRequest.class.getCanonicalName());

		// The wrapper keeps the request itself, so header changes made through it reach the
		// caller's request.
		return new HttpRequestAdapter((HttpUriRequest) request);
	}

	/**
	 * Creates a consumer with the given consumer key and consumer secret.
	 * 
	 * @param consumerKey Consumer key.
	 * @param consumerSecret Consumer secret.
	 */

	public CommonsHttpOAuthConsumer(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}
}
