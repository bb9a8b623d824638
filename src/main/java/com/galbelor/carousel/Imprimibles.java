/*
 * Fetches a list of image URLs from the web service, shows them as an overlapping carousel and
 * lets the user share the centred image. onCreate points the shared DatosDino helpers at this
 * activity, configures the process-wide ImageLoader and, when online, asks for the list. Request
 * turns the reply into the static imagenes array and only then attaches the adapter and the circle
 * indicator. The share button loads the current URL through ImageLoader, writes the bitmap into a
 * new MediaStore entry and opens a chooser. The back button, the back key and every error dialog
 * start MainMenu and finish this activity.
 */
package com.galbelor.carousel;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.galbelor.hiperdino.BroadcastReceiverPush;
import com.galbelor.hiperdino.DatosDino;
import com.galbelor.hiperdino.InterfazDino;
import com.galbelor.hiperdino.MainMenu;
import com.galbelor.hiperdino.R;
import com.galbelor.hiperdino.Utility;
import com.galbelor.hiperdino.WebServiceDino;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements InterfazDino so that web-service replies arrive through Request.
 */
public class Imprimibles extends FragmentActivity implements InterfazDino {

	private BroadcastReceiverPush miReceiver;
	public ViewPager pager;
	public MyPagerAdapter adapter;
	/**
	 * Static and filled only in Request. The share button indexes it with the pager's current
	 * item, so it must hold the list before the adapter is attached.
	 */
	public static String[] imagenes;
	public static final int PAGES = 1;
	public static final int LOOPS = 1;
	/**
	 * Integer division: 1 * 1 / 2 = 0.
	 */
	public static final int FIRST_PAGE = PAGES * LOOPS / 2;
	public static final float BIG_SCALE = 0.6f;
	public static final float SMALL_SCALE = 0.3f;
	/**
	 * 0.6f - 0.3f, about 0.3.
	 */
	public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
	private Bitmap icon;
	private Button btn_back;
	private EasyTracker tracker;
	/**
	 * Replaced on every share press. It is never added to the layout and serves only as a load
	 * target for ImageLoader.
	 */
	ImageView imageView;

