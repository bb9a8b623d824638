/*
 * Tests for the business map and for taking a queue number from it. abrirMapa starts MainActivity,
 * clicks its map button, builds MapaNegocios and waits for two markers. It must run first because
 * it sets the mapa field that pulsarLineal, horario and etiqueta read. The main test clicks
 * markers to fill the info panel and aisle buttons, then answers the dialogs until Turno shows the
 * new number. The other tests call mostrarHorario and posicionarMarcador directly and read their
 * results from private fields through campo.
 */
package com.galbelor.dinoturno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galbelor.hiperdino.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;

/** El mapa de negocios, sus lineales y coger número desde él. */
public class MapaNegociosTest extends PruebaTurnos {

	/**
	 * Null until abrirMapa runs.
	 */
	private MapaNegocios mapa;

	private GoogleMap abrirMapa() throws Exception {
		MainActivity principal = Robolectric.buildActivity(MainActivity.class).setup().get();
		principal.findViewById(R.id.btn_VerNegocios).performClick();
		Intent i = shadowOf(principal).getNextStartedActivity();
		assertEquals(MapaNegocios.class.getName(), i.getComponent().getClassName());
		mapa = Robolectric.buildActivity(MapaNegocios.class, i).setup().get();
		GoogleMap g = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Markers arrive asynchronously, so this waits until both businesses are on the map.
		esperar(() -> g.getMarkers().size() == 2);
		return g;
	}

	/** Pulsa el botón del lineal y espera el diálogo con su marcador. */
	private AlertDialog pulsarLineal(String nombre) throws Exception {
		LinearLayout botones = (LinearLayout) mapa.findViewById(R.id.LayoutBotones);
		for (int j = 0; j < botones.getChildCount(); j++) {
			Button b = (Button) botones.getChildAt(j);
			if (b.getText().toString().equals(nombre)) {
				b.performClick();
				// Waits until the dialog held in DatosGlobales.dialog closes, so the request
				// started by the click has answered before the latest alert dialog is read.
				esperar(() -> !DatosGlobales.dialog.isShowing());
				return dialogo();
			}
		}
		// Reached only when no button's text equals the name exactly.
		throw new AssertionError("Sin botón " + nombre);
	}

	private static String lineales(LinearLayout botones) {
		StringBuilder s = new StringBuilder();
		for (int j = 0; j < botones.getChildCount(); j++)
			s.append(((Button) botones.getChildAt(j)).getText()).append(';');
		return s.toString();
	}

	@Test
	public void elegirNegocioYLinealYCogerNumero() throws Exception {
		servidor.llamarSiguiente("201");
		GoogleMap g = abrirMapa();
		List<Marker> marcas = g.getMarkers();
		assertEquals("Supermercado Vegueta", marcas.get(0).getTitle());
		assertEquals("Supermercado La Laguna", marcas.get(1).getTitle());

		g.clickMarker(marcas.get(0));
		assertTrue(visible(mapa, R.id.infoNegocio));
		assertEquals("Supermercado Vegueta", texto(mapa, R.id.text_NombreNegocio));
		assertEquals("Calle Mendizábal 12, Las Palmas de Gran Canaria\n\n"
				+ "Lunes, Martes, Miércoles, Jueves, Viernes, Sábado   09:00-14:00/17:00-21:00\n"
				+ "Domingo   10:00-14:00", texto(mapa, R.id.text_DireccionNegocio));
		LinearLayout botones = (LinearLayout) mapa.findViewById(R.id.LayoutBotones);
		assertEquals("Charcutería;Pescadería;", lineales(botones));
		AlertDialog d = pulsarLineal("Pescadería");
		assertEquals(ctx.getString(R.string.no_tienes_numeros), mensaje(d));
		pulsar(d, AlertDialog.BUTTON_NEGATIVE);
		// With one number the text changes to the singular ("1 número delante").
		assertEquals("Tienes 3 números delante. ¿Quieres coger número?", mensaje(pulsarLineal("Charcutería")));
		pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);

		g.clickMarker(marcas.get(1));
		assertEquals("Supermercado La Laguna", texto(mapa, R.id.text_NombreNegocio));
		assertEquals("Carnicería;Panadería;", lineales(botones));
		// The second business is inactive, so its aisle answers with the inactive-business error
		// and not a queue count.
		assertEquals(ctx.getString(R.string.error_negocio_inactivo), mensaje(pulsarLineal("Panadería")));
		pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
		d = pulsarLineal("Carnicería");
		assertEquals("Tienes 1 número delante. ¿Quieres coger número?", mensaje(d));
		pulsar(d, AlertDialog.BUTTON_POSITIVE);

