/*
 * Sends one invitation email on a background thread, records the outcome on the contact's pending
 * field and redraws the adapter so the row reflects it. The outcome has three values. It is TRUE
 * when the server answered 200 with a JSON body, FALSE for any other status, and null when the
 * request or the parsing threw.
 */
package com.torneza.adapters;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.EmailContact;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONObject;

final class InviteEmailTask extends AsyncTask implements DialogInterface.OnCancelListener {
    private EmailContact invite;
    private InviteEmailAdapter adapter;

    public InviteEmailTask(InviteEmailAdapter invites, EmailContact contact) {
        adapter = invites;
        invite = contact;
    }

    private Boolean sendInvitationEmail() {
        try {
            // Create POST request
            ApiPathRequest request = new ApiPathRequest(HttpMethod.POST, "/friends/send_invitation_email.json")
                    .addParam("email", invite.email).build();

            // Execute request
            ApiResponse response = HttpHelper.fetchWithAccount(request, adapter.getContext());
            // Only a 200 status counts; other codes fall through to FALSE without reading the
            // body.
            if (response.getStatusCode() == 200) {
                // Make sure the response body is valid JSON
                new JSONObject(response.getBody());
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorneZa", "Error while sending mail" + e.getMessage());
            return null;
        }
        return Boolean.FALSE;
    }

    //------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------

    @Override
    protected final void onPreExecute() {}

    @Override
    protected final Object doInBackground(Object... args) {
        return sendInvitationEmail();
    }

    @Override
    protected final void onPostExecute(Object result) {
        final Boolean success = (Boolean) result;
        if (success != null) {
            try {
                // After this, pending is false for a sent invite and null for one the server did
                // not accept; the click listener had set it to true.
                if(success)
                    invite.pending = false;
                else
                    invite.pending = null;
            }
            catch (Exception e) {
                e.printStackTrace();
                invite.pending = null;
                Log.e("TorneZa", "Error: " + e.getMessage());
            }
            // Track event in Google Analytics
            try {
                com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackEvent("Click", "InviteViaEmail", "", 1);
            } catch (Exception e) {}
        } else {
            // Only a thrown request reaches here, so the toast reports a network error and the
            // contact is reset to null.
            Toast.makeText(adapter.getContext(), adapter.getContext().getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
            invite.pending = null;
        }
        // Always runs, so the row leaves its sending state in every outcome.
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {}

}
