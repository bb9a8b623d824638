/*
 * Robolectric tests that open the printables carousel from the main-menu button and check three
 * outcomes: the images load and the current one is shared, there is no network, or the server
 * answer fails. Each test reaches the Imprimibles activity through pulsarEnMenu, which comes from
 * PruebaMenu along with idle, ctx and the waiting helpers. The first test polls until the pager
 * has an adapter. It then checks page scales during a fake drag and compares the shared JPEG with
 * the bitmap of the page that is current after the drag. The failure tests read the alert message
 * and check that its negative button starts MainMenu.
 */
package com.galbelor.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.galbelor.hiperdino.MainMenu;
import com.galbelor.hiperdino.PruebaMenu;
import com.galbelor.hiperdino.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Imprimibles desde el botón de MainMenu. */
public class ImprimiblesTest extends PruebaMenu {

	/**
	 * Checks that the menu button targets Imprimibles before building it, so a wrong target fails
	 * here and not later; setup() runs create, start and resume.
	 */
	private Imprimibles abrir() {
		Intent i = pulsarEnMenu(R.id.btn_imprimibles);
		assertEquals(Imprimibles.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(Imprimibles.class, i).setup().get();
	}

	/** Las páginas del carrusel, por su posición en pantalla. */
	private static List<View> paginas(ViewPager pager) {
		// ViewPager children are not guaranteed to be in page order, so they are sorted by their
		// left edge and index n then means page n.
		List<View> p = new ArrayList<View>();
		for (int n = 0; n < pager.getChildCount(); n++) p.add(pager.getChildAt(n));
		Collections.sort(p, new Comparator<View>() {
			public int compare(View a, View b) { return a.getLeft() - b.getLeft(); }
		});
		return p;
	}

	@Test
	public void imagenesDelServidorLlenanElCarruselYSeComparteLaActual() throws Exception {
		Imprimibles im = abrir();
		ViewPager pager = im.pager;
		// The adapter is set only after the images load in the background, so this polls up to 200
		// times with 50 ms sleeps (about 10 s), running the main looper each time; if it is still
		// null, the next assertion fails with a NullPointerException.
		for (int n = 0; n < 200 && pager.getAdapter() == null; n++) {
			idle();
			Thread.sleep(50);
		}
		idle();
		assertEquals(4, pager.getAdapter().getCount());
		// El punto de la página actual se ve sobre el fondo blanco
		assertEquals(im.getResources().getColor(R.color.verdeCategoria), ((CirclePageIndicator) im.findViewById(R.id.indicator)).getFillColor());
		List<View> p = paginas(pager);
		assertEquals(4, p.size());
		for (int n = 0; n < 4; n++) {
			assertTrue(Imprimibles.imagenes[n].startsWith("http://127.0.0.1:"));
			assertTrue(esperarImagen((ImageView) p.get(n)));
			// At rest page 0 is current and drawn at BIG_SCALE, and every other page at
			// SMALL_SCALE.
			assertEquals(n == 0 ? Imprimibles.BIG_SCALE : Imprimibles.SMALL_SCALE, p.get(n).getScaleX(), 0.001);
		}
		// Tres cuartos de página hacia la siguiente: la actual encoge y la siguiente crece
		pager.beginFakeDrag();
		// A negative drag of 0.75 of a page stride (width plus margin) moves toward the next page
		// with offset 0.75; page 0 should be at BIG_SCALE - 0.75*DIFF_SCALE, page 1 at SMALL_SCALE
		// + 0.75*DIFF_SCALE, and page 2 left alone.
		pager.fakeDragBy(-(pager.getWidth() + pager.getPageMargin()) * 0.75f);
		assertEquals(Imprimibles.BIG_SCALE - Imprimibles.DIFF_SCALE * 0.75f, p.get(0).getScaleX(), 0.01);
		assertEquals(Imprimibles.SMALL_SCALE + Imprimibles.DIFF_SCALE * 0.75f, p.get(1).getScaleY(), 0.01);
		assertEquals(Imprimibles.SMALL_SCALE, p.get(2).getScaleX(), 0.001);
		// Releasing past the halfway point settles on page 1.
		pager.endFakeDrag();
		assertEquals(1, pager.getCurrentItem());

		// La app escribe en System.err si no puede guardar la imagen que comparte
		ByteArrayOutputStream errores = new ByteArrayOutputStream();
		// The original stream is kept so the finally block can restore it even if the click or the
		// wait throws.
		PrintStream err = System.err;
		System.setErr(new PrintStream(errores));
		Intent elegir;
		try {
			im.findViewById(R.id.btn_share).performClick();
			elegir = esperarActividad(im);
		} finally {
			System.setErr(err);
		}
		// An empty capture means the share path wrote nothing to System.err while saving the
		// image.
		assertEquals("", errores.toString());
		assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
		Intent compartir = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, compartir.getAction());
		assertEquals("image/jpeg", compartir.getType());
		// En el flujo compartido va la imagen de la página actual
		Bitmap enviada = BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(
				(Uri) compartir.getParcelableExtra(Intent.EXTRA_STREAM)));
		// Page 1 is the reference because the drag made it the current page.
		Bitmap actual = ((BitmapDrawable) ((ImageView) p.get(1)).getDrawable()).getBitmap();
		assertEquals(actual.getWidth(), enviada.getWidth());
		int a = actual.getPixel(5, 5), e = enviada.getPixel(5, 5);
		// JPEG is lossy, so only the blue, green and red bytes (shifts 0, 8 and 16) at pixel (5,5)
		// are compared, each within 2; alpha is skipped.
		for (int c = 0; c < 24; c += 8) assertEquals((a >> c) & 0xff, (e >> c) & 0xff, 2);
		List<Map<String, String>> hits = EasyTracker.getInstance(im).getHits();
		// The newest analytics hit must carry the URL of image 1 as its "&el" field.
		assertEquals(Imprimibles.imagenes[1], hits.get(hits.size() - 1).get("&el"));
	}

	@Test
	public void sinConexionAvisaYVuelveAlMenu() throws Exception {
		Intent i = pulsarEnMenu(R.id.btn_imprimibles);
		// The active network is cleared before the activity is built, so it starts without a
		// connection.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Imprimibles im = Robolectric.buildActivity(Imprimibles.class, i).setup().get();
		AlertDialog aviso = esperarAviso();
		assertEquals(im.getString(R.string.no_conexion_imprimibles), mensaje(aviso));
		pulsar(aviso, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainMenu.class.getName(), shadowOf(im).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void respuestaFallidaAvisaYVuelveAlMenu() throws Exception {
		// Called before abrir so the failure is already in place when the activity makes its
		// request.
		sinBackoffice();
		Imprimibles im = abrir();
		AlertDialog aviso = esperarAviso();
		assertEquals(im.getString(R.string.no_imprimibles), mensaje(aviso));
		pulsar(aviso, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainMenu.class.getName(), shadowOf(im).getNextStartedActivity().getComponent().getClassName());
	}
}
