/*
 * Opens the account editor, hides the become-public hint at once, and records in AppState that the
 * hint was shown.
 */
package com.torneza.activities;

import android.content.Intent;
import android.view.View;

import com.torneza.R;
import com.torneza.utils.AppState;

final class MyFriendsBecomePublicClickListener implements View.OnClickListener {
    private MyFriendsActivity activity;

    MyFriendsBecomePublicClickListener(MyFriendsActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        Intent intent = new Intent(this.activity, EditAccountActivity.class);
        this.activity.startActivity(intent);
        // Hidden right away, before the editor returns, so the hint is gone whatever the user does
        // there.
        this.activity.findViewById(R.id.layoutHintBecomePublic).setVisibility(View.GONE);
        AppState.setBecomePublicHintShown(this.activity);
    }
}
