package com.galbelor.libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.galbelor.dinoturno.DatosGlobales;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Descarga imágenes por URL y las guarda en una caché en memoria. DisplayImage se llama desde un
 * hilo secundario (Utility.bajarImagenes): devuelve el bitmap y no toca la vista, que la pinta
 * quien llama.
 */
public class ImageLoader {

	// Caché en memoria: como mucho la octava parte de la memoria de la app
	private LruCache<String, Bitmap> cache;

	public ImageLoader(Context context) {
		int maximo = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maximo) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Devuelve la imagen de la URL (de la caché si ya se bajó) o null si no se ha podido obtener.
	 * La vista y la opción no se usan aquí: el escalado según la opción lo hace bajarImagenes.
	 */
	public Bitmap DisplayImage(String url, ImageView imageView, int opcion) {
		if (url == null) return null;
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) return bitmap;
		try {
			HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
			InputStream entrada = conexion.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(entrada);
			} finally {
				entrada.close();
				conexion.disconnect();
			}
			if (bitmap != null) cache.put(url, bitmap);
		} catch (Exception e) {
			DatosGlobales.log.MensajeLogs("ImageLoader", "No se ha podido bajar la imagen " + url + ": " + e, "e", DatosGlobales.activar_log);
		}
		return bitmap;
	}
}
