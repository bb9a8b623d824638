package com.galbelor.database;

/**
 * Fila de la tabla de categorías: cada categoría raíz guardada como su JSON (Gson), con las
 * subcategorías anidadas.
 */
public class _Category {

	public String categoria;

	public _Category() {
		empty();
	}

	public _Category(String categoria) {
		this.categoria = categoria;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	// Categoría vacía: reflectCategoryWith no guarda las que tienen este valor
	public void empty() {
		categoria = "";
	}
}
