/*
 * Removes one friend on the server in the background, showing and dismissing a progress dialog the
 * same way FriendRequestTask does. On HTTP 200 it drops the user from the adapter, lowers the
 * stored friend count and broadcasts the new count.
 */
package com.torneza.adapters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torneza.R;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.ApiResponse;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

final class RemoveFriendTask extends AsyncTask {

    private RelationshipUserListAdapter adapter;
    private ProgressDialog progress;
    private String userId;

    public RemoveFriendTask(RelationshipUserListAdapter adapter, String userId) {
        this.adapter = adapter;
        this.userId = userId;
    }

    private ApiResponse sendRequest() {
        ApiResponse apiresponse = null;
    	try {
    		// The friend's id is the only parameter; any exception leaves the response null.
    		ApiPathRequest request = (new ApiPathRequest(HttpMethod.POST, "/friends/remove.json")).addParam("id", userId);
    		apiresponse = HttpHelper.fetchWithAccount(request.build(), adapter.getContext());
    	} catch(Exception exception) {
    		exception.printStackTrace();
    	}
        return apiresponse;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return sendRequest();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        ApiResponse apiresponse = (ApiResponse)obj;
        if(!RelationshipUserListAdapter.isActivityFinishing(adapter))
            progress.dismiss();
        // A null response or any status other than 200 ends here after the dialog is dismissed,
        // leaving the list and the count unchanged.
        if(apiresponse == null || apiresponse.getStatusCode() != 200)
            return;
        RelationshipUserListAdapter.removeUser(adapter, userId);
        Account account = Account.load(adapter.getContext());
        if(account != null) {
            // The count is lowered first so the broadcast extra carries the new value: a count of
            // 5 is sent as 4. The intent is limited to this app's package.
            account.addFriends(-1);
            Intent intent = (new Intent("com.torneza.ACTION_REFRESH_FRIENDS_COUNT")).putExtra("android.intent.extra.RETURN_RESULT", account.getFriendsCount()).setPackage(adapter.getContext().getPackageName());
            adapter.getContext().sendBroadcast(intent);
        }
        // The toast shows even when no account is stored and the count is left alone.
        Toast.makeText(adapter.getContext(), R.string.user_removed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected final void onPreExecute() {
        progress = new ProgressDialog(adapter.getContext());
        progress.setMessage(adapter.getContext().getString(R.string.user_removing_friend));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        // The dialog is shown only when the activity is not finishing. onPostExecute uses the same
        // test before dismissing it.
        if(!RelationshipUserListAdapter.isActivityFinishing(adapter))
            progress.show();
    }

}
