/*
 * Dismisses the become-public hint without opening the editor: it hides the hint's layout and
 * stores in AppState that the hint was shown.
 */
package com.torneza.activities;

import android.view.View;

import com.torneza.R;
import com.torneza.utils.AppState;

final class MyFriendsHideHintClickListener implements View.OnClickListener {
    private MyFriendsActivity activity;

    MyFriendsHideHintClickListener(MyFriendsActivity activity) {
        this.activity = activity;
    }
    
    public final void onClick(View v) {
        this.activity.findViewById(R.id.layoutHintBecomePublic).setVisibility(View.GONE);
        AppState.setBecomePublicHintShown(this.activity);
    }
}
