package com.galbelor.libraries;

import com.galbelor.hiperdino.DatosCategorias;

import java.text.Collator;
import java.util.Comparator;

/**
 * Ordena las categorías por getNombre(), igual que CollatorComparatorProducts con los productos;
 * una categoría sin nombre (null o vacío) se compara como igual a cualquier otra.
 */
public class CollatorComparatorCategories implements Comparator<DatosCategorias> {

	private Collator collator;

	public CollatorComparatorCategories(Collator collator) {
		this.collator = collator;
	}

	@Override
	public int compare(DatosCategorias o1, DatosCategorias o2) {
		return CollatorComparatorProducts.compararNombres(collator, o1.getNombre(), o2.getNombre());
	}

	@Override
	public boolean equals(Object o) {
		return false;
	}
}
