// Stand-in for Google Analytics v3 (MapBuilder): builds the parameter map of a hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's MapBuilder, this stub has no set() or other hit factories.
 */
public class MapBuilder {

	private final Map<String, String> mapa = new HashMap<String, String>();

	public static MapBuilder createEvent(String categoria, String accion, String etiqueta, Long valor) {
		MapBuilder mb = new MapBuilder();
		mb.mapa.put("&t", "event");
		mb.mapa.put("&ec", categoria);
		mb.mapa.put("&ea", accion);
		mb.mapa.put("&el", etiqueta);
		mb.mapa.put("&ev", valor == null ? null : valor.toString());
		return mb;
	}

	public static MapBuilder createAppView() {
		MapBuilder mb = new MapBuilder();
		mb.mapa.put("&t", "appview");
		return mb;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mapa);
	}
}
