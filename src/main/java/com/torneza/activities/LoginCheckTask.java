/*
 * Checks with a HEAD request that a login URL answers, and only then lets the
 * LoginWebViewActivity's WebView load it. A cancellable progress dialog shows while the check
 * runs. A non-null result marks success. Cancelling the dialog sets a flag and finishes the
 * activity, so the page is not loaded afterwards.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.torneza.R;
import com.torneza.utils.HttpHelper;

final class LoginCheckTask extends AsyncTask implements DialogInterface.OnCancelListener {

    private LoginWebViewActivity activity;
    private String url;
    private ProgressDialog progressDialog;
    private boolean cancelled = false;
	
    public LoginCheckTask(LoginWebViewActivity activity, String url) {
        this.activity = activity;
        this.url = url;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.loading_dots));
        progressDialog.setOnCancelListener(this);
    }
    
	@Override
	protected final Object doInBackground(Object... args) {

		String result = null;

		try {
			// any 2xx status means the page is reachable
			if (HttpHelper.headRequest(url, this.activity).getStatusCode() / 100 == 2) {
				// Any non-null value signals success, and onPostExecute only tests it for null.
				// For example, status 204 gives 204/100 = 2 and passes, while 302 gives 3 and
				// leaves result null.
				result = "good!";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}
	
    @Override
    protected final void onPreExecute() {
        if (!this.activity.isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {

        // The dialog is only shown and dismissed while the activity is not finishing.
        if (!this.activity.isFinishing()) {
            progressDialog.dismiss();
        }

        if(result == null) {
            this.activity.showNetworkError();
        } else {
        	if(!cancelled)
        		this.activity.webView.loadUrl(url);
        }

    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		cancelled = true;
		activity.finish();
	}

}
