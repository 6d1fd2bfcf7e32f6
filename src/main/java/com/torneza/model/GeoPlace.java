/*
 * Immutable place value that AppState stores and reads back. Every field is turned into "" when
 * null, so no getter ever returns null.
 */
package com.torneza.model;

/**
 * A located place: coordinates as text plus the geocoded country code, admin area and locality.
 * A null name is kept as "", so callers can compare with "".
 */
public final class GeoPlace {
	private final String latitude;
	private final String longitude;
	private final String country;
	private final String adminArea;
	private final String locality;

	public GeoPlace(String latitude, String longitude, String country,
			String adminArea, String locality) {
		// Coordinates stay as text. A place with no fix has both coordinates "", which
		// AppEvent.locate turns into ",".
		this.latitude = latitude == null ? "" : latitude;
		this.longitude = longitude == null ? "" : longitude;
		this.country = country == null ? "" : country;
		this.adminArea = adminArea == null ? "" : adminArea;
		this.locality = locality == null ? "" : locality;
	}

	public final String getLatitude() {
		return latitude;
	}

	public final String getLongitude() {
		return longitude;
	}

	/**
	 * The ISO country code.
	 */
	public final String getCountry() {
		return country;
	}

	public final String getAdminArea() {
		return adminArea;
	}

	public final String getLocality() {
		return locality;
	}
}
