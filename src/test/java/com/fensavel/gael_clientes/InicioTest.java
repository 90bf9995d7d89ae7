package com.fensavel.gael_clientes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InicioTest extends ConServidores {

    @Test
    public void sinCodigoConectaYPideVerificarLaLinea() {
        anfitrion.abrir(Act_inicio.class);
        anfitrion.esperar(Act_verif1.class, 20000);
        assertTrue(CliSrv.connected);
    }
}
