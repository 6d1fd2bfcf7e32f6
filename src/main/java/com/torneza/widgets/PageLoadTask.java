/*
 * Loads one page of a paginated list for a ListController. On the main thread it first marks the
 * controller as loading and shows a spinner. The background step requests the page, records the
 * pagination values, sends the page header to the host and parses the items. The final step
 * appends the items or reports errors, then clears the loading state.
 */
package com.torneza.widgets;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background loader task
 */
final class PageLoadTask extends AsyncTask<Integer, JSONObject, PageResult> {

	private ListController	controller;

	/**
	 * Passed to fetchCached as its useCache flag; with a max age of 0 that flag has no effect, so
	 * every page comes from the server.
	 */
	private final boolean	resetList;

	PageLoadTask(ListController controller) {
		this.controller = controller;
		this.resetList = false;
	}

	PageLoadTask(ListController controller, boolean resetList) {
		this.controller = controller;
		this.resetList = resetList;
	}

	private PageResult fetchPage(Integer... params) {
		try {
			ApiRequest request = controller.host.buildRequest();
			if (request != null) {
				request.addParam("page", "" + params[0]);
				ApiResponse response = HttpHelper.fetchCached(request, 0, resetList, controller.host.getContext());

				JSONObject data = response.getJson();
				// fetchCached sets the JSON only for a response below 300 whose body parses as
				// JSON.
				if (data != null && response.getStatusCode() == 200) {
					// read pagination; a task that reload cancelled leaves the reset values alone
					// (reload holds the controller's lock while it cancels and resets).
					synchronized (controller) {
						if (!isCancelled()) {
							controller.hasNextPage = data.optBoolean("has_next");
							// A response for page 3 sets nextPage to 4; a missing page field gives
							// 0 and so 1.
							controller.nextPage = data.optInt("page") + 1;
						}
					}
					// Runs onPageHeader on the main thread before the items are parsed.
					publishProgress(data);

					// parse the items
					JSONArray array = data.optJSONArray("items");
					if (array == null) {
						array = new JSONArray();
					}

					List items = controller.host.parseItems(array);

					return new PageResult(controller, items);
				} else {
					return new PageResult(controller, data, response.getStatusCode());
				}
			}
		} catch (Exception e) {
			// ignore
		}

		// A null result, from a null request or any exception, is shown as a connection error.
		return null;
	}

	@Override
	protected final PageResult doInBackground(Integer... params) {
		return fetchPage(params);
	}

	@Override
	protected final void onPostExecute(PageResult result) {
		try {

			// loader hidden in both cases
			controller.loadingView.setVisibility(View.GONE);

			// success
			if (result != null && result.statusCode == 200 && result.items != null) {
				controller.adapter.getItems().addAll(result.items);

				// no more pages? remove footer
				if (!controller.hasNextPage && controller.listView.getFooterViewsCount() > 0) {
					try {
						controller.listView.removeFooterView(controller.footer);
					} catch (Exception e) {
						// ignore
					}
				}

				controller.adapter.notifyDataSetChanged();
				controller.host.onLoadComplete();
			} else {

				// fill error
				if (controller.host != null && controller.adapter.getItems().size() > 0) {
					// Only a list that already has items gets the footer retry row; errorShown
					// stops onScroll from loading more until the retry button clears it.
					controller.errorShown = true;
					controller.footerLoading.setVisibility(View.GONE);
					controller.footerRetry.setVisibility(View.VISIBLE);
					controller.footerInvite.setVisibility(View.GONE);
				}

				// show error
				TextView errorText = (TextView) controller.footerRetry.findViewById(android.R.id.text1);

				// API error
				if (result != null) {
					errorText.setText(R.string.error_footer_server);

					if (result.statusCode >= 300 && result.error != null) {
						ApiError error = new ApiError(result.error);
						if (controller.host != null) {
							controller.host.onError(error);

							if (controller.host.getContext() != null) {
								Toast.makeText(controller.host.getContext(), error.message, Toast.LENGTH_LONG).show();
							}
						}
					} else if (result.statusCode >= 300 && controller.host != null) {
						ApiError error = new ApiError(result.statusCode);
						if (controller.host != null) {
							controller.host.onError(error);
						}
					} else {
						// anything else
						ApiError error = new ApiError(result.statusCode);
						if (controller.host != null) {
							controller.host.onError(error);
						}
					}
				} else {

					// Connection error
					if (errorText != null) {
						errorText.setText(R.string.error_footer_connection);
					}

					if (controller.host != null) {
						controller.host.onLoadFailed();
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}

		// Outside the try, so the loading flag is cleared even if showing the result throws; a
		// task cancelled by reload gets onCancelled instead and never reaches here.
		controller.loading = false;
		controller.currentTask = null;
	}

	@Override
	protected final void onPreExecute() {
		controller.currentTask = this;

		// An empty list shows the full loading view; a list with items shows the spinner in the
		// footer.
		if (controller.adapter.getItems().size() == 0) {

			// show loading view
			controller.loadingView.setVisibility(View.VISIBLE);

			synchronized (controller) {
				controller.loading = true;
				controller.errorShown = false;

				// Puts back the footer that an earlier last page removed.
				if (controller.footer != null && controller.listView.getFooterViewsCount() == 0) {
					controller.listView.addFooterView(controller.footer, null, false);
				}
			}

		} else {

			// show footer loading
			controller.loading = true;
			controller.footerLoading.setVisibility(View.VISIBLE);
			controller.footerRetry.setVisibility(View.GONE);
			controller.footerInvite.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void onProgressUpdate(JSONObject... values) {
		try {
			controller.host.onPageHeader(values[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
