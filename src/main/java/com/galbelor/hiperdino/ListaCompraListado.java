/*
 * Shows a browsable product list inside a tab, switching between a nested category tree and an
 * alphabetical brand list with a side letter index, and lets the user open a product's detail or
 * add it to the cart. Navigation state lives in static fields of DatosDino (the category stack
 * UltimasCategoriasAccedidas, estadoVistaMarcas, posicionUltimaMarca, flag_estamosEnCategorias and
 * the return flags), so onCreateView reads them to rebuild whichever screen was showing when the
 * user left. The shared back button DatosDino.atras either pops one category level or returns from
 * a brand's products to the brand list. Which adapter is currently set on the ListView decides
 * what a row tap does: categories descend or show products, brands load that brand's products, and
 * products open ListaCompraDetalleProducto through TabManager.
 */
package com.galbelor.hiperdino;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.dinoturno.DatosGlobales;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeSet;

/**
 * As an InterfazDino, the fragment receives finished operations through Request and redraws the
 * list from their result or from the cached product map.
 */
public class ListaCompraListado extends Fragment implements InterfazDino {

	private View view;
	private Button botonMarcas;
	private Button botonCategorias;
	/**
	 * Letter index; it is made visible only while the brand list is the adapter and hidden in
	 * every category or product view.
	 */
	private ListaCompraSideBar indexBar;
	/**
	 * Built and filled once per onCreateView by buscarElementosBarraLateral, then reused every
	 * time the brand list is shown again.
	 */
	private marcasAdapter Madapter ;
	private categoriasAdapter CAdapter;
	/**
	 * Its reference is compared with listado.getAdapter() in the brand branch of the row click
	 * handler to tell a product list from the brand list.
	 */
	private productosAdapter PAdapter;
	private ListView listado;
	private TabManager tm;
	private TextView cabecera;
	/**
	 * Id of the last leaf category opened; it is the key into DatosDino.map for that category's
	 * products and stays empty until a leaf is tapped.
	 */
	private String id = "";
	/**
	 * Products of the selected brand; row positions tapped in the brand product list index into
	 * this list, so it must be the same list given to PAdapter.
	 */
	private ArrayList<DatosProductos> productosPorMarca = new ArrayList<DatosProductos>();
	private EasyTracker tracker;

