/*
 * Checks that the client service keeps, loses and regains its server session against the dispatch
 * simulation from ConServidores, advancing virtual time with anfitrion.paso. The session counts as
 * up only while CliSrv.connected and CliSrv.loggedIn are both true, and each test starts with
 * entrar().
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ConexionTest extends ConServidores {

    /**
     * CliSrv keeps its session in static fields that outlive a single test, so the auth code and
     * login flag are cleared before each one.
     */
    @Before
    public void procesoNuevo() {
        CliSrv.setAuthCode("");
        CliSrv.loggedIn = false;
    }

    /**
     * Polls in 100 ms steps, so a segundos of 5 allows 50 steps; it stops as soon as the session
     * matches activa and fails if it never does.
     */
    void esperarSesion(boolean activa, int segundos) {
        for (int i = 0; i < segundos * 10 && (CliSrv.connected && CliSrv.loggedIn) != activa; i++) {
            anfitrion.paso(100);
        }
        assertTrue((CliSrv.connected && CliSrv.loggedIn) == activa);
    }

    @Test
    public void enSilencioElQkMantieneElEnlace() {
        entrar();
        long marca = anfitrion.servicio().lastSocketActivity;
        // Allows up to 900 steps of 100 ms, which is 90 seconds with no traffic from the test, for
        // the service itself to touch the socket.
        for (int i = 0; i < 900 && anfitrion.servicio().lastSocketActivity == marca; i++) {
            anfitrion.paso(100);
        }
        assertTrue(anfitrion.servicio().lastSocketActivity > marca);
        assertTrue(CliSrv.connected && CliSrv.loggedIn);
    }

    @Test
    public void trasUnCorteReconectaYVuelveAEntrar() {
        entrar();
        despacho.drop();
        esperarSesion(false, 5);
        esperarSesion(true, 10);
    }

    @Test
    public void elServidorPausaHastaQueElUsuarioVuelve() {
        entrar();
        despacho.pause();
        // After the pause the session must drop within 45 seconds, and connected must still be
        // false 3 seconds later; only opening Act_pedidos brings it back, within 10 seconds.
        esperarSesion(false, 45);
        anfitrion.paso(3000);
        assertFalse(CliSrv.connected);
        anfitrion.abrir(Act_pedidos.class);
        esperarSesion(true, 10);
    }
}
