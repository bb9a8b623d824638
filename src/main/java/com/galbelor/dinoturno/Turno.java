/*
 * Shows the user's queue ticket for a business and keeps it current by polling a web service. On
 * creation it either requests a new number (case_turno 1) or re-displays a stored one (case_turno
 * 2), first restoring values from SharedPreferences when the activity is being recreated. A
 * Runnable posted on a Handler runs every tiempo milliseconds, recomputes the estimated wait and,
 * when flag_actualizar is set, requests the scoreboard and calls EstadoTurno. EstadoTurno compares
 * the ticket number with the current and upcoming numbers to show the waiting, warning, your-turn
 * or passed state. Server replies are handled in Request by operation code, and the shared state
 * lives in static DatosGlobales fields that onPause saves and onCreate restores.
 */
package com.galbelor.dinoturno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.hiperdino.BroadcastReceiverPush;
import com.galbelor.hiperdino.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ServiceInterface, whose Request method handles the reply text, operation code and
 * HTTP status for each web-service call this screen makes with itself as the first argument.
 */
public class Turno extends Activity implements ServiceInterface{
	

	//Variables
	private TextView textTurno,textTeToca,textTurnosDelante,textTiempoEstimado,textNegocio;
	/**
	 * Rows for the wait estimate and the people-ahead count; they are hidden whenever textTeToca
	 * shows a state message instead.
	 */
	private LinearLayout Layout_TiempoEstimado,Layout_NumerosDelante;
	/**
	 * Ticket image that the fade-in animation swaps as the user's position changes.
	 */
	private ImageView imagen;
	private Button btn_back;

	/**
	 * Name of the private preferences file that onPause writes and onCreate reads back after
	 * recreation.
	 */
	private String SharedTurno="EstadoTurno";
	
	/**
	 * tiempo is the polling interval in milliseconds: 10000 by default, switched to 60000 by the
	 * runnable when more than 20 people are ahead. tiempo_estimado holds the computed wait in
	 * minutes.
	 */
	private int tiempo_estimado,tiempo=10000;
	/**
	 * People ahead, parsed from DatosGlobales.numCola on each poll.
	 */
	private int num_delante;
	
	/**
	 * Created on the UI thread in InicializaVariables, so runnable runs on the UI thread and may
	 * touch the views.
	 */
	private Handler handler;
	/**
	 * Short delay in milliseconds for the first poll after a new number is taken or a push refresh
	 * arrives, instead of waiting a full tiempo.
	 */
	private int tiempoInicio=100;
	
	/**
	 * Registered for the "push" action in onResume and unregistered in onPause, so broadcasts
	 * reach it only while this screen is in the foreground.
	 */
	private BroadcastReceiverPush miReceiver;
	
	//On Create
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on while the ticket is visible, so the user can watch the number
		// without the screen sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The window feature must be requested before setContentView; the platform throws if
		// content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.dinoturno_turno);
		
		miReceiver= new BroadcastReceiverPush();
		
		DatosGlobales.log.SystemLog("ONCREATE", DatosGlobales.activar_log);
		// Must run before any code that uses the views or the handler. It also resets estado to
		// START and clears every error and state flag.
		InicializaVariables();
		BotonVolver();
		// Publishes this instance in DatosGlobales.Turno; onPause clears the reference and
		// onResume sets it again.
		DatosGlobales.Turno=this;
		
		// A non-null bundle means the system recreated the activity. Each value saved by onPause
		// replaces the matching static, and a missing key leaves the current value.
		if(savedInstanceState!=null){
			DatosGlobales.log.SystemLog("Volvemos de Background", DatosGlobales.activar_log);
			
			SharedPreferences recuperar = getSharedPreferences(SharedTurno, Context.MODE_PRIVATE);
			DatosGlobales.estado=recuperar.getString("estado", DatosGlobales.estado);
			DatosGlobales.numero=recuperar.getString("numero", DatosGlobales.numero);
			DatosGlobales.numActual=recuperar.getString("num_actual", DatosGlobales.numActual);
			DatosGlobales.numAvisos=recuperar.getString("num_aviso", DatosGlobales.numAvisos);
			DatosGlobales.numCola=recuperar.getString("num_cola", DatosGlobales.numCola);
			DatosGlobales.codigoBidi=recuperar.getString("codigo_bidi", DatosGlobales.codigoBidi);
			DatosGlobales.negocio=recuperar.getString("negocio", DatosGlobales.negocio);
			DatosGlobales.letraLineal=recuperar.getString("letra_lineal", DatosGlobales.letraLineal);
			// The upcoming numbers are stored as one comma-joined string, so "13,14,15" is split
			// back into {"13","14","15"}. An empty string gives an empty array.
			DatosGlobales.numSiguientes=TextUtils.split(recuperar.getString("num_sigs", ""), ",");
			DatosGlobales.flag_nocomprobar=recuperar.getBoolean("flag_nocomprobar", DatosGlobales.flag_nocomprobar);
			// These two fields were just zeroed by InicializaVariables; the saved values replace
			// them.
			tiempo_estimado=recuperar.getInt("tiempo_estimado", tiempo_estimado);
			num_delante=recuperar.getInt("num_delante", num_delante);
			DatosGlobales.case_turno=recuperar.getInt("flag_case_turno", DatosGlobales.case_turno);
			
			MostrarTurno();
		}
		
