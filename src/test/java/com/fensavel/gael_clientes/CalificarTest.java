/*
 * Runs the whole rating path against the local servers. It logs in, orders a trip that is assigned
 * and arrives within 100 ms each, picks that trip in Act_calif and rates it in Act_calif2. After
 * confirming both dialogs, it checks that the trip then shows as already rated.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

public class CalificarTest extends ConServidores {

    @Test
    public void eligeElViajeLoCalificaYQuedaCalificado() {
        entrar();
        despacho.assignDelayMs = 100;
        despacho.arriveDelayMs = 100;
        pedir("Mitre", "250");
        anfitrion.paso(1000);
        // Counts the result receivers before rating, so the final check shows that Act_calif2
        // removed the receiver it added.
        int receptores = receptores("act.calif2.procesar.ok");
        Act_calif c = abrirCalificar();
        esperarTexto("Podés calificar los viajes de los últimos 7 días.");
        assertTrue(anfitrion.describir(), anfitrion.describir().contains("Mitre 250\n  Móvil 7 Carlos Fernández Chevrolet Corsa gris AC 123 BD"));
        assertFalse(anfitrion.describir().contains("(Viaje ya calificado)"));
        c.ordersList.performItemClick(c.ordersList.getChildAt(0), 0, 0);

        Act_calif2 c2 = anfitrion.esperar(Act_calif2.class, 10000);
        assertEquals("Mitre 250", texto(c2, R.id.txt_Datos_Direccion_Calif));
        assertEquals("7 (Chevrolet Corsa gris AC 123 BD)", texto(c2, R.id.txt_Datos_Movil_Calif));
        assertEquals("Carlos Fernández", texto(c2, R.id.txt_Datos_Chofer_Calif));
        c2.movilRating.setRating(5);
        c2.chofRating.setRating(4);
        assertEquals("Muy buena", texto(c2, R.id.txtCalifActMovil));
        assertEquals("Buena", texto(c2, R.id.txtCalifActChof));
        c2.commentField.setText("Muy amable");
        // Pausing and resuming the top activity first means the send happens after a resume, as it
        // would after returning to the app.
        anfitrion.pila.get(anfitrion.pila.size() - 1).pause().resume();
        c2.sendButton.performClick();
        responder("¿Querés continuar?");
        responder("Recibimos tu calificación.");
        anfitrion.esperar(Act_princ.class, 5000);
        assertEquals(receptores, receptores("act.calif2.procesar.ok"));

        abrirCalificar();
        esperarTexto("(Viaje ya calificado)");
    }

    Act_calif abrirCalificar() {
        // Opens a fresh main screen and taps its rate button, the path a user takes, instead of
        // starting Act_calif directly.
        anfitrion.abrir(Act_princ.class).findViewById(R.id.btn_princ_calificar).performClick();
        return anfitrion.esperar(Act_calif.class, 5000);
    }

    String texto(Act_calif2 c2, int id) {
        return ((TextView) c2.findViewById(id)).getText().toString();
    }
}
