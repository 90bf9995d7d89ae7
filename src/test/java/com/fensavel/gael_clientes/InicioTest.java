/*
 * Covers where the start screen sends the user. With no stored code it connects and asks to verify
 * the line; with a session it opens the main screen; a pending update opens its page; and with no
 * server a connection warning appears. The static CliSrv fields are cleared before each test, so
 * one test's session or update URL can't leak into the next.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InicioTest extends ConServidores {

    @Before
    public void procesoNuevo() {
        CliSrv.setAuthCode("");
        CliSrv.loggedIn = false;
        CliSrv.updateUrl = "";
    }

    @Test
    public void sinCodigoConectaYPideVerificarLaLinea() {
        anfitrion.abrir(Act_inicio.class);
        anfitrion.esperar(Act_verif1.class, 20000);
        assertTrue(CliSrv.connected);
    }

    @Test
    public void conSesionAbreLaPantallaPrincipal() {
        entrar();
        anfitrion.abrir(Act_inicio.class);
        anfitrion.esperar(Act_princ.class, 20000);
    }

    @Test
    public void actualizacionPendienteAbreLaPaginaUnaVez() {
        despacho.updateUrl = "https://example.com/app";
        // Writes a stored ID, with both key and value passed through ActivityHelper.encode, before
        // the start screen runs.
        EncryptedSharedPreferences.create(RuntimeEnvironment.getApplication(), "CliSrv", 0).edit()
                .putEncryptedString(ActivityHelper.encode("ID"), ActivityHelper.encode("0011223344556677")).commit();
        anfitrion.abrir(Act_inicio.class);
        // Waits up to 10 seconds for the first outgoing intent, then 3 seconds more to show that
        // no second one follows.
        for (int i = 0; i < 100 && anfitrion.otras.isEmpty(); i++) {
            anfitrion.paso(100);
        }
        anfitrion.paso(3000);
        assertEquals(1, anfitrion.otras.size());
        assertEquals(Intent.ACTION_VIEW, anfitrion.otras.get(0).getAction());
        assertEquals("https://example.com/app", anfitrion.otras.get(0).getDataString());
        assertTrue(anfitrion.actual() instanceof Act_inicio);
    }

    @Test
    public void sinServidorAvisaDelProblemaDeConexion() {
        despacho.stop();
        anfitrion.abrir(Act_inicio.class);
        // The warning must not be showing at 19 seconds but must be showing by 21, while the app
        // stays on Act_inicio.
        anfitrion.paso(19000);
        assertTrue(anfitrion.dialogo() == null);
        anfitrion.paso(2000);
        assertTrue(anfitrion.describir(), anfitrion.describir().contains("¿Problema con la conexión?"));
        assertTrue(anfitrion.actual() instanceof Act_inicio);
    }
}
