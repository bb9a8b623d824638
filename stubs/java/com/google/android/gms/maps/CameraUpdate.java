// Stand-in for Google Maps Android API v2 (CameraUpdate): a camera move; with no map drawn there is
// nothing to keep of it.
package com.google.android.gms.maps;

public final class CameraUpdate {

	CameraUpdate() {
	}
}
