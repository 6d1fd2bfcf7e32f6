/*
 * Uploads a bitmap as the user's profile picture on a background thread and hands the returned
 * image URL to the account editing screen. onPreExecute shows a cancelable spinner; doInBackground
 * builds the API URL with locale, screen and account parameters, signed when an account is set,
 * posts the JPEG as multipart form data with its own HTTP client, and wraps the status and body in
 * an ApiResponse. onPostExecute dismisses the spinner and either passes image_url to
 * EditAccountActivity.selectPicture or shows a toast. A null response means the upload threw.
 */
package com.torneza.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.GzipDecompressingEntity;
import com.torneza.utils.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Provides network access and background processing for uploading a profile picture.
 */
final class UploadPictureTask extends AsyncTask {

	/**
	 * May be null; the request then goes out without the aid parameter or a signature.
	 */
	private Account account;
	private EditAccountActivity activity;
	private Bitmap bitmap;
	private ProgressDialog progressDialog;
	
	/**
	 * Constructor
	 * @param activity Account editing activity.
	 * @param bitmap Image file converted to a bitmap.
	 * @param account User account.
	 */
	public UploadPictureTask(EditAccountActivity activity,Bitmap bitmap,Account account) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.account = account;
	}
	
	/**
	 * Uploads the profile picture on a separate thread.
	 * @param voids No arguments required.
	 * @return Response received from the API, or null on failure.
	 */
	@Override
	protected final Object doInBackground(Object... voids) {
		return uploadPicture();
	}
	
	/**
	 * Uploads the profile picture.
	 * @return Response received from the API.
	 */
	private ApiResponse uploadPicture() {
		// Stays null whenever any step below throws, which onPostExecute reports as a network
		// error.
		ApiResponse apiResponse = null;
		
		//Set up the connection
		HttpClient httpClient = new DefaultHttpClient();
		try {
			BasicHttpContext localContext = new BasicHttpContext();
			
			//Build the URL
			ApiRequest request = new ApiPathRequest(
					HttpMethod.GET,"account/upload_picture.json")
					.build();
			
			//Locale
			Locale locale = Locale.getDefault();
			// Language and country are joined by a hyphen, so en and GB give en-GB; a locale with
			// no country gives en-.
			request.addParam(
					"lang",
					new StringBuilder(locale.getLanguage())
							.append('-')
							.append(locale.getCountry())
							.toString());
			
			//Screen size
			request.addParam("screen_size",activity.getString(R.string.screen_size));
			request.addParam("dpi",activity.getString(R.string.dpi));
			
			//Add the account details
			if (account != null) {
				request.addParam("aid",account.getId());
				request.sign(account.getSecret());
			}
			
			//Set the URL and post the picture
			String url = request.buildUrl();
			HttpPost httpPost = new HttpPost(url);
			
			//Upload the image as a multipart request.
			MultipartEntity multipartEntity = new MultipartEntity();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 80 of 100 gives a smaller upload at some loss of detail; the whole
			// image is buffered in memory before sending.
			bitmap.compress(Bitmap.CompressFormat.JPEG,80,baos);
			
			byte[] byteArray = baos.toByteArray();
			// The image goes out as the form part named file, with a JPEG content type and a fixed
			// file name.
			multipartEntity.addPart(
					"file",
					new ByteArrayBody(
							byteArray,
							"image/jpg",
							"myImage.jpg"));
			httpPost.setEntity(multipartEntity);
			
			HttpParams httpParams = httpClient.getParams();
			// Stale-connection checks are off, and both the read and connect timeouts are 30000
			// ms, that is 30 seconds each.
			HttpConnectionParams.setStaleCheckingEnabled(httpParams,false);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			
			//Execute HTTP request
			HttpResponse httpResponse = httpClient.execute(httpPost,localContext);
			
			//Process the response
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			// A gzip-encoded body is unwrapped before reading; any other encoding is read as it
			// is.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				entity = new GzipDecompressingEntity(entity);
			}
			// The body is decoded as UTF-8, and ApiResponse receives the status code, reason
			// phrase and that text.
			String json = EntityUtils.toString(entity,"utf-8");
			apiResponse = new ApiResponse(statusCode,statusLine.getReasonPhrase(),json);
		} catch (Exception e) {
			e.printStackTrace();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Log.e(e.getClass().getName(),e.getMessage(),e);
		} finally {
			// Shutting down in finally releases the client's connections whether the upload worked
			// or threw.
			httpClient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}
	
	@Override
	protected final void onProgressUpdate(Object... values) {
		//Nothing needed here.
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		
		//Show a progress spinner
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.account_image_upload_progress_title));
		progressDialog.setMessage(activity.getString(R.string.account_image_upload_progress_message));
		progressDialog.setIndeterminate(true);
		// Unlike the other spinners this one can be cancelled, which only hides the dialog; no
		// cancel listener is tied to the task.
		progressDialog.setCancelable(true);
		
		if (!activity.isFinishing()) {
			progressDialog.show();
		}
	}
	
	@Override
	protected final void onPostExecute(Object httpResponseObject) {
		ApiResponse apiResponse = (ApiResponse)httpResponseObject;
		try {
			// isShowing covers a dialog the user has already cancelled.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (apiResponse != null) {
				JSONObject jsonObject = apiResponse.getJson();
				// A body without image_url, or a null result from getJson, throws here and ends in
				// the upload-failed toast.
				String imageUrl = jsonObject.getString("image_url");
				EditAccountActivity.selectPicture(activity,imageUrl);
			} else {
				// A null response means the upload itself threw, so the user sees a network error
				// instead.
				Toast.makeText(
						activity.getApplicationContext(),
						activity.getString(R.string.message_network_error),
						Toast.LENGTH_LONG)
					.show();
			}
		} catch (Exception e) {
			Toast.makeText(
					activity.getApplicationContext(),
					activity.getString(R.string.account_image_upload_failed),
					Toast.LENGTH_LONG)
				.show();
			e.printStackTrace();
			Log.e(e.getClass().getName(),e.getMessage(),e);
		}
	}
}
