/*
 * Holds two Robolectric tests. The first starts EstimoteService, feeds beacons to
 * BeaconManager.enterRegion and checks that only the store UUID launches OfertaEstimote as a new
 * task. The second opens Login and checks that it copies the raw categories and products resources
 * into the app's files directory and sets the installed preference, and that a second Login copies
 * nothing.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.galbelor.estimote.EstimoteService;
import com.galbelor.estimote.OfertaEstimote;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Oferta por beacon y pantalla de login. */
public class BeaconYLoginTest extends PruebaMenu {

	/**
	 * UUID of the beacon the service is expected to answer. A beacon with any other UUID must
	 * start no activity.
	 */
	private static final String UUID_TIENDA = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

	@Test
	public void entrarEnLaRegionDelBeaconAbreLaOferta() {
		abrirMenu();
		// The service is created and started before any region event, so it is listening when
		// enterRegion runs. destroy in the finally block stops it even when an assertion fails.
		ServiceController<EstimoteService> servicio =
				Robolectric.buildService(EstimoteService.class, servicioIniciado(EstimoteService.class)).create().startCommand(0, 1);
		try {
			BeaconManager.enterRegion(new Beacon("00000000-0000-0000-0000-000000000000", 1, 1));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			BeaconManager.enterRegion(new Beacon(UUID_TIENDA, 4, 7));
			Intent oferta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(OfertaEstimote.class.getName(), oferta.getComponent().getClassName());
			// The launch comes from a service, not an activity, so Android requires the intent to
			// carry FLAG_ACTIVITY_NEW_TASK.
			assertTrue((oferta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			Activity pantalla = Robolectric.buildActivity(OfertaEstimote.class, oferta).setup().get();
			assertEquals(1, ((ViewGroup) pantalla.findViewById(android.R.id.content)).getChildCount());
		} finally {
			servicio.destroy();
		}
	}

	/**
	 * Reads a raw resource fully into memory so it can be compared byte for byte with the file
	 * Login copied.
	 */
	private byte[] crudo(int id) throws Exception {
		try (InputStream in = ctx.getResources().openRawResource(id)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void loginAbreConSusCamposYCopiaElCatalogoUnaVez() throws Exception {
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(login.findViewById(R.id.correoLogin) instanceof EditText);
		assertTrue(login.findViewById(R.id.passLogin) instanceof EditText);
		File categorias = new File(ctx.getFilesDir(), "categorias.txt");
		File productos = new File(ctx.getFilesDir(), "productos.txt");
		assertArrayEquals(crudo(R.raw.categorias), Files.readAllBytes(categorias.toPath()));
		assertArrayEquals(crudo(R.raw.productos), Files.readAllBytes(productos.toPath()));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("installed", false));

		// La segunda vez no se copia
		assertTrue(categorias.delete() && productos.delete());
		// The files were deleted just before, so if this second Login ran the copy again they
		// would reappear and the check below would fail.
		Robolectric.buildActivity(Login.class).setup();
		assertFalse(categorias.exists() || productos.exists());
	}
}
