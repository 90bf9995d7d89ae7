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
        despacho = DispatchServer.start(5103);
        direcciones = DirectionsServer.start(0);
        Arranque.apuntarA(RuntimeEnvironment.getApplication(), direcciones);
        anfitrion = new Anfitrion(null);
    }

    @After
    public void pararServidores() {
        if (anfitrion.servicio != null) {
            anfitrion.servicio.destroy();
        }
        despacho.stop();
        direcciones.stop();
    }
}
