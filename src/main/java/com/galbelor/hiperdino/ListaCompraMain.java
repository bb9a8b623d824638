/*
 * Hosts the shopping list tabs. onCreate publishes itself and its header views into static
 * DatosDino fields, fetches the minimum dinitos for delivery while blocking, and restores the
 * serialized cart from SharedPreferences. It then fills the header total and creates the
 * TabManager last, which other code later fetches with getInstance. onResume and onPause pair
 * registering and unregistering the push receiver. Request receives web service replies, and of
 * these only cache recovery is handled.
 */
package com.galbelor.hiperdino;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galbelor.dinoturno.DatosGlobales;
import com.galbelor.libraries.ObjectSerializer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaCompraMain extends FragmentActivity implements InterfazDino{				
	private BroadcastReceiverPush miReceiver;
	private TabManager tm;
	private Button aceptar;
	private JSONObject parametros;
	private SharedPreferences recuperar;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_compra_main2);
        miReceiver= new BroadcastReceiverPush();
        // These static references let fragments and other classes reach this activity and its
        // header views; compraTotalCabecera must be set before the cart block below writes to it.
        DatosDino.listaCompraMain=this;
        //WebService
        DatosDino.wsmain = new WebServiceDino(this);    
        //Contador dinitos total
		DatosDino.dinitosTotal = (TextView)findViewById(R.id.numeroDinitos);
		DatosDino.compraTotalCabecera = (TextView)findViewById(R.id.totalCompraCabecera);
		//Dinitos mínimos para el envío
		try {
			// A missing or malformed reply throws JSONException or NullPointerException, which is
			// only printed, so the activity still opens and dinitosEnvio keeps its earlier value.
			dinitosTotal();
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		//recuperamos preferencias
	 	recuperar = getApplicationContext().getSharedPreferences(DatosDino.SharedMainMenu, MODE_PRIVATE);
		// *** FIN CARRITO *********************************************************************************** 	
		// *** BOTON ATRAS *********************************************************************************
		DatosDino.atras = (Button)findViewById(R.id.botonAtras);
		// Initial binding of the shared back button; screens such as the product detail replace
		// this listener with their own.
		DatosDino.atras.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {							
				Intent i = new Intent(ListaCompraMain.this,MainMenu.class); 
		        startActivity(i);
		        finish();
			}
		});
		//FIN BOTON ATRAS
		//CARGAMOS LA LISTA DE LA COMPRA
		if(recuperar!=null){
			// The cart is stored as a serialized string under "carrito", and the default given to
			// getString is not reached because contains was just checked. On IOException the trace
			// is printed and DatosDino.Carrito keeps its previous content.
			if(recuperar.contains("carrito")){
		        try {
				//Situamos el carrito
					DatosDino.Carrito = (ArrayList<DatosCarrito>) ObjectSerializer.deserialize(recuperar.getString("carrito", ObjectSerializer.serialize(new ArrayList<DatosCarrito>())));

				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		//FIN CARGA DE CARRITO
        // *** CARRITO ***************************************************************************************
		if(DatosDino.Carrito.size()>0){                
			DatosDino.datCarrito.totalDinos();
			DatosDino.compraTotalCabecera.setText(String.valueOf(new DecimalFormat("##.##").format(DatosDino.datCarrito.totalCompra()))+" \u20ac");			
		}
		// The TabManager singleton is created only after the cart is restored; tm then holds the
		// same instance that getInstance returns elsewhere.
		TabManager.newInstance(this);
 	    tm = TabManager.getInstance();
 	    
	}
	
	public void Atras(){

	}
	
	/**
	 * One-button alert that only its OK button closes; id 0 sets the no-connection message, and
	 * any other id leaves the layout's own text.
	 */
	void lanzarDialogo(int id){
		final Dialog dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		//diferentes tipos de alerta
		switch (id) {				
			case 0://No disponemos de conexion a dinitos                          
				text.setText(getString(R.string.noConnection));
				break;				
		    default:       
		            break;
		}	
		aceptar = (Button)dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setText(getString(R.string.ok));
		aceptar.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {							
				dialogo.dismiss();							
			}
		});
		dialogo.show();	
	}
	
	//obtenemos del servidor los dinitos mínimos para el envío
	private boolean dinitosTotal() throws JSONException{
		boolean correcto=false;
		parametros= new JSONObject();		
		Thread Consulta_Dinitos = new Thread()  {
			public void run() {
				DatosDino.post = new Post();
				DatosDino.post.getServerData(parametros, DatosDino.baseURLDino+"getDinitos", DatosDino.userServer, DatosDino.passServer,"post3");
			}
		};		
		Consulta_Dinitos.start();
		try {
			Consulta_Dinitos.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		JSONArray jsonMainNode = new JSONArray();
		JSONObject objeto=DatosDino.post.getJSONObject().getJSONObject(0);
		if (objeto.has("dinitos_minimos")){
			//dinitos mínimos para el envío
			DatosDino.dinitosEnvio=Integer.parseInt(objeto.getString("dinitos_minimos"));	
			correcto=true;
		}else{
			lanzarDialogo(0);
		}
		return correcto;
	}
	
	// metodo para recibir las respuestas a las peticiones response para la comunicación con el servidor 
	@Override
	public void Request(String response, int Operation, int response_code) {
		// A 200 reply to Operation_RecuperarDatosCache clears flag_recuperarDeCache; any other
		// status is only logged.
		switch (Operation) {		
			case Operation_RecuperarDatosCache:	
				DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Request: "+response_code+" Operation: "+Operation +" Result: "+response, "i", DatosGlobales.activar_log);
				if (response_code == HttpStatus.SC_OK) {
					DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Datos recuperados de la caché", "i", DatosGlobales.activar_log);
					DatosDino.flag_recuperarDeCache=false;
				}else{
					DatosGlobales.log.MensajeLogs("Operation_RecuperarDatosCache", "Error "+response_code, "i", DatosGlobales.activar_log);
				}
			break;			
		}		
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
         Log.e("TAG", "Boton atrás");
         TabManager tm = TabManager.getInstance();
         // Back steps the tabs back and destroys the manager, and only after that opens MainMenu.
         if ( (keyCode == KeyEvent.KEYCODE_BACK) && (tm != null) ) {
        	 tm.stepBack();
        	 tm.destroy();
         }
         // Every back key press ends with MainMenu being opened and this activity finishing,
         // whether or not a TabManager existed; super.onKeyDown is still called afterwards.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 	Intent i = new Intent(ListaCompraMain.this,MainMenu.class); 
		        startActivity(i);
		        finish();
         }
         return super.onKeyDown(keyCode, event);
    }		
	
	@Override
	public void onResume() {   
		super.onResume();	
		DatosGlobales.log.SystemLog("ONRESUME - ListaCompraMain", DatosGlobales.activar_log);
		//recibimos push
	    registerReceiver(miReceiver, new IntentFilter("push")); 
	    // A null DatosDino.map triggers a cache reload. This activity is passed in, and it
	    // implements InterfazDino and handles Operation_RecuperarDatosCache in Request.
	    if (DatosDino.map==null){	   
			DatosGlobales.log.SystemLog("Recuperamos de caché",DatosGlobales.activar_log);
			DatosDino.ws.RecuperarDatosDeCache(this);
		}
	} 
	
    @Override
    protected void onPause() {
        super.onPause();
        DatosGlobales.log.SystemLog("ONPAUSE - ListaCompraMain", DatosGlobales.activar_log);
        //paramos settear push
  	  	unregisterReceiver(miReceiver); 
    }
}
