/*
 * Shows the shopping cart. onCreateView fills the cart list, the product total, the delivery cost
 * and the final price, and carritoAdapter binds one row per entry of DatosDino.Carrito with plus
 * and minus buttons. The total views are stored as static TextView fields of DatosDino, so the row
 * listeners rewrite them in place, together with the header total compraTotalCabecera, after each
 * change made through DatosDino.datCarrito. Delivery costs 6€ until the shared dinitos count
 * reaches DatosDino.dinitosEnvio; from then it is shown as free and the final price equals the
 * product total. The buy button only opens a one-button dialog.
 */
package com.galbelor.hiperdino;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.DecimalFormat;

public class ListaCompraCarrito extends Fragment {

private View view;
private Button comprar;
private ListView listadoCarrito;
/**
 * Adapter over the shared DatosDino.Carrito list; each row reads that list by position and keeps
 * no copy of the items.
 */
private carritoAdapter adaptadorCarrito; 
/**
 * Shows either the dinitos still needed for free delivery or the dinitos already held; both row
 * buttons rewrite it.
 */
private TextView dinitosResta;
/**
 * Delivery cost label, holding either "6€" or the free string.
 */
private TextView gastosEnvio;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
	view = (RelativeLayout) inflater.inflate(R.layout.lista_compra_carrito, container, false);
	
	comprar = (Button) view.findViewById(R.id.botonComprar);

	// Clears the shared DatosDino.inListado flag each time this view is built.
	DatosDino.inListado=false;
	
