package com.galbelor.reemplazo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Estado de la cola de turnos del servidor de reemplazo: los negocios con sus lineales, el número
 * actual y los números en espera de cada lineal, y el turno de cada dispositivo. Se carga de
 * negocios.json; los números de otros clientes que ya esperan son los que van de num_actual+1 a
 * ultimo.
 */
class ColaTurnos {

	// Cuántos números siguientes muestra el marcador
	private static final int NUM_SIGUIENTES = 5;

	private static class Linea {
		String id, nombre, letra;
		boolean activa;
		int numAvisos, tiempoEstimado, numActual, ultimo;
		// Números cogidos que aún no han sido llamados, en orden
		List<Integer> espera = new ArrayList<Integer>();
	}

	private static class Ticket {
		Linea linea;
		int numero;
	}

	private final JSONArray negocios = new JSONArray();
	private final Map<String, Linea> lineas = new LinkedHashMap<String, Linea>();
	// Turno actual de cada dispositivo
	private final Map<String, Ticket> turnos = new HashMap<String, Ticket>();

	ColaTurnos(JSONObject datos) throws JSONException {
		JSONArray lista = datos.getJSONArray("negocios");
		for (int i = 0; i < lista.length(); i++) {
			JSONObject n = lista.getJSONObject(i);
			JSONArray lineales = new JSONArray();
			JSONArray ls = n.getJSONArray("lineas");
			for (int j = 0; j < ls.length(); j++) {
				JSONObject l = ls.getJSONObject(j);
				Linea linea = new Linea();
				linea.id = l.getString("id");
				linea.nombre = l.getString("nombre");
				linea.letra = l.isNull("letra") ? null : l.getString("letra");
				linea.activa = l.getBoolean("activa");
				linea.numAvisos = l.getInt("num_avisos");
				linea.tiempoEstimado = l.getInt("tiempo_estimado");
				linea.numActual = l.getInt("num_actual");
				linea.ultimo = l.getInt("ultimo");
				for (int k = linea.numActual + 1; k <= linea.ultimo; k++) {
					linea.espera.add(k);
				}
				lineas.put(linea.id, linea);
				lineales.put(new JSONObject().put("id", linea.id).put("nombre", linea.nombre));
			}
			// El horario y los lineales viajan como texto JSON dentro del objeto
			negocios.put(new JSONObject()
				.put("location", n.getString("location"))
				.put("nombre", n.getString("nombre"))
				.put("direccion", n.getString("direccion"))
				.put("horario", n.getJSONObject("horario").toString())
				.put("negocios", lineales.toString()));
		}
	}

	synchronized JSONObject negocios() throws JSONException {
		return new JSONObject().put("negocios", negocios);
	}

	/** Da el siguiente número del lineal; null si el lineal no existe. */
	synchronized JSONObject pedirNumero(String dispositivo, String idLinea) throws JSONException {
		Linea linea = lineas.get(idLinea);
		if (linea == null) {
			return null;
		}
		if (!linea.activa) {
			return new JSONObject().put("errorInactivo", "El negocio " + linea.nombre + " no está activo");
		}
		// Un dispositivo tiene un solo turno: el anterior se libera
		borrar(dispositivo, null);
		linea.ultimo = linea.ultimo + 1;
		linea.espera.add(linea.ultimo);
		Ticket t = new Ticket();
		t.linea = linea;
		t.numero = linea.ultimo;
		turnos.put(dispositivo, t);
		return new JSONObject().put("turno", turno(t));
	}

	/** El turno actual del dispositivo, o null si no tiene. */
	synchronized JSONObject turnoDe(String dispositivo) throws JSONException {
		Ticket t = turnos.get(dispositivo);
		return t == null ? null : new JSONObject().put("turno", turno(t));
	}

	synchronized String numeroDe(String dispositivo) {
		Ticket t = turnos.get(dispositivo);
		return t == null ? null : String.valueOf(t.numero);
	}

	/** El marcador del lineal, o null si no existe. */
	synchronized JSONObject marcador(String idLinea) throws JSONException {
		Linea linea = lineas.get(idLinea);
		return linea == null ? null : new JSONObject().put("turnoMarcador", marcador(linea, linea.espera.size()));
	}

	/** Borra el turno del dispositivo (en ese lineal, o en cualquiera si idLinea es null). */
	synchronized boolean borrar(String dispositivo, String idLinea) {
		Ticket t = turnos.get(dispositivo);
		if (t == null || (idLinea != null && !t.linea.id.equals(idLinea))) {
			return false;
		}
		turnos.remove(dispositivo);
		t.linea.espera.remove(Integer.valueOf(t.numero));
		return true;
	}

	/**
	 * El mostrador llama al siguiente número: el primero en espera o, si no espera nadie, el
	 * número que sigue al actual. Devuelve el nuevo número actual.
	 */
	synchronized int llamarSiguiente(String idLinea) {
		Linea linea = linea(idLinea);
		linea.numActual = linea.espera.isEmpty() ? linea.numActual + 1 : linea.espera.remove(0);
		linea.ultimo = Math.max(linea.ultimo, linea.numActual);
		return linea.numActual;
	}

	synchronized void ponerActiva(String idLinea, boolean activa) {
		linea(idLinea).activa = activa;
	}

	private Linea linea(String idLinea) {
		Linea linea = lineas.get(idLinea);
		if (linea == null) {
			throw new IllegalArgumentException("Lineal desconocido: " + idLinea);
		}
		return linea;
	}

	private JSONObject turno(Ticket t) throws JSONException {
		// Para un turno, num_cola cuenta los que esperan hasta él, él incluido
		int cola = 0;
		for (int n : t.linea.espera) {
			if (n <= t.numero) {
				cola++;
			}
		}
		JSONObject bidi = new JSONObject()
			.put("id", t.linea.id)
			.put("nombre", t.linea.nombre)
			.put("letra_lineal", t.linea.letra == null ? JSONObject.NULL : t.linea.letra);
		return new JSONObject()
			.put("numero", String.valueOf(t.numero))
			.put("bidi_negocio", bidi)
			.put("turno_marcador", marcador(t.linea, cola));
	}

	private JSONObject marcador(Linea linea, int cola) throws JSONException {
		JSONArray sigs = new JSONArray();
		for (int i = 0; i < linea.espera.size() && i < NUM_SIGUIENTES; i++) {
			sigs.put(String.valueOf(linea.espera.get(i)));
		}
		return new JSONObject()
			.put("num_actual", String.valueOf(linea.numActual))
			.put("num_cola", String.valueOf(cola))
			.put("num_avisos", String.valueOf(linea.numAvisos))
			.put("tiempo_estimado", String.valueOf(linea.tiempoEstimado))
			.put("num_sigs", sigs.toString())
			.put("estado", linea.activa ? 1 : 0);
	}
}
