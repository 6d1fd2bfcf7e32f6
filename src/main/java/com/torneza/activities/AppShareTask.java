/*
 * Shares an app with the user's own Facebook feed, Twitter timeline, chosen friends and service
 * users on a background thread, while a horizontal progress dialog counts the recipients.
 * onPreExecute shows the dialog and reads the trimmed message from the activity's text field.
 * shareToAll then runs on the background thread and reports {position, count} pairs that
 * onProgressUpdate applies to the dialog. Its Boolean result becomes a toast in onPostExecute,
 * which then finishes the activity. Cancelling the dialog cancels the task.
 */
package com.torneza.activities;

import oauth.signpost.OAuthConsumer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.ContactEntry;
import com.torneza.model.Account;
import com.torneza.utils.AppUtils;
import com.torneza.utils.FacebookSessionHelper;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

final class AppShareTask extends AsyncTask implements DialogInterface.OnCancelListener {

	private AppShareActivity activity;
	/**
	 * Created in onPreExecute; onProgressUpdate and onPostExecute use it without a null check, so
	 * they rely on onPreExecute having run first.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read from the text field on the UI thread in onPreExecute, then used by shareToAll on the
	 * background thread.
	 */
	private String shareMessage;

	AppShareTask(AppShareActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Returns false from shareToAll when anything inside it throws.
		return shareToAll();
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no toast is
		// shown and the activity is not finished.
		cancel(true);
	}
	
	@Override
	protected final void onPostExecute(Object r) {
		Boolean result = (Boolean) r;
		
		// The dialog is only dismissed while the activity is not finishing; the toast and finish
		// still run either way.
		if (!activity.isFinishing())
			progressDialog.dismiss();
		
		if (result.booleanValue()) {
			Toast.makeText(activity, R.string.share_sharing_completed, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, R.string.share_sharing_failed, Toast.LENGTH_LONG).show();
		}
		
		// Runs on success and on failure alike.
		activity.finish();
	}

	@Override
	protected final void onPreExecute() {
		
		// show progress
		progressDialog = new ProgressDialog(this.activity);
		progressDialog.setTitle(R.string.share_sharing_dots);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Stays at 1 until the first progress update replaces it with the real recipient count.
		progressDialog.setMax(1);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
		
		// Views are read here on the UI thread because doInBackground must not touch them.
		this.shareMessage = ((EditText) this.activity.findViewById(R.id.editSharetext)).getText().toString().trim();
	}

	@Override
	protected final void onProgressUpdate(Object... values) {
		// Values are always {position, count}. The maximum is set before the progress, so {2, 5}
		// shows 2 of 5 and is not clamped by an older, smaller maximum.
		Integer[] progress = (Integer[]) values;
		this.progressDialog.setMax(progress[1]);
		this.progressDialog.setProgress(progress[0]);
	}

