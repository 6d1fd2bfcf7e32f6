/*
 * Holds one invite target; the constructor leaves pending null, and callers set it while an invite
 * goes out.
 */
package com.torneza.model;

/**
 * A contact e-mail address to invite. pending is null before any invite, true while one is being
 * sent and false once it was sent.
 */
public final class EmailContact {
	public String name;
	public String email;
	public Boolean pending;

	public EmailContact(String name, String email) {
		this.name = name;
		this.email = email;
	}
}
