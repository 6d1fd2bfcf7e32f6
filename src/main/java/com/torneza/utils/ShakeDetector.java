/*
 * Turns accelerometer readings into calls to the Refreshable given to start(). start() stores the
 * listener and registers at the UI delay; pause() and resume() unregister and re-register around
 * the host's lifecycle, and resume() registers nothing before start() has supplied a listener.
 * Each reading is scaled to g and reduced to its magnitude, and lastShake rate-limits the
 * callbacks.
 */
package com.torneza.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls Refreshable.refresh() when the device is shaken. The constructor throws when the device
 * has no accelerometer.
 */
public final class ShakeDetector implements SensorEventListener {

	/** Acceleration, in g, above which a movement counts as a shake. */
	private static final float	SHAKE_THRESHOLD	= 2.5f;
	/** Shakes closer together than this count once. */
	private static final long	SHAKE_INTERVAL_MS	= 1000;

	private final SensorManager	sensorManager;
	private final Sensor		accelerometer;
	private Refreshable			listener;
	private long				lastShake;

	public ShakeDetector(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor service and a missing accelerometer end the same way, in the exception
		// below, so a constructed detector always has both.
		accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) {
			throw new UnsupportedOperationException("No accelerometer");
		}
	}

	public void start(Refreshable listener) {
		this.listener = listener;
		resume();
	}

	public void pause() {
		sensorManager.unregisterListener(this);
	}

	public void resume() {
		if (listener != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// At rest gravity alone gives about 1; a reading of 2, 1.5 and 1 g gives sqrt(7.25), about
		// 2.69, which passes the 2.5 threshold.
		double force = Math.sqrt(x * x + y * y + z * z);
		long now = System.currentTimeMillis();
		// lastShake starts at 0, so the first strong reading always passes the interval check;
		// later ones within a second of the last accepted one are dropped.
		if (force > SHAKE_THRESHOLD && now - lastShake > SHAKE_INTERVAL_MS) {
			lastShake = now;
			listener.refresh();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
