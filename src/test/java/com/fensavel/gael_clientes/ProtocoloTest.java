/*
 * Feeds server reply lines straight into CliSrv.handleMessage and checks what lands in CliSrv's
 * static fields, one reply type at a time. Each line is comma-separated: a two-letter type, a
 * number, usually a subtype and a status, then data fields. Text is sent either quoted or encoded
 * with ActivityHelper.encode. The tested effects appear as soon as handleMessage returns, except a
 * broadcast, which needs the main looper to idle.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The server's replies as they arrive on the wire, and the codec and fields they travel in. */
@RunWith(RobolectricTestRunner.class)
public class ProtocoloTest {
    ServiceController<CliSrv> servicio;
    CliSrv srv;

    @Before
    public void crear() {
        Anfitrion.cifradoDeAndroid();
        servicio = Robolectric.buildService(CliSrv.class).create();
        srv = servicio.get();
    }

    @After
    public void destruir() {
        servicio.destroy();
    }

    /**
     * Adds the A prefix and encodes the body, the form handleMessage expects, so the line takes
     * the same path as received data.
     */
    void llega(String texto) {
        srv.handleMessage("A" + ActivityHelper.encode(texto));
    }

    @Test
    public void camposEntreComillasYPosicionesFaltantes() {
        // Index 5 is quoted and holds commas, index 6 is empty, index 7 is an empty quoted field,
        // and index 8 lies past the end.
        String linea = "RD,12,V,BAD,ALTURA,\"La altura 5000 no existe en Belgrano, va del 1 al 1000.\",,\"\"";
        assertEquals("ALTURA", CliSrv.getCsvField(linea, 4));
        // The quotes are stripped, and the commas inside them do not split the field.
        assertEquals("La altura 5000 no existe en Belgrano, va del 1 al 1000.", CliSrv.getCsvField(linea, 5));
        assertEquals("", CliSrv.getCsvField(linea, 6));
        assertEquals("", CliSrv.getCsvField(linea, 7));
        // A position past the last field, a null line and an empty line all return "" instead of
        // failing.
        assertEquals("", CliSrv.getCsvField(linea, 8));
        assertEquals("", CliSrv.getCsvField(null, 0));
        assertEquals("", CliSrv.getCsvField("", 0));
        // The instance getField must agree with the static getCsvField at every position,
        // including the one past the end.
        for (int i = 0; i < 9; i++) {
            assertEquals(CliSrv.getCsvField(linea, i), srv.getField(linea, i));
        }
    }

    @Test
    public void codecCabeEnUnCampoDeUnaLineaYVuelveIgual() {
        // The text holds commas, quotes, a slash, a newline and accented letters, and is repeated
        // so the encoded form is long.
        String texto = "Pedí un móvil a \"Ñandú\", 1/2 cuadra\nde la plaza: ¡gracias! ".repeat(4);
        String cifrado = ActivityHelper.encode(texto);
        // None of the CSV separators survive encoding, so the result can sit unquoted in one field
        // and comes back whole at index 4.
        assertFalse(cifrado.matches("(?s).*[,\"\n\r].*"));
        assertEquals(cifrado, CliSrv.getCsvField("RZ,3,PA,NO," + cifrado + ",x", 4));
        assertEquals(texto, ActivityHelper.decode(cifrado));
        // decodeBytes returns raw bytes rather than a string, and they are compared here with the
        // UTF-8 bytes of the text.
        assertArrayEquals("Ñ, á".getBytes(StandardCharsets.UTF_8), ActivityHelper.decodeBytes("C3912C20c3a1"));
    }

