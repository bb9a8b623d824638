/*
 * Exercises ListaCompraMain, a tabbed screen with listing, search, scanner, offers and cart tabs,
 * through the helpers of PruebaListaCompra. The tests walk the category and brand trees, filter by
 * name and scan synthetic EAN-13 frames through the shadow camera. They also read offers, change
 * unit counts in the detail and cart, and check that the cart and catalogue survive a restart.
 * Some tests point a DatosDino base URL at a local HttpServer that returns a fixed body, and stop
 * it in finally so its port is released.
 */
package com.galbelor.hiperdino;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** La lista de la compra desde el botón del menú principal. */
public class ListaCompraTest extends PruebaListaCompra {

	/**
	 * Top-level category names expected in the listing tab.
	 */
	private static final List<String> RAIZ = asList("Alimentación", "Bebidas", "Frescos");

	@Test
	public void abrirCargaElCatalogoYLuegoLaCache() throws Exception {
		abrirListaCompra();
		TabHost th = vista(android.R.id.tabhost);
		List<String> pestanhas = new ArrayList<String>();
		// Labels are read in tab order. The cart tab shows the item count, "0" on a fresh start.
		for (String tag : asList("listado", "buscador", "escaner", "ofertas", "carrito"))
			pestanhas.add(((Button) shadowOf(shadowOf(th).getSpecByTag(tag)).getIndicatorAsView()).getText().toString());
		assertEquals(asList(main.getString(R.string.categoriasYmarcas), main.getString(R.string.search),
				main.getString(R.string.barcode), main.getString(R.string.offers), "0"), pestanhas);
		assertTrue(visible() instanceof ListaCompraListado);
		assertEquals(RAIZ, filas(vista(R.id.listado), R.id.nombreCategorias));
		assertEquals(150, DatosDino.dinitosEnvio);
		// Waits for lastVersion to reach 2 in the preferences before the restart below.
		assertTrue(esperar(() -> ctx.getSharedPreferences("Configuracion", Context.MODE_PRIVATE).getInt("lastVersion", 1) == 2));

		// Otro arranque, sin backoffice: sin la base de datos, el catálogo sale de la caché
		ctx.deleteDatabase("hiperdino_db");
		// estadoInicial after deleting the database mimics a cold start. sinBackoffice then makes
		// backoffice requests fail, so the listing must come from the cache and the database must
		// not be recreated.
		estadoInicial();
		sinBackoffice();
		abrirListaCompra();
		assertEquals(RAIZ, filas(vista(R.id.listado), R.id.nombreCategorias));
		assertEquals(3, DatosDino.map.get("111").size());
		assertFalse(ctx.getDatabasePath("hiperdino_db").exists());
	}

	@Test
	public void categoriasBajanSubenYAbrenElDetalle() throws Exception {
		abrirListaCompra();
		ListView l = vista(R.id.listado);
		// Each row click goes one level down: Alimentación, then Lácteos, then Quesos at row 1,
		// which lists products.
		pulsarFila(l, 0);
		assertEquals(asList("Lácteos", "Despensa"), filas(l, R.id.nombreCategorias));
		pulsarFila(l, 0);
		assertEquals(asList("Leche", "Quesos"), filas(l, R.id.nombreCategorias));
		pulsarFila(l, 1);
		assertEquals(asList("Queso tierno de cabra", "Queso curado de cabra", "Queso semicurado mezcla"),
				filas(l, R.id.nombreProductoListado));
		// DatosDino.atras goes up one level per press. Three presses from the cheeses reach the
		// root, where the button is hidden.
		DatosDino.atras.performClick();
		assertEquals(asList("Leche", "Quesos"), filas(l, R.id.nombreCategorias));
		DatosDino.atras.performClick();
		DatosDino.atras.performClick();
		assertEquals(RAIZ, filas(l, R.id.nombreCategorias));
		assertEquals(View.GONE, DatosDino.atras.getVisibility());
		// Path from Frescos at row 2 down to the product Papaya.
		pulsarFila(l, 2);
		pulsarFila(l, 0);
		pulsarFila(l, 0);
		pulsarFila(l, 1);
		assertTrue(visible() instanceof ListaCompraDetalleProducto);
		assertEquals("Papaya", texto(R.id.nombreDetalleProducto));
		// Una tecla que no es atrás deja las pestañas como están
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(visible() instanceof ListaCompraDetalleProducto);
	}

