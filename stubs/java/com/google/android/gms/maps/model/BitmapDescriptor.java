// Stand-in for Google Maps Android API v2 (BitmapDescriptor): the image of a marker; with no map
// drawn there is nothing to keep of it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
