/*
 * Creates two live orders in different states, checks how the orders list shows them, and then
 * tries to cancel each one: one cancel succeeds and one is refused. The dispatch delays set before
 * each pedir decide each order's state, and this esperarAviso only waits for a title without
 * returning the text.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class PedidosTest extends ConServidores {

    @Test
    public void listaConMovilYDespachandoCancelaYAbreElPedido() {
        entrar();
        // The first order is assigned after 100 ms and arrives after 4 seconds. The 600000 ms
        // delays set afterwards keep the second order unassigned, so it shows as Despachando
        // pedido.
        despacho.assignDelayMs = 100;
        despacho.arriveDelayMs = 4000;
        pedir("Mitre", "250");
        esperarAviso("Móvil asignado");
        despacho.assignDelayMs = 600000;
        despacho.arriveDelayMs = 600000;
        pedir("Moreno", "100");
        // The arriving notice belongs to Mitre 250 but is awaited after the second order is
        // placed, so both orders exist when the list opens.
        esperarAviso("El móvil ya está llegando");

        anfitrion.abrir(Act_princ.class).findViewById(R.id.btn_princ_pedidos).performClick();
        Act_pedidos p = anfitrion.esperar(Act_pedidos.class, 5000);
        esperarTexto("Moreno 100");
        String lista = anfitrion.describir();
        // (?s) lets .* cross line breaks, since describir covers the whole screen. The time must
        // read either recientemente or hace N seg.
        assertTrue(lista, lista.matches("(?s).*Mitre 250\\s+Móvil 7 \\(Carlos Fernández\\) (recientemente|hace \\d+ seg\\.).*"));
        assertTrue(lista, lista.matches("(?s).*Moreno 100\\s+Despachando pedido (recientemente|hace \\d+ seg\\.).*"));

        // Rows follow the order in which the orders were placed: child 1 is Moreno 100 and child 0
        // is Mitre 250.
        p.listView.getChildAt(1).findViewById(R.id.iv_pedido_cancelar).performClick();
        responder("¿Cancelar tu pedido a Moreno 100?");
        responder("El pedido ha sido cancelado exitosamente.");
        p.listView.getChildAt(0).findViewById(R.id.iv_pedido_cancelar).performClick();
        responder("¿Cancelar tu pedido a Mitre 250?");
        // The second cancel is answered with the mobile already at the door, so Mitre 250 stays
        // listed and only Moreno 100 is gone.
        responder("El móvil 7 ya está en tu domicilio.");
        esperarTexto("Mitre 250");
        assertFalse(anfitrion.describir().contains("Moreno 100"));

        p.listView.performItemClick(p.listView.getChildAt(0), 0, 0);
        anfitrion.esperar(Act_pedidos2.class, 5000);
    }

    /**
     * 200 rounds of 50 ms give 10 seconds before it fails.
     */
    void esperarAviso(String titulo) {
        NotificationManager avisos = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200; i++) {
            for (Notification n : shadowOf(avisos).getAllNotifications()) {
                if (titulo.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return;
                }
            }
            anfitrion.paso(50);
        }
        throw new AssertionError("Sin aviso " + titulo);
    }
}
