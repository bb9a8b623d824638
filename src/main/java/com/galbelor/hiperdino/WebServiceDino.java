/*
 * Builds and serves a product catalogue whose tree of sectors, sections and families lives in
 * DatosDino.Categorias. Product lists sit in DatosDino.map, keyed by the leaf category or family
 * id. Data comes from a bundled CSV asset, a remote service read through Post, SharedPreferences
 * JSON, XML or a database through Utility, and can be written back as serialized files, JSON or
 * database rows. Each capitalised public entry point starts one AsyncTask, which shows a spinner
 * and ends by calling InterfazDino.Request with an operation constant and a status code. All tasks
 * share ctx, which every task constructor overwrites. The catalogue must be loaded before it is
 * sorted, saved or cached.
 */
package com.galbelor.hiperdino;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.libraries.CollatorComparatorCategories;
import com.galbelor.libraries.CollatorComparatorProducts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceDino {
	/**
	 * Shared by the outer methods and every inner task. Each task constructor reassigns it, so the
	 * context of the most recently built task is the one all later work uses.
	 */
	private Context ctx;
	/**
	 * One request body reused for every Post call. cargarProductos overwrites its "id" key on each
	 * call, and cargarCategorias sends the same object, so any "id" left by an earlier product
	 * load goes with the categories request.
	 */
	private JSONObject parametros = new JSONObject();
	/**
	 * Holds the last category array read by cargarCategorias; nothing else reads it.
	 */
	private JSONArray json_data;

	/**
	 * Written only by descargarOfertas and descargarImprimibles, and used there only to log a
	 * non-200 reply.
	 */
	private int statusCode;

	// Variables de Guardar/Recuperar datos de cache
	private SharedPreferences guardarDatos;
	/**
	 * Set by guardarEnCache each time it runs; holds the editor for the last save.
	 */
	private SharedPreferences.Editor editorGuardarDatos;
	/**
	 * Set by recuperarDeCache; only valid after that task has run.
	 */
	private SharedPreferences recuperar;

	/**
	 * Output slot of buscarObjeto. It holds the position of the last match and is left unchanged
	 * on a miss, so it is meaningful only right after a true return.
	 */
	private int index = 0;
	/**
	 * Copies of index taken before the next buscarObjeto call overwrites it. Together they give
	 * the path to the sector, then the section, that the current CSV row belongs to.
	 */
	private int indexSector = 0;
	private int indexSeccion = 0;

	/**
	 * The context is needed before any task runs, for progress dialogs, string resources, assets
	 * and SharedPreferences.
	 */
	public WebServiceDino(Context context){
		this.ctx = context;
	}

	/**
	 * Only the first id is passed on; any extra ids are ignored, and calling with none throws
	 * ArrayIndexOutOfBoundsException before the task starts.
	 */
	public void DescargarProductosListado(InterfazDino interfaz, final String... id_categoria){
		bajarProducto pro = new bajarProducto(interfaz, ctx);
		pro.execute(id_categoria[0]);
	}

	/**
	 * Expects exactly barcode, latitude and longitude in that order, since comprobarCodigo splices
	 * them into the URL path as given.
	 */
	public void GetComprobarCodigo(InterfazDino interfaz,final String... codigo_barras){
		comprobarCodigo codigo = new comprobarCodigo(interfaz, this.ctx);
		codigo.execute(codigo_barras[0], codigo_barras[1], codigo_barras[2]);
	}

	/**
	 * Expects six values: push token, language, platform, offers flag, products flag and device
	 * id. The third to fifth must be integer text, or guardarToken reports 400.
	 */
	public void PostGuardarToken(InterfazDino interfaz, final String... parameter){
		guardarToken t = new guardarToken(interfaz, ctx);
		t.execute(parameter[0], parameter[1], parameter[2], parameter[3], parameter[4], parameter[5]); 
	}

	/**
	 * The varargs are ignored; cargarCatalogo takes no input.
	 */
	public void CargarCatalogoLista(InterfazDino interfaz, Void... params){
		cargarCatalogo catalogo = new cargarCatalogo(interfaz, ctx);
		catalogo.execute();
	}

	/**
	 * The first value becomes the province segment of the offers URL.
	 */
	public void GetOfertasWeb(InterfazDino interfaz,final String...id){
		descargarOfertas ofertas = new descargarOfertas(interfaz, ctx);
		ofertas.execute(id[0]); 
	}

	/**
	 * Takes no input; the printables list comes from one fixed endpoint.
	 */
	public void GetImprimibles(InterfazDino interfaz){
		descargarImprimibles imprimibles = new descargarImprimibles(interfaz, ctx);
		imprimibles.execute(); 
	}

	/**
	 * Snapshots the current DatosDino.map and DatosDino.Categorias into SharedPreferences.
	 */
	public void GuardarDatosEnCache(InterfazDino interfaz){
		guardarEnCache cache = new guardarEnCache(interfaz, ctx);
		cache.execute();
	}
	
	/**
	 * Restores the catalogue from the SharedPreferences snapshot, but only when
	 * DatosDino.flag_recuperarDeCache is set.
	 */
	public void RecuperarDatosDeCache(InterfazDino interfaz){
		recuperarDeCache r = new recuperarDeCache(interfaz, ctx);
		r.execute();
	}

	/**
	 * Loads the catalogue from the "categorias" and "productos" XML data through Utility.
	 */
	public void LeerDatosXml(InterfazDino interfaz){
		leerDatosXml copiar = new leerDatosXml(interfaz, ctx);
		copiar.execute();
	}

	/**
	 * Loads the catalogue from the bundled database copied into app storage.
	 */
	public void RecuperarDatosBDD(InterfazDino interfaz){
		recuperarDatosBDD r = new recuperarDatosBDD(interfaz, ctx);
		r.execute();
	}

	/**
	 * Replaces DatosDino.Categorias with a new list and fills it from the getCategories reply, one
	 * DatosCategorias per array element. The list is replaced before the request, so a failed
	 * request leaves it empty rather than keeping the old tree. It also replaces DatosDino.post,
	 * which other callers read.
	 */
	private void cargarCategorias() throws JSONException,
	InterruptedException, ExecutionException {

		// Creamos el ArrayList de las Categorías
		DatosDino.Categorias = new ArrayList<DatosCategorias>();
		DatosCategorias datos;

		// Creamos el Post
		datos = new DatosCategorias();	
		DatosDino.post = new Post();

		// Sends the shared parametros object with the "get" mode of Post; the result is read back
		// from the same Post instance on the next line.
		DatosDino.post.getServerData(parametros, DatosDino.baseURLEcommerce+"getCategories", DatosDino.userServer, DatosDino.passServer, "get");

		json_data = DatosDino.post.getJSONObject();
		// When Post yields no array, the method returns with the freshly created empty list in
		// place.
		if(json_data == null){
			return;
		}
		else{
			for(int x=0;x<json_data.length();x++){
				datos = new DatosCategorias(json_data.getJSONObject(x));
				DatosDino.Categorias.add(datos);
			}
		}
	}
	
	/**
	 * Builds the whole tree and product map from the asset listado_productos.csv. It needs
	 * DatosDino.Categorias to be an existing list, because rows are appended to it without
	 * creating it. An IOException is only printed, which can leave a partly filled catalogue that
	 * is never sorted.
	 */
	private void cargarCategoriasYProductosCSV(Context context){
		InputStream is;
		try {
			is = context.getAssets().open("listado_productos.csv");

			InputStreamReader isr = new InputStreamReader(is);

		    // Fields are split on ';', and the final argument skips the first line of the file.
		    CSVReader reader = new CSVReader(isr,';','\r','\n',1);
		    
		    String [] nextLine;
		    // Column layout read by rellenarCategoriasYProductos: 1–2 sector id and name, 3–4
		    // section id and name, 5–6 family id and name, 7 EAN, 8 product name, 9 brand. Column
		    // 0 is not read.
		    while ((nextLine = reader.readNext()) != null) {
		        // nextLine[] is an array of values from the line
		    	if(nextLine.length==10){
					DatosGlobales.log.SystemLog("Linea: "+Arrays.toString(nextLine),DatosGlobales.activar_log);
					rellenarCategoriasYProductos(nextLine);
		    	}
		    }
		    
		    reader.close();
		    
			// Sorting runs once after all rows, because insertion always appends and rows can
			// arrive in any order.
			ordenar();
						
			for(int x=0;x<DatosDino.Categorias.size();x++){
				DatosGlobales.log.SystemLog("Categor\u00eda " + x+": "+DatosDino.Categorias.get(x).getNombre(), DatosGlobales.activar_log);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}				
	}

	// En este método rellenaremos las Categorías y los Productos
	protected void rellenarCategoriasYProductos(String [] arrayLine) {
				
		// The product built here is replaced below in both branches; only the one from
		// cargarProductoCSV is stored. Example: after rows (S1,C1,F1) and (S1,C1,F2), S1 holds C1,
		// C1 holds F1 then F2, and map has keys F1 and F2 with one product each. A third row
		// (S1,C1,F1) adds nothing to the tree and a second product to map["F1"].
		DatosProductos prod;

		prod = new DatosProductos();
		// Comprobamos si el HashMap está vacío
		if(DatosDino.map == null){
			// Created lazily so the first row, or a run after a reset, has a map to put into.
			DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
		}

		// Comprobamos si el IdSector ya está en el Array
		if(buscarObjeto(DatosDino.Categorias, arrayLine[1].trim())){
			// Si ya existe una ocurrencia nos guardamos el index en indexSector
			indexSector = index;

			// Comprobamos si la sección ya existe en el sector
			if(buscarObjeto(DatosDino.Categorias.get(indexSector).getSubcategorias(), arrayLine[3].trim())){
				// Saved before the family search, which reuses index and would otherwise lose the
				// section position.
				indexSeccion = index;
				
				// Comprobamos si existe una familia.
				if(!buscarObjeto(DatosDino.Categorias.get(indexSector).getSubcategorias().get(indexSeccion).getSubcategorias(), arrayLine[5].trim())){
					
					DatosCategorias familia = new DatosCategorias();
					familia.id = arrayLine[5].trim();
					familia.nombre = arrayLine[6].trim();
					// Families are leaves of the tree; their products live in DatosDino.map, not
					// in subcategorias.
					familia.subcategorias = null;
					
					// Guardamos la Familia en la sección correspondiente
					DatosDino.Categorias.get(indexSector).getSubcategorias().get(indexSeccion).getSubcategorias().add(familia);
					
					DatosGlobales.log.SystemLog("Familia: id:" + familia.id + " / nombre:" + familia.nombre,DatosGlobales.activar_log);			

				}
			}
			else{
				// En este caso tenemos que crear toda la nueva rama.
				DatosCategorias seccion = new DatosCategorias();
				
				// Reached when the sector exists but the section does not. A new section is
				// created with this row's family as its only child and appended to the sector
				// found earlier.
				seccion.id = arrayLine[3].trim();
				seccion.nombre = arrayLine[4].trim();

				DatosCategorias familiaSeccion = new DatosCategorias();
				familiaSeccion.id = arrayLine[5].trim();
				familiaSeccion.nombre = arrayLine[6].trim();
				familiaSeccion.subcategorias = null;
				
				// En la posición 0 del ArrayList de Subcategorías vamos a guardar nuestra familia.
				seccion.subcategorias.add(familiaSeccion);
				// Finalmente guardamos nuestra sección en la última posición del sector.
				DatosDino.Categorias.get(indexSector).getSubcategorias().add(seccion);
				
				DatosGlobales.log.SystemLog("Secci\u00f3n: id:" + seccion.id + " / nombre:"+ seccion.nombre,DatosGlobales.activar_log);
			}
		}
		else{
			// En este caso tenemos que crear toda la nueva rama.
			DatosCategorias sector = new DatosCategorias();
			
			// Reached when the sector id is new, so sector, section and family are all created
			// from this single row.
			sector.id = arrayLine[1].trim();
			sector.nombre = arrayLine[2].trim();
			
			DatosCategorias familiaSector = new DatosCategorias();
			familiaSector.id = arrayLine[5].trim();
			familiaSector.nombre = arrayLine[6].trim();
			familiaSector.subcategorias = null;
			
			DatosCategorias seccionSector = new DatosCategorias();
			seccionSector.id = arrayLine[3].trim();
			seccionSector.nombre = arrayLine[4].trim();

			// En la posición 0 del ArrayList de Subcategorías vamos a guardar nuestra familia.
			seccionSector.subcategorias.add(familiaSector);
			// Guardamos la sección en el sector.
			sector.subcategorias.add(seccionSector);
			
			// Finalmente guardamos nuestro sector en la última posición.
			DatosDino.Categorias.add(sector);
			
			DatosGlobales.log.SystemLog("Sector: id:" + sector.id + " /nombre:" + sector.nombre, DatosGlobales.activar_log);
			
			for(int i=0;i<DatosDino.Categorias.size();i++){
				DatosGlobales.log.SystemLog("MOSTRAMOS CATEGOR\u00cdAS: id:" + DatosDino.Categorias.get(i).getNombre(),DatosGlobales.activar_log);			
			}
			
		}

		// Comprobamos si ya existe la familia en el HashMap
		if(DatosDino.map.containsKey(arrayLine[5].trim())){
			// Si ya existe la Familia en el HashMap entonces guardaremos el producto en el arrayList de esa familia
			prod = cargarProductoCSV(arrayLine[5].trim(),arrayLine[7].trim(), arrayLine[8].trim(), arrayLine[9].trim());
			
			DatosDino.map.get(arrayLine[5].trim()).add(prod);
			
			DatosGlobales.log.SystemLog("EXISTE FAMILIA - IdFamilia: " + arrayLine[5] + " / Producto: " + prod.nombre, DatosGlobales.activar_log);
		}
		else{
			prod = cargarProductoCSV(arrayLine[5].trim(),arrayLine[7].trim(), arrayLine[8].trim(), arrayLine[9].trim());
			// Si no existe, entonces guardaremos en el HashMap una nueva clave con la familia y su producto
			ArrayList<DatosProductos> arrayProductos = new ArrayList<DatosProductos>();
			// Guardamos el producto en la primera posición del nuevo ArrayList
			arrayProductos.add(prod);

			// Guardamos a continuación una clave con su ArrayList correspondiente.
			DatosDino.map.put(arrayLine[5].trim(), arrayProductos);

			DatosGlobales.log.SystemLog("ArrayProductos: "+arrayProductos.size(),DatosGlobales.activar_log);
			DatosGlobales.log.SystemLog("CREAMOS FAMILIA - IdFamilia: " + arrayLine[5] + " / Producto: " + prod.nombre, DatosGlobales.activar_log);
		}
		
		// Contamos el total de productos de todas las familias
        int totalProdu = 0;
        // Recounts every list on every row; the total is only logged and does not affect the data.
        for (Map.Entry<String, ArrayList<DatosProductos>> entry : DatosDino.map.entrySet()) {
		    ArrayList<DatosProductos> prod2 = entry.getValue();
		    for(int i=0;i<prod2.size();i++){
		    	totalProdu++;
		    }
		}
           
		DatosGlobales.log.SystemLog("TOTAL FAMILIAS: " + DatosDino.map.size(), DatosGlobales.activar_log);
		DatosGlobales.log.SystemLog("TOTAL PRODUCTOS: " + totalProdu, DatosGlobales.activar_log);

	}

	/**
	 * Sorts one list in place with a Collator at PRIMARY strength, which compares base letters
	 * only, so case and accents do not split entries. opcion 1 sorts categories and 2 sorts
	 * products; any other value, a null list or an empty list changes nothing.
	 */
	protected static void ordenarElementos(ArrayList<DatosCategorias> arrayCategorias, ArrayList<DatosProductos> arrayProductos, int opcion) {
		Collator c = Collator.getInstance();
		c.setStrength(Collator.PRIMARY);
		switch(opcion){
		case 1: //Se ejecuta si sólo tenemos que ordenar las CATEGORIAS
			DatosGlobales.log.SystemLog("\u00a1ORDENAMOS CATEGOR\u00cdAS!",DatosGlobales.activar_log);
			if(arrayCategorias!=null && arrayCategorias.size()>0){
				Collections.sort(arrayCategorias, new CollatorComparatorCategories(c));
			}
			break;
		case 2: //Se ejecuta si sólo tenemos que ordenar los PRODUCTOS
			DatosGlobales.log.SystemLog("\u00a1ORDENAMOS PRODUCTOS!",DatosGlobales.activar_log);
			if(arrayProductos!=null && arrayProductos.size()>0){
				Collections.sort(arrayProductos, new CollatorComparatorProducts(c));
			}
			break;
		}
	}

	/**
	 * Sorts sectors, then the sections of each sector, then the families of each section with
	 * DatosCategoriasComparator. It then sorts each family's product list in DatosDino.map with
	 * DatosProductosComparator. Lists are sorted in place, so references held elsewhere see the
	 * new order.
	 */
	protected void ordenar(){
		// Ordenamos el listado de Sector, Seccion, Familia y Productos.
		Collator c = Collator.getInstance();
		c.setStrength(Collator.PRIMARY);

		Collections.sort(DatosDino.Categorias, DatosCategorias.DatosCategoriasComparator);

		for(int i=0;i<DatosDino.Categorias.size();i++){
			// Fase del ordenamiento de los SECTORES
			DatosGlobales.log.SystemLog("\u00a1ORDENAMOS SECTORES!",DatosGlobales.activar_log);

			// Ordenamos las Secciones
			if(DatosDino.Categorias.get(i).getSubcategorias().size()>0){
				DatosGlobales.log.SystemLog("\u00a1ORDENAMOS SECCIONES!",DatosGlobales.activar_log);

				Collections.sort(DatosDino.Categorias.get(i).getSubcategorias(), DatosCategorias.DatosCategoriasComparator);				

				for(int h=0;h<DatosDino.Categorias.get(i).getSubcategorias().size();h++){

					// Ordenamos las familias en el caso de que hayan
					if(DatosDino.Categorias.get(i).getSubcategorias().get(h).getSubcategorias().size()>0){
						DatosGlobales.log.SystemLog("\u00a1ORDENAMOS FAMILIAS!",DatosGlobales.activar_log);

						Collections.sort(DatosDino.Categorias.get(i).getSubcategorias().get(h).getSubcategorias(), DatosCategorias.DatosCategoriasComparator);

						for(int k=0;k<DatosDino.Categorias.get(i).getSubcategorias().get(h).getSubcategorias().size();k++){
							// En este momento vamos a ordenar todos los productos dentro
							// de cada Familia
							DatosGlobales.log.SystemLog("\u00a1ORDENAMOS PRODUCTOS!",DatosGlobales.activar_log);
							// Comprobamos que la familia tenga PRODUCTOS
							if(DatosDino.Categorias.get(i).getSubcategorias().get(h).getSubcategorias().get(k).getId()!=null 
									&& DatosDino.Categorias.get(i).getSubcategorias().get(h).getSubcategorias().get(k).getId().length()>0 
									&& DatosDino.map.get(DatosDino.Categorias.get(i).getSubcategorias().get(h).getSubcategorias().get(k).getId()).size()>1){

								Collections.sort(DatosDino.map.get(DatosDino.Categorias.get(i).getSubcategorias().get(h).getSubcategorias().get(k).getId()), DatosProductos.DatosProductosComparator);
							}
						}
					}
				}
			}
		}
	}

	// Buscamos dentro de un array de Categorias si existe una ocurrencia con ese objeto
	// Devolveremos el index, para en el caso true, trabajar con dicho objeto existente
	protected boolean buscarObjeto(ArrayList<DatosCategorias> arrayElementos, String elemento){
		// Linear scan comparing ids with equals, so every element must have a non-null id. The
		// first match wins: duplicates later in the list are never found, and index points at the
		// earliest one.
		boolean existeElemento = false;
		for(int i=0;i<arrayElementos.size();i++){
			// Si el Objeto existe en el array
			if(arrayElementos.get(i).getId().equals(elemento)){
				DatosGlobales.log.SystemLog("EXISTE EN EL ARRAY!!!! - Id:" + arrayElementos.get(i).getId() + " / Elemento:" + elemento, DatosGlobales.activar_log);
				existeElemento = true;
				index = i;
				break;
			}
		}
		return existeElemento;
	}

	/**
	 * Posts the category id to getproductscategory. It returns an empty list when there is no body
	 * or the body is the literal text "null". Every parsed product is also appended to the global
	 * DatosDino.Productos, so repeated calls for one category add duplicates there.
	 */
	protected ArrayList<DatosProductos> cargarProductos(String id_categoria) throws JSONException{
		// Any JSONException from parsing or from a missing key propagates to the caller, so one
		// bad item aborts the load for the whole category.
		ArrayList<DatosProductos> datos = new ArrayList<DatosProductos>();
		DatosProductos datosPro;
		JSONArray datos_productos;

		// Creamos una tabla de Productos, donde guardaremos nuestros productos
		datosPro = new DatosProductos();

		// Creamos el Post
		DatosDino.post = new Post();

		// Overwrites the "id" from any earlier call on the shared parametros object before
		// posting.
		parametros.put("id", id_categoria);
		DatosDino.post.getServerData(parametros, DatosDino.baseURLEcommerce+"getproductscategory", DatosDino.userServer, DatosDino.passServer, "post");

		String getProductos = DatosDino.post.GetProductos();
		DatosGlobales.log.SystemLog("GetProductos: *"+getProductos+"*",DatosGlobales.activar_log);
		// Treats both no body and the text "null" as an empty result, without creating a
		// JSONArray.
		if(getProductos == null || getProductos.trim().equals("null")){
			return datos;
		}
		else{
			// Parses the reply again from Post rather than the string already read into
			// getProductos.
			datos_productos = new JSONArray(DatosDino.post.GetProductos());

			DatosGlobales.log.MensajeLogs("Cargar Productos", "Datos_productos: "+datos_productos, "i", DatosGlobales.activar_log);
			if(datos_productos.length() > 0){
				for(int y=0;y<datos_productos.length();y++){

					datosPro = new DatosProductos();

					if(datos_productos.getJSONObject(y)!=null){
						// getString throws JSONException when the key is absent, so each of these
						// fields must be present in every item.
						if(datos_productos.getJSONObject(y).getString("id") !=null){
							datosPro.setId(datos_productos.getJSONObject(y).getString("id"));
						}

						if(datos_productos.getJSONObject(y).getString("ean")!=null){
							datosPro.setEan(datos_productos.getJSONObject(y).getString("ean"));				
						}

						if(datos_productos.getJSONObject(y).getString("name")!=null){
							datosPro.setNombre(datos_productos.getJSONObject(y).getString("name"));
						}

						if(datos_productos.getJSONObject(y).getString("price")!=null){
							datosPro.setPrecio(datos_productos.getJSONObject(y).getString("price"));	
						}

						if(datos_productos.getJSONObject(y).getString("weight")!=null){
							datosPro.setPeso(datos_productos.getJSONObject(y).getString("weight"));
						}

						if(datos_productos.getJSONObject(y).getString("img")!=null){

							datosPro.setFoto(datos_productos.getJSONObject(y).getString("img"));	
						}

						datosPro.setDesc(datos_productos.getJSONObject(y).getString("description"));
						datosPro.setMarca(datos_productos.getJSONObject(y).getString("marca"));
						// canarios and premium must be integer text; otherwise
						// NumberFormatException leaves this method, which bajarProducto catches
						// but rellenarProductos does not.
						datosPro.setCanario(Integer.parseInt(datos_productos.getJSONObject(y).getString("canarios")));
						datosPro.setPremium(Integer.parseInt(datos_productos.getJSONObject(y).getString("premium")));

						// A JSON null read through getString comes back as the text "null"; that
						// value leaves dinitos unset instead of failing parseInt.
						if(!datos_productos.getJSONObject(y).getString("dinitos").equals("null")){
							datosPro.setDinitos(Integer.parseInt(datos_productos.getJSONObject(y).getString("dinitos")));
						}

						// The product goes into both the global list and the returned list, so
						// both hold the same object.
						DatosDino.Productos.add(datosPro);
						datos.add(datosPro);
					}
				}
				return datos;
			}
			else
				return datos;
		}
	}

	/**
	 * Expects four values: family id, EAN, name and brand. A blank name becomes "Sin Nombre" for
	 * both name and description, and a blank brand becomes "Sin Marca". Price, weight and the
	 * three counters start at zero and the photo at the text "null". DatosDino.Productos must
	 * already exist, since each product is appended to it.
	 */
	protected DatosProductos cargarProductoCSV(String ...params) {
		DatosProductos datosPro = new DatosProductos();

		if(params[0]!=null && params[0].length()>0){
			datosPro.setId(params[0]);
		}

		if(params[1]!=null && params[1].length()>0){
			datosPro.setEan(params[1]);				
		}

		if(params[2]!=null && params[2].length()>0){
			datosPro.setNombre(params[2]);
			datosPro.setDesc(params[2]);
		}
		else{
			datosPro.setNombre("Sin Nombre");
			datosPro.setDesc("Sin Nombre");
		}
		
		if(params[3]!=null && params[3].length()>0){
			datosPro.setMarca(params[3]);			
		}
		else{
			datosPro.setMarca("Sin Marca");
		}
		
		datosPro.setPrecio("0");	
		datosPro.setPeso("0");
		datosPro.setFoto("null");
		datosPro.setCanario(0);
		datosPro.setPremium(0);
		datosPro.setDinitos(0);

		DatosDino.Productos.add(datosPro);
		
		return datosPro;
	}

	/**
	 * Walks the tree depth first. A node with no subcategories is a leaf whose id is posted to
	 * cargarProductos, and the returned list replaces any map entry under that id. It makes one
	 * network request per leaf on the calling thread. Every node must return a non-null
	 * subcategory list for the size check.
	 */
	public void rellenarProductos (ArrayList<DatosCategorias> dato) throws JSONException, InterruptedException, 
	ExecutionException, IOException{
		String id = null;
		ArrayList<DatosCategorias> array;
		ArrayList<DatosProductos> producto;

		// Comprobamos si el HashMap está vacío
		if(DatosDino.map == null){
			DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
		}

		Log.i("Rellenar Productos", "Entra en Rellenar Productos");
		for(int i =0;i<dato.size();i++){
			// The id is read for every node but used only when the node turns out to be a leaf.
			id = dato.get(i).getId();

			if(dato.get(i).getSubcategorias().size()>0){
				// Si el tamaño es mayor volvemos a llamar al método
				array = dato.get(i).getSubcategorias();
				// Llamamos al método otra vez
				rellenarProductos(array);
			}
			else{
				// Si el tamaño es = 0, entonces cargamos los productos de esa familia
				producto = cargarProductos(id);
				Log.i("Rellenar Productos", "Id: "+id+" Producto: "+producto);
				// An empty reply still stores an empty list, so every leaf ends up with a map key.
				DatosDino.map.put(id, producto);
			}
		}
	}

	/**
	 * Writes DatosDino.Categorias to categorias.txt under DatosDino.path with Java serialization,
	 * replacing any earlier content. Errors are logged rather than thrown, and keep=false makes
	 * the finally block delete the partial file so a half-written stream is not left behind. Every
	 * object in the tree must be serializable.
	 */
	public void guardarCategoriasEnTxt(){
	    
	    Log.i("CATEGORIAS","GUARDAMOS CATEGORIAS EN TXT");
	    
	    File suspend_f = new File(DatosDino.path, "categorias.txt");

	    if(suspend_f.isFile()){
	        try {
	        	suspend_f.createNewFile();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }

	    FileOutputStream fos = null;
	    ObjectOutputStream oos = null;
	    boolean keep =true;

	    try{
	        // FileOutputStream creates the file or truncates an existing one, so the previous
	        // snapshot is gone once this line runs.
	        fos = new FileOutputStream(suspend_f);
	        oos = new ObjectOutputStream(fos);

	        oos.writeObject(DatosDino.Categorias);
	        Log.i("CATEGORIAS","CATEGORIAS GUARDADAS EN TXT");

	    }catch (Exception e) {
	        Log.e("CATEGORIAS", "failed to suspend", e);
	        keep = false;
	    }finally{
	        try {
	            if (oos != null)   oos.close();
	            if (fos != null)   fos.close();
	            if (keep == false) suspend_f.delete();
	        } catch (Exception e) {   /* do nothing */      }
	    }
	}

	/**
	 * Same scheme as guardarCategoriasEnTxt, but writes DatosDino.map to productos.txt. Only
	 * createNewFile can throw to the caller; write errors are logged and the file is deleted.
	 */
	public void guardarProductosEnTxt() throws IOException{

	    Log.i("PRODUCTOS","GUARDAMOS PRODUCTOS EN TXT");

	    File suspend_f = new File(DatosDino.path, "productos.txt");

	    if(suspend_f.isFile()){
	        suspend_f.createNewFile();
	    }

	    FileOutputStream fos = null;
	    ObjectOutputStream oos = null;
	    boolean keep = true;

	    try{
	        fos = new FileOutputStream(suspend_f);
	        oos = new ObjectOutputStream(fos);

	        oos.writeObject(DatosDino.map);
	        Log.i("PRODUCTOS","PRODUCTOS GUARDADOS EN TXT");

	    }catch (Exception e) {
	        Log.e("PRODUCTOS", "failed to suspend", e);
	        keep = false;
	    }finally {
	        try {
	            if (oos != null)   oos.close();
	            if (fos != null)   fos.close();
	            if (keep == false) suspend_f.delete();
	        }
	        catch (Exception e) { /* do nothing */  }
	    }
	}

	/**
	 * Full catalogue build on a background thread, with no InterfazDino callback. Its branch is
	 * fixed at 2, which reads the CSV asset, saves categories and products to files and then
	 * stores them through DatosDino.util. Branch 1 follows the same order from the remote service,
	 * where categories must exist before rellenarProductos walks them.
	 */
	public class ObtenerCategoriasYProductos extends AsyncTask<String, Void, String>{

		protected ObtenerCategoriasYProductos(Context context) {
			// Takes no InterfazDino, so completion is only logged.
			ctx = context;
		}

		protected void onPreExecute(String result){
			Log.i("ENTRAMOS","INICIO BAJAR CATEGORIAS Y PRODUTOS");
		}

		@Override
		protected String doInBackground(String... arg0){
			int opcion=2;	//Opción 1 = Ejecutamos el servicio WEB
							//Opción 2 = Ejecutamos El CSV

			switch(opcion){
				case 1:
					try{
						cargarCategorias();
						guardarCategoriasEnTxt();
						rellenarProductos(DatosDino.Categorias);
						guardarProductosEnTxt();	
					}
					catch(JSONException | NumberFormatException e){
						e.printStackTrace();
					}
					catch(InterruptedException e){
						e.printStackTrace();
					}
					catch(ExecutionException e){
						e.printStackTrace();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
					break;
	
				case 2:
					try{
						cargarCategoriasYProductosCSV(ctx); //Preparado Para CSV	
						guardarCategoriasEnTxt();
						guardarProductosEnTxt();
						// DatosDino.util must already be set, since it is not created here, unlike
						// in recuperarDatosBDD.
						DatosDino.util.storeToDatabase();

					}
					catch (IOException e) {
						e.printStackTrace();
					}
					break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("SALIMOS","FIN BAJAR CATEGORIAS Y PRODUCTOS");
		}		
	}

	/**
	 * Copies the packaged database file to app storage and then loads the catalogue from it
	 * through Utility.
	 */
	public class recuperarDatosBDD extends AsyncTask<Boolean, Void, Boolean> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;

		protected recuperarDatosBDD(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute(){
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.SystemLog("PRE - Copiar SharedPreference",DatosGlobales.activar_log);

			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getResources().getString(R.string.updateCat));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params){
			// Created on first use and kept in DatosDino.util, so later tasks reuse the same
			// instance.
			if(DatosDino.util == null){
				DatosDino.util = new Utility(ctx);
			}
			// The copy must run before loadFromDatabase, which reads from the copied file.
			DatosDino.util.copyFileToDataMobile("hiperdino_db");
			DatosDino.util.loadFromDatabase();
			// Always true here, so onPostExecute reports 200 unless an exception ends the task
			// before it returns.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result){
			pDialog.dismiss();
			if (result) {
				// Invocamos al método request
				interfazDino.Request(result.toString(),InterfazDino.Operation_RecuperarDatosBDD,200);
			}
			else {
				interfazDino.Request(result.toString(),InterfazDino.Operation_RecuperarDatosBDD,400);
			}
		}
	}
	
	/**
	 * Looks up a barcode at a location. Returned strings: "vacio" for an empty "[]" reply,
	 * "ubicacionNoValida", "Error" on any exception or a reply with neither key, or the JSON object
	 * stored under the barcode key.
	 */
	private class comprobarCodigo extends AsyncTask<String, Void, String> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;

		protected comprobarCodigo(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log
			.MensajeLogs("ComprobarC\u00f3digo","Comprobando si hay art\u00edculo para el c\u00f3digo", "i",DatosGlobales.activar_log);

			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getString(R.string.comprobarCodigo));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String json = null;
			HttpResponse resp = null;
			String respStr = null;
			HttpClient httpClient = new DefaultHttpClient();
			// Barcode, latitude and longitude go into the path exactly as passed, without
			// encoding.
			HttpGet get = new HttpGet(DatosDino.baseURLDino + "precios/codigoBarras/" + params[0] + "/lat/" +params[1] +"/lng/" +params[2]);

			DatosGlobales.log.MensajeLogs("URL ComprobarCodigo", DatosDino.baseURLDino + "precios/codigoBarras/" + params[0] + "/lat/" +params[1] +"/lng/" +params[2], "i", DatosGlobales.activar_log);
			get.setHeader("content-type", "application/json");
			get.setHeader("Accept", "application/json");

			try {
				// Ejecutamos el método del Servicio Web GetComprobarCodigo
				resp = httpClient.execute(get);
				respStr = EntityUtils.toString(resp.getEntity());

				// Comprobamos si la respuesta es correcta
				if(respStr.equals("[]")){
					json = "vacio";
				}
				else{
					JSONObject respJSON = new JSONObject(respStr);

					// The reply is keyed by the barcode itself. If it holds neither that key nor
					// "ubicacionNoValida", it is reported as an error.
					if(respJSON.has(params[0])){
						JSONObject codigo = respJSON.getJSONObject(params[0]);
						json = codigo.toString();
					}
					else if(respJSON.has("ubicacionNoValida")){
						json = "ubicacionNoValida";
					}
					else{
						json = "Error";
					}
				}
				DatosGlobales.log.SystemLog("GET-ComprobarC\u00f3digo: " + json, DatosGlobales.activar_log);	
			} 
			catch (Exception e) {
				DatosGlobales.log.MensajeLogs("ComprobarC\u00f3digo", "No se ha podido obtener el c\u00f3digo del art\u00edculo", "e", DatosGlobales.activar_log);
				json = "Error";
			}
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			//La App espera a que todas las llamadas se hayan realizado
			if (result != null && result.equals("ubicacionNoValida") ) {
				interfazDino.Request(result,InterfazDino.Operation_GetComprobarCodigo,100);
			}else if (result != null && result != "Error" && !result.equals("vacio")){
				interfazDino.Request(result,InterfazDino.Operation_GetComprobarCodigo,200);
			
			}else if(result != null && result.equals("Error")){
				interfazDino.Request(result,InterfazDino.Operation_GetComprobarCodigo,400);
			
			}else if(result != null && result.equals("vacio")){
				interfazDino.Request(result,InterfazDino.Operation_GetComprobarCodigo,600);
			}
		}
	}
	
	/**
	 * Registers a push token with the notificacionPush endpoint. There is no dialog, and the
	 * result is "OK" or "Error".
	 */
	private class guardarToken extends AsyncTask<String, Void, String> {
		private InterfazDino interfazDino;

		protected guardarToken(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.MensajeLogs("GuardarToken","Guardando el Token en BDD",	"i",DatosGlobales.activar_log);
		}

		@Override
		protected String doInBackground(String... params) {
			String json = null;
			HttpResponse resp = null;
			String respStr = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(DatosDino.baseURLDino+"notificacionPush");
			post.setHeader("content-type", "application/json");
			post.setHeader("Accept", "application/json");

			try {
				// Ejecutamos el método del Servicio Web PostGuardarToken
				DatosGlobales.log.MensajeLogs("GuardarToken", 
						"Token: "+params[0]+
						"\nIdioma: "+params[1]+
						"\nPlataforma: "+params[2]+
						"\nOfertas: "+params[3]+
						"\nProductos: "+params[4]+
						"\nImei: "+params[5]
								, "i", DatosGlobales.activar_log);

				// Body shape:
				// {"pushNotification":{"tokenPush","idioma","plataforma","notificacionesOfertas","notificacionesProductos","idDevice"}},
				// with the three middle fields sent as integers.
				JSONObject dato = new JSONObject();
				JSONObject objeto = new JSONObject();
				dato.put("tokenPush", params[0]);
				dato.put("idioma", params[1]);
				// A non-integer platform or flag throws NumberFormatException here, which the
				// catch below turns into "Error".
				dato.put("plataforma", Integer.parseInt(params[2]));
				dato.put("notificacionesOfertas", Integer.parseInt(params[3]));
				dato.put("notificacionesProductos", Integer.parseInt(params[4]));
				dato.put("idDevice", params[5]);
				objeto.put("pushNotification", dato);

				StringEntity s = new StringEntity(objeto.toString());
				post.setEntity(s);

				resp = httpClient.execute(post);
				respStr = EntityUtils.toString(resp.getEntity());
				// Set once any response body is read, whatever its HTTP status, so a server error
				// status still reports 200.
				json = "OK";
			} catch (Exception e) {
				DatosGlobales.log.MensajeLogs("GuardarToken", "No se ha podido guardar el Token","e", DatosGlobales.activar_log);
				json = "Error";
			}

			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			// La App espera a que todas las llamadas se hayan realizado
			if (result != null &&(result != "Error")) {
				interfazDino.Request(result,InterfazDino.Operation_PostGuardarToken,200);
			} else {
				interfazDino.Request(result,InterfazDino.Operation_PostGuardarToken,400);
			}
		}
	}
	
	/**
	 * Loads the catalogue through a new Utility only while DatosDino.flag_catalogoCargado is
	 * false; when it is already true the task just reports success. The flag is not set here, so
	 * whoever reads it must set it after a load.
	 */
	public class cargarCatalogo extends AsyncTask<Boolean, String, Boolean> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;

		protected cargarCatalogo(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			// Enviamos el identificador de la sección del Log
			DatosGlobales.log.SystemLog("PRE - Cargar Catalogo",DatosGlobales.activar_log);

			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getResources().getString(R.string.updateCat));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Boolean resultado = true;

			try{
				// Enviamos el identificador de la seccion de cargar Catalogo
				DatosGlobales.log.SystemLog("EJECUTA - Cargar Catalogo",DatosGlobales.activar_log);

				if (!DatosDino.flag_catalogoCargado) {
					// Si el catálogo aún no está cargado, lo cargamos
					DatosDino.util = new Utility(ctx);
					// Categories are loaded before products.
					DatosDino.util.cargarCategorias();
					DatosDino.util.cargarProductos();
				}
			}catch(Exception e){
				DatosGlobales.log.MensajeLogs("CargarCatalogo","No se ha podido cargar el Catalogo", "e", DatosGlobales.activar_log);
				resultado = false;
			}
			return resultado;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Enviamos el identificador de la seccion de cargar Catalogo
			DatosGlobales.log.SystemLog("POST - Cargar Catalogo",DatosGlobales.activar_log);

			// La App espera a que todas las llamadas se hayan realizado
			if (result) {
				interfazDino.Request(result.toString(),InterfazDino.Operation_CargarCatalogo,200);
			} else {
				interfazDino.Request(result.toString(),InterfazDino.Operation_CargarCatalogo,400);
			}
			// The dialog is dismissed after the callback, so the listener runs while the spinner
			// is still showing.
			pDialog.dismiss();
		}
	}

	/**
	 * Fetches the products of one category and replaces that category's list in DatosDino.map. A
	 * successful non-empty list also becomes DatosDino.productosListado.
	 */
	class bajarProducto extends
	AsyncTask<String, Void, ArrayList<DatosProductos>> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;

		protected bajarProducto(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getString(R.string.updateProd));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected ArrayList<DatosProductos> doInBackground(
				String... id_categoria) {
			ArrayList<DatosProductos> prod = null;
			try {
				// Rellenamos el ArrayList de Productos
				prod = cargarProductos(id_categoria[0]);

				// Si ya existen datos, eliminamos la categoría
				DatosGlobales.log.SystemLog("Eliminamos categor\u00eda del HasMap",DatosGlobales.activar_log);
				// Comprobamos si el HashMap está vacío
				if(DatosDino.map == null){
					DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
				}
				// The new list is stored even when empty, so an empty reply clears the cached
				// products for this category.
				DatosDino.map.remove(id_categoria[0]);

				DatosGlobales.log.SystemLog("Guardamos nueva categor\u00eda en el HasMap",DatosGlobales.activar_log);
				DatosDino.map.put(id_categoria[0], prod);
			} catch (JSONException | NumberFormatException e) {
				DatosGlobales.log.SystemLog("Error al bajarProducto del servidor",DatosGlobales.activar_log);

				e.printStackTrace();
				prod = null;
			}
			return prod;
		}

		@Override
		protected void onPostExecute(ArrayList<DatosProductos> result) {
			pDialog.dismiss();

			// La App espera a que todas las llamadas se hayan realizado
			if (result != null && !result.isEmpty()) {
				DatosDino.productosListado = result;
				interfazDino.Request(result.toString(),InterfazDino.Operation_DescargarProductosListado,200);
			} else {
				interfazDino.Request(null,InterfazDino.Operation_DescargarProductosListado,400);
			}
		}
	}

	/**
	 * Fetches products for every leaf of the given tree in the background, then writes
	 * DatosDino.map to productos.txt on the UI thread. Fetch errors are only printed, so the file
	 * holds whatever was loaded before the failure.
	 */
	class guardarProductos extends AsyncTask<String, Void, ArrayList<DatosProductos>> {
		private ArrayList<DatosCategorias> cat = new ArrayList<DatosCategorias>();

		public guardarProductos(ArrayList<DatosCategorias> categorias){
			cat = categorias;
		}

		@Override
		protected ArrayList<DatosProductos> doInBackground(String... arg0) {
			try {
				rellenarProductos(cat);
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<DatosProductos> arg0){
			try{
				Log.i("ENTRAMOS","GUARDAMOS PRODUCTOS");
				guardarProductosEnTxt();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads offers for a province. The result is the JSON array text when it has items,
	 * "vacio" when it is empty, or "Error" on any exception, and only the first reports 200.
	 */
	public class descargarOfertas extends AsyncTask<String, Void, String> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;

		protected descargarOfertas(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.SystemLog("PRE - Descargar Ofertas",DatosGlobales.activar_log);

			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getResources().getString(R.string.updateOffers));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.SystemLog("EJECUTA - Descargar Ofertas",DatosGlobales.activar_log);

			String json = null;
			HttpResponse resp = null;
			String respStr = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(DatosDino.baseURLDino + "ofertas/provincia/" + params[0]);

			DatosGlobales.log.MensajeLogs("DescargarOfertas", "URL: "+DatosDino.baseURLDino + "ofertas/provincia/" + params[0],"i", DatosGlobales.activar_log);
			get.setHeader("content-type", "application/json");
			get.setHeader("Accept", "application/json");

			try {
				resp = httpClient.execute(get);
				respStr = EntityUtils.toString(resp.getEntity());
				statusCode = resp.getStatusLine().getStatusCode();
				// A non-200 status is only logged; the body is still parsed, so an error page that
				// is not a JSON array ends in "Error".
				if (statusCode != 200) {
					DatosGlobales.log.MensajeLogs("ESTADO HTTP", "Error "+statusCode+" for URL " + DatosDino.baseURLDino + "ofertas/provincia/" + params[0],"e", DatosGlobales.activar_log);
				}
				JSONArray respJSON = new JSONArray(respStr);

				if(respJSON.length() > 0){
					// Si se han descargado correctamente las Ofertas, seguimos comprobando
					json = respJSON.toString();
				}
				else{
					json = "vacio";
				}
				DatosGlobales.log.MensajeLogs("DescargarOfertas", "JSON: " + json,
						"i", DatosGlobales.activar_log);
			} catch (Exception e) {
				DatosGlobales.log.MensajeLogs("DescargarOfertas",
						"No se ha podido descargar las Ofertas", "e", DatosGlobales.activar_log);
				json = "Error";
			}
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			//La App espera a que todas las llamadas se hayan realizado
			if (result != null && result != "Error" && !result.equals("vacio")){
				interfazDino.Request(result.toString(),InterfazDino.Operation_DescargarOfertas,200);
			}else{	
				interfazDino.Request(result.toString(),InterfazDino.Operation_DescargarOfertas,400);
			}
		}
	}
	
	/**
	 * Downloads printables from a JSON object that must hold an "Imprimibles" array; a missing key
	 * throws and becomes "Error". As with offers, only a non-empty array reports 200.
	 */
	public class descargarImprimibles extends AsyncTask<String, Void, String> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;

		protected descargarImprimibles(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.SystemLog("PRE - Descargar Imprimibles", DatosGlobales.activar_log);

			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getResources().getString(R.string.cargando_imagenes));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}	

		@Override
		protected String doInBackground(String... params) {
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.SystemLog("EJECUTA - Descargar Imprimibles",DatosGlobales.activar_log);

			String json = null;
			HttpResponse resp = null;
			JSONArray imprimiblesArray = null;
			String respStr = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(DatosDino.baseURLDino + "imprimibles");

			DatosGlobales.log.MensajeLogs("DescargarImprimibles", "URL: "+DatosDino.baseURLDino + "imprimibles","i", DatosGlobales.activar_log);
			get.setHeader("content-type", "application/json");
			get.setHeader("Accept", "application/json");

			try {
				resp = httpClient.execute(get);
				respStr = EntityUtils.toString(resp.getEntity());
				statusCode = resp.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					DatosGlobales.log.MensajeLogs("ESTADO HTTP", "Error "+ statusCode + " for URL " + DatosDino.baseURLDino + "imprimibles","e", DatosGlobales.activar_log);
				}

				JSONObject respJSON = new JSONObject(respStr);
				imprimiblesArray = respJSON.getJSONArray("Imprimibles");

				if(imprimiblesArray.length() > 0){
					// Si se han descargado correctamente los Imprimibles, devolvemos el listado
					json = imprimiblesArray.toString();
				}
				else{
					json = "vacio";
				}
				DatosGlobales.log.MensajeLogs("DescargarImprimibles", "JSON: " + json,"i", DatosGlobales.activar_log);
			} catch (Exception e) {
				DatosGlobales.log.MensajeLogs("DescargarImprimibles","No se ha podido descargar los Imprimibles", "e", DatosGlobales.activar_log);
				json = "Error";
			}
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			// La App espera a que todas las llamadas se hayan realizado
			pDialog.dismiss();
			if (result != null && result != "Error" && !result.equals("vacio")) {
				interfazDino.Request(result.toString(),InterfazDino.Operation_DescargarImprimibles,200);
			} else {
				interfazDino.Request(result.toString(),InterfazDino.Operation_DescargarImprimibles,400);
			}
		}
	}
	
	/**
	 * Stores DatosDino.map and DatosDino.Categorias as Gson JSON under "Productos" and
	 * "Categorias" in the SharedMainMenu preferences. recuperarDeCache reads back the same keys
	 * with matching types. There is no progress dialog.
	 */
	public class guardarEnCache extends AsyncTask<Boolean, Void, Boolean> {
		private InterfazDino interfazDino;
		
		protected guardarEnCache(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Mandamos el log de inicio
			DatosGlobales.log.SystemLog("Inicio - GuardarDatosEnCache",DatosGlobales.activar_log);
			
			Gson gson = new Gson();
			JSONObject obj = new JSONObject();	
			guardarDatos = ctx.getSharedPreferences(DatosDino.SharedMainMenu, Context.MODE_PRIVATE);
			editorGuardarDatos = guardarDatos.edit();
			
			editorGuardarDatos.putString("Productos", gson.toJson(DatosDino.map));
			editorGuardarDatos.putString("Categorias", gson.toJson(DatosDino.Categorias));
			// commit writes synchronously, which is acceptable here because this runs on the
			// background thread; the two keys are saved together.
			editorGuardarDatos.commit();
			
			// Mandamos el log de fin
			DatosGlobales.log.SystemLog("Fin Guardar en cache - JSON Productos: " + gson.toJson(DatosDino.map), DatosGlobales.activar_log);
			// Mandamos el log de fin
			DatosGlobales.log.SystemLog("Fin Guardar en cache - JSON Categorias: " + gson.toJson(DatosDino.Categorias), DatosGlobales.activar_log);		
			// Always true, so the listener always receives 200 once doInBackground finishes.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// La App espera a que todas las llamadas se hayan realizado
			if (result){
				interfazDino.Request(result.toString(),InterfazDino.Operation_GuardarDatosCache,200);
			}else {
				interfazDino.Request(result.toString(),InterfazDino.Operation_GuardarDatosCache,400);
			}
		}
	}
	
	/**
	 * Restores the catalogue from the SharedMainMenu preferences when
	 * DatosDino.flag_recuperarDeCache is set. In every case it resets UltimasCategoriasAccedidas
	 * to hold just the current top-level list.
	 */
	public class recuperarDeCache extends AsyncTask<Boolean, Void, Boolean> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;
		
		protected recuperarDeCache(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.SystemLog("PRE - Recuperar de Cache",DatosGlobales.activar_log);
			
			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getResources().getString(R.string.updateCat));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			
			if(DatosDino.flag_recuperarDeCache){
				//Mandamos un Log diciendo que empieza a Recuperar
				DatosGlobales.log.SystemLog("Inicio - RecuperaDatosDeCache",DatosGlobales.activar_log);
				recuperar = ctx.getSharedPreferences(DatosDino.SharedMainMenu,Context.MODE_PRIVATE);

				if(recuperar != null){
					// Presence of "Productos" is taken to mean both keys exist. Without it,
					// nothing is read and the catalogue already in memory stays.
					if(recuperar.contains("Productos")){
						Gson gson = new Gson();
						String hashmap, categorias;

						if(DatosDino.map == null){
							DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
						}
						if(DatosDino.UltimasCategoriasAccedidas == null){
							DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
						}
						hashmap = recuperar.getString("Productos", null);
						categorias = recuperar.getString("Categorias", null);

				
						// The generic type tokens must match what guardarEnCache wrote: a map of
						// id to product list, and a list of categories.
						Type typeHashmap = new TypeToken<Map<String, ArrayList<DatosProductos>>>(){}.getType();
						Type typeCategory = new TypeToken<ArrayList<DatosCategorias>>(){}.getType();
						
						
						// Both fields are replaced wholesale, dropping anything loaded earlier in
						// this session.
						DatosDino.map = gson.fromJson(hashmap, typeHashmap);
						DatosDino.Categorias = gson.fromJson(categorias, typeCategory);

						//Mandamos un Log diciendo que termina de Recuperar
						DatosGlobales.log.SystemLog("Fin Recuperar de cache - Productos: " + DatosDino.map, DatosGlobales.activar_log);	
						//Mandamos un Log diciendo que termina de Recuperar
						DatosGlobales.log.SystemLog("Fin Recuperar de cache - Categorias: " + DatosDino.Categorias, DatosGlobales.activar_log);	
					}
				}
			}else{
				DatosGlobales.log.SystemLog("Fin Recuperar de cache - Los datos ya estaban cargados", DatosGlobales.activar_log);	
			}
			// Whichever branch runs, the list ends with exactly one element, the current
			// DatosDino.Categorias.
			if(DatosDino.UltimasCategoriasAccedidas == null){
				DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
				DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
			}else{
				DatosDino.UltimasCategoriasAccedidas.clear();
				DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
			}
			// Always true, so the listener always gets 200, even when nothing was read.
			return true;
		}
		

		@Override
		protected void onPostExecute(Boolean result) {
			//La App espera a que todas las llamadas se hayan realizado
			if(result){
				interfazDino.Request(result.toString(),InterfazDino.Operation_RecuperarDatosCache,200);
			}else{
				interfazDino.Request(result.toString(),InterfazDino.Operation_RecuperarDatosCache,400);
			}
			//Hide Progress Dialog
			pDialog.dismiss();
		}
	}

	/**
	 * Reads the "categorias" and "productos" XML data through Utility. Only
	 * ParserConfigurationException, which readFromXML also throws when a file cannot be read,
	 * turns the result into false.
	 */
	public class leerDatosXml extends AsyncTask<Boolean, Void, Boolean> {
		private ProgressDialog pDialog;
		private InterfazDino interfazDino;
		
		protected leerDatosXml(InterfazDino interfaz, Context context) {
			ctx = context;
			this.interfazDino = interfaz;
		}

		@Override
		protected void onPreExecute() {
			// Enviamos el identificador de la seccion del Log
			DatosGlobales.log.SystemLog("PRE - Copiar SharedPreference",DatosGlobales.activar_log);

			pDialog = new ProgressDialog(ctx);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage(ctx.getResources().getString(R.string.updateCat));
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params){
			try {
				if(DatosDino.util==null){
					DatosDino.util = new Utility(ctx);
				}
				
				// Categories are read before products.
				DatosDino.util.readFromXML("categorias");
				DatosDino.util.readFromXML("productos");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result){

			pDialog.dismiss();
			if(result){
				// Invocamos al método request
				interfazDino.Request(result.toString(),InterfazDino.Operation_LeerDatosXml,200);
			}
			else{
				interfazDino.Request(result.toString(),InterfazDino.Operation_LeerDatosXml,400);
			}
		}
	}
	
	/**
	 * Writes DatosDino.map to productos.txt on a background thread and gives no callback; an
	 * IOException is only printed.
	 */
	@SuppressWarnings("unused")
	class guardarEnTxt extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Mandamos un log para ver el proceso
				DatosGlobales.log.SystemLog("Inicio - Guardando datos en el TXT",DatosGlobales.activar_log);

				guardarProductosEnTxt();

				DatosGlobales.log.SystemLog("Fin - Guardando datos en el TXT",DatosGlobales.activar_log);
			}
			catch(IOException e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String arg0){

		}
	}
}
