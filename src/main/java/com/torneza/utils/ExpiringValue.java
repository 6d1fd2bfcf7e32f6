package com.torneza.utils;

/**
 * A value with an expiration time
 */
final class ExpiringValue {

	/**
	 * Data
	 */
	public String value;

	/**
	 * When it expires
	 */
	public long	  expiresAt;

	/**
	 * Creates a new ExpiringValue
	 * 
	 * @param value Value
	 * @param duration Duration in millis
	 */
	public ExpiringValue(String value, long duration) {
		this.value = value;
		// Absolute deadline in epoch millis; e.g. created at 1000 with duration 500, it expires at
		// 1500.
		this.expiresAt = System.currentTimeMillis() + duration;
	}
}
