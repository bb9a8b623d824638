/*
 * Base class for the queue tests. Before each test it resets the static fields of DatosGlobales
 * and the recorded alert dialogs, because static state would otherwise carry over between tests in
 * the same JVM. The polling helpers run the main looper between checks. The other helpers read
 * dialogs, texts and private fields. abrirLector and enseñarQR drive ZBarActivity's camera with a
 * synthetic frame.
 */
package com.galbelor.dinoturno;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbelor.hiperdino.PruebaApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ayudas de las pruebas de turnos: estado limpio, esperas, diálogos y fotogramas QR. */
public abstract class PruebaTurnos extends PruebaApp {

	/**
	 * Also callable directly from a test to stand for the app being closed mid-test.
	 */
	@Before
	public void limpiarTurnos() {
		DatosGlobales.tokenPush = "token-prueba";
		DatosGlobales.flag_nocomprobar = false;
		DatosGlobales.flag_actualizar = true;
		DatosGlobales.flag_cogido = false;
		DatosGlobales.flag_marcador = false;
		DatosGlobales.letraLineal = null;
		DatosGlobales.numero = null;
		DatosGlobales.numActual2 = null;
		DatosGlobales.case_turno = 0;
		ShadowAlertDialog.reset();
	}

	/** Espera (hasta 10 s) a que se cumpla la condición, procesando el hilo principal. */
	protected static void esperar(Callable<Boolean> cond) throws Exception {
		// About 10 s: 200 rounds of idle, check and 50 ms sleep; the condition is checked after
		// each idle, and a timeout throws AssertionError.
		for (int i = 0; i < 200; i++) {
			idle();
			if (cond.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("No se cumplió la condición a tiempo");
	}

	/** Pasa un ciclo del marcador (10 s) y espera la respuesta del servidor. */
	protected static void ciclo() throws Exception {
		// Moves the main looper clock 10 s ahead so the scheduled refresh fires, then waits until
		// flag_actualizar is set again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		esperar(() -> DatosGlobales.flag_actualizar);
	}

	protected static AlertDialog dialogo() {
		// Null if no alert dialog was shown since the last reset.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String mensaje(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	protected static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		idle();
	}

	protected static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T campo(Object o, String nombre) throws Exception {
		// getDeclaredField looks only in the runtime class, not its superclasses; a wrong T shows
		// up as a ClassCastException at the caller.
		Field f = o.getClass().getDeclaredField(nombre);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** Abre el lector QR; su superficie queda lista y el visor arranca la cámara. */
	protected static ActivityController<ZBarActivity> abrirLector(Intent i) {
		ActivityController<ZBarActivity> c = Robolectric.buildActivity(ZBarActivity.class, i).setup();
		ViewGroup marco = (ViewGroup) c.get().findViewById(com.galbelor.hiperdino.R.id.cameraPreview);
		// The SurfaceView is the first child of the preview frame; emitting a 640x480 surface
		// matches the frame size used by enseñarQR.
		shadowOf((SurfaceView) marco.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		return c;
	}

	/** La cámara del lector da un fotograma con el QR del texto. */
	protected static void enseñarQR(ZBarActivity lector, String texto) throws Exception {
		BitMatrix qr = new MultiFormatWriter().encode(texto, BarcodeFormat.QR_CODE, 300, 300);
		// 640*480*3/2 is the size of a YUV 4:2:0 frame; only the first 640*480 bytes, the luma
		// plane, are set to white.
		byte[] fotograma = new byte[640 * 480 * 3 / 2];
		Arrays.fill(fotograma, 0, 640 * 480, (byte) 255);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (qr.get(x, y)) fotograma[(y + 90) * 640 + x + 170] = 0;
		Camera camara = campo(lector, "mCamera");
		// Feeds the frame through the camera's preview callback as if the camera had produced it,
		// then runs the work it posted.
		shadowOf(camara).invokePreviewCallback(fotograma);
		idle();
	}

	protected static Intent siguiente(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Fails the test when the activity started nothing.
		assertNotNull(i);
		return i;
	}

	protected static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
