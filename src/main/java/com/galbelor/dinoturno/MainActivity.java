/*
 * Shows the screen where the user drags a ticket image down to take a queue number. onCreate
 * registers for GCM push when no token is held and reads the device id. Unless flag_nocomprobar is
 * set, it also asks the web service whether this device already holds a turn. The reply reaches
 * Request, which on status 200 fills DatosGlobales from the JSON and opens Turno. Dragging the
 * ticket to 250 pixels and releasing opens ZBarActivity. The push receiver is registered only
 * between onResume and onPause.
 */
package com.galbelor.dinoturno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.galbelor.hiperdino.BroadcastReceiverPush;
import com.galbelor.hiperdino.MainMenu;
import com.galbelor.hiperdino.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnTouchListener, ServiceInterface{
	private MediaPlayer sound,click;
	/**
	 * Calls are made with this activity passed in; Request is the ServiceInterface callback that
	 * handles their replies.
	 */
	private WebServiceTurnoDino ws= new WebServiceTurnoDino(this);
	private Button btn_back;
	private Button btnVerNegocios;
	/**
	 * The distance between the finger's raw Y and the ticket's top margin at touch-down. MOVE uses
	 * it to keep the ticket under the finger.
	 */
	private int yDelta;
	private BroadcastReceiverPush miReceiver;
	private ImageView imagen;
	private ViewGroup  marco;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dinoturno_activity_main);
		
		DatosGlobales.estado = "START";
		//Recepción PUSH
		miReceiver = new BroadcastReceiverPush();
		
		if(DatosGlobales.tokenPush==null){
		//GCM
			//Registrar Dispositivo
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String regId= GCMRegistrar.getRegistrationId(this);
			// An empty registration id means the device is not registered yet, so registration
			// starts. Otherwise the stored id becomes the token.
			if(regId.equals("")){
				DatosGlobales.log.MensajeLogs("GCM Registrar", "Lanzamos el registro", "i", DatosGlobales.activar_log);
				GCMRegistrar.register(this, DatosGlobales.SENDER_ID);
			}else{
				DatosGlobales.log.MensajeLogs("GCM Registrado", "El dispositivo ya está registrado", "i", DatosGlobales.activar_log);
				DatosGlobales.tokenPush = regId;
			}
		}else{
			DatosGlobales.log.MensajeLogs("GCM Registrado", "El dispositivo ya estaba resgistrado", "i", DatosGlobales.activar_log);
		}
				
		// Botón BACK
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
		    public void onClick(View view) { 
		    	Intent i = new Intent(MainActivity.this,MainMenu.class);
		        startActivity(i);	    
		        finish();
		    }
		});
		
		// Botón VerNegocios
		btnVerNegocios =(Button) findViewById(R.id.btn_VerNegocios);
		
		//Sonidos
		 sound = MediaPlayer.create(this, R.raw.tirar_ticket);
		 click = MediaPlayer.create(this, R.raw.click);
		 
		imagen = (ImageView) findViewById(R.id.img_CogerNumero);
		marco =  (ViewGroup) findViewById(R.id.marco);
		
		imagen.setOnTouchListener(this);
		
		
		// Obtenemos el IMEI del usuario.
		DatosGlobales.imeiUsuario = ObtenerImei();
		// The flag skips the server check once and is then cleared, so the next creation checks
		// again.
		if(DatosGlobales.flag_nocomprobar){
			DatosGlobales.log.SystemLog("Flag No Comprobar: "+DatosGlobales.flag_nocomprobar, DatosGlobales.activar_log);
			DatosGlobales.flag_nocomprobar=false;
		}else{
			//Llamada WS Método GET para comprobar si se tiene turno ya o no.
			ws.GetComprobarNumero(this, DatosGlobales.imeiUsuario);
		}
		


		btnVerNegocios.setOnClickListener(new OnClickListener() {
		    public void onClick(View view) { 
		    	Intent i = new Intent(MainActivity.this,MapaNegocios.class);
		    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);	    
		        finish();
		    }
		});

	}
	/**
	 * getDeviceId can return null, and that null then becomes imeiUsuario.
	 */
	public String ObtenerImei(){
		TelephonyManager tm ;
		String imei;
		tm =(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		return imei;
	}

	@Override
	public void Request(String result, int operation,int Http_Status_Code) {
		//Tratamiento de las operaciones
		switch (operation){
		case Operation_GetComprobarNumero:
			DatosGlobales.log.MensajeLogs("Operation_GetComprobarNumero", "Request "+Http_Status_Code +" Operation:"+operation+" Result:"+result, "i", DatosGlobales.activar_log);
			
			// Any other status code is only logged, and the screen stays as it is.
			if (Http_Status_Code== 200){
				//Tratamiento del JSON Recibido.
				JSONObject turno;
				try {
					DatosGlobales.log.SystemLog("Recuperamos Turno", DatosGlobales.activar_log);
					turno = new JSONObject(result);
					// The expected body has numero, a bidi_negocio object with id, nombre and
					// letra_lineal, and a turno_marcador object with num_actual, num_cola,
					// num_avisos, tiempo_estimado and num_sigs.
					JSONObject bidi = turno.getJSONObject("bidi_negocio");
					DatosGlobales.numero = turno.getString("numero");
					DatosGlobales.codigoBidi = bidi.getString("id");
					DatosGlobales.negocio = bidi.getString("nombre");
					// A JSON null becomes a Java null rather than a string.
					DatosGlobales.letraLineal = bidi.isNull("letra_lineal") ? null : bidi.getString("letra_lineal");
				
					//Datos del marcador incluidos en la misma respuesta
					JSONObject jObjMarcador = new JSONObject(result);
					JSONObject	marcador = jObjMarcador.getJSONObject("turno_marcador");
					// num_sigs holds a JSON array inside a string, so it is parsed a second time.
					// A text such as [12,13] becomes numSiguientes holding 12 and 13.
					JSONArray numSigsArray = new JSONArray(marcador.getString("num_sigs"));
					 
			    	DatosGlobales.numActual = marcador.getString("num_actual");
			    	DatosGlobales.numCola = marcador.getString("num_cola");
			    	DatosGlobales.numAvisos = marcador.getString("num_avisos");
			    	DatosGlobales.tiempoEstimado = marcador.getString("tiempo_estimado");
			    	
			    	//Tratamiento de los datos
			 	   	DatosGlobales.numCola = String.valueOf(Integer.parseInt(DatosGlobales.numCola)-1);
			    	
			    	List<String> list = new ArrayList<String>();
					for(int i=0; i<numSigsArray.length(); i++){
						list.add(numSigsArray.getString(i));
					}
					DatosGlobales.numSiguientes = list.toArray(new String[list.size()]);

				
				DatosGlobales.case_turno = 2;
				Intent intent =new Intent(this, Turno.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				
				} catch (Exception e) {
					DatosGlobales.log.MensajeLogs("JSONGet", "No se ha podido recuperar su número", "e", DatosGlobales.activar_log);
					DatosGlobales.flag_errorapp=true;
				}	
				
			}
			
			break;
		
		default:
			break;
		} 

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK )  {
	    	Intent i = new Intent(MainActivity.this,MainMenu.class);
	        startActivity(i);	    
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
	    final int action = event.getAction();
	    final int Y = (int) event.getRawY();
	    
	    // Desplazamiento máximo del ticket en píxeles
	    int limite = 250;
	    RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams) view.getLayoutParams();
	    RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
	 	switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	// For example, a touch at Y 400 with margin 0 gives yDelta 400.
	        	yDelta = Y - lParams1.topMargin;
	            break;
	        case MotionEvent.ACTION_UP:
	        	
	        	// MOVE clamps the margin to exactly limite, so this holds only after the ticket
	        	// has reached the end. Otherwise the ticket snaps back to the top.
	        	if(DatosGlobales.flag_cogido && lParams2.topMargin == limite){
	        		
	        		//Pasar a la pantalla del ZBar para escanear
	        		if (sound.isPlaying()){
		        		
		      		   sound.stop();
		        	}else{
			      		  try {
							// start can throw IllegalStateException when the player is not ready.
							// The exception is printed and navigation still goes ahead.
							sound.start();
						
			      		  } catch (IllegalStateException e) {
							e.printStackTrace();
						}
		        	}
	        		
	        		Intent i = new Intent (MainActivity.this, ZBarActivity.class);
	        		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	        startActivity(i);
	    	        finish();
	        	}else{
	        	lParams2.topMargin=0;	        	
	        	view.setLayoutParams(lParams2);
	            }
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	// With yDelta 400, a finger at 700 gives 300, which is clamped to 250 and sets
	        	// flag_cogido. A negative margin is not applied, so the ticket never rises above
	        	// its start.
	        	lParams2.topMargin = Y - yDelta;
	        	//Tranlación top 
	        	if(lParams2.topMargin >= 0){
	        		
		            if (lParams2.topMargin > limite ){ 
		            	lParams2.topMargin = limite;
		            	DatosGlobales.flag_cogido=true;
		            }
		            view.setLayoutParams(lParams2);
	            }
	            break;
	    }

	    // Returning true consumes the gesture, so MOVE and UP keep reaching this listener.
	    marco.invalidate();
	    return true;
	}
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Get an Analytics tracker and report this screen view
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.set("&cd", "DinoTurno Menu Principal");
	    easyTracker.send(MapBuilder.createAppView().build());
	  }
	
	@Override
    public void onResume() {
        super.onResume();
        DatosGlobales.log.SystemLog("ONRESUME - MAINACTIVITY", DatosGlobales.activar_log);
        // Listens for intents with the action push only while the screen is visible. onPause
        // unregisters the same receiver, so the two calls must stay paired.
        this.registerReceiver(miReceiver, new IntentFilter("push"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        DatosGlobales.log.SystemLog("ONPAUSE - MAINACTIVITY", DatosGlobales.activar_log);
        this.unregisterReceiver(miReceiver);
    }
	
	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		
		if (imagen != null){
			imagen.removeCallbacks(null);
			imagen =null;
		}	
		sound.release();
		click.release();
		marco.removeAllViews();
		super.onDestroy();
	}
}
