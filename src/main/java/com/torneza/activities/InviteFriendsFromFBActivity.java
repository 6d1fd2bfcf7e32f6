/*
 * Lists Facebook friends to invite, as an AbstractListActivity subclass that supplies the request,
 * parsing, adapter, layout and empty-text hooks. handleIntent restores the stored Facebook session
 * and, if it is invalid, opens Facebook login and finishes this screen. onError does the same when
 * the API reports an expired session and otherwise defers to the superclass. The request is a GET
 * on the friends invite path, and each parsed entry has its picture replaced with the Graph
 * picture address for its id.
 */
package com.torneza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.FacebookInviteAdapter;
import com.torneza.model.UserEntry;
import com.torneza.utils.ApiError;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.FacebookSessionHelper;
import com.torneza.utils.HttpMethod;
import com.torneza.widgets.AbstractListActivity;
import com.facebook.android.Facebook;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity listing the user's Facebook friends to invite.
 */
public class InviteFriendsFromFBActivity extends AbstractListActivity implements View.OnClickListener{

	/**
	 * Checks the Facebook session. If it is not valid, opens Facebook login
	 * and finishes this activity.
	 * 
	 * @param i
	 *            Intent of this activity
	 */
	@Override
	public final void handleIntent(Intent i) {

		// A new Facebook instance is filled from the stored session only to test whether it is
		// still valid.
		final Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
		FacebookSessionHelper.restoreSession(fb, this);

		if (!fb.isSessionValid()) {

			AppUtils.openFacebookLogin(this);
			finish();

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torneza.widgets.AbstractListActivity#onError(com.torneza
	 * .utils.ApiError)
	 */
	@Override
	public final void onError(ApiError e) {

		if (ApiError.isSessionExpired(e)) {
			AppUtils.openFacebookLogin(this);
			finish();
		} else {
			super.onError(e);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torneza.widgets.AbstractListActivity#onPageHeader(org.json.JSONObject
	 * )
	 */
	@Override
	public final void onPageHeader(JSONObject result) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torneza.widgets.AbstractListActivity#parseItems(org.json.JSONArray
	 * )
	 */
	@Override
	public final List parseItems(JSONArray data) {

		List<UserEntry> result = UserEntry.fromJsonArray(data);

		/*
		 * Change picture url's to default facebooks
		 */
		for (UserEntry friend : result) {
			// Any picture from the response is overwritten with the Graph picture endpoint built
			// from the friend's id.
			friend.picture = "http://graph.facebook.com/" + friend.getId()
					+ "/picture";
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torneza.widgets.AbstractListActivity#createAdapter(java.util.List)
	 */
	@Override
	public final BaseListAdapter createAdapter(List data) {

		// The parsed list is not passed to the adapter, which is built with only the activity.
		return new FacebookInviteAdapter(this);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torneza.widgets.AbstractListActivity#showRetryButton()
	 */
	@Override
	public final boolean showRetryButton() {

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torneza.widgets.AbstractListActivity#buildRequest()
	 */
	@Override
	public final ApiRequest buildRequest() {

		return new ApiPathRequest(HttpMethod.GET,
				"friends/invite_from_fb.json").build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/* Set motivation */
		TextView motivationView = (TextView) findViewById(R.id.invite_from_fb_motivation);

		String motivation = getString(R.string.invite_from_fb_tv_motivation);
		String feedEntry = getString(R.string.invite_from_fb_post_name);

		// The feed entry name is added after a line break, bold and in single quotes. The whole
		// string is parsed as HTML, so markup in either resource is rendered. The lookup needs the
		// layout to be set by the time super.onCreate returns.
		motivationView.setText(Html.fromHtml(motivation + "<br><b>'" + feedEntry + "'</b>"));

	}

	@Override
	public final int getLayoutId() {

		return R.layout.activity_invite_friends_from_fb;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torneza.widgets.AbstractListActivity#getEmptyText()
	 */
	@Override
	public final String getEmptyText() {

		return this.getString(R.string.invite_from_fb_no_friends_found);
	}
}
