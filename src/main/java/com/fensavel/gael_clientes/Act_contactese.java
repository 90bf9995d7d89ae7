/*
 * A screen that shows its layout with the keyboard hidden by ActivityHelper; its button's click
 * handler llamar_a opens the dialer.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fensavel.gael_clientes.rawsonremis.R;

/**
 * Contact screen opened from Act_info. Its button dials the number in its tag.
 */
public class Act_contactese extends Activity {

    /**
     * Builds a tel: URI from the tag's text, so a tag of 2804123456 gives tel:2804123456.
     * ACTION_DIAL only fills in the dialer and does not place the call. If no app can dial, the
     * exception is caught and nothing happens.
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
        setContentView(R.layout.act_contactese);
        ActivityHelper.prepareActivity(this);
    }
}
