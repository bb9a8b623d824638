/*
 * Drives the offers catalogues from the menu button through the choice of province.
 * CatalogoOfertasMain picks a province. CatalogoOfertasProvincias shows its catalogues in a grid,
 * or opens the only one and finishes. CatalogoOfertas pages through the images. Each step is built
 * from the intent the previous screen started, through abrir, which checks the target class first.
 * Other tests feed a crafted server response, a province without catalogues and a missing network,
 * and follow the back paths between the three screens.
 */
package com.galbelor.hiperdino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbelor.reemplazo.ServidorReemplazo;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Catálogos de ofertas por provincia. */
public class CatalogoOfertasTest extends PruebaMenu {

	/**
	 * Clicks the offers button in the menu and builds CatalogoOfertasMain from the intent that
	 * click started.
	 */
	private CatalogoOfertasMain abrirMain() {
		return Robolectric.buildActivity(CatalogoOfertasMain.class, pulsarEnMenu(R.id.btn_ofertas)).setup().get();
	}

	/**
	 * Fails at once if the started intent targets a different screen, instead of building the
	 * wrong activity.
	 */
	private static <T extends Activity> T abrir(Class<T> clase, Intent i) {
		assertEquals(clase.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(clase, i).setup().get();
	}

	/**
	 * Runs pending main-thread work so the pager creates its page views, then waits for each image
	 * to load. Only pages the pager has attached as children are checked, which may be fewer than
	 * the adapter counts.
	 */
	private static ViewPager paginas(CatalogoOfertas c) throws InterruptedException {
		ViewPager pager = (ViewPager) c.findViewById(R.id.pager);
		idle();
		for (int n = 0; n < pager.getChildCount(); n++)
			assertTrue(esperarImagen((ImageView) pager.getChildAt(n).findViewById(R.id.imageIndex)));
		return pager;
	}

	@Test
	public void provinciaConVariosCatalogosMuestraPortadasYPasaPaginas() throws Exception {
		CatalogoOfertasMain m = abrirMain();
		m.findViewById(R.id.btn_Tenerife).performClick();
		CatalogoOfertasProvincias p = abrir(CatalogoOfertasProvincias.class, esperarActividad(m));
		GridView rejilla = (GridView) p.findViewById(R.id.catalogos_gridView);
		assertEquals(2, rejilla.getAdapter().getCount());
		View celda = rejilla.getAdapter().getView(1, null, rejilla);
		assertEquals("Especial productos canarios", ((TextView) celda.findViewById(R.id.grid_item_label)).getText().toString());
		assertTrue(esperarImagen((ImageView) celda.findViewById(R.id.grid_item_image)));
		// Al desplazar, la rejilla reutiliza una celda para otro catálogo
		View reciclada = rejilla.getAdapter().getView(0, rejilla.getAdapter().getView(1, null, rejilla), rejilla);
		// getView receives the cell already built for position 1 as its recycled view. This checks
		// that the adapter rewrites the label for position 0 instead of keeping the old text.
		assertEquals("Ofertas de la quincena", ((TextView) reciclada.findViewById(R.id.grid_item_label)).getText().toString());

		// Clicking position 1 opens that catalogue; its two images become the two pages counted
		// below.
		rejilla.performItemClick(celda, 1, 0);
		CatalogoOfertas c = abrir(CatalogoOfertas.class, shadowOf(p).getNextStartedActivity());
		ViewPager pager = paginas(c);
		assertEquals(2, pager.getAdapter().getCount());
		((CirclePageIndicator) c.findViewById(R.id.indicator)).setCurrentItem(1);
		// Moving the circle indicator to page 1 must move the pager it is bound to.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void atrasVuelvePorLosCaminosDelCodigo() throws Exception {
		CatalogoOfertasMain m = abrirMain();
		m.findViewById(R.id.btn_Tenerife).performClick();
		CatalogoOfertasProvincias p = abrir(CatalogoOfertasProvincias.class, esperarActividad(m));
		GridView rejilla = (GridView) p.findViewById(R.id.catalogos_gridView);
		rejilla.performItemClick(rejilla.getAdapter().getView(1, null, rejilla), 1, 0);
		CatalogoOfertas c = abrir(CatalogoOfertas.class, shadowOf(p).getNextStartedActivity());
		ViewPager pager = (ViewPager) c.findViewById(R.id.pager);
		// Starts on the second page so the first back press has a page to return to.
		pager.setCurrentItem(1);
		// Atrás pasa a la página anterior y, en la primera, vuelve a la rejilla
		c.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		// The second back press, now on page 0, leaves the pager and starts the province grid
		// again.
		c.onBackPressed();
		p = abrir(CatalogoOfertasProvincias.class, shadowOf(c).getNextStartedActivity());
		rejilla = (GridView) p.findViewById(R.id.catalogos_gridView);
		rejilla.performItemClick(rejilla.getAdapter().getView(0, null, rejilla), 0, 0);
		c = abrir(CatalogoOfertas.class, shadowOf(p).getNextStartedActivity());
		// The freshly opened grid still answers clicks. Position 0 is a different catalogue, with
		// three pages rather than two.
		assertEquals(3, ((ViewPager) c.findViewById(R.id.pager)).getAdapter().getCount());
		// La tecla atrás de la rejilla lleva a elegir provincia
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Here p is the grid opened by the back press at the line above, not the first grid. Its
		// key handler must start CatalogoOfertasMain.
		abrir(CatalogoOfertasMain.class, shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void provinciaConUnCatalogoLoAbreDirectamente() throws Exception {
		CatalogoOfertasMain m = abrirMain();
		m.findViewById(R.id.btn_LasPalmas).performClick();
		CatalogoOfertasProvincias p = abrir(CatalogoOfertasProvincias.class, esperarActividad(m));
		// With a single catalogue the grid finishes itself during setup and starts that catalogue
		// directly.
		assertTrue(p.isFinishing());
		CatalogoOfertas c = abrir(CatalogoOfertas.class, shadowOf(p).getNextStartedActivity());
		assertEquals(4, paginas(c).getAdapter().getCount());
		// botonAtras on a catalogue reached this way returns to the province choice, not to the
		// skipped grid.
		c.findViewById(R.id.botonAtras).performClick();
		abrir(CatalogoOfertasMain.class, shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void catalogoAunSinImagenesSaleEnLaRejilla() throws Exception {
		CatalogoOfertasMain m = abrirMain();
		// Respuesta del servidor con un catálogo aún sin imágenes delante de otro
		String portada = ServidorReemplazo.URL_BASE + "imagenes/catalogos/000911-2-1.png";
		// Calls the response handler directly, with no network. Imagenes holds its array as an
		// escaped JSON string, and the first catalogue's array is empty. Both catalogues must
		// still reach the grid in order, with Verano at position 1.
		m.Request("[{\"Id\":\"5\",\"Descripcion\":\"Navidad\",\"Imagenes\":\"[]\"},"
				+ "{\"Id\":\"6\",\"Descripcion\":\"Verano\",\"Imagenes\":\"[\\\"" + portada + "\\\"]\"}]", 4, 200);
		CatalogoOfertasProvincias p = abrir(CatalogoOfertasProvincias.class, shadowOf(m).getNextStartedActivity());
		GridView rejilla = (GridView) p.findViewById(R.id.catalogos_gridView);
		assertEquals(2, rejilla.getAdapter().getCount());
		assertEquals("Verano", ((TextView) rejilla.getAdapter().getView(1, null, rejilla).findViewById(R.id.grid_item_label)).getText().toString());
	}

	@Test
	public void provinciaSinCatalogosAvisaYSeQueda() throws Exception {
		CatalogoOfertasMain m = abrirMain();
		// The test expects this province code to yield no catalogues. The warning's negative
		// button must only close the dialog, leaving the main screen open.
		DatosDino.ws.GetOfertasWeb(m, "000999");
		AlertDialog aviso = esperarAviso();
		assertEquals(m.getString(R.string.no_ofertas), mensaje(aviso));
		pulsar(aviso, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(aviso.isShowing());
		assertFalse(m.isFinishing());
	}

	@Test
	public void sinConexionAvisaYVuelveAlMenu() throws Exception {
		CatalogoOfertasMain m = abrirMain();
		// With no active network, the province click must warn instead of requesting. The dialog's
		// negative button then leads back to MainMenu.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		m.findViewById(R.id.btn_Tenerife).performClick();
		AlertDialog aviso = esperarAviso();
		assertEquals(m.getString(R.string.no_conexion_catalogo), mensaje(aviso));
		pulsar(aviso, DialogInterface.BUTTON_NEGATIVE);
		abrir(MainMenu.class, shadowOf(m).getNextStartedActivity());
	}
}
