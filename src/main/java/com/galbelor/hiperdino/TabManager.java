package com.galbelor.hiperdino;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.galbelor.dinoturno.DatosGlobales;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Pestañas de la lista de la compra (layout lista_compra_main2): Listado, Buscador, Escáner,
 * Ofertas y Carrito. Cada pestaña guarda su pila de fragments; advanceTo apila uno nuevo en la
 * pestaña actual y stepBack vuelve al anterior. Hay una sola instancia, la de la pantalla abierta.
 */
public class TabManager implements TabHost.OnTabChangeListener {

	private static TabManager instance;

	private FragmentActivity mActivity;
	private TabHost mTabHost;
	private ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	// Pestaña que se está viendo
	public TabInfo mLastTab;

	public static class TabInfo {
		private final String tag;
		private final Class<?> clss;
		// Pila de fragments de la pestaña: el de arriba es el que se ve
		public Stack<Fragment> fragments = new Stack<Fragment>();

		TabInfo(String tag, Class<?> clss) {
			this.tag = tag;
			this.clss = clss;
		}
	}

	// Contenido vacío para el TabHost: los fragments van en realtabcontent
	private static class ContenidoVacio implements TabHost.TabContentFactory {
		private final FragmentActivity mContext;

		ContenidoVacio(FragmentActivity context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public static void newInstance(FragmentActivity activity) {
		instance = new TabManager(activity);
	}

	public static TabManager getInstance() {
		return instance;
	}

	private TabManager(FragmentActivity activity) {
		mActivity = activity;
		mTabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		mTabHost.setup();

		addTab("listado", ListaCompraListado.class, activity.getString(DatosDino.elementosCabecera.get(0)));
		addTab("buscador", ListaCompraBuscador.class, activity.getString(DatosDino.elementosCabecera.get(1)));
		addTab("escaner", ListaCompraComparador.class, activity.getString(DatosDino.elementosCabecera.get(2)));
		addTab("ofertas", ListaCompraOfertas.class, activity.getString(DatosDino.elementosCabecera.get(3)));
		// El botón del carrito enseña el número de artículos
		DatosDino.totalCarrito = addTab("carrito", ListaCompraCarrito.class, String.valueOf(DatosDino.datCarrito.totalArticulos()));

		mTabHost.setOnTabChangedListener(this);
		// Mostramos la primera pestaña (addTab ya la ha seleccionado sin avisar)
		onTabChanged(mTabHost.getCurrentTabTag());
	}

	private Button addTab(String tag, Class<?> clss, String texto) {
		Button boton = new Button(mActivity);
		boton.setText(texto);
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(boton).setContent(new ContenidoVacio(mActivity));
		mTabs.add(new TabInfo(tag, clss));
		mTabHost.addTab(spec);
		return boton;
	}

	@Override
	public void onTabChanged(String tabId) {
		TabInfo newTab = null;
		for (TabInfo tab : mTabs) {
			if (tab.tag.equals(tabId)) newTab = tab;
		}
		if (newTab == null || mLastTab == newTab) return;

		DatosGlobales.log.SystemLog("TabManager - pestaña: " + tabId, DatosGlobales.activar_log);
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Se quita el fragment visible de la pestaña anterior (se conserva en su pila)
		if (mLastTab != null && !mLastTab.fragments.isEmpty())
			ft.detach(mLastTab.fragments.peek());
		if (newTab.fragments.isEmpty()) {
			Fragment f = Fragment.instantiate(mActivity, newTab.clss.getName());
			newTab.fragments.push(f);
			ft.add(R.id.realtabcontent, f, newTab.tag);
		} else {
			ft.attach(newTab.fragments.peek());
		}
		mLastTab = newTab;
		DatosDino.posTab = mTabs.indexOf(newTab);
		ft.commit();
		fm.executePendingTransactions();
	}

	/**
	 * Apila el fragment en la pestaña actual y lo muestra en lugar del que se veía.
	 */
	public void advanceTo(Fragment f) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.detach(mLastTab.fragments.peek());
		ft.add(R.id.realtabcontent, f);
		mLastTab.fragments.push(f);
		ft.commit();
		fm.executePendingTransactions();
	}

	/**
	 * Quita el fragment de arriba de la pestaña actual y vuelve a mostrar el de debajo, si lo hay
	 * (los mismos pasos que ListaCompraBuscador.stepBack).
	 */
	public void stepBack() {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		ft.remove(mLastTab.fragments.pop());

		if (mLastTab.fragments.isEmpty()) {
			ft.commit();
		} else {
			// Volvemos a mostrar el fragment anterior de la pestaña
			ft.attach(mLastTab.fragments.peek());
			ft.commit();
			fm.executePendingTransactions();
		}
	}

	// Se deja de usar: getInstance() devuelve null
	public void destroy() {
		instance = null;
	}
}
