/*
 * A title-less dialog with one message and two buttons, built for a given Activity: accepting
 * finishes that Activity, and cancelling just closes the dialog. The message is kept from the
 * constructor and put on screen only in onCreate, once the layout exists.
 */
package com.galbelor.hiperdino;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends Dialog implements View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Button yes, no;
    public TextView mensajeDialogo;
    public String mensaje;

    public CustomDialog(Activity a,String texto) {
        super(a);
        this.c = a;
        this.mensaje = texto;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Eliminar el título del diálogo
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogo2botones);
        mensajeDialogo = (TextView) findViewById(R.id.mensajeDialogo);
        yes = (Button) findViewById(R.id.botonAceptar);
        no = (Button) findViewById(R.id.botonCancelar);
        mensajeDialogo.setText(mensaje);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.botonAceptar: 
            	c.finish();
                break;
            case R.id.botonCancelar:
                 dismiss();
                 break;
            default:
                break;
        }
        // Runs for every click, so both buttons end with the dialog closed.
        dismiss();
    }
}
