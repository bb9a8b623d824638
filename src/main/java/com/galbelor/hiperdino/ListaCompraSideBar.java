package com.galbelor.hiperdino;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Barra lateral del listado de marcas: pinta de arriba abajo las letras de DatosDino.barraLateral
 * y, al tocar una letra, lleva el listado a la posición que da su adaptador (SectionIndexer) para
 * esa letra.
 */
public class ListaCompraSideBar extends View {

	private ListView listado;
	private Paint paint;

	public ListaCompraSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getResources().getColor(R.color.verdeCategoria));
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	// Listado que se mueve al tocar una letra
	public void setListView(ListView lv) {
		listado = lv;
		// Las letras pueden haber cambiado
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int total = DatosDino.barraLateral.size();
		if (total == 0 || listado == null || getHeight() == 0)
			return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			// Letra que hay a la altura del dedo
			int idx = (int) (event.getY() * total / getHeight());
			if (idx >= total) idx = total - 1;
			else if (idx < 0) idx = 0;
			ListAdapter adapter = listado.getAdapter();
			if (adapter instanceof SectionIndexer) {
				int posicion = ((SectionIndexer) adapter).getPositionForSection(DatosDino.barraLateral.get(idx));
				// -1: la letra no está en el listado
				if (posicion != -1)
					listado.setSelection(posicion);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int total = DatosDino.barraLateral.size();
		if (total == 0) return;
		float alto = (float) getHeight() / total;
		float x = getWidth() / 2f;
		for (int i = 0; i < total; i++) {
			// Cada letra centrada en su hueco
			float y = alto * i + alto / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(String.valueOf(DatosDino.barraLateral.get(i)), x, y, paint);
		}
	}
}
