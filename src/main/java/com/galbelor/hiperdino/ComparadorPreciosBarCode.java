/*
 * Scans product barcodes with the camera and looks up competitor prices for each code read.
 * CheckGPSEnabled reads the location, opens the camera and attaches a BarCodePreview that passes
 * frames to previewCb. A ZBar ImageScanner decodes each frame, and a hit stops the preview and
 * sends the code, latitude and longitude through WebServiceDino. Request handles the reply for the
 * code-check operation: it fills the shared DatosDino fields and opens ComparadorPreciosDetalle,
 * or it shows a dialog and restarts the preview. onPause releases the camera and onResume rebuilds
 * it through flag_releaseCamera, while previewing gates the one-second autofocus loop.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.libraries.GPSTracker;

import java.util.HashMap;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComparadorPreciosBarCode extends Activity implements InterfazDino{

	static {	// Load iconv for the barcode reader
		System.loadLibrary("iconv");
	}

	private Camera mCamera;
	private BarCodePreview mPreview;
	private Handler autoFocusHandler;
	private LinearLayout preview;
	private Button btn_back;
	ImageScanner scanner;
	/**
	 * Set in onPause after the camera is released and read in onResume, so the camera and preview
	 * are rebuilt only after a pause, not on the first resume that follows onCreate.
	 */
	private boolean flag_releaseCamera = false;
	/**
	 * Set once a code has been sent to the web service; StartCameraInstance and CheckGPSEnabled
	 * clear it when they restart the preview.
	 */
	private boolean barcodeScanned = false;
	/**
	 * While false, doAutoFocus skips autoFocus, so autoFocusCB is not called again and the
	 * one-second focus loop stops.
	 */
	private boolean previewing = true;
	private MediaPlayer mp;
	private GPSTracker gps;
	/**
	 * Both stay 0 until a fix is read; previewCb treats 0 for both as "no fix yet" and asks the
	 * GPS again.
	 */
	private double latitud;
	private double longitud;
	private BroadcastReceiverPush miReceiver;
	private EasyTracker tracker;	// Analytics

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lector_comparador_precios);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		tracker = EasyTracker.getInstance(this);
		miReceiver = new BroadcastReceiverPush();
		// Publishes this activity through a static field, which onDestroy sets back to null.
		DatosDino.Comparador = this;
		// A new empty map on each creation keeps competitors from an earlier scan out of the
		// detail screen; Request fills it and ComparadorPreciosDetalle reads it.
		DatosDino.listaCompetidores = new HashMap<String, String>();
		mp = MediaPlayer.create(this, R.raw.beep);
		flag_releaseCamera = false;

		// The camera and scanner are set up only inside CheckGPSEnabled, and only when a location
		// can be read.
		CheckGPSEnabled();

		// GESTIONAMOS EL ONCLICK DE BOTON ATRAS
		btn_back = (Button)findViewById(R.id.botonAtras);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ComparadorPreciosBarCode.this, MainMenu.class);
				startActivity(i);
				finish();
			}
		});
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			// Camera.open() with no argument opens the first back-facing camera; any exception
			// leaves c null, and the caller receives that null.
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * The flag is set and then cleared at once, so the block always runs. It reattaches previewCb,
	 * which a successful scan removed, restarts the preview and restarts the autofocus loop.
	 */
	public void StartCameraInstance() {
		this.barcodeScanned = true;
		if (this.barcodeScanned) {
			this.barcodeScanned = false;
			mCamera.setPreviewCallback(previewCb);
			mCamera.startPreview();
			previewing = true;
			mCamera.autoFocus(autoFocusCB);
		}
	}

	/** Method to release a previous instance of Camera */
	private void releaseCamera() {
		// The callback is cleared before release so no frame reaches previewCb for a released
		// camera; nulling mCamera makes a second call do nothing.
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	// COMPROBAR QUE EL GPS ESTE HABILITADO Y OBTENER LA LATITUD Y LONGITUD DEL MISMO
	public void CheckGPSEnabled(){
		// Runs on create and again on each resume after a pause, building a new tracker each time.
		gps = new GPSTracker(ComparadorPreciosBarCode.this);

		// Check if GPS is enabled
		if(gps.canGetLocation()){
			Toast.makeText(this, R.string.gpsHabilitado, Toast.LENGTH_SHORT).show();

			latitud = gps.getLatitude();
			longitud = gps.getLongitude();
			DatosGlobales.log.SystemLog("Localización: LAT: " + latitud +"/ LON: " + longitud, DatosGlobales.activar_log);

			// Instance barcode scanner
			autoFocusHandler = new Handler();
			// Null when the camera is busy or missing; BarCodePreview receives it as it is.
			mCamera = getCameraInstance();
			// The new preview focuses as it starts, so the autofocus loop runs again
			previewing = true;
			scanner = new ImageScanner();
			// A ZBar density of 3 scans every third pixel row and column, which is faster but less
			// thorough than scanning every line.
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);

			mPreview = new BarCodePreview(ComparadorPreciosBarCode.this, mCamera, previewCb, autoFocusCB);
			preview = (LinearLayout) findViewById(R.id.cameraComparadorPreview);
			// onPause removes this view again, so each rebuild adds a single preview to the
			// layout.
			preview.addView(mPreview);

			// barcodeScanned is still false when this runs from onCreate, so this block only fires
			// when it runs again after a completed scan, with the camera opened.
			if (barcodeScanned && mCamera != null) {
				barcodeScanned = false;
				mCamera.setPreviewCallback(previewCb);
				mCamera.startPreview();
				previewing = true;
				mCamera.autoFocus(autoFocusCB);
			}
		}else{
			// No camera is opened on this path, so mCamera stays null until a later resume finds a
			// location.
			gps.showSettingsAlert();
		}
	}

	public void Request(String respuesta, int operacion, int status_code){
		switch (operacion) {
		case Operation_GetComprobarCodigo:
			DatosGlobales.log.MensajeLogs("Operation_GetComprobarCodigo","Request " + status_code + " Operation:" + operacion + " Result:" + respuesta,"i",DatosGlobales.activar_log);

			// Status 100 ends the scan: the dialog cannot be dismissed without Accept, which
			// returns to MainMenu.
			if (status_code == 100){	// Ubicacion no valida
				AlertDialog.Builder builder = new AlertDialog.Builder(ComparadorPreciosBarCode.this);
				builder.setTitle(R.string.atencion)
				.setMessage(R.string.ubicacionNoValida)
				.setCancelable(false)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,	@SuppressWarnings("unused") final int id) {
						Intent i = new Intent(ComparadorPreciosBarCode.this, MainMenu.class);
						startActivity(i);
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}else if (status_code == 200){	// Conexion correcta
				try{
					JSONObject respJSONGET = new JSONObject(respuesta);

					JSONObject hiperdino = respJSONGET.getJSONObject("Hiperdino");
					// getString returns the text of an array value as well, so this accepts either
					// a nested array or a string that holds one.
					JSONArray competidores = new JSONArray(respJSONGET.getString("Competidores"));

					DatosDino.productoHiperdino = hiperdino.getString("descripcion");

					// With an empty array the detail screen still opens and shows only the product
					// description.
					if(competidores.length() > 0){	// Lista de competidores con precios
						for (int i=0; i<competidores.length();i++){
							JSONObject row = competidores.getJSONObject(i);

							String nombreCompetidor = row.getString("nombre");
							String precioCompetidor = row.getString("precio");

							// The map is keyed by name, so a repeated competitor name keeps only
							// the last price.
							DatosDino.listaCompetidores.put(nombreCompetidor, precioCompetidor);
							DatosGlobales.log.MensajeLogs("Competidor "+i,nombreCompetidor+": "+precioCompetidor,"i",DatosGlobales.activar_log);
						}
					}

					// Reached only when every field above was read; any exception jumps to the
					// catch block instead.
					Intent i = new Intent(ComparadorPreciosBarCode.this, ComparadorPreciosDetalle.class);
					startActivity(i);
					finish();

				}catch (Exception ex){
					// A missing key or bad JSON is retried with status -1, which falls into the
					// generic error branch, so the retry cannot recurse again.
					DatosGlobales.log.MensajeLogs("Operation_GetComprobarCodigo","No se ha podido obtener el artículo","e",DatosGlobales.activar_log);
					// Una respuesta que no se puede leer avisa como un error y se vuelve a escanear
					Request(respuesta, operacion, -1);
				}

			}else if (status_code == 600){
				// Status 600 means no product matched the code; Accept closes the dialog and scans
				// again.
				AlertDialog.Builder builderConxion = new AlertDialog.Builder(ComparadorPreciosBarCode.this);
				builderConxion.setTitle(R.string.atencion)
				.setMessage(R.string.no_producto)
				.setCancelable(false)
				.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,	@SuppressWarnings("unused") final int id) {
						dialog.cancel();
						StartCameraInstance();
					}
				});
				AlertDialog alert = builderConxion.create();
				alert.show();

			}else{
				// Any other status, including the -1 used after a parse failure, shows a generic
				// error and then resumes scanning.
				AlertDialog.Builder builderConxion = new AlertDialog.Builder(ComparadorPreciosBarCode.this);
				builderConxion.setTitle(R.string.atencion)
				.setMessage(getString(R.string.error_operacion))
				.setCancelable(false)
				.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,	@SuppressWarnings("unused") final int id) {
						dialog.cancel();
						StartCameraInstance();
					}
				});
				AlertDialog alert = builderConxion.create();
				alert.show();
			}
			break;

		default:
			break;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	/**
	 * Runs for every preview frame while it is attached, using the scanner built in
	 * CheckGPSEnabled.
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// "Y800" tells ZBar to read the buffer as one 8-bit grey plane of width by height
			// bytes.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// A nonzero result means symbols were decoded. Removing the callback and stopping the
			// preview first keeps later frames from sending another request.
			if (result != 0) {
				mp.start();
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// Each decoded symbol sends its own request and overwrites codigoLeido, so if one
				// frame holds two codes, codigoLeido keeps the last one.
				for (Symbol sym : syms) {
					DatosDino.codigoLeido = sym.getData();

					// Obtener las coordenadas si puede obtener la ubicación
					if (gps.canGetLocation()){
						// A fix that was missing at start-up is read again here before the
						// request.
						if (latitud == 0 && longitud == 0){
							latitud=gps.getLatitude();
							longitud=gps.getLongitude();
							DatosGlobales.log.SystemLog("Localización: LAT: " + latitud +"/ LON: " + longitud, DatosGlobales.activar_log);
						}
					}

					// Catalogamos el evento del escaneo en Analytics
					tracker.send(MapBuilder.createEvent("Comparador Precios", "Comparar Producto", sym.getData(), 1L).build());

					// Operacion para obtener si el codigo de barras coincide con algún producto de la lista de de productos comparados
					WebServiceDino ws = new WebServiceDino(ComparadorPreciosBarCode.this);
					// Coordinates go as text from String.valueOf, so 28.1 becomes "28.1" and a
					// missing fix becomes "0.0".
					ws.GetComprobarCodigo(ComparadorPreciosBarCode.this, sym.getData(), String.valueOf(latitud), String.valueOf(longitud));

					Log.e("Scan Result = ", " " + sym.getData());
					barcodeScanned = true;
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(@SuppressWarnings("unused") boolean success, @SuppressWarnings("unused") Camera camera) {
			// Each focus result schedules doAutoFocus one second later, which focuses again while
			// previewing is true, so the loop repeats.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * Back opens MainMenu and finishes this activity; the key event is still passed to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(ComparadorPreciosBarCode.this, MainMenu.class);
            startActivity(i);
            finish();
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume(){
		super.onResume();
		DatosGlobales.log.SystemLog("ONRESUME - ComparadorPreciosBarCode", DatosGlobales.activar_log);
		// Paired with unregisterReceiver in onPause, so the receiver is registered only while this
		// screen is in the foreground.
		registerReceiver (miReceiver, new IntentFilter("push"));

		if (flag_releaseCamera){
			DatosGlobales.log.SystemLog("ONRESUME - Flag_Release", DatosGlobales.activar_log);
			flag_releaseCamera = false;
			CheckGPSEnabled();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		DatosGlobales.log.SystemLog("ONSTART - ComparadorPreciosBarCode", DatosGlobales.activar_log);

		// Catalogamos la activity en Analytics
		tracker.set("&cd", "Comparador Precios Lector QR");
		// The screen name is set first so the app-view hit carries it.
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onPause() {
		super.onPause();
		DatosGlobales.log.SystemLog("ONPAUSE - ComparadorPreciosBarCode", DatosGlobales.activar_log);
		unregisterReceiver (miReceiver);

		// The camera must be released on pause so other apps can open it; removing the preview
		// view lets onResume add a fresh one.
		releaseCamera();
		if (preview != null) {
			preview.removeView(mPreview);
		}
		flag_releaseCamera = true;
	}

	@Override
	public void onStop(){
		DatosGlobales.log.SystemLog("ONSTOP - ComparadorPreciosBarCode", DatosGlobales.activar_log);
		super.onStop();
		// Pairs the analytics session with the onStart view hit.
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy(){
		DatosGlobales.log.SystemLog("ONDESTROY - ComparadorPreciosBarCode", DatosGlobales.activar_log);
		DatosDino.Comparador = null;
		// The beep player created in onCreate is released only here.
		mp.release();
		super.onDestroy();
	}
}