		// case_turno chooses the start path: 1 requests a new number and 2 shows the stored one.
		// onPause saves 0, so after a restore this switch normally does nothing more.
		switch (DatosGlobales.case_turno) {
			case 1:	CogerTurno();break;
			case 2:	MostrarTurno();break;

		}	
		
	}
	
	//Inicializar Variables
	public void InicializaVariables(){
		//Inicializamos variables
		DatosGlobales.estado="START";
		// Both counters start at zero until the first poll computes them from numCola and
		// tiempoEstimado.
		tiempo_estimado=0;
		num_delante=0;
		handler= new Handler();
		imagen=(ImageView) findViewById(R.id.img_TicketTurno);
        Layout_TiempoEstimado=(LinearLayout)findViewById(R.id.Layout_TiempoEstimado);
        Layout_NumerosDelante=(LinearLayout)findViewById(R.id.Layout_NumerosDelante);
        textTeToca = (TextView)findViewById(R.id.text_TeToca);
        textTiempoEstimado=(TextView)findViewById(R.id.text_TiempoEstimado);
        textTurnosDelante=(TextView)findViewById(R.id.text_PersonasDelante);
        textNegocio=(TextView)findViewById(R.id.text_NombreNegocio);
        textTurno=(TextView)findViewById(R.id.text_Turno);
        // Initial layout: the wait and people-ahead rows are shown, and the state message stays
        // hidden until EstadoTurno sets one.
        textTurnosDelante.setText(getString(R.string.text_personas_delante));
        textTiempoEstimado.setText(getString(R.string.text_tiempo_estimado));
        Layout_TiempoEstimado.setVisibility(View.VISIBLE);
        Layout_NumerosDelante.setVisibility(View.VISIBLE);
        textTeToca.setVisibility(View.INVISIBLE);
        // One shared builder serves every dialog here. Each show() uses whatever title, message
        // and buttons were last set. A button set by an earlier dialog stays unless overwritten;
        // only the "turn passed" dialogs set a cancel button, and they clear it after show().
        DatosGlobales.alert = new AlertDialog.Builder(this);
        // Every flag starts false for each new screen instance. For example, flag_tetoca and
        // flag_aviso let the your-turn alert and the warning fire once per instance.
        DatosGlobales.flag_tetoca=false;
        DatosGlobales.flag_volver=false;
        DatosGlobales.flag_aviso=false;
        DatosGlobales.flag_alerta=false;
        DatosGlobales.flag_entrar=false;
        DatosGlobales.flag_nocomprobar=false;
        DatosGlobales.flag_errorapp=false;
        DatosGlobales.flag_errorTimeOutGet=false;
        DatosGlobales.flag_errorTimeOutPost=false;
        DatosGlobales.flag_errorNegocioInactivo=false;
        DatosGlobales.flag_actualizacionPush=false;
	}
	
	//Asignar Valores a la Vista
	public void AsignarValoresVista(){
		// Puts the business name and the ticket on screen from the DatosGlobales values.
		textNegocio.setText(DatosGlobales.negocio);
		// letraLineal is null when the server sent null. Otherwise it prefixes the number, so "A"
		// and "12" display as "A12".
		if(DatosGlobales.letraLineal==null){
			textTurno.setText(DatosGlobales.numero);
		}else{
			textTurno.setText(DatosGlobales.letraLineal+DatosGlobales.numero);
		}
	}
	
	//Comprobar Errores
	public void ComprobarErrores(){
		

		
		//Error general de la aplicación. Punto de Partida
		if(DatosGlobales.flag_errorapp){
			// The three error flags are checked independently, so each set flag shows its own
			// dialog through the shared builder.
			DatosGlobales.log.SystemLog("Entra en flag_errorapp", DatosGlobales.activar_log);
			if(handler!=null){
				// Polling stops so no further requests or state checks run behind the error
				// dialog.
				handler.removeCallbacks(runnable);
				DatosGlobales.log.SystemLog("Paro Temp. en ComprobarErrores - Error General", DatosGlobales.activar_log);
			}
			
	        DatosGlobales.alert.setTitle(getString(R.string.error));
	        DatosGlobales.alert.setMessage(getString(R.string.error_app));
	        DatosGlobales.alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// CLEAR_TOP returns to an existing MainActivity and removes the activities
					// above it; finish closes this screen as well.
					Intent i = new Intent(Turno.this,MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					}
			});
	        DatosGlobales.alert.show();
	     }
		
		//Error al conectar con el servidor para hacer un GET
		if(DatosGlobales.flag_errorTimeOutGet){
			// A failed GET only shows a toast; polling is not stopped and the next tick tries
			// again.
			DatosGlobales.log.SystemLog("Entra en flag_errorTimeOutGet", DatosGlobales.activar_log);
			Toast.makeText(this, this.getString(R.string.fallos_conexion), Toast.LENGTH_LONG).show();
	     }
		
		//Error al conectar con el servidor para hacer un POST
		if(DatosGlobales.flag_errorTimeOutPost){
			DatosGlobales.log.SystemLog("Entra en flag_errorTimeOutPost", DatosGlobales.activar_log);
			// A failed POST stops polling and offers only a return to the start screen.
			if(handler!=null){
				handler.removeCallbacks(runnable);
				DatosGlobales.log.SystemLog("Paro Temp. en ComprobarErrores - Error TimeOutPost", DatosGlobales.activar_log);
			} 
			
	        DatosGlobales.alert.setTitle(getString(R.string.error));
	        DatosGlobales.alert.setMessage(getString(R.string.fallo_conexion_servidor));
	        DatosGlobales.alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Turno.this,MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					}
			});
	        DatosGlobales.alert.show();
	     }
		
		//Error por Negocio inactivo
		if(DatosGlobales.flag_errorNegocioInactivo){
			DatosGlobales.log.SystemLog("Entra en flag_errorNegocioInactivo", DatosGlobales.activar_log);
			if(handler!=null){
				handler.removeCallbacks(runnable);
				DatosGlobales.log.SystemLog("Paro Temp. en ComprobarErrores - Error NegocioInactivo", DatosGlobales.activar_log);
			}
			
	        DatosGlobales.alert.setTitle(getString(R.string.error));
	        DatosGlobales.alert.setMessage(getString(R.string.error_negocio_inactivo));
	        DatosGlobales.alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sets flag_nocomprobar before leaving, which the inactive-business path also
					// does in EstadoTurno.
					DatosGlobales.flag_nocomprobar=true;
					Intent i = new Intent(Turno.this,MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					}
			});
	        DatosGlobales.alert.show();
	     }
		
	}
	
	//Coger Turno
	public void CogerTurno(){
		WebServiceTurnoDino ws;
		// Sends the device id, scanned code, push token and language. The
		// Operation_PostPedirNumero branch of Request handles the reply.
		ws=new WebServiceTurnoDino(this);
		DatosGlobales.log.SystemLog("CogerTurno - Imei: "+DatosGlobales.imeiUsuario+ " Bidi: "+DatosGlobales.codigoBidi+" TokenPush: "+DatosGlobales.tokenPush+" Idioma: "+DatosGlobales.idioma, DatosGlobales.activar_log);
		ws.PostPedirNumero(Turno.this, DatosGlobales.imeiUsuario, DatosGlobales.codigoBidi,DatosGlobales.tokenPush,DatosGlobales.idioma);
	} 
	
	//Mostrar un Turno que ya había registrado
	public void MostrarTurno(){
		DatosGlobales.log.SystemLog("Mostramos el turno que ya tenía", DatosGlobales.activar_log);
		// Clears any pending poll first, so the post below cannot leave two runnables queued.
		if(handler!=null){
			handler.removeCallbacks(runnable);
			DatosGlobales.log.SystemLog("Paro Temp. en MostrarTurno", DatosGlobales.activar_log);
		}
		// A ticket counts as valid while its number is not below the current number; a null number
		// also takes the passed branch.
		if(EstadoTurnoInicial()){
			DatosGlobales.log.SystemLog("TURNO EN VIGOR", DatosGlobales.activar_log);
			EstadoTurno();
			// Polling restarts after a full interval because EstadoTurno has just refreshed the
			// state.
			handler.postDelayed(runnable, tiempo);
			AsignarValoresVista();
		}
		else{
			
	        DatosGlobales.alert.setTitle(getString(R.string.turno_pasado));
	        DatosGlobales.alert.setMessage(getString(R.string.mensaje_turno_pasado));
	        // OK requests a fresh number through CogerTurno.
	        DatosGlobales.alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CogerTurno();
					}
			});
			// A null listener only dismisses the dialog, leaving the old ticket on screen.
			DatosGlobales.alert.setNegativeButton(android.R.string.cancel, null);
	        DatosGlobales.alert.show();
	        DatosGlobales.alert.setNegativeButton(null, null);
		}
	}
	
	
	//Si llega un PUSH avisando, forzamos la actualización del marcador
	public void ActualizacionPush(){
		DatosGlobales.log.SystemLog("Forzamos a actualizar debido a Notificación PUSH", DatosGlobales.activar_log);
		WebServiceTurnoDino ws;
		// Called when a push notification arrives, to refresh at once instead of waiting for the
		// next tick.
		ws=new WebServiceTurnoDino(this);
		if(handler!=null){
			handler.removeCallbacks(runnable);
			DatosGlobales.log.SystemLog("Paro Temp. en ActualizacionPush", DatosGlobales.activar_log);
		}
		// Tells the GetMarcador branch of Request to redraw and restart polling right away, rather
		// than leaving that to the next tick.
		DatosGlobales.flag_actualizacionPush=true;
		ws.GetMarcador(Turno.this, DatosGlobales.codigoBidi);
	}
	
	//Borrar Turno
	public void BorrarTurno(){
		WebServiceTurnoDino ws;
		ws=new WebServiceTurnoDino(this);
		// Polling stops before the delete, because the ticket is being discarded.
		if(handler!=null){
			handler.removeCallbacks(runnable);
			DatosGlobales.log.SystemLog("Paro Temp. en BorrarTurno", DatosGlobales.activar_log);
		}
		// Reply is handled by the Operation_PostBorrarNumero branch of Request, which only logs
		// it.
		ws.PostBorrarNumero(Turno.this, DatosGlobales.imeiUsuario, DatosGlobales.codigoBidi);
	}
	
	//Request
	 @Override
	 public void Request(String result, int operation, int Http_Status_Code) {
		
		 // Holders for the parsed reply; each branch below fills only the ones it needs.
		 JSONObject respJSONturno = null;
		 JSONObject respJSONGET = null;
		 JSONArray arrayJSON = null;
		 
		 switch(operation){
		 
				//Caso usar el servicio GetMarcador
				case Operation_GetMarcador:
				
					DatosGlobales.log.MensajeLogs("Operation_GetMarcador", "Request "+Http_Status_Code+ " Operation:"+operation+" Result:"+result, "i", DatosGlobales.activar_log);
				
					// Only status 200 is parsed. Any other status goes to ComprobarErrores, which
					// shows the dialogs for whatever error flags are already set.
					if (Http_Status_Code == 200) {
						try{
					
							DatosGlobales.log.SystemLog("Activamos FLAG_ACTUALIZAR", DatosGlobales.activar_log);
							// Set before parsing, and set again in the catch, so the next tick
							// requests the scoreboard again whether or not this reply parsed.
							DatosGlobales.flag_actualizar=true;
					
							respJSONGET=new JSONObject(result);
							// num_sigs arrives as a string holding a JSON array, so it is read as
							// text and parsed a second time.
							arrayJSON = new JSONArray(respJSONGET.getString("num_sigs"));
						
							DatosGlobales.numActual=respJSONGET.getString("num_actual");
							DatosGlobales.numAvisos=respJSONGET.getString("num_avisos");
							DatosGlobales.tiempoEstimado=respJSONGET.getString("tiempo_estimado");
						
							List<String> list = new ArrayList<String>(); 
							// Copies the upcoming numbers in queue order; an entry's index is the
							// number of people ahead of it.
							for(int i=0;i<arrayJSON.length();i++){ 
								list.add(arrayJSON.getString(i));
							} 
							DatosGlobales.numSiguientes=list.toArray(new String[list.size()]); 
						
							// Only a push-triggered refresh redraws from here. Regular ticks call
							// EstadoTurno themselves in runnable.
							if(DatosGlobales.flag_actualizacionPush){
								DatosGlobales.log.SystemLog("Forzamos actualización Turno debido a PUSH en GetMarcador", DatosGlobales.activar_log);
								DatosGlobales.flag_actualizacionPush=false;
							
								if(handler!=null){
									handler.removeCallbacks(runnable);
									DatosGlobales.log.SystemLog("Paro Temp. en GetMarcador", DatosGlobales.activar_log);
								}
							
								// Restarts polling after tiempoInicio, then applies the new
								// scoreboard and shows any errors.
								handler.postDelayed(runnable, tiempoInicio);
								AsignarValoresVista();
								EstadoTurno();
								ComprobarErrores();
							
							}
							
						}catch(Exception e) {
						
							DatosGlobales.log.MensajeLogs("Operation_GetMarcador", "No se ha podido actualizar el turno marcador", "e", DatosGlobales.activar_log);
							DatosGlobales.flag_actualizar=true;
							ComprobarErrores();
						
						}
					} else {
						//Error del Servidor
						ComprobarErrores();
					}
					
					break;
		  
				//Caso usar el servicio PostPedirNumero
				case Operation_PostPedirNumero:
					
					DatosGlobales.log.MensajeLogs("Operation_PostPedirNumero", "Request "+Http_Status_Code+ " Operation:"+operation+" Result:"+result, "i", DatosGlobales.activar_log);
			
					if (Http_Status_Code == 200) {
						try{
							
							//Comprobamos que el negocio está activo
							if("Negocio Inactivo".equals(result)){
								DatosGlobales.flag_errorNegocioInactivo=true;
								ComprobarErrores();
							}
							else{
					
								// Expected shape: a "turno" object holding "numero", a
								// "bidi_negocio" object with "nombre" and "letra_lineal", and a
								// "turno_marcador" object with the counters and "num_sigs".
								respJSONturno=new JSONObject(result);
								respJSONGET = respJSONturno.getJSONObject("turno");
					
								JSONObject obtenerInfoResp = respJSONGET.getJSONObject("bidi_negocio");
								JSONObject turno_marcador = respJSONGET.getJSONObject("turno_marcador");
					
								DatosGlobales.numero=respJSONGET.getString("numero");
								DatosGlobales.negocio=obtenerInfoResp.getString("nombre");
					
								//Si viene null lo asignamos a null, sino obtenemos el valor
								if(obtenerInfoResp.isNull("letra_lineal")){
									// isNull covers an explicit JSON null; getString would return
									// the text "null" instead.
									DatosGlobales.letraLineal=null;
								}else{
									DatosGlobales.letraLineal = obtenerInfoResp.getString("letra_lineal");
								}
								
								DatosGlobales.log.SystemLog("Después de Letra ", DatosGlobales.activar_log);
								DatosGlobales.numAvisos=turno_marcador.getString("num_avisos");
								DatosGlobales.numCola=turno_marcador.getString("num_cola");
								DatosGlobales.numActual=turno_marcador.getString("num_actual");
								// numActual2 keeps the current number at the time of this reply.
								// The last branch of EstadoTurno compares it with later values to
								// count the queue down.
								DatosGlobales.numActual2=turno_marcador.getString("num_actual");
							
								arrayJSON = new JSONArray(turno_marcador.getString("num_sigs"));
							
								List<String> list = new ArrayList<String>(); 
								for(int i=0;i<arrayJSON.length();i++){ 
									list.add(arrayJSON.getString(i));
								} 
								DatosGlobales.numSiguientes=list.toArray(new String[list.size()]);
							
								// Reduces the server's queue count by one, so "5" is stored as
								// "4". A non-numeric value throws and ends in the general error
								// below.
								DatosGlobales.numCola=String.valueOf(Integer.parseInt(DatosGlobales.numCola)-1);
							
								DatosGlobales.log.SystemLog("Asignamos valores a vista", DatosGlobales.activar_log);
									
								AsignarValoresVista();			
						
								// The first poll runs after tiempoInicio instead of a full
								// interval.
								handler.postDelayed(runnable, tiempoInicio);
								
							}
						
						}catch(Exception e) {
						
							// Any parse failure, such as a missing key or a non-numeric counter,
							// becomes the general error with a return to the start screen.
							DatosGlobales.log.MensajeLogs("Operation_PostPedirNumero", "No se ha podido guardar su número", "e", DatosGlobales.activar_log);
							DatosGlobales.flag_errorapp=true;
							ComprobarErrores();
						
						}
					} else {
						//Error del Servidor
						ComprobarErrores();
					}
				
					break;
    
				//Caso usar el servicio BorrarTurno
				case Operation_PostBorrarNumero:
					
					DatosGlobales.log.MensajeLogs("Operation_PostBorrarNumero", "Request "+Http_Status_Code+ " Operation:"+operation+" Result:"+result, "i", DatosGlobales.activar_log);
			
					// The delete reply is only logged; other statuses are ignored.
					if (Http_Status_Code == 200) {
						DatosGlobales.log.MensajeLogs("PostBorrarNumero", "Número borrado correctamente", "i", DatosGlobales.activar_log);
					}

					break;
					
		 }
	 }

	 //Saber si al entrar en el hilo nuestro turno ha pasado o no
	 public boolean EstadoTurnoInicial(){
		 
		 // Examples with numActual 12: numero "15" gives true, "12" gives true, and "11" gives
		 // false. A null numero gives false without parsing.
		 boolean resul=false;
		 
		 if(DatosGlobales.numero!=null){
		 
			 int numero=Integer.parseInt(DatosGlobales.numero);
			 // numActual must be numeric whenever numero is set, otherwise parseInt throws.
			 int num_actual=Integer.parseInt(DatosGlobales.numActual);
			 
			 if(numero>=num_actual){
				 resul=true;
			 }else{
				 resul=false;
			 }
		 }
			 
		 return resul;
	 
	 }
	
	 //Estado del Turno
	 public boolean EstadoTurno(){
	
		 // Returns true while the ticket is current or still pending, and false when it has
		 // passed, the number is null, or the business is inactive.
		 boolean resul=false;
		 
		 //Si el negocio es inactivo cerramos
		 if(DatosGlobales.flag_errorNegocioInactivo){
			 if(handler!=null){
					handler.removeCallbacks(runnable);
					DatosGlobales.log.SystemLog("Paro Temp. en ComprobarErrores - Error NegocioInactivo", DatosGlobales.activar_log);
				}
			
		        DatosGlobales.alert.setTitle(getString(R.string.error));
		        DatosGlobales.alert.setMessage(getString(R.string.error_negocio_inactivo));
		        DatosGlobales.alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatosGlobales.flag_nocomprobar=true;
						Intent i = new Intent(Turno.this,MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
						}
				});
		        DatosGlobales.alert.show();
		 }
		 else{
		 
			 if(DatosGlobales.numero==null){
				 DatosGlobales.log.SystemLog("Salimos por numero=null", DatosGlobales.activar_log);
				 // The null number is reported by setting flag_errorapp, which the
				 // ComprobarErrores call that follows EstadoTurno turns into a dialog.
				 DatosGlobales.flag_errorapp=true;
				 resul=false;
				 
			 }else{
			 
				 // All four counters must be numeric strings; a null or other text throws
				 // NumberFormatException here.
				 int numero=Integer.parseInt(DatosGlobales.numero);
				 int num_actual=Integer.parseInt(DatosGlobales.numActual);
				 int num_aviso=Integer.parseInt(DatosGlobales.numAvisos);
				 int num_cola=Integer.parseInt(DatosGlobales.numCola); 
			 
				 //Marcamos que estamos en cola
				 if(!DatosGlobales.flag_cola){
					 DatosGlobales.flag_cola=true;
				 }
			 
				 //NUESTRO TURNO ES EL ACTUAL
				 if(numero==num_actual){
					 
					 if(handler!=null){
						 handler.removeCallbacks(runnable); 
						 DatosGlobales.log.SystemLog("Paro Temp. en EstadoTurno ¡TE TOCA!", DatosGlobales.activar_log);
					 }
					 
					 Layout_TiempoEstimado.setVisibility(View.GONE);
					 Layout_NumerosDelante.setVisibility(View.GONE);
					 textTeToca.setText(getString(R.string.tu_turno));
					 textTeToca.setVisibility(View.VISIBLE);
					 
					 // flag_tetoca makes the alert, alarm sound and final ticket image happen once
					 // per screen instance; later calls only refresh the text.
					 if(!DatosGlobales.flag_tetoca){
						 DatosGlobales.alert.setTitle(getString(R.string.tu_turno));
				         DatosGlobales.alert.setMessage(getString(R.string.mensaje_tu_turno));
				         // A null listener only dismisses the alert, so polling stays stopped.
				         DatosGlobales.alert.setPositiveButton(android.R.string.ok,null);
				         DatosGlobales.alert.show();
				         
				         //Activamos el Sonido
						Sonido(R.raw.alarma);
				         
				         //Activamos Animación
				        int[] imagesToShow = new int[] {
				        		R.drawable.dinoturno_ticket_turno_d
			            };
						
						//Llamamos al método animate
						animate(imagen, imagesToShow, 0, false);
						
				         DatosGlobales.flag_tetoca=true;
					 }
					 
					 resul=true; 
				 }
				 //NUESTRO TURNO ESTÁ ENTRE LOS SIGUIENTES
				 else if (Arrays.asList(DatosGlobales.numSiguientes).contains(DatosGlobales.numero)){
					 int posicion=Arrays.asList(DatosGlobales.numSiguientes).indexOf(DatosGlobales.numero);
					 
					 //Animación
					 int[] imagesToShow = new int[1];
					 
					 //Si estamos con el Minimo Turno de Aviso
					 if(num_aviso!=0 && num_aviso==posicion && !DatosGlobales.flag_aviso){
						 
						 DatosGlobales.flag_aviso=true;
						 
						 if(handler!=null){
							 handler.removeCallbacks(runnable);
							 DatosGlobales.log.SystemLog("Paro Temp. en EstadoTurno ¡AVISO!", DatosGlobales.activar_log);
						 }
					
						//Activamos el Sonido
						Sonido(R.raw.alarma_simple);
							
						//Caso que le quede solo 1 Persona delante
						if(num_aviso==1 && num_aviso==posicion){
							DatosGlobales.alert.setMessage(getString(R.string.te_queda)+" "+num_aviso+" "+getString(R.string.persona_delante));
						}
						
						//Caso que le queden más de 1 Persona delante
						if(num_aviso>=2 && num_aviso==posicion){
							DatosGlobales.alert.setMessage(getString(R.string.te_quedan)+" "+num_aviso+" "+getString(R.string.personas_delante));
						}

						DatosGlobales.alert.setTitle(getString(R.string.aviso));
						DatosGlobales.alert.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							
								handler.postDelayed(runnable, tiempo);	
								AsignarValoresVista();
								
								}
						});
						DatosGlobales.alert.show();
					
					 }
					 					 
					 // Chooses the ticket image and text: position 0 shows that the user is next,
					 // 1 shows one left, and higher positions show the count.
					 if(posicion==0){
						 imagesToShow[0] = R.drawable.dinoturno_ticket_turno_c;
						 DatosGlobales.numerosDelante=getString(R.string.eres_siguiente);
					 }else if(posicion==1){
						 imagesToShow[0] = R.drawable.dinoturno_ticket_turno_b;
						 DatosGlobales.numerosDelante=getString(R.string.queda_uno);
					 }
					 else{
						 imagesToShow[0] = R.drawable.dinoturno_ticket_turno_b;
						 DatosGlobales.numerosDelante=getString(R.string.te_quedan)+" "+posicion+" "+getString(R.string.personas);
					 }
					 

					 DatosGlobales.log.SystemLog("Posicion1: "+posicion+" Num_cola: "+num_cola+" Flag_entrar: "+DatosGlobales.flag_entrar, DatosGlobales.activar_log);

					// num_cola holds the position saved by the last call through
					// DatosGlobales.numCola. When the position changes, the sound and animation
					// play once for that move.
					if(posicion!=num_cola){
						
						num_cola=posicion;
						
						//Activamos el Sonido
						Sonido(R.raw.cambio_numero);
						
						//Animación
						animate(imagen, imagesToShow, 0, false);
				    
						if(!DatosGlobales.flag_entrar){
							DatosGlobales.flag_entrar=true;							
						}
					}
					else{
							
						// flag_entrar makes the first call in this branch animate even when the
						// position has not changed since the saved value.
						if(!DatosGlobales.flag_entrar){
							DatosGlobales.flag_entrar=true;
							num_cola=posicion;
							
							//Activamos el Sonido
							Sonido(R.raw.cambio_numero);
							
							//Animación
							animate(imagen, imagesToShow, 0, false);
						}
					}
					
					// In this state the message replaces the wait and count rows.
					textTeToca.setText(DatosGlobales.numerosDelante);
					textTeToca.setVisibility(View.VISIBLE);
					Layout_TiempoEstimado.setVisibility(View.GONE);
					Layout_NumerosDelante.setVisibility(View.GONE);
					
					resul=true;
				
				}				
				//TURNO YA PASADO
				 else if(numero<num_actual){
					 
					 // The ticket has passed. Polling stops, OK requests a new number, and Cancel
					 // deletes the old one on the server.
					 if(handler!=null){
						 handler.removeCallbacks(runnable); 
						 DatosGlobales.log.SystemLog("Paro Temp. en EstadoTurno ¡PASADO!", DatosGlobales.activar_log);
					 }
					 
					 DatosGlobales.alert.setTitle(getString(R.string.turno_pasado));
					 DatosGlobales.alert.setMessage(getString(R.string.mensaje_turno_pasado));
					 DatosGlobales.alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CogerTurno();
						}
					});
					 DatosGlobales.alert.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BorrarTurno();
						}
					});
					 DatosGlobales.alert.show();
					 DatosGlobales.alert.setNegativeButton(null, null);
					 Layout_TiempoEstimado.setVisibility(View.GONE);
					 Layout_NumerosDelante.setVisibility(View.GONE);
		        	 textTeToca.setText(getString(R.string.mensaje_turno_pasado));
					 textTeToca.setVisibility(View.VISIBLE);

					 resul=false;
				}
				//ES UN TURNO POSTERIOR A LOS SIGUIENTES
				else{
					
					//Por si se mete justo cuando está en tiempo de transicion
					if(DatosGlobales.numActual2!=null && (Integer.parseInt(DatosGlobales.numActual2)<num_actual)){
						DatosGlobales.numActual2=String.valueOf(num_actual);
						num_cola=num_cola-1;
						
						//Activamos el Sonido
						Sonido(R.raw.cambio_numero);
					}

                    // Beyond the upcoming list, only the people count is shown; the wait row is
                    // updated by runnable.
                    textTurnosDelante.setText(String.valueOf(num_cola)+" "+getString(R.string.personas));

					resul=true;
				}
						// Saves the position or count so the next call and runnable's wait
						// estimate use it. The passed branch writes back the value unchanged.
						DatosGlobales.numCola=String.valueOf(num_cola);
			 }
	}
	return resul;
}
			
	 //Animación para proyectar la imagen del número de turno.
	 private void animate(final ImageView imageView, final int images[],
		        final int imageIndex, final boolean forever) {
		    int fadeInDuration = 2000; // Configure time values here
		    int fadeOutDuration = 3000;
		    imageView.setVisibility(View.VISIBLE);    //Visible or invisible by default - this will apply when the animation ends
		    imageView.setImageResource(images[imageIndex]);

		    // Fades from transparent to opaque over 2000 ms, slowing toward the end.
		    Animation fadeIn = new AlphaAnimation(0, 1);
		    fadeIn.setInterpolator(new DecelerateInterpolator());
		    fadeIn.setDuration(fadeInDuration);

		    // fadeOut is configured with a 5000 ms offset but is not added to the set below, so
		    // the image stays visible after fading in.
		    Animation fadeOut = new AlphaAnimation(1, 0);
		    fadeOut.setInterpolator(new AccelerateInterpolator());
		    fadeOut.setStartOffset(5000);
		    fadeOut.setDuration(fadeOutDuration);

		    AnimationSet animation = new AnimationSet(false);
		    animation.addAnimation(fadeIn);
		    imageView.setAnimation(animation);

		    animation.setAnimationListener(new Animation.AnimationListener() {

		        @Override
		        public void onAnimationEnd(Animation animation) {
		            // Advances through the images array one animation at a time; with a single
		            // image and forever false it stops after one fade.
		            if (images.length - 1 > imageIndex) {
		                animate(imageView, images, imageIndex + 1,forever); //Calls itself until it gets to the end of the array
		            }
		            else {
		                if (forever == true){
		                    animate(imageView, images, 0,forever);  //Calls itself to start the animation all over again in a loop if forever = true
		                }
		            }
		        }

		        @Override
		        public void onAnimationRepeat(Animation animation) {
		        }

		        @Override
		        public void onAnimationStart(Animation animation) {
		        }
		    });
		}
	
	 //ONCONFIGURATIONCHANGED
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 
		 // Runs only for configuration changes that the activity is declared to handle itself; for
		 // other changes the system recreates the activity.
		 super.onConfigurationChanged(newConfig);
	        setContentView(R.layout.dinoturno_turno);
	    
	 }
	 
	 //ONRESUME
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	DatosGlobales.log.SystemLog("ONRESUME", DatosGlobales.activar_log);
    	
    	//Activamos el Receiver
    	registerReceiver(miReceiver,new IntentFilter("push"));
    	
    	// Set again here because onPause clears it.
    	DatosGlobales.Turno=this;
    	
  }
    
    //ONPAUSE
    @Override
    protected void onPause() {
        
    	super.onPause(); 
    	
    	DatosGlobales.log.SystemLog("ONPAUSE", DatosGlobales.activar_log);
    	
    	//Desactivamos el Receiver
    	unregisterReceiver(miReceiver);
    	
    	// Clears the shared reference and sets case_turno to 0, so the switch in onCreate does
    	// nothing more after a recreate; the saved ticket is shown by the restore path.
    	DatosGlobales.Turno=null;
    	DatosGlobales.estado="PAUSE";
    	DatosGlobales.case_turno=0;
    	DatosGlobales.flag_nocomprobar=true;
    	
    	// commit writes synchronously, so the values are stored before the activity can be killed
    	// in the background.
    	SharedPreferences Guardar = getSharedPreferences(SharedTurno, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = Guardar.edit();
		editor.putString("estado", DatosGlobales.estado);
		editor.putString("numero", DatosGlobales.numero);
		editor.putString("num_actual", DatosGlobales.numActual);
		editor.putString("num_aviso", DatosGlobales.numAvisos);
		editor.putString("num_cola", DatosGlobales.numCola);
		editor.putString("codigo_bidi", DatosGlobales.codigoBidi);
		editor.putString("negocio", DatosGlobales.negocio);
		editor.putString("letra_lineal", DatosGlobales.letraLineal);
		// A null array is stored as "", which onCreate splits back into an empty array.
		editor.putString("num_sigs", DatosGlobales.numSiguientes==null ? "" : TextUtils.join(",", DatosGlobales.numSiguientes));
    	editor.putBoolean("flag_nocomprobar", DatosGlobales.flag_nocomprobar);
    	editor.putInt("flag_case_turno", DatosGlobales.case_turno);
    	editor.putInt("tiempo_estimado", tiempo_estimado);
    	editor.putInt("num_delante", num_delante);
		editor.commit();
		
    }
    
    
    //ONSTART
    @Override
    public void onStart() {
        super.onStart();
        
        // Enviar un visitor a GoogleAnalytics
		EasyTracker myTracker = EasyTracker.getInstance(this);
        myTracker.set("&cd", "DinoTurno Turno");
        myTracker.send(MapBuilder.createAppView().build());
    }
    
    //ONSTOP 
    @Override
    protected void onStop() {
    	
    	DatosGlobales.log.SystemLog("ONSTOP", DatosGlobales.activar_log);
    	
    	DatosGlobales.estado="STOP";
        
    	EasyTracker.getInstance(this).activityStop(this);
    	
    	// Stops polling while the screen is not visible.
    	if(handler!=null){
	    	 // Stops polling while the screen is not visible. onRestart starts it again when the
	    	 // screen returns with a ticket still valid.
	    	 handler.removeCallbacks(runnable);
	    	 DatosGlobales.log.SystemLog("Paro Temp. en onStop", DatosGlobales.activar_log);
    	}
    	
		super.onStop();
    } 
    
    //ONRESTART
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Clearing before posting keeps a single pending poll, even if a callback was still
    	// queued.
    	if(EstadoTurnoInicial()){
    		handler.removeCallbacks(runnable);
    		handler.postDelayed(runnable, tiempo);
    	}
    }
    
    //ONDESTROY
    @Override
    protected void onDestroy() {
    	
    	DatosGlobales.log.SystemLog("ONDESTROY", DatosGlobales.activar_log);
    	
    	//Paramos el Handler
    	if(handler!=null){
	    	 handler.removeCallbacks(runnable);
	    	 DatosGlobales.log.SystemLog("Paro Temp. en onDestroy", DatosGlobales.activar_log);
    	}
    	
    	// Dismisses a dialog that is kept in DatosGlobales, if one is set.
    	if(DatosGlobales.dialog!=null){
			DatosGlobales.dialog.dismiss();
		}
    	
    	imagen.removeCallbacks(null);
    	
    	// Reset so a later screen does not inherit the value that onPause and the exit paths set.
    	DatosGlobales.flag_nocomprobar=false;
    	
    	super.onDestroy();
  }
   
    
    //Botón de Volver
    public void BotonVolver(){
    	// Wires the on-screen back button, the intended way to leave this screen.
    	btn_back=(Button) findViewById(R.id.btn_back);
    	btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Polling pauses while the confirmation dialog is open.
				if(handler!=null){
					handler.removeCallbacks(runnable);
					DatosGlobales.log.SystemLog("Paro Temp. en BotonVolver", DatosGlobales.activar_log);
				}
				
            	// Uses its own builder instead of the shared DatosGlobales.alert, so the buttons
            	// set here do not carry over to other dialogs.
            	new AlertDialog.Builder(Turno.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.inicio))
                .setMessage(getString(R.string.mensaje_inicio))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel resumes polling only if the ticket is still valid.
						if(EstadoTurnoInicial()){
							handler.postDelayed(runnable, tiempo);	
							AsignarValoresVista();
						}
						
					}
				})
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// OK gives up the ticket: it is deleted on the server, this screen
                    	// finishes, and the start screen is brought forward.
                    	DatosGlobales.flag_nocomprobar=true;
                        BorrarTurno();
                        finish();
                    	goHome(Turno.this);
                    }
                })
                .show();
			}
		});
	}  
    
    //Acción al pulsar la Home
  	public static void goHome(Context context_actual){
  		
  		
  		// Static so any Context can return to MainActivity; CLEAR_TOP reuses an existing instance
  		// and removes the activities above it.
  		DatosGlobales.flag_nocomprobar=true;
  		final Intent intent = new Intent(context_actual, MainActivity.class);
  	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	    context_actual.startActivity(intent);
  	}
  	
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		
  		// Skips Activity's own key handling, so the hardware Back key does not close this screen;
  		// leaving goes through btn_back.
  		return false;
  	}

    //Actualización del Marcador
    Runnable runnable = new Runnable() {
    	
    	// One web-service object is created with the runnable and reused on every tick.
    	WebServiceTurnoDino ws = new WebServiceTurnoDino(Turno.this);
    	 
    	@Override
    	public void run() {
    		
    		DatosGlobales.log.MensajeLogs("Marcador", "Actualizando Marcador", "i", DatosGlobales.activar_log);
    		DatosGlobales.log.SystemLog("Tiempo_estimado: "+DatosGlobales.tiempoEstimado+ " Num_Cola: "+DatosGlobales.numCola, DatosGlobales.activar_log);
    		
    		// Posts the next run first, so it uses the tiempo from before this run; a change to
    		// tiempo below applies from the run after next.
    		handler.postDelayed(runnable, tiempo);
    		 
 		   	if(DatosGlobales.numCola!=null && DatosGlobales.tiempoEstimado!=null){
 		   		
			    num_delante=Integer.parseInt(DatosGlobales.numCola);
				// Divides tiempoEstimado by 60 and multiplies by the people ahead, using integer
				// division. For example, "300" with numCola "4" gives 300/60=5 and 5*4=20 minutes,
				// while "90" gives 1 per person.
				tiempo_estimado=(Integer.parseInt(DatosGlobales.tiempoEstimado)/60)*num_delante; 
				
				// The result replaces tiempoEstimado. A following run without a fresh server value
				// therefore divides 20 again, giving 20/60=0, which is shown as "< 1".
				DatosGlobales.tiempoEstimado=String.valueOf(tiempo_estimado);
				
				// Zero and negative results also show "< 1".
				if(tiempo_estimado<=1){
					textTiempoEstimado.setText("< 1 "+getString(R.string.minuto));
				}
				else{
	            textTiempoEstimado.setText(tiempo_estimado+" "+getString(R.string.minutos));}
            
				DatosGlobales.log.SystemLog("Calculamos Tiempo_estimado: "+tiempo_estimado+ " Num_Cola: "+num_delante, DatosGlobales.activar_log);
				
				// More than 20 people ahead slows polling to once a minute; otherwise it runs
				// every 10 seconds.
				if(num_delante>20){
					tiempo=60000;
				}
				else{
					tiempo=10000;
				}
            
    		}
			
			DatosGlobales.log.SystemLog("Estado flag_actualizar: "+DatosGlobales.flag_actualizar, DatosGlobales.activar_log);
    		
    		// A scoreboard request is made only when the previous reply set flag_actualizar;
    		// clearing it first means the next request waits for that reply.
    		if(DatosGlobales.flag_actualizar){
    			DatosGlobales.log.SystemLog("Actualizamos el Marcador - Desactivamos flag_actualizar", DatosGlobales.activar_log);
    			DatosGlobales.flag_actualizar=false;
    			ws.GetMarcador(Turno.this,DatosGlobales.codigoBidi);
    			EstadoTurno();
    			ComprobarErrores();
    		}
 	   }
    };

 	//Método Sonido
 	public void Sonido(int nombre_archivo){

 	    // create returns a player that is already prepared, so it can be started directly.
 	    MediaPlayer sonido=MediaPlayer.create(this,nombre_archivo); 
	    // Each player is released when its sound ends.
	    sonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	@Override
	    	public void onCompletion(MediaPlayer mp) { mp.release(); }
	    });
 	    
 	    // A freshly created player is not playing, so this call takes the start branch at 60%
 	    // volume on both channels.
 	    if (sonido.isPlaying()==true) {
 	    	sonido.stop();
 	    	} else {			
 	    	try { 
 	    		sonido.setVolume(0.6f,0.6f);
 	    		sonido.start(); 
 	    		}
 	    	catch (IllegalStateException e) {
 	    		e.printStackTrace();}
 	    }
 	}
 	
 	
}
