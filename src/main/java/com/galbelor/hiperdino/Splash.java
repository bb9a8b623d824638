package com.galbelor.hiperdino;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.galbelor.dinoturno.DatosGlobales;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pantalla de inicio: enseña el logo un momento, abre MainMenu y se cierra.
 */
public class Splash extends Activity {

	// Tiempo que se ve el logo (ms)
	private static final long DURACION_SPLASH = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.launcher);
		logo.setScaleType(ImageView.ScaleType.CENTER);
		logo.setBackgroundColor(Color.WHITE);
		setContentView(logo);

		DatosGlobales.flag_splash_screen = true;
		DatosGlobales.timer = new Timer();
		DatosGlobales.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// El Timer corre en su propio hilo: la pantalla se cambia en el hilo principal
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DatosGlobales.flag_splash_screen = false;
						DatosGlobales.log.SystemLog("Splash terminado, abrimos MainMenu", DatosGlobales.activar_log);
						Intent i = new Intent(Splash.this, MainMenu.class);
						startActivity(i);
						finish();
					}
				});
			}
		}, DURACION_SPLASH);
	}

	@Override
	protected void onDestroy() {
		// Si se sale antes de tiempo (atrás) no se abre MainMenu
		DatosGlobales.timer.cancel();
		super.onDestroy();
	}
}
