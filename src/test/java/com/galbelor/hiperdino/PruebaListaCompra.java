package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Base de las pruebas de la lista de la compra: estado de la app como recién arrancada. */
public abstract class PruebaListaCompra extends PruebaApp {

	protected ListaCompraMain main;

	@Before
	public void estadoInicial() {
		DatosDino.map = null;
		DatosDino.Categorias = new ArrayList<DatosCategorias>();
		DatosDino.UltimasCategoriasAccedidas = null;
		DatosDino.Carrito = new ArrayList<DatosCarrito>();
		DatosDino.totalCompra = 0;
		DatosDino.dinitosEnvio = 0;
		DatosDino.flag_recuperarDeCache = true;
		DatosDino.flag_estamosEnCategorias = true;
		DatosDino.flag_volvemosDeDetalleProductoListado = false;
		DatosDino.flag_volvemosDeDetalleProductoOtro = false;
		if (TabManager.getInstance() != null) TabManager.getInstance().destroy();
	}

	/** Desde el menú principal, botón de la lista de la compra hasta ListaCompraMain. */
	protected ListaCompraMain abrirListaCompra() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.btn_listaCompra).performClick();
		Intent siguiente = esperarActividad(menu);
		assertEquals(ListaCompraMain.class.getName(), siguiente.getComponent().getClassName());
		main = Robolectric.buildActivity(ListaCompraMain.class, siguiente).setup().get();
		dibujar();
		return main;
	}

	/** Cambia de pestaña (Robolectric guarda las pestañas en su TabHost, no en el TabWidget). */
	protected void pestanha(int n) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(n);
		dibujar();
	}

	/** Procesa el hilo principal dejando pasar un momento, para que se dibujen las vistas. */
	protected static void dibujar() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected static Fragment visible() {
		return TabManager.getInstance().mLastTab.fragments.peek();
	}

	protected <T extends View> T vista(int id) {
		return (T) main.findViewById(id);
	}

	protected String texto(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Textos de las filas de un listado (el del adaptador o el de la vista id de cada fila). */
	protected static List<String> filas(AdapterView<?> lista, int id) {
		List<String> r = new ArrayList<String>();
		Adapter a = lista.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			r.add(o instanceof String ? (String) o
					: ((TextView) a.getView(i, null, lista).findViewById(id)).getText().toString());
		}
		return r;
	}

	protected static void pulsarFila(AdapterView<?> lista, int pos) {
		lista.performItemClick(null, pos, pos);
		dibujar();
	}

	/** Fila pos del listado, hecha por su adaptador. */
	protected static View fila(AdapterView<?> lista, int pos) {
		return lista.getAdapter().getView(pos, null, lista);
	}

	protected static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void pulsar(View v, int id) {
		v.findViewById(id).performClick();
		dibujar();
	}

	/** Espera a que se cumpla la condición (hasta 10 s), procesando el hilo principal. */
	protected static boolean esperar(java.util.function.BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		return c.getAsBoolean();
	}
}
