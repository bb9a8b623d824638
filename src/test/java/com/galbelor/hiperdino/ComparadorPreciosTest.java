/*
 * Tests the price comparer reached from the menu. abrir sets or removes a GPS position, opens
 * ComparadorPreciosBarCode and creates its preview surface. escanear hands the shadow camera a
 * synthetic frame holding an EAN-13 code. The tests then follow what the screen does: open
 * ComparadorPreciosDetalle with competitor prices, warn on an unknown code, a rejected position or
 * a server error, keep autofocus across pause and resume, and offer the location settings when no
 * provider is on.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** Comparador de precios desde el botón de MainMenu. */
public class ComparadorPreciosTest extends PruebaMenu {

	/**
	 * Code the test data maps to "Leche entera". DESCONOCIDO is expected to match no product.
	 */
	private static final String LECHE = "8410000010015";
	private static final String DESCONOCIDO = "4006381333931";

	/** Pone (o quita, con lat null) la posición del GPS y abre el comparador desde el menú. */
	private ComparadorPreciosBarCode abrir(Double lat, double lng) {
		// The network provider is always disabled, so GPS alone decides whether a location exists.
		// With lat null, GPS is disabled too and no fix is stored.
		ShadowLocationManager lm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, lat != null);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		if (lat != null) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lng);
			lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		}
		Intent i = pulsarEnMenu(R.id.btn_comparadorPrecios);
		ComparadorPreciosBarCode c = Robolectric.buildActivity(ComparadorPreciosBarCode.class, i).setup().get();
		// Setup alone leaves the preview without a surface; crearSuperficie supplies one so the
		// preview can start.
		crearSuperficie(c);
		return c;
	}

	/** El teléfono crea la superficie de la vista previa, si la hay. */
	private static void crearSuperficie(Activity c) {
		ViewGroup vista = (ViewGroup) c.findViewById(R.id.cameraComparadorPreview);
		// The preview group can be empty, as in sinLocalizacionOfreceLosAjustes where no camera
		// opens, hence the guard.
		if (vista.getChildCount() > 0) {
			SurfaceView sv = (SurfaceView) vista.getChildAt(0);
			// Iterates over a copy so a callback that adds or removes holder callbacks while
			// running does not disturb the loop.
			for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks()))
				cb.surfaceCreated(sv.getHolder());
		}
	}

	private static Camera camara(Activity a) {
		// Reads the activity's private camera field; it is null when no camera was opened.
		return ReflectionHelpers.getField(a, "mCamera");
	}

	/** Un fotograma NV21 de 640x480 con el EAN-13 en negro sobre blanco. */
	private static void escanear(Activity a, String ean) throws Exception {
		// The 400x200 barcode goes into the luma plane at x 120, y 140, centred in the frame
		// (120+400+120 = 640, 140+200+140 = 480). The buffer holds 640*480*3/2 = 460800 bytes:
		// 307200 of luma, and the rest chroma left at 255. The largest index written, 339*640+519
		// = 217479, stays inside the luma plane.
		BitMatrix m = new MultiFormatWriter().encode(ean, BarcodeFormat.EAN_13, 400, 200);
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 255);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y)) f[(y + 140) * 640 + x + 120] = 0;
		// Delivers the frame through the preview callback the activity registered, as the camera
		// would.
		shadowOf(camara(a)).invokePreviewCallback(f);
	}

	@Test
	public void codigoConPosicionAbreLosPreciosDeLaCompetencia() throws Exception {
		// A position the app is expected to accept.
		ComparadorPreciosBarCode c = abrir(28.1, -15.43);
		escanear(c, LECHE);
		Intent i = esperarActividad(c);
		assertEquals(ComparadorPreciosDetalle.class.getName(), i.getComponent().getClassName());
		Activity d = Robolectric.buildActivity(ComparadorPreciosDetalle.class, i).setup().get();
		assertEquals("Leche entera", ((TextView) d.findViewById(R.id.text_ProductoHiperdino)).getText().toString());
		ListView lista = (ListView) d.findViewById(R.id.comparadorListView);
		// Rows are gathered into a map by competitor name, so their order in the list is not
		// checked.
		Map<String, String> filas = new HashMap<String, String>();
		for (int n = 0; n < lista.getAdapter().getCount(); n++) {
			@SuppressWarnings("unchecked")
			Map<String, String> f = (Map<String, String>) lista.getAdapter().getItem(n);
			filas.put(f.get("nombreCompetidor"), f.get("precioCompetidor"));
		}
		assertEquals(3, filas.size());
		assertEquals("0.99€", filas.get("Mercado Atlántico"));
		assertEquals("1.02€", filas.get("Super Alisios"));
		assertEquals("0.97€", filas.get("Tienda del Puerto"));
	}

	@Test
	public void alVolverDeOtraAppSigueEnfocando() throws Exception {
		ComparadorPreciosBarCode c = abrir(28.1, -15.43);
		Instrumentation telefono = new Instrumentation();
		// Pause and resume are called directly to mimic leaving for another app and coming back.
		// The resumed screen needs its surface again, hence the second crearSuperficie.
		telefono.callActivityOnPause(c);
		telefono.callActivityOnResume(c);
		crearSuperficie(c);
		// Reports a finished focus, then advances the main looper one second so a delayed focus
		// request can run before the check.
		shadowOf(camara(c)).invokeAutoFocusCallback(true, camara(c));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(shadowOf(camara(c)).hasRequestedAutoFocus());
	}

	@Test
	public void codigoDesconocidoAvisaYSigueEscaneando() throws Exception {
		ComparadorPreciosBarCode c = abrir(28.1, -15.43);
		escanear(c, DESCONOCIDO);
		AlertDialog aviso = esperarAviso();
		assertEquals(c.getString(R.string.no_producto), mensaje(aviso));
		pulsar(aviso, DialogInterface.BUTTON_NEGATIVE);
		escanear(c, LECHE);
		Intent i = esperarActividad(c);
		assertEquals(ComparadorPreciosDetalle.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void posicionFueraDeLaZonaAvisaYVuelveAlMenu() throws Exception {
		// A position the app must reject. The positive button then returns to MainMenu and
		// finishes the comparer.
		ComparadorPreciosBarCode c = abrir(40.42, -3.7);
		escanear(c, LECHE);
		AlertDialog aviso = esperarAviso();
		assertEquals(c.getString(R.string.ubicacionNoValida), mensaje(aviso));
		pulsar(aviso, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainMenu.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.isFinishing());
	}

	@Test
	public void errorDelServidorAvisaYReanudaLaCamara() throws Exception {
		ComparadorPreciosBarCode c = abrir(28.1, -15.43);
		// sinBackoffice is called after opening, so only the request made after the scan fails.
		sinBackoffice();
		escanear(c, LECHE);
		AlertDialog aviso = esperarAviso();
		assertEquals(c.getString(R.string.error_operacion), mensaje(aviso));
		// The preview stays stopped while the error is shown and restarts only when the negative
		// button is pressed.
		assertTrue(!shadowOf(camara(c)).isPreviewing());
		pulsar(aviso, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(camara(c)).isPreviewing());
	}

	@Test
	public void sinLocalizacionOfreceLosAjustes() throws Exception {
		// No provider is enabled, so no camera is opened. The warning's positive button leads to
		// the system location settings.
		ComparadorPreciosBarCode c = abrir(null, 0);
		assertNull(camara(c));
		AlertDialog aviso = esperarAviso();
		assertNotNull(aviso);
		pulsar(aviso, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(c).getNextStartedActivity().getAction());
	}
}
