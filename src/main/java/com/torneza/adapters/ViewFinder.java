package com.torneza.adapters;

import android.view.View;

/**
 * Locates child views of a root {@link View} by id.
 */
public abstract class ViewFinder {
    /**
     * Root of the row that child views are looked up under.
     */
    final View rootView;

    public ViewFinder(View rootView) {
        this.rootView = rootView;
    }

    public abstract View findChildView(int viewId);
}
