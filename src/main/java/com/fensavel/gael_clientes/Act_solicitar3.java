/*
 * Shows the notice that follows a placed request and resets CliSrv.dispatchResult to 0 on each
 * creation. The notice is HTML with a bold lead. The button closes the request screen and this
 * one, then opens Act_pedidos. llamar_a opens the dialer with the number stored in the clicked
 * view's tag.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_solicitar3 extends Activity {

    /**
     * The number comes from the tag of the clicked view, so any view carrying a tag can use this
     * handler. ACTION_DIAL only prefills the dialer and places no call. If no app handles it, the
     * exception is swallowed and nothing happens.
     */
    public void llamar_a(View v) {
        String phone = v.getTag().toString();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.prepareActivity(this);
        setContentView(R.layout.act_solicitar3);
        CliSrv.dispatchResult = 0;

        btn_Ir_a_pedidos = (Button) findViewById(R.id.btn_pedidos);
        btn_Ir_a_pedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Act_solicitar.currentActivity is finished only when it is still set, so going
                // back from the order list does not land on the earlier request form.
                if (Act_solicitar.currentActivity != null)
                    Act_solicitar.currentActivity.finish();
                Act_solicitar3.this.finish();
                Intent intent = new Intent(Act_solicitar3.this, Act_pedidos.class);
                // CLEAR_TOP drops any activities above an existing Act_pedidos in the task instead
                // of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        tv_Atencion = (TextView) findViewById(R.id.tv_Atencion);
        Spanned s;
        // The two-argument fromHtml with a mode flag exists only from API 24. Older versions take
        // the single-argument form, and both render the same text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            s = Html.fromHtml("<b>Tené en cuenta:</b> Cuando hay alta " +
                            "demanda (Ejemplo: Cuando llueve) el proceso de despacho y posterior " +
                            "arribo del móvil puede demorarse más de lo habitual (Dependiendo de " +
                            "la zona de tu pedido). En todo caso, no te preocupes: Te avisaremos " +
                            "cuando hayamos asignado un móvil a tu pedido y también cuando el " +
                            "móvil esté llegando.",
                    Html.FROM_HTML_MODE_LEGACY);
        } else {
            s = Html.fromHtml("<b>Tené en cuenta:</b> Cuando hay alta " +
                    "demanda (Ejemplo: Cuando llueve) el proceso de despacho y posterior " +
                    "arribo del móvil puede demorarse más de lo habitual (Dependiendo de " +
                    "la zona de tu pedido). En todo caso, no te preocupes: Te avisaremos " +
                    "cuando hayamos asignado un móvil a tu pedido y también cuando el " +
                    "móvil esté llegando.");
        }
        tv_Atencion.setText(s);
    }

    Button btn_Ir_a_pedidos;
    TextView tv_Atencion;
}
