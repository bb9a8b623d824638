package com.galbelor.hiperdino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galbelor.dinoturno.DatosGlobales;

/**
 * Cada pantalla lo registra para la acción "push" mientras está delante. GCMIntentService manda
 * ese broadcast con "title" y "message" cuando llega una oferta con la app abierta, y aquí se le
 * enseña al usuario.
 */
public class BroadcastReceiverPush extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String titulo = intent.getStringExtra("title");
		String mensaje = intent.getStringExtra("message");
		DatosGlobales.log.SystemLog("Push recibido: " + titulo + " / " + mensaje, DatosGlobales.activar_log);
		Toast.makeText(context, titulo + "\n" + mensaje, Toast.LENGTH_LONG).show();
	}
}
