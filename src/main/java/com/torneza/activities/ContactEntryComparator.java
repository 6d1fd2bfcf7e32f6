/*
 * Orders ContactEntry objects by username with both sides lower-cased, so "alice" sorts before
 * "Bob" although plain comparison would put "B" first.
 */
package com.torneza.activities;

import com.torneza.model.ContactEntry;

import java.util.Comparator;

final class ContactEntryComparator implements Comparator<ContactEntry> {

	/* The owner activity */
	private AppShareActivity activity;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	ContactEntryComparator(AppShareActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Compare two entries by their names, ignoring case
	 */
	@Override
	public int compare(ContactEntry object1, ContactEntry object2) {
        // toLowerCase uses the default locale; a null username throws NullPointerException.
        return object1.username.toLowerCase().compareTo(object2.username.toLowerCase());
	}
	
}
