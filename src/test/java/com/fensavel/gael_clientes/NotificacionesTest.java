/*
 * Places an order against the dispatch simulation and checks the texts of the assigned and
 * arriving notifications. esperarAviso polls the shadow NotificationManager between time steps and
 * returns the body of the first notification with the wanted title.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificacionesTest extends ConServidores {

    /**
     * 200 rounds of 100 ms give 20 seconds before it fails. The title must match exactly, and the
     * notification's EXTRA_TEXT is returned.
     */
    String esperarAviso(String titulo) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200; i++) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (titulo.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return n.extras.getString(Notification.EXTRA_TEXT);
                }
            }
            anfitrion.paso(100);
        }
        throw new AssertionError("Sin aviso \"" + titulo + "\"");
    }

    @Test
    public void movilAsignadoYLlegandoSeAvisan() {
        // The delays are set before entrar and pedir, so this order is assigned after 0.5 seconds
        // and arrives after 3 seconds.
        despacho.assignDelayMs = 500;
        despacho.arriveDelayMs = 3000;
        entrar();
        pedir("Mitre", "250");
        String asignado = esperarAviso("Móvil asignado");
        // The mobile's number varies, so only its digits are matched, while the address must
        // repeat the one that was ordered.
        assertTrue(asignado, asignado.matches("El móvil \\d+ fue asignado a Mitre 250"));
        String llegando = esperarAviso("El móvil ya está llegando");
        assertTrue(llegando, llegando.matches("El móvil \\d+ está llegando a Mitre 250"));
    }
}
