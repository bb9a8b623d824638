/*
 * Parses a JSON array of offer catalogues received in the launching Intent and shows a grid in
 * which each cell carries one catalogue's first image and its description. Tapping a cell collects
 * that catalogue's image list and opens CatalogoOfertas with it. With exactly one catalogue the
 * grid is skipped and that catalogue opens at once. The parsing methods fill static arrays that
 * the adapter and the outgoing Intents read afterwards, so each must run before its reader. The
 * back button and back key return to CatalogoOfertasMain with the same json, and a "push" receiver
 * is active between onResume and onPause.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galbelor.dinoturno.DatosGlobales;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CatalogoOfertasProvincias extends Activity {

	/**
	 * Starts as an empty array, so the length checks in onCreate and the parsing loops still work
	 * when the incoming json fails to parse.
	 */
	private JSONArray catalogosArray = new JSONArray();

	private String codProvincia;

	private String json;
	
	/**
	 * Static and indexed by catalogue position, in step with descripciones: entry i is the cover
	 * of catalogue i. The adapter's constructor also assigns it.
	 */
	static String[] imagenesPortada;
	
	static String [] descripciones;
	
	/**
	 * Holds the image list of the last catalogue chosen. ObtenerCatalogo sets it just before it is
	 * put into the Intent for CatalogoOfertas.
	 */
	static String [] catalogo;
	
	GridView gridView;
	
	private EasyTracker tracker;
	
	/**
	 * Registered in onResume and unregistered in onPause, so each registration has a matching
	 * removal.
	 */
	private BroadcastReceiverPush miReceiver;
	
	private Button btn_back;
	
	/**
	 * Process-wide singleton. It is configured in onCreate only on the grid path, before any cell
	 * calls displayImage.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built only on the grid path and left null when a single catalogue opens directly; only the
	 * adapter reads it.
	 */
	protected DisplayImageOptions options;	
		
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.catalogo_ofertas_provincias);
		
		tracker = EasyTracker.getInstance(this);
		miReceiver = new BroadcastReceiverPush();
			
		DatosDino.util = new Utility(this);
		
		gridView = (GridView) findViewById(R.id.catalogos_gridView);
		
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
			codProvincia = extras.getString("provincia");			
			json = extras.getString("json");			
		}

		// Both extras stay null when the Intent carries no extras. In that case new
		// JSONArray(null) throws, as malformed json does; the exception is only printed, and
		// catalogosArray stays empty, so the grid shows no catalogue.
		DatosGlobales.log.SystemLog("JSON Recuperado: "+json, DatosGlobales.activar_log);
		try {
			catalogosArray = new JSONArray(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Control por si solo existe un catálogo, se accede directamente a los cupones
		if(catalogosArray.length() == 1){
			
			// Must run before catalogo is put into the Intent, so that the extra holds the images
			// of index 0. finish() removes this screen from the back stack, since it would only
			// show a one-cell grid.
			ObtenerCatalogo(json, 0);
			Intent intent = new Intent(this, CatalogoOfertas.class);
			intent.putExtra("json", json);				
			intent.putExtra("catalogo", catalogo);
			startActivity(intent);
			finish();
			
		}
		else{
		
		
			// Create global configuration and initialize ImageLoader with this configuration
			File cacheDir = new File(getCacheDir(),"HiperdinoCache");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			// Five loader threads decode images into bitmaps no larger than 480x800. They are
			// stored in an unlimited disk cache under the app cache directory, with file names
			// derived from a hash of the URI.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(CatalogoOfertasProvincias.this)
			.threadPoolSize(5)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCacheSize(10 * 1024 * 1024)
			.memoryCache(new UsingFreqLimitedMemoryCache(2000000))
			.memoryCacheExtraOptions(480, 800)
			.discCacheExtraOptions(480, 800, null)
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.build();
		
			// The later resetViewBeforeLoading(true) takes effect over the earlier false. Images
			// are cached on disk only, not in memory. RGB_565 uses 2 bytes per pixel, so a 480x800
			// image takes 480*800*2 = 768,000 bytes.
			options = new DisplayImageOptions.Builder()	
					.showImageForEmptyUri(R.drawable.imagen_no_disponible)
					.showImageOnLoading(R.drawable.loading_animation)
					.showImageOnFail(R.drawable.imagen_no_disponible)
					.resetViewBeforeLoading(false)
					.cacheOnDisk(true)
					.cacheInMemory(false)
					.resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300))					
					.build();
					
			// Only the first configuration applied in the process is kept, because the loader is a
			// singleton shared by every screen that uses it.
			if (!imageLoader.isInited()){
		        ImageLoader.getInstance().init(config);
			}
		
			// Has to run before the adapter is built, because getView and getCount read
			// imagenesPortada and descripciones.
			ObtenerPrimeraImagenCatalogo(json);
				
			gridView.setAdapter(new ImageAdapter(this, imagenesPortada));
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
					
					// The grid position equals the catalogue's index in catalogosArray, because
					// the covers were added in array order.
					ObtenerCatalogo(json, position);
					Intent intent = new Intent(CatalogoOfertasProvincias.this, CatalogoOfertas.class);
					intent.putExtra("json", json);				
					intent.putExtra("catalogo", catalogo);
					startActivity(intent);
					finish();
				}
			});		
		
		}
		
		// Wired on both paths. On the single-catalogue path this screen is already finishing, so
		// the button is never used there.
		btn_back = (Button) findViewById(R.id.botonAtras);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CatalogoOfertasProvincias.this, CatalogoOfertasMain.class);
				intent.putExtra("json", json);
				CatalogoOfertasProvincias.this.startActivity(intent);
				CatalogoOfertasProvincias.this.finish();
			}
		});			
		
	}
	
	/**
	 * Fills imagenesPortada with the first image of each catalogue and descripciones with its
	 * description. The two arrays share the same index. A catalogue whose image list is empty
	 * gets an empty cover. A JSONException stops the loop and both static arrays keep the entries
	 * read before it.
	 */
	public void ObtenerPrimeraImagenCatalogo(String json){
		
		String imagenes;
		String imagen;
		String descripcion;
		
		DatosGlobales.log.SystemLog("ObtenerPrimeraImagen - json : " +json, DatosGlobales.activar_log);
		
		List<String> listaImagenesPortada = new ArrayList<String>();
		List<String> listaDescripciones = new ArrayList<String>();
		 
	 	try {
			for (int i=0; i<catalogosArray.length(); i++) {
				// The "Imagenes" value is read as text and parsed into an array of image URIs on
				// the next line.
				imagenes = catalogosArray.getJSONObject(i).getString("Imagenes");				
				JSONArray imagenesArray = new JSONArray(imagenes);
				descripcion = catalogosArray.getJSONObject(i).getString("Descripcion");
				
				// optString(0) gives an empty string for a catalogue with no images, and the
				// loader shows the showImageForEmptyUri drawable for it.
				imagen = imagenesArray.optString(0);
				listaImagenesPortada.add(imagen);
				listaDescripciones.add(descripcion);
				
			}
			
			imagenesPortada = listaImagenesPortada.toArray(new String[listaImagenesPortada.size()]);
			descripciones = listaDescripciones.toArray(new String[listaDescripciones.size()]);
			DatosGlobales.log.SystemLog("Imágenes de portada: " +listaImagenesPortada, DatosGlobales.activar_log);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Rebuilt after a failure as well, so neither array is null afterwards and getCount
			// and getView can index them safely.
			imagenesPortada = listaImagenesPortada.toArray(new String[listaImagenesPortada.size()]);
			descripciones = listaDescripciones.toArray(new String[listaDescripciones.size()]);
		}
	 	
	
	}

	/**
	 * Stores every image of the catalogue at index numero into the static catalogo array, and
	 * records a view event for it. If numero is out of range, catalogo becomes an empty array; if
	 * its data fails to parse, catalogo keeps only the images read before the failure.
	 */
	public void ObtenerCatalogo(String json, int numero){
		
		String imagenes;
		String imagen;
		String id;
		List<String> listaImagenes = new ArrayList<String>();
		
		try {
			// Scans the whole array but reads only the entry whose index equals numero. For
			// example, with four catalogues and numero 2, only i == 2 parses Id and Imagenes.
			for (int i=0; i<catalogosArray.length(); i++) {				
				if(i == numero){
					id = catalogosArray.getJSONObject(i).getString("Id");
					imagenes = catalogosArray.getJSONObject(i).getString("Imagenes");
					
					JSONArray imagenesArray = new JSONArray(imagenes);					
					// Keeps the order in which the images are stored, so CatalogoOfertas receives
					// them in that sequence.
					for (int j=0; j<imagenesArray.length(); j++){
						imagen = imagenesArray.getString(j);
						listaImagenes.add(imagen);
					}																	
					
					// Only the two province codes below send an analytics event. Any other code,
					// or none (back from CatalogoOfertas, whose Intent carries only the json),
					// opens the catalogue without tracking.
					if("000911".equals(codProvincia)){
						tracker.send(MapBuilder
							    .createEvent("Ofertas","Ver Catálogo Tenerife", id, 1L)
							    .build()
							   );
					}
					else if("000901".equals(codProvincia)){
						tracker.send(MapBuilder
							    .createEvent("Ofertas","Ver Catálogo Las Palmas", id, 1L)
							    .build()
							   );
					}
					
				}
			}
			
			catalogo = listaImagenes.toArray(new String[listaImagenes.size()]);
			
			DatosGlobales.log.SystemLog("Imágenes del catálogo "+numero +": " +listaImagenes, DatosGlobales.activar_log);
	
		} catch (JSONException e) {
			e.printStackTrace();
			catalogo = listaImagenes.toArray(new String[listaImagenes.size()]);
		}
	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key, CatalogoOfertasMain is started with the same json and this screen
        // finishes. Any other key gets only the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent(this, CatalogoOfertasMain.class);
        	intent.putExtra("json", json);
        	startActivity(intent);
        	finish();
        }

        return super.onKeyDown(keyCode, event);
    }

	public class ImageAdapter extends BaseAdapter {
		private Context context;

		public ImageAdapter(Context ctx, String[] images) {
			context = ctx;
			imagenesPortada = images;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			// A view is inflated only the first time; a recycled one is reused. Label and image are
			// bound on every call, so a reused cell shows the catalogue at its new position.
			if (convertView == null) {
				View gridView = new View(context);
				v = inflater.inflate(R.layout.catalogo_ofertas_provincias_item, null);
			} else {
				v = convertView;
			}

			    TextView label = (TextView) v.findViewById(R.id.grid_item_label);
			    ImageView image = (ImageView) v.findViewById(R.id.grid_item_image);
			    // Assumes descripciones is at least as long as imagenesPortada, which holds
			    // because both are filled by the same loop.
			    label.setText(descripciones[position]);	    
			    
			    // The load runs asynchronously, and the listener is called back on its outcome. On
			    // failure a short Toast names the kind of error.
			    imageLoader.displayImage(imagenesPortada[position], image, options, new SimpleImageLoadingListener() {
			    	@Override
			    	public void onLoadingStarted(String imageUri, View view) {
			    	
			    	}

			    	@Override
			    	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			    		String message = null;
			    		switch (failReason.getType()) {
			    			case IO_ERROR:
			    				message = "Error de Entrada/Salida";
			    				break;
			    			case DECODING_ERROR:
			    				message = "La imagen no se puede decodificar";
			    				break;
			    			case NETWORK_DENIED:
			    				message = "Las descargas están denegadas";
			    				break;
			    			case OUT_OF_MEMORY:
			    				message = "Error por memoria excedida";
			    				break;
			    			case UNKNOWN:
			    				message = "Error desconocido";
			    				break;}

			    			Toast.makeText(CatalogoOfertasProvincias.this, message, Toast.LENGTH_SHORT).show();
			    		}

			    		 @Override
					     public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					        
					     }
			    });
			    
			    
			    // The tag records which grid position this ImageView was last bound to.
			    image.setTag(position); 
			    
			    DatosGlobales.log.SystemLog("Imagen de portada: " +imagenesPortada[position], DatosGlobales.activar_log);
				 
						
			    	
			
			return v;
			
		}


		@Override
		public int getCount() {
			// The number of cells equals the number of catalogues parsed before any JSON error.
			return imagenesPortada.length;
		}


		@Override
		public Object getItem(int position) {
			return null;
		}


		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
		
		DatosGlobales.log.SystemLog("ONSTART - CatalogoOfertasProvincia", DatosGlobales.activar_log);
		  
		// Setting the screen name first makes the app-view hit below count under it. The hit is
		// sent on every onStart, including on return from another screen.
		tracker.set("&cd","Ofertas Seleccionar Catálogo");
		tracker.send(MapBuilder.createAppView().build());
		
			
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		DatosGlobales.log.SystemLog("ONRESUME - CatalogoOfertasProvincia", DatosGlobales.activar_log);
		// The receiver only gets "push" broadcasts while this screen is in the foreground.
		registerReceiver(miReceiver, new IntentFilter("push"));
		
	}

	@Override 
	protected void onPause(){
		super.onPause();
		
		DatosGlobales.log.SystemLog("ONPAUSE - CatalogoOfertasProvincia", DatosGlobales.activar_log);
		unregisterReceiver(miReceiver);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		DatosGlobales.log.SystemLog("ONSTOP - CatalogoOfertasProvincia", DatosGlobales.activar_log);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
    protected void onDestroy() {
        DatosGlobales.log.SystemLog("onDestroy CatalogoOfertasProvincia", DatosGlobales.activar_log);
        super.onDestroy();
       
    }
	
	
}
