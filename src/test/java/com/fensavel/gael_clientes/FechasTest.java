/*
 * Feeds a recent-trips reply straight into the service's handleMessage and checks the parsed trip,
 * then checks how Coordinates converts the server's integers to degrees. Results are read from
 * CliSrv's static fields, so they stay readable after the service is destroyed.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The trips' packed dates and the coordinates' units as the app turns them into its own. */
@RunWith(RobolectricTestRunner.class)
public class FechasTest {

    @Test
    public void viajeRecienteTraeSuFechaEmpaquetadaYSusDatos() {
        Anfitrion.cifradoDeAndroid();
        ServiceController<CliSrv> servicio = Robolectric.buildService(CliSrv.class).create();
        // Packs the fields by bit position: 44 from bit 25, 3 from bit 21, 15 from bit 16, 14 from
        // bit 11, 37 from bit 5 and 29 in the low bits. The assertion below reads this as 15 March
        // 2024 at 14:37:58, so the year counts from 1980 and the low field is in two-second units.
        long fecha = 44L << 25 | 3L << 21 | 15L << 16 | 14L << 11 | 37L << 5 | 29L;
        String json = "{\"calif_notas\":\"Pod%C3%A9s+calificar\",\"r\":[{\"vr\":1001,\"d\":\"Belgrano+500\",\"m\":\"7\","
                + "\"md\":\"Chevrolet+Corsa\",\"ch\":\"Carlos+Fern%C3%A1ndez\",\"fv\":" + fecha + ",\"c\":1}]}";
        // The JSON is encoded inside a comma-separated line, and that line is encoded again behind
        // the A prefix that handleMessage expects. Its text fields are URL-encoded, so '+' becomes
        // a space and %C3%A9 becomes é.
        servicio.get().handleMessage("A" + ActivityHelper.encode("RC,80,L,2," + ActivityHelper.encode(json)));
        servicio.destroy();
        assertEquals(2, CliSrv.tripListResult);
        assertEquals("Podés calificar", CliSrv.commentText);
        CliSrv.DetailItem viaje = CliSrv.detailItems.get(0);
        // Calendar months start at zero, so the packed month 3 is Calendar.MARCH.
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15, 14, 37, 58).getTimeInMillis(), viaje.date);
        assertEquals(1001L, viaje.tripId);
        assertEquals(Arrays.asList("Belgrano 500", "7", "Chevrolet Corsa", "Carlos Fernández"),
                Arrays.asList(viaje.address, viaje.mobile, viaje.vehicle, viaje.driver));
        // "c":1 in the trip's JSON is what marks the trip as rated.
        assertTrue(viaje.rated);
    }

    @Test
    public void rangoPasaDeSesentaMilesimasDeMinutoAGrados() {
        Coordinates origen = new Coordinates();
        // Divides the integers by 60000: -2598180 gives -43.303 and -3906408 gives -65.1068, while
        // 90000 and -30000 give exactly 1.5 and -0.5.
        origen.setCoordinates(-2598180, -3906408);
        assertEquals(-43.303f, origen.getLatitude(), 1e-4f);
        assertEquals(-65.1068f, origen.getLongitude(), 1e-4f);
        origen.setCoordinates(90000, -30000);
        assertEquals(1.5f, origen.getLatitude(), 0f);
        assertEquals(-0.5f, origen.getLongitude(), 0f);
        // A zero longitude must come out as 0 and must not keep the earlier -0.5.
        origen.setCoordinates(90000, 0);
        assertEquals(0f, origen.getLongitude(), 0f);
    }
}
