/*
 * Entry point for barcode scanning. Creating the view launches ListaCompraComparador for a result
 * when the device reports a camera, and shows a toast otherwise. A successful reply's SCAN_RESULT
 * text goes to a new DatosProductos through obtenerProductoEan; a cancel that carries ERROR_INFO
 * is shown as a toast. onStart and onStop bracket the screen for EasyTracker analytics.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class ListaCompraEscaner extends Fragment{
	private View view;
	/**
	 * Request code that onActivityResult matches to recognise the scanner's reply; any other code
	 * falls through to the empty default.
	 */
	private static final int ZBAR_SCANNER_REQUEST = 0;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lista_compra_escaner2, container, false);  
        DatosDino.inListado=false;
   		// The launch happens in onCreateView, so the scanner opens again each time this fragment's
   		// view is rebuilt.
   		if (isCameraAvailable()) {	            
   			Intent intent = new Intent(getActivity(),ListaCompraComparador.class);
   			startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
        } else {
            Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
        }	    
  		return view;
    }    
    
    public boolean isCameraAvailable() {
        PackageManager pm = getActivity().getPackageManager();
        // FEATURE_CAMERA stands for the rear-facing camera, which matches the toast text; a device
        // with only a front camera gets the toast.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	   Log.e("onActivityResult", " " + requestCode);
    	    switch(requestCode) {
	    	    case ZBAR_SCANNER_REQUEST:
	            if(resultCode == Activity.RESULT_OK) {
	            	DatosProductos dato=new DatosProductos();
	                dato.obtenerProductoEan(data.getStringExtra("SCAN_RESULT"));
	                Log.e("Scan Result = ", " " + data.getStringExtra("SCAN_RESULT"));
	            } else if(resultCode == Activity.RESULT_CANCELED && data != null) {
	                String error = data.getStringExtra("ERROR_INFO");
	                if(!TextUtils.isEmpty(error)) {
	                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
	                }
	            }
	            break;
	    	default:
	    		break;
    	    }
    }
    
    /**
     * Steps one tab back when the TabManager singleton exists, otherwise closes the host activity.
     */
    public void onBackPressed(){
 		TabManager tm = TabManager.getInstance();
 		if (tm!=null){
 			tm.stepBack();
 		}else{
 			getActivity().finish();
 		}
	}
    
    @Override
    public void onStart() {
        super.onStart();
 
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
    	// The screen name is set before the app view hit is sent, so the hit is recorded under
    	// that name.
    	easyTracker.set("&cd", "Lista Compra Lector QR"); 
    	easyTracker.send(MapBuilder.createAppView().build());
    }
    
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity()); 
    }
}
