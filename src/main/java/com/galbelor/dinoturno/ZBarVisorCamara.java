package com.galbelor.dinoturno;

import android.content.Context;
import android.hardware.Camera;

import com.galbelor.hiperdino.BarCodePreview;

/**
 * Vista de cámara del lector QR de DinoTurno: la misma vista previa que la del lector de códigos
 * de barras.
 */
public class ZBarVisorCamara extends BarCodePreview {

	public ZBarVisorCamara(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context, camera, previewCb, autoFocusCb);
	}
}
