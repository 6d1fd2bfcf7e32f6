/*
 * Loads a content activity's data off the main thread. Before starting, it shows the loading
 * layout. In the background it sends the activity's request with the stored account, and it then
 * hands the response to the activity.
 */
package com.torneza.widgets;

import android.os.AsyncTask;
import android.view.View;

import com.torneza.R;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;

final class ContentLoadTask extends AsyncTask {

	private WebContentActivity	activity;

	ContentLoadTask(WebContentActivity activity) {
		this.activity = activity;
	}

	private ApiResponse fetchContent() {
		ApiResponse response;

		// fetch from server
		try {
			response = HttpHelper.fetchWithAccount(activity.buildRequest(), activity);

		} catch (Exception e) {

			e.printStackTrace();
			// Any failure, such as no connection or a timeout, reaches the activity as a null
			// response, so onContentLoaded must accept null.
			response = null;
		}

		return response;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		return fetchContent();
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(Object result) {
		ApiResponse response = (ApiResponse) result;
		try {
			activity.onContentLoaded(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected final void onPreExecute() {
		activity.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the content's layout space.
		activity.findViewById(R.id.layoutContent).setVisibility(View.INVISIBLE);
	}
}
