/*
 * Follows one order from request to tracking. It places the order, opens it from the orders list,
 * checks the detail screen, and waits for the mobile's position and the driver's photo. Finally it
 * empties the in-memory orders and reopens the detail screen, which must still show the order.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

import org.junit.Test;

/** The map's markers are not checked: under Robolectric getMapAsync never calls back. */
public class SeguimientoTest extends ConServidores {

    @Test
    public void muestraPedidoMovilChoferPosicionYFoto() {
        entrar();
        // A 100 ms assignment delay gives the order its mobile almost at once. A ten-minute
        // arrival delay keeps it assigned, so its position keeps coming from the moving mobile.
        despacho.assignDelayMs = 100;
        despacho.arriveDelayMs = 600000;
        pedir("Mitre", "250");
        anfitrion.abrir(Act_princ.class).findViewById(R.id.btn_princ_pedidos).performClick();
        Act_pedidos p = anfitrion.esperar(Act_pedidos.class, 5000);
        esperarTexto("Móvil 7");
        p.listView.performItemClick(p.listView.getChildAt(0), 0, 0);
        Act_pedidos2 p2 = anfitrion.esperar(Act_pedidos2.class, 5000);
        assertEquals("Mitre 250", texto(p2, R.id.txt_Datos_Direccion));
        assertEquals("7 (Chevrolet Corsa gris AC 123 BD)", texto(p2, R.id.txt_Datos_movil));
        assertEquals("Carlos Fernández", texto(p2, R.id.txt_Datos_chofer));

        ImageView foto = p2.findViewById(R.id.ivFotoChofer);
        CliSrv.OrderItem pedido = CliSrv.findOrCreateOrder(CliSrv.currentOrderId);
        // Position and photo come in separate replies, so both are awaited. 200 steps of 50 ms
        // bound the wait at 10 s.
        for (int i = 0; i < 200 && (pedido.mobileLat == 0 || foto.getVisibility() != View.VISIBLE); i++) {
            anfitrion.paso(50);
        }
        assertEquals("7", pedido.mobile);
        // Coordinates arrive as degrees × 60000, as DispatchServer.units writes them. Dividing
        // gives degrees, which must be within 0.01 of the expected point.
        assertTrue(Math.abs(pedido.mobileLat / 60000.0 + 43.299) < 0.01);
        assertTrue(Math.abs(pedido.mobileLng / 60000.0 + 65.106) < 0.01);
        assertEquals(View.VISIBLE, foto.getVisibility());
        assertEquals(32, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());

        // With the in-memory list and the current id emptied, only what Act_pedidos2 kept
        // elsewhere can fill the reopened screen.
        CliSrv.orderItems.clear();
        CliSrv.currentOrderId = "";
        Act_pedidos2 guardado = (Act_pedidos2) anfitrion.abrir(Act_pedidos2.class);
        assertEquals("Mitre 250", texto(guardado, R.id.txt_Datos_Direccion));
        assertTrue(guardado.hasPedido);
    }

    String texto(Act_pedidos2 p2, int id) {
        return ((TextView) p2.findViewById(id)).getText().toString();
    }
}