	@Test
	public void marcasConSusLetrasYSusProductos() throws Exception {
		abrirListaCompra();
		vista(R.id.botonMarcas).performClick();
		// dibujar lays the list out after the click so row contents and positions can be read.
		dibujar();
		ListView l = vista(R.id.listado);
		// Headers are the upper-case first letter of each brand, so "el Tostadero" falls under E
		// and "la Palmera" under L. Á sorts after M.
		assertEquals(asList("B", "Brisa Atlántica", "C", "Cumbre", "E", "el Tostadero", "F", "Fuente Roja", "G",
				"Granja Teide", "H", "Horno Viejo", "Huerta Norte", "I", "Isla Fresca", "L", "la Palmera", "M",
				"Molino Guanche", "Á", "Árbol de Oro"), filas(l, 0));
		assertEquals(asList('B', 'C', 'E', 'F', 'G', 'H', 'I', 'L', 'M', 'Á'), DatosDino.barraLateral);
		ListaCompraSideBar barra = vista(R.id.sideBar);
		assertEquals(View.VISIBLE, barra.getVisibility());
		// La letra G es la quinta de diez
		barra.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, barra.getHeight() * 4.5f / 10, 0));
		dibujar();
		assertEquals(8, l.getFirstVisiblePosition());

		// Row 3 of the letters list is the brand Cumbre.
		pulsarFila(l, 3);
		assertEquals(asList("Leche desnatada", "Queso curado de cabra", "Queso tierno de cabra"),
				filas(l, R.id.nombreProductoListado));
		pulsarFila(l, 2);
		assertEquals("Queso tierno de cabra", texto(R.id.nombreDetalleProducto));
		// La pantalla se crea de nuevo (al girar el teléfono) sobre el detalle: vuelven los productos de la marca
		main = Robolectric.buildActivity(ListaCompraMain.class).setup().get();
		dibujar();
		assertEquals(asList("Leche desnatada", "Queso curado de cabra", "Queso tierno de cabra"),
				filas(vista(R.id.listado), R.id.nombreProductoListado));
	}

	@Test
	public void buscadorFiltraLosNombres() throws Exception {
		abrirListaCompra();
		pestanha(1);
		EditText caja = vista(R.id.barraBusqueda);
		ListView l = vista(R.id.listadoBuscador);
		// Matching ignores case, so QUESO finds the three cheeses. The results are sorted before
		// comparing because their order is not checked.
		caja.setText("QUESO");
		List<String> quesos = new ArrayList<String>(filas(l, 0));
		Collections.sort(quesos);
		assertEquals(asList("Queso curado de cabra", "Queso semicurado mezcla", "Queso tierno de cabra"), quesos);
		// La caja vacía vuelve a listar todos los nombres
		caja.setText("");
		// An empty filter shows every entry of DatosDino.ProductosBuscador.
		assertEquals(DatosDino.ProductosBuscador.size(), l.getAdapter().getCount());
		// Lower-case partial text narrows the list to a single product.
		caja.setText("gofio de t");
		assertEquals(asList("Gofio de trigo"), filas(l, 0));
		pulsarFila(l, 0);
		assertTrue(visible() instanceof ListaCompraDetalleProducto);
		assertEquals("Gofio de trigo", texto(R.id.nombreDetalleProducto));
	}

	@Test
	public void escanerAbreElProductoDelCodigo() throws Exception {
		abrirListaCompra();
		Camera camara = abrirEscaner();
		// A blank frame holds no code, so the preview keeps running and no product opens.
		shadowOf(camara).invokePreviewCallback(fotograma(null));
		assertTrue(shadowOf(camara).isPreviewing());
		// This code belongs to "Queso tierno de cabra" in the test catalogue.
		shadowOf(camara).invokePreviewCallback(fotograma("8410000010046"));
		assertTrue(visible() instanceof ListaCompraDetalleProducto);
		assertEquals("Queso tierno de cabra", texto(R.id.nombreDetalleProducto));
	}

	@Test
	public void escanerConCodigoDesconocidoAvisaYSigue() throws Exception {
		abrirListaCompra();
		Camera camara = abrirEscaner();
		shadowOf(camara).invokePreviewCallback(fotograma("8410000099997"));
		// A decoded code with no product stops the preview while the warning is shown. The
		// negative button restarts it, and dibujar lets that happen before the check.
		assertFalse(shadowOf(camara).isPreviewing());
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.producto_no_encontrado), shadowOf(aviso).getMessage().toString());
		aviso.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dibujar();
		assertTrue(shadowOf(camara).isPreviewing());
		shadowOf(camara).invokePreviewCallback(fotograma("8410000010015"));
		assertEquals("Leche entera", texto(R.id.nombreDetalleProducto));
	}

	@Test
	public void ofertasConPrecioViejoYDeOferta() throws Exception {
		abrirListaCompra();
		pestanha(3);
		GridView g = vista(R.id.grid_view);
		// Offers arrive asynchronously; the adapter is set only once the response has been
		// handled.
		assertTrue(esperar(() -> g.getAdapter() != null));
		assertEquals(asList("Leche entera", "Queso tierno de cabra", "Aceite de oliva virgen extra", "Gofio de trigo",
				"Refresco de naranja", "Agua mineral 5 L", "Plátano de Canarias"), filas(g, R.id.nombreProductoListado));
		View f = fila(g, 1);
		// The old price is printed as the number stands (4.5, not 4.50) and drawn with
		// STRIKE_THRU_TEXT_FLAG.
		assertEquals("4.5 €", texto(f, R.id.precioAnterior));
		assertEquals("3.99 €", texto(f, R.id.ofertaProductoListado));
		assertTrue((((TextView) f.findViewById(R.id.precioAnterior)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		pulsarFila(g, 6);
		assertEquals("Plátano de Canarias", texto(R.id.nombreDetalleProducto));
		assertEquals("1.69 €", texto(R.id.precioDetalleProducto));
	}

	@Test
	public void sinOfertasSaleElAviso() throws Exception {
		// Una tienda sin ofertas: responde un array vacío; otra con un contador que no es número
		for (String cuerpo : asList("[]", "[{\"id\":\"1\",\"name\":\"A\",\"price\":\"1\",\"special_price\":\"1\","
				+ "\"weight\":\"1\",\"img\":\"\",\"description\":\"\",\"marca\":\"M\",\"canarios\":\"\"}]"))
			sinOfertas(servidorQueResponde(cuerpo));
	}

	/**
	 * Each body gets a fresh app state. The e-commerce URL is swapped after opening the list but
	 * before the offers tab asks for data. An empty grid must then come with the noOffers dialog.
	 */
	private void sinOfertas(HttpServer tienda) throws Exception {
		estadoInicial();
		try {
			abrirListaCompra();
			DatosDino.baseURLEcommerce = url(tienda);
			pestanha(3);
			GridView g = vista(R.id.grid_view);
			assertTrue(esperar(() -> g.getAdapter() != null));
			assertEquals(0, g.getAdapter().getCount());
			Dialog aviso = ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.noOffers), texto(aviso.findViewById(android.R.id.content), R.id.mensajeDialogo));
		} finally {
			tienda.stop(0);
		}
	}

	@Test
	public void detalleConPrecioSellosYUnidades() throws Exception {
		abrirListaCompra();
		ListView l = vista(R.id.listado);
		pulsarFila(l, 0);
		pulsarFila(l, 0);
		// Alimentación, Lácteos, Quesos, then row 0: Queso tierno de cabra, which has an offer and
		// all three seals.
		pulsarFila(l, 1);
		pulsarFila(l, 0);
		assertEquals("Queso tierno de cabra", texto(R.id.nombreDetalleProducto));
		assertEquals("Queso tierno de leche de cabra, elaborado en las islas.", texto(R.id.descripcionDetalleProducto));
		assertEquals("3.99 €", texto(R.id.precioDetalleProducto));
		for (int id : new int[] { R.id.fotoCanario, R.id.fotoPremium, R.id.fotoDinitos })
			assertEquals(View.VISIBLE, vista(id).getVisibility());
		ListView unidades = vista(R.id.listadoDetalleProducto);
		// Two additions and one removal leave one unit: 3.99 € in the header, one item on the cart
		// badge and 5 dinitos.
		pulsar(fila(unidades, 0), R.id.botonSumarProducto);
		pulsar(fila(unidades, 0), R.id.botonSumarProducto);
		pulsar(fila(unidades, 0), R.id.botonRestarProducto);
		assertEquals("1", texto(fila(unidades, 0), R.id.numeroArticulosCarrito));
		assertEquals("3.99 €", texto(R.id.totalCompraCabecera));
		assertEquals("1", DatosDino.totalCarrito.getText().toString());
		assertEquals("5", texto(R.id.numeroDinitos));

		// Atrás vuelve a los quesos; otro producto: sin oferta ni sellos
		DatosDino.atras.performClick();
		dibujar();
		// atras rebuilt the listing, so the list is looked up again.
		l = vista(R.id.listado);
		assertEquals("Queso tierno de cabra", filas(l, R.id.nombreProductoListado).get(0));
		// One more level up, then Lácteos row 0 (Leche) and its row 2: Leche desnatada, with no
		// offer and no seals.
		DatosDino.atras.performClick();
		pulsarFila(l, 0);
		pulsarFila(l, 2);
		assertEquals("Leche desnatada", texto(R.id.nombreDetalleProducto));
		assertEquals("0.89 €", texto(R.id.precioDetalleProducto));
		for (int id : new int[] { R.id.fotoCanario, R.id.fotoPremium, R.id.fotoDinitos })
			assertEquals(View.INVISIBLE, vista(id).getVisibility());
		pulsar(fila(vista(R.id.listadoDetalleProducto), 0), R.id.botonSumarProducto);
		// The header adds the new unit to the cheese: 3.99 + 0.89 = 4.88 €, with two items.
		assertEquals("4.88 €", texto(R.id.totalCompraCabecera));
		assertEquals("2", DatosDino.totalCarrito.getText().toString());
	}

	@Test
	public void carritoCuentaSumaRestaYSeGuarda() throws Exception {
		// Un backoffice que pide 6 dinitos para el envío gratis
		HttpServer backoffice = servidorQueResponde("[{\"dinitos_minimos\":\"6\"}]");
		try {
			// The backoffice URL is replaced before the list opens, so the free-shipping minimum
			// of 6 dinitos comes from this server.
			DatosDino.baseURLDino = url(backoffice);
			carritoConMinimoDe6();
		} finally {
			backoffice.stop(0);
		}
	}

	private void carritoConMinimoDe6() throws Exception {
		abrirListaCompra();
		ListView l = vista(R.id.listado);
		pulsarFila(l, 0);
		pulsarFila(l, 0);
		// Alimentación, Lácteos, Leche. Rows 0 and 1 are Leche entera and Leche semidesnatada.
		pulsarFila(l, 0);
		pulsar(fila(l, 0), R.id.addProductoCarrito);
		pulsar(fila(l, 0), R.id.addProductoCarrito);
		pulsar(fila(l, 1), R.id.addProductoCarrito);
		assertEquals("3", DatosDino.totalCarrito.getText().toString());
		// Two Leche entera at 0.95 € plus one semidesnatada at 0.92 € give 2.82 €; these prices
		// follow from the totals below.
		assertEquals("2.82 €", texto(R.id.totalCompraCabecera));

		pestanha(4);
		ListView c = vista(R.id.listadoCarrito);
		assertEquals(asList("Leche entera", "Leche semidesnatada"), filas(c, R.id.nombreProductoCarrito));
		assertEquals("2", texto(fila(c, 0), R.id.numeroArticulosCarrito));
		assertEquals("2.82 €", texto(R.id.precioProductos));
		// 8.82 = 2.82 + 6 € of shipping. The three items bring 5 dinitos, one short of the 6
		// required.
		assertEquals("8.82 €", texto(R.id.precioTotal));
		assertEquals("Te faltan 1 dinitos para el envío gratis", texto(R.id.textoEnvio));
		pulsar(fila(c, 1), R.id.botonSumarProducto);
		// A second semidesnatada gives 2.82 + 0.92 = 3.74 € with free shipping, and 6 dinitos
		// reach the minimum.
		assertEquals("3.74 €", texto(R.id.precioTotal));
		assertEquals("Envío gratis: tienes 6 dinitos", texto(R.id.textoEnvio));
		assertEquals(main.getString(R.string.free), texto(R.id.etiquetaGastosEnvio));
		// La pestaña abierta de nuevo, ya pasado el mínimo
		pestanha(0);
		pestanha(4);
		c = vista(R.id.listadoCarrito);
		assertEquals("Envío gratis: tienes 6 dinitos", texto(R.id.textoEnvio));
		assertEquals(main.getString(R.string.free), texto(R.id.etiquetaGastosEnvio));
		// Removing both Leche entera drops their row. Two semidesnatada at 0.92 € make 1.84 € and
		// 2 dinitos, 4 short, so the 6 € shipping returns (7.84 €).
		pulsar(fila(c, 0), R.id.botonRestarProducto);
		pulsar(fila(c, 0), R.id.botonRestarProducto);
		assertEquals(asList("Leche semidesnatada"), filas(c, R.id.nombreProductoCarrito));
		assertEquals("1.84 €", texto(R.id.totalCompraCabecera));
		assertEquals("2", DatosDino.totalCarrito.getText().toString());
		assertEquals("Te faltan 4 dinitos para el envío gratis", texto(R.id.textoEnvio));
		assertEquals("6€", texto(R.id.etiquetaGastosEnvio));
		assertEquals("7.84 €", texto(R.id.precioTotal));

		// Buying only shows a dialog, since there is no payment gateway.
		vista(R.id.botonComprar).performClick();
		Dialog aviso = ShadowDialog.getLatestDialog();
		assertEquals("Uppss!! No hay pasarela de pago", texto(aviso.findViewById(android.R.id.content), R.id.mensajeDialogo));

		// Tras reiniciar la app el carrito sigue ahí
		estadoInicial();
		abrirListaCompra();
		assertEquals("2", DatosDino.totalCarrito.getText().toString());
		assertEquals("1.84 €", texto(R.id.totalCompraCabecera));
		pestanha(4);
		c = vista(R.id.listadoCarrito);
		assertEquals(asList("Leche semidesnatada"), filas(c, R.id.nombreProductoCarrito));
		assertEquals("2", texto(fila(c, 0), R.id.numeroArticulosCarrito));
	}

	/** Un servidor de esta máquina que responde siempre lo mismo. */
	private static HttpServer servidorQueResponde(String cuerpo) throws Exception {
		// Port 0 lets the system pick a free port, read back by url. The handler on "/" answers
		// every path with status 200 and the same body.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			ex.sendResponseHeaders(200, cuerpo.length());
			ex.getResponseBody().write(cuerpo.getBytes());
			ex.close();
		});
		s.start();
		return s;
	}

	private static String url(HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	/** Pestaña del escáner con la superficie de la cámara lista; devuelve la cámara que abrió. */
	private Camera abrirEscaner() throws Exception {
		pestanha(2);
		LinearLayout previa = vista(R.id.cameraPreview);
		// Announcing a 640x480 surface matches the frames fotograma builds. The camera is then
		// read from the visible tab, which must be a ListaCompraComparador for the field read to
		// succeed.
		shadowOf((BarCodePreview) previa.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		Field f = ListaCompraComparador.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(visible());
	}

	/** Fotograma NV21 de 640x480 con el EAN-13 dibujado en negro sobre blanco (o vacío). */
	private static byte[] fotograma(String ean) throws Exception {
		// The barcode is 400x120, placed at x 120, y 180 and centred in 640x480 (120+400+120,
		// 180+120+180). Only the first 640*480 luma bytes are written; the chroma stays 255. With
		// ean null the frame is all white.
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 255);
		if (ean != null) {
			BitMatrix m = new MultiFormatWriter().encode(ean, BarcodeFormat.EAN_13, 400, 120);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y)) f[(180 + y) * 640 + 120 + x] = 0;
		}
		return f;
	}
}
