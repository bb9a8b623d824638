package com.galbelor.hiperdino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ayudas de las pruebas que empiezan en un botón de MainMenu y esperan avisos. */
public abstract class PruebaMenu extends PruebaApp {

	/** Abre MainMenu, pulsa el botón y devuelve el Intent que lanza. */
	protected Intent pulsarEnMenu(int boton) {
		Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(boton).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	/** El backoffice deja de contestar: las llamadas fallan al conectar. */
	protected static void sinBackoffice() {
		DatosDino.baseURLDino = "http://127.0.0.1:1/";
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
