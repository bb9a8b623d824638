/*
 * Search fragment for the shopping list: it flattens every product list in DatosDino.map into
 * DatosDino.ProductosBuscador, keeps their names in nombresArray and filters those names as the
 * user types. Each change to the search box rebuilds the adapter, either with the names containing
 * the typed text or, when the box is empty, with all names through setData. Tapping a name looks
 * the product up by exact name, stores it in DatosDino.productoSeleccionado and advances the tab
 * to the detail fragment; stepBack pops fragments off the current tab's stack.
 */
package com.galbelor.hiperdino;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.dinoturno.DatosGlobales;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class ListaCompraBuscador extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, android.widget.AdapterView.OnItemClickListener
{
	private View view;
	private ListView listado;
	private EditText buscador;
	private TabManager tm;
	private TextView cabecera;
	private buscadorAdapter CAdapter;
	private ArrayList<String> nombresProductos;
	/**
	 * Snapshot of all names taken when the view is created; setData rebuilds the full list from
	 * it.
	 */
	private String[] nombresArray;
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
    {  
		view = (RelativeLayout)inflater.inflate(  R.layout.lista_compra_buscador2, container, false);
		cabecera = (TextView)view.findViewById(R.id.textoCabeceraTab);
		cabecera.setText(R.string.search);
		tm = TabManager.getInstance();
		
		listado = (ListView)view.findViewById(R.id.listadoBuscador);
		buscador = (EditText)view.findViewById(R.id.barraBusqueda);
		
		DatosGlobales.log.SystemLog("Activamos flag_volvemosDeBuscador", DatosGlobales.activar_log);
		DatosDino.flag_volvemosDeDetalleProductoOtro = true;

		listado.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list only has rows once the text watcher has built CAdapter, so CAdapter
				// here is the adapter currently shown.
				String nombre = CAdapter.getItem(position);
				buscarProductoPorNombre(nombre);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's visibility rather than setting one fixed
				// state.
				if (imm != null)
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
		
		buscador.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Clearing the box restores the full name list; any other text filters the names
				// held in nombresProductos.
				if (buscador.getText().length() != 0)
				{
					String texto =buscador.getText().toString();
					setSearchResult(texto);
				}
				else
					setData();
			}
		});
		
		rellenarNombreProductos();

    
        return view;  
    } 

    public void rellenarNombreProductos(){
    	
    	// Must run first: it refreshes DatosDino.ProductosBuscador, which both the name array and
    	// buscarProductoPorNombre read.
    	cargarProductos();
    	
    	Log.e("Numero productos", " "+DatosDino.ProductosBuscador.size());
    	nombresProductos = new ArrayList<String>();
    	for (int i=0; i<DatosDino.ProductosBuscador.size(); i++)
    	{
    		nombresProductos.add(DatosDino.ProductosBuscador.get(i).getNombre());
    	}
    	nombresArray = new String[nombresProductos.size()];
    	// nombresArray lists names in ProductosBuscador order, duplicates included.
    	nombresArray=nombresProductos.toArray(nombresArray);  
    	
    }


	/**
	 * Resets the filter source to all names and lists them all, as after the box is cleared.
	 */
	public void setData()
	{
		nombresProductos = new ArrayList<String>();
		CAdapter = new buscadorAdapter(getActivity());
	
		for (int i = 0; i < nombresArray.length; i++) 
		{
			CAdapter.addItem(nombresArray[i]);
			nombresProductos.add(nombresArray[i]);
		}




		listado.setAdapter(CAdapter);
	}



	
	public void setSearchResult(String texto)
	{

    	
		CAdapter = new buscadorAdapter(getActivity());


		// Filters from nombresProductos, which holds every name rather than the previous result,
		// so deleting characters widens the result again.
		for(String temp: nombresProductos)
		{
            // Case-insensitive substring test in the device locale: "le" matches both "Leche" and
            // "Galletas".
            if(temp.toLowerCase(Locale.getDefault()).contains(texto.toLowerCase(Locale.getDefault())))
            {
            	CAdapter.addItem(temp);
            }
		}
		listado.setAdapter(CAdapter);

	}
	public void cargarProductos(){
		
		// Replaced with a fresh list on each call, so products are never added twice; order
		// follows the map's iteration order.
		DatosDino.ProductosBuscador = new ArrayList<DatosProductos>();
		for (Map.Entry<String, ArrayList<DatosProductos>> entry : DatosDino.map.entrySet() ) 
		{
			ArrayList<DatosProductos> dato = entry.getValue();
			for (int i=0; i< dato.size(); i++){
				DatosDino.ProductosBuscador.add(dato.get(i));
			
				
			}
		}
	}

	
	
	/**
	 * Exact, case-sensitive name match; with duplicate names the first product in
	 * ProductosBuscador wins, and an unknown name leaves the selection and the screen unchanged.
	 */
	public void buscarProductoPorNombre(String nombre) {
		boolean encontrado = false;
		for (int i=0; i< DatosDino.ProductosBuscador.size(); i++){
			if (DatosDino.ProductosBuscador.get(i).getNombre().equals(nombre)){
				DatosDino.productoSeleccionado = DatosDino.ProductosBuscador.get(i);
				encontrado = true;
				break;
			}
		}

		if(encontrado)
		{
			verDetalleProducto();
		}
	      
	}
	
	private void verDetalleProducto() 
	{
		tm = TabManager.getInstance();
		ListaCompraDetalleProducto f = new ListaCompraDetalleProducto();
	
		// TabManager pushes the detail fragment on the current tab, where stepBack can later pop
		// it.
		tm.advanceTo(f);
	}

	public void stepBack()
	{
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		// Removes the tab's top fragment; the tab must still hold at least one fragment when this
		// runs.
		ft.remove(tm.mLastTab.fragments.pop());

		// With nothing left there is no fragment to reattach, so only the removal is committed.
		if (tm.mLastTab.fragments.isEmpty())
		{
			ft.commit();
		}
		else
		{
			// Show again the previous fragment of the tab
			ft.attach(tm.mLastTab.fragments.peek());
			ft.commit();
			// Runs the transaction at once so the reattached fragment is in place before stepBack
			// returns.
			getActivity().getSupportFragmentManager().executePendingTransactions();
		}
	}
	

    /**
     * Holds its own name list; each addItem notifies the ListView, so building a result of n names
     * triggers n notifications.
     */
    public class buscadorAdapter extends BaseAdapter
    {
    	
        public class HolderCategoria 
        {  
              
            public TextView nombreCategoria; 
            

        } 
        private ArrayList<String> nombres = new ArrayList<String>();
        private Context mContext;
              
        public buscadorAdapter(Context mContext) 
        {  
              super(); 
              this.mContext = mContext;
      
          			
        } 
          
        
        public void addItem(String item) 
        { 
      
      
              nombres.add(item); 
   
          
              notifyDataSetChanged(); 
        } 
      
          @Override  
          public int getCount() 
          {  
              return nombres.size();  
          }  
          
      
          @Override  
          public String getItem(int position)
          {  
              return nombres.get(position);  
          }  
      
          @Override  
          public long getItemId(int position) 
          {  
              return position;  
          }  
      

          @Override
          public View getView(final int position, View convertView, ViewGroup parent) 
          {  
      
                 HolderCategoria mHolder;  
                 // Inflates a row only when no view is recycled; recycled rows reuse the TextView
                 // stored in their tag.
                 if (convertView == null) 
                 {  
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.lista_compra_vista_elemento_categorias, null); 
                  
                        mHolder = new HolderCategoria(); 
                  
                        mHolder.nombreCategoria = (TextView) convertView.findViewById(R.id.nombreCategorias); 
                        

         
                        convertView.setTag(mHolder); 
                  } 

              else 
              {  
                 mHolder = (HolderCategoria) convertView.getTag();  
              } 
              

              
               
        
                  String nombre = nombres.get(position); 
                  mHolder.nombreCategoria.setText(nombre); 
                  
        
              return convertView; 
                   
            } 
           
    } 
		
	
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
           // Returning false leaves the editor action to the default handling.
           return false;
    }
    
    @Override
    public void onClick(View v) {
           
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Reports this fragment as a screen view to Google Analytics each time it starts.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set(Fields.SCREEN_NAME, "Lista Compra Buscador");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops the analytics activity tracking for the hosting activity whenever this fragment
		// stops.
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}

	/**
	 * Taps on the list go to the anonymous listener set in onCreateView; this override does
	 * nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
}
