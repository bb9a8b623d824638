// Stand-in for Google Maps Android API v2 (CameraUpdateFactory): the two factories the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng objetivo) {
		return new CameraUpdate();
	}

	public static CameraUpdate newLatLngZoom(LatLng objetivo, float zoom) {
		return new CameraUpdate();
	}
}
