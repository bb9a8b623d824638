/*
 * Loads the shop catalogue (categories and products) into the static fields of DatosDino and saves
 * it to device storage. Bundled raw resources and assets are first copied to files. The catalogue
 * is then read from XML whose map elements hold JSON, or from Java-serialized files. Categories
 * and product families can be written to the database as one JSON string per row, and
 * loadFromDatabase reads them back. storeToDatabase, cargarMarcas and cargarProductosLetra read
 * DatosDino.Categorias or DatosDino.map, so one of the load paths must fill those fields first;
 * helpers for checking connectivity and loading images in the background complete the class.
 */
package com.galbelor.hiperdino;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.galbelor.database.DatabaseDBAdapter;
import com.galbelor.database._Category;
import com.galbelor.database._Product;
import com.galbelor.dinoturno.DatosGlobales;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utility {

	/**
	 * Used for raw resources, assets, the database path and the database adapter, so it must be a
	 * live Context for every call except the static hasInternet.
	 */
	private Context mContext;

	public Utility(Context con) {
		this.mContext = con;

	}

	/**
	 * Copies R.raw.categorias to destino/origen and returns true, or false if any step throws; the
	 * source is always the same raw resource, whatever origen names.
	 */
	public boolean copyCategorias(AssetManager assetManager, String origen,
			String destino) {
		try {

			InputStream in;
			OutputStream out;
			in = mContext.getResources().openRawResource(
					R.raw.categorias);
			new File(destino + File.separator + origen).createNewFile();
			out = new FileOutputStream(destino + File.separator + origen);
			try {
				// Both streams are closed in the finally block even if the copy fails, and the
				// failure still reaches the outer catch, which returns false.
				copyFile(in, out);
				out.flush();
			} finally {
				in.close();
				out.close();
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same steps as copyCategorias but with R.raw.productos as the source.
	 */
	public boolean copyProductos(AssetManager assetManager, String origen,
			String destino) {
		try {

			InputStream in;
			OutputStream out;
			in = mContext.getResources().openRawResource(
					R.raw.productos);
			new File(destino + File.separator + origen).createNewFile();
			out = new FileOutputStream(destino + File.separator + origen);
			try {
				copyFile(in, out);
				out.flush();
			} finally {
				in.close();
				out.close();
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Copiar XML Hiperdino (shared_prefs) o la base de datos hiperdino_db
	// (databases) de Assets a memoria interna del dispositivo
	public boolean copyFileToDataMobile(String nombreFichero) {
		InputStream in = null;
		OutputStream out = null;
		// shared_prefs under the package's data folder is where the platform keeps
		// SharedPreferences XML, so an asset copied here can be read as preferences named
		// hiperdino.
		String pathFiles = "/data/data/" + DatosDino.paqueteHiperdino
				+ File.separator + "shared_prefs" + "/";
		// La base de datos va a la carpeta que abre DatabaseDBHelper (getDatabasePath)
		String pathFiles2 = mContext.getDatabasePath("hiperdino_db").getParent() + "/";

		try {
			if (nombreFichero.equals("hiperdino.xml")) {
				in = mContext.getAssets().open("hiperdino.xml");
				new File(pathFiles).mkdirs();
				out = new FileOutputStream(pathFiles + "hiperdino.xml");
			} else if (nombreFichero.equals("hiperdino_db")) {
				File dir = new File(pathFiles2);

				if (!dir.exists()) {
					dir.mkdirs();
				}

				in = mContext.getAssets().open("hiperdino_db");
				new File(pathFiles2).createNewFile();
				out = new FileOutputStream(pathFiles2 + "hiperdino_db");
			}
			try {
				// copyFile neither flushes nor closes, so the flush and the finally block here
				// complete the write.
				copyFile(in, out);
				out.flush();
			} finally {
				in.close();
				out.close();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Copiar archivos de raw/assets a su ruta de destino.
	// Categorias: R.raw.categorias ---> path
	// Productos: R.raw.productos ---> path
	// Hiperdino.xml: hiperdino.xml ---> pathFiles (shared_prefs en memoria
	// interna)
	// hiperdino database, categorias.xml y productos.xml ---> path
	public boolean copyFileToResources(String nombreFichero) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		// Each recognised name picks one source and one target file. The raw resources are written
		// as .txt files that cargarCategorias and cargarProductos read later, and the XML assets
		// are written to the files that readFromXML parses.
		if (nombreFichero.equals("categorias")) {
			DatosGlobales.log.SystemLog("Copiamos fichero Categorías",
					DatosGlobales.activar_log);

			in = mContext.getResources().openRawResource(R.raw.categorias);
			out = new FileOutputStream(DatosDino.path + File.separator
					+ "categorias.txt");
		} else if (nombreFichero.equals("productos")) {
			DatosGlobales.log.SystemLog("Copiamos fichero Productos",
					DatosGlobales.activar_log);
			in = mContext.getResources().openRawResource(R.raw.productos);
			out = new FileOutputStream(DatosDino.path + File.separator
					+ "productos.txt");
		} else if (nombreFichero.equals("hiperdino")) {
			DatosGlobales.log.SystemLog("Copiamos fichero HiperDino",
					DatosGlobales.activar_log);
			String pathFiles = "/data/data/" + DatosDino.paqueteHiperdino
					+ File.separator + "shared_prefs" + "/";
			in = mContext.getAssets().open("hiperdino.xml");
			out = new FileOutputStream(pathFiles + "hiperdino.xml");
		} else if (nombreFichero.equals("hiperdino_db")) {
			DatosGlobales.log.SystemLog("Copiamos fichero hiperdino_db.db",
					DatosGlobales.activar_log);
			in = mContext.getAssets().open("hiperdino_db.db");
			out = new FileOutputStream(DatosDino.path + File.separator
					+ "hiperdino_db.db");
		} else if (nombreFichero.equals("categorias.xml")) {
			DatosGlobales.log.SystemLog("Copiamos fichero Categorias.xml",
					DatosGlobales.activar_log);
			in = mContext.getAssets().open("categorias.xml");
			out = new FileOutputStream(DatosDino.path + File.separator
					+ "categorias.xml");

		} else if (nombreFichero.equals("productos.xml")) {
			DatosGlobales.log.SystemLog("Copiamos fichero Productos.xml",
					DatosGlobales.activar_log);
			in = mContext.getAssets().open("productos.xml");
			out = new FileOutputStream(DatosDino.path + File.separator
					+ "productos.xml");
		}

		// Copies in 1024-byte chunks; unlike copyFile, this loop stops on any read result that is
		// not positive.
		byte[] buff = new byte[1024];
		int read = 0;

		try {
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
		return true;
	}

	// Recuperamos las categorías y productos del XML y los guardamos en la
	// variable global (json)
	public void readFromXML(String tipo) throws ParserConfigurationException {
		Document dom = null;
		Gson gson = new Gson();
		JsonParser jsonParser = new JsonParser();

		DatosGlobales.log.SystemLog("ENTRA - ReadFromXml: " + tipo,
				DatosGlobales.activar_log);

		try {
			if (tipo.equals("categorias")) {
				// copiamos el fichero categorías.xml
				copyFileToResources("categorias.xml");
			}

			if (tipo.equals("productos")) {
				// copiamos el fichero productos.xml
				copyFileToResources("productos.xml");
			}

			// The FileInputStream is wrapped twice. The outer InputSource only carries the stream,
			// and the finally block closes that same byte stream after parsing.
			InputSource is = new InputSource(new FileInputStream(
					(DatosDino.path + File.separator + tipo) + ".xml"));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			try {
				dom = db.parse(new InputSource(is.getByteStream()));
			} finally {
				is.getByteStream().close();
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Si no se ha podido leer el XML, el llamante lo recibe como error
		if (dom == null) {
			throw new ParserConfigurationException("No se ha podido leer " + tipo + ".xml");
		}

		dom.getDocumentElement().normalize();

		// Each map element's text content is a JSON document, so the data is JSON inside XML
		// rather than XML fields.
		NodeList nodeList = dom.getElementsByTagName("map");

		// Each iteration replaces the global rather than adding to it, so with several map
		// elements only the last one's data remains; with none, the globals are left as they were.
		for (int i = 0; i < nodeList.getLength(); i++) {
			DatosGlobales.log.SystemLog("Iteracion: " + i + " / NODE: "
					+ nodeList.item(i).getTextContent(),
					DatosGlobales.activar_log);

			if (tipo.equals("categorias")) {

				// This list is cleared and refilled after the loop, so the value set here only
				// matters while the loop runs.
				DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();

				Type tipoCategorias = new TypeToken<ArrayList<DatosCategorias>>() {

				}.getType();

				DatosDino.Categorias = gson.fromJson(nodeList.item(i)
						.getTextContent(), tipoCategorias);
			}

			if (tipo.equals("productos")) {
				Type tipoProductos = new TypeToken<Map<String, ArrayList<DatosProductos>>>() {

				}.getType();

				// For products the JSON is an object keyed by family id, each key mapping to that
				// family's list of products.
				DatosDino.map = gson.fromJson(nodeList.item(i).getTextContent(),
						tipoProductos);

			}

		}

		// After a categories load, UltimasCategoriasAccedidas holds exactly one entry, the same
		// list object as DatosDino.Categorias, so later changes to that list show through it.
		if (tipo.equals("categorias")) {

			// UltimasCategoriasAccedidas
			if (DatosDino.UltimasCategoriasAccedidas == null) {
				DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
				DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
			} else {
				DatosDino.UltimasCategoriasAccedidas.clear();
				DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
			}
		}

		DatosGlobales.log.SystemLog("SALE - ReadFromXml: " + tipo,
				DatosGlobales.activar_log);

	}

	// Guardar categorías y productos en base de datos.
	public void storeToDatabase() {
		DatosGlobales.log.SystemLog("INICIO - Guardar en BDD",
				DatosGlobales.activar_log);
		DatabaseDBAdapter db = new DatabaseDBAdapter(mContext);
		Gson gson = new Gson();
		db.open();

		_Category c;
		DatosGlobales.log.SystemLog("INCIO GUARDAR CATEGORÍAS BDD",
				DatosGlobales.activar_log);
		for (int i = 0; i < DatosDino.Categorias.size(); i++) {
			c = new _Category();
			// Each category is serialised on its own, so loadFromDatabase reads every row back as
			// a single DatosCategorias rather than a list.
			c.setCategoria(gson.toJson(DatosDino.Categorias.get(i)));
			db.createRowCategory(c);
		}
		DatosGlobales.log.SystemLog("FIN GUARDAR CATEGORÍAS BDD",
				DatosGlobales.activar_log);

		DatosGlobales.log.SystemLog("INCIO GUARDAR PRODUCTOS BDD",
				DatosGlobales.activar_log);

		_Product p;

		for (Map.Entry<String, ArrayList<DatosProductos>> entry : DatosDino.map
				.entrySet()) {
			p = new _Product();

			p.setIdFamilia(entry.getKey());
			// The family key goes into its own column and the family's whole product list into one
			// JSON value, e.g. a family with 3 products becomes one row holding a 3-element JSON
			// array.
			p.setProductos(gson.toJson(entry.getValue()));

			db.createRowProduct(p);
		}

		// The adapter is opened once before all inserts and closed after the last one.
		db.close();
		DatosGlobales.log.SystemLog("FIN GUARDAR PRODUCTOS BDD",
				DatosGlobales.activar_log);

		DatosGlobales.log.SystemLog("FIN - Guardar en BDD",
				DatosGlobales.activar_log);
	}

	// Recuperar categorías y productos de base de datos.
	public void loadFromDatabase() {
		DatosGlobales.log.SystemLog("INICIO - Recuperar de BDD",
				DatosGlobales.activar_log);

		DatabaseDBAdapter db = new DatabaseDBAdapter(mContext);
		Gson gson = new Gson();
		Type tipoProductos = new TypeToken<ArrayList<DatosProductos>>() {

		}.getType();

		// One category per row, matching how storeToDatabase writes them.
		Type tipoCategoria = new TypeToken<DatosCategorias>() {

		}.getType();

		db.open();

		// Categorias
		if (DatosDino.Categorias == null) {
			DatosDino.Categorias = new ArrayList<DatosCategorias>();
		}

		// Productos
		if (DatosDino.map == null) {
			DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
		}

		// UltimasCategoriasAccedidas
		if (DatosDino.UltimasCategoriasAccedidas == null) {
			DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
		}

		DatosGlobales.log.SystemLog("INCIO RECUPERAR CATEGORÍAS BDD",
				DatosGlobales.activar_log);

		DatosCategorias dc = new DatosCategorias();

		List<_Category> categorias = db.getAllCategories();

		for (_Category c : categorias) {
			dc = gson.fromJson(c.categoria, tipoCategoria);
			DatosDino.Categorias.add(dc);
			DatosGlobales.log.SystemLog("Categoria: " + dc.getNombre(),
					DatosGlobales.activar_log);
		}
		DatosGlobales.log.SystemLog("FIN RECUPERAR CATEGORÍAS",
				DatosGlobales.activar_log);

		DatosGlobales.log.SystemLog("INCIO RECUPERAR PRODUCTOS BDD",
				DatosGlobales.activar_log);

		ArrayList<DatosProductos> ap = new ArrayList<DatosProductos>();
		List<_Product> productos = db.getAllProducts();

		int i = 0;
		for (_Product p : productos) {
			ap = gson.fromJson(p.productos, tipoProductos);
			DatosDino.map.put(p.idFamilia, ap);
			DatosGlobales.log.SystemLog("Familia: " + i,
					DatosGlobales.activar_log);
			i++;
		}

		// UltimasCategoriasAccedidas
		if (DatosDino.UltimasCategoriasAccedidas == null) {
			DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
			DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
		} else {
			DatosDino.UltimasCategoriasAccedidas.clear();
			DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
		}

		db.close();
		DatosGlobales.log.SystemLog("FIN RECUPERAR PRODUCTOS",
				DatosGlobales.activar_log);
		DatosGlobales.log.SystemLog("FIN - Recuperar de BDD",
				DatosGlobales.activar_log);

	}

	/**
	 * Copies until end of stream; the caller stays responsible for flushing and closing both
	 * streams.
	 */
	public void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;

		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Reads categorias.txt as a Java-serialized ArrayList of DatosCategorias and installs it as
	 * DatosDino.Categorias. Any failure is logged and caught; if it happens before the assignment,
	 * the globals keep their previous values.
	 */
	public void cargarCategorias() {
		try {

			Log.i("CargarCategorias", "Entra en Cargar Categorías");
			String fileName = DatosDino.path + File.separator + "categorias.txt";
			Log.i("RUTA CATEGORÍAS", fileName);
			FileInputStream fis;
			fis = new FileInputStream(new File(fileName));

			ArrayList<DatosCategorias> arrayList = new ArrayList<DatosCategorias>();
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The cast is unchecked, so a file holding some other serialized object type only
				// fails when its elements are used, or at once if the cast to ArrayList itself
				// fails.
				arrayList = (ArrayList<DatosCategorias>) ois.readObject();
			} finally {
				fis.close();
			}

			// Guardamos en la variable global las categorías obtenidas.

			DatosDino.Categorias = new ArrayList<DatosCategorias>();
			DatosDino.Categorias = arrayList;

			// UltimasCategoriasAccedidas
			DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
			DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);

			// Logs id, parent, name and description for every category; with a single outer entry
			// this walks DatosDino.Categorias once.
			for (int i = 0; i < DatosDino.UltimasCategoriasAccedidas.size(); i++) {

				for (int j = 0; j < DatosDino.UltimasCategoriasAccedidas.get(i)
						.size(); j++) {
					DatosGlobales.log.SystemLog("Categorias: Id: "
							+ DatosDino.UltimasCategoriasAccedidas.get(i).get(j)
									.getId()
							+ " Padre: "
							+ DatosDino.UltimasCategoriasAccedidas.get(i).get(j)
									.getPadre() + " Nombre: "
							+ DatosDino.UltimasCategoriasAccedidas.get(i).get(j)
									.getNombre() + " Desc: "
							+ DatosDino.UltimasCategoriasAccedidas.get(i).get(j)
									.getDesc(), DatosGlobales.activar_log);
				}
			}

			Log.e("CATEGORIAS", "CATEGORÍAS CARGADAS");

		} catch (Exception e) {
			e.printStackTrace();
			DatosGlobales.log.SystemLog("Error en CargarCategorias2",
					DatosGlobales.activar_log);
		}
	}

	/**
	 * Reads productos.txt as a serialized map from family id to product list and installs it as
	 * DatosDino.map; errors are caught and logged in the same way as cargarCategorias.
	 */
	public void cargarProductos() {
		try {

			Log.i("CargarProductos", "Entra en Cargar Productos");
			String fileName = DatosDino.path + File.separator + "productos.txt";
			Log.i("RUTA PRODUCTOS", fileName);

			FileInputStream fis;
			fis = new FileInputStream(new File(fileName));

			Map<String, ArrayList<DatosProductos>> map = new HashMap<String, ArrayList<DatosProductos>>();
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				map = (Map<String, ArrayList<DatosProductos>>) ois.readObject();
			} finally {
				fis.close();
			}

			// Guardamos en las variables globales el Mapa obtenido.

			DatosDino.map = new HashMap<String, ArrayList<DatosProductos>>();
			DatosDino.map = map;

			Log.e("PRODUCTOS", "PRODUCTOS CARGADOS");

		} catch (Exception e) {
			e.printStackTrace();
			DatosGlobales.log.SystemLog("Error en CargarProductos2",
					DatosGlobales.activar_log);
		}
	}

	/******************************* MARCAS ********************************/
	public ArrayList<String> cargarMarcas() {
		DatosDino.ProductosBuscador = new ArrayList<DatosProductos>();
		ArrayList<String> marcasProductos = new ArrayList<String>();

		for (Map.Entry<String, ArrayList<DatosProductos>> entry : DatosDino.map.entrySet()) {

			ArrayList<DatosProductos> dato = entry.getValue();

			for (int i = 0; i < dato.size(); i++) {
				if (!dato.get(i).getMarca().equals("null")
						&& !marcasProductos.contains(dato.get(i).getMarca())) {
					marcasProductos.add(dato.get(i).getMarca());
				}
			}
		}

		return marcasProductos;
	}

	/***************************** CARGAR PRODUCTOS POR MARCA COINCIDENTE ****************************/
	public ArrayList<DatosProductos> cargarProductosLetra(String marca) {
		ArrayList<DatosProductos> productosPorMarca = new ArrayList<DatosProductos>();
		ArrayList<DatosProductos> data = new ArrayList<DatosProductos>();

		for (Map.Entry<String, ArrayList<DatosProductos>> entry : DatosDino.map.entrySet()) {

			data = entry.getValue();

			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getMarca().equals(marca)) {
					productosPorMarca.add(data.get(i));
				}
			}

		}
		WebServiceDino.ordenarElementos(null, productosPorMarca, 2);
		return productosPorMarca;
	}

	// Método que comprueba que el dispositivo tiene conexión a Internet.
	public static boolean hasInternet(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.isAvailable();
	}

	/**
	 * An inner, non-static task, so each instance holds a reference to its enclosing Utility. The
	 * URL, target view and scaling option come from the constructor, not from execute arguments.
	 */
	public class bajarImagenes extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private ImageView imagen;
		private int opcion;

		public bajarImagenes(String url, ImageView imagen, int op) {
			this.url = url;
			this.imagen = imagen;
			this.opcion = op;
		}

		// Registramos en el log que el mecanismo asíncrono ha llegado a ejecutarse.
		@Override
		protected void onPreExecute() {
			DatosGlobales.log.MensajeLogs("BajarImágenes", "onPreExecute", "i",
					DatosGlobales.activar_log);
		}

		// Obtenemos la imagen en segundo plano mediante el imageLoader.
		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs off the UI thread; the params passed to execute are ignored in favour of the
			// fields.
			Bitmap bitmap = DatosDino.imageLoader.DisplayImage(url, imagen, opcion);
			return bitmap;
		}

		// Escalamos el bitmap según la opción y lo mostramos en el ImageView.
		@Override
		protected void onPostExecute(Bitmap result) {
			DatosGlobales.log.MensajeLogs("BajarImágenes", "onPostExecute", "i",
					DatosGlobales.activar_log);
			if (result != null) {
				if (opcion == 0) {
					imagen.setImageBitmap(Bitmap.createScaledBitmap(result,
							result.getWidth(), 300, false));
				} else if (opcion == 1) {
					imagen.setImageBitmap(Bitmap
							.createScaledBitmap(result, 100, 100, false));
				} else if (opcion == 2) {
					imagen.setImageBitmap(Bitmap.createScaledBitmap(result,
							(result.getWidth() / 2), (result.getHeight() / 2), false));
				} else {
					imagen.setImageBitmap(Bitmap
							.createScaledBitmap(result, 125, 125, false));
				}
			}
		}
	}

}
