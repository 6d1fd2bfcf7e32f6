/*
 * Adds the user shown in a UserActivity as a friend and updates that screen with the result.
 * onPreExecute shows a progress dialog that cannot be cancelled, doInBackground posts the request
 * off the UI thread, and onPostExecute dismisses the dialog and picks the new social state from
 * the response. The task reads and writes the activity's fields directly, so it must be built with
 * the activity whose user it acts on.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.fragments.FriendsListFragment;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import org.json.JSONObject;

final class AddFriendTask extends AsyncTask {

    private UserActivity activity;

    private ProgressDialog progressDialog;

    AddFriendTask(UserActivity activity) {
        this.activity = activity;
    }

    private ApiResponse addFriend() {
        ApiResponse response = null;

        try {
            ApiPathRequest request =
                    new ApiPathRequest(HttpMethod.POST, "/friends/add.json")
                            .addParam("id", activity.userId)
                            .build();
            // Any exception while building or sending the request leaves response null, which
            // onPostExecute reports as a network error.
            response = HttpHelper.fetchWithAccount(request, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.user_adding_friend));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // The dialog is shown only while the activity is alive, and the same check guards its
        // dismissal later.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return addFriend();
    }

    @Override
    protected final void onPostExecute(Object result) {
        ApiResponse response = (ApiResponse) result;

        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }

        if (response != null) {
            // layoutSocial becomes visible for every non-null response, whatever its status code.
            activity.headerView.findViewById(R.id.layoutSocial).setVisibility(View.VISIBLE);
        } else {
            if (!activity.isFinishing())
                Toast.makeText(activity, R.string.message_network_error, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The body is parsed before the status is checked, so a 200 whose body is not JSON
            // throws here and skips the success branch entirely.
            JSONObject json = new JSONObject(response.getBody());
            if (response.getStatusCode() == 200) {
                UserActivity.trackEvent("Action", "addfriend", activity.userId + ";" + activity.username);
                // On success without an avatar the screen shows a sent request; with an avatar the
                // cached friends list is dropped and the friend state is shown at once.
                if (!activity.hasAvatar) {
                    activity.showRequestSentState();
                } else {
                    AppState.invalidateCache(activity, FriendsListFragment.class.getName());
                    activity.showFriendState();
                    Toast.makeText(activity, R.string.user_added, Toast.LENGTH_SHORT).show();
                }
            } else {
                // On any non-200 status the social button reappears with the server's message, or
                // an empty string when the body has no message field.
                activity.socialButton.setVisibility(View.VISIBLE);
                activity.socialText.setText(json.optString("message", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
