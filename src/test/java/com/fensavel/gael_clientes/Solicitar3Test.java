/*
 * Checks the last request screen: tapping its phone number opens the dialer with that number, and
 * its orders button opens the orders list and closes the earlier request screen.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

public class Solicitar3Test extends ConServidores {

    @Test
    public void llamaALaEmpresaYLlevaAMisPedidos() {
        entrar();
        Act_solicitar3 s3 = pedir("Mitre", "250");
        Activity solicitar = Act_solicitar.currentActivity;
        // The number is found by its view tag, which is the number itself.
        s3.getWindow().getDecorView().findViewWithTag("02804420000").performClick();
        anfitrion.paso(100);
        Intent llamada = anfitrion.otras.get(anfitrion.otras.size() - 1);
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:02804420000", llamada.getDataString());
        s3.findViewById(R.id.btn_pedidos).performClick();
        anfitrion.esperar(Act_pedidos.class, 5000);
        assertTrue(solicitar.isFinishing() || solicitar.isDestroyed());
    }
}
