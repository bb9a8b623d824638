package com.galbelor.dinoturno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galbelor.hiperdino.MainMenu;
import com.galbelor.hiperdino.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** El número de la cola, del menú al lector QR, al Turno y su marcador. */
public class TurnoTest extends PruebaTurnos {

	// Lo que lleva el QR de un negocio: el prefijo que acepta ZBarActivity y el lineal
	static final String QR_101 = "http://www.hiperdino.es/qrRedireccion?codigo=101";

	private String s(int id) {
		return ctx.getString(id);
	}

	/** Arrastra el ticket hacia abajo y lo suelta. */
	private static void arrastrar(View ticket, int hasta) {
		long t = SystemClock.uptimeMillis();
		ticket.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
		ticket.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 10 + hasta, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ticket.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 10 + hasta, 0));
	}

	/** Vuelve a la cola: MainActivity busca el número del dispositivo y abre su Turno. */
	private static ActivityController<Turno> volver() throws Exception {
		Activity principal = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent i = esperarActividad(principal);
		assertEquals(Turno.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(Turno.class, i).setup();
	}

	@Test
	public void cogerNumeroPorQRYSeguirElMarcador() throws Exception {
		Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.btn_dinoTurno).performClick();
		ActivityController<MainActivity> cm = Robolectric.buildActivity(MainActivity.class, siguiente(menu)).setup();
		MainActivity principal = cm.get();
		// Sin número en el servidor: se queda en la pantalla del ticket
		esperar(() -> !DatosGlobales.dialog.isShowing());
		assertNull(shadowOf(principal).getNextStartedActivity());

		// Un arrastre corto no basta; hasta el tope abre el lector
		View ticket = principal.findViewById(R.id.img_CogerNumero);
		int arriba = ticket.getTop();
		arrastrar(ticket, 100);
		assertNull(shadowOf(principal).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(arriba, ticket.getTop());
		arrastrar(ticket, 400);
		ActivityController<ZBarActivity> cz = abrirLector(siguiente(principal));
		cm.pause().stop().destroy();
		enseñarQR(cz.get(), QR_101);
		Intent aTurno = siguiente(cz.get());
		cz.pause().stop().destroy();

		ActivityController<Turno> ct = Robolectric.buildActivity(Turno.class, aTurno).setup();
		Turno turno = ct.get();
		esperar(() -> "9".equals(DatosGlobales.numero));
		assertEquals("9", servidor.numeroDe(IMEI));
		assertEquals("C9", texto(turno, R.id.text_Turno));
		assertEquals("Charcutería", texto(turno, R.id.text_NombreNegocio));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		esperar(() -> DatosGlobales.flag_actualizar);
		ciclo();
		assertEquals("6 minutos", texto(turno, R.id.text_TiempoEstimado));
		assertEquals("Te quedan 3 personas", texto(turno, R.id.text_TeToca));
		ct.pause().stop().destroy();

		// La app se cierra (lo estático vuelve a empezar) y al volver encuentra su número
		limpiarTurnos();
		ct = volver();
		turno = ct.get();
		assertEquals("C9", texto(turno, R.id.text_Turno));
		assertEquals("Te quedan 3 personas", texto(turno, R.id.text_TeToca));
		// Sale un momento de la app y vuelve: el marcador sigue al día
		ct.pause().stop().restart().resume();

		// El mostrador llama al 6: quedan 2, el aviso; luego 7 y 8, y le toca
		servidor.llamarSiguiente("101");
		ciclo();
		ciclo();
		AlertDialog aviso = dialogo();
		assertEquals("Te quedan 2 personas delante", mensaje(aviso));
		pulsar(aviso, AlertDialog.BUTTON_POSITIVE);
		servidor.llamarSiguiente("101");
		servidor.llamarSiguiente("101");
		ciclo();
		ciclo();
		assertEquals(s(R.string.eres_siguiente), texto(turno, R.id.text_TeToca));
		servidor.llamarSiguiente("101");
		ciclo();
		ciclo();
		assertEquals(s(R.string.mensaje_tu_turno), mensaje(dialogo()));
		assertEquals(s(R.string.tu_turno), texto(turno, R.id.text_TeToca));
		assertFalse(visible(turno, R.id.Layout_NumerosDelante));
		ct.pause().stop().destroy();

		// Se le pasó el número: al volver, el aviso de turno pasado; OK coge otro
		servidor.llamarSiguiente("101");
		turno = volver().get();
		AlertDialog pasado = dialogo();
		assertEquals(s(R.string.mensaje_turno_pasado), mensaje(pasado));
		pulsar(pasado, AlertDialog.BUTTON_POSITIVE);
		esperar(() -> "11".equals(DatosGlobales.numero));
		assertEquals("11", servidor.numeroDe(IMEI));
		assertEquals("C11", texto(turno, R.id.text_Turno));

		// Atrás pregunta y, con OK, borra el número en el servidor
		turno.findViewById(R.id.btn_back).performClick();
		AlertDialog salir = dialogo();
		assertEquals(s(R.string.mensaje_inicio), mensaje(salir));
		pulsar(salir, AlertDialog.BUTTON_POSITIVE);
		esperar(() -> servidor.numeroDe(IMEI) == null);
		assertEquals(MainActivity.class.getName(), siguiente(turno).getComponent().getClassName());
	}

	@Test
	public void qrQueNoEsDeUnNegocio() throws Exception {
		ZBarActivity lector = abrirLector(new Intent()).get();
		enseñarQR(lector, "http://example.org/qrRedireccion?codigo=101");
		assertEquals(s(R.string.error_codigo_bidi), mensaje(dialogo()));
		assertNull(shadowOf(lector).getNextStartedActivity());
		Camera camara = campo(lector, "mCamera");
		assertFalse(shadowOf(camara).isPreviewing());
		// OK vuelve a escanear: el siguiente código ya vale
		pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(camara).isPreviewing());
		enseñarQR(lector, QR_101);
		assertEquals(Turno.class.getName(), siguiente(lector).getComponent().getClassName());
		assertEquals("101", DatosGlobales.codigoBidi);
	}

	@Test
	public void lectorAlVolverDeOtraAppSigueEscaneando() throws Exception {
		ActivityController<ZBarActivity> c = abrirLector(new Intent());
		c.pause().stop().restart().resume();
		ViewGroup marco = (ViewGroup) c.get().findViewById(R.id.cameraPreview);
		shadowOf((SurfaceView) marco.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		enseñarQR(c.get(), QR_101);
		assertEquals(Turno.class.getName(), siguiente(c.get()).getComponent().getClassName());
	}

	@Test
	public void lineaInactivaAlCogerNumero() throws Exception {
		servidor.ponerLineaActiva("101", false);
		ZBarActivity lector = abrirLector(new Intent()).get();
		enseñarQR(lector, QR_101);
		Turno turno = Robolectric.buildActivity(Turno.class, siguiente(lector)).setup().get();
		esperar(() -> DatosGlobales.flag_errorNegocioInactivo);
		assertEquals(s(R.string.error_negocio_inactivo), mensaje(dialogo()));
		assertNull(servidor.numeroDe(IMEI));
		pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), siguiente(turno).getComponent().getClassName());
		assertTrue(DatosGlobales.flag_nocomprobar);
	}

	/** Un Turno sin petición (case_turno 0) y el marcador puesto a mano. */
	private static Turno turnoSinPeticion() {
		return Robolectric.buildActivity(Turno.class).setup().get();
	}

	private static void marcador(String numero, String actual, String avisos, String cola, String... sigs) {
		DatosGlobales.numero = numero;
		DatosGlobales.numActual = actual;
		DatosGlobales.numAvisos = avisos;
		DatosGlobales.numCola = cola;
		DatosGlobales.numSiguientes = sigs;
		DatosGlobales.flag_tetoca = false;
		DatosGlobales.flag_aviso = false;
		ShadowAlertDialog.reset();
	}

	@Test
	public void estadoDelTurnoSegunElMarcador() {
		Turno t = turnoSinPeticion();
		// Al entrar: sin número no vale
		marcador(null, "5", "2", "0");
		assertFalse(t.EstadoTurnoInicial());

		// Le toca: aviso una sola vez
		marcador("9", "9", "2", "0");
		assertTrue(t.EstadoTurno());
		assertEquals(s(R.string.tu_turno), texto(t, R.id.text_TeToca));
		assertEquals(s(R.string.mensaje_tu_turno), mensaje(dialogo()));
		ShadowAlertDialog.reset();
		assertTrue(t.EstadoTurno());
		assertNull(dialogo());

		// Entre los siguientes: sin aviso (0 avisos), y con aviso al llegar a la cuenta
		marcador("9", "7", "0", "1", "8", "9");
		assertTrue(t.EstadoTurno());
		assertEquals(s(R.string.queda_uno), texto(t, R.id.text_TeToca));
		assertNull(dialogo());
		assertEquals("1", DatosGlobales.numCola);
		marcador("9", "7", "1", "1", "8", "9");
		assertTrue(t.EstadoTurno());
		assertEquals("Te queda 1 persona delante", mensaje(dialogo()));

		// Pasado: aviso de turno pasado
		marcador("9", "10", "2", "0");
		assertFalse(t.EstadoTurno());
		assertEquals(s(R.string.mensaje_turno_pasado), mensaje(dialogo()));
		assertEquals(s(R.string.mensaje_turno_pasado), texto(t, R.id.text_TeToca));
		// Con otro número, el aviso siguiente no trae el Cancelar (borrar turno) del de turno pasado
		marcador("11", "9", "1", "1", "10", "11");
		assertTrue(t.EstadoTurno());
		assertEquals(View.GONE, dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// Más allá de los siguientes: las personas delante; baja una si avanzó el actual
		marcador("20", "5", "2", "14", "6", "7", "8", "9", "10");
		DatosGlobales.numActual2 = "5";
		assertTrue(t.EstadoTurno());
		assertEquals("14 personas", texto(t, R.id.text_PersonasDelante));
		DatosGlobales.numActual = "6";
		assertTrue(t.EstadoTurno());
		assertEquals("13 personas", texto(t, R.id.text_PersonasDelante));
		assertEquals("13", DatosGlobales.numCola);
		assertEquals("6", DatosGlobales.numActual2);
	}

	@Test
	public void vuelveConSuNumeroTrasCerrarseEnSegundoPlano() {
		marcador("9", "6", "0", "2", "7", "8", "9");
		DatosGlobales.codigoBidi = "101";
		DatosGlobales.negocio = "Charcutería";
		DatosGlobales.letraLineal = "C";
		Bundle guardado = new Bundle();
		Robolectric.buildActivity(Turno.class).setup().pause().stop().saveInstanceState(guardado).destroy();
		// El sistema cierra la app: lo estático se pierde y Turno se recrea con su estado
		marcador(null, null, null, null, (String[]) null);
		DatosGlobales.codigoBidi = DatosGlobales.negocio = DatosGlobales.letraLineal = null;
		Turno t = Robolectric.buildActivity(Turno.class).setup(guardado).get();
		assertEquals("C9", texto(t, R.id.text_Turno));
		assertEquals("Charcutería", texto(t, R.id.text_NombreNegocio));
		assertEquals("Te quedan 2 personas", texto(t, R.id.text_TeToca));
		assertEquals("101", DatosGlobales.codigoBidi);
	}

	@Test
	public void borrarUnNumeroQueElServidorNoTieneNoEsExito() throws Exception {
		int[] codigo = { 0 };
		new WebServiceTurnoDino(turnoSinPeticion()).PostBorrarNumero((r, op, c) -> codigo[0] = c, IMEI, "101");
		esperar(() -> codigo[0] != 0);
		assertEquals(400, codigo[0]);
	}

	@Test
	public void tiempoDeEsperaDelMarcador() throws Exception {
		Turno t = turnoSinPeticion();
		DatosGlobales.flag_actualizar = false;
		// personas delante, estimación del servidor (s), texto, minutos guardados, cada cuánto se consulta
		String[][] casos = { { "4", "300", "20 minutos", "20", "10000" }, { "1", "90", "< 1 minuto", "1", "10000" },
				{ "3", "59", "< 1 minuto", "0", "10000" }, { "21", "120", "42 minutos", "42", "60000" },
				{ "20", "120", "40 minutos", "40", "10000" } };
		for (String[] c : casos) {
			DatosGlobales.numCola = c[0];
			DatosGlobales.tiempoEstimado = c[1];
			t.runnable.run();
			assertEquals(c[2], texto(t, R.id.text_TiempoEstimado));
			assertEquals(c[3], DatosGlobales.tiempoEstimado);
			assertEquals(Integer.valueOf(c[4]), campo(t, "tiempo"));
		}
	}
}
