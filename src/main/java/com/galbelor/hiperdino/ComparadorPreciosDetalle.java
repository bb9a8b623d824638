/*
 * Shows the product description and competitor prices that the scanner screen stored in DatosDino.
 * onCreate copies each entry of DatosDino.listaCompetidores into a row map, with a euro sign after
 * the price. It binds the rows through ComparadorAdapter, which alternates two green backgrounds.
 * The back button and the back key both return to MainMenu, and a push receiver is registered
 * while the screen is resumed.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.galbelor.dinoturno.DatosGlobales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComparadorPreciosDetalle extends Activity{

	private BroadcastReceiverPush miReceiver;
	private ListView comparadorListView;
	private TextView productoHiperdino;
	private ComparadorAdapter simpleAdapterComparador;
	private HashMap<String,String> map;	// Valores para cada fila del adaptador
	private ArrayList<HashMap<String, String>> listaCompetidores = new ArrayList<HashMap<String, String>>();
	private int[] textViewTo = {R.id.text_nombreCompetidor, R.id.text_precioCompetidor};
	private String[] dataFrom = {"nombreCompetidor", "precioCompetidor"};
	/**
	 * Sized when the activity object is constructed, before onCreate runs, so both arrays match
	 * the map's size at that moment and onCreate fills one index per entry.
	 */
	private String[] listaNombresCompetidores = new String[DatosDino.listaCompetidores.size()];
	private String[] listaPreciosCompetidores = new String[DatosDino.listaCompetidores.size()];
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lista_comparador_precios);

		miReceiver = new BroadcastReceiverPush();
		comparadorListView = (ListView) findViewById(R.id.comparadorListView);
		productoHiperdino = (TextView) findViewById(R.id.text_ProductoHiperdino);
		productoHiperdino.setText(DatosDino.productoHiperdino);

		int i = 0;
		// HashMap iteration order is unspecified, so rows need not appear in the order the server
		// sent them.
		for(Map.Entry<String, String> entry : DatosDino.listaCompetidores.entrySet()){
			String clave = entry.getKey();
			String valor = entry.getValue();
			DatosGlobales.log.SystemLog("CLAVE: " + clave + " / VALOR: " + valor, DatosGlobales.activar_log);

			listaNombresCompetidores[i] = entry.getKey();
			listaPreciosCompetidores[i] = entry.getValue();

			map = new HashMap<String, String>();
			map.put("nombreCompetidor", listaNombresCompetidores[i]);
			// A price of "1.25" is shown as "1.25€".
			map.put("precioCompetidor", listaPreciosCompetidores[i]+"€");
			listaCompetidores.add(map);

			i++;
		}

		// Cargamos las listas
		simpleAdapterComparador = new ComparadorAdapter(this, listaCompetidores,
				R.layout.lista_comparador_precios_row, dataFrom, textViewTo);
		comparadorListView.setAdapter(simpleAdapterComparador);

		btn_back = (Button)findViewById(R.id.botonAtras);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ComparadorPreciosDetalle.this, MainMenu.class);
				startActivity(i);
				finish();
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(ComparadorPreciosDetalle.this, MainMenu.class);
            startActivity(i);
            finish();
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps SimpleAdapter's binding of dataFrom keys to textViewTo views and only changes the row
	 * background.
	 */
	private class ComparadorAdapter extends SimpleAdapter {
		public ComparadorAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The view may be a recycled row, so both branches set a color; otherwise a recycled
			// row would keep its old background.
			View view = super.getView(position, convertView, parent);

			// Positions 0, 2, 4… get the lighter green and 1, 3, 5… the darker one.
			if (position%2 == 0)			// cada dos filas cambiamos el fondo de los productos
				view.setBackgroundColor(Color.rgb(98, 187, 71));
			else
				view.setBackgroundColor(Color.rgb(7, 158, 21));

			return view;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		DatosGlobales.log.SystemLog("ONSTART - ComparadorPreciosDetalle", DatosGlobales.activar_log);

		// Catalogamos la activity en Analytics
		EasyTracker tracker = EasyTracker.getInstance(this);
		// The screen name is set before the send so the app-view hit carries it.
		tracker.set("&cd", "Comparador Precios Detalle");
		tracker.send(MapBuilder.createAppView().build());
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // The push receiver registered here is removed in onPause, so it listens only while this
        // screen is resumed.
        DatosGlobales.log.SystemLog("ONRESUME - ComparadorPreciosDetalle", DatosGlobales.activar_log);
        // Registrar el receptor.
        registerReceiver (miReceiver, new IntentFilter("push"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        DatosGlobales.log.SystemLog("ONPAUSE - ComparadorPreciosDetalle", DatosGlobales.activar_log);
        // Eliminar el registro.
        unregisterReceiver (miReceiver);
    }

    @Override
	public void onStop () {
		super.onStop();
		DatosGlobales.log.SystemLog("ONSTOP - ComparadorPreciosDetalle", DatosGlobales.activar_log);
		// Closes the analytics session opened for this screen in onStart.
		EasyTracker.getInstance(this).activityStop(this);
	}
}
