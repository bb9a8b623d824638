package com.galbelor.hiperdino;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galbelor.dinoturno.DatosGlobales;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Base de las pruebas del menú, ajustes y push: deja los estáticos como en un arranque en frío. */
public abstract class PruebaMenu extends PruebaApp {

	@Before
	public void arranqueEnFrio() {
		DatosGlobales.tokenPush = null;
		DatosGlobales.Turno = null;
		DatosDino.flag_guardarConfiguracion = false;
		DatosDino.flag_guardarToken = false;
		DatosDino.flag_tokenAlmacenado = false;
	}

	protected MainMenu abrirMenu() {
		return Robolectric.buildActivity(MainMenu.class, new Intent(ctx, MainMenu.class)).setup().get();
	}

	/** El siguiente servicio arrancado de esa clase (los de otras clases se descartan). */
	protected static Intent servicioIniciado(Class<?> clase) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(clase.getName()))
				return i;
		return null;
	}

	/** Hace de servicio push: entrega al GCMIntentService lo que MainMenu pidió al registrarse. */
	protected static void registrarPush() throws InterruptedException {
		Robolectric.buildService(GCMIntentService.class, servicioIniciado(GCMIntentService.class)).create().startCommand(0, 1);
		esperar(() -> DatosDino.flag_tokenAlmacenado);
	}

	/** Espera (hasta 10 s) a que se cumpla, procesando el hilo principal. */
	protected static void esperar(BooleanSupplier hecho) throws InterruptedException {
		for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
		assertTrue(hecho.getAsBoolean());
	}
}
