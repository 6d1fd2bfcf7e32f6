/*
 * Handler bound to the thread that creates it, so TopAppsActivity can show the category hint from
 * a queued message instead of calling AppUtils directly.
 */
package com.torneza.activities;

import android.os.Handler;
import android.os.Message;

import com.torneza.R;
import com.torneza.utils.AppUtils;

final class TopAppsHintHandler extends Handler
{
		
		private TopAppsActivity activity;
		
		TopAppsHintHandler( TopAppsActivity activity )
		{
			this.activity = activity;
		}
		
		@Override
		public final void handleMessage( Message msg )
		{
			// Any message shows the category hint, whatever its contents. The balloon is anchored
			// to buttonCategory.
			AppUtils.showHintBalloon( activity.findViewById( R.id.buttonCategory ),
									  activity.getString( R.string.message_hint_header_category ) );
		}
		
	}
