/*
 * Asks for a quote from an origin to a destination picked from the street suggestions, and checks
 * the amount and route summary shown. The suggestions and the quote arrive asynchronously, so each
 * one is awaited by stepping time until it appears.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

public class PresupuestoTest extends ConServidores {

    @Test
    public void destinoConAlturaMuestraImporteYTiempoDeLaRuta() {
        entrar();
        Act_solicitar2 s2 = consultar("Mitre", "250");
        s2.destinationCheck.performClick();
        s2.streetInput.setText("Rivad");
        // Waits up to 200 steps of 50 ms, 10 seconds, for suggestions to fill the adapter.
        for (int i = 0; i < 200 && s2.streetInput.getAdapter().getCount() == 0; i++) {
            anfitrion.paso(50);
        }
        assertEquals("Rivadavia", ((Address) s2.streetInput.getAdapter().getItem(0)).getName());
        // Calls the listener directly with position 0, as a tap on the first suggestion would; the
        // view arguments are null.
        s2.streetInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        s2.doorNumberInput.setText("500");
        s2.calculateButton.performClick();
        for (int i = 0; i < 400 && !s2.budgetLayout.isShown(); i++) {
            anfitrion.paso(50);
        }
        assertTrue(anfitrion.describir(), s2.budgetLayout.isShown());
        assertTrue(CliSrv.routeList.get(0).path.size() >= 2);
        assertEquals("El importe estimado hasta Rivadavia 500 es:", texto(s2, R.id.txt_TituloDatosPresupuesto));
        assertEquals("$ 720", texto(s2, R.id.txt_ValorPresupuesto));
        // Distance and time use a decimal comma, and the text goes on past this sentence, so only
        // its start is compared.
        assertTrue(texto(s2, R.id.txt_AclaracionPresupuesto).startsWith("Recorrido de 0,3 km, unos 1 minuto de viaje."));
    }

    String texto(Act_solicitar2 s2, int id) {
        return ((TextView) s2.findViewById(id)).getText().toString();
    }
}
