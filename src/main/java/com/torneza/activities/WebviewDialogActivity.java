/*
 * Shows an HTML page stored as a raw resource in a transparent WebView, with a close button wired
 * to CloseDialogClickListener. start passes the resource id as an extra. onCreate finishes at once
 * when the id is missing or not positive, and otherwise reads the whole resource as UTF-8 text and
 * loads it.
 */
package com.torneza.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.torneza.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebviewDialogActivity extends Activity
{
	/**
	 * Joins the resource's lines with a newline after each one, so any text with at least one line
	 * ends in a newline. On any exception it prints the stack trace and returns the initial empty
	 * result.
	 */
	private String readRawResource(int resId)
    {
    	String result = "";

    	try
    	{
    		InputStream input = getResources().openRawResource(resId);
    		BufferedReader buffreader = new BufferedReader(new InputStreamReader(input, "UTF8"));

    		String line;
    		StringBuilder text = new StringBuilder();

			while((line = buffreader.readLine()) != null)
			{
				text.append(line + "\n");
			}
    		
			input.close();
			return text.toString();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return result;
    }
	
	public static void start(final Context context, final int resource)
	{
		Intent runMe = new Intent(context, WebviewDialogActivity.class);
    	runMe.putExtra("com.torneza.ASSET_HTML", resource);
    	context.startActivity(runMe);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int htmlResId = getIntent().getIntExtra("com.torneza.ASSET_HTML", -1);
		
		// -1 is the default for a missing extra, so both a missing and a non-positive id close the
		// screen without setting a layout.
		if(htmlResId <= 0)
		{
			finish();
		}
		else
		{
			setContentView(R.layout.activity_webview_dialog);
			
	        View buttonClose = this.findViewById(R.id.buttonClose);
	        buttonClose.setOnClickListener(new CloseDialogClickListener(this));
			
			if(htmlResId != -1)
			{
				WebView webView = (WebView)this.findViewById(R.id.WebViewTutorial);
				webView.setBackgroundColor(0x00000000);
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				String DummyURL = "";
				String html = readRawResource(htmlResId);
				webView.loadDataWithBaseURL(DummyURL, html, "text/html", "UTF-8", "about:blank");
			}	
		}
	}
}
