/*
 * Checks that the options screen shows its defaults, keeps saved changes, and on back discards
 * unsaved ones only after asking. Each check reopens Act_opciones to read what was stored, instead
 * of reading the old screen's widgets.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpcionesTest extends ConServidores {

    @Test
    public void guardarConservaYVolverPreguntaAntesDeDescartar() {
        // With no session, start-up ends on line verification, and the options screen is opened on
        // top of it.
        anfitrion.abrir(Act_inicio.class);
        anfitrion.esperar(Act_verif1.class, 20000);
        Act_opciones o = (Act_opciones) anfitrion.abrir(Act_opciones.class);
        // Speech starts off, and its test button stays disabled until the checkbox is ticked.
        assertFalse(o.ttsCheckBox.isChecked() || o.testTtsButton.isEnabled());
        assertTrue(o.notifyAssignedCheck.isChecked() && o.notifyHomeCheck.isChecked());
        o.ttsCheckBox.performClick();
        assertTrue(o.testTtsButton.isEnabled());
        o.notifyAssignedCheck.performClick();
        o.messageEdit.setText("Tocar timbre");
        o.saveButton.performClick();
        anfitrion.paso(500);
        // The flag is read back from the service's preferences, where getting the default true
        // would mean it was never written.
        assertFalse(anfitrion.servicio().preferences.getBoolean("Aviso_Movil_Asignado", true));

        o = (Act_opciones) anfitrion.abrir(Act_opciones.class);
        assertTrue(o.ttsCheckBox.isChecked() && o.notifyHomeCheck.isChecked());
        assertFalse(o.notifyAssignedCheck.isChecked());
        assertEquals("Tocar timbre", o.messageEdit.getText().toString());
        o.ttsCheckBox.performClick();
        o.messageEdit.setText("Otro");
        // Back with unsaved edits asks for confirmation first. Answering returns to the screen
        // below, and the reopened options still show the saved values, with neither "Otro" nor the
        // unticked speech.
        o.onBackPressed();
        responder("¿Salir sin guardar cambios?");
        anfitrion.esperar(Act_verif1.class, 5000);

        o = (Act_opciones) anfitrion.abrir(Act_opciones.class);
        assertTrue(o.ttsCheckBox.isChecked());
        assertEquals("Tocar timbre", o.messageEdit.getText().toString());
    }
}
