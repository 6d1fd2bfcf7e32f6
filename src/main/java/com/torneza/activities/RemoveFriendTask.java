/*
 * Removes the user shown in a UserActivity from the friend list and, on success, refreshes friend
 * data and closes that screen. onPreExecute shows a progress dialog that cannot be cancelled.
 * doInBackground posts the removal. onPostExecute either applies the change or shows an error
 * toast.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.fragments.FriendsListFragment;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

final class RemoveFriendTask extends AsyncTask {

    private UserActivity activity;
    private ProgressDialog progressDialog;

    RemoveFriendTask(UserActivity activity) {
        this.activity = activity;
    }

    private ApiResponse removeFriend() {
        ApiResponse response = null;

        try {
            ApiPathRequest request = new ApiPathRequest(HttpMethod.POST, "/friends/remove.json")
                    .addParam("id", activity.userId)
                    .build();
            // Any exception leaves response null, which onPostExecute reports as a network error.
            response = HttpHelper.fetchWithAccount(request, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.user_removing_friend));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    protected final Object doInBackground(Object... arg0) {
        return removeFriend();
    }

    @Override
    protected final void onPostExecute(Object resultBundleObject) {
        ApiResponse response = (ApiResponse) resultBundleObject;

        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }
        // Only status 200 counts as success; any other response, or none, goes to the error toast.
        if (response != null && response.getStatusCode() == 200) {
            activity.updateEmptyView();
            UserActivity.resetFriendState(activity);
            // setPackage limits the refresh broadcast to receivers in this app's own package.
            Intent intent = new Intent("com.torneza.ACTION_REFRESH_FRIENDS");
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
            UserActivity.trackEvent("Action", "removefriend",
                    activity.userId + ";" + activity.username);

            // Cached data for FriendsListFragment is dropped so it does not keep listing the
            // removed friend.
            AppState.invalidateCache(activity, FriendsListFragment.class.getName());
            Toast.makeText(activity, activity.getString(R.string.user_removed_format, activity.username),
                    Toast.LENGTH_SHORT).show();

            // The success path always finishes the activity; of the two toasts, only the error one
            // checks isFinishing.
            activity.finish();
        } else if (!activity.isFinishing()) {
            // A null response gets the network error text, and a non-200 reply gets error_occured.
            Toast.makeText(activity, response == null ? R.string.message_network_error : R.string.error_occured,
                    Toast.LENGTH_LONG).show();
        }
    }
}
