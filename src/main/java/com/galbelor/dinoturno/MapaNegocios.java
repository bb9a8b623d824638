/*
 * Shows businesses as labelled markers on a Google map and lets the user take a queue number at
 * one of a business's lines. onCreate centres the camera and asks WebServiceTurnoDino for the
 * business list, which comes back through Request. For each row, Request resets the schedule
 * fields, mostrarHorario fills them, and posicionarMarcador reads them together with direccion to
 * build a marker, which it maps to that row's lines in negocios. Tapping a marker swaps it for a
 * highlighted copy and fills the bottom panel with one button per line. A line button calls
 * GetMarcador, whose reply opens a confirmation dialog that leads to Turno.
 */
package com.galbelor.dinoturno;

import static com.galbelor.dinoturno.DatosGlobales.activar_log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galbelor.hiperdino.BroadcastReceiverPush;
import com.galbelor.hiperdino.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaNegocios extends FragmentActivity implements LocationListener, ServiceInterface{
	private BroadcastReceiverPush miReceiver;
		
	private GoogleMap mapa;
	private LocationManager locManager;
	private String proveedor;
	private Location ubicacion;
	/**
	 * Passing this makes WebServiceTurnoDino report back through Request, under the operation code
	 * of each call.
	 */
	private WebServiceTurnoDino ws = new WebServiceTurnoDino(this);	
	private LinearLayout ventana_info;
	private TextView text_negocio;
	private TextView text_direccion;
	private Button btn_back;
	/**
	 * A single builder serves every dialog, so each path sets its title, message and positive
	 * button again before show, replacing whatever the previous path left.
	 */
	private AlertDialog.Builder alert;
	
	private String coordenadas; 
	private String empresa;
	private String horario;
	private String direccion;
	private String lineal_id;	
	private String lineal_nombre;	
	/**
	 * Built by mostrarHorario for the current row and read right after by posicionarMarcador.
	 * Request resets it to an empty string before each row, so one business's text does not carry
	 * into the next.
	 */
	private String horarioEntreSemana;
	private String horarioFinSemana;
	/**
	 * Marker label sizes in pixels, computed once in onCreate by dpToPx and shared by both the
	 * plain and the active label drawing.
	 */
	private int dp_width;
	private int dp_height;
	private int dp_coordx;
	private int dp_coordy;
	private int dp_size;
	private String empresa_mapa;
	private String empresa_mapa_activo;
	/**
	 * Lives only within one GetMarcador reply: set when estado is 0 and cleared again in the
	 * branch that shows Error(7).
	 */
	private boolean flag_NegocioInactivo = false; 
	
	private Bitmap bitmap = null;
	private Bitmap bitmap2 = null;
	private Canvas canvas = null;
    private Canvas canvas2 = null;
    /**
     * Selection state: lastMarker is the plain marker hidden by the last tap, and marker_active is
     * the highlighted copy drawn in its place. lastMarkerActive equals marker_active while a
     * selection is shown and is null otherwise.
     */
    private Marker marker_active = null;
    private Marker lastMarker = null;
    private Marker lastMarkerActive = null;

	private MediaPlayer click;
	
	/**
	 * Keyed by plain markers only; the highlighted copies are never added, so looking one of them
	 * up yields null.
	 */
	private HashMap<Marker, JSONArray> negocios;
	
	private EasyTracker tracker;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dinoturno_mapa_negocios);
		
		tracker = EasyTracker.getInstance(this);
		
		miReceiver = new BroadcastReceiverPush();
		
		alert = new AlertDialog.Builder(this);
		
		// With an xdpi of 320, for example, 250 dp becomes 500 px and 45 dp becomes 90 px.
		dp_width = dpToPx(250);
		dp_height = dpToPx(45);
		dp_coordx = dpToPx(28);
		dp_coordy = dpToPx(22);
		dp_size = dpToPx(11);
		
		ventana_info = (LinearLayout) findViewById(R.id.infoNegocio);	
		
		text_negocio = (TextView) findViewById(R.id.text_NombreNegocio);
		text_direccion = (TextView) findViewById(R.id.text_DireccionNegocio);
		
		// The info panel starts hidden and only appears after a marker tap.
		ventanaInferior("INVISIBLE");
		
		mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();	

		click = MediaPlayer.create(this, R.raw.click);
		
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatosGlobales.flag_nocomprobar = true;
				Intent i = new Intent(MapaNegocios.this, MainActivity.class);	
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity (i);
				finish();
			}
		});
	
		// Needs mapa from the line above, because centrarMapa calls it straight away.
		centrarMapa();
		
		// Markers appear only when the reply reaches Request. negocios is created there, before
		// any marker is placed.
		ws.GetMapaNegocios(this);
 
	}	
	
	/**
	 * Shows an error dialog and writes a log entry for codes 2 (queue number request), 3 (business
	 * list), 6 (line buttons) and 7 (inactive business). Any other code does nothing.
	 */
	public void Error(int operation){
		if (operation == 2){
			alert.setTitle(R.string.error);
			alert.setMessage(R.string.fallo_conexion_servidor);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.show();
			
			DatosGlobales.log.MensajeLogs("GetMarcador", "No se ha podido actualizar el turno marcador", "e", activar_log);				

		} else if (operation == 3){
			alert.setTitle(R.string.error);
			alert.setMessage(R.string.error_listado_negocios);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.show();		
			
			DatosGlobales.log.MensajeLogs("GetMapaNegocios", "No se ha podido obtener el listado de negocios", "e", activar_log);				

		} else if (operation == 6){
			alert.setTitle(R.string.error);
			alert.setMessage(R.string.error_botones_negocios);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.show();	
			
			DatosGlobales.log.MensajeLogs("BotonesLineales", "No se ha podido crear los botones de los lineales de los negocios", "e", activar_log);
			
		} else if (operation == 7){
            alert.setTitle(getString(R.string.error));
            alert.setMessage(getString(R.string.error_negocio_inactivo));
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();
            
            DatosGlobales.log.SystemLog("NegocioInactivo", activar_log);
		}
	}
	
	/**
	 * Appends human-readable day names and time ranges from a schedule JSON string to
	 * horarioEntreSemana and horarioFinSemana. A malformed string stops the parse and leaves
	 * whatever was appended up to that point.
	 */
	public void mostrarHorario(String horario){
		
		JSONArray diasLaborales = new JSONArray() ;
		JSONArray entreSemanaHorarios = null;
		JSONArray finSemanaHorarios = null;
		
		try{
			JSONObject objeto = new JSONObject(horario);
			
			// A key that is absent leaves its default: an empty days array (no names added) or
			// null (that time block is skipped).
			if(objeto.has("diasLaborales")){
				diasLaborales = new JSONArray(objeto.getString("diasLaborales"));
			}

			if(objeto.has("entreSemanaHorarios")){
				entreSemanaHorarios = new JSONArray(objeto.getString("entreSemanaHorarios"));
			}
			
			if(objeto.has("finSemanaHorarios")){
				finSemanaHorarios = new JSONArray(objeto.getString("finSemanaHorarios"));
			}
						
			for(int i = 0; i < diasLaborales.length(); i++){
				String dia = diasLaborales.getString(i);
				
				// "L" assigns the weekday text outright, while the other weekday codes append ",
				// name". So ["L","Ma","V"] gives the lunes, martes and viernes strings joined by
				// commas. Codes that are not listed are ignored.
				if (dia.equals("L")){
					String l = getString(R.string.lunes);
					horarioEntreSemana = l;
					
				}else if (dia.equals("Ma")){
					String ma = getString(R.string.martes);
					horarioEntreSemana = horarioEntreSemana + ", " + ma;
					
				}else if (dia.equals("Mx")){
					String mx = getString(R.string.miercoles);
					horarioEntreSemana = horarioEntreSemana + ", " + mx;

				}else if (dia.equals("J")){
					String j = getString(R.string.jueves);
					horarioEntreSemana = horarioEntreSemana + ", " + j;
					
				}else if (dia.equals("V")){
					String v = getString(R.string.viernes);
					horarioEntreSemana = horarioEntreSemana + ", " + v;
					
				}else if (dia.equals("S")){
					String s = getString(R.string.sabado);
					horarioEntreSemana = horarioEntreSemana + ", " + s;
					
				}else if (dia.equals("D")){
					// Only "D" goes to the weekend text, with no separator in front.
					String d = getString(R.string.domingo);
					this.horarioFinSemana = horarioFinSemana + d;
				}
			}
			if (entreSemanaHorarios != null){
				for(int i = 0; i < entreSemanaHorarios.length(); i++){
	
					// Each entry is itself an array of at least two strings, read as start and end
					// time.
					JSONArray horario_es = new JSONArray(entreSemanaHorarios.getString(i));
					
					// With exactly two ranges the second is joined by a slash. For example,
					// [["09:00","14:00"],["17:00","20:00"]] appends "   09:00-14:00/17:00-20:00".
					// Any other count puts three spaces before every range.
					if (entreSemanaHorarios.length() == 2){
						
						if (i == 0){						
							String hora1 = horario_es.getString(0);					
							String hora2 = horario_es.getString(1);
	
							horarioEntreSemana = horarioEntreSemana + "   " + hora1 + "-" + hora2;
						}		
						if (i == 1){						
							String hora1 = horario_es.getString(0);					
							String hora2 = horario_es.getString(1);
	
							horarioEntreSemana = horarioEntreSemana + "/" + hora1 + "-" + hora2;
						}	
					
					} else {
						String hora1 = horario_es.getString(0);					
						String hora2 = horario_es.getString(1);
						
						horarioEntreSemana = horarioEntreSemana + "   " + hora1 + "-" + hora2;
					}	
				}
			} 
				
			// The weekend ranges follow the same two-range slash rule as the weekday ones.
			if (finSemanaHorarios != null){
				for(int i = 0; i < finSemanaHorarios.length(); i++){
		
					JSONArray horario_fs = new JSONArray(finSemanaHorarios.getString(i));
						
					if (finSemanaHorarios.length() == 2){
						
						if (i == 0){						
							String hora1 = horario_fs.getString(0);					
							String hora2 = horario_fs.getString(1);
		
							horarioFinSemana = horarioFinSemana + "   " + hora1 + "-" + hora2;
						}		
						if (i == 1){						
							String hora1 = horario_fs.getString(0);					
							String hora2 = horario_fs.getString(1);
		
							horarioFinSemana = horarioFinSemana + "/" + hora1 + "-" + hora2;
						}
					} else {
						String hora1 = horario_fs.getString(0);					
						String hora2 = horario_fs.getString(1);
						
						horarioFinSemana = horarioFinSemana + "   " + hora1 + "-" + hora2;
					}
				}
			} 

		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The camera goes to the last known location at zoom 12 over 4000 ms, or to fixed coordinates
	 * when there is none. Passing false to getBestProvider lets it return a provider even if that
	 * provider is disabled.
	 */
	public void centrarMapa(){
		
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		proveedor = locManager.getBestProvider(criteria, false);
		ubicacion = locManager.getLastKnownLocation(proveedor);

	    mapa.setMyLocationEnabled(true);
		
		if (ubicacion != null){
			
			DatosGlobales.log.SystemLog("Aplicamos zoom en centrarMapa", activar_log);
			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ubicacion.getLatitude(), ubicacion.getLongitude()), 12), 4000, null);
		
		} else {
		
			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.1173607, -15.439617), 12), 4000, null);
		}
	}
	
	/**
	 * Places one business marker at coordinates given as "latitude;longitude", for example
	 * "28.1;-15.4". Text that does not parse throws before the try and so reaches the per-row
	 * catch in Request. It also re-registers the shared marker-click and map-click listeners on
	 * every call; their bodies read only fields, so the last registration behaves the same as the
	 * others.
	 */
	public void posicionarMarcador(String coordenadas, String empresa, final JSONArray arrayNegocios) {
		
		String [] latlon = coordenadas.split(";");
		
		double latitud = Double.parseDouble(latlon[0]);
		double longitud = Double.parseDouble(latlon[1]);
	
		LatLng latLng = new LatLng(latitud, longitud);				
	
		// The plain label is the marker image scaled to half of dp_width by dp_height, with the
		// name drawn in white at (dp_coordx, dp_coordy).
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dinoturno_marker_position);
		bitmap = Bitmap.createScaledBitmap(bitmap, dp_width / 2, dp_height, false);
		
		canvas = new Canvas(bitmap);
		Paint color = new Paint();
		color.setTextSize(dp_size);
		color.setColor(Color.rgb(255, 255, 255));
		canvas.drawBitmap(bitmap, 0, 0, color);
		
	    empresa_mapa = empresa;
	    
		// Names longer than 15 characters are cut to 15 and get "...", so a 20-character name
		// shows as 18 characters.
		if(empresa_mapa.length() > 15){
			DatosGlobales.log.SystemLog("Cortamos texto en marcador", activar_log); 
			empresa_mapa = empresa_mapa.subSequence(0, 15) + "...";
		}
			
		canvas.drawText(empresa_mapa, dp_coordx, dp_coordy, color);

		try{
			
			// Combines the two schedule fields that mostrarHorario just filled. The snippet then
			// holds the address, a blank line and this text, and the panel shows it on tap.
			horario = horarioEntreSemana + "\n" + horarioFinSemana;
			
			// An anchor of (0.05, 1.0) places the label's bottom edge, near its left end, on the
			// position.
			Marker marker = mapa.addMarker(new MarkerOptions()
				.title(empresa)
			    .snippet(direccion + "\n\n" + horario)
			    .position(latLng)
			    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
			    .anchor(0.05f, 1.0f)
			    );
		
			// This needs negocios to exist already. Request creates it before the row loop, and
			// the click handler later looks up the lines by the tapped marker.
			negocios.put(marker, arrayNegocios);

			mapa.setOnMarkerClickListener(new OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					
					bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.dinoturno_marker_position_active);
					bitmap2 = Bitmap.createScaledBitmap(bitmap2, dp_width / 2, dp_height, false);
					
					canvas2 = new Canvas(bitmap2);
					Paint color = new Paint();
					color.setTextSize(dp_size);
					color.setColor(Color.rgb(255, 255, 255));
					canvas2.drawBitmap(bitmap2, 0, 0, color);
					
					empresa_mapa_activo = marker.getTitle();
                    
					if(empresa_mapa_activo.length() > 15){
						DatosGlobales.log.SystemLog("Cortamos texto en marcador activo", activar_log); 
						empresa_mapa_activo = empresa_mapa_activo.subSequence(0, 15) + "...";
					}
					    
					canvas2.drawText(empresa_mapa_activo, dp_coordx, dp_coordy, color);
				
					// When a different marker is tapped, the one hidden earlier is shown again.
					// This happens only while a highlighted copy exists that is not the tapped
					// marker.
					if (lastMarker != null && !lastMarker.equals(marker)) {
						
						if (lastMarkerActive != null && !lastMarkerActive.equals(marker)){
							lastMarker.setVisible(true);
						}
					}
		
					// Tapping the highlighted copy itself skips everything, so the selection stays
					// as it is. Any other tap first removes the old copy, and only then builds the
					// new one.
					if (lastMarkerActive == null || !lastMarkerActive.equals(marker)) {
						
						if (lastMarkerActive != null){
							lastMarkerActive = null;
							marker_active.remove();
						}
					

						// If the click sound is still playing, it is stopped and not replayed.
						// After stop, the player needs prepare before start works again, so it is
						// prepared again at once; IllegalStateException is still caught.
						if (click.isPlaying()) {
							click.stop();
							click.prepareAsync();
						} else {
							try {
								click.start();
							} catch (IllegalStateException e) {
								 
								e.printStackTrace();
							}
						}

						// The plain marker is hidden and a copy with the active image is added at
						// the same spot. Hiding rather than removing keeps the original as the key
						// in negocios.
						if (marker != null){
							marker.setVisible(false);
						}
				  	
						
						marker_active = mapa.addMarker(new MarkerOptions()
							.title(marker.getTitle())
						    .snippet(marker.getSnippet())
						    .position(marker.getPosition())
						    .icon(BitmapDescriptorFactory.fromBitmap(bitmap2))
						    .anchor(0.05f, 1.0f));
								
						// Once the tapped marker is hidden, its info window is closed as well; the
						// bottom panel shows the details instead.
						marker.hideInfoWindow();
						lastMarker = marker;
						lastMarkerActive = marker_active;
						text_negocio.setText(marker.getTitle());
						text_direccion.setText(marker.getSnippet());
						
							try{
								// The tapped marker is a plain one here, so its lines are found. A
								// null result leaves the panel without buttons but still shows it.
								JSONArray arrayNegocios = negocios.get(marker);
								if (arrayNegocios != null){
								 
									LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutBotones);
									// Clears the buttons of the previously selected business
									// before new ones are added.
									layout.removeAllViews();
								
									for (int j = 0; j < arrayNegocios.length(); j++) {

										JSONObject lineales = arrayNegocios.getJSONObject(j);
									    
										lineal_id = lineales.getString("id");
									    lineal_nombre = lineales.getString("nombre");

									    DatosGlobales.log.SystemLog("Nombre Lineal: " + lineal_nombre, activar_log);
										
									    Button cogerNumero = new Button(MapaNegocios.this);
									    cogerNumero.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									    cogerNumero.setBackgroundResource(R.drawable.estado_btn_coger_numero_mapa); 
									    cogerNumero.setText(lineal_nombre);
									    // The view ids are simply 0 to n-1 in list order, while
									    // the tag carries the line id that the click uses.
									    cogerNumero.setId(j);
									    
									    layout.addView(cogerNumero);	
									    
									    // The click reads the id back from the tag because
									    // lineal_id is overwritten on each pass of this loop.
									    cogerNumero.setTag(lineal_id);
									    
									    cogerNumero.setOnClickListener(new View.OnClickListener() {    
											@Override
											public void onClick(View v) {
													
												// The flag and codigoBidi are global state that
												// later screens read. The server reply arrives in
												// Request under Operation_GetMarcador.
												DatosGlobales.flag_marcador = true;
												DatosGlobales.codigoBidi = (String) v.getTag();
																						
												DatosGlobales.log.SystemLog("CodigoBidi en Lineal: " + DatosGlobales.codigoBidi, activar_log);
												ws.GetMarcador(MapaNegocios.this, DatosGlobales.codigoBidi);	
											}   
										});										
								   }	
							  }
							}catch(Exception e){
								Error(6);
							}
						
						// The panel appears and the camera jumps to the marker without animation,
						// and this happens only when a new selection was made.
						ventanaInferior("VISIBLE");
						
						CameraUpdate camUpdate =  CameraUpdateFactory.newLatLng(marker.getPosition());
						mapa.moveCamera(camUpdate);
					}


					// Returning true consumes the tap, so the map does not open the default info
					// window or move the camera on its own.
					return true;
				}
			});
			
			// Tapping empty map undoes the selection: the hidden marker is shown again, the
			// highlighted copy is removed and the panel is hidden. lastMarker is kept, so a later
			// tap only sets it visible once more.
			mapa.setOnMapClickListener(new OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					
					if (lastMarker != null) {
						lastMarker.setVisible(true);
						
					}
					
					if (lastMarkerActive != null && lastMarkerActive.equals(marker_active)) {
						lastMarkerActive = null;
						marker_active.remove();
					}
		
					ventanaInferior("INVISIBLE");
				}
			});
			
			 DatosGlobales.log.MensajeLogs("Posicionando Marcador", "Marker creado y posicionado", "v", activar_log);

			} catch (IllegalArgumentException e) {
				
				DatosGlobales.log.MensajeLogs("Posicionando Marcador", "Coordenadas no válidas.", "e", activar_log);
			}
			
		}
	
	/**
	 * Callback from WebServiceTurnoDino. Codes other than 200 go to Error, and so do parse
	 * failures in operation 2.
	 */
	@Override
	public void Request(String result, int operation, int Http_Status_Code) {
		
		// Handles the two operations. A GetMarcador reply either offers to take a number or
		// reports an inactive business, and a GetMapaNegocios reply builds all the markers.
		switch(operation) {
			
			case Operation_GetMarcador:
					DatosGlobales.log.MensajeLogs("Operation_GetMarcador", "Request " + Http_Status_Code + " Operation:" + operation + " Result:" + result,"i",activar_log);
							
					if (Http_Status_Code == 200){						
							
						try{
							JSONObject respJSONGET = new JSONObject(result);
							DatosGlobales.numCola = respJSONGET.getString("num_cola");
							DatosGlobales.tiempoEstimado = respJSONGET.getString("tiempo_estimado");
							DatosGlobales.estadoNegocio = respJSONGET.getInt("estado");
							
							DatosGlobales.log.SystemLog("Estado Negocio: "+ DatosGlobales.estadoNegocio, activar_log);
							
							// An estado of 0 marks the business as inactive. It then gets Error(7)
							// instead of the number dialog, and the flag is cleared again.
							if (DatosGlobales.estadoNegocio == 0) {
								flag_NegocioInactivo = true;
							
								DatosGlobales.log.SystemLog("Activamos flag de NegocioInactivo", activar_log);
							}
							
							DatosGlobales.log.SystemLog("flag_NegocioInactivo: " + flag_NegocioInactivo, activar_log);

							if (flag_NegocioInactivo == false){
							
								DatosGlobales.log.SystemLog("Entramos para coger turno en lineal", activar_log);
								
								// A num_cola that is not a number throws here and goes to
								// Error(2). A negative value leaves the dialog with its earlier
								// title and message.
								if (Integer.parseInt(DatosGlobales.numCola) == 0){
									alert.setTitle(getString(R.string.aviso));
									alert.setMessage(String.format(getResources().getString(R.string.no_tienes_numeros), DatosGlobales.numCola));
								} else
									if (Integer.parseInt(DatosGlobales.numCola) == 1){
										alert.setTitle(getString(R.string.aviso));
										alert.setMessage(String.format(getResources().getString(R.string.tienes_un_numero), DatosGlobales.numCola));
									}else
										if (Integer.parseInt(DatosGlobales.numCola) > 1){
											alert.setTitle(getString(R.string.aviso));
											alert.setMessage(String.format(getResources().getString(R.string.tienes_varios_numeros), DatosGlobales.numCola));
										}		
								// OK records an analytics event with the line code, sets
								// case_turno to 1 and replaces this screen with Turno. Cancel only
								// closes the dialog.
								alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										tracker.send(MapBuilder.createEvent("DinoTurno", "Coger Turno Mapa", DatosGlobales.codigoBidi, 1L).build()); 
										
										DatosGlobales.case_turno = 1;
										
										Intent i = new Intent(MapaNegocios.this, Turno.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity (i);
										finish();
									}
								});
								alert.setNegativeButton(android.R.string.cancel, null);
								alert.show();		
										
							
							} else {
								flag_NegocioInactivo = false;
								Error(7);
							}
						}catch(Exception e){
							Error(2);
						}				
					}else{
						Error(2);
					}
	
			break;	
				
			case Operation_GetMapaNegocios:
					DatosGlobales.log.MensajeLogs("Operation_GetMapaNegocios", "Request " + Http_Status_Code + " Operation:" + operation + " Result:" + result,"i",activar_log);
					
					if (Http_Status_Code == 200){
												
						try{
								JSONArray jsonArray = new JSONArray(result);
								
								// A fresh map is made for each list reply, before
								// posicionarMarcador stores anything in it.
								negocios = new HashMap<Marker, JSONArray>();
								
								for (int i = 0; i < jsonArray.length(); i++) {
									
									try{
										JSONObject row = jsonArray.getJSONObject(i);
										    
										coordenadas = row.getString("location");					    
									    empresa = row.getString("nombre");
									    direccion = row.getString("direccion");
									    horario = row.getString("horario");
								    
									    JSONArray arrayNegocios = new JSONArray(row.getString("negocios"));
								   
									    // These must be reset before mostrarHorario, which appends
									    // to them.
									    horarioEntreSemana = "";
										horarioFinSemana = "";
								    
									    mostrarHorario(horario);
								    	
										// A bad row is logged and skipped; the businesses after it are
										// still shown.
										posicionarMarcador(coordenadas, empresa, arrayNegocios);
									}catch(Exception e){
										DatosGlobales.log.SystemLog("Error al posicionar negocios", activar_log);
									}
									
							   }
							   

						}catch(Exception e){
									
								// Reached when the reply is not a JSON array. Nothing is drawn and
								// no dialog is shown.
								DatosGlobales.log.SystemLog("Error al posicionar negocios", activar_log);
						}
						
					}else{
						Error(3);
					}
			break;			
		}	
	}
	
	/**
	 * Any other value leaves the panel unchanged. Only literals are passed in this class, and Java
	 * interns those, so the reference comparison matches.
	 */
	public void ventanaInferior(String estado){
		
		if (estado == "VISIBLE"){
			ventana_info.setVisibility(View.VISIBLE);
		}
		
		if (estado == "INVISIBLE"){
			ventana_info.setVisibility(View.GONE);
		}			
	}
	
	/**
	 * Divides by densityDpi/160, whereas the two int helpers below use xdpi. For example, 320 px
	 * at 320 dpi gives 160 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	public int pxToDp(int px) {
	    DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	    int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return dp;
	}
	
	/**
	 * Rounds dp × xdpi / 160. This is the inverse of pxToDp, up to rounding.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	} 
	
	/**
	 * Lays the view out at the screen's pixel size and draws it into a new ARGB_8888 bitmap of its
	 * measured size. The context must be an Activity because of the cast.
	 */
	public Bitmap createDrawableFromView(Context context, View view) {
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager()
	        .getDefaultDisplay()
	        .getMetrics(displayMetrics);
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels,
	            displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
	            view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);

	    return bitmap;
	}
	
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(Location location) {

		// The branch tests the location saved by centrarMapa, not the new fix. When that saved
		// value is null, the camera goes to the fixed coordinates even though a fix has arrived.
		if (ubicacion != null){
			
			DatosGlobales.log.SystemLog("Aplicamos zoom onLocationChanged", activar_log);
			
			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()), 12), 4000, null);

		} else {
		
			mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.1173607, -15.439617), 12), 4000, null);
		}
	}
	
	/**
	 * Back does the same as btn_back: it returns to MainActivity with CLEAR_TOP, sets
	 * flag_nocomprobar and finishes. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean resp;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
				
			DatosGlobales.flag_nocomprobar = true;
			Intent i = new Intent(MapaNegocios.this, MainActivity.class);	
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity (i);
			finish();

				resp=true;
        } else{
            resp=super.onKeyDown(keyCode, event);
        }
        return resp;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Sets the screen name before sending the view hit so that the hit is recorded under that
		// name.
		tracker.set("&cd", "DinoTurno Mapa");
		tracker.send(MapBuilder.createAppView().build());
	}
	
		
	@Override
	public void onResume(){		
		super.onResume();
		
		DatosGlobales.log.SystemLog("ONRESUME - MAPANEGOCIOS", activar_log);
		
		// Registered here and unregistered in onPause, so the pairs stay balanced and "push"
		// broadcasts reach miReceiver only while the screen is in front.
		registerReceiver ( miReceiver , new IntentFilter ( "push" ) );	
	}	
	
	@Override
	protected void onPause() {

		super.onPause();
		
		DatosGlobales.log.SystemLog("ONPAUSE - MAPANEGOCIOS", activar_log);
		
		unregisterReceiver (miReceiver);
	}
	
	@Override 
	protected void onStop() {
		
	// Closes the analytics session for this screen, matching the view sent in onStart.
	EasyTracker.getInstance(this).activityStop(this);
	 
		// Frees the last plain label bitmap. posicionarMarcador decodes a new one on each call.
		if(bitmap != null){
	 		bitmap.recycle();
	 		bitmap = null;
	 	}
	   super.onStop(); 
	}
	
	@Override 
	protected void onDestroy() { 

		if(bitmap != null){
	 		bitmap.recycle();
	 		bitmap = null;
	 	}
		
		if(bitmap2 != null){
	 		bitmap2.recycle();
	 		bitmap2 = null;
	 	}
		
		// Frees the click sound player that was created in onCreate.
		click.release();
		
	    super.onDestroy(); 
	}
}
