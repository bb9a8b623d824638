/*
 * Shows the product held in DatosDino.productoSeleccionado: its name, description, photo, badges,
 * a cart control and a price comparison row. onCreateView works out the effective price once and
 * stores it in precioProducto. Both inner adapters parse that field each time they draw, so it
 * must be set before either list lays out its rows. The cart row edits DatosDino.datCarrito and
 * refreshes the header counters kept in DatosDino. The shared DatosDino.atras button is rebound to
 * atras(), which sets return flags and steps the TabManager back.
 */
package com.galbelor.hiperdino;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ListaCompraDetalleProducto extends Fragment {
	private View view;
	private TextView nombre,desc,precioPro;
	private ImageView foto,productoCanario,productoPremium,numeroDinitos;		
	private detalleOfertaAdapter adapter; 
	private comparadorAdapter comAdapter;
	private ListView listadoDetalleProducto,comparador;
	private TabManager tm;
	/**
	 * Effective price as text, written by String.valueOf on the chosen float (for example "1.99");
	 * both adapters turn it back into a float with Float.valueOf on every getView.
	 */
	private String precioProducto;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (RelativeLayout) inflater.inflate(R.layout.lista_compra_detalle_producto, container, false);  
        // Interceptamos todos los clicks
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The back button lives in the activity header and is shared; it is made visible here and
        // rebound further down, so from now on it runs atras() instead of the activity's own
        // listener.
        DatosDino.atras.setVisibility(View.VISIBLE);
        DatosDino.inDetalleProducto=true;
 		tm = TabManager.getInstance();
 		nombre = (TextView)view.findViewById(R.id.nombreDetalleProducto);		
		desc = (TextView)view.findViewById(R.id.descripcionDetalleProducto);
		precioPro = (TextView)view.findViewById(R.id.precioDetalleProducto);
		// The standalone price label is hidden but is still filled below; the visible price comes
		// from the cart row and the comparison row.
		precioPro.setVisibility(View.GONE);
		foto = (ImageView)view.findViewById(R.id.fotoDetalleProducto);	
		productoCanario=(ImageView)view.findViewById(R.id.fotoCanario);
		productoPremium=(ImageView)view.findViewById(R.id.fotoPremium);
		numeroDinitos=(ImageView)view.findViewById(R.id.fotoDinitos);
    	listadoDetalleProducto = (ListView)view.findViewById(R.id.listadoDetalleProducto);        
        // The adapters only draw rows when the lists lay out, which happens after onCreateView
        // returns, so precioProducto is already set by then.
        adapter=new detalleOfertaAdapter(getActivity(),DatosDino.productoSeleccionado);
        listadoDetalleProducto.setAdapter(adapter); 
        nombre.setText(DatosDino.productoSeleccionado.getNombre());        
    	desc.setText(DatosDino.productoSeleccionado.getDesc());    	
    	comparador = (ListView)view.findViewById(R.id.comparadorPrecio);
        comAdapter=new comparadorAdapter(getActivity());
        comparador.setAdapter(comAdapter); 
        precioProducto="";
        // The offer price wins only when it is present, above zero and strictly below the normal
        // price. For example, precio "2.50" with oferta "1.99" gives "1.99", while oferta "0" or
        // "3.00" gives "2.5". getPrecio must hold a parseable number, or Float.valueOf throws.
        float pre=Float.valueOf(DatosDino.productoSeleccionado.getPrecio());
        if (DatosDino.productoSeleccionado.getPrecioOferta()!=null){
        	float oferta=Float.valueOf(DatosDino.productoSeleccionado.getPrecioOferta());
            if (oferta>0){
            	if (oferta<pre){
            		precioProducto=String.valueOf(oferta);
            		 // DecimalFormat "##.##" keeps at most two decimals and drops trailing zeros,
            		 // so 2.5 shows as "2.5 €" and 1.999 rounds to "2 €"; the decimal separator
            		 // follows the default locale.
            		 precioPro.setText(new DecimalFormat("##.##").format(oferta).toString()+" \u20ac");  
            	}else{
            		precioProducto=String.valueOf(pre);
            		precioPro.setText(new DecimalFormat("##.##").format(pre).toString()+" \u20ac");
            	}
            }else{
        		precioProducto=String.valueOf(pre);
            	precioPro.setText(new DecimalFormat("##.##").format(pre).toString()+" \u20ac");
        	}
        }else{
    		precioProducto=String.valueOf(pre);
        	precioPro.setText(new DecimalFormat("##.##").format(pre).toString()+" \u20ac");
    	}
        // Badges are only ever hidden here, never shown: a value of 0 hides the badge and any
        // other value leaves it as the layout set it.
        if (DatosDino.productoSeleccionado.getCanario()==0){
    		productoCanario.setVisibility(View.INVISIBLE);
    	}
    	if (DatosDino.productoSeleccionado.getPremium()==0){
    		productoPremium.setVisibility(View.INVISIBLE);
    	}
    	// With one or more dinitos, the icon for that count is drawn; with zero or fewer, both the
    	// dinito icon and the premium badge are hidden.
    	if (DatosDino.productoSeleccionado.getDinitos()>0){
    		imagenDinito(numeroDinitos, DatosDino.productoSeleccionado.getDinitos());
    	}else{
    		productoPremium.setVisibility(View.INVISIBLE);
    		numeroDinitos.setVisibility(View.INVISIBLE);
    	}    	
    	// Replacing the listener on the shared button means the last screen that binds it decides
    	// what back does; this one routes it to atras().
    	DatosDino.atras.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {							
				atras();			
			}
		});    	
		//Obtenemos la foto
		DatosDino.util.new bajarImagenes(DatosDino.productoSeleccionado.getFoto(), foto, 0).execute();
		tm = TabManager.getInstance();  	 	
 	    return view;
    }
    
    /**
     * Hides the back button and, only when a TabManager exists, sets
     * flag_volvemosDeDetalleProductoListado and estadoVistaMarcas before stepBack, so both are in
     * place when the earlier screen returns. With tm null, only the button is hidden.
     */
    public void atras(){
    	DatosDino.atras.setVisibility(View.GONE);
		if (tm!=null){
        	DatosDino.flag_volvemosDeDetalleProductoListado=true;
			DatosDino.estadoVistaMarcas="VistaProductosMarcas";
		 	tm.stepBack();
		}
    }
    
	//Imagenes dinitos
	public void imagenDinito(ImageView dinitos,int num){	    	
    	// Counts 1 to 9 each get their own drawable as the view background; 0, negatives and
    	// values above 9 match no case and leave the background unchanged, e.g. 12 keeps whatever
    	// was there.
    	switch (num){
    		case 1:
    			dinitos.setBackgroundResource(R.drawable.dinito1);
    			break;
    		case 2:
    			dinitos.setBackgroundResource(R.drawable.dinito2);
    			break;
    		case 3:
    			dinitos.setBackgroundResource(R.drawable.dinito3);
    			break;
    		case 4:
    			dinitos.setBackgroundResource(R.drawable.dinito4);
    			break;
    		case 5:
    			dinitos.setBackgroundResource(R.drawable.dinito5);
    			break;
    		case 6:
    			dinitos.setBackgroundResource(R.drawable.dinito6);
    			break;
    		case 7:
    			dinitos.setBackgroundResource(R.drawable.dinito7);
    			break;
    		case 8:
    			dinitos.setBackgroundResource(R.drawable.dinito8);
    			break;
    		case 9:
    			dinitos.setBackgroundResource(R.drawable.dinito9);
    			break;
    	}
    }
   
	/**
	 * The confirmation dialog cannot be closed by back or by an outside touch. Yes finishes the
	 * hosting activity and opens Login; No only closes the dialog.
	 */
	void salir(){
		final Dialog dialogo = new Dialog(getActivity());
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo2botones);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		text.setText(getString(R.string.Exit));
		Button aceptar = (Button)dialogo.findViewById(R.id.botonAceptar);
		Button cancelar = (Button)dialogo.findViewById(R.id.botonCancelar);
		aceptar.setText(getString(R.string.Yes));
		cancelar.setText(getString(R.string.No));
		aceptar.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {							
				dialogo.dismiss();															
				Intent k = new Intent(getActivity(), Login.class);
				// The host is finished before Login starts, so back from Login does not lead back
				// to it.
				getActivity().finish();
				startActivity(k);	
			}
		});
		cancelar.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {						
				dialogo.dismiss();								
			}
		});
		dialogo.show();	
	}
	
	/**
	 * Comparison list that reports a single row; each row's content is chosen by its position, not
	 * by getItem.
	 */
	public class comparadorAdapter extends BaseAdapter {
    	private Context mContext;   
    	public comparadorAdapter(Context c) {
    		mContext = c;
    	}
    	public int getCount() {
    		return 1;
    	}
    	public Integer getItem(int position) {
    		return 0;
    	}
    	public long getItemId(int position) {
    		return position;
    	}
    	@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
    		final HolderComparador holder;    		
			if (convertView == null){	
				LayoutInflater myInflater = LayoutInflater.from(mContext);
		    	convertView = myInflater.inflate(R.layout.lista_compra_vista_elemento_comparador, null);			
		    	holder = new HolderComparador();
		    	holder.nombreSupermercado= (TextView) convertView
		    	        .findViewById(R.id.nombreSupermercado);
		    	holder.precioProducto = (TextView) convertView
		    	        .findViewById(R.id.precioSupermercado);
		    	convertView.setTag(holder);
			}else{
				holder = (HolderComparador) convertView.getTag();
			}	
			// Parsed again on every draw. Position 0 shows the price unchanged in white on green;
			// later positions add a fixed 0.10 or 0.15, so 1.99 becomes 2.09 or 2.14.
			float precio=Float.valueOf(precioProducto);
			if (position==0){	
				holder.nombreSupermercado.setText("Hiperdino");
				holder.nombreSupermercado.setTextColor(Color.WHITE);
				convertView.setBackgroundColor(Color.rgb(33, 152, 100));
				holder.precioProducto.setText(String.valueOf(new DecimalFormat("##.##").format(precio).toString())+" \u20ac");
				holder.precioProducto.setTextColor(Color.WHITE);
			}else if (position==1){
				holder.nombreSupermercado.setText("Mercadona");
				convertView.setBackgroundColor(Color.rgb(255,206,31));
				holder.nombreSupermercado.setTextColor(Color.BLACK);
				precio=(float)(precio+0.1);
				holder.precioProducto.setText(String.valueOf(new DecimalFormat("##.##").format(precio).toString())+" \u20ac");
				holder.precioProducto.setTextColor(Color.BLACK);
			}else{        		
        		holder.nombreSupermercado.setText("Spar");
        		convertView.setBackgroundColor(Color.rgb(246, 233, 134));
        		holder.nombreSupermercado.setTextColor(Color.BLACK);
        		precio=(float)(precio+0.15);
        		holder.precioProducto.setText(String.valueOf(new DecimalFormat("##.##").format(precio).toString())+" \u20ac");
        		holder.precioProducto.setTextColor(Color.BLACK);
			}
    		return convertView;
    	}
    	public class HolderComparador {				
    		public TextView nombreSupermercado;
    		public TextView precioProducto;
    	}
    }
    
	/**
	 * Cart control for the product passed in: one row with the effective price, the quantity
	 * already in the cart, and plus and minus buttons. The vibrator service is fetched once and
	 * used on every tap.
	 */
	public class detalleOfertaAdapter extends BaseAdapter {
    	private Context mContext;   
    	private DatosProductos producto;
    	private Vibrator myVib;
    	
    	public detalleOfertaAdapter(Context c, DatosProductos produ) {
    		mContext = c;
    		producto=produ;
    		myVib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
    	}
    	public int getCount() {
    		return 1;
    	}
    	public Integer getItem(int position) {
    		return 0;
    	}
    	public long getItemId(int position) {
    		return position;
    	}
    	@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
    		final HolderCarritoDetalleProducto holder;
    		
			if (convertView == null){	
				LayoutInflater myInflater = LayoutInflater.from(mContext);
		    	convertView = myInflater.inflate(R.layout.lista_compra_vista_elemento_carrito_detalle, null);			
		    	holder = new HolderCarritoDetalleProducto();
		    	holder.precioProductoCarrito = (TextView) convertView
		    	        .findViewById(R.id.precioProductoCarrito);
		    	holder.numeroArticulosProducto = (TextView) convertView
		    	        .findViewById(R.id.numeroArticulosCarrito);		    	
		    	holder.sumarProducto = (Button) convertView
		    	        .findViewById(R.id.botonSumarProducto);
		    	holder.restarProducto = (Button) convertView
		    	        .findViewById(R.id.botonRestarProducto);		    	
		    	convertView.setTag(holder);
			}else{
				holder = (HolderCarritoDetalleProducto) convertView.getTag();
			}    		
    		
			float precio=Float.valueOf(precioProducto);
			holder.precioProductoCarrito.setText(String.valueOf(new DecimalFormat("##.##").format(precio).toString())+" \u20ac");
			// The quantity is read from the cart on each draw, which is why the click handlers
			// only call notifyDataSetChanged instead of writing to this TextView themselves.
			holder.numeroArticulosProducto.setText(String.valueOf(DatosDino.datCarrito.articulosProductoPorId(producto.getId())));
			// Listeners are set on every getView, not only when the row is inflated, so a recycled
			// row always acts on this adapter's producto and replaces any earlier listener.
			holder.sumarProducto.setOnClickListener(new View.OnClickListener() {          
		        public void onClick(View v) {
		        	myVib.vibrate(DatosDino.time_vibration);
		        	// Adds one unit with precioProducto as its price, so an offer price is what
		        	// goes into the cart. The header then shows datCarrito.totalArticulos and
		        	// totalCompra, formatted like the other prices.
		        	DatosDino.datCarrito.addProducto(producto.getNombre(), producto.getId(), 
							   						 producto.getEan(),producto.getDesc(), precioProducto, 
							   						 producto.getPeso(),producto.getFoto(), producto.getDinitos());
		        	notifyDataSetChanged();         
		        	DatosDino.totalCarrito.setText(String.valueOf(DatosDino.datCarrito.totalArticulos()));                                                                                                                                              
		        	DatosDino.compraTotalCabecera.setText(String.valueOf(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra()))+" \u20ac");
		        }
		    } );
			holder.restarProducto.setOnClickListener(new View.OnClickListener() { 
		        public void onClick(View v) {                                              
		        	myVib.vibrate(DatosDino.time_vibration);           
		        	// Removes one unit by id, then refreshes the row and the header. The item
		        	// count is read from the first element of DatosDino.Carrito; when that list is
		        	// empty, the count becomes "0" and the total text is cleared, overriding the
		        	// total just written.
		        	DatosDino.datCarrito.delArticulo(producto.getId());
		        	notifyDataSetChanged(); 
		        	DatosDino.compraTotalCabecera.setText(String.valueOf(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra()))+" \u20ac");
		        	if(DatosDino.Carrito.size()>0)
		        		DatosDino.totalCarrito.setText(String.valueOf(DatosDino.Carrito.get(0).totalArticulos()));
		        	else{
		        		DatosDino.totalCarrito.setText("0");
		        		DatosDino.compraTotalCabecera.setText("");
		        	}
		        }
		    } );
    		return convertView;
    	}
    	public class HolderCarritoDetalleProducto {		
    		
    		public TextView precioProductoCarrito;
    		public TextView numeroArticulosProducto;
    		public Button sumarProducto;
    		public Button restarProducto;
	    }
    } 
	
    /**
     * Fragment has no back callback of its own; the host must call this for the device back key to
     * follow the same path as the header button.
     */
    public void onBackPressed(){
    	atras();
    }
}
