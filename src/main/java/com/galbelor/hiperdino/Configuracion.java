/*
 * Shows three on/off switches for offer notifications, product notifications and the newsletter,
 * and keeps each choice both in a private preferences file and in static fields of DatosDino.
 * onCreate reads the stored values, paints each button with the matching drawable, and wires a
 * click listener that flips the drawable, the static field and the stored int together. Every
 * click also raises DatosDino.flag_guardarConfiguracion for other code to act on. A push receiver
 * is registered only while the screen is resumed, and the header button and the back key both
 * return to MainMenu.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.dinoturno.DatosGlobales;

public class Configuracion extends Activity{
	
	private Button btnOfertas, btnProductos, btnNews, btn_back;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private BroadcastReceiverPush miReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion);

        // Created once here so the same instance can be registered in onResume and unregistered in
        // onPause; Android throws IllegalArgumentException when unregistering a receiver that is
        // not registered.
        miReceiver = new BroadcastReceiverPush(); 
        
        // Obtenemos acceso al fichero de preferencias en modo edición
        
		preferences = getSharedPreferences(DatosDino.Configuracion,Context.MODE_PRIVATE);
        // One editor serves all three listeners; each click writes its own key and commits at
        // once, so a choice survives even if the screen is killed right after.
        editor = preferences.edit();
        
        // Botones de activación de notificaciones
        
        btnOfertas = (Button) findViewById(R.id.switch1);
        btnProductos =(Button) findViewById(R.id.switch2);
        btnNews = (Button) findViewById(R.id.switch3);

        // ajustes de notificaciones ya elegidos: 1 = El usuario Si las ha deseado, 0 = El usuario no las ha elegido.
        
        DatosDino.notificacionesOfertas = preferences.getInt("notificacionesOfertas", 1);
        DatosDino.notificacionesProductos = preferences.getInt("notificacionesProductos", 1);
        DatosDino.suscripcionNewsletter = preferences.getInt("suscripcionNewsletter", 1);

        

     	DatosGlobales.log.SystemLog("[CONFIGURACION]RECUPERAMOS los valores de configuración ya almacenados: "
     			+ "Ofertas="+ DatosDino.notificacionesOfertas+ " Productos="+DatosDino.notificacionesProductos
     			+" Newsletter="+DatosDino.suscripcionNewsletter,DatosGlobales.activar_log);
        
        if (DatosDino.notificacionesOfertas == 1){
        	btnOfertas.setBackgroundResource(R.drawable.switch_on);
        }else{
        	btnOfertas.setBackgroundResource(R.drawable.switch_off);
        }
        if(DatosDino.notificacionesProductos == 1){
        	btnProductos.setBackgroundResource(R.drawable.switch_on);
        }else{
        	btnProductos.setBackgroundResource(R.drawable.switch_off);
        } 
        if(DatosDino.suscripcionNewsletter == 1){
        	btnNews.setBackgroundResource(R.drawable.switch_on);
        }else{
        	btnNews.setBackgroundResource(R.drawable.switch_off);
        } 
        
    	btnOfertas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The current state is read back from the button's drawable, not from the static
				// field: if its constant state matches switch_off the switch turns on (value 1),
				// and any other background turns it off (value 0). The UI and the stored value
				// stay in step only while nothing else changes the background.
				if (btnOfertas.getBackground().getConstantState().equals(
						getResources().getDrawable(R.drawable.switch_off).getConstantState()))
				{
					btnOfertas.setBackgroundResource(R.drawable.switch_on);
					DatosDino.notificacionesOfertas = 1;
				}else{
					btnOfertas.setBackgroundResource(R.drawable.switch_off);
					DatosDino.notificacionesOfertas = 0;
				}
				DatosGlobales.log.SystemLog("Valor de Opción Ofertas (1): "+DatosDino.notificacionesOfertas,DatosGlobales.activar_log);
				editor.putInt("notificacionesOfertas", DatosDino.notificacionesOfertas);
				// commit() writes synchronously and returns only after the value is saved to the
				// preferences file.
				editor.commit();
				DatosDino.flag_guardarConfiguracion = true;
			}
        });
        
        btnProductos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Same toggle as the offers switch, stored under notificacionesProductos.
				if (btnProductos.getBackground().getConstantState().equals(
						getResources().getDrawable(R.drawable.switch_off).getConstantState()))
				{
					btnProductos.setBackgroundResource(R.drawable.switch_on);
					DatosDino.notificacionesProductos = 1;
				}else{
					btnProductos.setBackgroundResource(R.drawable.switch_off);
					DatosDino.notificacionesProductos = 0;
				}
				DatosGlobales.log.SystemLog("Valor de Opción Productos (2): "+DatosDino.notificacionesProductos,DatosGlobales.activar_log);
				editor.putInt("notificacionesProductos", DatosDino.notificacionesProductos);
				editor.commit();
				DatosDino.flag_guardarConfiguracion = true;
			}
        });
        btnNews.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Same toggle again, stored under suscripcionNewsletter.
				if (btnNews.getBackground().getConstantState().equals(
						getResources().getDrawable(R.drawable.switch_off).getConstantState()))
				{
					btnNews.setBackgroundResource(R.drawable.switch_on);
					DatosDino.suscripcionNewsletter = 1;
				}else{
					btnNews.setBackgroundResource(R.drawable.switch_off);
					DatosDino.suscripcionNewsletter = 0;
				}
				DatosGlobales.log.SystemLog("Valor de Suscripción News (3): "+DatosDino.suscripcionNewsletter,DatosGlobales.activar_log);
				editor.putInt("suscripcionNewsletter", DatosDino.suscripcionNewsletter);
				editor.commit();
				DatosDino.flag_guardarConfiguracion = true;
			}
        });
        
 		// Botón del encabezado para ir al menú principal
         
        btn_back = (Button) findViewById(R.id.botonAtras);
		
		btn_back.setOnClickListener(new Button.OnClickListener() 
		{    
			@Override
			public void onClick(View view) 
	    	{
				// Opens a new MainMenu and closes this screen, so it is not left below the menu on
				// the back stack.
				Intent i = new Intent(Configuracion.this,MainMenu.class);
	    		startActivity(i);
	    		finish();
	    		return;	
	    	}
		});
        
	}
	
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

     // The back key behaves like the header button: MainMenu is started and this activity
     // finished, and then the event is still passed to the default handler.
     if (keyCode == KeyEvent.KEYCODE_BACK) {
    	 
    	 Intent i = new Intent(Configuracion.this,MainMenu.class);
		 startActivity(i);
		 finish();
     }

     return super.onKeyDown(keyCode, event);
    }
	



    @Override
    public void onStart(){ 
           super.onStart();
           DatosGlobales.log.SystemLog("ONSTART - Configuración",DatosGlobales.activar_log);
           
           // Sends a screen view named Configuracion to Google Analytics each time the screen
           // becomes visible; onStop closes the matching tracking session.
           EasyTracker.getInstance(this).set(Fields.SCREEN_NAME, "Configuracion");  
           EasyTracker.getInstance(this).send(MapBuilder.createAppView().build());
    }


	@Override
    public void onResume() {
		
    	super.onResume();
    	DatosGlobales.log.SystemLog("ONRESUME - Configuración",DatosGlobales.activar_log);
    	    	
    	// Listens for broadcasts with the action push only between onResume and onPause.
    	registerReceiver( miReceiver, new IntentFilter("push") );
    }
    
	@Override
    protected void onPause() {
 
    	super.onPause();
    	DatosGlobales.log.SystemLog("ONPAUSE - Configuración",DatosGlobales.activar_log); 
    	
    	unregisterReceiver(miReceiver);    	
    }

    @Override
    public void onStop(){ 
           super.onStop();
           DatosGlobales.log.SystemLog("ONSTOP - Configuración",DatosGlobales.activar_log);
           
           EasyTracker.getInstance(this).activityStop(this); 
    }

}
