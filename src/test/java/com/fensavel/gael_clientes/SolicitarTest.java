/*
 * Picks a locality, a street and a corner through the suggestion lists. It then checks that the
 * second request screen opens with the crossing and a delay estimate.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

import java.lang.reflect.Method;

public class SolicitarTest extends ConServidores {

    @Test
    public void localidadCalleYEsquinaSugeridasAbrenElPaso2() throws Exception {
        entrar();
        Act_solicitar s = abrirSolicitar();
        assertTrue(s.localitySelectLayout.isShown());
        s.localitySpinner.setSelection(1);
        assertEquals("Playa Unión", s.localitySpinner.getSelectedItem());
        // On a device the filter's own thread does this; the list reaches the adapter on the main thread.
        Method trabajo = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        trabajo.setAccessible(true);
        AutoCompleteAdapter calles = (AutoCompleteAdapter) s.streetInput.getAdapter();
        // Filtering alone must leave the adapter empty, because results reach it only when
        // published; elegirSugerencia waits for that.
        trabajo.invoke(calles.getFilter(), "Belg");
        assertEquals(0, calles.getCount());
        elegirSugerencia(s.streetInput, "Belg", "Belgrano");
        // Once a street is chosen, its field is locked.
        assertFalse(s.streetInput.isEnabled());
        elegirSugerencia(s.cornerInput, "Guill", "Guillermo Rawson");
        Act_solicitar2 s2 = anfitrion.esperar(Act_solicitar2.class, 20000);
        assertEquals("Belgrano y Guillermo Rawson", ((TextView) s2.findViewById(R.id.txt_Direccion_a_enviar)).getText().toString());
        assertTrue(((TextView) s2.findViewById(R.id.txt_Demora)).getText().toString().matches("Demora estimada: \\d+ minutos?\\."));
    }

    /**
     * Types a prefix and waits up to 200 × 50 ms = 10 s for exactly one suggestion. It checks the
     * suggestion's text and picks it through the field's own listener.
     */
    void elegirSugerencia(AutoCompleteTextView campo, String escrito, String sugerida) {
        campo.setText(escrito);
        AutoCompleteAdapter sugerencias = (AutoCompleteAdapter) campo.getAdapter();
        for (int i = 0; i < 200 && sugerencias.getCount() == 0; i++) {
            anfitrion.paso(50);
        }
        assertEquals(1, sugerencias.getCount());
        TextView fila = sugerencias.getView(0, null, null).findViewById(R.id.countryName);
        assertEquals(sugerida, fila.getText().toString());
        // The listener gets a null parent and view, so it must work from the position alone.
        campo.getOnItemClickListener().onItemClick(null, null, 0, 0);
        anfitrion.paso(500);
    }
}
