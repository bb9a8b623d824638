/*
 * Shows the app's main menu. onCreate reads the saved notification settings, registers for GCM
 * push or reuses a known token, sends the token and settings when a DatosDino flag asks for it,
 * starts the beacon service and gives each menu button a click handler. Most buttons open another
 * activity and finish this one. The shopping-list button instead picks a catalogue source by
 * comparing the stored lastVersion with the installed versionCode, and ListaCompraMain opens in
 * Request only once a load reports status 200. State is shared with other screens through static
 * fields of DatosDino and DatosGlobales.
 */
package com.galbelor.hiperdino;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.galbelor.carousel.Imprimibles;
import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.dinoturno.MainActivity;
import com.galbelor.estimote.EstimoteService;
import com.galbelor.libraries.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Operation_* constants used unqualified in Request come through InterfazDino, since Activity
 * does not declare them.
 */
public class MainMenu extends Activity implements InterfazDino {

	private Button settings,mail,about,dinoTurno,listaCompra,comparadorPrecios,realidadAumentada,catalogoOfertas, imprimibles;
	private LinearLayout menu_layout;
	/**
	 * configuracion holds the push settings and lastVersion; guardarDatos is handed to DatosDino
	 * as the cart store, so other screens write to the same preferences file.
	 */
	private SharedPreferences configuracion, guardarDatos;
	private SharedPreferences.Editor editorGuardarDatos, editorConfiguracion;
	/**
	 * lastVersion is the versionCode whose catalogue was last cached; currentVersion is the
	 * installed versionCode. Their comparison in the shopping-list handler decides between a fresh
	 * load and a cache read.
	 */
	private int lastVersion, currentVersion;
	private PackageInfo info; 
	private String phoneInformation, imei;
	
	private static final String TAG = "ESTIMOTE";
	private static final String ESTIMOTE_PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
	private static final String ONGOING_NOTIFICATION_ID = "1";
	/**
	 * NOTIFICATION_ID is cancelled in onResume and onDestroy, so a notification posted under this
	 * ID is cleared whenever the menu comes to the front or is destroyed.
	 */
	private static final int NOTIFICATION_ID = 123;
	private Region region;
	private NotificationManager notificationManager;
	
	private EasyTracker tracker;
	private BroadcastReceiverPush miReceiver;
	private BeaconManager beaconManager;
	
