package com.galbelor.hiperdino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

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

	/** Pulsa un botón del aviso y deja correr lo que ponga en marcha. */
	protected static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		idle();
	}

	protected static String mensaje(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}
}
