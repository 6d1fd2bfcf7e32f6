/*
 * Holds one user's account details read from JSON and writes the four name and contact fields back
 * to JSON.
 */
package com.torneza.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserAccount {

	private String firstName;
	private String lastName;
	private String email;
	private String username;
	private Account account;

	/**
	 * Throws JSONException if any of the four keys is absent.
	 */
	public UserAccount(Account account, JSONObject json)
			throws JSONException {
		this.account = account;
		this.firstName = json.getString("first_name");
		this.lastName = json.getString("last_name");
		this.email = json.getString("email");
		this.username = json.getString("username");
	}

	/**
	 * The account reference is not written. A failing put is swallowed, leaving a partly filled
	 * object.
	 */
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.accumulate("first_name", firstName);
			json.accumulate("last_name", lastName);
			json.accumulate("email", email);
			json.accumulate("username", username);
		} catch (Exception ex) {
			// nothing to do here
		}
		return json;
	}
}
