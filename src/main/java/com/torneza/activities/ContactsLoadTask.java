/*
 * Loads the device's contacts that have email addresses into the activity's contacts list on a
 * background thread, then attaches a list adapter on the UI thread. A first query maps contact ids
 * to display names, and a second joins email rows to that map by contact id, so a contact with two
 * addresses appears twice. The list is sorted with EmailContactComparator. onPreExecute shows the
 * loading layout and dialog 1, and onPostExecute hides them again.
 */
package com.torneza.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.adapters.InviteEmailAdapter;
import com.torneza.model.EmailContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

final class ContactsLoadTask extends AsyncTask {

	private InviteFriendsPerEmailActivity activity;

	ContactsLoadTask(InviteFriendsPerEmailActivity activity) {
		this.activity = activity;
	}

	private Boolean loadContacts() {
		try {
			
			// Replaced from the background thread; onPostExecute reads it after doInBackground
			// returns.
			activity.contacts = new ArrayList<EmailContact>();
			HashMap contactsMap = new HashMap<String, String>();
			
			// Load contacts names
			Cursor c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			while (c.moveToNext()) {
				String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				contactsMap.put(contactId, name);
			}
			c.close();
			
			// Load email addreses
			c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI , null, null, null, null);
			while (c.moveToNext()) {
				String email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				String contactId = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
				
				// Keeps only emails whose contact id was found by the first query and whose text
				// is longer than one character.
				if (contactsMap.containsKey(contactId) && email != null && email.length() > 1) {
					EmailContact contact = new EmailContact((String) contactsMap.get(contactId), email);
					activity.contacts.add(contact);
				}
				
			}
			c.close();
			
			// sort
			Collections.sort(activity.contacts, new EmailContactComparator(this));
			
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a failed query, returns false, and onPostExecute then shows
			// the error toast and finishes the activity.
			return false;
		}
	}

	@Override
	protected final Object doInBackground(Object... notused) {
		return loadContacts();
	}

	@Override
	protected final void onPostExecute(Object result) {

		if (!this.activity.isFinishing())
			activity.dismissDialog(1);
		
		// hide progress
		activity.loadingLayout.setVisibility(View.GONE);
		
		if ((Boolean) result) {
			if (activity.contacts != null && this.activity.contacts.size() > 0) {
				activity.adapter = new InviteEmailAdapter(this.activity, activity.contacts);
				this.activity.getListView().setAdapter(activity.adapter);
			} else {
				// Attaches an empty adapter so the list still has one when no contacts were found.
				activity.adapter = new InviteEmailAdapter(this.activity, new ArrayList<EmailContact>());
				this.activity.getListView().setAdapter(activity.adapter);
				
				Toast.makeText(this.activity, this.activity.getResources().getString(R.string.invite_friends_per_email_no_contacts), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this.activity, this.activity.getResources().getString(R.string.invite_friends_per_email_error_loading_contacts), Toast.LENGTH_LONG).show();
			this.activity.finish();
		}
	}

	@Override
	protected final void onPreExecute() {
		
		// show progress
		activity.loadingLayout.setVisibility(View.VISIBLE);
		
		// The dialog is shown only while the activity is not finishing, matching the check before
		// dismissDialog(1).
		if (!activity.isFinishing())
			activity.showDialog(1);
	}
}
