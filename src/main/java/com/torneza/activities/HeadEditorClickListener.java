/*
 * Dialog click listener that ignores which button was pressed and always calls saveAndClose on the
 * HeadEditor passed to its constructor.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class HeadEditorClickListener implements DialogInterface.OnClickListener
{
		
		private HeadEditor editor;
		
		HeadEditorClickListener( HeadEditor headEditor )
		{
			editor = headEditor;
		}
		
		public final void onClick( DialogInterface dialog, int which )
		{
			editor.saveAndClose();
		}
		
	}
