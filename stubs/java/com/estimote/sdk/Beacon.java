// Stand-in for the Estimote Android SDK (Beacon): a beacon as a Parcelable (an intent extra).
package com.estimote.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class Beacon implements Parcelable {

	/**
	 * Keeps only UUID, major and minor; the SDK's Beacon also has MAC address and RSSI.
	 */
	final String uuid;
	final int major;
	final int minor;

	public Beacon(String uuid, int major, int minor) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel destino, int flags) {
		destino.writeString(uuid);
		destino.writeInt(major);
		destino.writeInt(minor);
	}

	public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
		public Beacon createFromParcel(Parcel origen) {
			return new Beacon(origen.readString(), origen.readInt(), origen.readInt());
		}

		public Beacon[] newArray(int n) {
			return new Beacon[n];
		}
	};
}
