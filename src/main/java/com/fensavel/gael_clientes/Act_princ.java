/*
 * Shows the main menu and ties each of its five buttons to the screen it opens, with one new
 * activity per tap.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fensavel.gael_clientes.rawsonremis.R;

/**
 * Main screen: one button for each screen that nothing else opens.
 */
public class Act_princ extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_princ);
        ActivityHelper.prepareActivity(this);
        abrirAlTocar(R.id.btn_princ_solicitar, Act_solicitar.class);
        abrirAlTocar(R.id.btn_princ_pedidos, Act_pedidos.class);
        abrirAlTocar(R.id.btn_princ_calificar, Act_calif.class);
        abrirAlTocar(R.id.btn_princ_opciones, Act_opciones.class);
        abrirAlTocar(R.id.btn_princ_info, Act_info.class);
    }

    /**
     * Registers a click listener on the view with this id. The parameter pantalla is final so the
     * anonymous listener can capture it. Every tap starts a fresh instance of that class, even
     * when one is already open below.
     */
    void abrirAlTocar(int id, final Class<?> pantalla) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Act_princ.this, pantalla));
            }
        });
    }
}
