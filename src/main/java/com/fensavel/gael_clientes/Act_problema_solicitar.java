/*
 * Shows why a request failed, using CliSrv.errorDetail if present or else adding CliSrv.errorCode
 * to the layout's default text, and lets the user dial a number or return to Act_princ.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_problema_solicitar extends Activity {
    Button backButton;
    TextView reasonView;

    /**
     * Dials the number held in the tapped view's tag; ACTION_DIAL only opens the dialer. When no
     * dialer app exists, the tap is ignored.
     */
    public void llamar_a(View view) {

        Intent intent;
        intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + view.getTag().toString()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {

            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_problema_solicitar);

        reasonView = (TextView) findViewById(R.id.txt_Motivo);

        if (CliSrv.errorDetail.length() >0) {
            reasonView.setText(CliSrv.errorDetail);
        } else {
            // Example: errorCode "X" turns the text into the default text, a blank line, and
            // "Motivo sin detalles: X".
            if (CliSrv.errorCode.length() > 0) {
                reasonView.setText(String.format("%s\n\nMotivo sin detalles: %s",
                        reasonView.getText().toString(),
                        CliSrv.errorCode));
            }
        }

        backButton = (Button) findViewById(R.id.btn_regresar_principal);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with NEW_TASK removes any activities above an existing Act_princ.
                finish();
                Intent newActivity = new Intent(Act_problema_solicitar.this, Act_princ.class);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newActivity);
            }
        });
    }
}
