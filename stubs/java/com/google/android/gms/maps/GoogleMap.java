// Stand-in for Google Maps Android API v2 (GoogleMap): keeps its markers and calls the listeners the
// app set; no map is drawn. getMarkers/clickMarker/clickMap are for tests (the user's taps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> marcadores = new ArrayList<Marker>();
	private OnMarkerClickListener oyenteMarcador;
	private OnMapClickListener oyenteMapa;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions opciones) {
		Marker marcador = new Marker(marcadores, opciones);
		marcadores.add(marcador);
		return marcador;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener oyente) {
		oyenteMarcador = oyente;
	}

	public final void setOnMapClickListener(OnMapClickListener oyente) {
		oyenteMapa = oyente;
	}

	public final void setMyLocationEnabled(boolean activado) {
	}

	// Sin mapa que mover: la animación acaba en el acto
	public final void animateCamera(CameraUpdate update, int duracionMs, CancelableCallback callback) {
		if (callback != null)
			callback.onFinish();
	}

	public final void moveCamera(CameraUpdate update) {
	}

	// Para las pruebas: los marcadores en el mapa (los quitados con remove() ya no están)
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(marcadores);
	}

	// Para las pruebas: el usuario toca un marcador
	public boolean clickMarker(Marker marcador) {
		return oyenteMarcador != null && oyenteMarcador.onMarkerClick(marcador);
	}

	// Para las pruebas: el usuario toca el mapa fuera de los marcadores
	public void clickMap(LatLng punto) {
		if (oyenteMapa != null)
			oyenteMapa.onMapClick(punto);
	}
}
