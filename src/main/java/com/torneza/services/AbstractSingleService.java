/*
 * Base for services whose subclasses implement onHandleIntent. Each start either launches a worker
 * thread or, while one is still running, is dropped together with its intent.
 */
package com.torneza.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the work of a start on one worker thread; a start that arrives while the worker runs is
 * ignored. The worker stops the service when done.
 */
public abstract class AbstractSingleService extends Service {
	private Thread worker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Locked so that two starts cannot both see no live worker and launch two threads.
		synchronized (this) {
			if (worker == null || !worker.isAlive()) {
				worker = new ServiceWorkerThread(this, intent);
				worker.start();
			}
		}
	}

	/**
	 * Called on the worker thread.
	 */
	public abstract void onHandleIntent(Intent intent);
}
