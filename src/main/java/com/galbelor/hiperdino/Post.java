package com.galbelor.hiperdino;

import android.util.Base64;

import com.galbelor.dinoturno.DatosGlobales;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Llamada síncrona a los servicios web de la tienda y del backoffice. Guarda el texto de la
 * última respuesta para leerlo después con getJSONObject() o GetProductos(). Se llama desde un
 * hilo secundario.
 */
public class Post {

	// Texto de la última respuesta (null si no hubo respuesta)
	private String respuesta;

	/**
	 * method "get" manda un GET; "post" y "post3" un POST con params como cuerpo JSON. La
	 * autenticación es HTTP básica con user/pass.
	 */
	public void getServerData(JSONObject params, String url, String user, String pass, String method) {
		respuesta = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpRequestBase peticion;

		try {
			if (method.equals("post") || method.equals("post3")) {
				HttpPost post = new HttpPost(url);
				StringEntity s = new StringEntity(params.toString(), "UTF-8");
				post.setEntity(s);
				peticion = post;
			} else {
				peticion = new HttpGet(url);
			}
			peticion.setHeader("content-type", "application/json");
			peticion.setHeader("Accept", "application/json");
			String credenciales = Base64.encodeToString((user + ":" + pass).getBytes("UTF-8"), Base64.NO_WRAP);
			peticion.setHeader("Authorization", "Basic " + credenciales);

			HttpResponse resp = httpClient.execute(peticion);
			respuesta = EntityUtils.toString(resp.getEntity(), "UTF-8");
			DatosGlobales.log.MensajeLogs("Post", method + " " + url + ": " + resp.getStatusLine().getStatusCode(), "i", DatosGlobales.activar_log);
		} catch (Exception e) {
			DatosGlobales.log.MensajeLogs("Post", "No se ha podido conectar con " + url + ": " + e, "e", DatosGlobales.activar_log);
		}
	}

	// La respuesta como JSONArray, o null si no hay respuesta o no es un array
	public JSONArray getJSONObject() {
		if (respuesta == null) return null;
		try {
			return new JSONArray(respuesta);
		} catch (JSONException e) {
			return null;
		}
	}

	// La respuesta tal como llegó
	public String GetProductos() {
		return respuesta;
	}
}
