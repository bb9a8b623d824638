/*
 * serialize turns each byte into two lowercase hex digits, and deserialize reads them back two at
 * a time, so a null object becomes the empty string and comes back as null.
 */
package com.galbelor.libraries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Convierte un objeto Serializable en texto (sus bytes de serialización Java en hexadecimal) y al
 * revés, para poder guardarlo en SharedPreferences (el carrito se guarda en "carrito").
 */
public class ObjectSerializer {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String serialize(Serializable obj) throws IOException {
		if (obj == null) return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream salida = new ObjectOutputStream(bytes);
		salida.writeObject(obj);
		salida.close();
		byte[] datos = bytes.toByteArray();
		StringBuilder texto = new StringBuilder(datos.length * 2);
		for (byte b : datos) {
			// The mask is needed because >> keeps the sign. For the byte -1 (0xff), b >> 4 is
			// still -1, and & 0x0f turns it into 15, so the byte is written as "ff".
			texto.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return texto.toString();
	}

	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) return null;
		// length / 2 rounds down, so an odd-length string loses its last character.
		byte[] datos = new byte[str.length() / 2];
		for (int i = 0; i < datos.length; i++) {
			// parseInt gives 0 to 255, and the byte cast wraps values above 127: "ff" becomes 255,
			// then -1.
			datos[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		ObjectInputStream entrada = new ObjectInputStream(new ByteArrayInputStream(datos));
		try {
			return entrada.readObject();
		} catch (ClassNotFoundException e) {
			// A class that cannot be found is thrown again as an IOException, so callers catch
			// only one exception type.
			throw new IOException(e.toString());
		} finally {
			entrada.close();
		}
	}
}
