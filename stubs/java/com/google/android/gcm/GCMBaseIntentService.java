// Stand-in for the GCM client library (GCMBaseIntentService): an IntentService that hands the
// usual GCM intents (registration, message) to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACCION_REGISTRO = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACCION_MENSAJE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	/**
	 * Sender ids are ignored, unlike the GCM library, which keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context ctx, String registrationId);

	protected abstract void onUnregistered(Context ctx, String registrationId);

	protected abstract void onMessage(Context ctx, Intent intent);

	protected abstract void onError(Context ctx, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		// This stub never calls onUnregistered, unlike the GCM library.
		if (ACCION_REGISTRO.equals(intent.getAction())) {
			String id = intent.getStringExtra(EXTRA_ID);
			if (id != null) {
				GCMRegistrar.guardarId(this, id);
				onRegistered(this, id);
			} else {
				onError(this, intent.getStringExtra(EXTRA_ERROR));
			}
		} else if (ACCION_MENSAJE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
