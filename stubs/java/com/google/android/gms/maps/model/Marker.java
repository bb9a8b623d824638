// Stand-in for Google Maps Android API v2 (Marker): a marker of the GoogleMap stand-in; it has no
// info window. Each marker is its own identity (the app keys a HashMap with them).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mapa;
	private final String titulo;
	private final String snippet;
	private final LatLng posicion;

	// Lo crea GoogleMap.addMarker; mapa es su lista de marcadores
	public Marker(List<Marker> mapa, MarkerOptions opciones) {
		this.mapa = mapa;
		this.titulo = opciones.titulo;
		this.snippet = opciones.snippet;
		this.posicion = opciones.posicion;
	}

	public String getTitle() {
		return titulo;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return posicion;
	}

	public void setVisible(boolean visible) {
	}

	public void remove() {
		mapa.remove(this);
	}

	public void hideInfoWindow() {
	}
}
