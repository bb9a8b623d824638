/*
 * Holds one shopping-cart line (product data, unit count and dinitos per unit) and also manages
 * the shared cart in DatosDino.Carrito: its instance methods ignore their own fields and read or
 * change that static list. Each change updates DatosDino.totalCompra, redraws the dinitos total in
 * DatosDino.dinitosTotal and saves the whole list in the carrito preference.
 * DatosDino.dinitosTotal and DatosDino.editorCarrito must therefore be set before any change.
 */
package com.galbelor.hiperdino;

import android.util.Log;

import com.galbelor.libraries.ObjectSerializer;

import java.io.IOException;
import java.io.Serializable;

public class DatosCarrito implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public String id;
	public String nombre;
	public String desc;
	public String precio;
	public String peso;
	public String foto;
	public String ean;
	public int numArticulos;
	public int dinitos;
	
	
	public DatosCarrito(){
		
	}
	
	public DatosCarrito(String id, String ean, String nombre, String precio, String peso,String foto, int numeroArticulos,int dinitos) {
        super();
        this.nombre = nombre;
        this.id = id;
        this.ean = ean;
        this.precio = precio;
        this.peso = peso;
        this.foto = foto;
        this.numArticulos = numeroArticulos;
        this.dinitos = dinitos;
    }
	
	public int getNumArticulos() {
		return numArticulos;
	}
	public void setNumArticulos(int numArticulos) {
		this.numArticulos = numArticulos;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public void setPrecio(String precio) {
		this.precio = precio;
	}
	public String getPrecio() {
		return precio;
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
	public int getDinitos() {
		return dinitos;
	}
	public void setDinitos(int dinitos) {
		this.dinitos = dinitos;
	}
	
	public boolean existe(String id){
		boolean esta = false;
		for(int i=0; i < DatosDino.Carrito.size(); i++){
			if(DatosDino.Carrito.get(i).getId().equals(id)){
				esta = true;
				break;
			}
		}
		return esta;
	}
	
	/**
	 * A new id becomes a line with one unit and adds its price to the running total, while an id
	 * already present only gains a unit through addArticulo, so the cart holds at most one line
	 * per id. The price text must parse as a float, or Float.valueOf throws NumberFormatException.
	 */
	public void addProducto(String nombre, String idProducto, String EAN, String descripcion, String precio, String peso, String urlImg, int dinitos){
		if(!existe(idProducto)){
			DatosCarrito dato = new DatosCarrito();
			dato.setDesc(descripcion);
			dato.setNombre(nombre);
			dato.setEan(EAN);
			dato.setPrecio(precio);
			dato.setId(idProducto);
			dato.setPeso(peso);
			dato.setNumArticulos(1);
			dato.setFoto(urlImg);
			dato.setDinitos(dinitos);
			DatosDino.Carrito.add(dato);
			DatosDino.totalCompra += Float.valueOf(precio);
			totalDinos();
			guardarCarritoCache();
		}else{
			addArticulo(idProducto);
		}
	}
	
	/**
	 * Adds one unit to the first line with this id and adds its unit price to
	 * DatosDino.totalCompra. An unknown id changes nothing, yet the dinitos total is still redrawn
	 * and the cart saved.
	 */
	public void addArticulo(String idProducto){
		for(int i=0; i < DatosDino.Carrito.size(); i++){
			if(DatosDino.Carrito.get(i).getId().equals(idProducto)){
				int num = DatosDino.Carrito.get(i).getNumArticulos();
				Log.e("TAG", "Producto " + DatosDino.Carrito.get(i).getNombre() + " numArt " + num);
				num++;
				DatosDino.Carrito.get(i).setNumArticulos(num);
				Log.e("TAG", "Producto " + DatosDino.Carrito.get(i).getNombre() + " numArt " + num);
				DatosDino.totalCompra += Float.valueOf(DatosDino.Carrito.get(i).getPrecio());
				break;
			}
		}
		totalDinos();
		guardarCarritoCache();
	}
	
	/**
	 * Takes one unit off the first line with this id and subtracts its price from the running
	 * total; an empty cart is left untouched.
	 */
	public void delArticulo(String idProducto){
		if(DatosDino.Carrito.size() > 0){
			for(int i=0; i < DatosDino.Carrito.size(); i++){
				if(DatosDino.Carrito.get(i).getId().equals(idProducto)){
					int num = DatosDino.Carrito.get(i).getNumArticulos();
					num--;
					DatosDino.Carrito.get(i).setNumArticulos(num);
					DatosDino.totalCompra -= Float.valueOf(DatosDino.Carrito.get(i).getPrecio());
					// Sin unidades se quita el producto del carrito
					if(num == 0){
						// The loop breaks right after, so removing at index i skips no element.
						DatosDino.Carrito.remove(i);
					}
					Log.e("Tamaño carro", " " + DatosDino.Carrito.size());
					break;
				}
			}
			totalDinos();
			guardarCarritoCache();
		}
	}
	
	/**
	 * Recomputes the sum from scratch as price times units per line, independent of
	 * DatosDino.totalCompra; for example, 1.50 x 2 plus 2.00 x 1 gives 5.0.
	 */
	public float totalCompra(){
		float total = 0;
		for(int i=0; i < DatosDino.Carrito.size(); i++){
			total += Float.valueOf(DatosDino.Carrito.get(i).getPrecio()) * DatosDino.Carrito.get(i).getNumArticulos();
		}
		return total;
	}
	
	public int totalArticulos(){
		int total = 0;
		for(int i=0; i < DatosDino.Carrito.size(); i++){
			total += DatosDino.Carrito.get(i).getNumArticulos();
		}
		return total;
	}
	
	/**
	 * Sums units times dinitos per line and writes the result into the shared TextView instead of
	 * returning it; for example, 2 units at 3 plus 1 unit at 5 shows 11.
	 */
	public void totalDinos(){
		int total = 0;
		for(int i=0; i < DatosDino.Carrito.size(); i++){
			total += DatosDino.Carrito.get(i).getNumArticulos() * DatosDino.Carrito.get(i).getDinitos();
		}
		DatosDino.dinitosTotal.setText(String.valueOf(total));
	}
	
	/**
	 * Returns 0 when the id is not in the cart.
	 */
	public int articulosProductoPorId(String idProducto){
		for(int i=0; i < DatosDino.Carrito.size(); i++){
			if(DatosDino.Carrito.get(i).getId().equals(idProducto)){
				return DatosDino.Carrito.get(i).getNumArticulos();
			}
		}
		return 0;
	}
	
	public void guardarCarritoCache(){
		try {
			// The whole list is serialized into one string under the key carrito and committed
			// synchronously. An IOException only prints its stack trace and leaves the saved value
			// as it was.
			DatosDino.editorCarrito.putString("carrito", ObjectSerializer.serialize(DatosDino.Carrito));
			DatosDino.editorCarrito.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
