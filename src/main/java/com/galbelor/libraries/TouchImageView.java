package com.galbelor.libraries;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView que se amplía con dos dedos (hasta ESCALA_MAXIMA) y, ampliada, se desplaza con un dedo.
 * Sin ampliar se ve entera (FIT_CENTER) y deja pasar el gesto al ViewPager para cambiar de página.
 */
public class TouchImageView extends ImageView {

	private static final float ESCALA_MAXIMA = 3f;

	private Matrix matriz = new Matrix();
	private float escala = 1f;
	private float ultimoX, ultimoY;
	private ScaleGestureDetector detectorEscala;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.FIT_CENTER);
		detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (getScaleType() != ScaleType.MATRIX) {
					// Se parte de la imagen tal como se ve ahora
					matriz.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				float nueva = Math.max(1f, Math.min(ESCALA_MAXIMA, escala * detector.getScaleFactor()));
				float factor = nueva / escala;
				escala = nueva;
				if (escala == 1f) {
					// Vuelta al tamaño inicial
					setScaleType(ScaleType.FIT_CENTER);
				} else {
					matriz.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					ajustarBordes();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detectorEscala.onTouchEvent(event);
		if (event.getPointerCount() > 1 || escala > 1f) {
			// Mientras se amplía o está ampliada, el ViewPager no se queda con el gesto
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			ultimoX = event.getX();
			ultimoY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (escala > 1f && event.getPointerCount() == 1 && !detectorEscala.isInProgress()) {
				matriz.postTranslate(event.getX() - ultimoX, event.getY() - ultimoY);
				ajustarBordes();
			}
			ultimoX = event.getX();
			ultimoY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Al levantar un dedo se sigue desde el que queda
			int queda = event.getActionIndex() == 0 ? 1 : 0;
			ultimoX = event.getX(queda);
			ultimoY = event.getY(queda);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return true;
	}

	// Ampliada, solo se puede mover hacia un lado si la imagen sobresale por ese lado
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (escala == 1f) return false;
		RectF r = rectanguloImagen();
		if (r == null) return false;
		return direction > 0 ? r.right > getWidth() + 1 : r.left < -1;
	}

	// La imagen no se separa de los bordes de la vista
	private void ajustarBordes() {
		RectF r = rectanguloImagen();
		if (r != null) {
			float dx = 0, dy = 0;
			if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
			else if (r.left > 0) dx = -r.left;
			else if (r.right < getWidth()) dx = getWidth() - r.right;
			if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
			else if (r.top > 0) dy = -r.top;
			else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
			matriz.postTranslate(dx, dy);
		}
		setImageMatrix(matriz);
	}

	// Rectángulo que ocupa la imagen en la vista, o null sin imagen
	private RectF rectanguloImagen() {
		if (getDrawable() == null) return null;
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matriz.mapRect(r);
		return r;
	}

	// Una imagen nueva se ve entera
	@Override
	public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
		super.setImageDrawable(drawable);
		escala = 1f;
		if (detectorEscala != null) setScaleType(ScaleType.FIT_CENTER);
	}
}
