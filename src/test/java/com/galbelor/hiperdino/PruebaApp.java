package com.galbelor.hiperdino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.reemplazo.ServidorReemplazo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base de las pruebas: hace la parte del teléfono (sonidos, id de dispositivo) y apunta la app
 * al servidor de reemplazo de esta máquina, con sus datos recién cargados.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

	protected static final String IMEI = "356938035643809";
	protected Context ctx;
	protected ServidorReemplazo servidor;

	@Before
	public void prepararTelefonoYServidor() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		servidor = ServidorReemplazo.iniciar();
		servidor.reiniciar();
		DatosDino.baseURLEcommerce = ServidorReemplazo.URL_TIENDA;
		DatosDino.baseURLDino = ServidorReemplazo.URL_BACKOFFICE;
		DatosDino.ip = ServidorReemplazo.IP;
		DatosGlobales.urlBase = ServidorReemplazo.URL_TURNOS;
	}

	/** El backoffice deja de contestar: las llamadas fallan al conectar. */
	protected static void sinBackoffice() {
		DatosDino.baseURLDino = "http://127.0.0.1:1/";
	}

	/** Procesa lo pendiente en el hilo principal. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Espera (hasta 10 s) a que la actividad abra otra, procesando el hilo principal. */
	protected static Intent esperarActividad(Activity a) throws InterruptedException {
		Intent siguiente = null;
		for (int i = 0; i < 200 && siguiente == null; i++) {
			idle();
			siguiente = shadowOf(a).getNextStartedActivity();
			if (siguiente == null) Thread.sleep(50);
		}
		return siguiente;
	}
}
