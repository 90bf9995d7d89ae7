/*
 * Goes from the info screen through its about dialog and the contact screen to the call button,
 * and checks that the call leaves the app as a dial intent. Views are found by text or by id and
 * then clicked, and responder takes care of the dialog that each step raises.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

import java.util.ArrayList;

public class InfoTest extends ConServidores {

    @Test
    public void acercaDeYContactoConLlamada() {
        Act_info info = (Act_info) anfitrion.abrir(Act_info.class);
        ArrayList<View> acerca = new ArrayList<>();
        info.getWindow().getDecorView().findViewsWithText(acerca, "Acerca de esta aplicación", View.FIND_VIEWS_WITH_TEXT);
        acerca.get(0).performClick();
        responder("Sistema Gael - Aplicación para clientes");
        info.contactButton.performClick();
        // ACTION_DIAL only opens the dialer with the number filled in; the first entry of otras
        // must be that intent, with the tel: data.
        anfitrion.esperar(Act_contactese.class, 5000).findViewById(R.id.btn_llamar).performClick();
        anfitrion.paso(100);
        assertEquals(Intent.ACTION_DIAL, anfitrion.otras.get(0).getAction());
        assertEquals("tel:02804420000", anfitrion.otras.get(0).getDataString());
    }
}
