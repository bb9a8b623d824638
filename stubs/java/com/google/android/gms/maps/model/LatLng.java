// Stand-in for Google Maps Android API v2 (LatLng): a latitude/longitude pair; with no map drawn
// nothing reads them back.
package com.google.android.gms.maps.model;

public final class LatLng {

	public LatLng(double latitude, double longitude) {
	}
}
