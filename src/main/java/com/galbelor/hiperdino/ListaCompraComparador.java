/*
 * Scans barcodes from the camera preview and opens the product detail when a code is known.
 * StartCameraActivity opens the camera, builds a ZBar ImageScanner and adds a BarCodePreview wired
 * to previewCb and autoFocusCB. previewCb decodes each frame; on a hit it beeps, stops the preview
 * and looks each symbol up with DatosProductos. A found product moves the tabs forward to
 * ListaCompraDetalleProducto, while an unknown one shows a dialog whose accept restarts the
 * preview. onPause releases the camera and sets flag_releaseCamera, which makes onResume rebuild
 * everything.
 */
package com.galbelor.hiperdino;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbelor.dinoturno.DatosGlobales;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ListaCompraComparador extends Fragment {

	private View view;
	private Camera mCamera;
	private BarCodePreview mPreview;
	private Handler autoFocusHandler;
	private LinearLayout preview;
	/**
	 * Set by onPause after releasing the camera. onCreateView clears it because that path already
	 * opens the camera, so onResume rebuilds only after a pause.
	 */
	private boolean flag_releaseCamera = false;
	ImageScanner scanner;
	/**
	 * True once a scan has stopped the preview; StartCameraActivity restarts the preview only in
	 * that case.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Gates the autofocus loop, because doAutoFocus asks for focus only while this is true.
	 */
	private boolean previewing = true;
	private TabManager tm;
	private MediaPlayer mp;

	
	static {
	    // Loads the native iconv library once, when the class is initialized, before any scanner
	    // is built.
	    System.loadLibrary("iconv");
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.lista_compra_escaner2, container, false);
		
		
		 TextView titulo = (TextView) view.findViewById(R.id.textoCabeceraTab);
		 titulo.setText(R.string.barcode);
		 
		 // Beep played on each successful scan; onDestroy releases it.
		 mp=MediaPlayer.create(getActivity(), R.raw.beep);
		 
		 flag_releaseCamera=false;
		 
		 StartCameraActivity(view);
		 
		return view;
	}
	
	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance(){
        // Returns null when Camera.open() throws, for example when the camera is already in use,
        // so callers see no exception.
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
        }
        return c;
    }
	
	
	public void StartCameraActivity(View view)   {

		autoFocusHandler = new Handler();

		/* Instance barcode scanner */
	    mCamera = getCameraInstance();
	    // The new preview focuses as it starts, so the autofocus loop runs again
	    previewing = true;
	    scanner = new ImageScanner();
	    // A density of 3 on both axes makes ZBar scan every third pixel row and column.
	    scanner.setConfig(0, Config.X_DENSITY, 3);
	    scanner.setConfig(0, Config.Y_DENSITY, 3);

	    mPreview = new BarCodePreview(getActivity(), mCamera, previewCb, autoFocusCB);
	    
	    // onResume passes no view, so the preview container is looked up in the activity's
	    // hierarchy instead.
	    if (view == null) {
		    preview = (LinearLayout) getActivity().findViewById(R.id.cameraPreview);
	    }
	    else preview = (LinearLayout) view.findViewById(R.id.cameraPreview);
	    // Each call adds a new preview view; onPause removes the previous one before onResume adds
	    // the next.
	    preview.addView(mPreview);

	    
		// Preview is restarted here only when a previous scan stopped it and the camera opened.
		if (barcodeScanned && mCamera != null) {
	           DatosGlobales.log.SystemLog("BarcodeScanned - Entra en StarCameraActivity()", DatosGlobales.activar_log);
			   barcodeScanned = false;
	           mCamera.setPreviewCallback(previewCb);
	           mCamera.startPreview();
	           previewing = true;
	           mCamera.autoFocus(autoFocusCB);
	       }
	}
	
	
	
	/**
	 * Called from the not-found dialog to restart the stopped preview and the autofocus loop; it
	 * uses mCamera without a null check.
	 */
	public void StartCameraInstance() {
		barcodeScanned = true;
		if (barcodeScanned) {
	           barcodeScanned = false;
	           mCamera.setPreviewCallback(previewCb);
	           mCamera.startPreview();
	           previewing = true;
	           mCamera.autoFocus(autoFocusCB);
	       }		
	}

	
	/**
	 * Second half of the focus loop: it runs 1000 ms after each focus result and starts the next
	 * autofocus, so the loop ends once previewing is false.
	 */
	private Runnable doAutoFocus = new Runnable() {
	    public void run() {
        	   if (previewing)
       		   mCamera.autoFocus(autoFocusCB);
            }
     };

     
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        // Each frame is wrapped as a "Y800" greyscale image with the current preview size.
        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData(data);

        // scanImage returns the number of symbols found; only a zero result leaves the preview
        // running.
        int result = scanner.scanImage(barcode);

        if (result != 0) {

        	mp.start();
            // Frames and the focus loop stop before any lookup, so no new frame is decoded while
            // the dialog or the next fragment opens.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();

            SymbolSet syms = scanner.getResults();
            for (Symbol sym : syms) {

            	DatosProductos dato = new DatosProductos();

            	// An empty result from obtenerProductoEan means no product was found for this
            	// code.
            	if (!dato.obtenerProductoEan(sym.getData()).isEmpty())
            	{
            		DatosGlobales.log.SystemLog("Vamos a detalles del producto",DatosGlobales.activar_log);

            		verDetalleProducto();
            	}
            	else //No se ha encontrado el código de barras
            	{

           			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
           			builder.setTitle(getString(R.string.atencion))
           					.setMessage (getString(R.string.producto_no_encontrado))
           					.setCancelable(false)
           					.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
           						public void onClick(DialogInterface dialog, int id) {
           							dialog.cancel();
           							StartCameraInstance();
           						}
           					});
           			AlertDialog alert = builder.create();
           			alert.show();
            	}
                Log.e("Scan Result = ", " " + sym.getData());
                // Records that the preview was stopped, so a later StartCameraActivity after a
                // pause restarts it.
                barcodeScanned = true;
            }
        }
    }};
    
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Posts doAutoFocus 1000 ms later whether focusing succeeded or not, so focus is
            // retried about once a second during preview.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
  

    /**
     * The callback is cleared before release so no frame reaches previewCb afterwards, and mCamera
     * is nulled so a second call does nothing.
     */
    private void releaseCamera(){
        if (mCamera != null){
        	previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    
    private void verDetalleProducto()
	{
		
    	// Navigation goes through the TabManager singleton, and the detail fragment is created
    	// without arguments.
    	tm = TabManager.getInstance();
		
    	//Creamos el fragment
	    final ListaCompraDetalleProducto f = new ListaCompraDetalleProducto();	
	    
	    //Y lo añadimos al manager
		tm.advanceTo(f);
	}
    
    @Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    DatosGlobales.log.SystemLog("ONRESUME - ComparadorPreciosBarCode", DatosGlobales.activar_log);
	    // Rebuilds the camera only after onPause has released it; on the first resume,
	    // onCreateView has already opened it.
	    if (flag_releaseCamera) {
	    	DatosGlobales.log.SystemLog("ONRESUME - Flag_Release", DatosGlobales.activar_log);
	    	flag_releaseCamera=false;
	    	StartCameraActivity(null);
	    }
	}
    
    @Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first
	    // Release the Camera because we don't need it when paused
	    // and other activities might need to use it.
	    DatosGlobales.log.SystemLog("ONPAUSE - ListaCompraComparador", DatosGlobales.activar_log);

	    // Releases the camera before removing its preview view, then sets the flag so onResume
	    // opens it again.
	    releaseCamera();
	    if (preview != null) preview.removeView(mPreview);
	    flag_releaseCamera = true;
	}
       
    public void onDestroy(){
    	// Frees the beep player and detaches the preview view, both of which onCreateView set up
    	// earlier.
    	mp.release();
    	preview.removeView(mPreview);
	    super.onDestroy();
	    DatosGlobales.log.SystemLog("ONDESTROY - ListaCompraComparador", DatosGlobales.activar_log);

    }
	
}
