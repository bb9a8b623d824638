// Stand-in for Google Maps Android API v2 (BitmapDescriptorFactory): the one factory the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromBitmap(Bitmap imagen) {
		return new BitmapDescriptor();
	}
}
