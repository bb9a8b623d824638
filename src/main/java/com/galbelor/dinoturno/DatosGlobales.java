/*
 * Holds application-wide state as public static fields that activities read and write directly,
 * with no synchronization and no lifecycle of their own. Flags steer the flow between screens. The
 * Marcador group carries queue display values filled from web service replies. log together with
 * activar_log gates debug output.
 */
package com.galbelor.dinoturno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import java.util.Timer;

final public class DatosGlobales {
	
	//Control Aplicación
	public static LogsDepuracion log = new LogsDepuracion();
	/**
	 * MainActivity passes this as the flag argument to each of its log calls, so false silences
	 * them.
	 */
	public static Boolean activar_log = true;
	public static String urlBase = "http://turnos-api.example/dinoturn/";
	//PUSH
	 public static String tokenPush;
	 public static final String  SENDER_ID = "YOUR_GCM_SENDER_ID";
	//SPLASH TIMER
	 public static ProgressDialog dialog = null;
	 public static boolean flag_splash_screen=false;
	 public static Timer timer;
	 public static AlertDialog.Builder alert;
	//MAINACTIVITY
	public static String imeiUsuario;
	public static boolean flag_actualizar=true;
	public static boolean flag_marcador=false;
	public static boolean flag_alerta=false;
	/**
	 * A one-shot flag: when it is true, MainActivity skips its turn check and resets it to false.
	 */
	public static boolean flag_nocomprobar=false;
	public static boolean flag_cogido=false;
	public static boolean flag_aviso=false;
	public static boolean flag_cola=false;
	public static boolean flag_tetoca=false;
	public static boolean flag_entrar=false;
	public static boolean flag_volver=false;
	public static Turno Turno;
		
	//Error
	public static boolean flag_errorapp=false;
	public static boolean flag_errorTimeOutGet= false;
	public static boolean flag_errorTimeOutPost= false;
	public static boolean flag_errorNegocioInactivo= false;
	
	//Turno
	public static boolean flag_actualizacionPush=false;
	public static int case_turno=0;
	//Bidi
	 public static String numero;
	 public static String codigoBidi;
	 public static String negocio;
	 
	 public static int requestCode = -1;
	//Marcador
	public static String numActual;
	public static String numActual2;
	/**
	 * MainActivity stores one less than the server's num_cola here.
	 */
	public static String numCola;
	public static String numAvisos;
	public static String tiempoEstimado;
	public static String numAnterior;
	public static String letraLineal;
	public static String numerosDelante;
	public static String[]  numSiguientes;
	public static TextView textNumerosDelante;
	public static TextView textTiempoEstimado;
	public static int estadoNegocio;
	public static String estado;
	public static String idioma;	
}
