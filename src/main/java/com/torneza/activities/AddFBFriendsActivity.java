/*
 * Loads the user's Facebook friends from the API into a pickable list, from which the user can
 * send friend requests or skip the screen. parseItems puts every loaded friend's id into
 * friendIds, and createAdapter hands that same set to FriendPickerAdapter, so the adapter and
 * sendFriendRequests work on one shared set. Without a valid Facebook session, or on a session
 * error from the API, the Facebook login screen opens and this activity closes. Any other error
 * and an empty friend list also close it.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.FriendPickerAdapter;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.FacebookSessionHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.widgets.AbstractListActivity;
import com.facebook.android.Facebook;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFBFriendsActivity extends AbstractListActivity implements View.OnClickListener {
    
    @Override
    public final BaseListAdapter createAdapter(List items) {
        // The items argument is not used. The adapter is built over friendIds, the set that
        // parseItems fills, and it also becomes the list's item click listener.
        adapter = new FriendPickerAdapter(this, friendIds);
        this.getListView().setOnItemClickListener(adapter);
        return adapter;
    }
    
    /**
     * Ids of the friends that requests go to. The adapter holds a reference to this same set.
     */
    final HashSet<String> friendIds = new HashSet<String>();
    
    @Override
    public final List parseItems(JSONArray friendsArray) {
        List userList = UserEntry.fromJsonArray(friendsArray);
        // Every parsed friend is added, so before the user changes anything a request would go to
        // each loaded friend.
        for (Iterator it = userList.iterator(); it.hasNext();) {
            UserEntry profile = (UserEntry) it.next();
            friendIds.add(profile.getId());
        }
        return userList;
    }
    
    @Override
    public final void handleIntent(Intent intent) {
        final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        FacebookSessionHelper.attach(facebook, this);
        // When the session is not valid, the login screen opens and this activity finishes.
        if (!facebook.isSessionValid()) {
            AppUtils.openFacebookLogin(this);
            finish();
        }
    }
    
    @Override
    public final void onError(ApiError error) {
        // Only a session error opens the login screen. Any other error just closes the activity,
        // and showRetryButton returning false means no retry is offered in the list.
        if (ApiError.isSessionError(error)) {
            AppUtils.openFacebookLogin(this);
            finish();
        } else {
            finish();
        }
    }
    
    @Override
    public final boolean showRetryButton() {
        return false;
    }
    
    @Override
    public final void onPageHeader(JSONObject response) {
    }
    
    @Override
    public final ApiRequest buildRequest() {
        return new ApiPathRequest(HttpMethod.GET, "friends/from_fb.json").build();
    }
    
    private Button sendButton, skipButton;
    private TextView descView;
    private FriendPickerAdapter adapter;
    
    @Override
    protected final void initViews() {
        super.initViews();
        sendButton = (Button) findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(this);
        skipButton = (Button) findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(this);
        descView = (TextView) findViewById(R.id.textViewAddFBFriendsDesc);
        // Records in the default shared preferences that this screen has been shown. It is written
        // every time the views are set up, before any friends have loaded.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean(ALREADY_SHOWN_ADD_FB_FRIENDS, true).commit();
    }
    
    @Override
    public final int getLayoutId() { return R.layout.activity_add_fb_friends; }
    
    @Override
    public final String getEmptyText() { 
        return getString(R.string.add_fb_friends_no_friends);
    }
    
    AddFriendsTask sendTask = null;
    /**
     * synchronized serialises Send presses. While sendTask is set, no second task is started.
     */
    synchronized final void sendFriendRequests() {
        // Wrapping the set in a JSONArray yields the set's size, so with no ids the screen closes
        // without sending anything.
        if (new JSONArray(friendIds).length() == 0) {
            finish();
            return;
        }
        if (sendTask == null) {
            sendTask = new AddFriendsTask(this);
            sendTask.execute();
        }
    }
    
    @Override
    public final void onLoadComplete() {
        // With at least one friend loaded, the Send and Skip buttons and the description appear.
        // With none, the superclass handles the empty state and the activity closes.
        if (controller.adapter.getItems().size() > 0) {
            sendButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            descView.setText(getString(R.string.add_fb_friends_desc));
        } else {
            super.onLoadComplete();
            finish();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonSend:
            sendFriendRequests();
            break;
        case R.id.buttonSkip:
            finish();
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            // Dialog 1 offers a retry, and its retry, cancel and dismiss actions go to three
            // separate listener classes.
            return new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.message_retry)
                    .setPositiveButton(R.string.button_retry, new AddFBFriendsRetryListener(this))
                    .setNegativeButton(android.R.string.cancel, new IgnoreClickListener(this))
                    .setOnCancelListener(new IgnoreCancelListener(this)).create();
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes this screen and consumes the key, the same as pressing Skip.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private static final String ALREADY_SHOWN_ADD_FB_FRIENDS = "alreadyShownAddFBFriends";
}
