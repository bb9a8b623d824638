// Stand-in for the GCM client library (GCMRegistrar): no Google service here; register() plays the
// push service and hands a new registration id to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCIAS = "com.google.android.gcm";
	static final String CLAVE_ID = "regId";

	public static void checkDevice(Context ctx) {
	}

	public static void checkManifest(Context ctx) {
	}

	// "" mientras el dispositivo no tenga registro
	public static String getRegistrationId(Context ctx) {
		return ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).getString(CLAVE_ID, "");
	}

	// Como el servicio push: asigna un id y lo entrega al GCMIntentService del paquete de la app
	public static void register(Context ctx, String... senderIds) {
		String id = "reg-" + UUID.randomUUID();
		guardarId(ctx, id);
		Intent registro = new Intent(GCMBaseIntentService.ACCION_REGISTRO);
		registro.setClassName(ctx.getPackageName(), ctx.getPackageName() + ".GCMIntentService");
		registro.putExtra(GCMBaseIntentService.EXTRA_ID, id);
		ctx.startService(registro);
	}

	static void guardarId(Context ctx, String id) {
		ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).edit().putString(CLAVE_ID, id).commit();
	}
}
