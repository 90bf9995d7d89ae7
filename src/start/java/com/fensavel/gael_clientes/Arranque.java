/*
 * Starts the dispatch server on port 5103 and a directions server on port 0, then writes their
 * addresses into the app's encrypted preferences. It launches Act_inicio through Anfitrion and
 * lets the app run by itself for some seconds. Both servers are stopped even if the run throws.
 */
package com.fensavel.gael_clientes;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.DirectionsServer;
import standin.DispatchServer;

/**
 * The app's start here: the stand-ins on this machine, the app pointed at them through its own
 * settings, and Act_inicio launched under Robolectric. Each screen the app reaches by itself is
 * printed and drawn into target/pantallas. Run with: mvn test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

    /** Points the app at the stand-ins, as a user of this machine would in its settings. */
    public static void apuntarA(Context context, DirectionsServer direcciones) {
        EncryptedSharedPreferences.create(context, "CliSrv", 0).edit()
                .putEncryptedString(ActivityHelper.encode("servidores"), ActivityHelper.encode("127.0.0.1"))
                .putEncryptedString(ActivityHelper.encode("url_direcciones"), ActivityHelper.encode(direcciones.url()))
                .commit();
    }

    @Test
    public void arrancar() throws Exception {
        DispatchServer despacho = DispatchServer.start(5103);
        DirectionsServer direcciones = DirectionsServer.start(0);
        try {
            Anfitrion anfitrion = new Anfitrion(new File("target/pantallas"));
            apuntarA(RuntimeEnvironment.getApplication(), direcciones);
            anfitrion.abrir(Act_inicio.class);
            // Passing -Dsegundos=60 lengthens the run; without the property it lasts 30 seconds.
            long segundos = Long.getLong("segundos", 30);
            anfitrion.paso(segundos * 1000);
        } finally {
            despacho.stop();
            direcciones.stop();
        }
    }
}
