/*
 * Drives MainMenu under Robolectric, clicking each button and checking the Intent the activity
 * starts next, and checks that the back key asks for confirmation before closing. The static state
 * and the replacement server are reset by PruebaMenu and PruebaApp before each test. The pulsar
 * helper clicks a view and takes the next started activity from the shadow's queue, so each check
 * uses up one started Intent. Both tests reopen the menu through abrirMenu, which fills the field
 * the helpers read.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.galbelor.carousel.Imprimibles;
import com.galbelor.dinoturno.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Cada botón del menú abre su pantalla o manda su intent; atrás pregunta antes de cerrar. */
public class MenuPrincipalTest extends PruebaMenu {

	/**
	 * Each test sets this before calling pulsar, which reads it.
	 */
	private MainMenu menu;

	private Intent pulsar(int boton) {
		menu.findViewById(boton).performClick();
		// Returns null when the click started no activity, and the augmented-reality case depends
		// on that.
		return shadowOf(menu).getNextStartedActivity();
	}

	private static void abre(Class<?> pantalla, Intent i) {
		assertEquals(pantalla.getName(), i.getComponent().getClassName());
	}

	@Test
	public void cadaBotonLlevaASuDestino() throws Exception {
		menu = abrirMenu();
		abre(Configuracion.class, pulsar(R.id.btn_settings));
		abre(MainActivity.class, pulsar(R.id.btn_dinoTurno));
		abre(ComparadorPreciosBarCode.class, pulsar(R.id.btn_comparadorPrecios));
		abre(CatalogoOfertasMain.class, pulsar(R.id.btn_ofertas));
		abre(Imprimibles.class, pulsar(R.id.btn_imprimibles));

		Intent correo = pulsar(R.id.btn_mail);
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		// Only the first recipient is checked.
		assertEquals(DatosDino.correoContacto, correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String texto = correo.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(texto.contains("Dispositivo: " + android.os.Build.MANUFACTURER));
		assertTrue(texto.contains(android.os.Build.MODEL));

		Intent web = pulsar(R.id.btn_about);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(DatosDino.urlAbout, web.getDataString());

		// Sin el módulo de realidad aumentada se ofrece su ficha en la tienda
		assertEquals(null, pulsar(R.id.btn_realidadAumentada));
		// Without the package installed, the click shows a dialog instead of starting an activity.
		// Its positive button starts the store page, which is only queued once idle() runs the
		// main looper.
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(DatosDino.urlRealidadAumentada, shadowOf(menu).getNextStartedActivity().getDataString());

		// Instalado, se lanza
		String paquete = DatosDino.paqueteRealidadAumentada;
		// Registers a package with a MAIN/LAUNCHER activity so the package manager can resolve a
		// launch intent for it, and the next click must start exactly that component.
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = paquete;
		pm.installPackage(info);
		ComponentName inicio = new ComponentName(paquete, paquete + ".Inicio");
		pm.addActivityIfNotPresent(inicio);
		IntentFilter lanzador = new IntentFilter(Intent.ACTION_MAIN);
		lanzador.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(inicio, lanzador);
		assertEquals(inicio, pulsar(R.id.btn_realidadAumentada).getComponent());

		// La lista de la compra abre cuando el catálogo está cargado
		menu.findViewById(R.id.btn_listaCompra).performClick();
		// This click starts its activity only after the catalog has loaded, so esperarActividad
		// polls for up to 10 s instead of reading the queue once.
		abre(ListaCompraMain.class, esperarActividad(menu));
	}

	@Test
	public void atrasPreguntaAntesDeCerrar() {
		menu = abrirMenu();
		// onKeyDown returns true, but the activity does not finish until the dialog's positive
		// button is clicked and the looper runs.
		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(menu.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(menu.isFinishing());
	}
}
