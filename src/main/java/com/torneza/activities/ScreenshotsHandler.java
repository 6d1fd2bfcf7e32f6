/*
 * Handles messages for the screenshots pager. A message with no bitmap and a what other than 0
 * sets the adapter's page count from arg1 and reattaches the page indicator. Any other message is
 * treated as a loaded image for page arg1: the bitmap is rotated to portrait, cached under its URL
 * in a soft reference and set on each pager child tagged with that URL.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.torneza.utils.ImageLoader;

import java.lang.ref.SoftReference;

final class ScreenshotsHandler extends Handler
{
		
		private ScreenshotsActivity activity;
		
		ScreenshotsHandler( ScreenshotsActivity activity )
		{
			this.activity = activity;
		}
		
		@Override
		public final void handleMessage( Message msg )
		{
			Bitmap bitmap = (Bitmap) msg.obj;

			if ( bitmap == null && msg.what != 0 )
			{
				// a message other than an image load (what 0) without a bitmap carries the number of pages in arg1
				ScreenshotsPagerAdapter adapter = (ScreenshotsPagerAdapter) activity.viewPager.getAdapter();
				adapter.pageCount = msg.arg1;
				adapter.notifyDataSetChanged();
				
				activity.pageIndicator.setViewPager( activity.viewPager );
			}
			else
			{
				// URLs number pages from one, so arg1 0 builds a name ending in "_1.png".
				String url = String.format(
						"http://screenshots.sharehub.example/%s_%d.png",
						activity.screenshotsName,
						msg.arg1 + 1 );
		
				for ( int i = 0; i < activity.viewPager.getChildCount(); i++ )
				{
					ImageView imageView = (ImageView) activity.viewPager.getChildAt( i );
					// Only children currently attached to the pager are checked, so an image whose
					// page has no child view is neither rotated nor cached.
					if ( imageView.getTag().equals( url ) )
					{
						bitmap = ScreenshotsActivity.rotateToPortrait( bitmap );
						ImageLoader.getInstance().getCache().put( url, new SoftReference( bitmap ) );
						imageView.setImageBitmap( bitmap );
					}
				}
			}
		}
		
	}
