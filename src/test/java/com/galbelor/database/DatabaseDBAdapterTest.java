/*
 * One test writes categories and then products through DatabaseDBAdapter and reads them back in
 * order. A default-constructed _Category or _Product placed between two filled ones must not
 * appear in the result. The adapter is opened first and closed at the end.
 */
package com.galbelor.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.galbelor.hiperdino.PruebaApp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Las tablas del catálogo: lo que se guarda se lee igual, y las filas vacías no se guardan. */
public class DatabaseDBAdapterTest extends PruebaApp {

	@Test
	public void guardaYLeeSinFilasVacias() {
		DatabaseDBAdapter db = new DatabaseDBAdapter(ctx).open();
		db.reflectCategoryWith(new ArrayList<_Category>(asList(new _Category("{\"id\":\"1\"}"), new _Category(),
				new _Category("{\"id\":\"2\"}"))));
		List<String> categorias = new ArrayList<String>();
		for (_Category c : db.getAllCategories()) categorias.add(c.getCategoria());
		assertEquals(asList("{\"id\":\"1\"}", "{\"id\":\"2\"}"), categorias);

		db.reflectProductWith(new ArrayList<_Product>(asList(new _Product("111", "[{\"id\":\"1001\"}]"), new _Product(),
				new _Product("112", "[]"))));
		List<String> productos = new ArrayList<String>();
		// Each product is joined as "id=payload" so that both fields and their order are checked
		// in a single list comparison.
		for (_Product p : db.getAllProducts()) productos.add(p.getIdFamilia() + "=" + p.getProductos());
		assertEquals(asList("111=[{\"id\":\"1001\"}]", "112=[]"), productos);
		db.close();
	}
}