	private Boolean shareToAll() {
		
		// getFacebook() is called on the result without a null check, so a missing account throws
		// and ends in the catch with false.
		Account profile = Account.load(this.activity);
		
		try {
			int recipientPosition = 0;
			String trackAction = "";

			HashSet contactEntries = this.activity.adapter.getSelectedItems();
			
			// notify progress dialog
			int recipientCount = contactEntries.size();
			// Example: 3 selected contacts, Facebook checked and linked, Twitter checked but not
			// linked gives a count of 4.
			if (activity.adapter.isFacebookChecked() && profile.getFacebook() != null)
				recipientCount++;
			if (activity.adapter.isTwitterChecked() && profile.getTwitter() != null)
				recipientCount++;
			publishProgress(new Integer[] { recipientPosition, recipientCount });
			
			// share to FB profile
			if (activity.adapter.isFacebookChecked() && profile.getFacebook() != null) {
				postToFacebook(activity, "me", activity.packageName, activity.title, shareMessage);
				publishProgress(new Integer[] { ++recipientPosition, recipientCount });
				
				// notify tracking service
				trackAction = trackAction + "fbm,";
				AppShareActivity.trackEvent("SharedApp", "fbm", activity.packageName);
			}

			// share to Twitter profile
			String tweet = shareMessage + ' ' + AppUtils.shortenUrl(activity.title, activity.packageName);
			if (activity.adapter.isTwitterChecked() && profile.getTwitter() != null) {
				// A failed tweet returns false but does not change the task's result.
				postTweet(profile.getTwitter().getConsumer(), tweet);
				publishProgress(new Integer[] { ++recipientPosition, recipientCount });
				
				// notify tracking service
				trackAction = trackAction + "tw,";
				AppShareActivity.trackEvent("SharedApp", "tw", activity.packageName);
			}
			
			// share to any friends
			boolean succeeded = true;
			boolean fbFriendShared = false;
			ArrayList userIds = new ArrayList(20);
			for (Iterator iterator = contactEntries.iterator(); iterator.hasNext();) {
				ContactEntry contactEntry = (ContactEntry) iterator.next();

				// A from value of 0 is gathered for one batched recommendation, 1 is posted to
				// that friend's Facebook feed, and 2 is tweeted as a mention. Any other value is
				// skipped without advancing progress.
				switch (contactEntry.from) {

				case 0:
					userIds.add(contactEntry.id);
					break;
					
				case 1:
					// When Facebook is not linked, the friend is not posted to but still advances
					// progress and still sets fbFriendShared.
					if (profile.getFacebook() != null)
						postToFacebook(activity, contactEntry.id, activity.packageName, activity.title, shareMessage);
					publishProgress(new Integer[] { ++recipientPosition, recipientCount });
					fbFriendShared = true;
					break;
					
				case 2:
					if (profile.getTwitter() != null)
						postTweet(profile.getTwitter().getConsumer(), '@' + contactEntry.username + ' ' + tweet);
					publishProgress(new Integer[] { ++recipientPosition, recipientCount });
					break;
					
				default:
					break;
				}
			}

			// Tracked once, however many Facebook friends were posted to.
			if (fbFriendShared) {
				trackAction = trackAction + "fbf,";
				AppShareActivity.trackEvent("SharedApp", "fbf", activity.packageName);
			}

			// recommend to users of the service
			if (!userIds.isEmpty()) {
				// One call covers every gathered id, and its result becomes the task's result.
				succeeded = AppUtils.recommendApp(this.shareMessage, activity.packageName, userIds, this.activity);
				
				// notify tracking service
				trackAction = trackAction + "aa,";
				AppShareActivity.trackEvent("SharedApp", "aa", activity.packageName);
			}

			// notify tracking service
			AppShareActivity.trackEvent("SharedAppCombi", trackAction, activity.packageName);
			
			// Jumps straight to full because service-user entries are counted but never advanced
			// one by one. Example: 2 service users and 1 Facebook friend give a count of 3, and
			// progress goes 0, 1, 3.
			publishProgress(new Integer[] { recipientCount, recipientCount });
			return succeeded;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Progress already published stays on the dialog until onPostExecute dismisses it.
			return false;
		}
	}

	/**
	 * Posts the text as a form-encoded UTF-8 status, signed by the given OAuth consumer. Returns
	 * true only on a 2xx reply. A null tweet throws before the try block, so the exception escapes
	 * to the caller.
	 */
	private static boolean postTweet(OAuthConsumer consumer, String tweet) {
		if (tweet == null)  {
			throw new IllegalArgumentException("Tweet is null");
		} else if (tweet.length() > 140) {
			// Example: a 150-character tweet keeps only its first 140 characters.
			tweet = tweet.substring(0, 140);
		}

		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://api.twitter.com/1/statuses/update.json");
			List params = new ArrayList();
			params.add(new BasicNameValuePair("status", tweet));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Turns off the Expect: 100-continue handshake, so the body is sent with the headers
			// in one request.
			post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

			// sign request
			consumer.sign(post);
			
			HttpResponse response = httpclient.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			
			// Integer division tests for the 2xx range: a 401 gives 4, while 200 through 299 give
			// 2.
			if (statusCode / 100 != 2) {
				Log.e("TwitterConnector", response.getStatusLine().getReasonPhrase());
				// The catch below takes this exception, so a non-2xx reply is logged and returns
				// false.
				throw new oauth.signpost.exception.OAuthNotAuthorizedException();
			} else {
				new StringBuilder(String.valueOf(statusCode)).append(" Tweet sent: ").append(tweet).toString();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ShareHub share", "Error while sending the tweet", e);
		}
		return false;
	}

	/**
	 * Returns false when facebook.isSessionValid() is false or the request throws.
	 */
	private boolean postToFacebook(Context ctx, String profileId, String packageName, String appName, String message) {
		try {
			Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			// Loads the stored session into the client; if it is not valid, nothing is posted and
			// the method returns false.
			FacebookSessionHelper.restoreSession(facebook, ctx);
			if (facebook.isSessionValid()) {
				Bundle parameters = new Bundle();
				parameters.putString("name", appName);
				parameters.putString("message", message); 
				// Callers pass activity.packageName as packageName and activity.title as appName.
				parameters.putString("link", AppUtils.buildAppUrl(appName, packageName));
				parameters.putString("picture", AppUtils.getDefaultIconUrl(packageName, this.activity));
				
				// A profileId of "me" posts to the user's own feed, and a friend id posts to that
				// friend's feed. The response is not read, so any request that does not throw
				// counts as a success.
				facebook.request(profileId + "/feed", parameters, "POST");
				
				return true;
			}
		} catch (Exception e) {
			Log.e("ShareHub share", "Cannot post on Facebook: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
}
