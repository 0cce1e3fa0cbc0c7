package com.privodex.utils;

public class GeoUtils {

	/**
	 * Mean radius of the Earth in metres.
	 */
	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * Great-circle distance in metres between two points given in decimal degrees, by the
	 * haversine formula. Callers compare it with limits such as 500 or 1000 to find a saved address
	 * near the user; for example, two points 0.01 degrees of latitude apart are about 1112 m apart.
	 */
	public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS * c;
	}
}
