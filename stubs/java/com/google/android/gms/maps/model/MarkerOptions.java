// Stand-in for Google Maps Android API v2 (MarkerOptions): what a new marker shows and where.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	String titulo;
	String snippet;
	LatLng posicion;

	public MarkerOptions title(String titulo) {
		this.titulo = titulo;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng posicion) {
		this.posicion = posicion;
		return this;
	}

	// Sin dibujo no hay icono que guardar
	public MarkerOptions icon(BitmapDescriptor icono) {
		return this;
	}

	// Sin dibujo no hay punto de anclaje que guardar
	public MarkerOptions anchor(float u, float v) {
		return this;
	}
}
