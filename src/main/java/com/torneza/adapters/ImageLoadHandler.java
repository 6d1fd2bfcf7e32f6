package com.torneza.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of the latest image requests and updates the target views once an image arrives.
 * Handles {@link Message}s that originated from the image loader.
 */
public final class ImageLoadHandler extends Handler {
    /**
     * Shared by all handlers so request ids stay unique across instances. The first id issued is
     * 10.
     */
    private static AtomicInteger requestCounter = new AtomicInteger(9);
    /**
     * Maps each ImageView to the id of its latest request. A newer request for the same view
     * replaces the older id.
     */
    private HashMap pendingRequests = new HashMap();

    public ImageLoadHandler() {
        super();
    }

    /**
     * Prepares {@link Message} that will be used by the image loader to callback for an {@link ImageView} of
     * some list item. If/when the list item isn't used/visible anymore, its {@link ImageView} can be cancelled
     * from this class via {@link #cancelImageRequest(ImageView)}.
     */
    public final synchronized Message obtainImageMessage(ImageView target, int defaultRes) {
        final int id = requestCounter.incrementAndGet();
        pendingRequests.put(target, id);
        // The message carries the request id in arg1 and the fallback drawable in arg2.
        return obtainMessage(523, id, defaultRes);
    }

    /** Cancels pending requests for ImageViews added through {@link #obtainImageMessage(ImageView, int)} */
    public final synchronized void cancelImageRequest(ImageView target) {
        // Once removed, a reply for this view matches no entry and is ignored.
        pendingRequests.remove(target);
    }

    /** Finishes pending image request notifying the target ImageView after the image is downloaded */
    @Override
    public final void handleMessage(Message msg) {
        try {
            if (msg.what == 523 && pendingRequests != null) {
                int id = msg.arg1;
                // A reply whose id has been replaced or cancelled is dropped, so a recycled view
                // never shows an image meant for an earlier row.
                if (pendingRequests.containsValue(id)) {
                    Bitmap result = (Bitmap) msg.obj;
                    Iterator iter = pendingRequests.keySet().iterator();
                    ImageView target;
                    Integer  value;
                    while (iter.hasNext()) {
                        target = (ImageView) iter.next();
                        if (target != null) {
                            value = (Integer) pendingRequests.get(target);
                            if (value != null && value.intValue() == id) {
                                if (result == null) {
                                    // A null bitmap means the load gave nothing, so the fallback
                                    // drawable is shown.
                                    target.setImageResource(msg.arg2);// default resource
                                } else {
                                    target.setImageBitmap(result);
                                }
                                // At most one view holds a given id, so the scan stops at the
                                // first match.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
