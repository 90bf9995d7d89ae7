/*
 * Tests phone-line verification from a fresh start: the number checks on the first screen,
 * confirmation surviving a rotation, and the code either typed or taken from an SMS broadcast.
 * Each path ends on the main screen with an auth code stored. Static CliSrv state is reset before
 * each test, and codes are read through DispatchServer's smsCode.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.fensavel.gael_clientes.rawsonremis.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VerificacionTest extends ConServidores {

    @Before
    public void procesoNuevo() {
        CliSrv.setAuthCode("");
        CliSrv.loggedIn = false;
        CliSrv.cancelPending = false;
        CliSrv.verifyState = 0;
    }

    Act_verif1 abrirVerif1() {
        anfitrion.abrir(Act_inicio.class);
        return anfitrion.esperar(Act_verif1.class, 20000);
    }

    void escribir(android.app.Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * Registers 280 + 4123456, the ten digits DispatchServer.register requires for a local number,
     * and confirms. It then polls smsCode every 100 ms for up to 10 s and returns null if no code
     * appeared.
     */
    String registrar(Act_verif1 v1) {
        escribir(v1, R.id.editPrefijo, "280");
        escribir(v1, R.id.editNumero, "4123456");
        v1.continuarButton.performClick();
        responder("¿Verificamos ahora?");
        anfitrion.esperar(Act_verif2.class, 5000);
        for (int i = 0; i < 100 && despacho.smsCode("2804123456") == null; i++) {
            anfitrion.paso(100);
        }
        return despacho.smsCode("2804123456");
    }

    @Test
    public void numeroLocalSeRegistraYPideElCodigo() {
        Act_verif1 v1 = abrirVerif1();
        // Act_verif1 starts an activity for result with code 9999 as soon as it opens.
        assertEquals(9999, shadowOf(v1).getNextStartedActivityForResult().requestCode);
        assertTrue(registrar(v1) != null);
        esperarTexto("Verificando línea \"2804123456\"");
    }

    @Test
    public void cadaFaltaDelNumeroTieneSuMensaje() {
        Act_verif1 v1 = abrirVerif1();
        v1.continuarButton.performClick();
        responder("Especificá el prefijo");
        escribir(v1, R.id.editPrefijo, "280");
        v1.continuarButton.performClick();
        responder("Te faltó el número");
        // 280 plus 412345 gives nine digits, one short of ten.
        escribir(v1, R.id.editNumero, "412345");
        v1.continuarButton.performClick();
        responder("Se necesitan diez dígitos");
        v1.ck_Extranjero.performClick();
        v1.continuarButton.performClick();
        responder("Especificanos el número de tu línea en tu país.");
        // With the country set to Spain, the foreign number must show with +34 before the national
        // number.
        v1.ccp.setCountryForNameCode("ES");
        escribir(v1, R.id.editNumeroEnPais, "612345678");
        v1.continuarButton.performClick();
        esperarTexto("+34 612345678");
    }

    @Test
    public void numeroConfirmadoTrasGirarLaPantalla() {
        Act_verif1 v1 = abrirVerif1();
        escribir(v1, R.id.editPrefijo, "280");
        escribir(v1, R.id.editNumero, "4123456");
        v1.continuarButton.performClick();
        esperarTexto("¿Verificamos ahora?");
        // Recreating the top activity imitates a rotation while the confirm question is open, and
        // the question must still be answerable afterwards.
        anfitrion.pila.get(anfitrion.pila.size() - 1).recreate();
        responder("¿Verificamos ahora?");
        anfitrion.esperar(Act_verif2.class, 5000);
        esperarTexto("Verificando línea \"2804123456\"");
    }

    @Test
    public void codigoEscritoVerificaLaLinea() {
        int receptores = receptores("act.verif2.ok");
        String codigo = registrar(abrirVerif1());
        Act_verif2 v2 = (Act_verif2) anfitrion.actual();
        v2.btn_VerificarAhora.performClick();
        responder("Debe especificar el código");
        v2.editCodigo.setText("1");
        v2.btn_VerificarAhora.performClick();
        // DispatchServer makes codes of 4 to 6 zero-padded digits, so "1" never matches and verify
        // answers BAD.
        responder("Código incorrecto");
        v2.editCodigo.setText(codigo);
        v2.btn_VerificarAhora.performClick();
        anfitrion.esperar(Act_princ.class, 20000);
        assertTrue(CliSrv.getAuthCode().length() > 0);
        // The auth code must also be saved in the service's ID preference.
        assertEquals(CliSrv.getAuthCode(), anfitrion.servicio().getPref("ID", ""));
        // Equal counts show the act.verif2.ok receivers were unregistered.
        assertEquals(receptores, receptores("act.verif2.ok"));
    }

    @Test
    public void codigoDelSmsSeVerificaSolo() {
        String codigo = registrar(abrirVerif1());
        // A successful SMS Retriever broadcast with the code inside the message text must verify
        // the line with nothing typed.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Tu código es " + codigo + " FA+9qCX9VSu");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        anfitrion.esperar(Act_princ.class, 20000);
        assertTrue(CliSrv.getAuthCode().length() > 0);
    }
}
