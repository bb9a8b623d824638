/*
 * Launches Splash under Robolectric and takes the intent it starts. It checks that the intent
 * targets MainMenu and that Splash finishes itself, then builds MainMenu from that same intent and
 * checks its nine menu buttons.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

/** El lanzador Splash abre MainMenu con sus nueve botones. */
public class ArranqueTest extends PruebaApp {

	@Test
	public void splashAbreElMenuConSusNueveBotones() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent siguiente = esperarActividad(splash);
		assertNotNull(siguiente);
		assertEquals(MainMenu.class.getName(), siguiente.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Activity menu = Robolectric.buildActivity(MainMenu.class, siguiente).setup().get();
		int[] botones = { R.id.btn_settings, R.id.btn_mail, R.id.btn_about, R.id.btn_dinoTurno,
				R.id.btn_listaCompra, R.id.btn_comparadorPrecios, R.id.btn_realidadAumentada,
				R.id.btn_ofertas, R.id.btn_imprimibles };
		// Each id must resolve to a view in the menu layout. A missing id gives null, which fails
		// at getVisibility, and a blank label fails the length check.
		for (int id : botones) {
			Button b = (Button) menu.findViewById(id);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertTrue(b.getText().length() > 0);
		}
	}
}
