/*
 * Checks the rules behind the shopping list: cart totals and points, the offer price chosen on the
 * product detail, the sort order of products and categories, brand listing, and the cache round
 * trip of the catalog. Most tests work directly on DatosDino's static fields, which
 * PruebaListaCompra resets before each test. Only the offer test opens the real screens through
 * the menu. The helpers prod, cat and nombres build minimal products and categories and read their
 * names back in list order.
 */
package com.galbelor.hiperdino;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.galbelor.libraries.ObjectSerializer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/** Las reglas en las que se apoya la lista de la compra. */
public class ReglasListaCompraTest extends PruebaListaCompra {

	/**
	 * Only the name, brand and EAN vary and every other field is fixed, so ordering and brand
	 * results depend on those three alone.
	 */
	private static DatosProductos prod(String nombre, String marca, String ean) {
		return new DatosProductos("1", ean, nombre, "1.00", "1 kg", null, marca, 0, 0, 1, "0");
	}

	private static DatosCategorias cat(String nombre) {
		DatosCategorias c = new DatosCategorias();
		c.setNombre(nombre);
		return c;
	}

	/**
	 * Any element that isn't a DatosProductos is cast to DatosCategorias, so a list of some other
	 * type would throw ClassCastException.
	 */
	private static List<String> nombres(List<?> lista) {
		List<String> r = new ArrayList<String>();
		for (Object o : lista)
			r.add(o instanceof DatosProductos ? ((DatosProductos) o).getNombre() : ((DatosCategorias) o).getNombre());
		return r;
	}

	@Test
	public void carritoLlevaTotalesUnidadesYDinitos() throws Exception {
		// The test supplies both this view and the editor because the cart writes its points total
		// into the view and saves itself through the editor.
		DatosDino.dinitosTotal = new TextView(ctx);
		SharedPreferences prefs = ctx.getSharedPreferences(DatosDino.SharedMainMenu, Context.MODE_PRIVATE);
		DatosDino.editorCarrito = prefs.edit();
		DatosCarrito c = DatosDino.datCarrito;
		c.addProducto("Leche", "1", "e1", "d", "1.50", "1 L", null, 2);
		// Ya está: solo suma una unidad, al precio que tenía
		c.addProducto("Leche", "1", "e1", "d", "9.99", "1 L", null, 2);
		c.addProducto("Pan", "2", "e2", "d", "0.25", "1 u", null, 3);
		// Leche at 2 × 1.50 = 3.00 plus Pan at 0.25 gives 3.25. The repeated Leche is charged at
		// its first price of 1.50, not 9.99.
		assertEquals(3.25, DatosDino.totalCompra, 1e-6);
		assertEquals(3.25f, c.totalCompra(), 1e-6);
		assertEquals(3, c.totalArticulos());
		// The last argument is points per unit: 2 + 2 + 3 = 7.
		assertEquals("7", DatosDino.dinitosTotal.getText().toString());
		assertEquals(2, c.articulosProductoPorId("1"));
		assertEquals(0, c.articulosProductoPorId("3"));

		// The two removals take Leche from 2 units to 0 and drop it from the cart. Removing id
		// "3", which was never added, changes nothing, leaving Pan at 0.25 and 3 points.
		c.delArticulo("1");
		c.delArticulo("1");
		c.delArticulo("3");
		assertFalse(c.existe("1"));
		assertEquals(0.25, DatosDino.totalCompra, 1e-6);
		assertEquals(0.25f, c.totalCompra(), 1e-6);
		assertEquals("3", DatosDino.dinitosTotal.getText().toString());
		// The copy saved under "carrito" has to match the cart in memory.
		ArrayList<DatosCarrito> guardado = (ArrayList<DatosCarrito>) ObjectSerializer.deserialize(prefs.getString("carrito", null));
		assertEquals(1, guardado.size());
		assertEquals("Pan", guardado.get(0).getNombre());
	}

	@Test
	public void detalleTomaLaOfertaSoloSiEsMenor() throws Exception {
		abrirListaCompra();
		// Each pair is {offer, price shown}. 1.99 is below 2.50 and wins, while 0, 3.00 and null
		// fall back to the normal price, shown as 2.5 €.
		String[][] casos = { { "1.99", "1.99 €" }, { "0", "2.5 €" }, { "3.00", "2.5 €" }, { null, "2.5 €" } };
		for (String[] caso : casos) {
			DatosDino.productoSeleccionado = new DatosProductos("9", "8410000000000", "Prueba", "2.50", "1 kg", null, "M", 0, 0, 1, caso[0]);
			// The selected product is set before the detail fragment is pushed, and the fragment
			// shows its price once it is drawn.
			TabManager.getInstance().advanceTo(new ListaCompraDetalleProducto());
			dibujar();
			assertEquals(caso[1], texto(R.id.precioDetalleProducto));
		}
	}

