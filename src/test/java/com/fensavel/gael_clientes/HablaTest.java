/*
 * Sends text through the service's speakText and reads back what the Robolectric TextToSpeech
 * shadow last received, to check how notices are rewritten before they are spoken. Setup installs
 * a fresh SpeechSynthesizer and reports its engine as initialised, because nothing reaches the
 * shadow without a successful onInit.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** What the speech engine is given for a notice: abbreviations, amounts, hours and dates in words. */
@RunWith(RobolectricTestRunner.class)
public class HablaTest {
    ServiceController<CliSrv> servicio;
    CliSrv srv;

    @Before
    public void crear() {
        Anfitrion.cifradoDeAndroid();
        servicio = Robolectric.buildService(CliSrv.class).create();
        srv = servicio.get();
        srv.ttsEngine = new SpeechSynthesizer(srv);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void destruir() {
        servicio.destroy();
    }

    /**
     * Collapses runs of whitespace to one space and trims the result, so the expected strings
     * don't depend on the spacing the rewrite leaves behind.
     */
    String dicho(String texto) {
        srv.speakText(texto);
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().replaceAll("\\s+", " ").trim();
    }

    @Test
    public void abreviaturasNombresYSimbolosSeDicenEnPalabras() {
        // Abbreviations are expanded (p/ to para, Av. to avenida, c/ to con), and a comma pause
        // goes before numbers. The bracketed time and the long run of digits are dropped, and
        // Tucuman gains its accent.
        assertEquals("móvil , 7 para avenida general paz esquina tucumán con buenos aires tel",
                dicho("Móvil 7 p/ Av. Gral. Paz esq. Tucuman c/ Bs. As (12:30:45) tel 02804123456789"));
    }

    @Test
    public void importesHorasYFechasSeDicenEnPalabras() {
        // 1500,50 becomes pesos and centavos, 25/12 becomes 25 de diciembre, 9:30 hs becomes hours
        // and minutes, and 20.00 hs is said as en punto. 45/13 is not a valid date, so it stays as
        // two numbers.
        assertEquals("viaje , 1500 pesos con , 50 centavos el , 25 de diciembre a las , 9 horas , 30 minutos"
                        + " y , 20 horas en punto , 45 , 13",
                dicho("Viaje $ 1500,50 el 25/12 a las 9:30 hs y 20.00 hs, 45/13"));
    }
}
