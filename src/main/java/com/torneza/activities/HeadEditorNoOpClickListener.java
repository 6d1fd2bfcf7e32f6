/*
 * Dialog click listener for a HeadEditor whose onClick takes no action, whichever button is
 * pressed.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class HeadEditorNoOpClickListener implements DialogInterface.OnClickListener
{
		
		private HeadEditor editor;
		
		HeadEditorNoOpClickListener( HeadEditor headEditor )
		{
			editor = headEditor;
		}
		
		public final void onClick( DialogInterface dialog, int which )
		{
		}
		
	}
