/*
 * Lets the user pick one of two provinces, fetches that province's offers through the shared
 * WebServiceDino, and opens CatalogoOfertasProvincias with the result. Each province button stores
 * its code in codProvincia before calling GetOfertasWeb. Request reads that field when the
 * Operation_DescargarOfertas response arrives, so the code must be set first. Without internet, a
 * blocking dialog sends the user to MainMenu. A response other than 200 shows a dismissable notice
 * and the screen stays open. Back, by button or key, returns to MainMenu.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.dinoturno.DatosGlobales;

public class CatalogoOfertasMain extends Activity implements InterfazDino {
	
	private Button btn_tenerife;
	private Button btn_lasPalmas;
	private Button btn_back;
	private BroadcastReceiverPush miReceiver;
	/**
	 * Code of the last chosen province. Request reads it and forwards it as the provincia extra.
	 */
	private String codProvincia;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.catalogo_ofertas_main);
        
        miReceiver = new BroadcastReceiverPush();
		
		// Points the shared web service at this activity, which GetOfertasWeb also receives as its
		// caller.
		DatosDino.ws = new WebServiceDino(this);
        
		btn_tenerife = (Button) findViewById(R.id.btn_Tenerife);
		btn_tenerife.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if(Utility.hasInternet(CatalogoOfertasMain.this)){
					
					// Set before the request so that Request can attach it to the next screen.
					codProvincia="000911";
					
	                  DatosDino.ws.GetOfertasWeb(CatalogoOfertasMain.this, codProvincia);
				}else{
					NoInternet();
				}			
				
			}
		});
		
		btn_lasPalmas = (Button) findViewById(R.id.btn_LasPalmas);
		btn_lasPalmas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if(Utility.hasInternet(CatalogoOfertasMain.this)){
					
					// Same flow as the Tenerife button, with a different province code.
					codProvincia="000901";
					
	                  DatosDino.ws.GetOfertasWeb(CatalogoOfertasMain.this, codProvincia);
				}else{
					NoInternet();
				}
			}
		});
		
		btn_back = (Button) findViewById(R.id.botonAtras);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				Intent i = new Intent(CatalogoOfertasMain.this, MainMenu.class);
				startActivity(i);
				finish();
			}
		});
		
    }
	
	public void NoInternet() {
		
		DatosGlobales.log.MensajeLogs("CatalogoOfertasMain", "No hay Internet => Mostramos mensaje", "i", DatosGlobales.activar_log);		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.atencion)
        	   .setMessage(getString(R.string.no_conexion_catalogo))
        	   .setCancelable(false)
               .setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int id) {            		   
            	       Intent i = new Intent(CatalogoOfertasMain.this, MainMenu.class);
            	       startActivity(i);
            	       CatalogoOfertasMain.this.finish();
            	   }
               });
		
		AlertDialog alert = builder.create();
    			
		alert.show();
		
	}
	

	@Override
    public void Request(String result, int operation, int Http_Status_Code) {

        switch (operation) {
                
        case Operation_DescargarOfertas:
        	
        	DatosGlobales.log.MensajeLogs("Operation_DescargarOfertas", "Request: " + Http_Status_Code + " Operation: " + operation + " Result: " + result, "i", DatosGlobales.activar_log);
        	
        	// Only status 200 counts as success. A 200 opens CatalogoOfertasProvincias with the
        	// province code and the raw result as json, then finishes this screen. A 404 or 500
        	// logs an error and shows the no-offers dialog.
        	if(Http_Status_Code==200){
        		Intent i = new Intent(CatalogoOfertasMain.this, CatalogoOfertasProvincias.class);
        		i.putExtra("provincia", codProvincia);
        		i.putExtra("json", result);
        		startActivity(i);
                finish();
        	}else{
        		DatosGlobales.log.MensajeLogs("Operation_DescargarOfertas", "Error 400", "e",DatosGlobales.activar_log);
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.atencion)
                	   .setMessage(getString(R.string.no_ofertas))
                	   .setCancelable(false)
                       .setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
                    	   public void onClick(DialogInterface dialog, int id) {            		   
                    		   // Cancelling only closes the dialog, which leaves the user on the
                    		   // province choice to try again.
                    		   dialog.cancel();
                    	   }
                       });
        		
        		AlertDialog alert = builder.create();
        					
        		alert.show();
        	}
        	
        	break;

        }

    }
	
	@Override		
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back opens MainMenu and finishes this screen. Every key, including back, still reaches
		// the default handling below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		       Intent i = new Intent(this, MainMenu.class);
		       startActivity(i);
		       finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//GOOGLE ANALYTICS
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker easyTracker = EasyTracker.getInstance(this);

	    // Screen name reported by the app-view hit sent next.
	    easyTracker.set("&cd", "Ofertas Seleccionar Provincia");
		easyTracker.send(MapBuilder.createAppView().build());
	}
    
    
	@Override
	public void onResume() {		
		super.onResume();
		DatosGlobales.log.SystemLog("ONRESUME - CatalogoOfertasMain", DatosGlobales.activar_log);
		// Paired with unregisterReceiver in onPause; both calls must stay matched.
		registerReceiver(miReceiver,  new IntentFilter("push"));
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		DatosGlobales.log.SystemLog("ONPAUSE - CatalogoOfertasMain", DatosGlobales.activar_log);
		unregisterReceiver(miReceiver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		DatosGlobales.log.SystemLog("ONSTOP - CatalogoOfertasMain", DatosGlobales.activar_log);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
}
