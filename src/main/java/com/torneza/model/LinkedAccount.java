/*
 * Wraps the JSON of one linked social account and builds an OAuth signer for Twitter requests.
 * Only code in this package can construct it.
 */
package com.torneza.model;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

/**
 * A social account linked to the stored account: its "twitter" object (picture and the OAuth keys
 * and tokens that sign Twitter requests), or its "facebook" or "google" object.
 */
public final class LinkedAccount {
	private final JSONObject json;

	LinkedAccount(JSONObject json) {
		this.json = json;
	}

	public final String getPictureUrl() {
		return json.optString("picture");
	}

	/**
	 * A consumer holding the account's keys and tokens, ready to sign a request.
	 */
	public final OAuthConsumer getConsumer() {
		// optString reads a missing key as "", so absent credentials give a consumer that signs
		// with empty values instead of failing here. A new consumer is built on each call.
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				json.optString("consumer_key"), json.optString("consumer_secret"));
		consumer.setTokenWithSecret(json.optString("oauth_token"),
				json.optString("oauth_token_secret"));
		return consumer;
	}
}
