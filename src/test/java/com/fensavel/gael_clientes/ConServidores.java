/*
 * Base for tests that run the real app against local servers. Before each test both servers start
 * and the app's settings point at them; Anfitrion then drives the app. After each test CliSrv is
 * destroyed and the servers stop. The helpers chain from entrar through abrirSolicitar, consultar
 * and pedir, each one waiting for the screen it leads to.
 */
package com.fensavel.gael_clientes;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DirectionsServer;
import standin.DispatchServer;

/** The app against the stand-ins on this machine, with Anfitrion doing the system's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidores {
    protected DispatchServer despacho;
    protected DirectionsServer direcciones;
    protected Anfitrion anfitrion;

    @Before
    public void arrancarServidores() throws Exception {
        // Dispatch listens on the fixed port 5103. Directions uses port 0, and apuntarA reads its
        // URL back from it.
        despacho = DispatchServer.start(5103);
        direcciones = DirectionsServer.start(0);
        anfitrion = new Anfitrion(null);
        Arranque.apuntarA(RuntimeEnvironment.getApplication(), direcciones);
    }

    /** Registers a line through the app's own calls and waits until the app is logged in. */
    protected void entrar() {
        anfitrion.abrir(Act_inicio.class);
        anfitrion.esperar(Act_verif1.class, 20000);
        // Skips typing on Act_verif1 by calling the same CliSrv methods directly. The code is read
        // from the dispatch server once it holds one for that number.
        CliSrv.saveVerification("2804123456", false);
        while (despacho.smsCode("2804123456") == null) {
            anfitrion.paso(100);
        }
        CliSrv.sendVerificationCode(despacho.smsCode("2804123456"));
        // Allows up to 200 steps of 100 ms, about 20 s, for the login to complete.
        for (int i = 0; i < 200 && !CliSrv.loggedIn; i++) {
            anfitrion.paso(100);
        }
        org.junit.Assert.assertTrue(CliSrv.loggedIn);
    }

    /** Runs the app until the screen or its dialog shows the text, or fails after 10 s. */
    protected void esperarTexto(String texto) {
        // 200 steps of 50 ms give the 10 s limit. On failure, the final assert prints the current
        // screen.
        for (int i = 0; i < 200 && !anfitrion.describir().contains(texto); i++) {
            anfitrion.paso(50);
        }
        org.junit.Assert.assertTrue(anfitrion.describir(), anfitrion.describir().contains(texto));
    }

    /** Waits for a dialog showing the text and presses its positive button. */
    protected void responder(String texto) {
        esperarTexto(texto);
        ((android.app.AlertDialog) anfitrion.dialogo()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        anfitrion.paso(100);
    }

    /** Opens Act_solicitar from the main screen's button. */
    protected Act_solicitar abrirSolicitar() {
        anfitrion.abrir(Act_princ.class).findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btn_princ_solicitar).performClick();
        return anfitrion.esperar(Act_solicitar.class, 5000);
    }

    /** Types a street and height in Act_solicitar, presses Next and waits for the checked address. */
    protected Act_solicitar2 consultar(String calle, String altura) {
        Act_solicitar s = abrirSolicitar();
        s.streetInput.setText(calle);
        s.heightInput.setText(altura);
        s.nextButton.performClick();
        return anfitrion.esperar(Act_solicitar2.class, 20000);
    }

    /** Places an order for the address with no options and waits for Act_solicitar3. */
    protected Act_solicitar3 pedir(String calle, String altura) {
        consultar(calle, altura).submitButton.performClick();
        return anfitrion.esperar(Act_solicitar3.class, 20000);
    }

    /** How many receivers the app has registered for a local broadcast action. */
    protected int receptores(String accion) {
        // Reads LocalBroadcastManager's private action map by reflection. An action with no entry
        // counts as 0.
        java.util.Map<?, ?> acciones = (java.util.Map<?, ?>) Cola.leer(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mActions");
        return acciones.get(accion) == null ? 0 : ((java.util.List<?>) acciones.get(accion)).size();
    }

    @After
    public void pararServidores() {
        // The service exists only if the app started it, so a test that never reached it has
        // nothing to destroy.
        if (anfitrion.servicio != null) {
            anfitrion.servicio.destroy();
        }
        despacho.stop();
        direcciones.stop();
    }
}