	@Test
	public void ordenDeProductosYCategorias() {
		Comparator<DatosProductos> c = DatosProductos.DatosProductosComparator;
		assertTrue(c.compare(prod("Bote", "M", "1"), prod("Arroz", "M", "2")) > 0);
		// Sin nombre van delante, en cualquier lado de la comparación
		for (String malo : asList(null, "", "null")) {
			// null, the empty string and the literal "null" all count as no name and return
			// exactly -1 or 1.
			assertEquals(-1, c.compare(prod(malo, "M", "1"), prod("Arroz", "M", "2")));
			assertEquals(1, c.compare(prod("Arroz", "M", "2"), prod(malo, "M", "1")));
		}
		// Sin distinguir mayúsculas ni acentos; los que no tienen nombre, delante
		ArrayList<DatosProductos> ps = new ArrayList<DatosProductos>(asList(prod("papaya", "M", "1"), prod(null, "M", "5"),
				prod("Árbol", "M", "2"), prod("Bote", "M", "3"), prod("", "M", "6"), prod("arbol", "M", "4")));
		// Mode 2 sorts the product list and leaves the null category list alone; mode 1 below does
		// the opposite.
		WebServiceDino.ordenarElementos(null, ps, 2);
		// Árbol and arbol compare as the same word and come out in their input order, as do null
		// and "".
		assertEquals(asList(null, "", "Árbol", "arbol", "Bote", "papaya"), nombres(ps));
		ArrayList<DatosCategorias> cs = new ArrayList<DatosCategorias>(asList(cat("zumos"), cat("Ácidos"), cat(""), cat("bebidas"), cat("Agua")));
		WebServiceDino.ordenarElementos(cs, null, 1);
		assertEquals(asList("", "Ácidos", "Agua", "bebidas", "zumos"), nombres(cs));
	}

	@Test
	public void marcasYProductosDeUnaMarca() {
		// Brands are collected from every product in the map. The literal "null" brand is skipped,
		// and brands differing only in case stay separate.
		DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
		DatosDino.map.put("1", new ArrayList<DatosProductos>(asList(prod("Zumo", "Cumbre", "1"), prod("Sal", "null", "2"),
				prod("Leche", "Cumbre", "3"), prod("Pan", "cumbre", "4"))));
		DatosDino.ProductosBuscador = new ArrayList<DatosProductos>(asList(prod("Sal", "M", "5")));
		Utility u = new Utility(ctx);
		assertEquals(asList("Cumbre", "cumbre"), u.cargarMarcas());
		// Loading the brands also empties ProductosBuscador.
		assertTrue(DatosDino.ProductosBuscador.isEmpty());
		// The brand's products are gathered across every category in the map and sorted by name.
		// Only exact "Cumbre" matches, so Pan (cumbre) is left out.
		DatosDino.map.put("2", new ArrayList<DatosProductos>(asList(prod("Agua", "Cumbre", "6"))));
		assertEquals(asList("Agua", "Leche", "Zumo"), nombres(u.cargarProductosLetra("Cumbre")));
	}

	@Test
	public void cacheGuardaYRecuperaElCatalogo() throws Exception {
		List<Integer> hechas = new ArrayList<Integer>();
		// Records operation * 1000 + state, so 6200 is operation 6 with state 200 (save) and 7200
		// is operation 7 with state 200 (load).
		InterfazDino fin = (r, operacion, estado) -> hechas.add(operacion * 1000 + estado);
		WebServiceDino ws = new WebServiceDino(ctx);
		DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
		DatosDino.map.put("111", new ArrayList<DatosProductos>(asList(prod("Leche", "M", "1"), prod("Queso", "M", "2"))));
		DatosCategorias raiz = cat("Alimentación");
		raiz.getSubcategorias().add(cat("Lácteos"));
		DatosDino.Categorias = new ArrayList<DatosCategorias>(asList(raiz, cat("Bebidas")));
		// The result arrives through the callback, so the test waits for it with esperar.
		ws.GuardarDatosEnCache(fin);
		assertTrue(esperar(() -> hechas.contains(6200)));

		// Clearing the statics shows that whatever follows was read from the cache.
		DatosDino.map = null;
		DatosDino.Categorias = null;
		ws.RecuperarDatosDeCache(fin);
		assertTrue(esperar(() -> hechas.contains(7200)));
		assertEquals(asList("Leche", "Queso"), nombres(DatosDino.map.get("111")));
		assertEquals(asList("Alimentación", "Bebidas"), nombres(DatosDino.Categorias));
		assertEquals("Lácteos", DatosDino.Categorias.get(0).getSubcategorias().get(0).getNombre());
		// Loading also resets the navigation stack to a single entry, which is the root category
		// list itself.
		assertEquals(1, DatosDino.UltimasCategoriasAccedidas.size());
		assertSame(DatosDino.Categorias, DatosDino.UltimasCategoriasAccedidas.get(0));

		// Con los datos ya cargados no se lee la caché
		DatosDino.flag_recuperarDeCache = false;
		// With flag_recuperarDeCache false, the call still reports 7200 without reading anything,
		// so the map stays empty and the stack keeps its single entry.
		DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
		hechas.clear();
		ws.RecuperarDatosDeCache(fin);
		assertTrue(esperar(() -> hechas.contains(7200)));
		assertTrue(DatosDino.map.isEmpty());
		assertEquals(1, DatosDino.UltimasCategoriasAccedidas.size());
	}
}
