/*
 * Serializable product record holding identity, name, price strings, photo, brand and integer
 * flags, filled either field by field or through the full constructor. obtenerProductoEan looks a
 * product up by EAN across every list in the shared DatosDino.map and records the hit in
 * DatosDino.productoSeleccionado. Two name orderings are offered: the natural compareTo, and a
 * static comparator that tolerates missing names.
 */
package com.galbelor.hiperdino;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

public class DatosProductos implements Serializable, Comparable<DatosProductos>
{
	private static final long serialVersionUID = 1L;
	public String id;
	public String ean; 
	public String nombre;
	public String precio;
	public String peso;
	public String foto;
	public String desc;
	public int dinitos; 
	public String marca;
	/**
	 * Stays "0" unless the full constructor or setPrecioOferta assigns it; prices are kept as
	 * text, not numbers.
	 */
	public String precioOferta="0";

	
	public int canario;
	public int premium;

	
	public DatosProductos()
	{
		
	}
	
	/**
	 * Sets every field except desc, which stays null until setDesc is called.
	 */
	public DatosProductos(String id, String ean, String nombre, String precio, String peso, String foto, String mark, int canary, int premium, int dinitos, String precioOferta)
    {
        this.id=id;
        this.ean=ean;
        this.nombre=nombre;
        this.precio=precio;
        this.peso=peso;
        this.foto=foto;
		this.marca=mark;
		this.canario=canary;
		this.premium=premium;
		this.dinitos=dinitos;
		this.precioOferta = precioOferta;

    }
	
	public String getPrecioOferta() {
		return precioOferta;
	}

	public void setPrecioOferta(String precioOferta) {
		this.precioOferta = precioOferta;
	}

	public String getMarca() {
		return marca;
	}

	public void setMarca(String marca) {
		this.marca = marca;
	}

	public int getCanario() {
		return canario;
	}

	public void setCanario(int canario) {
		this.canario = canario;
	}

	public int getPremium() {
		return premium;
	}

	public void setPremium(int premium) {
		this.premium = premium;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public int getDinitos() {
		return dinitos;
	}

	public void setDinitos(int dinitos) {
		this.dinitos = dinitos;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public  String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getPrecio() {
		return precio;
	}

	public void setPrecio(String precio) {
		this.precio = precio;
	}

	public String getPeso() {
		return peso;
	}

	public void setPeso(String peso) {
		this.peso = peso;
	}

	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}
	
	/**
	 * Returns the matching product's EAN, which equals codigo_ean, or "" when no list holds it;
	 * DatosDino.productoSeleccionado is replaced only on a match.
	 */
	public String obtenerProductoEan(String codigo_ean) {
		String producto = "";
		boolean encontrado = false;
		ArrayList<DatosProductos> data = new ArrayList<DatosProductos>();
		
		for (Map.Entry<String, ArrayList<DatosProductos>> entry : DatosDino.map.entrySet() ) 
		{
			
			// Once a match is found, this check ends the outer loop at the next entry, so the
			// first match in the map's iteration order wins.
			if (encontrado == true)
				break;
			else
				data = entry.getValue();
			
			for (int i=0; i< data.size(); i++)
			{
				if (data.get(i).getEan().equals(codigo_ean)) 
				{
					producto = data.get(i).getEan();
					encontrado = true;
					DatosDino.productoSeleccionado = data.get(i);
					break;
				}
			}  
		}

		return producto;
	}
	
	
	/**
	 * Orders products by name. Products whose name is null, empty or the literal "null" go before
	 * the named ones and compare as equal among themselves.
	 */
	public static Comparator<DatosProductos> DatosProductosComparator = new Comparator<DatosProductos>() {

		public int compare(DatosProductos lhs, DatosProductos rhs) {
		   String name1 = lhs.getNombre();
		   String name2 = rhs.getNombre();

		   
		   // Example: "apple" against null takes the else branch, giving Boolean.compare(true,
		   // false) = 1, so the named product sorts after the unnamed one.
		   if(name1!=null && name1.length()>0 && name2 !=null && name2.length()> 0 && !name1.equals("null") && !name1.equals(null) && !name1.equals("") && !name2.equals("null") && !name2.equals(null) && !name2.equals("") && !name1.isEmpty() && !name2.isEmpty())
			   return name1.compareTo(name2);
		   else
			   return Boolean.compare(name1!=null && name1.length()>0 && !name1.equals("null"),
					   name2!=null && name2.length()>0 && !name2.equals("null"));
	   }
	};

	/**
	 * Natural order is plain String order on nombre, without the comparator's handling of missing
	 * names.
	 */
	@Override
	public int compareTo(DatosProductos compareProduct) {
		return this.nombre.compareTo(compareProduct.nombre);
	}	    

}
