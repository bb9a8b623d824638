package com.galbelor.dinoturno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.hiperdino.BroadcastReceiverPush;
import com.galbelor.hiperdino.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarActivity extends Activity {

	private Camera mCamera;
	private ZBarVisorCamara mPreview;
	private Handler autoFocusHandler;
	private BroadcastReceiverPush miReceiver;
	private AlertDialog.Builder alert;
	private EasyTracker tracker;

	TextView scanText;
	Button scanButton;
	private Button btn_back;
	ImageScanner scanner;

	private MediaPlayer sound;
	private Vibrator vibracion;

	boolean barcodeScanned = false;
	boolean previewing = true;

	static {
		System.loadLibrary("iconv");
	}

	/* AL EJECTUARSE EL ACTIVITY */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // SIN BARRA DE TITULO
		setContentView(R.layout.dinoturno_lector_qr);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // DESACTIVAR POSICION HORIZONTAL

		/* INSTANCIAR LA CLASE EASYTRACKER, LANZAR BROADCAST Y MOSTRAR ALRTDIALOG */
		tracker = EasyTracker.getInstance(this);
		miReceiver = new BroadcastReceiverPush();
		this.alert = new AlertDialog.Builder(this); 

		DatosGlobales.flag_nocomprobar = true; //PARAMETRO PARA TENER MIENTRAS ACTIVE EL LECTOR QR

		autoFocusHandler = new Handler(); //INICIAR CAMARA 
		mCamera = getCameraInstance();

		/* CONFIGURAR EL ESCANER QR */
		scanner = new ImageScanner();
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new ZBarVisorCamara(this, mCamera, previewCb,autoFocusCB); //CONFIGURAR LA VISTA DE CAMARA CON LA VISTA DEL LAYOUT
		preview = (FrameLayout)findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		vibracion = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); //SONIDO Y VIBRACION DE INICIO
		sound = MediaPlayer.create(getApplicationContext(), R.raw.escanear_codigo);

		btn_back = (Button) findViewById(R.id.btn_back); //BOTON ATRAS
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatosGlobales.flag_nocomprobar = true; //VARIABLE GLOBAL PARA TODAS ACTIVIDES
				Intent i = new Intent(ZBarActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish(); //TERMINAR ACTIVITY
			}
		});
	}

	FrameLayout preview;
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() { //PREVIEW CAMARA
		public void onPreviewFrame(byte[] data, Camera camera) {
			/* CAPTURA LA IMAGEN DE VISTA A ESCANEO DEL TELEFONO */
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			/* DEFINIMOS UNA IMAGEN PARA ESCANEAR */
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			/* CREAMOS EL OBJETO PARA EL ESCANEO */
			int result = scanner.scanImage(barcode);

			if (result != 0) {
				if (sound.isPlaying()) { sound.stop(); sound.prepareAsync(); }
				else {
					try{
						sound.setVolume(0.1f, 0.1f);
						sound.start();
						vibracion.vibrate(300); //VIBRAR 0.3SEC
					}catch (IllegalStateException e){
						e.printStackTrace();
					}
				}

				/* NOS ASEGURAMOS DE ACTUALIZAR LA VARIABLE IMEI */
				DatosGlobales.imeiUsuario = ObtenerImei();

				/* DENTENEMOS LA VISTA DE ESCANEO DE CAMARA */
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				/* AL ESCANER MANDAR A BUSCAR LOS RESULTADOS */
				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					String[] lectura = sym.getData().toString().split("\\?codigo\\=");
					/* COMPROBAMOS QUE SE HA ESCANEADO CODIGO DE DINOTURNO */
					/* ACEPTAMOS SOLO SI LA CADENA TIENE TAMAÑO CORRECTO; SI NO, EL AVISO DE CODIGO NO VALIDO */
					if (lectura[0].equals("http://www.hiperdino.es/qrRedireccion") && lectura.length > 1 && lectura[1].length() > 0){
						DatosGlobales.codigoBidi = lectura[1];
						barcodeScanned = true;
						/*URCHIN Y TRACKER: SEGUIMOS EL EVENTO DE ESCANEO DE CADA QR ESCANEADO Y DE VALOR LO CODIGOBIDI*/
						tracker.send(MapBuilder.createEvent("DinoTurno","Coger Turno QR", DatosGlobales.codigoBidi, 1L).build());
						DatosGlobales.case_turno = 1; //INDICAMOS QUE VAMOS A PEDIR NUMERO
						Intent i = new Intent(ZBarActivity.this, Turno.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish(); //TERMINAR ACTIVITY
					} else {
						alert.setTitle(R.string.error);
						alert.setMessage(R.string.error_codigo_bidi);
						/* SI PULSA EL BOTON OK CERRAMOS EL MENSAJE ALERT Y RECARGAMOS LA VISTA DE CAMARA */
						alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								barcodeScanned = false;
								mCamera.setPreviewCallback(previewCb);
								mCamera.startPreview();
								previewing = true;
								mCamera.autoFocus(autoFocusCB);
							}
						});
						alert.show(); //MOSTRAMOS EL ALERTDIALOG
					}
				}
			}
		}
	};

	/* RETARDO COMO AUTOFOCUS PARA NO COMPROBAR CODIGO EXCESIVAMENTE RAPIDO */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			/* LLAMAR AL METODO DOAUTOFOCUS MEDIANTE HANDLER */
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/* INICIAR AUTOFOCUS */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)	mCamera.autoFocus(autoFocusCB);
		}
	};

	/* METODO PARA INICIAR CAMARA */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) { }
		return c;
	}

	/* METODO DE PARAR VISOR DE CAMARA */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.stopPreview();
			mPreview.getHolder().removeCallback(mPreview);
			mCamera.setPreviewCallback(null);
			mCamera.release(); //CERRAMOS FINALMENTE LA CAMARA
			mCamera = null;
		}
	}

	/* METODO PARA OBTENER EL IMEI */
	public String ObtenerImei(){
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		return imei;

	}

	/* METODO PULSADOR DE TECLA [BACK] */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) { //TECLA [BACK]
			DatosGlobales.flag_nocomprobar = true; //VARIABLE GLOBAL PARA TODAS ACTIVIDES
			Intent i = new Intent(ZBarActivity.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish(); //TERMINAR ACTIVITY
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/* METODO URCHIN Y TRACKER */
	@Override
	public void onStart() {
		super.onStart();
		tracker.set(Fields.SCREEN_NAME, "DinoTurno Lector QR");
		tracker.send(MapBuilder.createAppView().build());
	}

	/* METODO AL RESUMIR LA ACTIVIDAD */
	@Override
	protected void onResume() {
		super.onResume();
		/* REGISTRAR BROADCAST */
		registerReceiver(miReceiver, new IntentFilter("push"));
		/* REABRIR LA CAMARA QUE SE LIBERO AL PAUSAR, CON UNA VISTA NUEVA */
		if (mCamera == null) {
			mCamera = getCameraInstance();
			preview.removeView(mPreview);
			mPreview = new ZBarVisorCamara(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
			previewing = true;
		}
	}

	/* AL PAUSAR LA ACTIVIDAD */
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(miReceiver);
		/* RELEARCAMERA AL PAUSAR LA APP */
		if (mCamera != null) {
			/* DETENER PREVIEW DE FORMA OPORTUNA */
			mCamera.setPreviewCallback(null);
			mPreview.getHolder().removeCallback(mPreview);
			releaseCamera();
		}
	}

	/* METODO STOP ACTIVITY */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);		
	}

	/* METODO FINAL DE ACTIVIDAD */
	@Override
    protected void onDestroy() {
        sound.release(); //DETENER SONIDO
        super.onDestroy();
    }
}
