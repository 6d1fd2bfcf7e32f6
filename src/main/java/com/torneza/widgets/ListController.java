package com.torneza.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;

/**
 * Controls page based paginated lists. Utility class to avoid duplication of code between activities.
 */
public final class ListController implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Not null if present
	 */
	public Button	inviteButton;
	public Button	retryButton;
	public View		loadingView;
	public ListView	listView;

	public ViewGroup			footer;
	public ViewGroup			footerLoading;
	public ViewGroup			footerRetry;
	public ViewGroup			footerInvite;
	public BaseListAdapter 		adapter;

	ListHost host;
	PageLoadTask currentTask;

	/**
	 * Stops a second page load from starting. It is set in onPreExecute or reload and cleared in
	 * onPostExecute.
	 */
	volatile boolean loading = false;
	boolean hasNextPage = true;
	/**
	 * The page to request next, set to the server's page plus one.
	 */
	int nextPage = 1;
	/**
	 * While true, reaching the end of the list loads nothing more; retry clears it.
	 */
	boolean errorShown = false;

	public ListController(ListHost host) {
		super();
		this.host = host;
	}

	/**
	 * Creates the adapter if not already done.
	 */
	public final void ensureAdapter() {
		if (adapter == null) {
			// listView must already be bound. A null adapter is rejected.
			adapter = host.createAdapter(null);
			if (adapter == null) {
				throw new IllegalArgumentException("Adapter is null");
			}

			listView.setAdapter(adapter);
		}
	}

	/**
	 * Loads the given page unless a load is running.
	 */
	public final synchronized void loadPage(int page) {
		if (!loading) {
			// Passes true, so fetchCached may read the cache.
			new PageLoadTask(this, true).execute(page);
		}
	}

	/**
	 * Clears the list and reloads the first page.
	 */
	public final synchronized void reload() {

		if (currentTask != null) {
			// Cancelling stops the old task's page from being appended to the cleared list.
			currentTask.cancel(true);
			currentTask = null;
		}

		nextPage = 1;
		hasNextPage = true;
		loading = true;

		adapter.clear();
		adapter.notifyDataSetChanged();

		currentTask = new PageLoadTask(this, false);
		currentTask.execute(nextPage);
	}

	/**
	 * @return true if there is another page available.
	 */
	public final boolean hasMorePages() {
		return hasNextPage;
	}

	/**
	 * @return true if there is at least 1 item in the list.
	 */
	public final boolean hasItems() {
		return adapter != null && adapter.getCount() > 0;
	}

	/**
	 * Called when a button is clicked to retry
	 */
	@Override
	public final void onClick(View view) {

		switch (view.getId()) {

			case R.id.btnRetry:

				// retry
				synchronized (this) {
					errorShown = false;

					// Retry continues from nextPage, and only when more pages exist and nothing is
					// loading.
					if (listView.getCount() > 0 && hasNextPage && !loading) {
						new PageLoadTask(this).execute(nextPage);
					}
				}
				break;
		}
	}

	/**
	 * Detects when end of list is reached and loads more
	 */
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// The end is reached when the last visible row closes the list, e.g. rows 10 to 19 visible
		// out of 20.
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
			if (!errorShown && hasNextPage && !loading) {
				new PageLoadTask(this).execute(nextPage);
			}
		}

	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
