package com.torneza.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.model.EmailContact;

import java.util.List;

/**
 * Row adapter for email contacts. Each row shows either an invite button or a status text,
 * depending on the contact's pending value.
 */
public final class InviteEmailAdapter extends ArrayAdapter {

    private final LayoutInflater inflater;

    public InviteEmailAdapter(Context context, List list) {
        super(context, 0, list);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Each call starts its own background task for the given contact.
     */
    final synchronized void sendInvite(EmailContact emailcontact) {
        (new InviteEmailTask(this, emailcontact)).execute(new Void[0]);
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        EmailContact emailcontact = (EmailContact)getItem(position);
        if(view == null)
            view = inflater.inflate(R.layout.listitem_invite_friends_per_email, parent, false);
        ((TextView)view.findViewById(R.id.username)).setText(emailcontact.name);
        ((TextView)view.findViewById(R.id.email)).setText(emailcontact.email);
        TextView textviewinvitationstatus = (TextView)view.findViewById(R.id.textviewInvitationStatus);
        Button button = (Button)view.findViewById(R.id.buttonInvitePerMail);
        // A null pending value means no invite exists yet. True shows the idle text and false shows
        // the invited text, so the button appears only when pending is null.
        if(emailcontact.pending != null)
        {
            button.setVisibility(View.GONE);
            textviewinvitationstatus.setVisibility(View.VISIBLE);
            if(emailcontact.pending.booleanValue())
                textviewinvitationstatus.setText(getContext().getResources().getString(R.string.invite_friends_per_email_button_post_idle));
            else
                textviewinvitationstatus.setText(getContext().getResources().getString(R.string.invited));
        } else
        {
            textviewinvitationstatus.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            // The listener is set again on every bind because recycled rows would otherwise keep
            // the previous contact's listener.
            button.setOnClickListener(new EmailInviteClickListener(this, emailcontact, button, textviewinvitationstatus));
        }
        return view;
    }
}