	comprar.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v){
		lanzarDialogo();
	}
	});
	
	listadoCarrito = (ListView) view.findViewById(R.id.listadoCarrito);
	
	// The activity context is used both to inflate rows and to reach the vibrator service.
	adaptadorCarrito = new carritoAdapter(getActivity());
	
	listadoCarrito.setAdapter(adaptadorCarrito);
	
	// The product total view is published in DatosDino so the row buttons can rewrite it later.
	DatosDino.compraTotal = (TextView) view.findViewById(R.id.precioProductos);
	// "##.##" prints at most two decimals and drops trailing zeros, using the default locale's
	// separator: 12.5 gives "12.5 €" and 7 gives "7 €".
	DatosDino.compraTotal.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra())+" €");	
	
    // Published like compraTotal, so later updates can replace the final price text.
    DatosDino.pagoFinal = (TextView) view.findViewById(R.id.precioTotal);
	// Final payment is the product total plus the delivery cost shown below: 6€, or nothing when
	// delivery is free.
	DatosDino.pagoFinal.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra()+6)+" €");
	
	dinitosResta = (TextView) view.findViewById(R.id.textoEnvio);
	gastosEnvio = (TextView) view.findViewById(R.id.etiquetaGastosEnvio);
	// Default delivery label, replaced by the free text below once the dinitos threshold is
	// reached.
	gastosEnvio.setText("6€");
	
	// An empty dinitosTotal has no number to parse, so the fixed text is used instead. Below
	// dinitosEnvio the text gives the points still missing, e.g. 150 - 40 = 110, and delivery costs
	// 6€; at dinitosEnvio points or more delivery is shown as free.
	if (DatosDino.dinitosTotal.getText().toString().isEmpty()) dinitosResta.setText(getResources().getString(R.string.restTo150));
	else if (Integer.parseInt(DatosDino.dinitosTotal.getText().toString()) < DatosDino.dinitosEnvio) dinitosResta.setText(getResources().getString(R.string.restTo) + String.valueOf(DatosDino.dinitosEnvio-Integer.parseInt(DatosDino.dinitosTotal.getText().toString())) + getResources().getString(R.string.dinitosToFree));
	else {
		// Threshold reached: shows the dinitos held, marks delivery as free and copies the product
		// total text as the final price, which drops the 6€ added above.
		dinitosResta.setText(getResources().getString(R.string.dinitosHaveTo)+DatosDino.dinitosTotal.getText().toString()+getResources().getString(R.string.dinitos));
		gastosEnvio.setText(getResources().getString(R.string.free));
		DatosDino.pagoFinal.setText(DatosDino.compraTotal.getText());
	}
	
	return view;
}

	public class carritoAdapter extends BaseAdapter{

	        /**
	         * The row count follows the shared cart list, so notifyDataSetChanged must run after
	         * each cart change for the list to re-read it.
	         */
	        public int getCount(){
	            return DatosDino.Carrito.size();
	        }

	        public Integer getItem(int position){
	            return 0;
	        }

	        public long getItemId(int position){
	            return position;
	        }

			private Vibrator myVib;
	        private Context mContext;

	        /**
	         * Keeps the context for inflating rows and takes the vibrator service used for button
	         * feedback.
	         */
	        public carritoAdapter(Context c){
	            mContext = c;
	            myVib = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
	        }
	        
	        /**
	         * View holder kept in each row's tag, so a recycled row skips its seven findViewById
	         * lookups.
	         */
	        public class HolderCarrito{
	            public TextView nombreProducto;
	            public TextView descProductoCarrito;
	            public TextView precioProductoCarrito;
	            public TextView numeroArticulosProducto;
	            public ImageView fotoProducto;
	            public Button sumarProducto;
	            public Button restarProducto;
	        }

	  
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {  //Este 'position' nos permite acceder a las variables del ArrayList al entrar en uno de los productos y acceder a sus propiedades

	            HolderCarrito holder;
	            // A null convertView means there is no row to recycle, so one is inflated and its
	            // holder is stored as the tag. Otherwise the recycled row's holder is reused.
	            if (convertView == null){
	                // Inflated without a parent, so the layout parameters of the row's root in XML
	                // are not applied.
	                convertView = LayoutInflater.from(mContext).inflate( R.layout.lista_compra_vista_elemento_carrito, null);
		            holder = new HolderCarrito();

	                holder.nombreProducto= (TextView) convertView.findViewById(R.id.nombreProductoCarrito);
	                holder.descProductoCarrito = (TextView) convertView.findViewById(R.id.descProductoCarrito);
	                holder.precioProductoCarrito= (TextView) convertView.findViewById(R.id.precioProductoCarrito);
	                holder.numeroArticulosProducto = (TextView) convertView.findViewById(R.id.numeroArticulosCarrito);
	                holder.fotoProducto = (ImageView) convertView.findViewById(R.id.fotoProductoCarrito);
	                holder.sumarProducto = (Button) convertView.findViewById(R.id.botonSumarProducto);
	                holder.restarProducto = (Button) convertView.findViewById(R.id.botonRestarProducto);
	                
	                convertView.setTag(holder);
	            }else{
	                holder=(HolderCarrito)convertView.getTag();
	            }

	            holder.nombreProducto.setText((DatosDino.Carrito.get(position).getNombre()));
	            
	            holder.descProductoCarrito.setText((DatosDino.Carrito.get(position).getDesc()));
	            // The price is converted to float only to format it with the same two-decimal
	            // pattern as the totals.
	            float precio = Float.valueOf(DatosDino.Carrito.get(position).getPrecio());
	            holder.precioProductoCarrito.setText(new DecimalFormat("##.##").format(precio).toString()+" €");
	            
	            holder.numeroArticulosProducto.setText(Integer.toString(DatosDino.Carrito.get(position).getNumArticulos()));


	            // Starts DatosDino.util's bajarImagenes task with the item's photo, the row's
	            // ImageView and 1. It runs on every bind, recycled rows included.
	            DatosDino.util.new bajarImagenes (DatosDino.Carrito.get(position).getFoto(),holder.fotoProducto,1).execute();


	            
	            // Listeners are attached again on every bind, so a recycled row acts on its new
	            // position, which the final parameter captures.
	            holder.sumarProducto.setOnClickListener(new Button.OnClickListener(){
		            	
		                public void onClick(View v){
		                	myVib.vibrate(DatosDino.time_vibration);
			                // Adds one unit of this row's product by id; notifyDataSetChanged then
			                // rebinds the rows with the new counts.
			                DatosDino.datCarrito.addArticulo(DatosDino.Carrito.get(position).getId());
			                
			              notifyDataSetChanged();
			              // The overall article count is read through the first cart entry's
			              // totalArticulos().
			              DatosDino.totalCarrito.setText(String.valueOf(DatosDino.Carrito.get(0).totalArticulos()));
			              
			              DatosDino.compraTotal.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra())+" €");
			              // The final price is first set to the product total; the branch below
			              // adds 6€ again when delivery is not free, so a 20 € total shows 26 €.
			              DatosDino.pagoFinal.setText(DatosDino.compraTotal.getText());
			              DatosDino.compraTotalCabecera.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra())+" €");
			              
			              // This parses dinitosTotal without the empty check used in onCreateView,
			              // so it relies on the points text holding a number by now. At
			              // DatosDino.dinitosEnvio points or more delivery is shown as free.
			              if (Integer.parseInt(DatosDino.dinitosTotal.getText().toString()) < DatosDino.dinitosEnvio) {
			            	  dinitosResta.setText(getResources().getString(R.string.restTo) + String.valueOf(DatosDino.dinitosEnvio-Integer.parseInt(DatosDino.dinitosTotal.getText().toString())) + getResources().getString(R.string.dinitosToFree));
			            	  gastosEnvio.setText("6€");
			            	  DatosDino.pagoFinal.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra()+6)+" €");
			              }
			              else {
			            	  dinitosResta.setText(getResources().getString(R.string.dinitosHaveTo)+DatosDino.dinitosTotal.getText().toString()+getResources().getString(R.string.dinitos));
			            	  gastosEnvio.setText(getResources().getString(R.string.free));
			              }
		                }	            	
		            });
	            
	            // Removes one unit by id, which can empty the cart; the size check below handles
	            // that case.
	            holder.restarProducto.setOnClickListener(new Button.OnClickListener(){
	            	
	                public void onClick(View v){
	                	myVib.vibrate(DatosDino.time_vibration);
		                DatosDino.datCarrito.delArticulo(DatosDino.Carrito.get(position).getId());
		                notifyDataSetChanged();
		                // get(0) needs at least one entry, so an empty cart gets fixed texts
		                // instead: count "0", total "0 €" and an empty header total.
		                if(DatosDino.Carrito.size()>0){
			                DatosDino.totalCarrito.setText(String.valueOf(DatosDino.Carrito.get(0).totalArticulos()));	
			                DatosDino.compraTotal.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra())+" €");
			                DatosDino.compraTotalCabecera.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra())+" €");
			                DatosDino.pagoFinal.setText(DatosDino.compraTotal.getText());
		                }
		                else {
			                DatosDino.totalCarrito.setText("0");	
			                DatosDino.compraTotal.setText("0 €");
			                DatosDino.pagoFinal.setText(DatosDino.compraTotal.getText());		
			                DatosDino.compraTotalCabecera.setText("");		                	
		                }
		                		                
			            // Same delivery rule as the plus button. With an empty cart below the
			            // threshold, the final price becomes totalCompra() + 6 formatted.
			            if (Integer.parseInt(DatosDino.dinitosTotal.getText().toString()) < DatosDino.dinitosEnvio) {
			            	  dinitosResta.setText(getResources().getString(R.string.restTo) + String.valueOf(DatosDino.dinitosEnvio-Integer.parseInt(DatosDino.dinitosTotal.getText().toString())) + getResources().getString(R.string.dinitosToFree));
			            	  gastosEnvio.setText("6€");
			            	  DatosDino.pagoFinal.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra()+6)+" €");
			            }
			              else {
			            	  dinitosResta.setText(getResources().getString(R.string.dinitosHaveTo)+DatosDino.dinitosTotal.getText().toString()+getResources().getString(R.string.dinitos));
			            	  gastosEnvio.setText(getResources().getString(R.string.free));
			              }

	                }	            	
	            });

	            return convertView;
	        }
		}	

		/**
		 * Opened by the buy button: a dialog with no title, a fixed message and one OK button.
		 * Back and outside touches are turned off, so only OK closes it.
		 */
		void lanzarDialogo() {

			final Dialog dialogo = new Dialog(getActivity());

			dialogo.requestWindowFeature( Window.FEATURE_NO_TITLE);

			dialogo.setContentView(R.layout.dialogo1boton);
			dialogo.setCancelable(false);
			dialogo.setCanceledOnTouchOutside(false);

			TextView textoMensaje = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
			textoMensaje.setText("Uppss!! No hay pasarela de pago");

			Button Accept = (Button) dialogo.findViewById(R.id.botonOkDialogo);
			Accept.setText(getString(R.string.ok));
			Accept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogo.dismiss();
				}
			});
			dialogo.show();
		}


/**
 * Not a Fragment callback. It steps back through the TabManager singleton, or finishes the host
 * activity when there is none.
 */
public void onBackPressed(){
	
	TabManager tm = TabManager.getInstance();
	
	if (tm != null) tm.stepBack();
	else getActivity().finish();
}

/**
 * Each time the fragment starts, sets the screen name "Lista Compra Carrito" through the "&cd"
 * field and sends an app view hit.
 */
public void onStart(){
	super.onStart();
	
	EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
	easyTracker.set("&cd", "Lista Compra Carrito");
    easyTracker.send(MapBuilder.createAppView().build());
}

public void onStop(){
	super.onStop();
	// Reports the host activity as stopped to the tracker.
	EasyTracker.getInstance(getActivity()).activityStop(getActivity());
}
}
