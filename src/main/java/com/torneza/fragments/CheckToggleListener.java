/*
 * Click handler that flips the owning AppListFragment's showInstalled flag and swaps the checkbox
 * image found inside the clicked view. It then pushes the new flag into the fragment's adapter. It
 * reads and writes the fragment's fields directly, so the fragment's list adapter must already be
 * an AppListAdapter for the cast below.
 */
package com.torneza.fragments;

import android.view.View;
import android.widget.ImageView;

import com.torneza.R;
import com.torneza.adapters.AppListAdapter;

final class CheckToggleListener implements View.OnClickListener {
	 private AppListFragment fragment;

	CheckToggleListener(final AppListFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View v) {
		ImageView checkBox = (ImageView) v.findViewById(R.id.checkbox);
		this.fragment.showInstalled = !this.fragment.showInstalled;

		if (this.fragment.showInstalled) {
			checkBox.setImageResource(R.drawable.btn_check_off);
		} else {
			checkBox.setImageResource(R.drawable.btn_check_on);
		}

		AppListAdapter adapter = (AppListAdapter) this.fragment.listHelper.adapter;
		adapter.setShowInstalled(this.fragment.showInstalled);
		// Without this call the list would keep drawing rows under the old filter.
		adapter.notifyDataSetChanged();
	}
}
