/*
 * Registers a new account from RegisterActivity's email, username and password and, when the
 * server accepts it, saves the account and opens HomeActivity. The constructor prepares the
 * parameters, and onPreExecute shows a progress dialog that cannot be cancelled. doInBackground
 * posts the registration. onPostExecute then turns the outcome into either the home screen or a
 * retry dialog built by RegisterActivity. activity.registerTask is cleared at the end of every
 * outcome.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

import org.json.JSONObject;

final class RegisterTask extends AsyncTask {

    private final String password;
    private final String email;
    private final String username;

    private RegisterActivity activity;
    private final AuthMode authType;
    private final String registerPath;

    private ProgressDialog progressDialog;

    public RegisterTask(RegisterActivity activity, String email,
                        String password, String username) {
        this.authType = AuthMode.REGISTER;
        this.registerPath = "auth/torneza/register.json";
        this.activity = activity;
        // The plain password is not kept; the value returned by AppUtils.sha1Hex is what later
        // goes out as the pass parameter.
        this.password = AppUtils.sha1Hex(password);
        this.email = email;
        this.username = username;
    }

    private ApiResponse doRegister() {
        ApiResponse response = null;

        try {
            ApiPathRequest request = new ApiPathRequest(HttpMethod.POST, "https://api.service.example/3/auth/torneza/register.json")
                    .addParam("email", email)
                    .addParam("pass", password)
                    .addParam("username", username)
                    .build();
            // Any exception leaves response null, which onPostExecute handles the same way as a
            // body that is not JSON.
            response = HttpHelper.fetchWithAccount(request, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }


    @Override
    protected final void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.profile_registering_dots));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return doRegister();
    }

    @Override
    protected final void onPostExecute(Object responseObject) {
        ApiResponse response = (ApiResponse) responseObject;
        // json is null both when there is no response and when getJson gives none, and both cases
        // reach the generic retry branch.
        JSONObject json = response != null ? response.getJson() : null;

        try {
            // Success needs exactly status 200, so another 2xx status with a JSON body goes to the
            // error branch.
            if (json != null && (response.getStatusCode() == 200)) {
                Account account = new Account(activity, json);
                account.save(true);
                if (!activity.isFinishing())
                    progressDialog.dismiss();

                final Intent intent = new Intent(activity,
                        HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            } else if (json != null && (response.getStatusCode() != 200)) {
                if (!activity.isFinishing()) {
                    progressDialog.dismiss();
                    // The server's message is preferred, and message_retry is used only when the
                    // field is missing. A message that is present but empty fails the length
                    // check, so the progress dialog closes and no retry dialog is shown.
                    String message = json.optString("message", activity.getString(R.string.message_retry));
                    if (message.length() > 0) {
                        AlertDialog dialog = RegisterActivity.createRetryDialog(
                                activity, RegisterActivity.getFailureMessage(activity, authType), message, authType);
                        dialog.show();
                    }
                }
            } else {
                // With no response or no JSON body, a generic retry dialog carrying message_retry
                // is shown.
                if (!activity.isFinishing()) {
                    progressDialog.dismiss();
                    String message = activity.getString(R.string.message_retry);
                    AlertDialog dialog = RegisterActivity.createRetryDialog(
                            activity, RegisterActivity.getFailureMessage(activity, authType), message, authType);
                    dialog.show();
                }
            }
        } catch (Exception e) {
            // An exception from creating or saving the account, or from building the dialogs, also
            // ends in the generic retry dialog and is logged.
            e.printStackTrace();
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
                String message = activity.getString(R.string.message_retry);
                AlertDialog dialog = RegisterActivity.createRetryDialog(
                        activity, RegisterActivity.getFailureMessage(activity, authType), message, authType);
                dialog.show();
            }
            Log.e("TorneZa", "Error: " + e.getMessage());
        }
        // Cleared on every outcome, so RegisterActivity can start another attempt.
        activity.registerTask = null;
    }
}
