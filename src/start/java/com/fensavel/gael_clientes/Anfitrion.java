/*
 * Drives the app under Robolectric in place of the Android system. Each call to paso runs atender,
 * which drains the shadow application's queues of started services and activities into one CliSrv
 * controller and a stack of activity controllers. It then drops finished activities and lets
 * mostrar record the screen if it changed. abrir, esperar and the tests read the top of that stack
 * through actual, and describir walks its views to collect the texts used both in assertions and
 * in the printed trace.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android system's part for runs under Robolectric: it creates CliSrv when the app starts it,
 * hands it each later start, opens each activity that the app starts, closes the ones that finish,
 * and lets the app's clock run with the wall clock. With a folder, it prints each screen the app
 * reaches (its visible texts and those of an open dialog) and writes a PNG of it there.
 */
public class Anfitrion {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sistema = shadowOf(app);
    /**
     * Controllers of the live activities in launch order; the last one is the screen on top.
     */
    final List<ActivityController<? extends Activity>> pila = new ArrayList<>();
    /** The activities the app started in other apps (a web page, the dialer), which it skips. */
    public final List<Intent> otras = new ArrayList<>();
    /**
     * Created on the first service start and reused for every later one, so the app only ever sees
     * one CliSrv instance.
     */
    ServiceController<CliSrv> servicio;
    /**
     * Start id passed to each startCommand, counting 1, 2, 3 and so on across the whole run.
     */
    int inicios = 0;
    File carpeta;
    /**
     * Description of the last recorded screen. mostrar compares against it so that an unchanged
     * screen is neither printed nor drawn again.
     */
    String ultimaPantalla = "";
    int pantallas = 0;

    public Anfitrion(File carpeta) {
        this.carpeta = carpeta;
        cifradoDeAndroid();
    }

    /** Android's cipher provider first, as on a device: the JVM's own refuses the preferences' salt. */
    public static void cifradoDeAndroid() {
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Starts the activity through the application, as the app itself would. A zero-length paso
     * then turns that start into a set-up controller on the stack.
     */
    public Activity abrir(Class<? extends Activity> clase) {
        app.startActivity(new Intent(app, clase).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        paso(0);
        return actual();
    }

    public Activity actual() {
        return pila.isEmpty() ? null : pila.get(pila.size() - 1).get();
    }

    public CliSrv servicio() {
        return servicio == null ? null : servicio.get();
    }

    /** Runs the app for about ms milliseconds of both clocks. */
    public void paso(long ms) {
        // The do-while runs atender at least once, even for ms 0. Otherwise each round sleeps 20
        // ms of real time and idles the main looper by 20 ms, so paso(1000) moves both clocks
        // about 1000 ms over roughly 50 rounds.
        long fin = System.currentTimeMillis() + ms;
        do {
            atender();
            if (ms > 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            atender();
        } while (System.currentTimeMillis() < fin);
    }

    /** Runs the app until the screen on top is of the given class, or fails after ms. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T esperar(Class<T> clase, long ms) {
        long fin = System.currentTimeMillis() + ms;
        // Polls in 50 ms steps. The deadline is checked only between steps, so a failure can come
        // up to one step late, and it reports the current screen.
        while (!clase.isInstance(actual())) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("No se llegó a " + clase.getSimpleName() + "; en pantalla: " + describir());
            }
            paso(50);
        }
        return (T) actual();
    }

    void atender() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services are handled before activities, so a screen started in the same round finds
        // CliSrv already created.
        while ((intent = sistema.getNextStartedService()) != null) {
            if (servicio == null) {
                servicio = Robolectric.buildService(CliSrv.class, intent).create();
            }
            servicio.withIntent(intent).startCommand(0, ++inicios);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = sistema.getNextStartedActivity()) != null) {
            String nombre = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            // An intent outside this package, or one with no component, is recorded in otras and
            // never opened.
            if (!nombre.startsWith(getClass().getPackage().getName())) {
                otras.add(intent);
                continue;
            }
            try {
                Class<? extends Activity> clase = Class.forName(nombre).asSubclass(Activity.class);
                // The old top is paused and stopped before the new one is set up, unless it is
                // already finishing; in that case the loop below destroys it.
                if (!pila.isEmpty() && !actual().isFinishing()) {
                    pila.get(pila.size() - 1).pause().stop();
                }
                pila.add(Robolectric.buildActivity(clase, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean cerroArriba = false;
        // Walks from the top down, so removing by index does not shift entries still to be
        // visited. Only the top is paused and stopped before destroy, because lower entries were
        // already stopped when they were covered.
        for (int i = pila.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = pila.get(i);
            if (c.get().isFinishing()) {
                if (i == pila.size() - 1) {
                    c.pause().stop();
                    cerroArriba = true;
                }
                c.destroy();
                pila.remove(i);
            }
        }
        // When the top activity finished, the one now uncovered is restarted and resumed, as when
        // returning to a screen.
        if (cerroArriba && !pila.isEmpty()) {
            pila.get(pila.size() - 1).restart().resume();
        }
        mostrar();
    }

    /** The visible texts of the screen on top and of its open dialog. */
    public String describir() {
        Activity a = actual();
        if (a == null) {
            return "(ninguna)";
        }
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(":");
        textos(a.getWindow().getDecorView(), sb);
        Dialog d = dialogo();
        if (d != null) {
            sb.append("\n  [diálogo]");
            textos(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    public Dialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    void textos(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty field falls back to its hint, so an unfilled input still shows what it asks
            // for. Newlines become spaces so each text stays on one line of the description.
            if (t.length() == 0) {
                t = ((TextView) v).getHint();
            }
            if (t != null && t.length() > 0) {
                sb.append("\n  ").append(t.toString().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    void mostrar() {
        if (carpeta == null || actual() == null) {
            return;
        }
        String pantalla = describir();
        if (pantalla.equals(ultimaPantalla)) {
            return;
        }
        ultimaPantalla = pantalla;
        System.out.println("== Pantalla " + (++pantallas) + " ==\n" + pantalla);
        carpeta.mkdirs();
        // Files are numbered by screen count. For example, the third recorded screen on Act_princ
        // is 03_Act_princ.png, and its dialog, if any, is 03_Act_princ_dialogo.png.
        String nombre = String.format("%02d_%s", pantallas, actual().getClass().getSimpleName());
        dibujar(actual().getWindow().getDecorView(), new File(carpeta, nombre + ".png"));
        if (dialogo() != null) {
            dibujar(dialogo().getWindow().getDecorView(), new File(carpeta, nombre + "_dialogo.png"));
        }
    }

    void dibujar(View v, File archivo) {
        // A view that has not been laid out has zero size and cannot back a bitmap, so it is
        // skipped.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            System.out.println("No se pudo escribir " + archivo + ": " + e);
        }
    }
}
