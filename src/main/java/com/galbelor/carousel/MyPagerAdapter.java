package com.galbelor.carousel;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Carrusel de imprimibles: una página por cada URL de Imprimibles.imagenes, cargada con el
 * ImageLoader de Imprimibles. Como OnPageChangeListener del pager y del indicador, al desplazar
 * agranda la página que entra (hasta BIG_SCALE) y encoge la que sale (hasta SMALL_SCALE).
 */
public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private Imprimibles context;
	// Páginas creadas, por posición
	private SparseArray<View> paginas = new SparseArray<View>();

	/**
	 * Las páginas son vistas sencillas, así que el FragmentManager no se usa.
	 */
	public MyPagerAdapter(Context context, FragmentManager fm) {
		this.context = (Imprimibles) context;
	}

	@Override
	public int getCount() {
		return Imprimibles.imagenes == null ? 0 : Imprimibles.imagenes.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imagen = new ImageView(context);
		imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// La página central empieza grande y las demás pequeñas
		float escala = position == context.pager.getCurrentItem() ? Imprimibles.BIG_SCALE : Imprimibles.SMALL_SCALE;
		imagen.setScaleX(escala);
		imagen.setScaleY(escala);
		context.imageLoader.displayImage(Imprimibles.imagenes[position], imagen, context.options);
		container.addView(imagen);
		paginas.put(position, imagen);
		return imagen;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		paginas.remove(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// La página actual pasa de BIG_SCALE a SMALL_SCALE y la siguiente al revés
		escalar(paginas.get(position), Imprimibles.BIG_SCALE - Imprimibles.DIFF_SCALE * positionOffset);
		escalar(paginas.get(position + 1), Imprimibles.SMALL_SCALE + Imprimibles.DIFF_SCALE * positionOffset);
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void escalar(View pagina, float escala) {
		if (pagina != null) {
			pagina.setScaleX(escala);
			pagina.setScaleY(escala);
		}
	}
}
