/*
 * Posts a status update to Twitter on a background thread and reports the result on the tweet
 * screen. The constructor prepares a non-cancelable spinner, onPreExecute closes dialog 2 if it is
 * open and shows the spinner, doInBackground signs and sends the request with the account's OAuth
 * consumer, and onPostExecute turns the returned status code into a toast or a dialog. Besides
 * real HTTP codes, 600 marks a send that threw, and onPostExecute maps a null result to 0.
 */
package com.torneza.activities;

import oauth.signpost.OAuthConsumer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torneza.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

final class PostTweetTask extends AsyncTask {
	
	private TweetActivity activity;
	private String tweet;
	private ProgressDialog progressDialog;
	
	public PostTweetTask(TweetActivity activity,String tweet) { 
		this.activity = activity;
		this.tweet = tweet;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getString(R.string.tweet_posting_dots));
	}
	
	/**
	 * Posts a new tweet status using the Twitter library.
	 * @param twitter Twitter connection.
	 * @param tweet Tweet text.
	 * @return Status code of the HTTP response from Twitter.
	 */
	private static Integer postTweet(OAuthConsumer twitter,String tweet) {
		// A null tweet throws out of doInBackground instead of returning a status code.
		if (tweet == null) {
			throw new IllegalArgumentException("Tweet is null");
		}
		
		//Making sure there is no more than 140 char
		if (tweet.length() > 140) { tweet = tweet.substring(0,140); }
		
		Integer statusCode = null;
		// The client is created outside the try so the finally block can shut down its connections
		// after success and failure alike.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost("https://api.twitter.com/1/statuses/update.json");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("status", tweet));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			// Turns off the Expect: 100-continue handshake so the form body is sent together with
			// the request headers.
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			// Signing happens after the form entity is attached, so the signer sees the finished
			// request including its body.
			twitter.sign(post);
			
			HttpResponse response = client.execute(post);
			statusCode = response.getStatusLine().getStatusCode();
			// Any 2xx counts as sent. Every other status is thrown as OAuthNotAuthorizedException and reported as 401,
			// whatever the real code was.
			if (statusCode / 100 == 2) {
				String debugText = new StringBuilder(String.valueOf(statusCode))
					.append(" Tweet sent: ")
					.append(tweet)
					.toString();
			} else {
				//Unauthorised
				Log.e("TwitterConnector",response.getStatusLine().getReasonPhrase());
				throw new oauth.signpost.exception.OAuthNotAuthorizedException();
			}
		} catch (oauth.signpost.exception.OAuthNotAuthorizedException e) {
			statusCode = 401;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DemoApp","Error while sending the tweet",e);
			// 600 lies outside the HTTP range, so onPostExecute sends it to the generic error
			// branch.
			statusCode = 600;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return statusCode;
	}
	
	@Override
	protected final Object doInBackground(Object... voids) {  
		return postTweet(activity.account.getTwitter().getConsumer(),tweet);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Integer statusCode = (Integer)result;
		// A null result becomes 0, and 0 / 100 == 0 sends it to the generic error dialog.
		if (statusCode == null) { statusCode = 0; }
		// Integer division keeps only the hundreds digit, so 201 / 100 == 2 counts as success
		// while 401 / 100 == 4 does not.
		if ( (statusCode / 100) == 2 ) {
			//200
			try {
				//Check if the activity still exists
				if (!activity.isFinishing()) {
					Toast.makeText(activity,R.string.tweet_success,Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				}
				
				//Finish the activity
				activity.finish();
			} catch (Exception e) {
				if (!activity.isFinishing()) {
					progressDialog.dismiss();
					activity.showDialog(2);
				}
				Log.e("DemoApp","Error: "+e.getMessage());
			}
		} else if (statusCode == 401) {
			if (!activity.isFinishing()) {
				progressDialog.dismiss();
				// Dialog 1023 is shown for an unauthorized result and dialog 2 for any other
				// failure; both ids are resolved by the activity's dialog callbacks.
				activity.showDialog(1023);
			}
			Log.e("DemoApp","Unauthorized");
		} else {
			if (!activity.isFinishing()) {
				progressDialog.dismiss();
				activity.showDialog(2);
			}
			Log.e("DemoApp","StatusCode "+statusCode);
		}
		// Cleared on every outcome so the activity's tweetTask no longer points at this finished
		// task.
		activity.tweetTask = null;
	}
	
	@Override
	protected final void onPreExecute() { 
		try {
			// dismissDialog throws when dialog 2 was never shown, so the exception is ignored; on
			// a retry this closes the earlier error dialog.
			if (!activity.isFinishing()) { activity.dismissDialog(2); }
		} catch (Exception e) { }
		if (!activity.isFinishing()) { progressDialog.show(); }
	}
}
