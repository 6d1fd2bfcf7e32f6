/*
 * Runs the Facebook authorization flow and hands a successful login to FacebookLoginTask. onCreate
 * restores any saved session and starts authorize at once. The SDK reports back through the
 * DialogListener callbacks, and onActivityResult must forward results to authorizeCallback so that
 * a flow run in another activity can complete. Cancel and both error callbacks finish the
 * activity; success saves the session and then starts the task.
 */
package com.torneza.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.utils.FacebookSessionHelper;

public class FacebookLoginActivity extends TrackedActivity implements com.facebook.android.Facebook.DialogListener {

	com.facebook.android.Facebook facebook;

	private void showNetworkError() {
		Toast.makeText(this, getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onCancel() {
		finish();
	}

	@Override
	public final void onComplete(Bundle values) {
		// The session is saved before the task starts.
		FacebookSessionHelper.saveSession(facebook, this);
		FacebookLoginTask task = new FacebookLoginTask(this);
		task.execute(new Void[0]);
	}

	@Override
	public final void onError(com.facebook.android.DialogError error) {
		showNetworkError();
		finish();
	}

	@Override
	public final void onFacebookError(com.facebook.android.FacebookError error) {
		showNetworkError();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		facebook = new com.facebook.android.Facebook("YOUR_FACEBOOK_APP_ID");
		FacebookSessionHelper.restoreSession(facebook, this);
		// The result stays 0 unless later code in the flow sets another one.
		setResult(0);
		facebook.authorize(this, new String[] { "publish_stream", "offline_access", "email" }, this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 4 is an indeterminate progress dialog that back cannot dismiss.
		case 4:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getResources().getString(R.string.loading_dots));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

}
