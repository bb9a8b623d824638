package com.galbelor.libraries;

import com.galbelor.hiperdino.DatosProductos;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders products by getNombre(); products whose name is null or empty go before the named ones and
 * compare as equal among themselves, so a stable sort keeps their order.
 */
public class CollatorComparatorProducts implements Comparator<DatosProductos> {

    private Collator collator;

    public CollatorComparatorProducts(Collator collator) {
        this.collator = collator;
    }

    @Override
    public int compare(DatosProductos o1, DatosProductos o2) {
        int resultado = 0;

        if(o1.getNombre()!=null && o2.getNombre()!=null){
            if(o1.getNombre().length()>0 && o2.getNombre().length()>0) {
                // Without a Collator, falls back to String.compareTo, which orders by UTF-16 code
                // unit, so case and accents sort differently.
                resultado = collator != null
                        ? collator.compare(o1.getNombre(), o2.getNombre())
                        : o1.getNombre().compareTo(o2.getNombre());
            }
        }
        if(resultado == 0) // Nameless products go before the named ones
            resultado = Boolean.compare(o1.getNombre()!=null && o1.getNombre().length()>0, o2.getNombre()!=null && o2.getNombre().length()>0);
        return resultado;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }
}
