/*
 * Drives Act_solicitar2 against a real CliSrv service whose server replies are injected as encoded
 * lines, while the requests the screen sends are read back from Cola. Setup hands the service a
 * checked address before the screen opens and runs DirectionsServer on a local port for routes.
 * One test reads the order line built from the marked options; the other steps through the quote
 * screen once per failure.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DirectionsServer;

/** Act_solicitar2 with the server's replies given on the wire: the options sent and each quote failure. */
@RunWith(RobolectricTestRunner.class)
public class Solicitar2ReglasTest {
    ServiceController<CliSrv> servicio;
    CliSrv srv;
    DirectionsServer direcciones;
    Anfitrion anfitrion = new Anfitrion(null);
    Act_solicitar2 act;

    @Before
    public void abrir() throws Exception {
        Anfitrion.cifradoDeAndroid();
        // Port 0 lets the system choose a free port.
        direcciones = DirectionsServer.start(0);
        Arranque.apuntarA(RuntimeEnvironment.getApplication(), direcciones);
        servicio = Robolectric.buildService(CliSrv.class).create();
        srv = servicio.get();
        Cola.vaciar();
        CliSrv.dispatchResult = 0;
        // A check reply laid out as DispatchServer writes it: place code 102, height 500, no
        // repeat, the delay text, no note or corner, and the point in degrees × 60000 (-2598000 /
        // 60000 = -43.3).
        llega("RD,1,V,OK,102,500,\"Belgrano 500\",0,\"4 minutos\",\"\",,-2598000,-3906480");
        act = (Act_solicitar2) anfitrion.abrir(Act_solicitar2.class);
    }

    @After
    public void cerrar() {
        servicio.destroy();
        if (direcciones != null) {
            direcciones.stop();
        }
    }

    /**
     * Frames the text the way a server line arrives on the link, with the leading A.
     */
    void llega(String texto) {
        srv.handleMessage("A" + ActivityHelper.encode(texto));
    }

    void esperarTexto(String texto) {
        // 600 steps of 50 ms allow up to 30 s; on failure the assertion prints the screen's
        // description.
        for (int i = 0; i < 600 && !anfitrion.describir().contains(texto); i++) {
            anfitrion.paso(50);
        }
        assertTrue(anfitrion.describir(), anfitrion.describir().contains(texto));
    }

    @Test
    public void opcionesMarcadasFormanLaCadenaDelPedido() {
        act.changeCheck.performClick();
        act.submitButton.performClick();
        esperarTexto("Especificá el valor del cambio");
        act.changeAmountInput.setText("12,5");
        // A comma decimal amount is refused, so nothing reaches the queue.
        act.submitButton.performClick();
        assertTrue(Cola.pendientes().isEmpty());
        act.changeAmountInput.setText("500");
        act.rememberOrdersCheck.performClick();
        act.childSeatCheck.performClick();
        act.petSpinner.setSelection(2);
        act.messageInput.setText("Timbre 2");
        anfitrion.paso(100);
        act.submitButton.performClick();
        String pedido = Cola.pendientes().get(0);
        assertEquals("D", CliSrv.getCsvField(pedido, 2));
        // Field 2 "D" is the order command, field 5 holds one star-ended token per marked option,
        // and field 6 holds the message; these are the fields DispatchServer.place stores.
        assertEquals("B*C=500*S*MA=PP*", CliSrv.getCsvField(pedido, 5));
        assertEquals("Timbre 2", CliSrv.getCsvField(pedido, 6));
        llega("RD," + Cola.numero("QD", "D") + ",D,ERR");
        esperarTexto("No pudimos procesar tu pedido. Por favor, intentalo de nuevo o comunicate con la empresa.");
    }

    /**
     * Runs one quote to Mitre 100 and answers each queued QZ request, in the given order, with a
     * reply whose first two letters name its subtype. It then waits for the expected title and
     * unticks the destination so the next call starts from the same screen.
     */
    void presupuestar(String titulo, String... respuestas) {
        act.destinationCheck.performClick();
        // The street field's suggestions (QD,S) hold the screen until answered, as the connection thread would.
        new Thread(() -> {
            for (int i = 0; i < 250 && Cola.numero("QD", "S") == null; i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            llega("RD," + Cola.numero("QD", "S") + ",S,ERR");
        }).start();
        act.streetInput.setText("Mitre");
        act.doorNumberInput.setText("100");
        act.calculateButton.performClick();
        for (String respuesta : respuestas) {
            String subtipo = respuesta.substring(0, 2);
            // Each request is awaited for up to 200 × 50 ms = 10 s before its reply is injected.
            for (int i = 0; i < 200 && Cola.numero("QZ", subtipo) == null; i++) {
                anfitrion.paso(50);
            }
            llega("RZ," + Cola.numero("QZ", subtipo) + "," + respuesta);
        }
        esperarTexto(titulo);
        act.destinationCheck.performClick();
    }

    @Test
    public void cadaFallaDelPresupuestoTieneSuMensaje() {
        String destino = "SP,OK,-2597820,-3906336,\"Mitre 100\",103,100,";
        presupuestar("Hoy no damos presupuestos.", "PA,NO," + ActivityHelper.encode("Hoy no damos presupuestos."));
        presupuestar("La dirección es incorrecta", "PA,OK", "SP,BAD");
        // A latitude of 99999999 / 60000 ≈ 1667 degrees cannot be a real point and must end in the
        // no-route message.
        presupuestar("¡No hay una ruta posible!", "PA,OK", "SP,OK,99999999,-3906336,\"Mitre 100\",103,100,");
        // An empty origin latitude must give the internal-problem message; it is restored for the
        // next case.
        CliSrv.originLat = "";
        presupuestar("Problema interno", "PA,OK", destino);
        CliSrv.originLat = "-2598000";
        direcciones.stop();
        // Set to null so that cerrar does not stop the server a second time.
        direcciones = null;
        presupuestar("Problema obteniendo la ruta", "PA,OK", destino);
        // With no reply given at all, the quote ends in the communication error.
        presupuestar("Problema de comunicación (1)");
    }
}
