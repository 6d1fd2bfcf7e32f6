/*
 * Applies head bitmaps sent as messages to the HeadEditor, on the thread that runs this handler.
 * Only what 0 is handled: a bitmap in obj is passed on with arg1, while a null obj sets the
 * loading_small image with 0.
 */
package com.torneza.activities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.torneza.R;

final class HeadEditorHandler extends Handler
{
		
		private HeadEditor editor;
		
		HeadEditorHandler( HeadEditor headEditor )
		{
			editor = headEditor;
		}
		
		@Override
		public final void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
				case 0:
				{
					try
					{
						if ( msg.obj == null )
						{
							Resources r = editor.getResources();
							Drawable d = r.getDrawable( R.drawable.loading_small );
							// The cast assumes loading_small resolves to a BitmapDrawable; any
							// exception here, a failed cast included, is printed and nothing is
							// set.
							editor.setHeadBitmap( ( (BitmapDrawable) d ).getBitmap(), 0 );
						}
						else
						{
							editor.setHeadBitmap( (Bitmap) msg.obj, msg.arg1 );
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
