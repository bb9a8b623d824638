/*
 * Checks WebServiceDino's callbacks for offers, a family's product list and the XML catalogue,
 * each read as one string of operation, status code and result. The callback only appends to a
 * list; respuesta() calls idle() every 50 ms until an entry is there and takes the oldest, so
 * answers are read in the order they arrive.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** WebServiceDino: de la respuesta del servidor al código de estado, en las ofertas y el catálogo. */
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
		// After 200 empty rounds the list is still empty and remove(0) throws, which fails the
		// test.
		return respuestas.remove(0);
	}

	@Test
	public void ofertasPorProvincia() throws Exception {
		sinBackoffice();
		ws.GetOfertasWeb(anotar, "000911");
		assertEquals("4 400 Error", respuesta());
	}

	@Test
	public void productosDeUnaFamilia() throws Exception {
		// Aún sin catálogo en memoria
		DatosDino.map = null;
		ws.DescargarProductosListado(anotar, "111");
		assertTrue(respuesta().startsWith("5 200 "));
		assertEquals(3, DatosDino.map.get("111").size());
		// La tienda no contesta
		DatosDino.baseURLEcommerce = "http://127.0.0.1:1/";
		ws.DescargarProductosListado(anotar, "112");
		assertEquals("5 400 null", respuesta());
	}

	@Test
	public void catalogoDesdeXmlSinFicheros() throws Exception {
		ws.LeerDatosXml(anotar);
		assertEquals("9 400 false", respuesta());
	}
}
