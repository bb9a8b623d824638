/*
 * Shows the products on offer in a two-column grid and opens a product's detail screen when one is
 * tapped. onCreateView shows a blocking spinner and starts bajarOfertas. Its worker thread runs
 * cargarOfertas, which fetches "getOfferProducts" through Post and rebuilds the shared
 * DatosDino.Ofertas list. onPostExecute then binds ofertasAdapter to that same list, closes the
 * spinner, and shows a dialog when nothing was loaded. A tap stores the chosen offer in
 * DatosDino.productoSeleccionado and advances the TabManager singleton to
 * ListaCompraDetalleProducto, so list, adapter and click handler all depend on DatosDino.Ofertas
 * keeping the same order.
 */
package com.galbelor.hiperdino;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaCompraOfertas extends Fragment {

	private View view;
	private ProgressDialog pDialog;
	private TextView cabecera;
	private TabManager tm;
	private GridView listado;
	private ofertasAdapter OAdapter;
	private JSONArray json_data = null;
	private JSONObject parametros = null;
	private Post post;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = (LinearLayout) inflater.inflate(
				R.layout.lista_compra_ofertas2, container, false);

		cabecera = (TextView) view.findViewById(R.id.textoCabeceraTab);
		cabecera.setText(R.string.offers);

		// Clears the shared DatosDino.inListado flag each time this screen's view is built.
		DatosDino.inListado = false;

		// The spinner can't be cancelled by touch or back, so the screen stays blocked until
		// onPostExecute dismisses it.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage(getString(R.string.cargando_ofertas));
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.show();

		listado = (GridView) view.findViewById(R.id.grid_view);

		listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				// pos indexes DatosDino.Ofertas directly, which is valid because the adapter was
				// built on that same list in that order.
				verDetalleProducto(pos);
				tm = TabManager.getInstance();

			}
		});

		// The tm field must be set before the first tap, since verDetalleProducto calls it without
		// a null check.
		tm = TabManager.getInstance();
		new bajarOfertas().execute();

		return view;
	}

	/**
	 * Steps back through the TabManager singleton when one exists; with no singleton it finishes
	 * the host activity instead.
	 */
	public void onBackPressed() {

		TabManager tm = TabManager.getInstance();
		if (tm != null) {
			tm.stepBack();
		}

		else {
			getActivity().finish();
		}

	}

	/**
	 * The detail fragment is created with no arguments, so it reads the chosen product from the
	 * static DatosDino.productoSeleccionado set just before.
	 */
	private void verDetalleProducto(int pos) {

		DatosDino.productoSeleccionado = DatosDino.Ofertas.get(pos);
		ListaCompraDetalleProducto f = new ListaCompraDetalleProducto();
		tm.advanceTo(f);

	}

	/**
	 * Runs on the worker thread. It replaces DatosDino.Ofertas before the request, so an empty or
	 * failed response leaves an empty list, never the old offers. It returns 1 if at least one
	 * offer was parsed and 0 if the array is empty. A missing field, a non-numeric "canarios",
	 * "premium" or "dinitos" value or a reply that is no array throws and stops the loop part way.
	 */
	private Integer cargarOfertas() throws JSONException {

		DatosDino.Ofertas = new ArrayList<DatosProductos>();
		post = new Post();
		// A null parameter object means the "get" request is sent with no body values.
		parametros = null;

		post.getServerData(parametros, DatosDino.baseURLEcommerce
				+ "getOfferProducts", DatosDino.userServer,
				DatosDino.passServer, "get");
		// json_data is dereferenced with no null check, so a null result from post throws here.
		json_data = post.getJSONObject();

		DatosProductos datosPro;

		if (json_data.length() > 0) {

			for (int i = 0; i < json_data.length(); i++) {

				datosPro = new DatosProductos();
				// Prices and weight are stored as raw strings; getView parses price and
				// special_price later with Float.valueOf.
				datosPro.setId(json_data.getJSONObject(i).getString("id"));
				datosPro.setNombre(json_data.getJSONObject(i).getString("name"));
				datosPro.setPrecio(json_data.getJSONObject(i).getString(
						"price"));
				datosPro.setPrecioOferta(json_data.getJSONObject(i).getString(
						"special_price"));
				datosPro.setPeso(json_data.getJSONObject(i).getString(
						"weight"));
				datosPro.setFoto(json_data.getJSONObject(i).getString("img"));
				datosPro.setDesc(json_data.getJSONObject(i)
						.getString("description"));
				datosPro.setMarca(json_data.getJSONObject(i).getString(
						"marca"));
				datosPro
						.setCanario(Integer.parseInt(json_data.getJSONObject(i)
								.getString("canarios")));
				datosPro
						.setPremium(Integer.parseInt(json_data.getJSONObject(i)
								.getString("premium")));
				datosPro.setDinitos(Integer.parseInt(json_data.getJSONObject(i)
						.getString("dinitos")));

				DatosDino.Ofertas.add(datosPro);
			}
			return 1;
		}

		return 0;
	}

	/**
	 * Only id 1 sets a message; any other id shows the dialog with whatever text the layout holds.
	 */
	void lanzarDialogo(int id) {

		final Dialog dialogo = new Dialog(getActivity());
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);

		final int codigo = id;

		switch (codigo) {

		case 1:
			text.setText(getResources().getString(R.string.noOffers));
			break;
		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setText(getString(R.string.accept));
		aceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});

		dialogo.show();
	}

	/**
	 * A reply that can't be read (a missing field, a bad integer or no array) empties the offers
	 * and leaves the result at 0, which shows the "no offers" dialog.
	 */
	class bajarOfertas extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// Starts at 0 so that any caught exception reports "no offers" to onPostExecute.
			Integer resultado = 0;

			try {
				resultado = cargarOfertas();
			} catch (JSONException | NumberFormatException | NullPointerException e) {
				e.printStackTrace();
				DatosDino.Ofertas = new ArrayList<DatosProductos>();
			}

			return resultado;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The adapter is rebuilt even on failure, so the grid shows the empty list rather than
			// stale rows; 2 is passed on as the image download option.
			OAdapter = new ofertasAdapter(getActivity(), DatosDino.Ofertas,
					R.layout.lista_compra_vista_elemento_oferta, 2);
			listado.setAdapter(OAdapter);

			// The spinner is closed before the "no offers" dialog so the two are never shown
			// together.
			pDialog.dismiss();
			
			if (result == 0) {
				
				lanzarDialogo(1);
			}
		}
	}

	/**
	 * getItem always returns 0, so callers must look products up by position in DatosDino.Ofertas
	 * rather than through the adapter.
	 */
	public class ofertasAdapter extends BaseAdapter {

		private int layout;
		private Context mContext;
		/**
		 * One holder field shared by all rows; getView overwrites it on every call before using
		 * it.
		 */
		private HolderProducto holder;
		private ArrayList<DatosProductos> produ;
		private int opcion;

		public ofertasAdapter(Context mContext,
				ArrayList<DatosProductos> productos, int layout, int op) {
			this.mContext = mContext;
			this.produ = productos;
			this.layout = layout;
			this.opcion = op;
		}

		public int getCount() {
			return produ.size();
		}

		public Integer getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row already carries its holder as its tag, so the findViewById lookups
			// happen only when a row is first inflated.
			if (convertView == null) {

				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(layout, null);

				holder = new HolderProducto();

				holder.nombreProducto = (TextView) convertView
						.findViewById(R.id.nombreProductoListado);
				holder.descProducto = (TextView) convertView
						.findViewById(R.id.descProductoListado);
				holder.precioAnterior = (TextView) convertView
						.findViewById(R.id.precioAnterior);
				holder.precioOfertaProducto = (TextView) convertView
						.findViewById(R.id.ofertaProductoListado);
				holder.anhadirCarrito = (Button) convertView
						.findViewById(R.id.addProductoCarrito);
				holder.foto = (ImageView) convertView
						.findViewById(R.id.fotoProductoListado);

				convertView.setTag(holder);

			} else {

				holder = (HolderProducto) convertView.getTag();
			}

			holder.nombreProducto.setText(produ.get(position).getNombre());
			holder.descProducto.setText(produ.get(position).getDesc());

			// The price string must parse as a float or getView throws. "##.##" keeps at most two
			// decimals and drops trailing zeros: 3.456 becomes "3.46" and 4.50 becomes "4.5", with
			// the locale's decimal separator.
			float precioViejo = Float
					.valueOf(produ.get(position).getPrecio());

			holder.precioAnterior.setText((new DecimalFormat("##.##")
					.format(precioViejo).toString())
					+ " \u20ac");

			// The strike-through is ORed into the existing flags, so recycled rows keep it and
			// every row shows the old price crossed out.
			holder.precioAnterior.setPaintFlags(holder.precioAnterior
					.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);

			float precioOferta = Float.valueOf(produ.get(position)
					.getPrecioOferta());
			holder.precioOfertaProducto.setText((new DecimalFormat("##.##")
					.format(precioOferta).toString())
					+ " \u20ac");

			
			// The photo is loaded asynchronously into this row's ImageView by a Utility
			// bajarImagenes task, with the adapter's opcion passed along.
			if (produ.get(position).getFoto() != null) {

				DatosDino.util.new bajarImagenes(produ.get(position).getFoto(),
						holder.foto, opcion).execute();
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so a recycled row skips repeated lookups.
		 */
		public class HolderProducto {

			public TextView nombreProducto;
			public TextView descProducto;
			public TextView precioAnterior;
			public TextView precioOfertaProducto;
			public Button anhadirCarrito;
			public ImageView foto;

		}

	}

}
