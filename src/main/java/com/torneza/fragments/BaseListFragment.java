/*
 * Shared base for the paged list screens. It inflates the subclass layout, wires a ListController
 * to the list, footer and buttons, and keeps the empty-list text and retry button in step with
 * load results. The controller is created with this fragment as its host and holds the adapter,
 * views and paging state that subclasses read through listHelper. On activity creation the
 * subclass rebuilds the adapter over any items already loaded, handleIntent runs, and then the
 * adapter is installed. Clicks and scroll events go to the controller first and then to the
 * subclass's optional scroll listener.
 */
package com.torneza.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.widgets.ListController;
import com.torneza.widgets.ListHost;

public abstract class BaseListFragment extends ListFragment implements ListHost {

    /**
     * Set through setRequest and returned by buildRequest unless a subclass overrides that method.
     * It stays null until set.
     */
    private ApiRequest request;
    /**
     * Created with the fragment instance, so it and its adapter outlive view recreation;
     * onActivityCreated relies on this to reuse loaded items.
     */
    protected ListController listHelper = new ListController(this);

    /**
     * A subclass returning true gets a full reload on every resume instead of a page-1 load only
     * when the list is empty.
     */
    public boolean isCached() { return false; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutId(), container, false);

        // The layout must supply loading_layout and the android list id: a missing view gives a
        // null here, and the following calls on it would throw.
        listHelper.loadingView = view.findViewById(R.id.loading_layout);
        listHelper.loadingView.setVisibility(View.GONE);
        listHelper.listView = (ListView) view.findViewById(android.R.id.list);

        // Prepara footer
        listHelper.footer = (ViewGroup) inflater.inflate(R.layout.footer_apps, null);
        // The footer is attached only when the controller reports more pages, but its child views
        // are looked up either way.
        if (listHelper.hasMorePages())
            listHelper.listView.addFooterView(listHelper.footer, null, false);
        listHelper.footerLoading = (ViewGroup) listHelper.footer.findViewById(R.id.footerLoading);
        listHelper.footerRetry = (ViewGroup) listHelper.footer.findViewById(R.id.footerRetry);
        listHelper.retryButton = (Button) listHelper.footerRetry.findViewById(R.id.btnRetry);
        listHelper.footerInvite = (ViewGroup) listHelper.footer.findViewById(R.id.footerInvite);
        listHelper.inviteButton = (Button) listHelper.footerInvite.findViewById(R.id.btnInvite);
        // Both footer buttons report to this fragment's onClick, which passes them on to the
        // controller.
        listHelper.retryButton.setOnClickListener(this);
        listHelper.inviteButton.setOnClickListener(this);

        registerForContextMenu(listHelper.listView);
        // The fragment is the scroll listener. onScroll feeds the controller first and then
        // getScrollListener.
        listHelper.listView.setOnScrollListener(this);

        return view;
    }

    /**
     * Returns this so calls can be chained. The request is read only when buildRequest is called.
     */
    public final BaseListFragment setRequest(final ApiRequest _request) {
        request = _request;
        return this;
    }

    @Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // buttonRetry is optional in the layout; when it is present, its clicks reach onClick,
        // which reloads the list.
        final Button retryButton = (Button) view.findViewById(R.id.buttonRetry);
        if (retryButton != null)
            retryButton.setOnClickListener(this);
    }
    
	@Override
    public final void onError(ApiError error) { 
		// Errors that arrive after the activity is gone or finishing are dropped, so no views are
		// touched.
		if (getActivity()==null || getActivity().isFinishing())
			return;
		
        showEmptyError();
    }
	
	@Override
    public ApiRequest buildRequest() { return request; }
	
	@Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // On first creation the adapter starts empty. On later view creations the subclass builds
        // a new adapter over the previous items, so loaded pages are kept.
        if (listHelper.adapter == null)
            listHelper.adapter = createAdapter(null);
        else
            listHelper.adapter = createAdapter(listHelper.adapter.getItems());

        // Called with null, so subclasses cannot depend on the intent. It runs before
        // setListAdapter so that header views go in first.
        handleIntent(null);

        setListAdapter(listHelper.adapter);

        updateEmptyState();
    }

    public boolean showRetryButton() { return true; }

    public String getEmptyText() {
        return getString(R.string.empty_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cached subclasses reload on every resume. Otherwise page 1 is requested only when the
        // adapter is empty, so returning to a filled list makes no request.
        if (isCached() && listHelper.adapter!=null)
            listHelper.reload();
        else if (listHelper.adapter!=null && listHelper.adapter.isEmpty())
            listHelper.loadPage(1);
    }

    public AbsListView.OnScrollListener getScrollListener() { return null; }

    public final void reload() {
        listHelper.reload();
    }

    private void updateEmptyState() {
        // Acts only on an empty list with a live view, and each of the two views is optional.
        if (listHelper.adapter.getItems().size()==0 && getView()!=null) {
            TextView textEmpty = (TextView) getView().findViewById(R.id.emptyListText);
            if (textEmpty != null)
                textEmpty.setText(getEmptyText());

            View buttonRetry = getView().findViewById(R.id.buttonRetry);
            if (buttonRetry != null)
                buttonRetry.setVisibility(showRetryButton() ? View.VISIBLE : View.GONE);
        }
    }

    private void showEmptyError() {
        // Replaces the empty text with the error message and shows the retry button without
        // consulting showRetryButton, unlike updateEmptyState. Any exception is swallowed.
        try {
	        if (listHelper.adapter!=null && listHelper.adapter.getItems().size()==0) {
	            if (getView()!=null && getView().findViewById(R.id.emptyListText)!=null)
	            	((TextView)getView().findViewById(R.id.emptyListText)).setText(getString(R.string.empty_list_error));
	            
	            if (getView()!=null && getView().findViewById(R.id.buttonRetry)!=null)
	            	getView().findViewById(R.id.buttonRetry).setVisibility(View.VISIBLE);
	        }
        } catch (Exception e) {
        }
    }

    @Override
	public void onLoadComplete() {
        updateEmptyState();
    }

    @Override
	public final void onLoadFailed() {
        // The error state appears only when the controller holds no items, so a failed later page
        // leaves the loaded rows on screen.
        if (!listHelper.hasItems() && getActivity()!=null && !getActivity().isFinishing())
            showEmptyError();
    }

    @Override
    public void onClick(View view) {
        // The empty-state retry reloads from scratch. Every other click, including the footer's
        // btnRetry and btnInvite, is handled by the controller.
        if (view.getId() == R.id.buttonRetry)
            listHelper.reload();
        else
            listHelper.onClick(view);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The controller sees each event before the subclass listener does.
        listHelper.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // Bubble the event
        AbsListView.OnScrollListener scrollListener = getScrollListener();
        if (scrollListener != null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        listHelper.onScrollStateChanged(view, scrollState);

        // Bubble the event
        AbsListView.OnScrollListener scrollListener = getScrollListener();
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }
}