    @Test
    public void rdVClasificaLaDireccionConsultada() {
        // V with OK sets addressCheckResult to 1 and copies fields 4 to 12 in order: street code,
        // height, address, repeated orders, delay, notice, corner code, latitude and longitude,
        // all kept as strings.
        llega("RD,20,V,OK,102,500,\"Belgrano 500\",2,\"4 minutos\",\"\",109,-2598180,-3906408");
        assertEquals(1, CliSrv.addressCheckResult);
        assertEquals(Arrays.asList("102", "500", "Belgrano 500", "2", "4 minutos", "", "109", "-2598180", "-3906408"),
                Arrays.asList(CliSrv.originStreetCode, CliSrv.originHeight, CliSrv.originAddress, CliSrv.repeatedOrder,
                        CliSrv.estimatedDelay, CliSrv.addressNotice, CliSrv.originCornerCode, CliSrv.originLat, CliSrv.originLng));
        // ERR1 sets 3 and lists candidate addresses as triples of address, street code and height;
        // the same street in two localities gives two candidates.
        llega("RD,21,V,ERR1,2,3,\"Belgrano 500 (Rawson)\",102,500,\"Belgrano 500 (Playa Unión)\",203,500");
        assertEquals(3, CliSrv.addressCheckResult);
        assertEquals(2, CliSrv.addressCandidates.size());
        CliSrv.HistoryItem segunda = CliSrv.addressCandidates.get(1);
        assertEquals(Arrays.asList("Belgrano 500 (Playa Unión)", "203", "500"), Arrays.asList(segunda.address, segunda.code, segunda.height));
        // BAD sets 4 and keeps the error code and the quoted detail, whose parentheses pass
        // through unchanged.
        llega("RD,22,V,BAD,ALTURA,\"La altura 5000 no existe en Belgrano (va del 1 al 1000).\"");
        assertEquals(4, CliSrv.addressCheckResult);
        assertEquals("ALTURA", CliSrv.errorCode);
        assertEquals("La altura 5000 no existe en Belgrano (va del 1 al 1000).", CliSrv.errorDetail);
        // LOCKED sets 5 and keeps the service notice in errorMessage, while a bare ERR with no
        // fields sets 2.
        llega("RD,23,V,LOCKED,\"Por el momento no prestamos servicio en Puerto Rawson.\"");
        assertEquals(5, CliSrv.addressCheckResult);
        assertEquals("Por el momento no prestamos servicio en Puerto Rawson.", CliSrv.errorMessage);
        llega("RD,24,V,ERR");
        assertEquals(2, CliSrv.addressCheckResult);
    }

    @Test
    public void rdSyRdDDanSugerenciasYResultadoDelPedido() {
        // S with OK lists suggestions in groups of five fields: name, code, a 0 or 1 that
        // isReference reports, notes and a description. A code can be a numeric street code or a
        // value such as R1.
        llega("RD,30,S,OK,2,5,\"Belgrano\",102,0,\"Rawson\",\"Belgrano del 1 al 1000\","
                + "\"Hospital Santa Teresita\",R1,1,\"Rawson\",\"Lugar de referencia en Rawson\"");
        assertEquals(1, CliSrv.suggestionResult);
        Address calle = (Address) CliSrv.streetSuggestions.get(0);
        Address referencia = (Address) CliSrv.streetSuggestions.get(1);
        assertEquals(Arrays.asList("Belgrano", "102", "Rawson"), Arrays.asList(calle.getName(), calle.getCode(), calle.getNotes()));
        assertFalse(calle.isReference());
        assertEquals(Arrays.asList("Hospital Santa Teresita", "R1"), Arrays.asList(referencia.getName(), referencia.getCode()));
        assertTrue(referencia.isReference());
        // S and D follow the same result codes: OK is 1, ERR is 2, and ERR1 with its message is 3.
        llega("RD,31,S,ERR");
        assertEquals(2, CliSrv.suggestionResult);
        llega("RD,32,D,ERR1,\"Ya tenés 3 pedidos en curso.\"");
        assertEquals(3, CliSrv.dispatchResult);
        assertEquals("Ya tenés 3 pedidos en curso.", CliSrv.dispatchError);
        // A later OK clears the error text left by the earlier ERR1.
        llega("RD,33,D,OK");
        assertEquals(1, CliSrv.dispatchResult);
        assertEquals("", CliSrv.dispatchError);
        llega("RD,34,D,ERR");
        assertEquals(2, CliSrv.dispatchResult);
    }

