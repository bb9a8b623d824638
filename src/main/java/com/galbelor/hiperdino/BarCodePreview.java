package com.galbelor.hiperdino;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galbelor.dinoturno.DatosGlobales;

/**
 * Vista previa de la cámara para los lectores de códigos. Es su propio SurfaceHolder.Callback:
 * cuando la superficie está lista muestra la imagen de la cámara, pone el callback de las
 * imágenes, arranca la vista previa y el autoenfoque.
 */
public class BarCodePreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public BarCodePreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Necesario en versiones antiguas de Android
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		iniciarVistaPrevia(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Si cambia la superficie se para la vista previa y se vuelve a arrancar
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// No había vista previa
		}
		iniciarVistaPrevia(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// La cámara la libera la pantalla que la abrió
	}

	private void iniciarVistaPrevia(SurfaceHolder holder) {
		try {
			// Pantallas en vertical
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			DatosGlobales.log.MensajeLogs("BarCodePreview", "No se ha podido iniciar la vista previa: " + e, "e", DatosGlobales.activar_log);
		}
	}
}
