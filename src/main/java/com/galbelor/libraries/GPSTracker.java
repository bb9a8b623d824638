package com.galbelor.libraries;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Localización del usuario para el comparador de precios: dice si hay proveedor de localización
 * activado (GPS o red) y da la última posición conocida.
 */
public class GPSTracker {

	private final Context mContext;
	private LocationManager locationManager;
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(Context context) {
		this.mContext = context;
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		getLocation();
	}

	// Última posición conocida: primero la del GPS y, si no hay, la de la red
	private Location getLocation() {
		Location location = null;
		try {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		return location;
	}

	// true si está activado el GPS o la localización por red
	public boolean canGetLocation() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	// Latitud de la última posición (0 si no hay ninguna)
	public double getLatitude() {
		getLocation();
		return latitude;
	}

	// Longitud de la última posición (0 si no hay ninguna)
	public double getLongitude() {
		getLocation();
		return longitude;
	}

	// Diálogo que lleva a los ajustes de localización
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Localización desactivada");
		alertDialog.setMessage("Para comparar precios hace falta la localización. ¿Quiere activarla en los ajustes?");
		alertDialog.setPositiveButton("Ajustes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
}
