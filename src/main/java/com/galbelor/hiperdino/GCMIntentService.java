/*
 * Receives push messages and registration events from the GCM base service. onMessage reads the
 * "tipo" and "message" extras, stores tipo in a field, and checks whether the top activity of the
 * running task belongs to the app's package. If it does not, Notify posts a system notification;
 * if it does, an offer is rebroadcast as a "push" intent and any other message refreshes
 * DatosGlobales.Turno. Notify reads the tipo field, so it must run after onMessage has set it.
 * onRegistered keeps the first registration id as the push token and sends it to the server with
 * the device id.
 */
package com.galbelor.hiperdino;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.dinoturno.LogsDepuracion;
import com.galbelor.dinoturno.MainActivity;

public class GCMIntentService extends GCMBaseIntentService {


	/**
	 * Set by onMessage on every message and read by Notify to pick the sound, target activity and
	 * back stack.
	 */
	private String tipo;
	private LogsDepuracion log = new LogsDepuracion();
	private String imei;

	public GCMIntentService() {
		super(DatosGlobales.SENDER_ID);
	}


	@Override
	protected void onError(Context ctx, String registrationId)
	{
		log.MensajeLogs("GCM Error", "Error recibido", "i", DatosGlobales.activar_log);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent)
	{
		ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost running task is inspected; its top activity decides between a
		// notification and an in-app update.
		ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
		String msg = intent.getExtras().getString("message");
		tipo = intent.getExtras().getString("tipo");
		log.MensajeLogs("GCM Mensaje", "Tipo: " + tipo + " / Mensaje: " + msg, "i", DatosGlobales.activar_log);

		// Any tipo other than "oferta", including a missing one, is handled as a turn message.
		if(tipo!=null && tipo.equals("oferta"))
		{
			log.MensajeLogs("HiperDino", "Oferta de Dino", "i", DatosGlobales.activar_log);

			if (!componentInfo.getPackageName().equalsIgnoreCase( "com.galbelor.hiperdino") )
			{
				log.MensajeLogs("HiperDino", "App cerrada o en segundo plano", "i", DatosGlobales.activar_log);

				Notify("HiperDino", msg);

			}else
			{
				log.MensajeLogs("HiperDino", "App abierta, actualizamos turno", "i", DatosGlobales.activar_log);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("push");
				broadcastIntent.putExtra("title", "Oferta HiperDino");
				broadcastIntent.putExtra("message", msg );
				// Receivers registered for the "push" action get the offer text while the app is
				// on screen, so no notification is shown.
				sendBroadcast(broadcastIntent);
			}
		}
		else
		{
			log.MensajeLogs("DinoTurno", "DinoTurno", "i", DatosGlobales.activar_log);

			if (!componentInfo.getPackageName().equalsIgnoreCase("com.galbelor.hiperdino"))
			{
				log.MensajeLogs("DinoTurno", "App cerrada o en segundo plano", "i", DatosGlobales.activar_log);

				Notify("DinoTurno", msg);

			}
			else
			{
				log.MensajeLogs("DinoTurno", "App abierta, actualizamos turno", "i", DatosGlobales.activar_log);

				if (DatosGlobales.Turno!=null)
					DatosGlobales.Turno.ActualizacionPush();


			}
		}

	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		log.MensajeLogs("GCM Registro", "Registro recibido: " + regId, "i", DatosGlobales.activar_log);
		// Only the first id is stored and sent; later registrations while tokenPush is set are
		// only logged.
		if(DatosGlobales.tokenPush==null)
		{
			log.MensajeLogs("GCM onRegistered", "Asignamos regId a tokenPush y almacenamos en BDD", "i", DatosGlobales.activar_log);
			DatosGlobales.tokenPush = regId;

			imei = ObtenerImei();
			DatosDino.flag_guardarConfiguracion = false;
			DatosDino.flag_guardarToken = false;
			WebServiceDino ws = new WebServiceDino(this);
			// The fourth value is always sent as the string "0"; the offer and product
			// notification settings come from DatosDino.
			ws.PostGuardarToken(DatosDino.mainMenu, DatosGlobales.tokenPush, DatosGlobales.idioma, Integer.toString(0), Integer.toString(DatosDino.notificacionesOfertas), Integer.toString(DatosDino.notificacionesProductos), imei);

		}
	}


	@Override
	protected void onUnregistered(Context ctx, String regId) {
		log.MensajeLogs("GCM Baja", "Baja: " + regId, "i", DatosGlobales.activar_log);
	}

	public String ObtenerImei()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei;

	}

	@SuppressWarnings( "deprecation" )
	protected void Notify(String notificationTitle, String notificationMessage)
	{
		// Android reads this as wait 200 ms, vibrate 800 ms, then pause 200 ms.
		long[] vibration_pattern = new long[] { 200 , 800 , 200};
		Uri sound;
		if(tipo!=null && tipo.equals("oferta"))
		{
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		else
		{
			// Non-offer messages whose text contains "turn" use the ticket sound; all others use
			// the dino notification sound.
			if(notificationMessage.contains("turn"))
			{
				sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ticket);
			}
			else
			{
				sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.dino_notificacion);
			}
		}
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)

						.setSmallIcon(R.drawable.launcher)
						.setContentTitle(notificationTitle)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
						.setContentText(notificationMessage);

		Intent resultIntent;

		if(tipo!=null && tipo.equals("oferta"))
		{
			DatosGlobales.log.SystemLog("Abrimos App con HiperDino", DatosGlobales.activar_log);
			resultIntent = new Intent(this, Splash.class);
		}
		else
		{
			DatosGlobales.log.SystemLog("Abrimos App con DinoTurno", DatosGlobales.activar_log);
			resultIntent = new Intent(this, MainActivity.class);
		}

		// addParentStack adds the parent chain declared for the given activity beneath the opened
		// screen, so Back walks through those parents instead of leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		if(tipo!=null && tipo.equals("oferta"))
		{
			DatosGlobales.log.SystemLog("Ponemos en la pila a MainMenu", DatosGlobales.activar_log);
			stackBuilder.addParentStack(MainMenu.class);
		}
		else
		{
			DatosGlobales.log.SystemLog("Ponemos en la pila a MainActivity", DatosGlobales.activar_log);
			stackBuilder.addParentStack(MainActivity.class);
		}

		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
		// extras, so the latest notification's tap target replaces the previous one.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mBuilder.setSound(sound);
		mBuilder.setVibrate(vibration_pattern);
		// The notification id is always 0, so each new notification replaces the one still shown
		// rather than stacking.
		mNotificationManager.notify(0, mBuilder.build());



	}

}
