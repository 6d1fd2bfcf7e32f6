/*
 * Accepts a pending friend request from the given user. It POSTs from_id, confirm=true and the
 * location parameters under a progress dialog that cannot be cancelled. On a 200 reply with a
 * body, onPostExecute updates the profile's friend state, adds one to the stored account's friend
 * count, broadcasts a friends refresh, reloads the profile, records an event and toasts. Any other
 * outcome only dismisses the dialog.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

final class ConfirmFriendTask extends AsyncTask {
    
    private final String friendId;
    private ProgressDialog progressDialog;
    private UserActivity activity;

    public ConfirmFriendTask(UserActivity activity, String friendId) {
        this.activity = activity;
        this.friendId = friendId;
    }
    
    /**
     * Returns null when the request throws; onPostExecute treats that like a non-200 reply.
     */
    private ApiResponse sendConfirmation() {
        ApiResponse response = null;
        try {
            response = HttpHelper.fetchWithAccount(
                    new ApiPathRequest(HttpMethod.POST, "/account/manage_friend_request.json")
                            .addParam("from_id", this.friendId)
                            .addParam("confirm", "true")
                            .addParams(AppUtils.getLocationParams(this.activity))
                            .build(),
                    this.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
    
    
    @Override
    protected final Object doInBackground(Object... params) {
        return this.sendConfirmation();
    }

    @Override
    protected final void onPostExecute(Object result) {
        ApiResponse response = (ApiResponse) result;

        // Dismissed before the result is checked, so the dialog also goes away on failure.
        if (!this.activity.isFinishing())
            this.progressDialog.dismiss();
        
        if (response != null && response.getBody() != null && response.getStatusCode() == 200) {
            this.activity.showFriendState();
            
            Account account = Account.load(this.activity);
            if (null != account) {
                account.addFriends(1);
            }
            
            // setPackage restricts the refresh broadcast to receivers in this app's own package.
            this.activity.sendBroadcast(new Intent("com.torneza.ACTION_REFRESH_FRIENDS").setPackage(this.activity.getPackageName()));
            this.activity.loadContent();
            // The label joins userId and username with a semicolon, e.g. id 42 and username u give
            // "42;u".
            UserActivity.trackEvent("Action", "confirmfriend", new StringBuilder(String.valueOf(this.activity.userId)).append(";").append(this.activity.username).toString());
    
            Toast.makeText(this.activity, "Confirmed!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(this.activity.getString(R.string.user_confirming_friend_request));
        this.progressDialog.setIndeterminate(true);
        // Not cancellable, so the user waits for the server's reply.
        this.progressDialog.setCancelable(false);
        
        if (!this.activity.isFinishing())
            this.progressDialog.show();
    }

}
