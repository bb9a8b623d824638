/*
 * Collects a name, a subject and a message, and refuses to continue while any of the three is
 * empty. Otherwise it hands an email to whatever app handles ACTION_SEND, addressed to
 * DatosDino.correoContacto, with the device maker, model and Android release appended to the body.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galbelor.dinoturno.DatosGlobales;

public class ContactMail extends Activity{
	
    private Button btnSend;
	private String phoneInformation;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_mail);
        
		//---get some information from device
        phoneInformation = "\n" + "----------" + "\n" + "Dispositivo: " + android.os.Build.MANUFACTURER + "\n" +
        				   "Modelo:      " + Build.MODEL + "\n" + "Versión SO:  " + Build.VERSION.RELEASE;
        
	    DatosGlobales.log.MensajeLogs("Información dispositivo",phoneInformation,"i",DatosGlobales.activar_log);


		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) { 

	        	EditText etName = (EditText) findViewById(R.id.etName);
				EditText etSubject = (EditText) findViewById(R.id.etSubject);
				EditText etBody = (EditText) findViewById(R.id.etBody);

				// Only exactly empty text is rejected; a field holding just spaces passes.
				if(etName.getText().toString().equals("")||etSubject.getText().toString().equals("")||etBody.getText().toString().equals("")) {
				
					new AlertDialog.Builder(ContactMail.this)
					.setTitle(R.string.titulo_faltan_datos)
					.setMessage(R.string.faltan_datos)
					.setNegativeButton(android.R.string.cancel,null)
					.show();
				}
				else {
				
					Intent i = new Intent(Intent.ACTION_SEND); 
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL,new String[] { DatosDino.correoContacto });
					// The name goes in brackets before the subject, so name X and subject Y give
					// the subject [X] Y.
					i.putExtra(Intent.EXTRA_SUBJECT, "["+ etName.getText() + "] " + etSubject.getText().toString());
					i.putExtra(Intent.EXTRA_TEXT, etBody.getText() + phoneInformation);
		
					startActivity(i);
				}
	        }
		});
	}
	

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

     // Back returns to MainMenu and finishes this screen before the default handling runs.
     if (keyCode == KeyEvent.KEYCODE_BACK) {
    	 
    	 Intent i = new Intent(ContactMail.this,MainMenu.class);
		 startActivity(i);
		 finish();
     }

     return super.onKeyDown(keyCode, event);
    }
}
