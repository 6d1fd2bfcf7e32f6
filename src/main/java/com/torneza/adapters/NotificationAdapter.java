/*
 * Binds rows of a notifications cursor to list items. Each row's icon URL, HTML message, creation
 * time, read flag and type code fill an icon, a text, a time label, the background and a type
 * badge. Icons load through ImageLoader with a message from an ImageLoadHandler, so a picture that
 * arrives later goes only to the view most recently registered for that request. newView inflates
 * the row and tags it with the view cache that bindView reads back.
 */
package com.torneza.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.utils.ImageLoader;

import java.util.Date;

public class NotificationAdapter extends CursorAdapter
{
    private static String className = NotificationAdapter.class.getName();
    private final LayoutInflater inflater;
    private final ImageLoadHandler imageHandler;

    public NotificationAdapter(Context context, Cursor cur)
    {
        // The third argument turns on auto-requery, so the adapter requeries the cursor when its
        // content changes.
        super (context, cur, true);

        inflater     = LayoutInflater.from (context);
        imageHandler = new ImageLoadHandler();
    }


    @Override
    public void bindView(View view, Context context, Cursor notificationDataSet)
    {
        // Uses the cache that newView stored in the tag, so child views are not searched for on
        // each bind.
        ViewFinder cache = (ViewFinder) view.getTag();

        // set iconUrl
        ImageView notificationIcon = (ImageView)cache.findChildView(R.id.imageNotificationIcon);
        // Registering the icon replaces any earlier request id for this recycled view, so an older
        // download that finishes later is ignored for it.
        Message message = imageHandler.obtainImageMessage(notificationIcon, R.drawable.loading_small);
        Bitmap appImage = ImageLoader.loadBitmap(notificationDataSet.getString(notificationDataSet.getColumnIndex("iconUrl")), message);

        // A bitmap returned at once is shown directly; otherwise the placeholder stays until the
        // handler's message delivers one.
        if (appImage != null)
            notificationIcon.setImageBitmap(appImage);
        else
            notificationIcon.setImageResource(R.drawable.loading_small);

        // set Message
        TextView textNotificationMessage = (TextView) cache.findChildView(R.id.textNotificationMessage);
        textNotificationMessage.setText(Html.fromHtml(notificationDataSet.getString(notificationDataSet.getColumnIndex("message"))));

        // set created Date/Time
        TextView textNotificationTime = (TextView) cache.findChildView(R.id.textNotificationTime);

        // The column is multiplied by 1000 because Date takes milliseconds; a stored value of 60
        // becomes 60000 ms.
        Date creationDate = new Date(notificationDataSet.getLong(notificationDataSet.getColumnIndex("created"))*1000L);
        textNotificationTime.setText(creationDate.toLocaleString());

        // highlight read/unread
        int isRead = notificationDataSet.getInt(notificationDataSet.getColumnIndex("read"));

        // A read value of 0 keeps the row transparent; any other value gives it the tinted
        // background.
        if (isRead == 0) {
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            view.setBackgroundColor(0x99E2E2E2);
        }

        // set type Icon
        ImageView imageTypeIcon = (ImageView) cache.findChildView(R.id.imageType);
        imageTypeIcon.setVisibility (View.VISIBLE);

        // Codes 1 to 8 and 100 each pick a drawable; 6, 100 and every unknown code share the same
        // generic icon.
        switch (notificationDataSet.getInt(notificationDataSet.getColumnIndex("type"))) {
            case 1:
        	    imageTypeIcon.setImageResource (R.drawable.notifi_icon_comment);
        	    break;
            case 2:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_replied);
                break;
            case 3:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_invite);
                break;
            case 4:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_joined);
                break;
            case 5:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_recommended);
                break;
            case 6:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_other);
                break;
            case 7:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_recommended_colored);
                break;
            case 8:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_personalmail);
                break;
            case 100:
                imageTypeIcon.setImageResource (R.drawable.notifi_icon_other);
                break;
            default:
        	    imageTypeIcon.setImageResource (R.drawable.notifi_icon_other);
        }
    }

    @Override
    public View newView(Context context, Cursor notificationDataSet, ViewGroup parent)
    {
        // inflate the item view and attach a new ViewCache
        View view = inflater.inflate (R.layout.listitem_notification, parent, false);
        view.setTag (new ViewCache (view));

        return view;
    }


    
}
