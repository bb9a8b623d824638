package com.galbelor.database;

/**
 * Fila de la tabla de productos: el id de la familia (categoría hoja) y la lista de sus productos
 * como JSON (Gson).
 */
public class _Product {

	public String idFamilia;
	public String productos;

	public _Product() {
		empty();
	}

	public _Product(String idFamilia, String productos) {
		this.idFamilia = idFamilia;
		this.productos = productos;
	}

	public String getIdFamilia() {
		return idFamilia;
	}

	public void setIdFamilia(String idFamilia) {
		this.idFamilia = idFamilia;
	}

	public String getProductos() {
		return productos;
	}

	public void setProductos(String productos) {
		this.productos = productos;
	}

	// Producto vacío: reflectProductWith no guarda los que tienen este valor
	public void empty() {
		idFamilia = "";
		productos = "";
	}
}