	/**
	 * Handles the result of a web-service operation chosen by operation. Only status 200 counts as
	 * success; any other code, not just 400, takes the else branch, which only logs, except for
	 * the token post, which also clears flag_tokenAlmacenado.
	 */
	public void Request (String result, int operation, int Http_Status_Code){
		switch (operation){
			case Operation_PostGuardarToken:{				
				DatosGlobales.log.MensajeLogs("Operation_PostGuardarToken", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
				// Clearing both flags on success stops the next onCreate from posting again. On
				// failure they stay as they were, so the post is retried on the next creation of
				// the menu.
				if(Http_Status_Code == 200){					
					DatosDino.flag_guardarConfiguracion = false;
					DatosDino.flag_guardarToken = false;
					DatosDino.flag_tokenAlmacenado = true;
					DatosGlobales.log.MensajeLogs("Operation_PostGuardarToken", "Token y Configuración almacenadas en BDD correctamente", "i", DatosGlobales.activar_log);
				}else{//POST STATUS_CODE 400
					DatosDino.flag_tokenAlmacenado = false;
					DatosGlobales.log.MensajeLogs("Operation_PostGuardarToken", "Error 400", "i", DatosGlobales.activar_log);
				}
			}break;
			case Operation_CargarCatalogo:{
				DatosGlobales.log.MensajeLogs("Operation_CargarCatalogo", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
				if(Http_Status_Code == 200){//GET STATUS_CODE 200
					DatosGlobales.log.MensajeLogs("Operation_CargarCatalogo", "Catálogo cargado. Lo almacenamos en caché", "i", DatosGlobales.activar_log);
					// The load succeeded, so the cache read is no longer needed. The fresh
					// catalogue is then saved to cache, and its save reports back under
					// Operation_GuardarDatosCache, where lastVersion is written.
					DatosDino.flag_catalogoCargado = true;
					DatosDino.flag_recuperarDeCache = false;
					DatosDino.ws.GuardarDatosEnCache(this);
					
					Intent i = new Intent().setClass(MainMenu.this, ListaCompraMain.class);
					startActivity(i);
					// finish() removes the menu from the back stack once the shopping list opens.
					finish();
				}else{//POST STATUS_CODE 400
					DatosGlobales.log.MensajeLogs("Operation_CargarCatalogo", "Error 400", "i", DatosGlobales.activar_log);
				}
			}break;
			case Operation_GuardarDatosCache:{
				DatosGlobales.log.MensajeLogs("Operation_GuardarDatosCache", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
				if(Http_Status_Code == 200){//POST STATUS_CODE 200
					DatosGlobales.log.SystemLog("Guardamos lastVersion: " + currentVersion, DatosGlobales.activar_log);
					// lastVersion is written only after the cache save succeeds, so a failed save
					// makes the next launch reload the catalogue. currentVersion is the installed
					// version, read in onCreate.
					editorConfiguracion.putInt("lastVersion", currentVersion).commit();
					DatosGlobales.log.MensajeLogs("Operation_GuardarDatosCache", "Datos almacenados en la caché", "i", DatosGlobales.activar_log);
				}else{//POST STATUS_CODE 400
					DatosGlobales.log.MensajeLogs("Operation_GuardarDatosCache", "Error 400", "i", DatosGlobales.activar_log);
				}
			}break;
			case Operation_RecuperarDatosCache:{
				DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
				// A cache hit needs no new save, so unlike the load branches this one does not
				// call GuardarDatosEnCache, and lastVersion stays as it is.
				if(Http_Status_Code == 200){//GET STATUS_CODE 200
					DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Datos recuperados de la caché", "i", DatosGlobales.activar_log);
					DatosDino.flag_recuperarDeCache = false;
					
					Intent i = new Intent().setClass(MainMenu.this, ListaCompraMain.class);
					startActivity(i);
					finish();
				}else{//POST STATUS_CODE 400
					DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Error 400", "i", DatosGlobales.activar_log);
				}
			}break;
			case Operation_LeerDatosXml:{
				DatosGlobales.log.MensajeLogs("Operation_LeerDatosXml", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
				if(Http_Status_Code == 200){//GET STATUS_CODE 200
					DatosGlobales.log.MensajeLogs("Operation_LeerDatosXml", "Catálogo cargado. Lo almacenamos en caché", "i", DatosGlobales.activar_log);
					DatosDino.flag_recuperarDeCache = false;
					DatosDino.ws.GuardarDatosEnCache(this);
					
					Intent i = new Intent().setClass(MainMenu.this, ListaCompraMain.class);
					startActivity(i);
					finish();
				}else{//POST STATUS_CODE 400
					DatosGlobales.log.MensajeLogs("Operation_LeerDatosXml", "Error 400", "i", DatosGlobales.activar_log);
				}
			}break;
			case Operation_RecuperarDatosBDD:{
				DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosBDD", "Request: "+Http_Status_Code+" Operation: "+operation+" Result: "+result, "i", DatosGlobales.activar_log);
				// This branch is the one the shopping-list handler reaches, since opcion is fixed
				// at 3 there. Saving to cache next lets a later launch with the same versionCode
				// take the cheaper cache path.
				if(Http_Status_Code == 200){//GET STATUS_CODE 200
					DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosBDD", "Datos Recuperados de la BDD", "i", DatosGlobales.activar_log);
					DatosDino.flag_recuperarDeCache = false;
					DatosDino.ws.GuardarDatosEnCache(this);
					
					Intent i = new Intent().setClass(MainMenu.this, ListaCompraMain.class);
					startActivity(i);
					finish();
				}else{//POST STATUS_CODE 400
					DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosBDD", "Error 400", "i", DatosGlobales.activar_log);
				}
			}break;
		}
	}
	
	/**
	 * Reads the device ID from TelephonyManager; onCreate stores it in imei and sends it along
	 * with the push token.
	 */
	public String ObtenerImei(){
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.main_menu);
	  
	  tracker = EasyTracker.getInstance(this);
	  miReceiver = new BroadcastReceiverPush();
	  
	  // These static references must be set before any DatosDino.ws call below, because the
	  // handlers and the token post all go through DatosDino.ws.
	  DatosDino.mainMenu = this;
	  DatosDino.ws = new WebServiceDino(this);
	  configuracion = getSharedPreferences(DatosDino.Configuracion, Context.MODE_PRIVATE);
	  guardarDatos = getSharedPreferences (DatosDino.SharedMainMenu, Context.MODE_PRIVATE);
	  editorGuardarDatos = guardarDatos.edit();
	  editorConfiguracion = configuracion.edit();
	  imei = ObtenerImei();
	  
	  // startEstimote also sets notificationManager, which onResume and onDestroy use, so it has
	  // to run in onCreate.
	  startEstimote();
	  
	  DatosDino.guardarCarrito = guardarDatos;
	  DatosDino.editorCarrito = editorGuardarDatos;
	  
	  // A missing key defaults to 1, so a first launch starts with offer, product and newsletter
	  // notifications all set to 1.
	  DatosDino.notificacionesOfertas = configuracion.getInt("notificacionesOfertas", 1);
	  DatosDino.notificacionesProductos = configuracion.getInt("notificacionesProductos", 1);
	  DatosDino.suscripcionNewsletter = configuracion.getInt("suscripcionNewsletter", 1);
	  
	  try {
		  // currentVersion comes from the package named by DatosDino.paqueteHiperdino; if that
		  // lookup throws, info and currentVersion keep their defaults.
		  info = getPackageManager().getPackageInfo(DatosDino.paqueteHiperdino, 0);
		  currentVersion = info.versionCode;
	  } catch (PackageManager.NameNotFoundException e1) {
	  		e1.printStackTrace();
	  }
	  
	  DatosGlobales.log.SystemLog("[MAINMENU]RECUPERAMOS los valores de configuración ya almacenados: Ofertas=" + DatosDino.notificacionesOfertas + " Productos=" + DatosDino.notificacionesProductos + " Newsletter=" + DatosDino.suscripcionNewsletter, DatosGlobales.activar_log);
	  // Stores only the language code of the default locale, for example "es" for Spanish, which
	  // is later sent with the token.
	  DatosGlobales.idioma = java.util.Locale.getDefault().getLanguage();
	  DatosGlobales.log.SystemLog("Idioma: " + DatosGlobales.idioma, DatosGlobales.activar_log);
	  	  
	  //CÓDIGO PARA NOTIFICACIONES PUSH
	  //------------------------------------------------------------------------------
	  if(DatosGlobales.tokenPush == null){
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		  
		// An empty registration ID means the device is not registered yet, so registration starts.
		// Otherwise the known ID is reused, and flag_guardarToken makes the block below send it to
		// the server in this same onCreate.
		if (regId.equals("")) {
		  DatosGlobales.log.MensajeLogs("GCM Registrar","Lanzamos el registro","i", DatosGlobales.activar_log);
		  GCMRegistrar.register(this, DatosGlobales.SENDER_ID);
		} else {
		  DatosGlobales.log.MensajeLogs("GCM Registrado","El dispositivo ya está registrado","i", DatosGlobales.activar_log);
		  DatosGlobales.tokenPush = regId;
		  DatosDino.flag_guardarToken = true;
		}
	  }else{
		DatosGlobales.log.MensajeLogs("GCM Registrado","El dispositivo ya estaba resgistrado - RegistrationId: " + DatosGlobales.tokenPush,"i", DatosGlobales.activar_log);
	  }
	  //-----------------------------------------------------------------------------
	  
	  //Si se ha realizado algún cambio en la Configuración de las push, llamaremos al servicio para almacenar el Token y la configuración en BDD
	  if(DatosDino.flag_guardarConfiguracion || DatosDino.flag_guardarToken){
		DatosGlobales.log.MensajeLogs("MainMenu","Llamada para guardar Token y Configuracion en BDD","i", DatosGlobales.activar_log);
		DatosDino.ws.PostGuardarToken(MainMenu.this, DatosGlobales.tokenPush, DatosGlobales.idioma, Integer.toString(0), Integer.toString(DatosDino.notificacionesOfertas), Integer.toString(DatosDino.notificacionesProductos), imei);
	  }
	  
	  // The flag is cleared before the save so that the next onCreate does not trigger a second
	  // save.
	  if(DatosDino.flag_guardarEnCache){
	    DatosDino.flag_guardarEnCache = false;
	    DatosDino.ws.GuardarDatosEnCache(this);
	  }
	  
	  menu_layout = (LinearLayout) findViewById (R.id.Menu);
	  final Animation animar_menu = AnimationUtils.loadAnimation(this, R.anim.translate_down);
	  animar_menu.reset();
	  menu_layout.startAnimation(animar_menu);
	 
	  settings = (Button) findViewById(R.id.btn_settings);
	  mail = (Button) findViewById(R.id.btn_mail);
	  about = (Button) findViewById(R.id.btn_about);
	  dinoTurno = (Button) findViewById(R.id.btn_dinoTurno);
	  listaCompra = (Button) findViewById(R.id.btn_listaCompra);
	  comparadorPrecios = (Button) findViewById(R.id.btn_comparadorPrecios);
	  realidadAumentada = (Button) findViewById(R.id.btn_realidadAumentada);
	  catalogoOfertas = (Button) findViewById(R.id.btn_ofertas);
	  imprimibles = (Button) findViewById(R.id.btn_imprimibles);
	 
	  // The handlers that call finish() remove the menu from the back stack, so Back on the opened
	  // screen does not return here.
	  settings.setOnClickListener(new OnClickListener(){
	  public void onClick(View v){
	 
		Intent i = new Intent().setClass(MainMenu.this, Configuracion.class);
		startActivity(i);
		finish();
	  }
	  });
	  
	  mail.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		  // Appends the manufacturer, model and OS release to the mail body so that support
		  // messages carry device details.
		  phoneInformation = "\n----------"+
							 "\nDispositivo: " + android.os.Build.MANUFACTURER+
							 "\nModelo:       " + android.os.Build.MODEL+
							 "\nVersión SO:  " + android.os.Build.VERSION.RELEASE;		
		  Intent i = new Intent(Intent.ACTION_SEND);
		  i.setType("plain/text");
		  i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { DatosDino.correoContacto });
		  i.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Hiperdino APP]");
		  i.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + phoneInformation);
		  startActivity(i);
		}
	  });
	  
	  about.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DatosDino.urlAbout));
		  startActivity(browserIntent);
		}
	  });
		  
	  dinoTurno.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  Intent i = new Intent().setClass(MainMenu.this, MainActivity.class);
		  startActivity(i);
		  finish();
		}
	  });
		  
	  listaCompra.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  // Sets up the shared helpers and the header list in DatosDino before the catalogue
		  // loads, so that ListaCompraMain finds them ready when Request starts it.
		  DatosDino.flag_iniciaListaCompra = true;
		
		  DatosDino.util = new Utility(MainMenu.this);
		  DatosDino.post = new Post();
		
		  // Header entries are string resource IDs, kept in display order: categories, search,
		  // barcode, offers, cart.
		  DatosDino.elementosCabecera = new ArrayList<Integer>();
		  DatosDino.elementosCabecera.add(R.string.categoriasYmarcas);
		  DatosDino.elementosCabecera.add(R.string.search);
		  DatosDino.elementosCabecera.add(R.string.barcode);
		  DatosDino.elementosCabecera.add(R.string.offers);
		  DatosDino.elementosCabecera.add(R.string.carrito);
		
		  DatosDino.imageLoader = new ImageLoader(getApplicationContext());
		  // Creates the resources directory on external storage when it is missing; mkdirs also
		  // creates the missing parent folders.
		  DatosDino.path = new File(Environment.getExternalStorageDirectory() + "/Hiperdino/resources/");
		  if (!DatosDino.path.exists())
		    DatosDino.path.mkdirs();
			    
		  // With crearTXT false, the version check below always decides the catalogue source.
		  boolean crearTXT = false; //Con TRUE se obtienen las categorías y productos desde los webservice
						
		  if(crearTXT){
		    DatosDino.ws.new ObtenerCategoriasYProductos(MainMenu.this).execute();
		  }else{
		    //Configuracion - > si no existe la key "lastVersion" devolverá el valor 1.
		    //Comparamos LastVersion con la versión que tenemos instalada para check si hay alguna actualización que haya que instalar.
		    lastVersion = configuracion.getInt("lastVersion", 1);
		    // Example: with no lastVersion stored, the default is 1, and an installed versionCode
		    // of 5 gives 5 > 1, so the catalogue is reloaded. After the cache save succeeds,
		    // lastVersion becomes 5, and the next press gives 5 > 5, false, so the cache is read.
		    currentVersion = info.versionCode;
		    DatosGlobales.log.SystemLog("LastVersion: " + lastVersion + " /CurrentVersion: " + currentVersion, DatosGlobales.activar_log);
				    
		    if(currentVersion > lastVersion){//Hay una nueva versión que hay que actualizar
		      // opcion is fixed at 3, so the catalogue is loaded from the database; cases 1 and 2
		      // copy bundled files instead.
		      int opcion = 3;
		      switch (opcion) {
		        case 1: //Copia los ficheros de categorías y productos y carga el catálogo
				  try {
					Log.i("Copiar ficheros", "Entra para copiar los ficheros al teléfono");
				    DatosDino.util.copyFileToResources("categorias");
				    DatosDino.util.copyFileToResources("productos");
				    Log.i("Copiar a Hashmap", "Entra para copiar el contenido de los ficheros al Hasmap y Categorías");
				    DatosDino.ws.CargarCatalogoLista(MainMenu.this);
				  } catch (IOException e) { e.printStackTrace(); }
				  break;
				case 2: //Copia el fichero xml y carga el catálogo desde él
				  try {
					Log.i("Leer XML", "Entra para copiar el contenido de los ficheros xml al Hasmap y Categorías");
				    DatosDino.util.copyFileToResources("hiperdino");
				    DatosDino.ws.LeerDatosXml(MainMenu.this);
				  } catch (IOException e) { e.printStackTrace(); }
				  break;
				case 3: //Recupera el catálogo de la base de datos.
				  Log.i("Leer Database", "Entra para copiar el contenido de las tablas de la BDD al Hasmap y Categorías");
				  DatosDino.ws.RecuperarDatosBDD(MainMenu.this);
				  break;
			  }
		    }else{//Sin versión nueva se recuperan los datos de la caché
			  recuperarDatosDeCache();
			}
		  }
		}
	  });
		  
	  comparadorPrecios.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  Intent i = new Intent().setClass(MainMenu.this, ComparadorPreciosBarCode.class);
		  startActivity(i);
		  finish();
		}
	  });
	  
	  realidadAumentada.setOnClickListener(new OnClickListener() {   
		public void onClick(View v) {
		  // Checks for the augmented-reality package. If it is installed, the launch event is
		  // tracked and the app is opened; if not, a dialog offers to open its store URL.
		  boolean installed = appInstalledOrNot(DatosDino.paqueteRealidadAumentada);
		  if(installed) {
			DatosGlobales.log.SystemLog("App Realidad Aumentada instalada", DatosGlobales.activar_log);
			
			tracker.send(MapBuilder
				.createEvent("Realidad Aumentada", "Abrir Aplicación", null, 1L).build());
			      
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(DatosDino.paqueteRealidadAumentada);
			startActivity(LaunchIntent);
		  }
		  else {
			  DatosGlobales.log.SystemLog("App Realidad Aumentada NO instalada", DatosGlobales.activar_log);
			  AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
			  // The dialog is not cancellable, so it closes only through Accept or Cancel. Accept
			  // logs a separate tracking event before opening the store link.
			  builder.setTitle(R.string.atencion)
			  .setMessage(getString(R.string.mensajeDescargarModuloRA))
			  .setCancelable(false)
			  .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				  tracker.send(MapBuilder
					.createEvent("Realidad Aumentada", "Abrir Google Play", null, 1L).build());
				  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DatosDino.urlRealidadAumentada));
				  startActivity(intent);
				}
		  	  })
		  	  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		  		public void onClick(DialogInterface dialog, int id) {
		  		    dialog.cancel();
		  		}
		  	  });
		  	  AlertDialog alert = builder.create();
				alert.show();
		  	}
		  }
	  });
	  
	  catalogoOfertas.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  Intent i = new Intent().setClass(MainMenu.this, CatalogoOfertasMain.class);
		  startActivity(i);
		  finish();
		}
	  });
	  
	  imprimibles.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		  Intent i = new Intent().setClass(MainMenu.this, Imprimibles.class);
		  startActivity(i);
		  finish();
		}
	  });
	}
	
	private void startEstimote() {
		Intent newIntent = getIntent();
		Beacon beacon = newIntent.getParcelableExtra("extrasBeacon");
		region = new Region("regionId",ESTIMOTE_PROXIMITY_UUID, null, null);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);			
		
		Intent service = new Intent(this, EstimoteService.class);
		startService(service);
	}
	
	/**
	 * Returns true when AccountManager lists at least one account of type "com.google".
	 */
	private boolean deviceHasGoogleAccount(){
		AccountManager accMan = AccountManager.get(this);
		Account[] accArray = accMan.getAccountsByType("com.google");
		return accArray.length >= 1 ? true : false;
	}
	
	private void recuperarDatosDeCache (){
		DatosDino.ws.RecuperarDatosDeCache (MainMenu.this);
	}
	
	/**
	 * Treats NameNotFoundException from the package lookup as "not installed"; any package that
	 * resolves counts as installed.
	 */
	private boolean appInstalledOrNot(String uri) {
	  PackageManager pm = getPackageManager();
	  boolean app_installed = false;
	  try {
		  pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		  app_installed = true;
	  } catch (PackageManager.NameNotFoundException e) {
		  app_installed = false;
	  }
	  return app_installed;
	}
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Back opens a confirm dialog and returns true to consume the key, so the activity finishes
	  // only when the user presses OK. Other keys go to the default handling.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	    new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle(R.string.salir)
	    .setMessage(R.string.cerrar_app)
	    .setNegativeButton(android.R.string.cancel, null)
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	    MainMenu.this.finish();
	}
	  })
	  .show();
	  return true;
	} else { return super.onKeyDown(keyCode, event); }
	}
	  
	  
	public void onStart() {
	  super.onStart();
	  DatosGlobales.log.SystemLog("ONSTART - MainMenu", DatosGlobales.activar_log);
	  
	  // Sets the screen name before sending the app view, so the hit is recorded under "Menu
	  // Principal".
	  tracker.set("&cd", "Menu Principal");
	  tracker.send(MapBuilder.createAppView().build()); 
	}
	
	
	public void onResume() {
	  super.onResume();
	  DatosGlobales.log.SystemLog("ONRESUME - MainMenu", DatosGlobales.activar_log);
	  
	  notificationManager.cancel(NOTIFICATION_ID);
	  
	  // The receiver listens for the "push" action only while the menu is in front. It must stay
	  // paired with unregisterReceiver in onPause, because unregistering a receiver that is not
	  // registered throws IllegalArgumentException.
	  registerReceiver(miReceiver, new IntentFilter("push"));
	}
	
	@Override
	protected void onPause() {
	  super.onPause();
	  DatosGlobales.log.SystemLog("ONPAUSE - MainMenu", DatosGlobales.activar_log);
	  
	  unregisterReceiver(miReceiver);
	}
	  
	  
	public void onStop() {
	  super.onStop();
	  DatosGlobales.log.SystemLog("ONSTOP - MainMenu", DatosGlobales.activar_log);
	  
	  // Reports the activity stop to EasyTracker for this screen.
	  EasyTracker.getInstance(this).activityStop(this);
	}
	  
	  
	@Override
	protected void onDestroy() {
	  // Cancels the notification before super.onDestroy, so it does not outlive the menu.
	  notificationManager.cancel(NOTIFICATION_ID);
	  super.onDestroy();
	}
}
