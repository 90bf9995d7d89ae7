/*
 * Opens Act_calif2 directly for trip 1001 on mobile 7, against a bare CliSrv with an empty queue
 * and no server behind it. Each test drives the screen's controls and reads what it queued through
 * Cola. A server reply is forged by calling handleMessage.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Act_calif2's empty rating, its block boxes for low ratings, and a rating the server did not keep. */
@RunWith(RobolectricTestRunner.class)
public class Calif2ReglasTest {
    ServiceController<CliSrv> servicio;
    Anfitrion anfitrion = new Anfitrion(null);
    Act_calif2 act;

    @Before
    public void abrir() {
        Anfitrion.cifradoDeAndroid();
        servicio = Robolectric.buildService(CliSrv.class).create();
        // Clears commands that earlier tests left in the shared static queue, so pendientes() sees
        // only what this test sends.
        Cola.vaciar();
        CliSrv.ratingInfo = "";
        CliSrv.selectedTrip.tripId = 1001;
        CliSrv.selectedTrip.mobile = "7";
        act = (Act_calif2) anfitrion.abrir(Act_calif2.class);
    }

    @After
    public void cerrar() {
        servicio.destroy();
    }

    String pantalla() {
        anfitrion.paso(100);
        return anfitrion.describir();
    }

    @Test
    public void sinEstrellasNiComentarioPideCalificarYNoEnvia() {
        // A comment of only spaces counts as none, and no stars are set, so the form is refused
        // without queueing anything.
        act.commentField.setText("   ");
        act.sendButton.performClick();
        assertTrue(pantalla().contains("Para enviar la calificación, escribí un mensaje y especificá la cantidad de estrellas"));
        assertTrue(Cola.pendientes().isEmpty());
    }

    @Test
    public void estrellasBajasOfrecenBloquearYSeEnvianComoBR() {
        View movil = act.findViewById(R.id.ck_NoMovil);
        View chofer = act.findViewById(R.id.ck_NoChofer);
        assertEquals(View.GONE, act.exceptionsLayout.getVisibility());
        // A rating of 2 opens the block section with only the mobile box shown. The driver box
        // appears once the driver's rating drops to 1. Raising the mobile rating to 4 hides the
        // mobile box again.
        act.movilRating.setRating(2);
        assertEquals(View.VISIBLE, act.exceptionsLayout.getVisibility());
        assertEquals(View.VISIBLE, movil.getVisibility());
        assertEquals(View.GONE, chofer.getVisibility());
        act.chofRating.setRating(1);
        assertEquals(View.VISIBLE, movil.getVisibility());
        assertEquals(View.VISIBLE, chofer.getVisibility());
        act.movilRating.setRating(4);
        assertEquals(View.GONE, movil.getVisibility());
        assertEquals("Muy mala", act.chofLabel.getText().toString());
        chofer.performClick();
        act.sendButton.performClick();
        pantalla();
        ((AlertDialog) anfitrion.dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pantalla();
        String envio = Cola.pendientes().get(0);
        // The queued line's fourth CSV field is the Base64-encoded query. RM and RC carry the 4
        // and 1 stars, MSG is empty because the comment was left blank, and BR=2 comes from only
        // the driver box being checked.
        assertEquals("V=1001&M=7&MSG=&RM=4&RC=1&CON=0&BR=2", ActivityHelper.decode(CliSrv.getCsvField(envio, 3)));
        // The forged RC reply reuses the queued QC command's number, so it matches that command.
        // With result 2, the screen must show the failure text and allow sending again.
        servicio.get().handleMessage("A" + ActivityHelper.encode("RC," + Cola.numero("QC", "C") + ",C,2"));
        assertTrue(pantalla().contains("No se pudo guardar tu calificación."));
        assertTrue(act.sendButton.isEnabled());
    }
}
