/*
 * Fills the contact form's name, subject and body, presses send and inspects the intent it starts.
 * With every field filled, that intent is an ACTION_SEND plain-text mail to
 * DatosDino.correoContacto. With an empty field, no intent starts and a missing-data alert
 * appears.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** El formulario de contacto. */
public class ContactMailTest extends PruebaApp {

	/**
	 * Set by each test before enviar is called; enviar throws a NullPointerException if it is
	 * still null.
	 */
	private Activity form;

	private Intent enviar(String nombre, String asunto, String cuerpo) {
		((EditText) form.findViewById(R.id.etName)).setText(nombre);
		((EditText) form.findViewById(R.id.etSubject)).setText(asunto);
		((EditText) form.findViewById(R.id.etBody)).setText(cuerpo);
		form.findViewById(R.id.btnSend).performClick();
		// Returns null when the send button started nothing, which is what campoVacio expects.
		return shadowOf(form).getNextStartedActivity();
	}

	@Test
	public void relleno_mandaElCorreoConAsuntoYDatosDelDispositivo() {
		form = Robolectric.buildActivity(ContactMail.class).setup().get();
		Intent correo = enviar("Ana", "Pedido", "Falta el pan\nGracias");
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertEquals("text/plain", correo.getType());
		assertEquals(DatosDino.correoContacto, correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject is the name in brackets, a space, then the subject text.
		assertEquals("[Ana] Pedido", correo.getStringExtra(Intent.EXTRA_SUBJECT));
		String texto = correo.getStringExtra(Intent.EXTRA_TEXT);
		// The user's body comes first, then a line of ten dashes, then the device lines.
		assertTrue(texto.startsWith("Falta el pan\nGracias\n----------\n"));
		assertTrue(texto.contains("Dispositivo: " + Build.MANUFACTURER));
		assertTrue(texto.contains("Versión SO:  " + Build.VERSION.RELEASE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void campoVacio_avisaYNoManda() {
		form = Robolectric.buildActivity(ContactMail.class).setup().get();
		assertNull(enviar("Ana", "", "Hola"));
		ShadowAlertDialog aviso = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(form.getString(R.string.titulo_faltan_datos), aviso.getTitle());
		assertEquals(form.getString(R.string.faltan_datos), aviso.getMessage());
	}
}
