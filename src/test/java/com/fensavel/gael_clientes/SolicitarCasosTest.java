/*
 * Walks the first request screen through removing a history entry, bad input, and each kind of
 * server answer to an address check. It ends with a pick among several matching streets.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SolicitarCasosTest extends ConServidores {

    @Test
    public void historialMensajesYRespuestasDelServidor() {
        entrar();
        CliSrv.saveHistoryItem(RuntimeEnvironment.getApplication(), "Mitre 250", "103", "250", "");
        Act_solicitar s = abrirSolicitar();
        assertTrue(anfitrion.describir().contains("Mitre 250"));
        s.addressList.getChildAt(0).findViewById(R.id.iv_usuario_eliminar).performClick();
        responder("¿Quitar \"Mitre 250\" del historial?");
        assertFalse(anfitrion.describir().contains("Mitre 250"));

        // A height with a letter and a missing street must each get their own message.
        enviar(s, "Mitre", "12a");
        responder("La altura no es válida");
        enviar(s, "", "12");
        responder("Te faltó indicarnos la calle");

        // 5000 is outside the street's range of 1 to 1000, so DispatchServer.resolve answers
        // ALTURA and the problem screen opens.
        enviar(s, "Mitre", "5000");
        Act_problema_solicitar p = anfitrion.esperar(Act_problema_solicitar.class, 20000);
        assertTrue(anfitrion.describir().contains("La altura 5000 no existe en Mitre (va del 1 al 1000)."));
        p.backButton.performClick();
        anfitrion.esperar(Act_princ.class, 5000);

        s = abrirSolicitar();
        // The third locality is closed, so the check comes back LOCKED with this message.
        s.localitySpinner.setSelection(2);
        enviar(s, "Avenida del Puerto", "100");
        responder("Por el momento no prestamos servicio en Puerto Rawson");
        s.localitySpinner.setSelection(0);
        enviar(s, "Maipú", "200");
        // Maipú matches more than one street, so the reply lists each with its locality. Row 1,
        // the second, is the Pasaje.
        esperarTexto("posee varias interpretaciones");
        assertTrue(anfitrion.describir().contains("Maipú 200 (Rawson)"));
        s.addressList.performItemClick(s.addressList.getChildAt(1), 1, 1);
        Act_solicitar2 s2 = anfitrion.esperar(Act_solicitar2.class, 20000);
        assertEquals("Pasaje Maipú 200", ((TextView) s2.findViewById(R.id.txt_Direccion_a_enviar)).getText().toString());
    }

    void enviar(Act_solicitar s, String calle, String altura) {
        s.streetInput.setText(calle);
        s.heightInput.setText(altura);
        s.nextButton.performClick();
    }
}
