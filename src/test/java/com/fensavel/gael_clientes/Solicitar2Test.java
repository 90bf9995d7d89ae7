/*
 * Places orders through Act_solicitar2 with most options set. It then checks that a second order
 * for the same address is warned about and that a fourth order in course is refused.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

import java.util.Calendar;

public class Solicitar2Test extends ConServidores {

    @Test
    public void opcionesPidenElMovilRecuerdanLaDireccionYAvisanRepetidosYErrores() {
        entrar();
        // A ten-minute arrival delay keeps every order in course, which the three-order limit at
        // the end relies on.
        despacho.arriveDelayMs = 600000;
        int receptores = receptores("act.pres.ok");
        Act_solicitar2 s2 = consultar("Mitre", "250");
        assertEquals("Mitre 250", ((TextView) s2.findViewById(R.id.txt_Direccion_a_enviar)).getText().toString());
        assertTrue(((TextView) s2.findViewById(R.id.txt_Demora)).getText().toString().matches("Demora estimada: \\d+ minutos?\\."));
        s2.scheduleCheck.performClick();
        s2.pickDateButton.performClick();
        DatePickerDialog fecha = (DatePickerDialog) anfitrion.dialogo();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), fecha.getDatePicker().getYear());
        fecha.dismiss();
        s2.rememberOrdersCheck.performClick();
        s2.changeAmountInput.setText("500");
        // Typing an amount must tick the change box by itself.
        assertTrue(s2.changeCheck.isChecked());
        s2.childSeatCheck.performClick();
        s2.petSpinner.setSelection(2);
        s2.rememberCheck.performClick();
        s2.messageInput.setText("Timbre 2");
        s2.submitButton.performClick();
        anfitrion.esperar(Act_solicitar3.class, 20000);
        // An unchanged count shows the screen left no act.pres.ok receiver registered.
        assertEquals(receptores, receptores("act.pres.ok"));

        Act_solicitar s = abrirSolicitar();
        esperarTexto("Mitre 250");
        s.addressList.performItemClick(s.addressList.getChildAt(0), 0, 0);
        s2 = anfitrion.esperar(Act_solicitar2.class, 20000);
        // DispatchServer marks the check as a repeat when an order in course has the same place
        // and height.
        responder("Ya hiciste un pedido para \"Mitre 250\"");
        s2.submitButton.performClick();
        anfitrion.esperar(Act_solicitar3.class, 20000);

        pedir("Moreno", "100");
        // Mitre 250 twice plus Moreno 100 make three orders in course, so DispatchServer.place
        // refuses this fourth one.
        consultar("Sarmiento", "100").submitButton.performClick();
        esperarTexto("No se pudo enviar tu pedido");
        assertTrue(anfitrion.describir().contains("Ya tenés 3 pedidos en curso."));
    }
}
