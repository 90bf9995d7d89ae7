/*
 * Clicks each main-screen button in turn and waits for the screen it should open, then closes that
 * screen so the main one is back for the next button. botones and pantallas pair up by index, so
 * their orders must match.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

public class PrincipalTest extends ConServidores {

    @Test
    public void cadaBotonAbreSuPantalla() {
        entrar();
        anfitrion.abrir(Act_princ.class);
        int[] botones = {R.id.btn_princ_solicitar, R.id.btn_princ_pedidos, R.id.btn_princ_calificar,
                R.id.btn_princ_opciones, R.id.btn_princ_info};
        Class<?>[] pantallas = {Act_solicitar.class, Act_pedidos.class, Act_calif.class, Act_opciones.class, Act_info.class};
        for (int i = 0; i < botones.length; i++) {
            anfitrion.esperar(Act_princ.class, 5000).findViewById(botones[i]).performClick();
            anfitrion.esperar(pantallas[i].asSubclass(Activity.class), 5000).finish();
            anfitrion.paso(100);
        }
    }
}
