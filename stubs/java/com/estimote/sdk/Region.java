// Stand-in for the Estimote Android SDK (Region): beacons with a proximity UUID and, when not null,
// a given major and minor.
package com.estimote.sdk;

public class Region {

	final String identificador;
	final String uuid;
	final Integer major;
	final Integer minor;

	public Region(String identificador, String uuid, Integer major, Integer minor) {
		this.identificador = identificador;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	boolean contiene(Beacon beacon) {
		return uuid.equalsIgnoreCase(beacon.uuid)
				&& (major == null || major == beacon.major)
				&& (minor == null || minor == beacon.minor);
	}
}
