/*
 * Runs one Facebook wall post for an invite off the UI thread, then writes the outcome into the
 * adapter's fbPostStatus map and refreshes the list on the UI thread.
 */
package com.torneza.adapters;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

final class FacebookPostTask extends AsyncTask implements DialogInterface.OnCancelListener {

    private FacebookInviteAdapter adapter;
    private String inviteId;

    public FacebookPostTask(FacebookInviteAdapter adapter, String inviteId) {
        this.adapter = adapter;
        this.inviteId = inviteId;
    }

    private Boolean postWall() {
        Boolean posted;
        try {
        	// Any exception from the post becomes false, so doInBackground always returns a
        	// non-null Boolean.
        	posted = Boolean.valueOf(adapter.postToFacebookWall(adapter.getContext(), inviteId));
        } catch(Exception exception) {
            exception.printStackTrace();
            Log.e("TorneZa", (new StringBuilder()).append("Error while posting on fb wall").append(exception.getMessage()).toString());
            posted = Boolean.valueOf(false);
        }
        return posted;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return postWall();
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean posted = (Boolean)obj;
        if(posted != null)
        	try {
	            if(posted.booleanValue()) {
	                // Success stores false, which getView shows as the invited text, and logs an
	                // invite click. Failure removes the key so the invite button shows again.
	                adapter.fbPostStatus.put(inviteId, Boolean.valueOf(false));
	                FacebookInviteAdapter.logEvent("Click", "InviteViaFacebook", "");
	            } else
	                adapter.fbPostStatus.remove(inviteId);
	            // The redraw happens only on the try path; the catch removes the key without
	            // refreshing.
	            adapter.notifyDataSetChanged();
	        } catch(Exception exception) {
	            exception.printStackTrace();
	            adapter.fbPostStatus.remove(inviteId);
	            Log.e("TorneZa", (new StringBuilder()).append("Error: ").append(exception.getMessage()).toString());
        	}
        else
            adapter.fbPostStatus.remove(inviteId);
    }

    @Override
    protected final void onPreExecute() {
    }

}
