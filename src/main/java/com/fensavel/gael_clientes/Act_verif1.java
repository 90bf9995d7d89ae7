/*
 * Collects the phone line to verify and hands it to CliSrv before opening Act_verif2. On first
 * creation it launches Google's phone-number hint picker. A picked number skips the form and goes
 * straight to goToVerification, marked as auto-filled. Otherwise the user types either a local
 * prefix plus number totalling 10 characters, or a foreign number joined to the country code
 * chosen in the picker. A valid entry is stored in phone and confirmed with question id 1, and
 * onDialogResult acts only on that answer. phone is saved across recreation so a confirmation
 * still open after rotation keeps its number.
 */
package com.fensavel.gael_clientes;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.hbb20.CountryCodePicker;
import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_verif1 extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener {

    CountryCodePicker ccp;
    LinearLayout ll_Telefono;
    /**
     * Holds the last number built from the form. onDialogResult reads it when question 1 is
     * answered, so it must be set before showQuestion(1, ...) is called.
     */
    String phone = "";
    LinearLayout ll_TelefonoExtranjero;
    CheckBox ck_Extranjero;
    Button continuarButton;

    /**
     * Shows a non-cancelable informational ConfirmDialogFragment tagged "msg_id_" plus the id. Any
     * dialog already under that tag is dismissed first, so repeated messages with the same id
     * replace each other instead of stacking.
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
            DialogFragment df = (DialogFragment)prev;
            df.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        newFragment.setArguments(args);
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), fragmentTag);
    }

    /**
     * Works like showMessage but marks the dialog as a question and leaves it cancelable. The
     * previous dialog with the same tag is dismissed, allowing state loss, and that removal
     * transaction is committed before the new dialog is shown.
     */
    public void showQuestion(int id, String title, String message) {
        DialogFragment newFragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String fragmentTag = "msg_id_" + String.valueOf(id);
        Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (prev != null) {
            DialogFragment df = (DialogFragment)prev;
            df.dismissAllowingStateLoss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), fragmentTag);
    }

    @Override
    public void onDialogResult(int id, int result) {
        // Only question 1 leads anywhere, and only a result of 1 counts as acceptance. Message
        // dialogs use id 0 and are ignored, and any other answer leaves the user on the form to
        // edit the number.
        if (id == 1) {
            if (result == 1) {
                goToVerification(phone, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_verif1);
        ActivityHelper.prepareActivity(this);

        // Started before the form is set up, once per screen: a recreated screen keeps the number
        // it was confirming. If a number is picked, onActivityResult skips the manual form
        // entirely.
        if (savedInstanceState == null) {
            requestPhoneHint();
        }
        else {
            phone = savedInstanceState.getString("phone", "");
        }

        ccp = (CountryCodePicker) findViewById(R.id.ccp);

        ll_Telefono = (LinearLayout) findViewById(R.id.ll_telefono);
        ll_TelefonoExtranjero = (LinearLayout) findViewById(R.id.ll_telefono_extranjero);

        // The local-number layout is shown by default. The checkbox swaps between it and the
        // foreign layout, and the Continue handler reads whichever layout the checkbox selects.
        ll_Telefono.setVisibility(View.VISIBLE);
        ll_TelefonoExtranjero.setVisibility(View.GONE);

        ck_Extranjero = (CheckBox) findViewById(R.id.ck_extranjero);
        ck_Extranjero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ck_Extranjero.isChecked()) {
                    ll_Telefono.setVisibility(View.GONE);
                    ll_TelefonoExtranjero.setVisibility(View.VISIBLE);
                }
                else {
                    ll_Telefono.setVisibility(View.VISIBLE);
                    ll_TelefonoExtranjero.setVisibility(View.GONE);
                }
            }
        });

        continuarButton = (Button) findViewById(R.id.btn_Siguiente);
        continuarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ck_Extranjero.isChecked()) {
                    EditText et = (EditText) findViewById(R.id.editNumeroEnPais);
                    String value = et.getText().toString();
                    if (value.length() == 0) {
                        showMessage(0,
                                "Te faltó el número",
                                "Especificanos el número de tu línea en tu país.");
                    }
                    else {
                        // The country code and the typed number are joined with a space. For
                        // example, "+54" and "123456" give "+54 123456".
                        String code = ccp.getSelectedCountryCodeWithPlus();
                        phone = code + " " + et.getText().toString();
                        String message = "Vamos a verificar el siguiente número: \n\n" +
                                phone + "\n\n" +
                                "Asegurate que esté completo y bien escrito. ¿Continuamos entonces con la verificación?";
                        showQuestion(1, "¿Verificamos ahora tu número?", message);
                    }
                }
                else {
                    EditText etPrefijo = (EditText) findViewById(R.id.editPrefijo);
                    EditText etNumero = (EditText) findViewById(R.id.editNumero);
                    if (etPrefijo.getText().toString().length() == 0) {
                        showMessage(0,
                                "Especificá el prefijo",
                                "Especificanos el prefijo de tu línea.");
                    }
                    else if (etNumero.getText().toString().length() == 0) {
                        showMessage(0,
                                "Te faltó el número",
                                "Especificanos el número de tu línea.");
                    }
                    else if (etPrefijo.getText().toString().length() + etNumero.getText().toString().length() != 10) {
                        showMessage(0,
                                "Se necesitan diez dígitos",
                                "Entre el prefijo y el número de teléfono se necesitan 10 dígitos en total.");
                    }
                    else {
                        phone = etPrefijo.getText().toString() + etNumero.getText().toString();
                        String message = "Vamos a verificar el siguiente número: \n\n" +
                                phone + "\n\n" +
                                "¿Querés continuar con la verificación?";
                        showQuestion(1, "¿Verificamos ahora?", message);
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("phone", phone);
    }

    /**
     * Stores the number, together with whether it came from the hint picker, in CliSrv. It then
     * replaces this screen with Act_verif2, finishing this one so back does not return to the
     * form.
     */
    void goToVerification(String number, boolean autoFilled) {
        CliSrv.saveVerification(number, autoFilled);
        startActivity(new Intent(this, Act_verif2.class));
        finish();
    }

    /**
     * Request code that lets onActivityResult tell the hint picker's result apart from any other.
     */
    final int RC_HINT = 9999;

    /**
     * Builds a client with the Credentials API and a hint request limited to phone identifiers,
     * then launches the picker for a result tagged RC_HINT. If launching fails, the stack trace is
     * printed and the manual form stays in use.
     */
    void requestPhoneHint() {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, hintRequest);

        try {
            startIntentSenderForResult(intent.getIntentSender(),
                    RC_HINT, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A dismissed picker yields no data or no credential, and then nothing happens and the
        // form remains. For a phone hint, the credential's id is the chosen number.
        if (requestCode == RC_HINT && data != null) {
            Credential cred = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            if (cred != null) {
                goToVerification(cred.getId(), true);
            }
        }
    }
}
