package com.galbelor.hiperdino;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galbelor.dinoturno.DatosGlobales;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * Base de las pruebas que empiezan en MainMenu: deja los estáticos como en un arranque en frío,
 * pulsa sus botones y espera avisos, imágenes y servicios.
 */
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

	/** Abre MainMenu, pulsa el botón y devuelve el Intent que lanza. */
	protected Intent pulsarEnMenu(int boton) {
		Activity menu = abrirMenu();
		menu.findViewById(boton).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	/** Espera (hasta 10 s) a que se muestre un aviso que no sea el de progreso. */
	protected static AlertDialog esperarAviso() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) return d;
			Thread.sleep(50);
		}
		return null;
	}

	/** Espera (hasta 10 s) a que el cargador de imágenes ponga la imagen bajada en la vista. */
	protected static boolean esperarImagen(ImageView v) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			Drawable d = v.getDrawable();
			if (d != null && shadowOf(d).getCreatedFromResId() != R.drawable.loading_animation
					&& shadowOf(d).getCreatedFromResId() != R.drawable.imagen_no_disponible) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Pulsa un botón del aviso y deja correr lo que ponga en marcha. */
	protected static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		idle();
	}

	protected static String mensaje(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}
}
