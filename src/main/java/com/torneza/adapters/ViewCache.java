/*
 * Memoizes child-view lookups under the row's root view by id; a lookup that finds nothing is not
 * stored, so it repeats findViewById on every call.
 */
package com.torneza.adapters;

import android.util.SparseArray;
import android.view.View;

public class ViewCache extends ViewFinder {
	
	private final SparseArray views;

    public ViewCache(View root) {
        super(root);
        this.views = new SparseArray();
    }
    
    @Override
    public final View findChildView(int id) {
        View v = (View)views.get(id);
        if (v == null) {
            v = rootView.findViewById(id);
            if (v != null) {
                views.put(id, v);
            }
        }
        return v;
    }

}
