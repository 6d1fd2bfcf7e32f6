/*
 * Sets the profile picture in UserAppsActivity from MSG_PICTURE messages; any other message type
 * is ignored.
 */
package com.torneza.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torneza.R;
import com.torneza.utils.AppUtils;

final class UserAppsPictureHandler extends Handler
{
		
		private UserAppsActivity activity;
		
		UserAppsPictureHandler( UserAppsActivity activity )
		{
			this.activity = activity;
		}
		
		@Override
		public final void handleMessage( Message msg )
		{
			switch( msg.what )
			{
				case UserAppsActivity.MSG_PICTURE:
				{
					try
					{
						ImageView imageView = (ImageView) activity.findViewById( R.id.imagePicture );
						// The display metrics are refreshed first, so the density used for the
						// scroll offset below is current.
						activity.getWindowManager().getDefaultDisplay().getMetrics( activity.displayMetrics );
						
						// A null bitmap hides the picture view and leaves its current image
						// unchanged.
						if ( msg.obj == null )
						{
							((ImageView) activity.findViewById( R.id.imagePicture )).setVisibility( View.INVISIBLE );
						}
						else
						{
							Bitmap source = (Bitmap) msg.obj;
							AppUtils.setProfileBarImage( imageView, source, activity );
							// arg1 is scaled by the screen density to pixels, so arg1 20 at
							// density 1.5 scrolls the view's content to y = 30.
							imageView.scrollTo( 0, (int) ( msg.arg1 * activity.displayMetrics.density ) );
						}
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
				return;
			}
		}
		
	}