    @Test
    public void rpPedidosPosicionYCancelacion() {
        CliSrv.ordersChanged = false;
        // R with OK carries eight fields per order: id, address, mobile, elapsed seconds,
        // latitude, longitude, vehicle and driver. The numbers are parsed to long.
        llega("RP,40,R,OK,2,8,1001,\"Belgrano 500\",7,95,-2598180,-3906408,\"Chevrolet Corsa gris\",\"Carlos Fernández\","
                + "1002,\"Mitre 100\",0,12,-2597820,-3906336,\"\",\"\"");
        assertTrue(CliSrv.ordersChanged);
        assertEquals(2, CliSrv.orderItems.size());
        CliSrv.OrderItem p = CliSrv.orderItems.get(0);
        assertEquals(Arrays.asList("1001", "Belgrano 500", "7", "Chevrolet Corsa gris", "Carlos Fernández"),
                Arrays.asList(p.id, p.address, p.mobile, p.mobileInfo, p.driver));
        assertEquals(Arrays.asList(95L, -2598180L, -3906408L), Arrays.asList(p.elapsedSeconds, p.lat, p.lng));
        // An order with mobile 0 and empty texts still parses, and its mobile is kept as the
        // string "0".
        assertEquals("0", CliSrv.orderItems.get(1).mobile);
        // DP with OK writes the mobile's position into order 1001's existing object, so p sees it
        // and the list keeps its two entries. displayState becomes 0 here and 1 on ERR.
        llega("RP,41,DP,OK,1001,7,-2598000,-3906000");
        assertEquals(2, CliSrv.orderItems.size());
        assertEquals(Arrays.asList(-2598000L, -3906000L), Arrays.asList(p.mobileLat, p.mobileLng));
        assertEquals(0, CliSrv.displayState);
        llega("RP,42,DP,ERR");
        assertEquals(1, CliSrv.displayState);
        // For cancellation, STRERR with a message gives 3, OK gives 1 and ERR gives 2.
        llega("RP,43,C,STRERR,\"Ese viaje ya fue realizado.\"");
        assertEquals(3, CliSrv.cancelResult);
        assertEquals("Ese viaje ya fue realizado.", CliSrv.cancelErrorMessage);
        llega("RP,44,C,OK");
        assertEquals(1, CliSrv.cancelResult);
        llega("RP,45,C,ERR");
        assertEquals(2, CliSrv.cancelResult);
    }

