/*
 * Shows the estimote_oferta layout, the screen EstimoteService opens when a beacon region is
 * entered.
 */
package com.galbelor.estimote;

import android.app.Activity;
import android.os.Bundle;

import com.galbelor.hiperdino.R;

public class OfertaEstimote extends Activity{
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.estimote_oferta);      
    }

}
