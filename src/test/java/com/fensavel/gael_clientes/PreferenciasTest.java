/*
 * Checks EncryptedSharedPreferences end to end. Typed values written through its editor come back
 * with their types, while the plain SharedPreferences file under the same name holds neither the
 * key names nor the values in the clear. It then checks CliSrv's address history, kept in those
 * preferences, through saving, replacing, removing and reloading.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The encrypted preferences and the address history kept in them. */
@RunWith(RobolectricTestRunner.class)
public class PreferenciasTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void equipo() {
        // Runs before any encrypted preferences are created in each test.
        Anfitrion.cifradoDeAndroid();
    }

    @Test
    public void valoresSeGuardanCifradosYVuelvenConSuTipo() {
        EncryptedSharedPreferences.create(app, "CliSrv", 0).edit()
                .putEncryptedString("Def_Msg_Pedidos", "Timbre 2, Ñandú").putEncryptedInt("hist_elem", 3)
                .putEncryptedLong("ultVerif", 1718000000000L).putEncryptedBoolean("Aviso_Movil_Asignado", false)
                .putEncryptedFloat("zoom", 15.5f).commit();
        EncryptedSharedPreferences prefs = EncryptedSharedPreferences.create(app, "CliSrv", 0);
        assertEquals("Timbre 2, Ñandú", prefs.getString("Def_Msg_Pedidos", ""));
        assertEquals(3, prefs.getInt("hist_elem", 0));
        assertEquals(1718000000000L, prefs.getLong("ultVerif", 0));
        assertFalse(prefs.getBoolean("Aviso_Movil_Asignado", true));
        assertEquals(15.5f, prefs.getFloat("zoom", 0), 0f);
        // A key that was never written returns the default passed in, for ints and booleans alike.
        assertEquals(7, prefs.getInt("falta", 7));
        assertTrue(prefs.getBoolean("falta", true));
        // Read without decryption, the file has exactly one entry per value written, and none of
        // them is under its plain name or holds its plain text.
        Map<String, ?> crudo = app.getSharedPreferences("CliSrv", 0).getAll();
        assertEquals(5, crudo.size());
        assertTrue(Collections.disjoint(crudo.keySet(), Arrays.asList("Def_Msg_Pedidos", "hist_elem", "ultVerif", "Aviso_Movil_Asignado", "zoom")));
        assertTrue(Collections.disjoint(crudo.values(), Arrays.asList("Timbre 2, Ñandú", "3", "1718000000000", "false", "15.5")));
        // removeKey removes only the named entry and leaves the rest in place.
        prefs.edit().removeKey("zoom").commit();
        assertFalse(prefs.contains("zoom"));
        assertTrue(prefs.contains("hist_elem"));
    }

    @Test
    public void historialGuardaReemplazaYBorraDirecciones() {
        CliSrv.saveHistoryItem(app, "Belgrano 500", "102", "500", "");
        CliSrv.saveHistoryItem(app, "Mitre 100", "103", "100", "");
        // This has the same street code and height as the first entry, so it replaces Belgrano 500
        // instead of adding a second entry, and the list keeps it first. The corner entry has no
        // height and stays separate.
        CliSrv.saveHistoryItem(app, "Casa: Belgrano 500", "102", "500", "");
        CliSrv.saveHistoryItem(app, "Belgrano y Alem", "102", "", "109");
        assertEquals(Arrays.asList("Casa: Belgrano 500", "Mitre 100", "Belgrano y Alem"), direcciones());
        CliSrv.removeHistory(app, "Mitre 100");
        // Clearing the in-memory list before loadHistory shows that the removal and the remaining
        // entries were actually persisted.
        CliSrv.historyItems.clear();
        CliSrv.loadHistory(app);
        assertEquals(Arrays.asList("Casa: Belgrano 500", "Belgrano y Alem"), direcciones());
        CliSrv.HistoryItem esquina = CliSrv.historyItems.get(1);
        // An empty height survives the round trip as "", next to the corner code.
        assertEquals(Arrays.asList("102", "", "109"), Arrays.asList(esquina.code, esquina.height, esquina.corner));
        // History entries are stored encrypted, so the raw file never shows the street name.
        assertFalse(app.getSharedPreferences("CliSrv", 0).getAll().toString().contains("Belgrano"));
    }

    List<String> direcciones() {
        List<String> lista = new ArrayList<>();
        for (CliSrv.HistoryItem h : CliSrv.historyItems) {
            lista.add(h.address);
        }
        return lista;
    }
}
