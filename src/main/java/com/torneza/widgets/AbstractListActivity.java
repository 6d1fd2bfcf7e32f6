package com.torneza.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedListActivity;
import com.torneza.utils.ApiError;
import com.torneza.utils.AppUtils;

/**
 * Base class for list activities. Manages empty view, list view and loading. Also response error handling.
 */
public abstract class AbstractListActivity extends TrackedListActivity implements ListHost {

	/**
	 * Holds the list state. It is created before onCreate, and its views are bound in initViews.
	 */
	public ListController controller = new ListController(this);

	/**
	 * Updates the empty view (if any)
	 */
	private void updateEmptyView() {

		try {
			// Only an empty adapter updates the empty view. Both the text and the retry button are
			// optional in the layout.
			if (controller.adapter.getItems().size() == 0) {
				if (findViewById(R.id.emptyListText) != null) {
					((TextView) findViewById(R.id.emptyListText)).setText(getEmptyText());
				}
				if (findViewById(R.id.buttonRetry) != null) {
					findViewById(R.id.buttonRetry).setVisibility(showRetryButton() ? View.VISIBLE : View.GONE);
				}
			}
		} catch (Exception e) {
			// we might have been killed
		}
	}

	/**
	 * Default behaviour on error is to show a dialog and give the option to retry or cancel.
	 */
	@Override
	public void onError(ApiError error) {
		// Dialog id 1 is the retry/cancel dialog built in onCreateDialog. It is skipped while
		// finishing.
		if (!isFinishing()) {
			showDialog(1);
		}
	}

	/**
	 * @return True if the retry button should be shown in an empty list. Does not apply to dialog.
	 */
	public boolean showRetryButton() {
		return true;
	}

	/**
	 * Initializes list view and header
	 */
	protected void initViews() {

		int resource = getLayoutId();
		// A layout id of zero or less falls back to the standard list layout, which must provide
		// every view looked up below.
		setContentView(resource <= 0 ? R.layout.include_list : resource);

		// background
		AppUtils.setDarkBackground(findViewById(android.R.id.content));
		AppUtils.setStripedBackground(findViewById(R.id.loading_layout), getResources().getColor(android.R.color.background_dark));

		// list view
		controller.loadingView = findViewById(R.id.loading_layout);
		controller.listView = getListView();
		controller.footer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.footer_apps, null);
		// The footer is added before any adapter is set and cannot be selected. PageLoadTask
		// removes it when no pages remain.
		controller.listView.addFooterView(controller.footer, null, false);
		controller.footerLoading = (ViewGroup) controller.footer.findViewById(R.id.footerLoading);
		controller.footerRetry = (ViewGroup) controller.footer.findViewById(R.id.footerRetry);
		controller.retryButton = (Button) controller.footerRetry.findViewById(R.id.btnRetry);
		controller.retryButton.setOnClickListener(this);
		controller.footerInvite = (ViewGroup) controller.footer.findViewById(R.id.footerInvite);
		controller.inviteButton = (Button) controller.footerInvite.findViewById(R.id.btnInvite);
		controller.inviteButton.setOnClickListener(this);
		controller.listView.setOnScrollListener(this);

		// bind click listeners
		AppUtils.bindClickListeners(this);
	}

	@Override
	public final Context getContext() {
		return this;
	}

	public String getEmptyText() {
		return getString(R.string.empty_list);
	}

	public void retryLoad() {
		// Loads nextPage rather than the first page. The call is ignored while a load is running.
		controller.loadPage(controller.nextPage);
	}

	public final void reloadList() {
		controller.reload();
	}

	@Override
	public void onLoadComplete() {
		// update empty view
		updateEmptyView();
	}

	@Override
	public void onLoadFailed() {
		// Only an empty list shows the dialog; when items exist, the footer retry row reports the
		// failure.
		if (!controller.hasItems() && !isFinishing()) {
			showDialog(1);
		}
	}

	@Override
	public void onClick(View view) {
		controller.onClick(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// drawing optimization
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Views must exist before ensureAdapter, which sets the adapter on controller.listView.
		initViews();

		// long click
		registerForContextMenu(getListView());

		// The intent is handled before the adapter is created and the first page is requested.
		handleIntent(getIntent());

		// empty view
		controller.ensureAdapter();
		updateEmptyView();

		// load the first page
		retryLoad();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {

			case 1:

				// error dialog
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.message_retry).setPositiveButton(R.string.button_retry, new RetryClickListener(this))
						.setNegativeButton(android.R.string.cancel, new FinishClickListener(this)).setOnCancelListener(new CancelFinishListener(this)).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		controller.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		controller.onScrollStateChanged(view, scrollState);
	}
}