	/**
	 * ImageLoader is a singleton, so every activity that calls getInstance works with this same
	 * loader.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.imprimibles_carousel_main);
		tracker = EasyTracker.getInstance(this);
		miReceiver = new BroadcastReceiverPush();
		// These static helpers are replaced on each creation so that they work with this activity.
		DatosDino.util = new Utility(Imprimibles.this);
		DatosDino.ws = new WebServiceDino(Imprimibles.this);

		pager = (ViewPager) findViewById(R.id.myviewpager);
		adapter = new MyPagerAdapter(Imprimibles.this, getSupportFragmentManager());
		//HASH CODE FILE NAME GENERATOR
		//Creamos un directorio para almacenar la caché dentro de "/data/package_name/cache"
		File cacheDir = new File(getCacheDir(), "HiperdinoCache");
		if (!cacheDir.exists())
			cacheDir.mkdir();

		// Disk caching is on and memory caching is off, so repeat loads come from cacheDir.
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory. Each image
		// fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.imagen_no_disponible)
				.showImageOnLoading(R.drawable.loading_animation)
				.showImageOnFail(R.drawable.imagen_no_disponible)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(false)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		// Five loader threads. The two memory figures are 10 * 1048576 = 10485760 bytes and 2 *
		// 1000000 = 2000000 bytes. The disk cache in cacheDir has no size limit and names its
		// files by the hash code of the URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(Imprimibles.this)
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(10 * 1048576)
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000000)) // 2 Mb
				.memoryCacheExtraOptions(1024, 1024)
				.discCacheExtraOptions(1024, 1024, null)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();

		// Only the first creation initialises the singleton. On later creations the config built
		// above is discarded.
		if (!imageLoader.isInited()) 
			imageLoader.init(config);

		// The list arrives in Request under Operation_DescargarImprimibles. Without a connection,
		// NoInternet's dialog blocks the screen.
		if (Utility.hasInternet(Imprimibles.this)){
			DatosGlobales.log.MensajeLogs("Imprimibles", "Hay Internet", "i", DatosGlobales.activar_log);
			DatosDino.ws.GetImprimibles(this);
		}
		else
			NoInternet();

		btn_back = (Button) findViewById(R.id.botonAtras);
		btn_back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			Intent i = new Intent(Imprimibles.this, MainMenu.class);  
			startActivity(i);
			finish(); }});

		Button btnShare = (Button) findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

			// Until the list is downloaded there is no page, and no image, to share.
			if (pager.getAdapter() == null)
				return;

			//EVENTO DE GOOGLE ANALYTICS POR PULSAR EL BOTÓN COMPARTIR
			tracker.send(MapBuilder.createEvent(
					"Imprimibles",                  		// Event category (required)
					"Compartir",                   			// Event action (required)
					imagenes[pager.getCurrentItem()],       // Event label
					1L)                             		// Event value
					.build());



			// The loader needs a view to load into. This one exists only so that onLoadingComplete
			// receives the bitmap.
			imageView = new ImageView(Imprimibles.this);

			DatosGlobales.log.SystemLog("URL imagen: " + imagenes[pager.getCurrentItem()], DatosGlobales.activar_log);

			imageLoader.displayImage(imagenes[pager.getCurrentItem()], imageView, options, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					String message = null;
					// Maps each listed failure type to the Spanish message shown in the toast.
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "Error de Entrada/Salida";
						break;
					case DECODING_ERROR:
						message = "La imagen no se puede decodificar";
						break;
					case NETWORK_DENIED:
						message = "Las descargas est\u00e1n denegadas";
						break;
					case OUT_OF_MEMORY:
						message = "Error por memoria excedida";
						break;
					case UNKNOWN:
						message = "Error desconocido";
						break;
					}
					Toast.makeText(Imprimibles.this, message, Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					Intent share = new Intent(Intent.ACTION_SEND);  
					share.setType("image/jpeg");  
					// Every successful press inserts a new image entry into shared external
					// storage, so sharing the same image twice stores it twice.
					ContentValues values = new ContentValues();  
					values.put(MediaStore.Images.Media.TITLE, "Imprimible Dino");  
					values.put(MediaStore.Images.Media.DISPLAY_NAME, "Imprimible Dino");  
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");  
					Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
					try (OutputStream outstream = getContentResolver().openOutputStream(uri)) {
						// The image is written as JPEG at quality 100 into the new MediaStore
						// entry, and the stream is closed even if the write fails. If there is no
						// entry or the write fails, the error is printed and shown, and the
						// chooser does not open.
						if (!loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, outstream))
							throw new IOException("No se ha podido escribir la imagen");
					} catch (Exception e) {  
						System.err.println(e.toString());  
						Toast.makeText(Imprimibles.this, "Error de Entrada/Salida", Toast.LENGTH_SHORT).show();
						return;
					}  
					// The chooser gets the content URI of the MediaStore entry rather than a file
					// path, so the receiving app reads the image through the content resolver.
					share.putExtra(Intent.EXTRA_STREAM, uri);  
					share.putExtra(Intent.EXTRA_SUBJECT, "Imprimible Dino");  
					startActivity(Intent.createChooser(share, "Compartir imagen"));

				}
			});
		}});
	}

	/**
	 * Shown when there is no connection at startup. The dialog cannot be dismissed, and its only
	 * button leaves for MainMenu.
	 */
	public void NoInternet() {
		DatosGlobales.log.MensajeLogs("Imprimibles", "No hay Internet => Mostramos mensaje", "i", DatosGlobales.activar_log);
		AlertDialog.Builder builder = new AlertDialog.Builder(Imprimibles.this);
		builder.setTitle(R.string.atencion).setMessage(getString(R.string.no_conexion_imprimibles)).setCancelable(false)
		.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int id) {

			Intent i = new Intent(Imprimibles.this, MainMenu.class);
			startActivity(i);
			finish();

			}}); 
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void Request(String result, int operation, int Http_Status_Code) { 

		switch (operation) {

		case Operation_DescargarImprimibles:

			DatosGlobales.log.MensajeLogs("Operation_DescargarImprimibles", "Request: "+Http_Status_Code+
					" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);

			// Any status other than 200, or a 200 list that cannot be read, shows a dialog that
			// cannot be cancelled. Its only button returns to MainMenu.
			if(Http_Status_Code==200){
				try{

					JSONArray jsonArray = new JSONArray(result);

					List<String> listNew = new ArrayList<String>();
					for (int i = 0; i < jsonArray.length(); i++){
						String urlString;
						if (jsonArray.getString(i).contains("localhost")){
							urlString = jsonArray.getString(i).replace("localhost", DatosDino.ip);					
						}

						else{
							urlString = jsonArray.getString(i);		
						}
						listNew.add(urlString);
					} 

					// This must come before setAdapter, because the adapter is built for pages and
					// the share button reads this array.
					imagenes = listNew.toArray(new String[listNew.size()]);

					// Until this line pager.getAdapter() is null, and the share button checks that
					// to do nothing.
					pager.setAdapter(adapter);

					pager.setOnPageChangeListener(adapter);

					CirclePageIndicator circleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
					// CirclePageIndicator.setViewPager replaces the pager's page-change listener
					// with the indicator itself. The adapter is therefore registered again on the
					// indicator, which passes page changes on to it.
					circleIndicator.setViewPager(pager);
					circleIndicator.setOnPageChangeListener(adapter);

					pager.setCurrentItem(0);
			        // Keeps three pages on each side alive, so the overlapping neighbours are
			        // already built when they come into view.
			        pager.setOffscreenPageLimit(3);
			        // A negative margin makes neighbouring pages overlap, so the side pages show
			        // beside the centred one. At density 2 (320 dpi), -220 dp gives -440 px.
			        pager.setPageMargin(dpToPx(-220));
					
				}

				catch(Exception e){
					DatosGlobales.log.MensajeLogs("Operation_DescargarImprimibles", 
							"No se han podido Obtener los Imprimibles", "e", DatosGlobales.activar_log);
					// An unreadable list is shown like a failed download.
					Request(result, operation, 400);
				}
			}

			else{
				// Every status other than 200 reaches this branch, not only 400.
				DatosGlobales.log.MensajeLogs("Operation_DescargarImprimibles", "Error 400", "e", DatosGlobales.activar_log);
				AlertDialog.Builder builder = new AlertDialog.Builder(Imprimibles.this); 
				builder.setTitle(R.string.atencion).setMessage(getString(R.string.no_imprimibles)).setCancelable(false)
				.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int id) {

					Intent i = new Intent(Imprimibles.this, MainMenu.class);
					startActivity(i);
					finish();

					}}); 
				AlertDialog alert = builder.create();
				alert.show();
			}

			break; 
		}

	}

	//CONVERTIR PX -> DP	
	public int pxToDp(int px) {
	    // This is the same density dpToPx uses, so a round trip returns the starting value, give
	    // or take rounding.
	    DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	    // The inverse of dpToPx. For example, 15 px at density 1.5 (240 dpi) gives 15 / 1.5 = 10 dp.
	    int dp = Math.round(px / displayMetrics.density);
	    return dp;
	}

	//CONVERTIR DP -> PX
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	    // Scales by the logical density (dpi bucket over 160). For example, 10 dp at density 1.5
	    // (240 dpi) gives 10 * 1.5 = 15 px.
	    int px = Math.round(dp * displayMetrics.density);
	    return px;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// After MainMenu is started, the key still goes to the superclass, whose default back
		// handling also finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent (Imprimibles.this, MainMenu.class);
			startActivity(i);
			finish();
		}		
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onStart() {
		super.onStart();

		//-------------------------------------------------Google Analytics---------------------------------------------//
		// Set the screen name, which is required for all hits.
		tracker.set("&cd", "Imprimibles");

		// Send a hit using this screen view.
		tracker.send(MapBuilder.createAppView().build());	

	}

	@Override
	public void onResume() {
		super.onResume();
		DatosGlobales.log.SystemLog("ONRESUME - IMPRIMIBLES", DatosGlobales.activar_log);
		// This registration is paired with the unregister in onPause. Unregistering a receiver
		// that is not registered throws an IllegalArgumentException, so the two calls must stay in
		// these matching lifecycle methods. Push broadcasts reach this receiver only while the
		// activity is in the foreground.
		registerReceiver(miReceiver, new IntentFilter("push"));
	}

	@Override
	protected void onPause() {  
		super.onPause();
		DatosGlobales.log.SystemLog("ONPAUSE - IMPRIMIBLES", DatosGlobales.activar_log);
		unregisterReceiver(miReceiver);  
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Recycles the bitmap and drops the reference, so that this activity holds no bitmap
		// memory after it is destroyed.
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
		DatosGlobales.log.SystemLog("onDestroy CarouselMain", DatosGlobales.activar_log);

		super.onDestroy();
	}

}
