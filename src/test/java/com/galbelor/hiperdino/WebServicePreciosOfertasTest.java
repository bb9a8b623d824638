package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** WebServiceDino: de la respuesta del servidor al código de estado, en precios, ofertas e imprimibles. */
public class WebServicePreciosOfertasTest extends PruebaMenu {

	private final List<String> respuestas = new ArrayList<String>();
	private final InterfazDino anotar = new InterfazDino() {
		public void Request(String resultado, int operacion, int estado) {
			respuestas.add(operacion + " " + estado + " " + resultado);
		}
	};
	private WebServiceDino ws;

	@Before
	public void pantalla() {
		ws = new WebServiceDino(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/** Espera (hasta 10 s) la respuesta: "operación estado resultado". */
	private String respuesta() throws InterruptedException {
		for (int i = 0; i < 200 && respuestas.isEmpty(); i++) {
			idle();
			Thread.sleep(50);
		}
		return respuestas.remove(0);
	}

	@Test
	public void consultaDeCodigo() throws Exception {
		// Conocido sin competidores: 200 con el objeto guardado bajo el código
		ws.GetComprobarCodigo(anotar, "8420000010243", "28.1", "-15.43");
		String r = respuesta();
		assertEquals("1 200 ", r.substring(0, 6));
		JSONObject articulo = new JSONObject(r.substring(6));
		assertEquals("Pan de millo", articulo.getJSONObject("Hiperdino").getString("descripcion"));
		assertEquals(0, new JSONArray(articulo.getString("Competidores")).length());
		ws.GetComprobarCodigo(anotar, "4006381333931", "28.1", "-15.43");
		assertEquals("1 600 vacio", respuesta());
		ws.GetComprobarCodigo(anotar, "8410000010015", "40.42", "-3.7");
		assertEquals("1 100 ubicacionNoValida", respuesta());
		sinBackoffice();
		ws.GetComprobarCodigo(anotar, "8410000010015", "28.1", "-15.43");
		assertEquals("1 400 Error", respuesta());
	}

	@Test
	public void ofertasPorProvincia() throws Exception {
		ws.GetOfertasWeb(anotar, "000911");
		String r = respuesta();
		assertEquals("4 200 ", r.substring(0, 6));
		JSONArray catalogos = new JSONArray(r.substring(6));
		assertEquals(2, catalogos.length());
		assertEquals(3, new JSONArray(catalogos.getJSONObject(0).getString("Imagenes")).length());
		ws.GetOfertasWeb(anotar, "000999");
		assertEquals("4 400 vacio", respuesta());
		sinBackoffice();
		ws.GetOfertasWeb(anotar, "000911");
		assertEquals("4 400 Error", respuesta());
	}

	@Test
	public void imprimibles() throws Exception {
		ws.GetImprimibles(anotar);
		String r = respuesta();
		assertEquals("8 200 ", r.substring(0, 6));
		JSONArray urls = new JSONArray(r.substring(6));
		assertEquals(4, urls.length());
		assertEquals("http://localhost:", urls.getString(3).substring(0, 17));
		sinBackoffice();
		ws.GetImprimibles(anotar);
		assertEquals("8 400 Error", respuesta());
	}
}
