/*
 * Backs a list of AppEntry rows, optionally hiding installed apps, and binds each row's name,
 * developer, download range, price or installed label, icon, up to three friend avatars, ribbon,
 * rating and action buttons. getCount and getAppAt apply the same installed filter, so a visible
 * position is turned into a raw list index before any item is read. Buttons and the app icon carry
 * the row position as their tag and lead to onClick, which looks the entry up again through
 * getAppAt; avatar images carry a user id instead. The bookmarks set is shared by getView and
 * handleIntent, which updates it from bookmark broadcasts and redraws.
 */
package com.torneza.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.AppActivity;
import com.torneza.activities.UserActivity;
import com.torneza.model.AppEntry;
import com.torneza.model.Bookmarks;
import com.torneza.model.StringTriple;
import com.torneza.model.Account;
import com.torneza.model.UserProfile;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.StarBar;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppListAdapter extends BaseListAdapter implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Per-adapter handler whose obtainImageMessage supplies the Message handed to ImageLoader with
     * each icon and avatar URL.
     */
    private final ImageLoadHandler imageRequests;
    /**
     * Package names of bookmarked apps, loaded once in the constructor and afterwards changed only
     * through handleIntent; getView checks it to pick the bookmark ribbon and the bookmark button
     * text.
     */
    HashSet bookmarks;
    /**
     * When false, installed entries are skipped by both getCount and getAppAt; it starts true, so
     * the full list shows by default.
     */
    private boolean showInstalled;

    public AppListAdapter(Context context, List list) {
        super(context, list);
        showInstalled = true;
        imageRequests = new ImageLoadHandler();
        bookmarks = Bookmarks.getBookmarks(context);
    }

    /**
     * Maps a visible position to an index in the full list. With the filter on, index
     * counts every entry walked, so it ends as the raw index of the pos-th entry that is not
     * installed. For example, with installed flags [true, false, true, false], pos 1 gives index
     * 3.
     */
    private AppEntry getAppAt(int pos) {
        if(!showInstalled) {
            int index = 0;
            Iterator iterator = getItems().iterator();
            do {
                if(!iterator.hasNext()) {
                    pos = index;
                    break;
                }
                if(!((AppEntry)iterator.next()).installed)
                    pos--;
                if(pos < 0) {
                    pos = index;
                    break;
                }
                index++;
            } while(true);
        }
        return (AppEntry)super.getItem(pos);
    }

    @Override
    public final void handleIntent(Intent intent) {
        // The constant is compared first, so a null action matches neither branch and nothing
        // changes.
        String action = intent.getAction();
        if("com.torneza.bookmark.ACTION_BOOKMARK_ADDED".equals(action)) {
            // The extra holds a package name, the same key getView looks up, so the ribbon and
            // button label change on the redraw that follows.
            bookmarks.add(intent.getStringExtra("com.torneza.EXTRA_PACKAGENAME"));
            notifyDataSetChanged();
        } else
        if("com.torneza.bookmark.ACTION_BOOKMARK_REMOVED".equals(action)) {
            bookmarks.remove(intent.getStringExtra("com.torneza.EXTRA_PACKAGENAME"));
            notifyDataSetChanged();
        }
    }

    public final void setShowInstalled(boolean showInstalled) {
        // Only stores the flag and triggers no redraw, so the list reflects it on its next count
        // and bind pass.
        this.showInstalled = showInstalled;
    }

    @Override
    public final int getCount() {
        int count;
        Iterator iterator;
        count = 0;
        iterator = getItems().iterator();
        // Applies the same rule getAppAt uses to skip entries, so each position below the returned
        // count maps to a shown entry.
        while(iterator.hasNext()) {
            AppEntry appentry = (AppEntry)iterator.next();
            if(!showInstalled) {
            	if( appentry.installed == false )
            		count++;
            } else {
            	count++;
            }
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        return getAppAt(position);
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup viewgroup) {
        // Rows are recycled: the holder is built once per inflated view and reused, so every field
        // below is rewritten on each bind.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_app, viewgroup, false);
            convertView.setTag(new AppViewHolder(convertView));
        }
        AppViewHolder viewholder = (AppViewHolder)convertView.getTag();
        AppEntry appentry = getAppAt(pos);
        viewholder.nameView.setText(appentry.title);
        viewholder.developerView.setText(appentry.creator);
        // Downloads arrive as text: null or the word null in any case shows N/A, a value already
        // starting with < or > is formatted as given, and a range keeps only its lower bound.
        if(appentry.downloads == null || appentry.downloads.toLowerCase().equals("null")) {
            viewholder.downloadsView.setText("N/A");
        } else
        if(appentry.downloads.startsWith("<") || appentry.downloads.startsWith(">"))
            viewholder.downloadsView.setText(getContext().getString(R.string.downloads_format, appentry.downloads));
        else
            try {
                // For example 1,000-5,000 splits to 1,000 and is shown through downloads_format as
                // > 1,000. If the split yields no parts, the index throws and the catch shows the
                // raw text in upper case.
                String lowerBound = appentry.downloads.split("-")[0].trim();
                viewholder.downloadsView.setText(getContext().getString(R.string.downloads_format, (new StringBuilder()).append("> ").append(lowerBound).toString()));
            } catch(Exception exception1) {
                viewholder.downloadsView.setText(appentry.downloads.toUpperCase());
            }
        if(appentry.installed) {
            viewholder.priceView.setText(R.string.installed);
            viewholder.priceView.setTextColor(getContext().getResources().getColor(R.color.blue));
        } else {
        	
            String price;
            // A null price shows N/A, a blank one shows the free label in green, and any other
            // text shows in yellow; the text is upper-cased in each case.
            if(appentry.price == null) {
                price = "N/A";
            } else {
            	
            	price = appentry.price;
            	if(price.trim().equals("")) {
                	price = getContext().getString(R.string.big_free);
                	viewholder.priceView.setTextColor(getContext().getResources().getColor(R.color.green));
            	} else {
            		viewholder.priceView.setTextColor(getContext().getResources().getColor(R.color.yellow));
            	}
            }
            viewholder.priceView.setText(price.toUpperCase());
        }
        
    	Bitmap bitmap;
        // The message is tied to this icon view and passed to the loader with the icon URL; when
        // no bitmap comes back right away the default app icon is shown.
        Message message = imageRequests.obtainImageMessage(viewholder.iconView, android.R.drawable.sym_def_app_icon);
        bitmap = ImageLoader.loadBitmap(appentry.icon, message);
        if(bitmap == null)
        	viewholder.iconView.setImageResource(android.R.drawable.sym_def_app_icon);
        else
        	viewholder.iconView.setImageBitmap(bitmap);
        
        // The same Integer position tags the icon and the install, bookmark and comment buttons,
        // and onClick reads it back to find the entry.
        Integer integer = new Integer(pos);
        viewholder.iconView.setTag(integer);
        viewholder.iconView.setOnClickListener(this);
        
        // selected is flipped by a click on the app icon in onClick, which expands or collapses
        // this row.
        viewholder.expandedLayout.setVisibility(appentry.selected ? View.VISIBLE : View.GONE);
        // Load the friends who used the app
        try {
	        // Avatar slots are filled in order: first friends from friendIds that have a cached
	        // profile, skipping uncached ids, then entries of users, stopping once every slot in
	        // friendIcons is used.
	        List<String> likeUserIds = appentry.friendIds;
	        int childrenCount = 0;
	        if( likeUserIds != null && likeUserIds.size() > 0 ) {
	        	for( String uid : likeUserIds ) {
	        		UserProfile user = UserProfile.getCachedProfile(getContext(), uid);
	        		if( user == null )
	        			continue;
	        		ImageView image = viewholder.friendIcons[childrenCount];
	        		Message msg = imageRequests.obtainImageMessage(image, R.drawable.loading_small);
	                bitmap = ImageLoader.loadBitmap(user.getPictureUrl(), msg);
	                if(bitmap == null)
	                	image.setImageResource(R.drawable.loading_small);
	                else
	                	image.setImageBitmap(bitmap);
	            	// A String user id tags each avatar; onClick tests for the profileImageView id
	            	// first, so this tag is never read as a position.
	            	image.setTag(user.getUid());
	            	image.setOnClickListener(this);
	            	image.setVisibility(View.VISIBLE);
	            	childrenCount++;
	            	if( childrenCount >= viewholder.friendIcons.length )
	            		break;
	        	}
	        }
	        
	        if( appentry.users != null && appentry.users.size() > 0) {
	        	if( childrenCount < viewholder.friendIcons.length ) {
        			for( StringTriple triple : appentry.users ) {
    	        		ImageView image = viewholder.friendIcons[childrenCount];
    	        		Message msg = imageRequests.obtainImageMessage(image, R.drawable.loading_small);
    	                // The triple's third value is the picture URL and its first is the user id
    	                // placed in the tag.
    	                bitmap = ImageLoader.loadBitmap(triple.getThird(), msg);
    	                if(bitmap == null) {
    	                	image.setImageResource(R.drawable.loading_small);
    	                } else {
    	                	image.setImageBitmap(bitmap);
    	                }
    	            	image.setTag(triple.getFirst());
    	            	image.setOnClickListener(this);
    	            	image.setVisibility(View.VISIBLE);
    	                childrenCount++;
    	            	if( childrenCount >= viewholder.friendIcons.length )
    	            		break;
    	        	}
	        	}
	        }
	        
	        // Leftover slots become INVISIBLE rather than GONE, so a recycled row drops old
	        // avatars but keeps the slots' space.
	        for( int i = childrenCount; i < viewholder.friendIcons.length; i++ )
	        	viewholder.friendIcons[i].setVisibility(View.INVISIBLE);
	        
	        // With more than three, the last slot is hidden and the counter covers the rest: for
	        // count 5, two avatars stay and the counter reads +3.
	        if( appentry.count > 3 ) {
	        	viewholder.friendIcons[viewholder.friendIcons.length - 1].setVisibility(View.GONE);
        		viewholder.friendsCountView.setText("+" + (appentry.count - 2));
        		viewholder.friendsCountView.setVisibility(View.VISIBLE);
	        } else {
	        	viewholder.friendsCountView.setVisibility(View.GONE);
	        }
	        
        } catch (Exception e) {
        	// Any failure while binding avatars is only printed, and the rest of the row still
        	// binds.
        	e.printStackTrace();
        }

        // Only the label is chosen here; onClick launches the app when installed and opens the
        // market otherwise.
        TextView buttonInstall = (TextView)viewholder.findChildView(R.id.Button_Install);
        if(appentry.installed)
            buttonInstall.setText(R.string.app_launch);
        else
            buttonInstall.setText(R.string.app_install);
        buttonInstall.setTag(integer);
        buttonInstall.setOnClickListener(this);
        TextView bookmarkButton = (TextView)viewholder.findChildView(R.id.Button_Bookmark);
        ImageView ribbon = (ImageView)viewholder.findChildView(R.id.ribbon);
        bookmarkButton.setTag(integer);
        bookmarkButton.setOnClickListener(this);
        // A bookmark outranks the entry's own ribbon value; otherwise 1 shows the new ribbon, 2
        // the featured one, and any other value hides it.
        if(bookmarks.contains(appentry.packageName)) {
            ribbon.setVisibility(View.VISIBLE);
            ribbon.setImageResource(R.drawable.ribbon_bookmark);
            bookmarkButton.setText(R.string.app_unbookmark);
        } else {
        	switch(appentry.ribbon) {
        		case 1:
        			ribbon.setImageResource(R.drawable.ribbon_new);
        			ribbon.setVisibility(View.VISIBLE);
        			break;
        		case 2:
        			ribbon.setImageResource(R.drawable.ribbon_featured);
        			ribbon.setVisibility(View.VISIBLE);
        			break;
        		default:
        			ribbon.setVisibility(View.INVISIBLE);
        			break;
        	}
            bookmarkButton.setText(R.string.app_bookmark);
        }

        View commentsButton = viewholder.findChildView(R.id.Button_Comment);
        commentsButton.setTag(integer);
        commentsButton.setOnClickListener(this);
        
        StarBar starbar = (StarBar)viewholder.findChildView(R.id.starbar);
        // The rating is converted through Double to the float that StarBar takes.
        starbar.setRating(Double.valueOf(appentry.rating).floatValue());

        if (appentry.hidden) {
        	viewholder.findChildView(R.id.hiddenMask).setVisibility(appentry.hidden?View.VISIBLE:View.INVISIBLE);
        } else {
        	viewholder.findChildView(R.id.hiddenMask).setVisibility(appentry.hidden?View.VISIBLE:View.INVISIBLE);

        }

        return convertView;
    }

    @Override
    public final void onClick(View view) {

    	// Handle clicks in profile images ...
    	if( view.getId() == R.id.profileImageView ) {

            String uid = (String)view.getTag();
            // The event is logged before the null check, so a click on an avatar with no tag is
            // still recorded.
            logEvent("HeadClick", getContext().getClass().getName(), "AppAdapter");
            if( uid != null ) {
            	UserActivity.openUser(uid, getContext());
            }
            return;
    	}

    	// Handle the other clicks ...
        Integer position = (Integer)view.getTag();
        if(position != null) {
            // The position is resolved again at click time, so it is read under the current
            // showInstalled filter.
            AppEntry appentry = getAppAt(position.intValue());
            switch(view.getId()) {
            case R.id.Button_Install:
            	if(appentry.installed) {
                    AppUtils.launchApp(appentry.packageName, getContext());
                } else {
                    AppUtils.openMarket(appentry.packageName, getContext());
            	}
                break;

            case R.id.Button_Comment:
            	AppActivity.openComments(appentry.packageName, getContext());
                break;

            case R.id.imageAppIcon:
            	// Flipping selected and redrawing shows or hides this row's expandedLayout in
            	// getView.
            	appentry.selected = !appentry.selected;
            	notifyDataSetChanged();
                break;

            case R.id.Button_Bookmark:
                Account account = Account.load(getContext());
                // Bookmarking needs a stored account whose type is 200; otherwise a login dialog
                // opens and nothing is toggled. The clicked button is handed to the task along
                // with the entry.
                if(account == null || account.getType() != 200) {
                    AppUtils.showLoginDialog(getContext());
                    break;
                } else {
                    (new BookmarkToggleTask(this, appentry, (TextView)view)).execute(new Void[0]);
                    break;
                }
            }
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
