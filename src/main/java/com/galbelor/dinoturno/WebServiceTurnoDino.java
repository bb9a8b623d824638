package com.galbelor.dinoturno;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.galbelor.hiperdino.R;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceTurnoDino {

	private Context ctx;
	private int statusCode = 0;

	public WebServiceTurnoDino(Context context) {
		ctx = context;
	}
	
	/* METODOS QUE LANZAN LAS ASYNCTASK CON LA INTERFAZ PARA DEVOLVER LOS DATOS Y EL CONTEXTO PARA EL PROGRESS DIALOG */
	public void GetComprobarNumero(ServiceInterface serviceinterface, String... params) {
		ComprobarNumero listar = new ComprobarNumero(serviceinterface, ctx);
		listar.execute(params[0]);
	}
	
	public void GetMarcador(ServiceInterface serviceinterface, String... params) {
		Marcador listar = new Marcador(serviceinterface, ctx);
		listar.execute(params[0]);
	}
	
	public void GetMapaNegocios(ServiceInterface serviceinterface) {
		MapaNegocios listar = new MapaNegocios(serviceinterface, ctx);
		listar.execute();
	}
	
	public void PostPedirNumero(ServiceInterface serviceinterface, String... params) {
		PedirNumero listar = new PedirNumero(serviceinterface, ctx);
		listar.execute(params[0],params[1],params[2],params[3]);
	}
	
	public void PostBorrarNumero(ServiceInterface serviceinterface, String... params) {
		BorrarNumero listar = new BorrarNumero(serviceinterface, ctx);
		listar.execute(params[0],params[1]);
	}
	
	/* <-----ASYNCTASK-----> CONEXION AL SERVICIO PUBLICO */
	
	protected class ComprobarNumero extends AsyncTask<String, Void, String> {
		private ServiceInterface serviceInterface;
		/* INSTAMOS EL CONTEXTO Y LA INTERFAZ A NUESTRO CAMPOS */
		protected ComprobarNumero(ServiceInterface serviceinterfaceAux, Context context) {
			ctx = context;
			serviceInterface = serviceinterfaceAux;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/* MENSAJE DE LOG */
			DatosGlobales.log.MensajeLogs("ComprobarNumero", "Comprobando si hay n\u00famero en el servidor", "i", DatosGlobales.activar_log);
			DatosGlobales.dialog = new ProgressDialog(ctx);
			DatosGlobales.dialog.setMessage(ctx.getString(R.string.comprobando_turno));
			DatosGlobales.dialog.setCancelable(false);
			DatosGlobales.dialog.show();
		}
		@Override
		protected String doInBackground(String... params) { //CONSULTAR SI EN EL SERVIDOR HAY NUMERO [ PARAMETROS: IMEI ]
			/* CREAR CLIENTE */
            HttpClient httpClient = new DefaultHttpClient();
            /* ACCEDER AL SEVICIO PUBLICO OBTENIENEDO LA IP DESDE LA CLASE DATOS GLOBALES EN ASYNTASK (WebServiceTurnoDino)*/
            HttpGet del =  new HttpGet(DatosGlobales.urlBase + "turnos/" + params[0]);
            /* PONER EN CABECERA COMO SE ENVIA LOS DATOS POR CLIENTE Y EL TIPO DE DATOS DEL SERVICIO */     
            del.setHeader("content-type", "application/json");
            del.setHeader("Accept","application/json");
            try
            {
            	/* CREAR UNA RESPUESTA DE CLIENTE ACCEDIENDO AL SERVICIO PUBLICO */
                HttpResponse resp = httpClient.execute(del);
                /* CONVERTIMOS LA RESPUESTA EN UNA CADENA DE TEXTO */
                String respStr = EntityUtils.toString(resp.getEntity());
                /* LEER CODIGO HTTP*/
                statusCode = resp.getStatusLine().getStatusCode(); // ESTADO DE LA URL 200 = ACCESO CORRECTO
                if (statusCode != HttpURLConnection.HTTP_OK) { // COMPROBAR SI ACCESO CORRECTO CON 200
    				/* MENSAJE DE LOG */
    				DatosGlobales.log.MensajeLogs("ESTADO HTTP", "Error "+statusCode+" for URL "+DatosGlobales.urlBase+"turnos/", "e", DatosGlobales.activar_log);
                }
                /* CREAR JSON CON LA INFORMACION RECIBIDA DESDE EL SERVICIOP PUBLICO */
                JSONObject objeto = new JSONObject(respStr);
                /* CREAR LOS CAMPOS DEL JSON OBTENIENDO LOS DATOS DEL SERVIDOR
                 * DE LAS ETIQUETAS DEFINIDAS DE LA NUBE */
                objeto = objeto.getJSONObject("turno");
                String json = objeto.toString(); // PASAR EL JSON A UNA CADENA DE TEXTO
                /* COMPROBAMOS SI SE OBTIENE DATOS DEL SERVIDOR */
                DatosGlobales.log.SystemLog("GET-ComprobarNumero: " + json,DatosGlobales.activar_log);
                return json;
            }
            catch (Exception e) 
            {
            	DatosGlobales.log.MensajeLogs("ComprobarNumero", "No se ha podido recuperar el n\u00famero", "w", DatosGlobales.activar_log);
            	DatosGlobales.flag_errorapp = true;
            	return "Error";  
            }
		}
		@Override
		protected void onPostExecute(String result) {
			if (DatosGlobales.dialog != null)  { DatosGlobales.dialog.dismiss(); }
			if (result != null && result != "Error") {
				/* LLAMAMOS AL METODO DE LA INTERFAZ [HILO PARALELO AL DEL SERVICIOPUBLICO] */
				serviceInterface.Request( result, ServiceInterface.Operation_GetComprobarNumero, 200 ); //CODIGO 200 ACCESO CORRECTO CON INTERNET
			} else {
				serviceInterface.Request( result, ServiceInterface.Operation_GetComprobarNumero, 400 ); //CODIGO 400 EL SERVIDOR BLOQUEO LA PETICION AL ENTENDER QUE HUBO UN ERROR DEL CLIENTE
			}
		}
	}
	
	protected class Marcador extends AsyncTask <String, Void, String> {
		private ServiceInterface serviceInterface;
		private ProgressDialog dialog; // SOLO EL QUE ABRE ESTA TAREA
		/* INSTAMOS EL CONTEXTO Y LA INTERFAZ A NUESTRO CAMPOS */
		protected Marcador(ServiceInterface serviceinterfaceAux, Context context) {
			ctx = context;
			serviceInterface = serviceinterfaceAux;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (DatosGlobales.flag_marcador) { //SOLO SI ACABAMOS DE PEDIR NUMERO
				/* MENSAJE DE LOG */
				DatosGlobales.log.MensajeLogs("Marcador", "Obteniendo datos del servidor","i",DatosGlobales.activar_log);
				DatosGlobales.flag_marcador = false;
				DatosGlobales.dialog = dialog = new ProgressDialog(ctx);
				DatosGlobales.dialog.setMessage(ctx.getString(R.string.comprobando_marcador));
				DatosGlobales.dialog.setCancelable(false);
				DatosGlobales.dialog.show();	
			}
		}
		@Override
		protected String doInBackground(String... params) { //OBTENER MARCADOR [ PARAMETROS: IMEI ]
			/* CREAR CLIENTE */
            HttpClient httpClient = new DefaultHttpClient();
            /* ACCEDER AL SEVICIO PUBLICO OBTENIENEDO LA IP DESDE LA CLASE DATOS GLOBALES EN ASYNTASK (WebServiceTurnoDino)*/
            HttpGet del =  new HttpGet(DatosGlobales.urlBase + "turnomarcadors/" + params[0]);
            /* PONER EN EL HEADER COMO SE ENVIA LOS DATOS POR EL CLIENTE Y EL TIPO DE DATOS DEL SERVICIO */         
            del.setHeader("content-type", "application/json");
            del.setHeader("Accept","application/json");
            try
            {
            	/* CREAR UNA RESPUESTA DE CLIENTE ACCEDIENDO AL SERVICIO PUBLICO */
                HttpResponse resp = httpClient.execute(del);
                /* CONVERTIMOS LA RESPUESTA EN UNA CADENA DE TEXTO */
                String respStr = EntityUtils.toString(resp.getEntity());
                /* LEER CODIGO HTTP*/
                statusCode = resp.getStatusLine().getStatusCode(); // ESTADO DE LA URL 200 = ACCESO CORRECTO
                if (statusCode != HttpURLConnection.HTTP_OK) { // COMPROBAR SI ACCESO CORRECTO CON 200
    				/* MENSAJE DE LOG */
              		DatosGlobales.log.MensajeLogs("ESTADO HTTP", "Error "+statusCode+" for URL "+DatosGlobales.urlBase+"turnomarcadors/", "e", DatosGlobales.activar_log);
                }
                /* CREAR JSON CON LA INFORMACION RECIBIDA DESDE EL SERVICIOP PUBLICO */
                JSONObject objeto = new JSONObject(respStr);
                /* CREAR LOS CAMPOS DEL JSON OBTENIENDO LOS DATOS DEL SERVIDOR
                 * DE LAS ETIQUETAS DEFINIDAS DE LA NUBE */
                objeto = objeto.getJSONObject("turnoMarcador");
                String json = objeto.toString(); // PASAR EL JSON A UNA CADENA DE TEXTO
                /* COMPROBAMOS SI SE OBTIENE DATOS DEL SERVIDOR */
                DatosGlobales.log.SystemLog("GET-ActualizandoMarcador: " + json,DatosGlobales.activar_log);
                return json;
            }
            catch (Exception e) //SERVIDOR DESACTIVADO
            {
            	DatosGlobales.log.SystemLog("Activamos FLAG_ACTUALIZAR",DatosGlobales.activar_log);
            	DatosGlobales.flag_actualizar = true;
            	DatosGlobales.log.MensajeLogs("Marcador", "No se ha podido actualizar el Marcador", "e", DatosGlobales.activar_log);
            	return "Error";
            }
		}
		@Override
		protected void onPostExecute(String result) {
			if (dialog != null)	{ dialog.dismiss(); }
			if (result != null && result != "Error") {
				serviceInterface.Request( result, ServiceInterface.Operation_GetMarcador, 200 ); 
			} else {
				serviceInterface.Request( result, ServiceInterface.Operation_GetMarcador, 400 );
			}
		}
	}
	
	protected class MapaNegocios extends AsyncTask<String, Void, String> {
		private ServiceInterface serviceInterface;
		/* INSTAMOS EL CONTEXTO Y LA INTERFAZ A NUESTRO CAMPOS */
		protected MapaNegocios(ServiceInterface serviceinterfaceAux, Context context) {
			ctx = context;
			serviceInterface = serviceinterfaceAux;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/* MENSAJE DE LOG */
			DatosGlobales.log.MensajeLogs("MapaNegocios", "Obteniendo datos de los negocios","i", DatosGlobales.activar_log);
			DatosGlobales.dialog = new ProgressDialog(ctx);
			DatosGlobales.dialog.setMessage(ctx.getString(R.string.cargando_listado_negocios));
			DatosGlobales.dialog.setCancelable(false);
			DatosGlobales.dialog.show();	
		}
		@Override
		protected String doInBackground(String... params) {
			/* CREAR CLIENTE */
            HttpClient httpClient = new DefaultHttpClient();
            /* ACCEDER AL SEVICIO PUBLICO OBTENIENEDO LA IP DESDE LA CLASE DATOS GLOBALES EN ASYNTASK (WebServiceTurnoDino)*/
            HttpGet del =  new HttpGet(DatosGlobales.urlBase + "negocios");
            /* PONER EN EL HEADER COMO SE ENVIA LOS DATOS POR EL CLIENTE Y EL TIPO DE DATOS DEL SERVICIO */         
            del.setHeader("content-type", "application/json");
            del.setHeader("Accept","application/json");
            try
            {
            	/* CREAR UNA RESPUESTA DE CLIENTE ACCEDIENDO AL SERVICIO PUBLICO */
                HttpResponse resp = httpClient.execute(del);
                /* CONVERTIMOS LA RESPUESTA EN UNA CADENA DE TEXTO */
                String respStr = EntityUtils.toString(resp.getEntity());
                /* LEER CODIGO HTTP*/
                statusCode = resp.getStatusLine().getStatusCode(); // ESTADO DE LA URL 200 = ACCESO CORRECTO
                if (statusCode != HttpURLConnection.HTTP_OK) { // COMPROBAR SI ACCESO CORRECTO CON 200
    				/* MENSAJE DE LOG */
              		DatosGlobales.log.MensajeLogs("ESTADO HTTP", "Error "+statusCode+" for URL "+DatosGlobales.urlBase+"negocios", "e", DatosGlobales.activar_log);
                }
                /* CREAR JSON CON LA INFORMACION RECIBIDA DESDE EL SERVICIOP PUBLICO */
                JSONObject jsonObject = new JSONObject(respStr); // CONVERTIR EL STRING EN UN JSON
				JSONArray jsonmapa = jsonObject.getJSONArray("negocios");
				String json = jsonmapa.toString();
                /* COMPROBAMOS SI SE OBTIENE DATOS DEL SERVIDOR */
                DatosGlobales.log.SystemLog("GET-ObteniendoNegocios: " + json,DatosGlobales.activar_log);
                return json;
            }
            catch (Exception e) 
            {
            	DatosGlobales.log.MensajeLogs("MapaNegocio", "No se ha podido obtener los datos de los negocios", "e", DatosGlobales.activar_log);
            	DatosGlobales.flag_errorapp = true;
            	return "Error";  
            }
		}
		@Override
		protected void onPostExecute(String result) {
			if (DatosGlobales.dialog != null) { DatosGlobales.dialog.dismiss(); }
			if (result != null && result != "Error") {
				serviceInterface.Request( result, ServiceInterface.Operation_GetMapaNegocios, 200 );
			} else {
				serviceInterface.Request( result, ServiceInterface.Operation_GetMapaNegocios, 400 );
			}
		}
	}
	
	protected class PedirNumero extends AsyncTask <String, Void, String> {
		private ServiceInterface serviceInterface;
		/* INSTAMOS EL CONTEXTO Y LA INTERFAZ A NUESTRO CAMPOS */
		protected PedirNumero(ServiceInterface serviceinterfaceAux, Context context) {
			ctx = context;
			serviceInterface = serviceinterfaceAux;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/* MENSAJE DE LOG */
			DatosGlobales.log.MensajeLogs("PedirNumero", "Solicitando n\u00famero en el servidor", "i", DatosGlobales.activar_log);
			DatosGlobales.dialog = new ProgressDialog(ctx);
			DatosGlobales.dialog.setMessage(ctx.getString(R.string.obteniendo_turno));
			DatosGlobales.dialog.setCancelable(false);
			DatosGlobales.dialog.show();
		}
		@Override
		protected String doInBackground(String... params) { //PEDIR NUMERO [ PARAMETROS: IDUSUARIOAPP-BIDINEGOCIO-TOKENPUSH-IDIOMA ]
			 /* CREAR CLIENTE */
            HttpClient httpClient = new DefaultHttpClient();
            /* ACCEDER AL SEVICIO PUBLICO OBTENIENEDO LA IP DESDE LA CLASE DATOS GLOBALES EN ASYNTASK (WebServiceTurnoDino)*/
            HttpPost post = new HttpPost(DatosGlobales.urlBase + "turnos");
            /* PONER EN EL HEADER COMO SE ENVIA LOS DATOS POR EL CLIENTE Y EL TIPO DE DATOS DEL SERVICIO */           
            post.setHeader("content-type", "application/json");
            post.setHeader("Accept","application/json");
            try
            {
            	// CREAR EL JSON A PARTIR DE LOS DATOS OBTENIDOS DE LOS PARAMETROS ASYNCTASK
            	JSONObject dato = new JSONObject();
				JSONObject objeto = new JSONObject();
				dato.put("idusuarioapp", params[0]);
				dato.put("bidinegocio", params[1]);
				dato.put("tokenpush", params[2]);
				dato.put("idioma", params[3]);
				dato.put("plataforma", 0);
				objeto.put("turnoapp", dato); //CREAR LA SUBCADENA "TURNOAPP"
				StringEntity entity = new StringEntity(objeto.toString());
				post.setEntity(entity); //ENVIAR POST AL SERVICIO PUBLICO CON LOS DATOS DEL OBJETO JSON
                // CREAR UNA RESPUESTA DE CLIENTE ACCEDIENDO AL SERVICIO PUBLICO
                HttpResponse resp = httpClient.execute(post);
                // CONVERTIMOS LA RESPUESTA EN UNA CADENA DE TEXTO
                String respStr = EntityUtils.toString(resp.getEntity());
                // CREAR LOS CAMPOS DEL JSON OBTENIENDO LOS DATOS DEL SERVIDOR DE LAS ETIQUETAS DEFINIDAS DE LA NUBE
                JSONObject jsonObject = new JSONObject(respStr); // CONVERTIR EL STRING EN UN JSON
                String json = jsonObject.toString(); // PASAR EL JSON A UNA CADENA DE TEXTO
                // COMPROBAMOS SI SE OBTIENE DATOS DEL SERVIDOR
                DatosGlobales.log.SystemLog("POST-PedirNumero: " + json,DatosGlobales.activar_log);
                if (json.contains("errorInactivo")) {
                	DatosGlobales.log.SystemLog("Negocio Inactivo",DatosGlobales.activar_log);
                	DatosGlobales.flag_errorNegocioInactivo = true;
                	json = "Negocio Inactivo";
                }
                return json;
            }
            catch (Exception e) { //ERROR EN LA CONEXION CON EL SERVIDOR PUBLICO
            	DatosGlobales.log.MensajeLogs("PedirNumero", "No se ha podido guardar su n\u00famero", "e", DatosGlobales.activar_log);
            	DatosGlobales.flag_errorapp = true;
            	return "Error";  
            }
		}
		@Override
		protected void onPostExecute(String result) {
			if (DatosGlobales.dialog != null) { DatosGlobales.dialog.dismiss(); }
			if (result != null && result != "Error") {
				serviceInterface.Request( result, ServiceInterface.Operation_PostPedirNumero, 200 );
			} else {
				serviceInterface.Request( result, ServiceInterface.Operation_PostPedirNumero, 400 );
			}
		}
	}
	
	protected class BorrarNumero extends AsyncTask <String, Void, String> {
		private ServiceInterface serviceInterface;
		/* INSTAMOS EL CONTEXTO Y LA INTERFAZ A NUESTRO CAMPOS */
		protected BorrarNumero(ServiceInterface serviceinterfaceAux, Context context) {
			ctx = context;
			serviceInterface = serviceinterfaceAux;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/* MENSAJE DE LOG */
			DatosGlobales.log.MensajeLogs("BorrarNumero", "Borrando su n\u00famero del servidor", "i", DatosGlobales.activar_log);
			DatosGlobales.dialog = new ProgressDialog(ctx);
			DatosGlobales.dialog.setMessage(ctx.getString(R.string.borrando_numero));
			DatosGlobales.dialog.setCancelable(false);
			DatosGlobales.dialog.show();
		}
		@Override
		protected String doInBackground(String... params) { // BORRAR NUMERO [ PARAMETROS: IMEI-BIDINEGOCIO ]
			/* CREAR CLIENTE */
            HttpClient httpClient = new DefaultHttpClient();
            /* ACCEDER AL SEVICIO PUBLICO OBTENIENEDO LA IP DESDE LA CLASE DATOS GLOBALES EN ASYNTASK (WebServiceTurnoDino)*/
            HttpDelete del =  new HttpDelete(DatosGlobales.urlBase + "turnos/" + params[0] +"/bidinegocios/" + params[1] );
            /* PONER EN EL HEADER COMO SE ENVIA LOS DATOS POR EL CLIENTE Y EL TIPO DE DATOS DEL SERVICIO */         
            del.setHeader("content-type", "application/json");
            del.setHeader("Accept","application/json");
            try
            {
            	/* CREAR UNA RESPUESTA DE CLIENTE ACCEDIENDO AL SERVICIO PUBLICO */
                HttpResponse resp = httpClient.execute(del);
                /* LEER CODIGO HTTP*/
                statusCode = resp.getStatusLine().getStatusCode(); // ESTADO DE LA URL 204 = BORRADO CORRECTO
                if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) { // COMPROBAR SI BORRADO CORRECTO CON 204
    				/* MENSAJE DE LOG */
              		DatosGlobales.log.MensajeLogs("ESTADO HTTP", "Error "+statusCode+" for URL "+DatosGlobales.urlBase+"turnos/" +  params[0] +"/bidinegocios/" + params[1], "e", DatosGlobales.activar_log);
              		return "Error";
                }
                return "OK";
            }
            catch (Exception e) 
            {
            	DatosGlobales.log.MensajeLogs("BorrandoNumero", "No se ha podido borrar el n\u00famero", "e",DatosGlobales.activar_log);
            	return "Error";  
            }
		}
		@Override
		protected void onPostExecute(String result) {
			if (DatosGlobales.dialog != null) { DatosGlobales.dialog.dismiss(); }
			if (result != null && result != "Error") {
				serviceInterface.Request( result, ServiceInterface.Operation_PostBorrarNumero, 200 ); //CODIGO 200 ACCESO CORRECTO CON INTERNET
			} else {
				serviceInterface.Request( result, ServiceInterface.Operation_PostBorrarNumero, 400 ); //CODIGO 400 EL SERVIDOR BLOQUEO LA PETICION AL ENTENDER QUE HUBO UN ERROR DEL CLIENTE
			}	
		}
	}
}
