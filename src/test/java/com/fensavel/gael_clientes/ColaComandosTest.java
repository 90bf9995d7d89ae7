/*
 * Tests CliSrv's static command queue without a server. Each test starts from an emptied queue
 * with alertThreshold at 0, queues commands through CliSrv's own calls and inspects them with
 * Cola. The server's part is played by passing encoded lines to handleMessage.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The command queue: numbering, duplicates, retries, timeouts, replies by number, keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class ColaComandosTest {
    ServiceController<CliSrv> servicio;
    CliSrv srv;

    @Before
    public void crear() {
        Anfitrion.cifradoDeAndroid();
        servicio = Robolectric.buildService(CliSrv.class).create();
        srv = servicio.get();
        Cola.vaciar();
        CliSrv.alertThreshold = 0;
    }

    @After
    public void destruir() {
        servicio.destroy();
    }

    static int numero(String texto) {
        return Integer.parseInt(CliSrv.getCsvField(texto, 1));
    }

    @Test
    public void repetidoNoSeEncolaYCadaComandoLlevaElNumeroSiguiente() {
        // The second QP,R is dropped as a duplicate. Numbers follow the order of queueing: QP gets
        // n and QC gets n+1. QL is queued last but placed first, so it gets n+2, with its own 999
        // retries against the usual 6.
        CliSrv.enqueueCommand("QP,R", 0);
        CliSrv.enqueueCommand("QP,R", 0);
        CliSrv.enqueueCommand("QC,L", 0);
        CliSrv.enqueueCommandFirst("QL,abc,A1", 999);
        List<String> p = Cola.pendientes();
        assertEquals(3, p.size());
        int n = numero(p.get(1));
        assertEquals("QP," + n + ",R", p.get(1));
        assertEquals("QC," + (n + 1) + ",L", p.get(2));
        assertEquals("QL," + (n + 2) + ",abc,A1", p.get(0));
        assertEquals(999, Cola.reintentos(0));
        assertEquals(6, Cola.reintentos(1));
    }

    @Test
    public void sinRespuestaReenviaCortaLaConexionAlUmbralYAlAgotarseAvisaLaCancelacion() {
        // Threshold 4 on a command with six tries. Each round sends the command once and sends
        // nothing more while it is fresh; the command is then aged by 10 s so the next check
        // counts a timeout.
        CliSrv.alertThreshold = 4;
        CliSrv.cancelOrder("1001");
        String texto = Cola.pendientes().get(0);
        int cortes = 0;
        for (int envio = 1; envio <= 6; envio++) {
            assertTrue(CliSrv.checkCommandTimeout());
            assertEquals(Collections.singletonList(texto), Cola.salida());
            assertTrue(CliSrv.checkCommandTimeout());
            assertEquals(Collections.emptyList(), Cola.salida());
            Cola.envejecer(10000);
            // A false result counts as the connection being cut. It happens only at the fourth
            // send, so cortes stays at 1 from then on.
            cortes += CliSrv.checkCommandTimeout() ? 0 : 1;
            assertEquals(envio >= 4 ? 1 : 0, cortes);
        }
        // After the sixth timeout the command is dropped and cancelResult becomes 2. A service
        // start is also queued; once delivered, it posts notification 1 with the failure title.
        assertTrue(Cola.pendientes().isEmpty());
        assertEquals(2, CliSrv.cancelResult);
        Intent aviso = shadowOf(srv.getApplication()).getNextStartedService();
        servicio.withIntent(aviso).startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) srv.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("No se pudo cancelar su pedido", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void respuestaQuitaSoloSuComandoPorNumero() {
        CliSrv.enqueueCommand("QP,R", 0);
        CliSrv.enqueueCommand("QC,L", 0);
        String qp = Cola.pendientes().get(0);
        String qc = Cola.pendientes().get(1);
        // A reply for an unknown number, 99999, changes nothing. A reply with QC's number removes
        // only QC, so QP's type is still pending.
        srv.handleMessage("A" + ActivityHelper.encode("RC,99999,L,1"));
        assertEquals(Arrays.asList(qp, qc), Cola.pendientes());
        srv.handleMessage("A" + ActivityHelper.encode("RC," + numero(qc) + ",L,1"));
        assertEquals(Collections.singletonList(qp), Cola.pendientes());
        assertTrue(srv.hasPending("QP"));
        assertFalse(srv.hasPending("QC"));
    }

    @Test
    public void pedidoNuevoReemplazaAlPendienteYSeCancelanPorTipo() {
        CliSrv.sendAddressCheck("Belgrano 500", "102", "500", "", "");
        CliSrv.requestStreetSuggestions("bel");
        CliSrv.enqueueCommand("QP,R", 0);
        // The second address check replaces the first and goes to the end, behind the street
        // suggestion (subtype S) and QP. Cancelling type QD with an empty subtype then removes
        // both QD commands.
        CliSrv.sendAddressCheck("Mitre 100", "103", "100", "", "");
        List<String> p = Cola.pendientes();
        assertEquals(3, p.size());
        assertEquals("Mitre 100", CliSrv.getCsvField(p.get(2), 3));
        assertEquals("S", CliSrv.getCsvField(p.get(0), 2));
        CliSrv.cancelMatchingCommands("QD", "");
        assertEquals(Collections.singletonList(p.get(1)), Cola.pendientes());
    }

    @Test
    public void servidorRepiteUnMensajeYRecibeLaMismaRespuesta() {
        CliSrv.notifyAssigned = false;
        // QK is answered RK at once. The same QN 5 sent twice gets RN,5,N,OK both times, and the
        // unknown subtype X is answered RN,6,?.
        srv.handleMessage("A" + ActivityHelper.encode("QK"));
        assertEquals(Collections.singletonList("RK"), Cola.salida());
        String aviso = "A" + ActivityHelper.encode("QN,5,N,\"Belgrano 500\",7");
        srv.handleMessage(aviso);
        srv.handleMessage(aviso);
        assertEquals(Arrays.asList("RN,5,N,OK", "RN,5,N,OK"), Cola.salida());
        srv.handleMessage("A" + ActivityHelper.encode("QN,6,X"));
        assertEquals(Collections.singletonList("RN,6,?"), Cola.salida());
    }
}
