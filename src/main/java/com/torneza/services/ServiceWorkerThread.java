/*
 * Runs one intent through the given service's onHandleIntent on this thread, then calls stopSelf
 * on that service.
 */
package com.torneza.services;

import android.content.Intent;

final class ServiceWorkerThread extends Thread {
	private AbstractSingleService service;
	private Intent intent;

	public ServiceWorkerThread(AbstractSingleService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	@Override
	public final void run() {
		service.onHandleIntent(intent);
		service.stopSelf();
	}
}
