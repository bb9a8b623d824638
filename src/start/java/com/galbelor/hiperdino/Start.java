package com.galbelor.hiperdino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.reemplazo.ServidorReemplazo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Ejemplo de arranque: hace la parte del host (Robolectric hace de teléfono) y nada más.
 * Arranca el servidor de reemplazo, abre la app por su lanzador Splash, deja que pase a MainMenu,
 * imprime los textos de sus botones y guarda una captura en target/menu-principal.png.
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void arrancar() throws Exception {
		// Lo que un teléfono ya tendría: sonidos que se pueden reproducir y un id de dispositivo
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		// La app habla con el servidor de reemplazo de esta máquina, no con los suyos
		ServidorReemplazo.iniciar();
		DatosDino.baseURLEcommerce = ServidorReemplazo.URL_TIENDA;
		DatosDino.baseURLDino = ServidorReemplazo.URL_BACKOFFICE;
		DatosDino.ip = ServidorReemplazo.IP;
		DatosGlobales.urlBase = ServidorReemplazo.URL_TURNOS;

		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// El Splash espera en su Timer y luego abre MainMenu en el hilo principal
		Intent siguiente = null;
		for (int i = 0; i < 100 && siguiente == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			siguiente = shadowOf(splash).getNextStartedActivity();
		}
		Activity menu = Robolectric.buildActivity(MainMenu.class, siguiente).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View raiz = menu.getWindow().getDecorView();
		imprimirBotones(raiz);
		raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		raiz.layout(0, 0, 480, 800);
		Bitmap captura = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		raiz.draw(new android.graphics.Canvas(captura));
		File png = new File("target/menu-principal.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			captura.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Captura del menú principal: " + png.getAbsolutePath());
		ServidorReemplazo.detener();
	}

	private static void imprimirBotones(View v) {
		if (v instanceof Button) {
			System.out.println("Botón: " + ((Button) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				imprimirBotones(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
