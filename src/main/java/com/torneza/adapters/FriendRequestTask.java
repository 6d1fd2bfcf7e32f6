/*
 * Confirms or ignores one friend request on the server while a progress dialog that cannot be
 * cancelled is shown. onPreExecute builds and shows the dialog, doInBackground sends the request,
 * and onPostExecute dismisses the dialog and, on HTTP 200, removes the requesting user from the
 * adapter and reports the result.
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
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpHelper;
import com.torneza.utils.HttpMethod;

final class FriendRequestTask extends AsyncTask {

    /**
     * true confirms the request and false ignores it; it picks the dialog text, the request
     * parameter and the success handling.
     */
    private final boolean confirm;
    private RelationshipUserListAdapter adapter;
    private ProgressDialog progress;
    private final String userId;

    public FriendRequestTask(RelationshipUserListAdapter adapter, String userId, boolean confirm) {
        this.adapter = adapter;
        this.userId = userId;
        this.confirm = confirm;
    }

    private ApiResponse sendRequest() {
        ApiResponse apiresponse;
        apiresponse = null;
        try {
	        // confirm is sent as text through string concatenation, so the parameter is true or
	        // false; location parameters are appended before the request is built.
	        ApiPathRequest request = (new ApiPathRequest(HttpMethod.POST, "/account/manage_friend_request.json")).addParam("from_id", userId).addParam("confirm", (new StringBuilder()).append("").append(confirm).toString());
	        request = request.addParams(AppUtils.getLocationParams(adapter.getContext()));
	        apiresponse = HttpHelper.fetchWithAccount(request.build(), adapter.getContext());
	    } catch (Exception ex) {
	    	// Any failure leaves the response null, which onPostExecute treats like a non-200
	    	// reply: it only dismisses the dialog.
	    	ex.printStackTrace();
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
        // The dialog is dismissed only under the same condition used in onPreExecute (the activity
        // is not finishing), so show and dismiss stay paired.
        if(!RelationshipUserListAdapter.isActivityFinishing(adapter))
            progress.dismiss();
        if(apiresponse != null && apiresponse.getStatusCode() == 200) {
            RelationshipUserListAdapter.removeUser(adapter, userId);
            // Only a confirm raises the stored friend count by one and broadcasts a friends
            // refresh limited to this app's package; an ignore just shows a toast.
            if(confirm) {
                Toast.makeText(adapter.getContext(), R.string.user_added, Toast.LENGTH_SHORT).show();
                Account account = Account.load(adapter.getContext());
                if(account != null)
                    account.addFriends(1);
                adapter.getContext().sendBroadcast((new Intent("com.torneza.ACTION_REFRESH_FRIENDS")).setPackage(adapter.getContext().getPackageName()));
            } else {
                Toast.makeText(adapter.getContext(), R.string.user_ignored, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        progress = new ProgressDialog(adapter.getContext());
        if(confirm)
            progress.setMessage(adapter.getContext().getString(R.string.user_confirming_friend_request));
        else
            progress.setMessage(adapter.getContext().getString(R.string.user_ignoring_friend_request));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        if(!RelationshipUserListAdapter.isActivityFinishing(adapter))
            progress.show();
    }

}
