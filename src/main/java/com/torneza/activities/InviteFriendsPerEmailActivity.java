/*
 * Shows a screen for inviting contacts by email. onCreate loads the stored account and wires the
 * invite button to a listener that gets the activity and that account. It fills the motivation
 * text from an HTML format string that includes the username, then starts a ContactsLoadTask. The
 * task is kept in a field so onDestroy can cancel it. Dialog id 1 builds an indeterminate progress
 * dialog that the user cannot cancel and that carries the loading-contacts message.
 */
package com.torneza.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedListActivity;
import com.torneza.adapters.InviteEmailAdapter;
import com.torneza.model.Account;
import com.torneza.utils.AppUtils;

import java.util.List;

public class InviteFriendsPerEmailActivity extends TrackedListActivity {
	
	List                contacts;
	InviteEmailAdapter  adapter;
	View                loadingLayout;
	
	private ContactsLoadTask          contactsLoader;
	
	private final int loadingDialogId = 1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends_per_email);
        AppUtils.setDarkBackground(findViewById(android.R.id.content));
        
        loadingLayout = findViewById(R.id.loading_layout);
        
        // The same account goes to the invite listener and supplies the username in the motivation
        // text.
        Account user = Account.load(this);
        
        findViewById(R.id.buttonInvitePerMail).setOnClickListener(new InvitePerEmailClickListener(this, user));

        TextView motivationView = (TextView) findViewById(R.id.invite_from_email_tv_motivation);
        
        // The format resource gets two arguments, the motivation text and the username, in that
        // order.
        String customMailBody = this.getString(R.string.invite_friends_per_email_custom_mail_body_format,
        		this.getString(R.string.invite_friends_per_email_tv_motivation),
        		user.getUsername());
        
        // The result is parsed as HTML, so markup in the format resource shows as styled text
        // rather than raw tags.
        motivationView.setText(Html.fromHtml(customMailBody));

        
        // Kept in a field so that onDestroy can cancel it if the screen closes before loading
        // finishes.
        contactsLoader = new ContactsLoadTask(this);
        contactsLoader.execute();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {	
		
	        case (loadingDialogId): {
	            dialog = new ProgressDialog(this);
	    		final ProgressDialog d = (ProgressDialog) dialog;
	    		
	    		d.setMessage(getResources().getString(R.string.invite_friends_per_email_loading_contacts));
	    		d.setIndeterminate(true);
	    		// Not cancelable, so the back key cannot close it and only code can dismiss it.
	    		d.setCancelable(false);
	            break;
	        }		
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
	    if (contactsLoader != null)
	        contactsLoader.cancel(true);
	    
		super.onDestroy();
	}
}
