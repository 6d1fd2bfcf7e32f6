// Stand-in for Facebook's Android SDK error class (com.facebook.android.FacebookError): an error answered by the graph.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	/**
	 * Only this constructor exists; the SDK's FacebookError also has one that takes an error type
	 * and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
