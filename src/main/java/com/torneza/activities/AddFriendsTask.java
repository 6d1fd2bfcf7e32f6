/*
 * Sends the activity's collected friend ids to the server in one POST on a background thread, with
 * a cancellable progress dialog shown meanwhile. onPreExecute closes dialog 1 and shows the
 * progress dialog. doInBackground runs sendFriendRequests, and onPostExecute acts on its
 * three-valued result. Cancelling the progress dialog cancels the task itself.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONArray;

final class AddFriendsTask extends AsyncTask implements DialogInterface.OnCancelListener {
    /**
     * Built in onPreExecute, so it is null until the task starts; onPostExecute relies on it being
     * set.
     */
    private ProgressDialog progressDialog;
    private AddFBFriendsActivity activity;

    AddFriendsTask(AddFBFriendsActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Returns true when there are no ids or the server answers 200, false for any other status,
     * and null when the request throws. The null case lets onPostExecute tell a failed request
     * apart from a refused one.
     */
    private Boolean sendFriendRequests() {
        // Read on the background thread; the JSONArray lets all ids travel as the JSON text of a
        // single "ids" parameter.
        JSONArray ids = new JSONArray(this.activity.friendIds);

        // An empty list counts as success without a request, so onPostExecute toasts success and
        // finishes the activity.
        if (ids.length() == 0) {
            return true;
        } else {
            ApiRequest request = 
                    new ApiPathRequest(HttpMethod.POST, "/friends/add_multiple.json")
                            .addParam("ids", ids.toString()).build();

            try {
                ApiResponse response = HttpHelper.fetchWithAccount(request, this.activity);
                
                if (response.getStatusCode() == 200) {
                    return true;
                } else {
                    return false;
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    @Override
    protected final Object doInBackground(Object... params) {
        return this.sendFriendRequests();
    }

    /**
     * cancel(true) interrupts the background thread; by AsyncTask's contract onPostExecute then
     * does not run, so sendTask is not reset here.
     */
    public final void onCancel(DialogInterface dialog) {
        this.cancel(true);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean response = (Boolean) result;

        // Null and false both clear sendTask and reopen dialog 1; only false adds the server
        // error toast.
        if (response == null) {
            // Fail
            this.activity.sendTask = null;
            if (!this.activity.isFinishing()) {
                this.progressDialog.dismiss();
                this.activity.showDialog(1);
            }
        } else if (response) {
            // Only the dismissal is guarded; the success toast and finish run even when the
            // activity is already finishing.
            if (!this.activity.isFinishing()) {
                this.progressDialog.dismiss();
            }
            Toast.makeText(this.activity, this.activity.getString(R.string.add_fb_friends_sending_successful), Toast.LENGTH_SHORT).show();
            this.activity.finish();
        } else if (!response) {
            // Error
            this.activity.sendTask = null;
            if (!this.activity.isFinishing()) {
                this.progressDialog.dismiss();
                this.activity.showDialog(1);
            }
            Toast.makeText(this.activity, this.activity.getString(R.string.error_footer_server), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void onPreExecute() {
        // Created on the UI thread just before the work starts, so onPostExecute can dismiss it.
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(this.activity.getString(R.string.loading_dots));
        this.progressDialog.setOnCancelListener(this);
        this.progressDialog.setCancelable(true);

        // dismissDialog throws when dialog 1 was never shown with showDialog, so that failure is
        // swallowed.
        try {
            if (!this.activity.isFinishing()) {
                this.activity.dismissDialog(1);
            }
        } catch (Exception e) {
        }
        
        if (!this.activity.isFinishing()) {
            this.progressDialog.show();
        }
    }
}
