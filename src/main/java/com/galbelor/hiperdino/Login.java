/*
 * Login screen that also prepares the app's shared catalogue state. onCreate makes the external
 * resources folder, creates the shared Utility, WebServiceDino and Post helpers in DatosDino,
 * copies the bundled catalogue files on first run, and opens the "Login" preferences. These
 * helpers must exist before the other methods run. rellenarProductos walks the category tree and,
 * for each leaf, runs bajarProducto and waits for it. That task calls cargarProductos, which posts
 * the category id and parses the products into DatosDino.map and DatosDino.Productos.
 * guardarCategorias and guardarProductos serialize DatosDino.Categorias and DatosDino.map into
 * internal storage.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	private EditText correo;
	private EditText clave;
	private JSONArray json_data2;
	
	
	private SharedPreferences guardarDatos;
	private SharedPreferences.Editor editor;
	private SharedPreferences recuperar;
	
	/**
	 * Bound to this activity when the instance is created, so it can be used as a Context from the
	 * field initialisers and helpers.
	 */
	private Context mContext = Login.this;

	
    /**
     * Reused by every cargarProductos call; each put("id") replaces the previous category id.
     */
    private JSONObject parametros = new JSONObject();
    private JSONObject json_data = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.login);

		// mkdirs also creates the missing parent folders under external storage.
		DatosDino.path = new File(Environment.getExternalStorageDirectory()
				+ "/Hiperdino/resources/");

		if (!DatosDino.path.exists()) {

			DatosDino.path.mkdirs();
		}
		
		// These shared helpers are created here because the first-run copy below and the later
		// fetches use them.
		DatosDino.util = new Utility(this);
		DatosDino.ws = new WebServiceDino(this);
		DatosDino.post = new Post();

		// On first run, copy the bundled categories and products into internal storage
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
    			.getBoolean("installed", false)) {
    		
    		// The flag is committed only once both copies succeed, so a failed copy is retried on
    		// the next launch.
    		if (DatosDino.util.copyCategorias(this.getAssets(), "categorias.txt", mContext.getFilesDir().getPath())
    				& DatosDino.util.copyProductos(this.getAssets(), "productos.txt", mContext.getFilesDir().getPath())) {
    			// The single & evaluates both copies, so the products copy is still attempted when
    			// the categories copy fails.
    			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
    					.putBoolean("installed", true).commit();
    		}
    	}
		
		// Both preference handles point to the same "Login" file; editor writes through one and
		// recuperar reads through the other.
		guardarDatos = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
		editor = guardarDatos.edit();
		recuperar = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
		
		correo = (EditText) findViewById(R.id.correoLogin);
		clave = (EditText) findViewById(R.id.passLogin);

	}
	
	/**
	 * Codes 0, 1 and 2 choose the no-connection, missing-field and failed-login messages. For code
	 * 2 only, OK also clears both input fields.
	 */
	void lanzarDialogo(int id) {

		final Dialog dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);

		final int codigo = id;

		switch (codigo) {

		case 0:
			text.setText(getString(R.string.noConnection));
			break;

		case 1:
			text.setText(getString(R.string.userOrPassMissed));
			break;

		case 2:
			text.setText(getString(R.string.failedLogin));
			break;
		default:
			break;

		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setText(getString(R.string.ok));
		aceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (codigo == 2) {

					correo.setText("");
					clave.setText("");
				}

				dialogo.dismiss();

			}
		});

		dialogo.show();
	}

	/**
	 * FileOutputStream creates or truncates the file anyway, so each save replaces the previous
	 * categories.
	 */
	public void guardarCategorias() {
		File archivo = new File(mContext.getFilesDir().getPath(),
				"categorias.txt");
		if (archivo.isFile()) {
			try {
				archivo.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean exito = true;

		try {
			fos = new FileOutputStream(archivo);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(DatosDino.Categorias);
			exito = true;
			Log.e("Categorias", "Categorias guardadas");
		} catch (Exception e) {
			exito = false;
			Log.e("MyAppName", "failed to suspend", e);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}

				// A failed write deletes the file so a half-written serialization is not left
				// behind.
				if (!exito) {
					archivo.delete();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Depth-first walk: categories with subcategories recurse, and leaves are fetched. get() waits
	 * for each task, so leaves load one at a time in tree order. A repeated leaf id overwrites its
	 * earlier entry in DatosDino.map.
	 */
	public void rellenarProductos(ArrayList<DatosCategorias> dato)
			throws JSONException, InterruptedException, ExecutionException,
			IOException {

		ArrayList<DatosProductos> producto;
		String id;
		ArrayList<DatosCategorias> array;

		for (int i = 0; i < dato.size(); i++) {

			id = dato.get(i).getId();
			if (dato.get(i).getSubcategorias().size() > 0) {
				array = dato.get(i).getSubcategorias();
				rellenarProductos(array);

			} else {
				producto = new bajarProducto().execute(id).get();
				DatosDino.map.put(id, producto);

				Log.e("MAP", "Rellenamos iteración" + i);
			}

		}

	}

	/**
	 * Returns only this category's products, but also appends them to the shared
	 * DatosDino.Productos. A null reply yields an empty list.
	 */
	private ArrayList<DatosProductos> cargarProductos(String id_categoria)
			throws JSONException {

		ArrayList<DatosProductos> datos = new ArrayList<DatosProductos>();

		DatosProductos datosPro = new DatosProductos();

		DatosDino.post = new Post();

		parametros.put("id", id_categoria);

		DatosDino.post.getServerData(parametros, DatosDino.baseURLEcommerce
				+ "getproductscategory", DatosDino.userServer,
				DatosDino.passServer, "post");
		json_data2 = DatosDino.post.getJSONObject();

		if (json_data2 != null) {

			for (int i = 0; i < json_data2.length(); i++) {

				datosPro = new DatosProductos();
				datosPro.setId(json_data2.getJSONObject(i).getString("id"));
				datosPro.setNombre(json_data2.getJSONObject(i).getString(
						"name"));
				datosPro.setPrecio(json_data2.getJSONObject(i).getString(
						"price"));
				datosPro.setPeso(json_data2.getJSONObject(i).getString(
						"weight"));
				datosPro.setFoto(json_data2.getJSONObject(i).getString("img"));
				datosPro.setDesc(json_data2.getJSONObject(i).getString(
						"description"));
				datosPro.setMarca(json_data2.getJSONObject(i).getString(
						"marca"));
				datosPro
						.setCanario(Integer.parseInt(json_data2
								.getJSONObject(i).getString("canarios")));
				datosPro
						.setPremium(Integer.parseInt(json_data2
								.getJSONObject(i).getString("premium")));
				datosPro
						.setDinitos(Integer.parseInt(json_data2
								.getJSONObject(i).getString("dinitos")));

				// Each product is appended to DatosDino.Productos as well as to the returned list.
				DatosDino.Productos.add(datosPro);

				datos.add(datosPro);
			}

			return datos;
		}
		else{
			
			return datos;
		}
	}

	/**
	 * Unlike guardarCategorias, an IOException from createNewFile propagates to the caller here.
	 */
	public void guardarProductos() throws IOException {

		File archivo = new File(mContext.getFilesDir().getPath(),
				"productos.txt");
		if (archivo.isFile())
			archivo.createNewFile();

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean exito = true;

		try {
			fos = new FileOutputStream(archivo);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(DatosDino.map);
			exito = true;
			Log.e("Productos", "Productos guardados");
		} catch (Exception e) {
			exito = false;
			Log.e("MyAppName", "failed to suspend", e);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}

				if (!exito) {
					archivo.delete();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Fetches one category's products. A JSONException or a non-numeric counter makes the result
	 * null.
	 */
	class bajarProducto extends
			AsyncTask<String, Void, ArrayList<DatosProductos>> {

		/**
		 * params[0] is the leaf category id. A null return ends up stored in DatosDino.map by
		 * rellenarProductos.
		 */
		@Override
		protected ArrayList<DatosProductos> doInBackground(String... params) {

			ArrayList<DatosProductos> producto = null;

			try {
				producto = cargarProductos(params[0]);
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}

			return producto;
		}

		/**
		 * Does nothing because the caller takes the result through get().
		 */
		@Override
		protected void onPostExecute(ArrayList<DatosProductos> result) {

		}
	}
}
