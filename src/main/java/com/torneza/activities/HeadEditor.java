/*
 * Lets the user preview a profile picture in a framed view with a vertical offset, and then either
 * return that offset to the caller or start an upload task. onCreate needs a saved account and
 * finishes at once without one. When the launch intent carries a picture URL, the edit and upload
 * buttons are hidden and the image is loaded through onNewIntent. Otherwise the account's stored
 * bitmap and margin are shown. Clicks are routed through onClick, and dialog 2 offers retry or
 * cancel to listeners that receive this activity.
 */
package com.torneza.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.torneza.R;
import com.torneza.activities.tracked.TrackedActivity;
import com.torneza.model.Account;
import com.torneza.utils.AppUtils;
import com.torneza.utils.ImageLoader;
import com.torneza.widgets.FrameImageView;

public class HeadEditor extends TrackedActivity implements View.OnClickListener 
{	
	FrameImageView headView;
	private int marginTop = 0;
	/**
	 * Passed to ImageLoader through message 0, whose arg1 carries the requested top margin, when
	 * onNewIntent loads a picture.
	 */
	private Handler handler = new HeadEditorHandler(this);
	/**
	 * Set when an upload starts; while it is non-null, saveAndClose (synchronized) will not start
	 * a second task on repeated OK taps.
	 */
	UpdatePictureMarginTask uploadTask = null;
	
	/**
	 * The image is set before the offset is applied to the framed view.
	 */
	final void setHeadBitmap(Bitmap bitmap, int marginTop) {	
		AppUtils.setProfileBarImage(headView, bitmap, this);
		headView.setOffset(marginTop);
	}
	
	// Returns the chosen offset for a given picture, otherwise uploads the account picture.
	final synchronized void saveAndClose() {
		
		// A URL extra means the caller chose the picture, so the offset goes back as the result
		// rather than being uploaded. For example, offset 40 returns EXTRA_PICTURE_MARGIN_TOP=40
		// together with the same URL.
		if (getIntent().getStringExtra("com.torneza.activities.EXTRA_PICTURE_URL") != null) {	
			Intent data = new Intent(); 
			
			data.putExtra("com.torneza.activities.EXTRA_PICTURE_MARGIN_TOP", headView.getOffset());
			data.putExtra("com.torneza.activities.EXTRA_PICTURE_URL", getIntent().getStringExtra("com.torneza.activities.EXTRA_PICTURE_URL"));
			
	        setResult(RESULT_OK, data);
	        finish();
		}
		else if (uploadTask == null) {
			(uploadTask = new UpdatePictureMarginTask(this)).execute();
		}        
	}

	@Override
	public void onClick(View view) {
		
		Account account;
		
	    switch (view.getId()) {
	        case R.id.Button_OK:
	            saveAndClose();
	            break;
	        case R.id.Button_Upload:
	        	// Both Upload and Edit ignore the click when no account is saved. For premium
	        	// accounts they show the login dialog and keep this screen open. Otherwise they
	        	// open EditAccountActivity and close this screen, with Upload adding the
	        	// "upload"=true extra.
	        	account = Account.load(this);
	        	
	        	if (account != null) {
		        	if (account.isPremium()) {
						AppUtils.showLoginDialog(this);	
						return;
					} else {			
	        			Intent intent = new Intent(this, EditAccountActivity.class);
	        			intent.putExtra("upload", true);	        			
	        			startActivity(intent);	        		
	        			finish();
	        		}	            
	        	}
	        	else
	        		return;
	            break;
	        case R.id.Button_Edit:
	        	account = Account.load(this); 
	        	
	        	if (account != null) {	        		
	        		if (account.isPremium()) {
						AppUtils.showLoginDialog(this);
						return;
					} else {			
	        			Intent intent = new Intent(this, EditAccountActivity.class);	        			
	        		    startActivity(intent);	        		
	        		    finish();
	        		}	            
	        	}
	        	else
	        		return;
	        	
	            break;
	        case R.id.buttonClose:
	        	finish();
	        	break;
	    }
	}

	@Override	
	protected void onCreate(Bundle savedInstanceState) {	    
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_headeditor);
	    headView = (FrameImageView) findViewById(R.id.framedHead);
	    // The loading placeholder is shown at offset 0 so the frame has an image before the real
	    // bitmap is set.
	    setHeadBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.loading_small)).getBitmap(), 0);
	    findViewById(R.id.Button_OK).setOnClickListener(this);
	    findViewById(R.id.buttonClose).setOnClickListener(this);
	    findViewById(R.id.Button_Edit).setOnClickListener(this);
	    findViewById(R.id.Button_Upload).setOnClickListener(this);
	    	    
	    Account account = Account.load(this);
	    
	    if (account != null ) {
	    	final String pictureUrl = getIntent().getStringExtra("com.torneza.activities.EXTRA_PICTURE_URL");
	    	Bitmap currentBitmap = account.getProfileBitmap();
	    	
	    	// The launch intent is reused through onNewIntent, so first launch and later intents
	    	// load the URL the same way.
	    	if (pictureUrl != null) {
	    		findViewById(R.id.Button_Edit).setVisibility(View.GONE);
	    		findViewById(R.id.Button_Upload).setVisibility(View.GONE);
	    		onNewIntent(getIntent());   		
	    	} else if (currentBitmap != null) {
	    		setHeadBitmap(currentBitmap, account.getPictureMarginTop());
			}
	    } else {
	    	// With no saved account there is nothing to show, so the screen closes.
	    	finish();
	    }	    
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		final Dialog dialog;
		
		switch(id) {
	    // The retry prompt can only be left through its buttons because it is not cancelable.
	    case 2:
	    	dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setMessage(R.string.message_retry).setCancelable(false)    
	        .setPositiveButton(R.string.button_retry, new HeadEditorClickListener(this))
	        .setNegativeButton(android.R.string.cancel, new HeadEditorNoOpClickListener(this)).create();
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;	   
		}
	    return dialog;
	  }
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);	    
	    // The URL is converted to its large image form, and the margin defaults to 0 when the
	    // extra is absent.
	    final String pictureUrl = AppUtils.toLargeImageUrl(intent.getStringExtra("com.torneza.activities.EXTRA_PICTURE_URL"));
	    final int marginTop = intent.getIntExtra("com.torneza.activities.EXTRA_PICTURE_MARGIN_TOP", 0);
	    
	    try {
	    	// If loadBitmap returns a bitmap straight away, it is shown directly with the same
	    	// margin that was put in the message.
	    	final Message loadingMessage = handler.obtainMessage(0);
	    	loadingMessage.arg1 = marginTop;
	    	
	    	Bitmap bitmap = ImageLoader.loadBitmap(pictureUrl, loadingMessage);
	    	
	    	if (bitmap != null)
	    		setHeadBitmap(bitmap, marginTop);
	    	
	    }
	    catch (Exception e) {
	    	
	    }
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    com.google.android.apps.analytics.tracker.AnalyticsTracker.getInstance().trackPageView("/headeditor");  	  
	}

}
