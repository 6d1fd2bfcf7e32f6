/*
 * Lists the comments for one app package and lets a fully registered account add a new one.
 * onCreate reads "package_name" from the arguments and sets the request to
 * "apps/comments/show.json". The base list fragment loads it, and parseItems turns each JSON
 * object into a Comment shown by a DiscussAdapter. onCreateView reveals the posting bar and wires
 * its button. onClick starts a PostCommentTask, which reads commentInput, packageName and appId
 * from this fragment and inserts the posted comment at the top of the list.
 */
package com.torneza.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.torneza.R;
import com.torneza.activities.RepliesActivity;
import com.torneza.adapters.BaseListAdapter;
import com.torneza.adapters.DiscussAdapter;
import com.torneza.model.Comment;
import com.torneza.model.Account;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommentsFragment extends BaseListFragment {
	private View commentLayout;
	private Button commentButton;
	EditText commentInput;
	String packageName = null;
	String appId = null;
	/**
	 * Reloaded in both onCreateView and onResume, so a login done in another screen is seen before
	 * the next post.
	 */
	private Account currentUser;
	
	@Override
	public final int getLayoutId() {
		return R.layout.fragment_discussions;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        this.commentLayout = view.findViewById(R.id.layoutPostComment);
        this.commentLayout.setVisibility(View.VISIBLE);
        this.commentButton = (Button)view.findViewById(R.id.Button_Comment);
        this.commentButton.setOnClickListener(this);
        this.commentInput = (EditText)view.findViewById(R.id.Edit_Comment);
        this.currentUser = Account.load(this.getActivity());
        
		return view;
	}
	
	@Override
	public boolean showRetryButton() {
		return false;
	}
	
	@Override
	public String getEmptyText() {
		return this.getString(R.string.comments_empty);
	}
	
	@Override
	public final BaseListAdapter createAdapter(final List items) {
		// A null list becomes an empty one so the adapter always has a backing list.
		return new DiscussAdapter(getActivity(), (items != null) ? items : new ArrayList());
	}
	
	@Override
	public final List parseItems(final JSONArray jsonComments) {
		List comments = new ArrayList();
		
		// Each element is parsed on its own. One that fails is logged and skipped, so a single bad
		// comment does not empty the whole list.
		for (int i = 0; i < jsonComments.length(); i++) {
			try {
				comments.add(new Comment(this.getActivity(), jsonComments.getJSONObject(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return comments;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment needs an arguments bundle holding package_name before onCreate runs.
		this.packageName = this.getArguments().getString("package_name");
		this.setRequest(new ApiPathRequest(HttpMethod.GET, "apps/comments/show.json").addParam("package_name", packageName).build());
	}
	
	@Override
	public final void onPageHeader(JSONObject json) {}
	
	@Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
    	Comment comment = (Comment)listHelper.adapter.getItem(position);
    	
		// A reply opens the thread of the comment it answers, and a top-level comment opens its
		// own thread.
		if (comment.replyTo != null) {
			RepliesActivity.openReplies(comment.replyTo, this.getActivity());
		} else {
			RepliesActivity.openReplies(comment.id, this.getActivity());
		}

		super.onListItemClick(l, v, position, id);
	}
	
    @Override
    public final void onResume() {
    	super.onResume();
    	this.currentUser = Account.load(this.getActivity());
    }
    
	@Override
	public final Context getContext() {
		return this.getActivity();
	}
			
	@Override
	public final void handleIntent(Intent intent) {}
	
    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
        	case R.id.Button_Comment:
        		// only fully registered accounts (type 200) may post
        		if (currentUser == null || currentUser.getType() != 200) {
        			AppUtils.showLoginDialog(getActivity());
        		} else {
	    			// Whitespace-only input trims to length 0, so nothing is posted and nothing is
	    			// tracked.
	    			String comment = commentInput.getText().toString().trim();
	                if (comment.length() > 0) {
		                // The input is not cleared here, because the task reads the text itself
		                // when it builds the request. PostCommentTask clears the field only on
		                // success.
		                new PostCommentTask(this).execute();
		                try {
		                	// The tracked value is the trimmed comment length. Any failure in
		                	// tracking is swallowed, so it cannot disturb the post already
		                	// started.
		                	com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackEvent("Action", "comment", packageName, comment.length());
		                } catch (Exception e) {
		                }
	                }
        		}
        		break;
        	default:
        		// Clicks on any other view fall through to the base class handler.
        		super.onClick(v);
        		break;
        }
    }
}
