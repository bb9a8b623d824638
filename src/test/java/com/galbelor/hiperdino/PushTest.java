package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.dinoturno.MainActivity;
import com.galbelor.dinoturno.Turno;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.galbelor.reemplazo.ServidorReemplazo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Registro push y mensajes de oferta o de turno, con la app delante o detrás. */
public class PushTest extends PruebaMenu {

	private NotificationManager avisos() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Pone delante una actividad del paquete dado, como la ve GCMIntentService. */
	private void delante(String paquete) {
		ActivityManager.RunningTaskInfo tarea = new ActivityManager.RunningTaskInfo();
		tarea.topActivity = new ComponentName(paquete, paquete + ".Pantalla");
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(tarea));
	}

	/** Entrega un mensaje push al GCMIntentService, como el servicio push (tipo null: sin tipo). */
	private GCMIntentService mensaje(String tipo, String texto) {
		Intent push = new Intent(GCMBaseIntentService.ACCION_MENSAJE).putExtra("message", texto);
		if (tipo != null)
			push.putExtra("tipo", tipo);
		return Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1).get();
	}

	/** Espera la notificación del mensaje y la devuelve. */
	private Notification notificacion(String texto) throws InterruptedException {
		esperar(() -> avisos().getActiveNotifications().length == 1
				&& texto.equals(shadowOf(avisos()).getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
		Notification n = shadowOf(avisos()).getNotification(0);
		avisos().cancelAll();
		return n;
	}

	private static String destino(Notification n) {
		Intent[] pila = shadowOf(n.contentIntent).getSavedIntents();
		return pila[pila.length - 1].getComponent().getClassName();
	}

	@Test
	public void registroGuardaElTokenYLosMensajesLleganSegunLoQueEsteDelante() throws Exception {
		MainMenu menu = abrirMenu();
		registrarPush();
		assertEquals(GCMRegistrar.getRegistrationId(ctx), DatosGlobales.tokenPush);
		JSONObject guardado = servidor.tokensPush().get(IMEI);
		assertEquals(DatosGlobales.tokenPush, guardado.getString("tokenPush"));
		assertEquals(1, guardado.getInt("notificacionesOfertas"));

		// Otra app delante: notificación que lleva a Splash (oferta) o a la cola (turno)
		delante("com.otra.app");
		mensaje("oferta", "2x1 en fruta");
		Notification oferta = notificacion("2x1 en fruta");
		assertEquals("HiperDino", oferta.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Splash.class.getName(), destino(oferta));
		mensaje("turno", "Ya casi es tu turno");
		assertEquals(MainActivity.class.getName(), destino(notificacion("Ya casi es tu turno")));

		// La app delante: la oferta llega a la pantalla abierta, sin notificación
		delante(ctx.getPackageName());
		mensaje("oferta", "Aceite a mitad de precio");
		esperar(() -> "Oferta HiperDino\nAceite a mitad de precio".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, avisos().getActiveNotifications().length);
		assertFalse(menu.isFinishing());
	}

	@Test
	public void menuTrasGuardarElToken_soloUn200LimpiaLasMarcas() throws Exception {
		// Registro ya guardado por el servicio push y ajustes cambiados; el backoffice no responde
		ctx.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "reg-guardado").commit();
		DatosDino.flag_guardarConfiguracion = true;
		DatosDino.flag_tokenAlmacenado = true;
		sinBackoffice();
		abrirMenu();
		esperar(() -> !DatosDino.flag_tokenAlmacenado);
		assertEquals("reg-guardado", DatosGlobales.tokenPush);
		assertTrue(DatosDino.flag_guardarToken && DatosDino.flag_guardarConfiguracion);

		// El siguiente menú lo reintenta; con el 200 se limpian las marcas
		DatosDino.baseURLDino = ServidorReemplazo.URL_BACKOFFICE;
		abrirMenu();
		esperar(() -> DatosDino.flag_tokenAlmacenado);
		assertFalse(DatosDino.flag_guardarToken || DatosDino.flag_guardarConfiguracion);
		assertEquals("reg-guardado", servidor.tokensPush().get(IMEI).getString("tokenPush"));
	}

	@Test
	public void mensajeDeTurno_conLaAppDelante_refrescaTurno() throws Exception {
		// Número cogido en la línea 101 (Turno lo pide al abrirse); el marcador va por el 5
		DatosGlobales.imeiUsuario = IMEI;
		DatosGlobales.codigoBidi = "101";
		DatosGlobales.case_turno = 1;
		DatosGlobales.numero = null;
		ActivityController<Turno> pantalla = Robolectric.buildActivity(Turno.class).setup();
		Activity turno = pantalla.get();
		esperar(() -> DatosGlobales.numero != null);
		View teToca = turno.findViewById(R.id.text_TeToca);
		while (servidor.llamarSiguiente("101") < Integer.parseInt(DatosGlobales.numero));
		idle();
		assertEquals(View.INVISIBLE, teToca.getVisibility());

		delante(ctx.getPackageName());
		mensaje("turno", "Es tu turno");
		esperar(() -> teToca.getVisibility() == View.VISIBLE);
		assertEquals(turno.getString(R.string.tu_turno), ((TextView) teToca).getText().toString());
		assertEquals(0, avisos().getActiveNotifications().length);
		pantalla.pause().stop().destroy();
	}

	@Test
	public void notificacionEligeSonidoYPantallaSegunElTipo() throws Exception {
		delante("com.otra.app");
		String paquete = "android.resource://" + ctx.getPackageName() + "/";
		// Sin tipo cuenta como aviso de turno; sin "turn" en el texto, sonido general
		mensaje(null, "Cerramos a las 21:00");
		Notification n = notificacion("Cerramos a las 21:00");
		assertEquals(Uri.parse(paquete + R.raw.dino_notificacion), n.sound);
		assertEquals(MainActivity.class.getName(), destino(n));
	}

	@Test
	public void mensajeSinTipo_conLaAppDelanteYSinTurnoAbierto_seDescarta() throws Exception {
		delante(ctx.getPackageName());
		GCMIntentService servicio = mensaje(null, "Aviso");
		esperar(() -> shadowOf(servicio).isStoppedBySelf());
		assertEquals(0, avisos().getActiveNotifications().length);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
