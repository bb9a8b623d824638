package com.galbelor.libraries;

import com.galbelor.hiperdino.DatosCategorias;

import java.text.Collator;
import java.util.Comparator;

/**
 * Ordena las categorías por getNombre(), igual que CollatorComparatorProducts con los productos;
 * las categorías sin nombre (null o vacío) van delante de las que lo tienen.
 */
public class CollatorComparatorCategories implements Comparator<DatosCategorias> {

	private Collator collator;

	public CollatorComparatorCategories(Collator collator) {
		this.collator = collator;
	}

	@Override
	public int compare(DatosCategorias o1, DatosCategorias o2) {
		int resultado = 0;

		if(o1.getNombre()!=null && o2.getNombre()!=null){
			if(o1.getNombre().length()>0 && o2.getNombre().length()>0) {
				// Sin Collator se usa String.compareTo
				resultado = collator != null
						? collator.compare(o1.getNombre(), o2.getNombre())
						: o1.getNombre().compareTo(o2.getNombre());
			}
		}
		if(resultado == 0) // Sin nombre va delante de las que lo tienen
			resultado = Boolean.compare(o1.getNombre()!=null && o1.getNombre().length()>0, o2.getNombre()!=null && o2.getNombre().length()>0);
		return resultado;
	}

	@Override
	public boolean equals(Object o) {
		return o == this;
	}
}
