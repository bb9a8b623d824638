/*
 * Shows an offer catalogue as swipeable pages, one per image URI in the catalogo extra, with a dot
 * indicator and images loaded through Universal Image Loader. onCreate reads the extras, prepares
 * the disk cache, display options and the shared loader, then binds MyPagerAdapter to the pager.
 * The json extra is kept only to be handed back. Both the back button and a back press on the
 * first page parse it to choose between CatalogoOfertasMain and CatalogoOfertasProvincias. The
 * push receiver is active only between onResume and onPause, and an analytics screen view is sent
 * on each start.
 */
package com.galbelor.hiperdino;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.viewpagerindicator.CirclePageIndicator;
import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.libraries.TouchImageView;
import com.galbelor.libraries.ZoomableImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class CatalogoOfertas extends FragmentActivity{
	
	private BroadcastReceiverPush miReceiver;
	private ZoomableImageView imageZoom;
	/**
	 * Image URIs, one per pager page; the array length is the page count.
	 */
	private String[] catalogo;
	/**
	 * Holds the image view of the most recently instantiated page; each instantiateItem call
	 * overwrites it.
	 */
	private TouchImageView imageTouch;
	private Button btn_back;
	private MyPagerAdapter adapter;
	private ViewPager pager = null;
	/**
	 * Raw offers JSON from the previous screen. It is parsed only to decide where back navigation
	 * goes and is passed on unchanged.
	 */
	private String json;
	
	//UniversalImageLoader
	protected ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
	/**
	 * Display settings built in onCreate and shared by every page's image load.
	 */
	protected DisplayImageOptions options;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.catalogo_ofertas);
        
        miReceiver = new BroadcastReceiverPush();
        
        // Replaces the shared Utility and WebServiceDino instances in DatosDino with ones bound to
        // this activity.
        DatosDino.util = new Utility(this);
		
		DatosDino.ws = new WebServiceDino(this);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Both extras stay null when the intent has no bundle; getCount then throws on
			// catalogo.length.
			catalogo = bundle.getStringArray("catalogo");
			json = bundle.getString("json");
		}
		
		DatosGlobales.log.SystemLog("Catálogo Recuperado: "+catalogo, DatosGlobales.activar_log);
		
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter();		
		
		/**UniversalImageLoader**/
		File cacheDir = new File(getCacheDir(), "HiperdinoCache"); 
		// The disk cache sits under the app's cache directory, and mkdir creates only this single
		// level.
		if(!cacheDir.exists()) //Si el directorio no exite se crea
			cacheDir.mkdir(); 

		//Configuración básica de la imagen
	    options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.imagen_no_disponible)
				.showImageOnLoading(R.drawable.loading_animation)
				.showImageOnFail(R.drawable.imagen_no_disponible)
				.resetViewBeforeLoading(false)
				.cacheOnDisk(true)
				.cacheInMemory(false)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
		// Create global configuration and initialize ImageLoader with this config
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.threadPoolSize(5)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCacheSize(10 * 1024 * 1024)
			.memoryCache(new UsingFreqLimitedMemoryCache(2000000))
			.memoryCacheExtraOptions(1024, 1024) // max width, max height
			.discCacheExtraOptions(1024, 1024, null)
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.build();
		
		// The loader is a process-wide singleton, so the configuration built above takes effect
		// only if no earlier screen initialised it. Its numbers are a 10 * 1024 * 1024 =
		// 10,485,760-byte memory cache size, images capped at 1024x1024, and disk files named by a
		// hash of the URI.
		if (!imageLoader.isInited()) {
			imageLoader.init(config);
		}
		
		
		//PageAdapter
		pager.setAdapter(adapter);
		
		
		//Indicator
		CirclePageIndicator circleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		// The indicator takes its dot count from the pager's adapter, so the adapter must be set
		// before this call.
		circleIndicator.setViewPager(pager);
		
		
		btn_back = (Button) findViewById(R.id.botonAtras);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				//Ir a CatalogoOfertasMain o CatalogoOfertasProvincias
				
				JSONArray catalogoArray = null;
				
				try {
					// Malformed json throws JSONException here, which leaves catalogoArray null.
					catalogoArray = new JSONArray(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Intent i;
				
				// One entry, or a json that failed to parse above, leads back to province
				// selection; several entries lead to the provinces screen.
				if(catalogoArray == null || catalogoArray.length()==1){
					i = new Intent(CatalogoOfertas.this, CatalogoOfertasMain.class); //llamada al SELECT PROVINCIA
				}else{
					i = new Intent(CatalogoOfertas.this, CatalogoOfertasProvincias.class);
				}
				
				// The json is forwarded unchanged, so the next screen receives the same offers
				// data this one got.
				i.putExtra("json", json);
				startActivity(i);
				// Finishing keeps this catalogue off the back stack.
				finish();
				
			}
		});		
    }
	
			
	private class MyPagerAdapter extends PagerAdapter{	
			
	    @Override
	    public int getCount() {
	        return catalogo.length;
	    }	  
	    
	    @Override
	    public Object instantiateItem(View collection, int position) {
	        LayoutInflater inflater = (LayoutInflater) collection.getContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        int resId = 0;
	        resId = R.layout.catalogo_ofertas_slide_page;
	        
	        // The page is inflated with no parent and is attached to the pager by addView below.
	        View view = inflater.inflate(resId, null);
	        
	        //ImageView
	        imageTouch = (TouchImageView) view.findViewById(R.id.imageIndex);
	        
	        // Connectivity is checked per page, so without a connection the dialog can be shown
	        // once for each page the pager instantiates.
	        if(Utility.hasInternet(CatalogoOfertas.this)){
	        	
	        	// The URI at this page's index is loaded into the page's image view with the
	        	// shared options. Failures reach the listener below.
	        	imageLoader.displayImage(catalogo[position], imageTouch, options, new SimpleImageLoadingListener() {
	    			@Override
	    			public void onLoadingStarted(String imageUri, View view) {
	    			}
	
	    			@Override
	    			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	    				String message = null;
	    				// Maps the failure type to a message shown as a short toast. For example,
	    				// DECODING_ERROR shows "La imagen no se puede decodificar".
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
	    						break;
	    						}
	    				
	    				Toast.makeText(CatalogoOfertas.this, message, Toast.LENGTH_SHORT).show();
	
	    			}
	
	    			@Override
	    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    			}
	    		});
	        	
	        }else{
	        	NoInternet();
	        }
	        
	        ((ViewPager) collection).addView(view,0);
	
	        // The view itself is the key object, and isViewFromObject matches it by identity.
	        return view;
	    }
	    
	    @Override
	    public void destroyItem(View collection, int position, Object view) {
	        ((ViewPager) collection).removeView((View) view);
	    }
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == ((View) object);
	    }	    
	    
	    @Override
	    public Parcelable saveState() {
	        // Returns no saved state, so nothing from the adapter survives recreation;
	        // restoreState ignores what it gets.
	        return null;
	    }
	    
	    @Override
	    public void restoreState(Parcelable arg0, ClassLoader arg1) {
	    	
	    }
	    
		
	}
	
	/**
	 * Shows a dialog that cannot be cancelled. Its only button opens MainMenu and finishes this
	 * screen, so without a connection the user cannot stay on the catalogue.
	 */
	public void NoInternet() {
		
		DatosGlobales.log.MensajeLogs("CatalogoOfertas", "No hay Internet => Mostramos mensaje", "i", DatosGlobales.activar_log);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.atencion)
        	   .setMessage(getString(R.string.no_conexion_catalogo))
        	   .setCancelable(false)
               .setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int id) {            		   
            	       Intent i = new Intent(CatalogoOfertas.this, MainMenu.class);
            	       startActivity(i);
            	       CatalogoOfertas.this.finish();
            	   }
               });
		
		AlertDialog alert = builder.create();
    			
		alert.show();
		
	}
	
	/**
	 * On the first page a back press leaves the catalogue exactly as the back button does. On any
	 * later page it moves one page back, for example from page 3 to page 2.
	 */
	@Override
	public void onBackPressed() {
		//Realizar funcionalidad si en la primera slide
		if(pager.getCurrentItem()==0){
			//Finalizar Activity y volver a la selección de provincia o de catálogo
			
			JSONArray catalogoArray = null;
			
			try {
				catalogoArray = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Intent i;
			
			// Same rule as the back button: one entry or a parse failure goes to
			// CatalogoOfertasMain, otherwise to CatalogoOfertasProvincias.
			if(catalogoArray == null || catalogoArray.length()==1){
				i = new Intent(CatalogoOfertas.this, CatalogoOfertasMain.class); //llamada al SELECT PROVINCIA
			}else{
				i = new Intent(CatalogoOfertas.this, CatalogoOfertasProvincias.class);
			}
			
			i.putExtra("json", json);
			startActivity(i);
			finish();
		}else{
			//Volver a la slide anterior
			pager.setCurrentItem(pager.getCurrentItem()-1);
		}
		
	}
	
	//GOOGLE ANALYTICS
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker easyTracker = EasyTracker.getInstance(this);

	    // The "&cd" field sets the screen name that the following app-view hit reports.
	    easyTracker.set("&cd", "Ofertas Ver Catálogo");
		easyTracker.send(MapBuilder.createAppView().build());
	}
    
    
	@Override
	public void onResume() {		
		super.onResume();
		DatosGlobales.log.SystemLog("ONRESUME - CatalogoOfertas", DatosGlobales.activar_log);
		// Must stay paired with unregisterReceiver in onPause, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		registerReceiver(miReceiver,  new IntentFilter("push"));
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		DatosGlobales.log.SystemLog("ONPAUSE - CatalogoOfertas", DatosGlobales.activar_log);
		unregisterReceiver(miReceiver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		DatosGlobales.log.SystemLog("ONSTOP - CatalogoOfertas", DatosGlobales.activar_log);
		// Reports the activity stop to EasyTracker.
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy() {		
		
		if(imageZoom!=null){
			imageZoom.removeCallbacks(null);
			imageZoom=null;
		}
		
		DatosGlobales.log.SystemLog("onDestroy CatalogoOfertas", DatosGlobales.activar_log);		
		super.onDestroy();
		
	}
	
}