	/**
	 * ONCREATE - Creamos la parte GRÁFICA 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		view = (RelativeLayout) inflater.inflate(R.layout.lista_compra_listado2, container, false);
		
		tracker = EasyTracker.getInstance(getActivity());	
		
		cabecera=(TextView)view.findViewById(R.id.textoCabeceraTab); 
		cabecera.setText(R.string.listado);

		tm = TabManager.getInstance();
		DatosDino.inListado = true;

		// Utility is recreated with the current activity on each view creation; it loads brands,
		// brand products and product images.
		DatosDino.util = new Utility(getActivity());
		listado = (ListView) view.findViewById(R.id.listado);
		botonMarcas = (Button)view.findViewById(R.id.botonMarcas);
		botonCategorias = (Button)view.findViewById(R.id.botonCategorias);
		indexBar = (ListaCompraSideBar)view.findViewById(R.id.sideBar);
		Madapter = new marcasAdapter(getActivity());
		// The brand list must be split into letter sections before any branch below sets Madapter
		// on the ListView.
		ArrayList<String> marcasProductos = DatosDino.util.cargarMarcas();
		
		buscarElementosBarraLateral(marcasProductos);
		
		// First entry into the screen: start at the root categories and clear any remembered brand
		// state.
		if(DatosDino.flag_iniciaListaCompra){
			botonMarcas.setBackgroundResource(R.drawable.boton_off_listado);
			botonCategorias.setBackgroundResource(R.drawable.boton_on_listado);
			botonMarcas.setTextColor(getResources().getColor(R.color.verdeCategoria));
			botonCategorias.setTextColor(getResources().getColor(R.color.blanco));
			
			CAdapter = new categoriasAdapter(getActivity(),DatosDino.Categorias);
			listado.setAdapter(CAdapter);
			// The stack's bottom entry is always the root list and its top is the list on screen;
			// an empty list on top marks that a leaf category's products are showing.
			DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
			DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
			DatosDino.flag_volvemosDeDetalleProductoListado = false;
			DatosDino.flag_iniciaListaCompra = false;
			DatosDino.posicionUltimaMarca = null;
			DatosDino.estadoVistaMarcas = null;
			DatosDino.flag_estamosEnCategorias=true;
			indexBar.setVisibility(View.GONE);
			DatosDino.atras.setVisibility(View.GONE);
		}else{
			DatosGlobales.log.SystemLog("flag_estamosEnCategorias: "+DatosDino.flag_estamosEnCategorias,DatosGlobales.activar_log);
			// Coming back to the categories side: either restore a leaf's products or restart from
			// the root.
			if(DatosDino.flag_estamosEnCategorias){
				// Only when returning from a detail opened from this list are the products of
				// idUltimaCategoria shown again; the stack is left as it was, so Back still pops
				// back to the category list.
				if(!DatosDino.flag_volvemosDeDetalleProductoOtro && DatosDino.flag_volvemosDeDetalleProductoListado){
					DatosGlobales.log.SystemLog("Entramos para mostrar PRODUCTOS cuando volvemos de DetalleProducto",DatosGlobales.activar_log);
					DatosDino.flag_volvemosDeDetalleProductoListado = false;
					DatosDino.atras.setVisibility(View.VISIBLE);
					indexBar.setVisibility(View.GONE);
					PAdapter = new productosAdapter(getActivity(), DatosDino.map.get(DatosDino.idUltimaCategoria),R.layout.lista_compra_vista_elemento_producto,1);
					listado.setAdapter(PAdapter);					
				}else{	
					// Any other return rebuilds the stack with only the root list.
					DatosGlobales.log.SystemLog("Cargo Listado Categoría Padre",DatosGlobales.activar_log);
					DatosGlobales.log.SystemLog("NumeroCategorias: "+DatosDino.Categorias.size(),DatosGlobales.activar_log);
					DatosGlobales.log.SystemLog("NumeroTodasCategorias: "+DatosDino.UltimasCategoriasAccedidas.size(),DatosGlobales.activar_log);
					DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
					DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
					DatosDino.flag_volvemosDeDetalleProductoListado = false;
					DatosDino.flag_iniciaListaCompra = false;
					DatosDino.posicionUltimaMarca = null;
					DatosDino.estadoVistaMarcas = null;
					CAdapter = new categoriasAdapter(getActivity(),DatosDino.Categorias);
					listado.setAdapter(CAdapter);
					indexBar.setVisibility(View.GONE);
				}
			}else{		
				botonMarcas.setBackgroundResource(R.drawable.boton_on_listado);
				botonMarcas.setTextColor(getResources().getColor(R.color.blanco));;
				botonCategorias.setBackgroundResource(R.drawable.boton_off_listado);
				botonCategorias.setTextColor(getResources().getColor(R.color.verdeCategoria));
				// Both states restore the product list of the remembered brand, reloading
				// productosPorMarca so tapped positions match the rows shown.
				if(DatosDino.estadoVistaMarcas.equals("VistaProductosMarcas") || DatosDino.estadoVistaMarcas.equals("VistaDetalleMarcas")){
					DatosGlobales.log.SystemLog("Entramos para mostrar Productos cuando volvemos de DetalleProducto",DatosGlobales.activar_log);
					DatosGlobales.log.SystemLog("EstadoVistaMarcas: "+DatosDino.estadoVistaMarcas,DatosGlobales.activar_log);
					DatosGlobales.log.SystemLog("flagVolvemosDeDetalleProductos: "+DatosDino.flag_volvemosDeDetalleProductoListado,DatosGlobales.activar_log);
					DatosGlobales.log.SystemLog("posicionUltimaMarca: "+DatosDino.posicionUltimaMarca,DatosGlobales.activar_log);
					DatosDino.flag_volvemosDeDetalleProductoListado = false;    
					String marca = DatosDino.posicionUltimaMarca;		
					indexBar.setVisibility(View.GONE);
					productosPorMarca = DatosDino.util.cargarProductosLetra(marca);
					PAdapter = new productosAdapter(getActivity(),productosPorMarca,R.layout.lista_compra_vista_elemento_producto,1);
					listado.setAdapter(PAdapter);
					DatosDino.atras.setVisibility(View.VISIBLE);
				}else{
					// The brand list is restored with the side index attached to the ListView.
					if(DatosDino.estadoVistaMarcas.equals("VistaListadoMarcas")){
						DatosGlobales.log.SystemLog("Entramos para mostrar MARCAS cuando volvemos de otra opción",DatosGlobales.activar_log);
						DatosDino.flag_estamosEnCategorias = false;
						listado.setAdapter(Madapter);
						listado.setFooterDividersEnabled(true);
						indexBar.setListView(listado);
						indexBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// In categories, Back drops the top stack entry and shows the new top; with stack [root,
		// sub, empty], one tap shows sub and a second shows root and hides the button. In brands,
		// Back always returns to the brand list.
		DatosDino.atras.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(DatosDino.flag_estamosEnCategorias){
					if(DatosDino.UltimasCategoriasAccedidas.size()>1){
						DatosDino.UltimasCategoriasAccedidas.remove(DatosDino.UltimasCategoriasAccedidas.size()-1);
						CAdapter = new categoriasAdapter(getActivity(),DatosDino.UltimasCategoriasAccedidas.get(DatosDino.UltimasCategoriasAccedidas.size()-1));
						listado.setAdapter(CAdapter);				
					}
					if((DatosDino.UltimasCategoriasAccedidas.size()-1) ==0)
						DatosDino.atras.setVisibility(View.GONE);

				}else{
					DatosDino.estadoVistaMarcas = "VistaListadoMarcas";
					listado.setAdapter(Madapter);
					listado.setFooterDividersEnabled(true);
					indexBar.setListView(listado);
					indexBar.setVisibility(View.VISIBLE);
					DatosDino.atras.setVisibility(View.GONE);
					DatosDino.flag_estamosEnCategorias = false;

				}
			}
		});
		
		// Tap handling depends on the current mode and on what the top of the stack or the adapter
		// is.
		listado.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				//Comprobamos si estamos en Categorías
				if(DatosDino.flag_estamosEnCategorias){
					//Comprobamos si estamos en La última categoría
					if(DatosDino.UltimasCategoriasAccedidas.get( DatosDino.UltimasCategoriasAccedidas.size()-1).size()==0){
						// An empty list on top means a leaf's products are shown, so pos indexes
						// DatosDino.map.get(id).
						DatosGlobales.log.SystemLog("VerDetalleProducto / pos: "+pos,DatosGlobales.activar_log);
						// Saved so onCreateView can rebuild this product list after the detail
						// screen returns.
						DatosDino.idUltimaCategoria = ListaCompraListado.this.id;
						verDetalleProducto(DatosDino.map.get(ListaCompraListado.this.id),pos);
					}else{
						//Comprobamos que la posición del elemento en el que hemos pinchado tiene categorías y true si las tiene
						if(DatosDino.UltimasCategoriasAccedidas.get( DatosDino.UltimasCategoriasAccedidas.size()-1).get(pos).getSubcategorias().size()>0){
							// The level is entered only when its first subcategory is not null;
							// otherwise the tap changes nothing.
							if(DatosDino.UltimasCategoriasAccedidas.get( DatosDino.UltimasCategoriasAccedidas.size()-1).get(pos).getSubcategorias().get(0)!=null){
								//Si tiene subcategorías sacamos un listado con ellas
								DatosGlobales.log.SystemLog("Subcategoría > 0",DatosGlobales.activar_log);
								// The same subcategory list feeds the adapter and is pushed on the
								// stack, so Back can show the parent list again.
								CAdapter = new categoriasAdapter(getActivity(),DatosDino.UltimasCategoriasAccedidas.get( DatosDino.UltimasCategoriasAccedidas.size()-1).get(pos).getSubcategorias());
								DatosDino.UltimasCategoriasAccedidas.add(DatosDino.UltimasCategoriasAccedidas.get(DatosDino.UltimasCategoriasAccedidas.size()-1).get(pos).getSubcategorias());
								listado.setAdapter(CAdapter);
								DatosDino.atras.setVisibility(View.VISIBLE);
							}
						}else{
							// A category without subcategories is a leaf: remember its id, push an
							// empty marker list and show its products from DatosDino.map.
							DatosGlobales.log.SystemLog("Subcategoría <= 0",DatosGlobales.activar_log);
							DatosDino.atras.setVisibility(View.VISIBLE);
							ListaCompraListado.this.id = DatosDino.UltimasCategoriasAccedidas.get(DatosDino.UltimasCategoriasAccedidas.size()-1).get(pos).getId();
							// The empty marker sends the next row tap to the product detail branch
							// and gives Back a level to pop.
							DatosDino.UltimasCategoriasAccedidas.add(new ArrayList<DatosCategorias>());
							DatosGlobales.log.SystemLog("No hay Internet - Cogemos los datos de la caché",DatosGlobales.activar_log);
							PAdapter = new productosAdapter(getActivity(),DatosDino.map.get(ListaCompraListado.this.id),R.layout.lista_compra_vista_elemento_producto,1);
							listado.setAdapter(PAdapter);
						}
					}					
				}else{
					//Comprobamos si estamos en un listado de productos o en un listado de marcas cuando hacemos click en un elemento del listado.
					if(listado.getAdapter()==PAdapter){
						// The adapter reference tells product rows from brand rows.
						indexBar.setVisibility(View.GONE);
						DatosDino.atras.setVisibility(View.VISIBLE);
						// Recorded so a later onCreateView rebuilds this brand's product list.
						DatosDino.estadoVistaMarcas = "VistaDetalleMarcas";
						verDetalleProducto(productosPorMarca,pos);	
					}else{
						//Si es una Marca sacamos un listado de Productos
						String marca = Madapter.getItem(pos);
						// Separator rows hold a single letter, so length 1 or less ignores taps on
						// section headers; a brand whose name is one character is ignored as well.
						if(marca.length()>1){
							indexBar.setVisibility(View.GONE);
							// posicionUltimaMarca holds the brand name itself, which
							// cargarProductosLetra reloads from on return.
							DatosDino.posicionUltimaMarca = marca;
							DatosDino.estadoVistaMarcas = "VistaProductosMarcas";
							productosPorMarca = DatosDino.util.cargarProductosLetra(marca);
							PAdapter = new productosAdapter(getActivity(),productosPorMarca,R.layout.lista_compra_vista_elemento_producto,1);
							listado.setAdapter(PAdapter);
							DatosDino.atras.setVisibility(View.VISIBLE);						
						}
					}
				}						
			}
		});
		
		// Switching to categories always restarts at the root; estadoVistaMarcas keeps its last
		// value.
		botonCategorias.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				botonMarcas.setBackgroundResource(R.drawable.boton_off_listado);
				botonCategorias.setBackgroundResource(R.drawable.boton_on_listado);
				botonMarcas.setTextColor(getResources().getColor(R.color.verdeCategoria));
				botonCategorias.setTextColor(getResources().getColor(R.color.blanco));
				
				CAdapter = new categoriasAdapter(getActivity(),DatosDino.Categorias);
				listado.setAdapter(CAdapter);
				DatosDino.UltimasCategoriasAccedidas = new ArrayList<ArrayList<DatosCategorias>>();
				DatosDino.UltimasCategoriasAccedidas.add(DatosDino.Categorias);
				DatosDino.flag_estamosEnCategorias=true;
				indexBar.setVisibility(View.GONE);
				DatosDino.atras.setVisibility(View.GONE);
			}
		});
		
		// Switching to brands shows the full brand list and records that state for later rebuilds.
		botonMarcas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				botonMarcas.setBackgroundResource(R.drawable.boton_on_listado);
				botonMarcas.setTextColor(getResources().getColor(R.color.blanco));;
				botonCategorias.setBackgroundResource(R.drawable.boton_off_listado);
				botonCategorias.setTextColor(getResources().getColor(R.color.verdeCategoria));
				listado.setAdapter(Madapter);
				DatosDino.estadoVistaMarcas = "VistaListadoMarcas";
				DatosDino.flag_estamosEnCategorias = false;
				listado.setFooterDividersEnabled(true);
				indexBar.setListView(listado);
				indexBar.setVisibility(View.VISIBLE);
			}
		});
		
		return view;
	}
	
	/**
	 * ONCLICK - Botón que nos devuelve al Menú Principal
	 */
	public void btnAtras(){
		// Replaces whatever listener DatosDino.atras holds, including the one set in onCreateView,
		// with one that starts MainMenu and finishes the current activity.
		DatosDino.atras.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity(),
						MainMenu.class);
				startActivity(i);
				getActivity().finish();

			}
		});	
	}
	
	/**
	 * MARCAS ADAPTER - Adaptador para pintar en el ListView las Marcas y los elementos de la barra lateral
	 */
	public class marcasAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Two row kinds: brand names and single-letter section headers.
		 */
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		private ArrayList<String> mData = new ArrayList<String>();
		/**
		 * Raw TreeSet of Integer row positions that are headers; contains(position) autoboxes the
		 * int, so it matches the stored Integer values.
		 */
		private TreeSet mSeparatorsSet = new TreeSet();

		private LayoutInflater mInflater;
		private Context context;


		public marcasAdapter(Context cont) {
			context = cont;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Duplicate brand names are dropped, so each brand appears once even if the source list
		 * repeats it.
		 */
		public void addItem(final String item) {
			if(!mData.contains(item)){
				mData.add(item);
				notifyDataSetChanged();
			}

		}

		/**
		 * Headers are not deduplicated; the position recorded is the index just appended. For
		 * letters A and B with brands Avena, Azul and Bosque the rows are [A, Avena, Azul, B,
		 * Bosque] and the headers are {0, 3}.
		 */
		public void addSeparatorItem(final String item) {
			mData.add(item);
			// save separator position
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep header and item rows in separate recycling pools, so a recycled
			// view's tag always holds the holder built for its type.
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public String getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			// Writes every bind to standard output.
			System.out.println("getView " + position + " " + convertView + " type = " + type);
			if(convertView==null){
				holder = new ViewHolder();
				switch (type) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.lista_compra_vista_elemento_categorias, null);
					holder.textView = (TextView)convertView.findViewById(R.id.nombreCategorias);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.lista_compra_header_marcas, null);
					holder.textView = (TextView)convertView.findViewById(R.id.textoCabeceraMarcas);
					break;
				}
				convertView.setTag(holder);
			}else{	
				holder = (ViewHolder)convertView.getTag();
			}

			// Each bind re-attaches the index bar to the ListView and shows it.
			indexBar.setListView(listado);
			indexBar.setVisibility(View.VISIBLE);

			holder.textView.setText(mData.get(position));

			return convertView;
		}

		public class ViewHolder {
			public TextView textView;
		}

		/**
		 * Returns the first row whose uppercased first character equals section, which is the
		 * header row because headers precede their brands; in the example above, section 'B'
		 * returns 3. It returns -1 when no row matches.
		 */
		@Override
		public int getPositionForSection(int section) {
			// La sección '#' lleva al principio del listado
			if (section != 35) {
				for (int j = 0; j < mData.size(); j++) {
					String l = mData.get(j);
					char firstChar = l.toUpperCase(Locale.getDefault()).charAt(0); 
					if (firstChar == section) {
						return j;
					} 
				}
				return -1;
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

	}
	
	/**
	 * BUSCAR ELEMENTOS PARA LA BARRA LATERAL - Obtenemos todas las letras que se pondrán en la barra lateral
	 */
	private void buscarElementosBarraLateral(ArrayList<String> elementos){

		// Sorts the caller's list in place, ignoring case, then collects each distinct uppercased
		// first letter into DatosDino.barraLateral, skipping a space. For each letter it adds a
		// header followed by every brand starting with it. Brands beginning with a space therefore
		// never appear, and every element must be non-empty, because charAt(0) throws on an empty
		// string.
		Collections.sort(elementos,String.CASE_INSENSITIVE_ORDER);
		// Replaced on every call, so it holds only the letters of the latest brand list.
		DatosDino.barraLateral = new ArrayList<Character>();
		for(int i = 0; i<elementos.size();i++){
			String elemento = elementos.get(i);
			char firstChar = elemento.toUpperCase(Locale.getDefault()).charAt(0);
			if(!DatosDino.barraLateral.contains(firstChar)){
				if(firstChar!=' ')
					DatosDino.barraLateral.add(firstChar);
			}
		}
		for(int j = 0;j<DatosDino.barraLateral.size();j++){
			Madapter.addSeparatorItem(String.valueOf(DatosDino.barraLateral.get(j)));
			for(int i = 0;i<elementos.size();i++){
				String elemento = elementos.get(i);
				if(elemento.toUpperCase(Locale.getDefault()).charAt(0) == DatosDino.barraLateral.get(j)){
					Madapter.addItem(elemento);
				}
			}					
		}
	}

	/**
	 * VER DETALLE PRODUCTOS AL PINCHAR CUALQUIER ELEMENTO DEL LISTADO
	 */
	private void verDetalleProducto(ArrayList<DatosProductos> productos,int pos){
		// The chosen product is put in the shared DatosDino field before advancing to the detail
		// fragment; pos must be a valid index of productos.
		DatosDino.productoSeleccionado = productos.get(pos);
		tm = TabManager.getInstance();
		ListaCompraDetalleProducto f = new ListaCompraDetalleProducto();
		DatosGlobales.log.SystemLog("Detalle Producto: Pos="+pos+" / "+tm,DatosGlobales.activar_log);
		tm.advanceTo(f);
	}

	/**
	 * CATEGORIAS ADAPTER - Adaptador que pinta las categorías en los ListView y ListView secundarios al listado principal
	 */
	public class categoriasAdapter extends BaseAdapter 
	{
		private Context mContext;
		private ArrayList<DatosCategorias> stringArray ; 

		public categoriasAdapter(Context mContext,ArrayList<DatosCategorias> arr) {
			this.mContext = mContext;
			stringArray = arr;
		}
		public int getCount() {
			return stringArray.size();
		}
		/**
		 * Always returns 0; the tap handler reads categories from the stack, not through getItem.
		 */
		public Integer getItem(int position) {
			return 0;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderCategoria holder;
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(R.layout.lista_compra_vista_elemento_categorias,null);
				holder = new HolderCategoria();
				holder.nombreCategoria = (TextView) convertView.findViewById(R.id.nombreCategorias);
				convertView.setTag(holder);
			} else {
				holder = (HolderCategoria) convertView.getTag();
			}
			// A null entry or name leaves the text as it is, so a recycled row keeps its earlier
			// label.
			if(stringArray.get(position)!=null){
				if(stringArray.get(position).getNombre()!=null)
					holder.nombreCategoria.setText(stringArray.get(position).getNombre());
			}
			return convertView;
		}
		public class HolderCategoria
		{
			public TextView nombreCategoria; 
		}
	}

	/**
	 * PRODUCTOS ADAPTER - Adaptador que saca por pantalla el listado de Productos
	 */
	public class productosAdapter extends BaseAdapter{
		private Context mContext;
		private int layout;
		private ArrayList<DatosProductos> produ ; 
		/**
		 * Overwritten on each getView; the cart listener below does not use it, only the captured
		 * position.
		 */
		private HolderProducto holder;
		private Vibrator myVib;
		/**
		 * Passed to bajarImagenes with each image request.
		 */
		private int opcion;

		public productosAdapter(Context mContext,ArrayList<DatosProductos> productos,int layout,int op) {
			this.mContext = mContext;
			produ = productos;
			this.layout = layout;
			this.opcion = op;
			myVib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(layout,null);
				holder = new HolderProducto();
				holder.nombreProducto = (TextView) convertView.findViewById(R.id.nombreProductoListado);
				holder.descProducto= (TextView) convertView.findViewById(R.id.descProductoListado);
				holder.precioProducto= (TextView) convertView.findViewById(R.id.precioProductoListado);
				holder.anhadirCarrito =(Button) convertView.findViewById(R.id.addProductoCarrito);
				holder.foto = (ImageView) convertView.findViewById(R.id.fotoProductoListado);
				convertView.setTag(holder);
			} else {
				holder = (HolderProducto) convertView.getTag();
			}
			holder.nombreProducto.setText(produ.get(position).getNombre());
			holder.descProducto.setText(produ.get(position).getDesc());
			// The price is turned into a float and formatted with at most two decimals and no
			// trailing zeros: 3.5 prints "3.5 €", 2.0 prints "2 €", 1.256 prints "1.26 €"; the
			// decimal separator follows the default locale.
			holder.precioProducto.setText(new DecimalFormat("##.##").format(Float.valueOf(produ.get(position).getPrecio()))+" €");
			// A reused row shows the placeholder until this product's photo arrives, or for good
			// when it has none.
			holder.foto.setImageResource(R.drawable.imagen_no_disponible);
			if(produ.get(position).getFoto()!=null){
				// Images load in the background for each bind.
				DatosDino.util.new bajarImagenes(produ.get(position).getFoto(), holder.foto,opcion).execute();				
			}

			// Each bind sets a fresh listener on the button, replacing the one from the row's
			// earlier position, and captures the final position.
			holder.anhadirCarrito.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {	
					
					// Sends an analytics event labelled with the product EAN and a value of 1 for
					// each add.
					tracker.send(MapBuilder
						      .createEvent("Lista Compra",
						    		  	   "Añadir Producto",
						    		  	   produ.get(position).getEan(),
						    		  	   1L)
						      .build());
					
					// The cart receives the product's fields one by one rather than the product
					// object.
					DatosDino.datCarrito.addProducto(produ.get(position).getNombre(),produ.get(position).getId(),
							 
							 produ.get(position).getEan(),
							 
							 produ.get(position).getDesc(),
							 
							 produ.get(position).getPrecio(), 
							 produ.get(position).getPeso(),
							 
							 produ.get(position).getFoto(),
							 
							 produ.get(position).getDinitos());
									
					myVib.vibrate(DatosDino.time_vibration); 
					// Header counters are refreshed from the first Carrito entry and the cart
					// total, with the total formatted like the row prices.
					DatosDino.totalCarrito.setText(String.valueOf(DatosDino.Carrito.get(0).totalArticulos()));
					DatosDino.compraTotalCabecera.setText(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra())+" €");	
					
					
				}
			});
			return convertView;
		}

		public class HolderProducto
		{
			public TextView nombreProducto;
			public TextView descProducto;
			public TextView precioProducto;
			public Button anhadirCarrito; 
			public ImageView foto;
		}

	}

	
	/**
	 * REQUEST - Cada vez que se termina una operación este método procesa su resultado
	 */
	@Override
	public void Request(String result,int operation, int Http_Status_Code) {
		// Only the two operations below are handled; any other code is ignored.
		switch(operation){
		// CASOS EN LOS QUE SE PODRÁ UTILIZAR LA CACHÉ
		case Operation_DescargarProductosListado:
			DatosGlobales.log.MensajeLogs("Operation_DescargarProductosListado", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
			// On 200 the downloaded DatosDino.productosListado is shown and flag_guardarEnCache is
			// set; an exception while building the adapter is logged and the list keeps its
			// previous adapter.
			if(Http_Status_Code==200){
				try{
					DatosGlobales.log.SystemLog("Llamamos a ProductosAdapter",DatosGlobales.activar_log);
					DatosDino.flag_guardarEnCache = true;
					PAdapter = new productosAdapter(getActivity(),DatosDino.productosListado,R.layout.lista_compra_vista_elemento_producto,1);
					listado.setAdapter(PAdapter);	
				}catch(Exception e){
					DatosGlobales.log.MensajeLogs("Operation_DescargarProductosListado", "No se ha podido Descargar los Productos", "e", DatosGlobales.activar_log);
				}		
			}else{
				DatosGlobales.log.MensajeLogs("Operation_DescargarProductosListado", "Error 400", "i", DatosGlobales.activar_log);
				//Si no hay Internet accedemos a la caché
				DatosGlobales.log.SystemLog("No hay Internet - Cogemos los datos de la caché",DatosGlobales.activar_log);
				// Any other status falls back to the cached products of the last leaf category id.
				PAdapter = new productosAdapter(getActivity(),DatosDino.map.get(id),R.layout.lista_compra_vista_elemento_producto,1);
				listado.setAdapter(PAdapter);
			}
			break;
		case Operation_RecuperarDatosCache:
			DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
			if(Http_Status_Code==200){
				DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Datos recuperados de la caché", "i", DatosGlobales.activar_log);
				// A successful cache read clears flag_recuperarDeCache.
				DatosDino.flag_recuperarDeCache = false;
			}else{
				DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Error 400", "i", DatosGlobales.activar_log);
			}
			break;
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		DatosGlobales.log.SystemLog("ONSTART - ListaCompraListado",DatosGlobales.activar_log);
		// The screen name is set before the app view hit is sent, so the hit carries that name.
		tracker.set("&cd", "Lista Compra Productos");
		tracker.send(MapBuilder.createAppView().build());	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		DatosGlobales.log.SystemLog("ONRESUME - ListaCompraListado",DatosGlobales.activar_log);
	}

	@Override
	public void onStop() {
		super.onStop();
		DatosGlobales.log.SystemLog("ONSTOP - ListaCompraListado",DatosGlobales.activar_log);
		// Reports the activity stop to EasyTracker whenever this fragment stops.
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}	
}