    @Test
    public void rrRegistroFallidoYCodigoVerificado() {
        // The flag is held in an array because the anonymous receiver can only capture an
        // effectively final variable.
        boolean[] avisado = {false};
        LocalBroadcastManager.getInstance(srv).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                avisado[0] = true;
            }
        }, new android.content.IntentFilter("act.verif2.fallo.detalles"));
        // A verification from one minute ago counts as current, so the expiry checked later comes
        // from the failed reply itself.
        srv.preferences.edit().putEncryptedLong("ultVerif", CliSrv.now() - 60000).commit();
        assertFalse(CliSrv.isVerificationExpired());
        // The field after ERR is encoded text, which verifyDetail holds decoded. The failure
        // notice goes out as a broadcast that is delivered only once the main looper idles.
        llega("RR,50,R,ERR,456C206E756D65726F2031322C206E6F2065732076616C69646F2E");
        assertEquals("ERR", CliSrv.verifyResult);
        assertEquals("El numero 12, no es valido.", CliSrv.verifyDetail);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(avisado[0]);
        assertTrue(CliSrv.isVerificationExpired());
        // V with OK stores the code both in memory and in the encrypted preferences under ID.
        llega("RR,51,V,OK,abcdef0123");
        assertEquals("abcdef0123", CliSrv.getAuthCode());
        assertEquals("abcdef0123", srv.getPref("ID", ""));
        // BAD sets verifyState to 3 and clears the stored ID; ERR sets 4 and NO sets 0.
        llega("RR,52,V,BAD");
        assertEquals(3, CliSrv.verifyState);
        assertEquals("", srv.getPref("ID", "x"));
        llega("RR,53,V,ERR");
        assertEquals(4, CliSrv.verifyState);
        llega("RR,54,V,NO");
        assertEquals(0, CliSrv.verifyState);
    }

    @Test
    public void rlSesionLocalidadesCodigoInvalidoYActualizacion() {
        // OK logs in and reads the encoded JSON: lstr becomes the locality label, lselstr plus ":
        // " becomes the prefix, and locdata becomes the list of localities.
        llega("RL,60,OK," + ActivityHelper.encode("{\"v\":1,\"loc\":1,\"lstr\":\"Elegí la localidad\",\"lselstr\":\"Localidad\","
                + "\"locdata\":[{\"n\":\"Rawson\",\"c\":1},{\"n\":\"Playa Unión\",\"c\":2}]}"));
        assertTrue(CliSrv.loggedIn);
        assertEquals("Elegí la localidad", CliSrv.localityLabel);
        assertEquals("Localidad: ", CliSrv.localityPrefix);
        assertEquals("Playa Unión", CliSrv.localityData.optJSONObject(1).optString("n"));
        CliSrv.setAuthCode("abc");
        srv.setPref("ID", "abc");
        // BADID logs out and clears the auth code both in memory and in the stored ID.
        llega("RL,61,BADID");
        assertFalse(CliSrv.loggedIn);
        assertEquals("", CliSrv.getAuthCode());
        assertEquals("", srv.getPref("ID", "x"));
        // UPDATE keeps the URL exactly as given.
        llega("RL,62,UPDATE,https://example.com/remis.apk");
        assertEquals("https://example.com/remis.apk", CliSrv.updateUrl);
    }

    @Test
    public void rzPresupuestoDestinoYPrecio() {
        // PA with NO sets quoteServiceState to 1 and decodes the message, while OK sets 0 and
        // keeps a panel text and count.
        llega("RZ,70,PA,NO," + ActivityHelper.encode("El servicio de presupuestos no está disponible."));
        assertEquals(1, CliSrv.quoteServiceState);
        assertEquals("El servicio de presupuestos no está disponible.", CliSrv.quoteServiceMessage);
        llega("RZ,71,PA,OK,G,\"Tarifa nocturna\",3");
        assertEquals(0, CliSrv.quoteServiceState);
        assertEquals("Tarifa nocturna", CliSrv.panelText);
        assertEquals(3, CliSrv.panelCount);
        // Set beforehand because the SP reply below ends with an empty corner field, and the test
        // expects the earlier 109 to remain.
        CliSrv.destinationCornerCode = "109";
        llega("RZ,72,SP,OK,-2597820,-3906336,\"Mitre 100\",103,100,");
        assertEquals(0, CliSrv.destinationState);
        assertEquals(Arrays.asList("-2597820", "-3906336", "Mitre 100", "103", "100", "109"),
                Arrays.asList(CliSrv.destinationLat, CliSrv.destinationLng, CliSrv.destinationName, CliSrv.destinationStreetCode, CliSrv.destinationHeight, CliSrv.destinationCornerCode));
        // SP with BAD sets destinationState to 1.
        llega("RZ,73,SP,BAD");
        assertEquals(1, CliSrv.destinationState);
        // P carries the price as a number plus an encoded note, whose HTML tags are kept as text.
        llega("RZ,74,P,M,1250," + ActivityHelper.encode("Recorrido de <b>1,4 km</b>"));
        assertEquals(1250f, CliSrv.quotePrice, 0f);
        assertEquals("Recorrido de <b>1,4 km</b>", CliSrv.quoteNote);
    }
}
