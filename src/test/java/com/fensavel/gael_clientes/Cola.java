/*
 * Reads CliSrv's private command queue by reflection. comando fetches one slot of pendingCommands,
 * pendientes and numero read the live commands, envejecer shifts the first command's send time,
 * and salida takes the lines waiting to go out.
 */
package com.fensavel.gael_clientes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** CliSrv's command queue and outgoing lines, which the app keeps to itself. */
final class Cola {

    /**
     * A Class owner reads a static field; any other object reads an instance field of its own
     * class. A missing field fails the test.
     */
    static Object leer(Object dueño, String nombre) {
        try {
            Field f = (dueño instanceof Class ? (Class<?>) dueño : dueño.getClass()).getDeclaredField(nombre);
            f.setAccessible(true);
            return f.get(dueño instanceof Class ? null : dueño);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object comando(int i) {
        CliSrv.initCommandQueue();
        return ((Object[]) leer(CliSrv.class, "pendingCommands"))[i];
    }

    /** Texts (with their numbers) of the commands still to be sent or answered, in order. */
    static List<String> pendientes() {
        List<String> lista = new ArrayList<>();
        // Stops at the first slot with no retries left, or after 50 slots, treating the live
        // commands as those at the front of the array.
        for (int i = 0; i < 50 && reintentos(i) > 0; i++) {
            lista.add((String) leer(comando(i), "text"));
        }
        return lista;
    }

    static int reintentos(int i) {
        return (int) leer(comando(i), "retriesLeft");
    }

    /** The number of the pending command of this type and subtype, e.g. ("QZ", "PA"). */
    static String numero(String tipo, String subtipo) {
        for (String t : pendientes()) {
            if (CliSrv.getCsvField(t, 0).equals(tipo) && CliSrv.getCsvField(t, 2).equals(subtipo)) {
                return CliSrv.getCsvField(t, 1);
            }
        }
        return null;
    }

    /** Makes the first command look sent ms earlier. */
    static void envejecer(long ms) {
        try {
            Field f = comando(0).getClass().getDeclaredField("time");
            f.setAccessible(true);
            // Moving the send time back by ms makes the next timeout check treat the command as
            // sent that long ago.
            f.setLong(comando(0), f.getLong(comando(0)) - ms);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Takes the lines queued for the server, decoded. */
    @SuppressWarnings("unchecked")
    static List<String> salida() {
        // getAndSet(null) empties the buffer as it reads it. Each line's first character is a
        // prefix that is dropped before the Base64 is decoded.
        String s = ((AtomicReference<String>) leer(CliSrv.class, "outgoingBuffer")).getAndSet(null);
        List<String> lineas = new ArrayList<>();
        for (String l : s == null ? new String[0] : s.split("\n")) {
            lineas.add(ActivityHelper.decode(l.substring(1)));
        }
        return lineas;
    }

    static void vaciar() {
        while (reintentos(0) > 0) {
            CliSrv.removeCommandAt(0);
        }
        // Also discards queued output, so the next salida() call starts empty.
        salida();
    }
}
