/*
 * Pages through an app's screenshots, with a fixed page count set at construction. Each page is an
 * ImageView that is added to the ViewPager and removed again on destroy. The image URL is built
 * from the activity's screenshot name and the 1-based position. The loader gets a handler message
 * that carries the position, and any bitmap it returns at once is rotated to portrait, cached by
 * URL as a soft reference and shown.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.torneza.utils.ImageLoader;

import java.lang.ref.SoftReference;

final class ScreenshotsPagerAdapter extends android.support.v4.view.PagerAdapter {

	int pageCount;
	private ScreenshotsActivity activity;
	
	ScreenshotsPagerAdapter(ScreenshotsActivity activity, int pageCount) {
		this.activity = activity;
		this.pageCount = pageCount;
	}
	
	@Override
	public final void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public final void finishUpdate(View container) {
	}

	@Override
	public final int getCount() {
		return this.pageCount;
	}

	@Override
	public final Object instantiateItem(View container, int position) {
		
		// Position 0 loads image number 1.
		String imageUrl = String.format("http://screenshots.sharehub.example/%s_%d.png", activity.screenshotsName, position + 1);
		
		ImageView imageView = new ImageView(container.getContext());
		imageView.setPadding(0, 5, 0, 0);
		imageView.setTag(imageUrl);
		((ViewPager) container).addView(imageView);
		
		Message m = this.activity.handler.obtainMessage(0, position, 0);
        Bitmap bitmap = ImageLoader.loadBitmap(imageUrl, m);
        
        // cache the image
        bitmap = ScreenshotsActivity.rotateToPortrait(bitmap);
        ImageLoader.getInstance().getCache().put(imageUrl, new SoftReference<Bitmap>(bitmap));
        
        if (bitmap != null) 
        	imageView.setImageBitmap(bitmap);
        
        return imageView;
	}

	@Override
	public final boolean isViewFromObject(View viewObject, Object obj) {
		// Each page view is its own key, so a view matches only the object that instantiateItem
		// returned for it.
		return viewObject == obj;
	}
}
