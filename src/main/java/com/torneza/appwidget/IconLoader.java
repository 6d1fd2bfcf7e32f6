/*
 * Downloads one icon on its own thread and stores the decoded bitmap in the widget service's
 * shared cache, keyed by URL. It then restarts the service so the widget is redrawn with the new
 * bitmap.
 */
package com.torneza.appwidget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class IconLoader extends Thread {

	private TorneZaWidget.UpdateService service;
	private String url;

	IconLoader(TorneZaWidget.UpdateService service, String url) {
		this.service = service;
		this.url = url;
	}

	@Override
	public final void run() {
		try {
			URL url = new URL(this.url);
			URLConnection conn = url.openConnection();
			// The connect and the read each time out after 15 seconds.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp == null) {
				// Data that cannot be decoded is neither cached nor followed by a service restart.
				return;
			}
			synchronized (TorneZaWidget.UpdateService.iconCache) {
				TorneZaWidget.UpdateService.iconCache.put(this.url, bmp);
			}
			service.startService(new Intent(service, TorneZaWidget.UpdateService.class));
		} catch (Exception e) {
			// Consume
		}
	}

};
