/*
 * Retry button for RegisterActivity errors; the AuthMode fixed at construction decides on each
 * press whether the registration is submitted again.
 */
package com.torneza.activities;

import android.content.DialogInterface;

final class RegisterRetryClickListener implements DialogInterface.OnClickListener {

    private RegisterActivity activity;
    private final AuthMode mode;
	
	RegisterRetryClickListener(RegisterActivity activity, AuthMode mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // Only REGISTER submits; every other mode just closes the dialog.
        switch (mode) {
            case REGISTER:
                this.activity.submit();
                break;

            default:
            	break;
        }
        // The dialog is dismissed in every mode, after any submit.
        dialog.dismiss();
	}

}
