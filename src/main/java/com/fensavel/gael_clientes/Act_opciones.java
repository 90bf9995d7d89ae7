/*
 * A settings screen for notifications, backed by the encrypted preferences file "CliSrv". On
 * creation it loads saved values into the controls. Save writes them back to the file, updates the
 * `CliSrv` notify flags, starts or stops TTS, and closes the screen. The tone buttons open the
 * system ringtone picker, and `onActivityResult` stores the chosen URI under the key that matches
 * the request code. Back asks for confirmation through a `ConfirmDialogFragment` and leaves
 * without saving if the answer is yes.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_opciones extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener {

    // Controles
    Button ringtoneAssignedButton;
    Button ringtoneHomeButton;
    Button saveButton;
    Button testTtsButton;
    CheckBox ttsCheckBox;
    CheckBox notifyAssignedCheck;
    CheckBox notifyHomeCheck;
    EditText messageEdit;


    /**
     * Set to this activity in onCreate before any other method runs; every preference read or
     * write and every TTS call in this class goes through it.
     */
    Context context;

    // Cuadros

    @Override
    public void onDialogResult(int id, int result) {

        // Only dialog id 1, the exit question, is handled; `showMessage` is always called with id
        // 0 here, so its result is ignored.
        switch(id) {

            // Cerrar
            case 1:
                // A result of 1 means the user confirmed leaving, so the activity closes without
                // calling `saveSettings` and unsaved edits are dropped.
                if(result == 1) {
                    finish();
                }
                break;

        }

    }

    /**
     * Shows a cancelable yes/no dialog whose answer comes back through `onDialogResult` with the
     * same id.
     */
    public void showQuestion(int id, String title, String message) {

        ConfirmDialogFragment f = new ConfirmDialogFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The tag "msg_id_" plus the id makes each id map to one dialog; an older dialog with the
        // same id is dismissed and removed before the new one is shown.
        Fragment prev = manager.findFragmentByTag("msg_id_" + id);
        if(prev != null) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        transaction.commit();

        f.setArguments(args);
        // `show` commits its own transaction under the same tag, so a later call can find this
        // dialog and replace it.
        f.show(getSupportFragmentManager(), "msg_id_" + id);

    }


    /**
     * Same as `showQuestion`, but with "is_question" false and `setCancelable(false)`, so the
     * dialog can only be closed through its own button.
     */
    public void showMessage(int id, String title, String message) {

        ConfirmDialogFragment f = new ConfirmDialogFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("msg_id_" + id);
        if(prev != null) {
            ((DialogFragment) prev).dismiss();
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        transaction.commit();

        f.setArguments(args);
        f.setCancelable(false);
        f.show(getSupportFragmentManager(), "msg_id_" + id);

    }


    /**
     * Opens the system picker for notification tones; id 1 selects the assigned-order tone and id
     * 2 the mobile-at-address tone, and the id is reused as the request code.
     */
    void pickRingtone(int id) {

        String Titulo;
        Uri incoming = null;
        EncryptedSharedPreferences sp = EncryptedSharedPreferences.create(context, "CliSrv", 0);
        Titulo = "";

        // While TTS is checked, tones are not used, so the picker is not opened and only an
        // informational message is shown.
        if(ttsCheckBox.isChecked()) {
            showMessage(0, "TTS está activado", "El servicio de texto a voz (TTS) está activado y el sistema usará el servicio para hacer el aviso. Para utilizar un tono, por favor desactivá TTS.");
            return;

        }

        // Any id other than 1 or 2 leaves the title empty and the existing URI null.
        if(id == 1) {
            incoming = Uri.parse(sp.getString("Tono_Asignado", ""));
            Titulo = "Tono para pedido asignado";
        }

        if(id == 2) {
            incoming = Uri.parse(sp.getString("Tono_Domicilio", ""));
            Titulo = "Tono para móvil en el domicilio";
        }


        final Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Titulo);
        // Passes the stored URI so the picker starts with the current tone selected.
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, incoming);
        startActivityForResult(i, id);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK is handled; if the picker is cancelled, nothing is written and the stored
        // tone stays unchanged.
        EncryptedSharedPreferences sp = EncryptedSharedPreferences.create(context, "CliSrv", 0);

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {

            // A null picked URI, such as when no tone is chosen, is stored as an empty string
            // rather than being skipped.
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
                editor.putEncryptedString("Tono_Asignado", uri.toString());
                editor.apply();
            } else {
                EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
                editor.putEncryptedString("Tono_Asignado", "");
                editor.apply();
            }

         }

        if (resultCode == Activity.RESULT_OK && requestCode == 2) {

            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
                editor.putEncryptedString("Tono_Domicilio", uri.toString());
                editor.apply();
            } else {
                EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
                editor.putEncryptedString("Tono_Domicilio", "");
                editor.apply();
            }

        }

    }

    @Override
    public void onBackPressed() {

        // Uses dialog id 1 so that `onDialogResult` can close the activity when the user answers
        // yes.
        showQuestion(1,"¿Salir sin guardar cambios?", "¿Querés realmente salir de esta sección sin guardar los cambios realizados?");

    }

    // Inicio
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActivityHelper.prepareActivity(this);

        context = this;

        // CrearVista
        setContentView(R.layout.act_opciones);
        saveButton = findViewById(R.id.btn_GuardarOpciones);
        ringtoneAssignedButton = findViewById(R.id.btn_TonoAsignar);
        ringtoneHomeButton = findViewById(R.id.btn_TonoDomicilio);
        testTtsButton = findViewById(R.id.btn_TestTTS);

        ttsCheckBox = findViewById(R.id.ck_tts);
        // Keeps the test button enabled only while TTS is checked, matching the state that
        // `loadSettings` sets on startup.
        ttsCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                testTtsButton.setEnabled(ttsCheckBox.isChecked());

            }

        });

        notifyAssignedCheck = findViewById(R.id.ck_avisar_movil_asignado);
        notifyHomeCheck = findViewById(R.id.ck_avisar_movil_en_domicilio);

        messageEdit = findViewById(R.id.et_defMensaje);

        // Cargar opciones
        loadSettings();

        // TTS probar
        testTtsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Starts the TTS service before sending the sample sentence, so the test works
                // even before the settings are saved.
                CliSrv.startTts(context);
                CliSrv.sendTtsText(context, "Este es un ejemplo del servicio de texto a voz de tu teléfono.");

            }

        });

        // Guardar
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Settings are written before the activity closes; Save is the only path that
                // persists changes.
                saveSettings();
                finish();

            }

        });

        ringtoneAssignedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pickRingtone(1);

            }

        });

        ringtoneHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pickRingtone(2);
            }

        });

    }

    /**
     * Reads TTS and the default message from the preferences file, but takes both notify
     * checkboxes from the current `CliSrv` static fields.
     */
    void loadSettings() {

        EncryptedSharedPreferences sp = EncryptedSharedPreferences.create(context, "CliSrv", 0);

        // Usar TTS
        String SP_TTS = sp.getString("Enable_TTS","");
        // Only the exact string "TRUE" checks the box; a missing key, read as "", leaves it
        // unchecked.
        ttsCheckBox.setChecked(SP_TTS.equals("TRUE"));

        // Mensaje predeterminado
        String SP_DefMsg = sp.getString("Def_Msg_Pedidos","");
        messageEdit.setText(SP_DefMsg);

        // Avisar móvil asignado
        notifyAssignedCheck.setChecked(CliSrv.notifyAssigned);

        // Avisar móvil en domicilio
        notifyHomeCheck.setChecked(CliSrv.notifyArriving);

        // Runs after the TTS checkbox is set from preferences, so the button state matches the
        // loaded value.
        testTtsButton.setEnabled(ttsCheckBox.isChecked());

    }

    /**
     * Writes each value with its own editor and `apply()` call. The notify flags are first copied
     * into `CliSrv` so that other code sees them at once, and are then saved as booleans.
     */
    void saveSettings() {

        EncryptedSharedPreferences sp = EncryptedSharedPreferences.create(context, "CliSrv", 0);

        // Usar TTS
        if(ttsCheckBox.isChecked()) {
            EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
            editor.putEncryptedString("Enable_TTS", "TRUE");
            editor.apply();
        } else {
            EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
            editor.putEncryptedString("Enable_TTS", "FALSE");
            editor.apply();
        }
        // Starts or stops the TTS service right away to match the new choice, instead of waiting
        // for the next launch.
        if (ttsCheckBox.isChecked()) {
            CliSrv.startTts(context);
        } else {
            CliSrv.stopTts(context);
        }

        // Mensaje predeterminado
        EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
        // Saves the message text as typed; an empty field is stored as an empty string.
        editor.putEncryptedString("Def_Msg_Pedidos", messageEdit.getText().toString());
        editor.apply();

        // Avisar móvil asignado
        CliSrv.notifyAssigned = notifyAssignedCheck.isChecked();

        // Avisar móvil en domicilio
        CliSrv.notifyArriving = notifyHomeCheck.isChecked();

        // Guardar registro de opciones
        EncryptedSharedPreferences.EncryptedEditor editor2 = sp.edit();
        editor2.putEncryptedBoolean("Aviso_Movil_Asignado", CliSrv.notifyAssigned);
        editor2.apply();

        EncryptedSharedPreferences.EncryptedEditor editor3 = sp.edit();
        editor3.putEncryptedBoolean("Aviso_Movil_En_Domicilio", CliSrv.notifyArriving);
        editor3.apply();

    }

}
