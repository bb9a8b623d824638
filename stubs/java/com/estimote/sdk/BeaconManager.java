// Stand-in for the Estimote Android SDK (BeaconManager): there is no radio here. connect() is ready
// at once; the managers that monitor a region are kept, and enterRegion(Beacon) (for tests) plays a
// beacon coming into range: each of them whose region holds it gets onEnteredRegion.
package com.estimote.sdk;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconManager {

	public interface MonitoringListener {
		void onEnteredRegion(Region region, List<Beacon> beacons);

		void onExitedRegion(Region region);
	}

	public interface ServiceReadyCallback {
		void onServiceReady();
	}

	private static final List<BeaconManager> monitorizando = new ArrayList<BeaconManager>();

	private MonitoringListener oyente;
	private Region region;

	public BeaconManager(Context ctx) {
	}

	public void setBackgroundScanPeriod(long escaneoMs, long esperaMs) {
	}

	public void setMonitoringListener(MonitoringListener oyente) {
		this.oyente = oyente;
	}

	public void connect(ServiceReadyCallback callback) {
		callback.onServiceReady();
	}

	public void startMonitoring(Region region) throws RemoteException {
		this.region = region;
		synchronized (monitorizando) {
			if (!monitorizando.contains(this))
				monitorizando.add(this);
		}
	}

	public void disconnect() {
		synchronized (monitorizando) {
			monitorizando.remove(this);
		}
	}

	// Para las pruebas: un beacon entra en el alcance del dispositivo
	public static void enterRegion(Beacon beacon) {
		List<BeaconManager> copia;
		synchronized (monitorizando) {
			copia = new ArrayList<BeaconManager>(monitorizando);
		}
		for (BeaconManager bm : copia)
			if (bm.oyente != null && bm.region.contiene(beacon))
				bm.oyente.onEnteredRegion(bm.region, Collections.singletonList(beacon));
	}
}
