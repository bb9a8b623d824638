// Stand-in for Google Analytics v3 (EasyTracker): sends nothing, keeps the hits it was given.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instancia;
	private final Map<String, String> campos = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static synchronized EasyTracker getInstance(Context ctx) {
		if (instancia == null)
			instancia = new EasyTracker();
		return instancia;
	}

	// Campo fijo (p. ej. Fields.SCREEN_NAME) que acompaña a los hits siguientes
	public void set(String clave, String valor) {
		campos.put(clave, valor);
	}

	public void send(Map<String, String> parametros) {
		Map<String, String> hit = new HashMap<String, String>(campos);
		hit.putAll(parametros);
		hits.add(hit);
	}

	public void activityStop(Activity actividad) {
	}

	// Para las pruebas: los hits enviados, en orden
	public List<Map<String, String>> getHits() {
		return hits;
	}
}
