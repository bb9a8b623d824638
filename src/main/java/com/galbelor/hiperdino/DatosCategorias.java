/*
 * Models a category tree parsed from JSON: each node takes its name and id from its object and
 * builds its children recursively from an optional subcategories array. Nodes are ordered by name,
 * through both compareTo and the static comparator, so lists can be sorted alphabetically.
 */
package com.galbelor.hiperdino;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatosCategorias implements Serializable,Comparable<DatosCategorias>{

	private static final long serialVersionUID = 1L;

	public String nombre;
	public String desc;
	public String id;
	public ArrayList<DatosCategorias> subcategorias;
	int padre;	
	
	public DatosCategorias(){
		subcategorias = new ArrayList<DatosCategorias>();
	}
	
	public DatosCategorias(final JSONObject obj) throws JSONException {
		// The list is created before parsing, so a node without subcategories still has an empty,
		// non-null list.
		subcategorias = new ArrayList<DatosCategorias>();
		
		nombre = obj.getString("name");
		id = obj.getString("id");
		// isNull is true both when the key is absent and when it holds JSON null, so either case
		// makes a leaf. name and id are required, and getString throws JSONException when one is
		// missing.
		if(!obj.isNull("subcategories")){
			JSONArray jsonSubs = new JSONArray();
			jsonSubs = obj.getJSONArray("subcategories");
			
			for(int i=0; i < jsonSubs.length(); i++){
				DatosCategorias sub = new DatosCategorias(jsonSubs.getJSONObject(i));
				subcategorias.add(sub);
			}
		}
	}


	public String getDesc() {
		return desc;
	}


	public void setDesc(String desc) {
		this.desc = desc;
	}


	public int getPadre() {
		return padre;
	}


	public void setPadre(int padre) {
		this.padre = padre;
	}


	public ArrayList<DatosCategorias> getSubcategorias() {
		return subcategorias;
	}


	public void setSubcategorias(ArrayList<DatosCategorias> subcategorias) {
		this.subcategorias = subcategorias;
	}


	public String getNombre() {
		return nombre;
	}


	public void setNombre(String nombre) {
		this.nombre = nombre;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}

	public static Comparator<DatosCategorias> DatosCategoriasComparator 
    						  = new Comparator<DatosCategorias>() {

		@Override
		public int compare(DatosCategorias primera, DatosCategorias segunda) {
			
			String name1	= primera.getNombre();
			String name2	= segunda.getNombre();
			
			// Uses plain String.compareTo, so the ordering is case-sensitive: uppercase names sort
			// before lowercase ones.
			return name1.compareTo(name2);
		}
	};

	
	@Override
	public int compareTo(DatosCategorias otra) {
		
		return this.nombre.compareTo(otra.nombre);
	}	
}
