/*
 * Shows an information screen whose button opens Act_contactese, and whose acerca_de handler shows
 * an about dialog through showMessage.
 */
package com.fensavel.gael_clientes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_info extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener {
	Button contactButton;
	
	@Override
	public void onDialogResult(int id, int result) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_info);
		contactButton = (Button) findViewById(R.id.btn_contactese);
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent myIntent = new Intent(Act_info.this, Act_contactese.class);
				 startActivity(myIntent);
			}			
		});
	}	

	/**
	 * Shows a non-cancelable information dialog tagged "msg_id_" plus the id, and first dismisses
	 * and removes any dialog that already has that tag.
	 */
	public void showMessage(int id, String title, String message) {
		ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_question", false);
		args.putString("title", title);
		args.putString("message", message);
		args.putInt("id", id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
		if (prev != null) {
			DialogFragment old = (DialogFragment) prev;
			old.dismiss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		newFragment.setArguments(args);
		newFragment.setCancelable(false);
		newFragment.show(getSupportFragmentManager(), "msg_id_" + id);
	}	
		
	/**
	 * Has the single View parameter that Android requires for a click handler declared in layout
	 * XML. The text is one fixed message shown with id 0.
	 */
	public void acerca_de(View view) {
		String mensaje = "Sistema Gael - Aplicación para clientes" + " móviles.\n\n" + "Diseñado para Autos del Valle por Juan Pérez (Ejemplo Sistemas S.A.).\nTodos los derechos reservados.\n" + "\n¿Querés conocer nuestras soluciones para taxis y remises? ¡Contactate con nosotros!\n\n(+00) 000 000-0000\n" + "info@ejemplo.example\nsoporte@ejemplo.example\n" + "\nNOTA: Las marcas comerciales mencionadas y sus respectivos" + " logotipos son utilizados exclusivamente con carácter orientativo, cuya propiedad" + " intelectual corresponde a sus respectivos propietarios.";
		showMessage(0, "Acerca de esta aplicación", mensaje);
	}
}