		// The positive button of the "coger número" dialog starts Turno.
		Intent aTurno = shadowOf(mapa).getNextStartedActivity();
		assertEquals(Turno.class.getName(), aTurno.getComponent().getClassName());
		Turno turno = Robolectric.buildActivity(Turno.class, aTurno).setup().get();
		// Waits until the number taken is 15, then checks that the server stored it under the
		// device IMEI.
		esperar(() -> "15".equals(DatosGlobales.numero));
		assertEquals("15", servidor.numeroDe(IMEI));
		assertEquals("15", texto(turno, R.id.text_Turno));
		assertEquals("Carnicería", texto(turno, R.id.text_NombreNegocio));
	}

	/** El texto de horario que mostrarHorario compone (entre semana | fin de semana). */
	private String horario(String json) throws Exception {
		// Both private fields are cleared first so each call's text is read on its own, not mixed
		// with the map's own schedule or an earlier call.
		for (String f : new String[] { "horarioEntreSemana", "horarioFinSemana" }) {
			Field c = MapaNegocios.class.getDeclaredField(f);
			c.setAccessible(true);
			c.set(mapa, "");
		}
		mapa.mostrarHorario(json);
		// The two parts are joined with '|', so an empty weekend part leaves a trailing "|".
		return campo(mapa, "horarioEntreSemana") + "|" + campo(mapa, "horarioFinSemana");
	}

	@Test
	public void horarioConUnoYDosTramosYFinDeSemana() throws Exception {
		abrirMapa();
		assertEquals("Lunes, Martes, Miércoles, Jueves, Viernes   09:00-21:00|",
				horario("{\"diasLaborales\":[\"L\",\"Ma\",\"Mx\",\"J\",\"V\"],\"entreSemanaHorarios\":[[\"09:00\",\"21:00\"]]}"));
		// Sábado goes with the weekday hours and Domingo with the weekend hours; two ranges in one
		// part are joined with '/'.
		assertEquals("Lunes, Sábado   09:00-14:00/17:00-20:00|Domingo   10:00-14:00",
				horario("{\"diasLaborales\":[\"L\",\"S\",\"D\"],\"entreSemanaHorarios\":[[\"09:00\",\"14:00\"],[\"17:00\",\"20:00\"]],"
						+ "\"finSemanaHorarios\":[[\"10:00\",\"14:00\"]]}"));
		// Three weekday ranges are separated by three spaces and not by '/'.
		assertEquals("Lunes   08:00-10:00   11:00-13:00   16:00-18:00|Domingo   10:00-13:00/17:00-20:00",
				horario("{\"diasLaborales\":[\"L\",\"D\"],\"entreSemanaHorarios\":[[\"08:00\",\"10:00\"],[\"11:00\",\"13:00\"],[\"16:00\",\"18:00\"]],"
						+ "\"finSemanaHorarios\":[[\"10:00\",\"13:00\"],[\"17:00\",\"20:00\"]]}"));
	}

	/** El último texto pintado en el lienzo (canvas o canvas2) de la etiqueta del marcador. */
	private String etiqueta(String lienzo) throws Exception {
		// campo reads the private Canvas by name, and ShadowCanvas keeps every drawn text, so the
		// last entry is the latest label.
		ShadowCanvas c = shadowOf((Canvas) campo(mapa, lienzo));
		return c.getDrawnTextEvent(c.getTextHistoryCount() - 1).text;
	}

	@Test
	public void etiquetaDelMarcadorCortadaA15() throws Exception {
		GoogleMap g = abrirMapa();
		// Labels keep 15 characters: "Supermercado La" is exactly 15, so "...Laguna" becomes
		// "Supermercado La...", while "Supermercado Ab" (15) stays whole and "Supermercado Abc"
		// (16) is cut.
		assertEquals("Supermercado La...", etiqueta("canvas"));
		mapa.posicionarMarcador("28.1;-15.4", "Supermercado Ab", new JSONArray());
		assertEquals("Supermercado Ab", etiqueta("canvas"));
		mapa.posicionarMarcador("28.1;-15.4", "Supermercado Abc", new JSONArray());
		assertEquals("Supermercado Ab...", etiqueta("canvas"));
		// El marcador elegido se pinta de nuevo, con la etiqueta cortada igual
		g.clickMarker(g.getMarkers().get(0));
		assertEquals("Supermercado Ve...", etiqueta("canvas2"));
		// Index 2 is the first marker added by posicionarMarcador, after the two loaded
		// businesses.
		g.clickMarker(g.getMarkers().get(2));
		assertEquals("Supermercado Ab", etiqueta("canvas2"));
	}
}
