/*
 * Waits for the SMS code for CliSrv.verifyNumber and submits it, working with CliSrv only through
 * its shared static fields. A poll task runs every 300 ms on the main thread. It reads
 * verifyResult, commandFailed, verifyState and the auth code, and turns each condition into a
 * local broadcast. The receiver registered in onCreate maps each broadcast to a dialog or to
 * navigation. States 2 and 5 show the loading view, and a non-empty auth code ends the screen by
 * opening Act_princ. onDestroy stops the poll and unregisters the receiver, so the handler and
 * receiver live exactly as long as the screen.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_verif2 extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener {

    LinearLayout ll_Codigo;
    LinearLayout ll_Verificando;
    EditText editCodigo;
    TextView txt_Titulo;
    TextView txt_Detalles;
    TextView txt_Sufijo;
    Button btn_ReEnviar;
    Button btn_VerificarAhora;
    int iterations = 0;
    GifImageView gif_loading;

    /**
     * Shows a non-cancelable informational dialog tagged "msg_id_" plus the id, dismissing any
     * earlier dialog with the same tag so the same id never stacks.
     */
    public void showMessage(int id, String title, String message) {
        DialogFragment newFragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String fragmentTag = "msg_id_" + String.valueOf(id);
        Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        newFragment.setArguments(args);
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), fragmentTag);
    }

    @Override
    public void onDialogResult(int id, int result) {
        // Id 1 returns to number entry. Id 999 is the service-failure dialog, and closing it
        // closes this screen. Id 0 messages need no action.
        if (id == 1) {
            Intent intent = new Intent(this, Act_verif1.class);
            startActivity(intent);
            finish();
        }
        if (id == 999) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_verif2);
        if (CliSrv.verifyNumber.length() == 0)
            CliSrv.getVerificationAge();
        ll_Codigo = (LinearLayout) findViewById(R.id.ll_codigo);
        ll_Verificando = (LinearLayout) findViewById(R.id.ll_verificando);
        editCodigo = (EditText) findViewById(R.id.editCodigo);
        btn_VerificarAhora = (Button) findViewById(R.id.btn_VerificarAhora);
        btn_VerificarAhora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editCodigo.getText().toString().length() == 0) {
                    showMessage(0,
                            "Debe especificar el código",
                            "Debe especificar los dígitos del código.");
                }
                else {
                    submitCode(editCodigo.getText().toString());
                }
            }
        });
        gif_loading = (GifImageView) findViewById(R.id.GifImageView_cargando);
        gif_loading.setGifImageResource(R.drawable.cargando1);
        gif_loading.setVisibility(View.GONE);
        txt_Titulo = (TextView) findViewById(R.id.txt_titVerif);
        txt_Detalles = (TextView) findViewById(R.id.txt_DetallesVerif);
        txt_Sufijo = (TextView) findViewById(R.id.txt_Sufijo);
        btn_ReEnviar = (Button) findViewById(R.id.btn_VerificarOtraVez);
        btn_ReEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Act_verif2.this, Act_verif1.class);
                startActivity(intent);
                finish();
            }
        });

        // Called before the first poll so the resend button text and the visible views match the
        // current state immediately.
        updateState();
        txt_Titulo.setText("Verificando línea \"" + CliSrv.verifyNumber + "\"");
        txt_Detalles.setText("Estamos enviando un mensaje de texto (SMS) a la línea " +
                "especificada (" + CliSrv.verifyNumber + "). Por favor, esperá " +
                "mientras se recibe el mensaje. Si recibiste el mensaje y no se completó " +
                "automáticamente escribí los dígitos que figuran en el mensaje.");
        txt_Sufijo.setText("-DemoCab");

        ll_Verificando.setVisibility(View.GONE);

        useSoftwareLayer();

        if (handler == null)
            handler = new Handler();
        // Any earlier post is removed first, so pollTask is never queued twice. A delay of 0 runs
        // the first poll on the next pass of the main loop.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 0);

        // The filter carries all six actions, and the receiver below branches on the exact action
        // string.
        filter.addAction(bcast_verif_ok);
        filter.addAction(bcast_error_inicio);
        filter.addAction(bcast_fallo_detalles);
        filter.addAction(bcast_imposible_verificar);
        filter.addAction(bcast_error_codigo);
        filter.addAction(bcast_error_codigo2);

        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(bcast_error_inicio)) {
                    showMessage(0,
                            "Imposible registrar",
                            "No se pudo iniciar el proceso de registración. Por favor, " +
                                    "volvé a intentarlo en un instante.");
                }
                if (action.equals(bcast_fallo_detalles)) {
                    // failureShown limits the failure dialog to one per screen instance. The poll
                    // also stops sending this broadcast once the flag is set.
                    if (!failureShown) {
                        failureShown = true;
                        // Falls back to a generic explanation when the service supplied no detail
                        // text.
                        if (CliSrv.verifyDetail.length() == 0)
                            CliSrv.verifyDetail = "Es posible que el servicio " +
                                    "se encuentre suspendido o limitado.\n\nPor favor, " +
                                    "intentalo más tarde o comunicate con la empresa.";

                        // Uses id 999 so that dismissing this dialog finishes the screen through
                        // onDialogResult.
                        showMessage(999, "No se pudo iniciar la registración",
                                CliSrv.verifyDetail);
                    }
                }
                if (action.equals(bcast_imposible_verificar)) {
                    showMessage(0,
                            "Imposible verificar",
                            "No se pudo realizar la verificación ahora. No fue posible " +
                                    "enviar la solicitud al servicio. Por favor, verificá " +
                                    "la conexión a Internet de tu equipo y volvé a " +
                                    "intentarlo.");
                }
                if (action.equals(bcast_error_codigo)) {
                    showMessage(0,
                            "Código incorrecto",
                            "El código que indicaste no es correcto.\n\nNota: Si recibiste " +
                                    "varios códigos indicanos el último código que hayas " +
                                    "recibido");
                }
                if (action.equals(bcast_error_codigo2)) {
                    showMessage(0,
                            "Error al enviar el código",
                            "Hubo un problema al enviar el código. Volvé a " +
                                    "intentarlo en un momento, o comunicate con la " +
                                    "empresa. ¡Muchas gracias!");
                }
                if (action.equals(bcast_verif_ok)) {
                    finish();
                    // Setting cancelPending makes the poll's completion check false from then on,
                    // so this screen's success path does not fire again.
                    CliSrv.cancelPending = true;
                    Intent intent1 = new Intent(Act_verif2.this, Act_princ.class);
                    startActivity(intent1);
                }
            }
        };
        // Registered through LocalBroadcastManager, so only broadcasts sent within this process by
        // broadcastIntent reach it. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    BroadcastReceiver resultReceiver;
    /**
     * Private action names that link the poll task to the receiver.
     */
    private final static String bcast_verif_ok = "act.verif2.ok";
    private final static String bcast_error_inicio = "act.verif2.error.inicio";
    private final static String bcast_fallo_detalles = "act.verif2.fallo.detalles";
    private final static String bcast_imposible_verificar = "act.verif2.imposible.verificar";
    private final static String bcast_error_codigo = "act.verif2.error.codigo";
    private final static String bcast_error_codigo2 = "act.verif2.error.codigo2";
    IntentFilter filter = new IntentFilter();

    Handler handler = null;

    void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            iterations++;
            // A non-empty verifyResult other than "OK" counts as a failure. The broadcast repeats
            // on each poll until the receiver sets failureShown.
            if (!failureShown) {
                if (CliSrv.verifyResult.length() > 0) {
                    if (!CliSrv.verifyResult.equals("OK")) {
                        broadcastIntent(new Intent(bcast_fallo_detalles));
                    }
                }
            }
            // A failed command with verifyState 0 reports a start-up error. Any other state reports
            // that the request could not be sent. Both flags are reset so the error is reported
            // once.
            if (CliSrv.commandFailed) {
                if (CliSrv.verifyState == 0)
                    broadcastIntent(new Intent(bcast_error_inicio));
                else
                    broadcastIntent(new Intent(bcast_imposible_verificar));
                CliSrv.verifyState = 0;
                CliSrv.commandFailed = false;
            }
            // State 2 carries an automatically received code in receivedSmsCode. submitCode moves
            // the state to 5, so the code is submitted only once.
            if (CliSrv.verifyState == 2)
                submitCode(CliSrv.receivedSmsCode);
            // States 3 and 4 are reset to 0 as they are reported, so each code error produces one
            // dialog and the next updateState brings the code form back.
            if (CliSrv.verifyState == 3) {
                CliSrv.verifyState = 0;
                broadcastIntent(new Intent(bcast_error_codigo));
            }
            if (CliSrv.verifyState == 4) {
                CliSrv.verifyState = 0;
                broadcastIntent(new Intent(bcast_error_codigo2));
            }

            updateState();

            // Rescheduling stops once an auth code exists and cancelPending is false, and the
            // success broadcast is sent. Otherwise the task posts itself again 300 ms later.
            if (CliSrv.getAuthCode().length() > 0 && !CliSrv.cancelPending) {
                broadcastIntent(new Intent(bcast_verif_ok));
            }
            else {
                handler.postDelayed(this, 300);
            }
        }
    };

    /**
     * The resend button is enabled only when CliSrv reports the verification expired and more than
     * 4 seconds have passed since lastVerifyTime. While it is disabled, it shows a countdown from
     * 5 minutes. For example, an age of 75 s gives v = 225 and the label "(Espere 3:45)".
     */
    void updateState() {
        boolean enabled = CliSrv.isVerificationExpired();
        if (CliSrv.toSeconds(CliSrv.now() - CliSrv.lastVerifyTime) <= 4)
            enabled = false;
        btn_ReEnviar.setEnabled(enabled);
        if (!enabled) {
            long v = 5 * 60 - CliSrv.getVerificationAge();
            String time = String.format("%d:%02d", v / 60, v % 60);
            btn_ReEnviar.setText("Verificar línea otra vez\n(Espere " + time + ")");
        }
        else btn_ReEnviar.setText("Verificar línea otra vez");

        // In states 2 and 5 a code is received or being sent, so the loading view replaces the
        // code form. The GIF's visibility records the current mode, so views change only on a
        // transition, not on every poll.
        if (CliSrv.verifyState == 2 || CliSrv.verifyState == 5) {
            if (gif_loading.getVisibility() == View.GONE) {
                ll_Verificando.setVisibility(View.VISIBLE);
                gif_loading.setVisibility(View.VISIBLE);
                ll_Codigo.setVisibility(View.GONE);
                btn_VerificarAhora.setVisibility(View.GONE);
                btn_ReEnviar.setVisibility(View.GONE);
            }
        }
        else {
            if (gif_loading.getVisibility() == View.VISIBLE) {
                gif_loading.setVisibility(View.GONE);
                ll_Verificando.setVisibility(View.GONE);
                ll_Codigo.setVisibility(View.VISIBLE);
                btn_VerificarAhora.setVisibility(View.VISIBLE);
                btn_ReEnviar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    /**
     * Puts the loading GIF's view on a software layer. The API 11 check guards setLayerType, which
     * is unavailable below it.
     */
    void useSoftwareLayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View myView = findViewById(R.id.GifImageView_cargando);
            myView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * The state is set to 5 before the code is sent. The next poll therefore does not resubmit a
     * state-2 code, and updateState switches to the loading view.
     */
    void submitCode(String code) {
        CliSrv.verifyState = 5;
        CliSrv.sendVerificationCode(code);
    }

    private boolean failureShown = false;
}
