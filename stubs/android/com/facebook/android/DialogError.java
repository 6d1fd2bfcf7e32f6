// Stand-in for Facebook's Android SDK error class (com.facebook.android.DialogError): the sign-in could not reach the graph.
package com.facebook.android;

public class DialogError extends Throwable {
	/**
	 * Message only; the SDK's constructor also takes an error code and the failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
