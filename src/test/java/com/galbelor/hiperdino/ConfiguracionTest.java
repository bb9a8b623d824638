/*
 * Checks the three switches of Configuracion. For each switch, its background drawable, its
 * DatosDino field and its value in the "Configuracion" preferences must agree, with a missing
 * preference read as 1. Toggling a switch sets DatosDino.flag_guardarConfiguracion. Returning to
 * MainMenu then sends the push token and settings to the test server. The test waits for the flag
 * to clear before reading what the server stored under IMEI.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.galbelor.dinoturno.DatosGlobales;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Los interruptores de Configuracion y el envío de token y ajustes al volver al menú. */
public class ConfiguracionTest extends PruebaMenu {

	/**
	 * CLAVES, INTERRUPTORES and the fields in campos are parallel arrays: index n of each refers
	 * to the same setting.
	 */
	private static final String[] CLAVES = { "notificacionesOfertas", "notificacionesProductos", "suscripcionNewsletter" };
	private static final int[] INTERRUPTORES = { R.id.switch1, R.id.switch2, R.id.switch3 };

	private SharedPreferences preferencias() {
		return ctx.getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
	}

	private static int arte(Activity a, int id) {
		// Returns the resource id the switch's background drawable was created from, so the art
		// can be compared with switch_on and switch_off.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static int[] campos() {
		// Built on each call, so it reads the current static values rather than those at class
		// load.
		return new int[] { DatosDino.notificacionesOfertas, DatosDino.notificacionesProductos, DatosDino.suscripcionNewsletter };
	}

	/** Arte, campo de DatosDino y preferencia de cada interruptor dicen lo mismo: v (1 = sí). */
	private void compruebaEstado(Activity a, int... v) {
		for (int n = 0; n < 3; n++) {
			assertEquals(v[n] == 1 ? R.drawable.switch_on : R.drawable.switch_off, arte(a, INTERRUPTORES[n]));
			assertEquals(v[n], campos()[n]);
			// The default of 1 means a key never written counts as on, matching the fresh state
			// checked as 1, 1, 1.
			assertEquals(v[n], preferencias().getInt(CLAVES[n], 1));
		}
	}

	@Test
	public void ajustesCambianYSeEnvianAlVolverAlMenu() throws Exception {
		MainMenu menu = abrirMenu();
		registrarPush();
		String token = DatosGlobales.tokenPush;

		menu.findViewById(R.id.btn_settings).performClick();
		Intent i = shadowOf(menu).getNextStartedActivity();
		Activity conf = Robolectric.buildActivity(Configuracion.class, i).setup().get();
		compruebaEstado(conf, 1, 1, 1);
		for (int id : INTERRUPTORES)
			conf.findViewById(id).performClick();
		compruebaEstado(conf, 0, 0, 0);

		conf.findViewById(R.id.botonAtras).performClick();
		Intent vuelta = shadowOf(conf).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), vuelta.getComponent().getClassName());
		Robolectric.buildActivity(MainMenu.class, vuelta).setup();
		// Building MainMenu from the return intent starts the upload; the flag turning false marks
		// it as done.
		esperar(() -> !DatosDino.flag_guardarConfiguracion);
		JSONObject guardado = servidor.tokensPush().get(IMEI);
		assertEquals(token, guardado.getString("tokenPush"));
		assertEquals(0, guardado.getInt("notificacionesOfertas"));
		assertEquals(0, guardado.getInt("notificacionesProductos"));
	}

	@Test
	public void cadaInterruptorGuardaSuEstadoEnArteCampoYPreferencias() {
		// Only offers and newsletter are preset to off. notificacionesProductos stays unwritten
		// and therefore reads as on.
		preferencias().edit().putInt(CLAVES[0], 0).putInt(CLAVES[2], 0).commit();
		Activity conf = Robolectric.buildActivity(Configuracion.class).setup().get();
		compruebaEstado(conf, 0, 1, 0);
		// Loading saved values must not set the save flag; only the click below does.
		assertFalse(DatosDino.flag_guardarConfiguracion);

		View ofertas = conf.findViewById(R.id.switch1);
		ofertas.performClick();
		compruebaEstado(conf, 1, 1, 0);
		assertTrue(DatosDino.flag_guardarConfiguracion);
		conf.findViewById(R.id.switch2).performClick();
		conf.findViewById(R.id.switch3).performClick();
		compruebaEstado(conf, 1, 0, 1);

		// Al volver a abrir la pantalla se parte de lo guardado
		compruebaEstado(Robolectric.buildActivity(Configuracion.class).setup().get(), 1, 0, 1);
	}
}
