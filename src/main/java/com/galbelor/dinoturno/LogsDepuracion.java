/*
 * Writes debug output only when the caller passes flag true. Output goes either to standard output
 * or to android.util.Log, at a level chosen by a short code.
 */
package com.galbelor.dinoturno;

import android.util.Log;

public class LogsDepuracion {
	
	
	public LogsDepuracion(){
		
        
	}

	//<---------------------------- Mensajes Depuración System.out.println() ------------------------------>
	public void SystemLog(String mensaje, boolean flag){
	    if (flag){
	    	System.out.println(mensaje);
	    }
	}
	
	//<----------------------------  Creación LOGS ---------------------------->
	//i INFO v VERBOSE w WARNING e ERROR wtf WTF
	public void MensajeLogs(String tag, String mensaje, String tipo, boolean flag){
		// The codes are i, v, w, e and wtf. Any other code writes nothing.
		if(flag && tipo=="i"){
			Log.i(tag, mensaje);
		}else if(flag && tipo=="v"){
			Log.v(tag, mensaje);
		}else if(flag && tipo=="w"){
			Log.w(tag, mensaje);
		}
		else if(flag && tipo=="e"){
			Log.e(tag, mensaje);
		}
		else if(flag && tipo=="wtf"){
			Log.wtf(tag, mensaje);
		}
	}

	

}
