/*
 * Posts a reply to a comment from RepliesActivity and, on success, updates that screen.
 * onPreExecute shows dialog 3, and doInBackground builds and sends a POST from the activity's
 * commentId, input text, packageName, userId and location parameters. onPostExecute then either
 * adds the reply locally or shows the server's message, and removes dialog 3 in every case. The
 * input text is read both in the background and in onPostExecute, so it must still hold the reply
 * until the task ends.
 */
package com.torneza.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.fragments.HistoryFragment;
import com.torneza.model.Comment;
import com.torneza.model.Account;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.utils.AppState;

import org.json.JSONObject;

final class AddReplyTask extends AsyncTask<Object, Object, Object> {
	final RepliesActivity activity;

	/**
	 * Constructor
	 * 
	 * @param repliesActivity
	 */
	AddReplyTask(RepliesActivity repliesActivity) {
		super();
		this.activity = repliesActivity;
	}

	/**
	 * Attempt submit a reply to a comment
	 */
	private ApiResponse submitReply() {
		ApiResponse response = null;
		try {
			final String url = "apps/comments/add_reply.json";

			ApiRequest request = new ApiPathRequest(HttpMethod.POST, url).addParams(
					AppUtils.getLocationParams(activity)).build();
			// Location parameters are set before build; the reply fields are added to the built
			// request, and the model only when Build.MODEL is non-null.
			request.addParam("comment_id", activity.commentId);
			request.addParam("comment", activity.commentInput.getText().toString()
					.trim());
			request.addParam("package_name", activity.packageName);
			request.addParam("user_id", activity.userId);
			if (Build.MODEL != null)
				request.addParam("model", Build.MODEL);

			// Any exception, including a network failure, leaves response null, which
			// onPostExecute treats as a failure with no message.
			response = HttpHelper.fetchWithAccount(request, activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Perform reply submission on background thread
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return submitReply();
	}

	/**
	 * On post-execute, perform action
	 */
	@Override
	protected void onPostExecute(Object input) {
		ApiResponse response = (ApiResponse) input;
		// Integer division accepts any 2xx status: 201 / 100 is 2, while 304 / 100 is 3.
		if (response != null && response.getStatusCode() / 100 == 2) {
			Account user = Account.load(activity);
			if (user != null) {
				// The reply is added locally only when every page is already loaded, so it lands
				// at the real end of the list; otherwise a toast is shown instead.
				if (!activity.controller.hasMorePages()) {
					// Read before the input is cleared further down, so the local reply matches
					// the text that was sent.
					String comment = activity.commentInput.getText().toString()
							.trim();

					Comment newReply = new Comment(comment, user.getId(),
							user.getPicture(), user.getUsername(),
							activity.packageName, activity.commentId);
					activity.controller.adapter.add(newReply);
					activity.controller.adapter.notifyDataSetChanged();
					activity.getListView().post(
							new ScrollToBottomRunnable(this));

				} else {
					Toast.makeText(activity, R.string.discuss_added_end,
							Toast.LENGTH_LONG).show();
				}
			}
			// Clear comment
			activity.commentInput.setText("");
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.commentInput.getWindowToken(),
					0);
			activity.headerView.findViewById(R.id.textNoReply).setVisibility(
					View.GONE);

			AppState.invalidateCache(activity,
					HistoryFragment.class.getName());
		} else if (response != null) {
			try {
				// optString falls back to an empty string when "message" is absent; a body that is
				// not JSON throws and is ignored.
				String error = new JSONObject(response.getBody()).optString("message");
				if (error != null && !activity.isFinishing())
					Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
		// Reached on success, error and null response alike, so the dialog shown in onPreExecute
		// is always removed.
		activity.removeDialog(3);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!activity.isFinishing())
			activity.showDialog(3);
	}
}
