/*
 * Logs in through a quick login POST and, on success, stores the returned account and opens
 * HomeActivity. onPreExecute shows a progress dialog that cannot be cancelled, doInBackground
 * fetches the account JSON, and onPostExecute either saves the account and finishes LoginActivity
 * or shows the activity's failure dialog. It clears activity.loginTask at the end of every
 * outcome.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONObject;

final class QuickLoginTask extends AsyncTask implements DialogInterface.OnCancelListener {

    private LoginActivity activity;

    private ProgressDialog progressDialog;

    QuickLoginTask(LoginActivity activity) {
        this.activity = activity;
    }

    private JSONObject fetchAccount() {
        try {
            ApiPathRequest request = new ApiPathRequest(HttpMethod.POST, "https://api.service.example/3/auth/quick/login.json").build();
            ApiResponse response = HttpHelper.fetchWithAccount(request, activity);

            // Any 2xx status is accepted: 201 / 100 gives 2, while 304 / 100 gives 3 and falls
            // through to null.
            if ((response.getStatusCode() / 100) == 2) {
                return response.getJson();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorneZa", "Error while fetching account details..."
                    + e.getMessage());
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.loading_dots));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return fetchAccount();
    }

    @Override
    protected final void onPostExecute(Object accountObject) {
        JSONObject account = (JSONObject) accountObject;

        if (account != null) {
            try {
                Account userAccount = new Account(activity, account);
                // The account is saved before the dialog closes and HomeActivity starts, so it is
                // already stored when HomeActivity starts.
                userAccount.save(true);
                if (!activity.isFinishing()) {
                    progressDialog.dismiss();
                }

                Intent intent = new Intent(activity, HomeActivity.class);
                // If HomeActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP clears the
                // activities above it instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!activity.isFinishing()) {
                    progressDialog.dismiss();
                    activity.showDialog(1);
                }
                Log.e("TorneZa", "Error: " + ex.getMessage());
            }
        } else {
            if (!activity.isFinishing()) {
                try {
                    progressDialog.dismiss();
                    activity.showDialog(1);
                } catch (Exception ex) {
                }
            }
        }
        // Cleared on every path, so LoginActivity can start a new login.
        activity.loginTask = null;
    }
}
