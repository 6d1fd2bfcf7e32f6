/*
 * Posts the text in a CommentsFragment's input box to "apps/comments/add.json" off the main
 * thread, then updates the fragment with the outcome. onPreExecute shows a non-cancelable progress
 * dialog. doInBackground builds the request and sends it with the stored account. onPostExecute
 * then either inserts the returned comment at the top of the list, clears the input and
 * invalidates HistoryFragment's cache entry, or shows an error toast. The dialog field is created
 * in onPreExecute and dismissed in onPostExecute.
 */
package com.torneza.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.Comment;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import org.json.JSONException;
import org.json.JSONObject;

final class PostCommentTask extends AsyncTask {
	private ProgressDialog progressDialog;
	private CommentsFragment fragment;

	PostCommentTask(final CommentsFragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * Returns null on any exception while building or sending. onPostExecute treats null as a
	 * failed post and shows the generic error message.
	 */
	private ApiResponse postComment() {
		ApiResponse response = null;
		
		try {
			ApiRequest request = new ApiPathRequest(HttpMethod.POST, "apps/comments/add.json").addParams(AppUtils.getLocationParams(this.fragment.getActivity())).build();
			
			// The app is identified by package name when one is set, and otherwise by appId.
			if (this.fragment.packageName != null) {
				request.addParam("package_name", this.fragment.packageName);
			} else {
				request.addParam("app_id", this.fragment.appId);
			}
			
			if (Build.MODEL != null ) {
				request.addParam("model", Build.MODEL);
			}
			
			// Trimmed the same way as the emptiness check in CommentsFragment.onClick.
			request.addParam("comment", this.fragment.commentInput.getText().toString().trim());
			response = HttpHelper.fetchWithAccount(request, this.fragment.getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return response;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		return this.postComment();
	}

	@Override
	protected final void onPostExecute(final Object result) {
		ApiResponse response = (ApiResponse) result;

		// Results that arrive after the fragment has left its activity are dropped, since every
		// step below needs that activity.
		if (this.fragment.getActivity() != null) {
			// Any 2xx status counts as success, because status / 100 == 2 holds for 200 through
			// 299. For example, 201 / 100 = 2, while 404 / 100 = 4.
			if ((response != null) && (response.getStatusCode() / 100 == 2)) {
				Account currentUser = Account.load(this.fragment.getActivity());
				
				// The new comment is added to the list only when an account is stored. The input
				// is cleared either way.
				if (currentUser != null) {
					try {
						// The response body is read as the created comment in JSON. If it does not
						// parse, the list stays as it was, but the rest of the success path still
						// runs.
						Comment comment = new Comment(this.fragment.getActivity(), new JSONObject(response.getBody()));
						this.fragment.listHelper.adapter.insert(comment, 0);
						this.fragment.listHelper.adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				this.fragment.commentInput.setText("");
				((InputMethodManager) this.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.fragment.commentInput.getWindowToken(), 0);
				// Marks the AppState entry keyed by HistoryFragment's class name as invalidated
				// after a successful post.
				AppState.invalidateCache(this.fragment.getActivity(), HistoryFragment.class.getName());
			} else {
				if (response != null) {
					try {
						// The server's message field is shown on failure, else the generic post
						// error; a body that is not JSON is ignored.
						String err = new JSONObject(response.getBody()).optString("message", this.fragment.getString(R.string.discuss_post_error));
						
						if (err != null && !this.fragment.getActivity().isFinishing()) {
							Toast.makeText(this.fragment.getActivity(), err, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				} else {
					try {
						// A null response means the request failed before any status came back, so
						// only the generic message is possible.
						if (!this.fragment.getActivity().isFinishing()) {
							Toast.makeText(this.fragment.getActivity(), R.string.discuss_post_error, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		
		// The dialog is dismissed only while the activity is present and not finishing.
		if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing()) {
			this.progressDialog.dismiss();
		}
	}

	@Override
	protected final void onPreExecute() {
		this.progressDialog = new ProgressDialog(this.fragment.getActivity());
		this.progressDialog.setMessage(this.fragment.getResources().getString(R.string.discuss_posting));
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}
}
