/*
 * Runs the rating form for the trip held in CliSrv.selectedTrip, with star bars for the mobile and
 * the driver, a comment, a contact checkbox and optional block checkboxes. Pressing send checks
 * the input, builds an encoded query-string payload and asks for confirmation as dialog 2.
 * Accepting that dialog shows a progress dialog and passes the payload to CliSrv.sendRating. The
 * result comes back as a local broadcast to the receiver that startTicker creates and onResume
 * registers. A success ends in thank-you dialog 1, and accepting it closes this screen and
 * Act_calif.act. The payload is saved to preferences in onPause and read back in onResume.
 */
package com.fensavel.gael_clientes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.rawsonremis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Act_calif2 extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener {

	Context context = this;

	Button sendButton;
	TextView tripDateText;
	TextView addressText;
	TextView movilText;
	TextView chofText;
	CheckBox contactCheckBox;
	TextView chofLabel;
	TextView movilLabel;
	RatingBar chofRating;
	RatingBar movilRating;
	EditText commentField;
	LinearLayout exceptionsLayout;

	/**
	 * startTicker adds the success and failure actions to this filter each time it runs.
	 */
	IntentFilter filter = new IntentFilter();
	/**
	 * Replaced by a new instance on each startTicker call, registered in onResume, then
	 * unregistered and set to null in releaseHandlerAndReceiver.
	 */
	BroadcastReceiver receiver;
	ProgressDialog progressDialog = null;
	Handler handler = null;
	/**
	 * Built by submitRating and sent when dialog 2 is accepted. It is also written to preferences
	 * on pause and read back on resume, so it outlives a pause.
	 */
	String payload = "";

	/**
	 * Reposts itself every 1000 ms and does nothing else. The loop ends when
	 * releaseHandlerAndReceiver clears the handler's callbacks.
	 */
	private Runnable tickRunnable = new Runnable() {
		public void run() {
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * The float rating is compared with whole numbers, so a fractional value matches no branch and
	 * leaves the previous label. The exceptions panel is refreshed after every change, so the
	 * block options follow the stars.
	 */
	private void setChofRatingLabel(RatingBar ratingBar, float rating, boolean fromUser) {
		if (rating == 0)
			chofLabel.setText("Sin calificar");
		if (rating == 1)
			chofLabel.setText("Muy mala");
		if (rating == 2)
			chofLabel.setText("Mala");
		if (rating == 3)
			chofLabel.setText("Aceptable");
		if (rating == 4)
			chofLabel.setText("Buena");
		if (rating == 5)
			chofLabel.setText("Muy buena");
		refreshExceptionsView();
	}

	/**
	 * Same mapping as the driver label, applied to the mobile bar.
	 */
	private void setMovilRatingLabel(RatingBar ratingBar, float rating, boolean fromUser) {
		if (rating == 0)
			movilLabel.setText("Sin calificar");
		if (rating == 1)
			movilLabel.setText("Muy mala");
		if (rating == 2)
			movilLabel.setText("Mala");
		if (rating == 3)
			movilLabel.setText("Aceptable");
		if (rating == 4)
			movilLabel.setText("Buena");
		if (rating == 5)
			movilLabel.setText("Muy buena");
		refreshExceptionsView();
	}

	/**
	 * The dialog is kept in a field so the result receiver can dismiss it. The send button stays
	 * disabled until a failure broadcast enables it again.
	 */
	void showSendingProgress() {
		hideKeyboard();
		progressDialog = ProgressDialog.show(context, "Enviando calificación", "Esperá, por favor...");
		sendButton.setEnabled(false);
	}

	void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Called from both onPause and onDestroy. The null checks make a second call harmless, and
	 * clearing the handler lets startTicker build a new one on resume.
	 */
	void releaseHandlerAndReceiver() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Shows a non-cancelable information dialog tagged "msg_id_" plus the id. Showing the same id
	 * again dismisses and removes the earlier dialog that has that tag.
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
	 * Like showMessage, but the dialog is a question, its message is marked as HTML, and it keeps
	 * the default cancelable setting.
	 */
	public void showQuestion(int id, String title, String message) {
		ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_question", true);
		args.putBoolean("html", true);
		args.putString("title", title);
		args.putString("message", message);
		args.putInt("id", id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
		if (prev != null) {
			DialogFragment old = (DialogFragment) prev;
			old.dismissAllowingStateLoss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ft.commit();
		newFragment.setArguments(args);
		newFragment.show(getSupportFragmentManager(), "msg_id_" + id);
	}

	/**
	 * A placeholder host is put in front so Uri.parse treats the data as a query string. For
	 * example, "RM=4&RC=2" with name "RC" gives "2". A missing key gives "" instead of null.
	 */
	String getQueryParam(String data, String name) {
		String result = "";
		data = "http://localhost?" + data;
		Uri uri = Uri.parse(data);
		result = uri.getQueryParameter(name);
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * Stars are truncated to int, so 2.5 is sent as 2. The send is refused only when both bars are
	 * 0 and the trimmed comment is empty, so a single star or any text is enough.
	 */
	void submitRating() {
		String msgdescifrado;
		int nMovil = 0;
		int nChofer = 0;
		int chkCont = 0;
		payload = "";
		nMovil = (int) movilRating.getRating();
		nChofer = (int) chofRating.getRating();
		if (contactCheckBox.isChecked()) {
			chkCont = 1;
		}
		msgdescifrado = commentField.getText().toString().trim();
		// Example: both bars at 0 and a comment of spaces only, which trims to length 0, shows the
		// warning and builds no payload.
		if (nMovil == 0 && nChofer == 0 && msgdescifrado.length() == 0) {
			showMessage(0, "Atención", "Para enviar la calificación, escribí un mensaje y especificá la cantidad de estrellas para el móvil o el chofer.");
			return;
		}
		try {
			// The comment bytes go through ActivityHelper.encode and are then URL-encoded, so
			// characters such as & or = in the text cannot split the query string. BR carries the
			// same bit flags that drive the block panel.
			payload = "V=" + CliSrv.selectedTrip.tripId + "&M=" + CliSrv.selectedTrip.mobile + "&MSG=" + URLEncoder.encode(ActivityHelper.encode(msgdescifrado.getBytes()), "UTF-8") + "&RM=" + nMovil + "&RC=" + nChofer + "&CON=" + chkCont + "&BR=" + getBlockFlags();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			showMessage(0, "Atención", "Hubo un problema preparando el mensaje. Este error no debería haber ocurrido. Posiblemente hay un problema muy raro con tu equipo. Por favor, te pedimos que nos avises que este error te ha salido. ¡Muchas gracias!");
			return;
		}
		// The whole query string is passed through encodeParams, and this is the form that both
		// sendRating and onPause receive.
		payload = ActivityHelper.encodeParams(payload);
		// Both branches ask dialog 2. The contact checkbox only changes the wording.
		if (contactCheckBox.isChecked()) {
			showQuestion(2, "Para que tengas en cuenta", "Tu calificación es importante para nosotros. Trataremos tu calificación como información <b>confidencial</b>.<br>Si resulta ser necesario, los encargados podrán comunicarse con vos (a través del número de teléfono que registraste al instalar la aplicación) para obtener más detalles acerca de tu calificación.<br>" + " Al continuar, significa que estás de acuerdo con lo expresado.<br>¿Querés continuar?");
		} else {
			showQuestion(2, "Para que tengas en cuenta", "Tu calificación es importante para nosotros. Trataremos tu calificación como información <b>confidencial</b>.<br>Si querés que nos contactemos con vos, activá antes la casilla correspondiente. En cualquier caso, tu opinión nos interesa y nos ayuda para que podamos ofrecer el mejor servicio siempre.<br>" + " Al continuar, significa que estás de acuerdo con lo expresado.<br>¿Querés continuar?");
		}
	}

	/**
	 * Refills the form from the query string in CliSrv.ratingInfo. Star values that do not
	 * parse are ignored and leave the bars as they were. The message is cleared at the end, so a
	 * draft is applied only once.
	 */
	void restoreDraft() {
		// Each value is read with getQueryParam, so a missing key comes back as "" and is skipped.
		String s;
		// MSG
		s = getQueryParam(CliSrv.ratingInfo, "MSG");
		if (s.length() > 0)
			commentField.setText(new String(ActivityHelper.decode(s)));
		// RM
		s = getQueryParam(CliSrv.ratingInfo, "RM");
		if (s.length() > 0) {
			try {
				movilRating.setRating(Integer.parseInt(s));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// RC
		s = getQueryParam(CliSrv.ratingInfo, "RC");
		if (s.length() > 0) {
			try {
				chofRating.setRating(Integer.parseInt(s));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// COM
		s = getQueryParam(CliSrv.ratingInfo, "COM");
		// Whenever a draft is restored, the checkbox is unchecked unless this key holds exactly
		// "1".
		contactCheckBox.setChecked(s.equals("1"));
		// BR
		s = getQueryParam(CliSrv.ratingInfo, "BR");
		// An empty or non-numeric BR makes parseInt throw, and the block checkboxes then stay as
		// they were. With flags 3, bits 1 and 2 are both set, so both boxes end up checked.
		try {
			int flags = Integer.parseInt(s);
			CheckBox ckMovil = (CheckBox) findViewById(R.id.ck_NoMovil);
			CheckBox ckChofer = (CheckBox) findViewById(R.id.ck_NoChofer);
			ckMovil.setChecked(false);
			ckChofer.setChecked(false);
			if ((flags & 1) != 0) {
				ckMovil.setChecked(true);
			}
			if ((flags & 2) != 0) {
				ckChofer.setChecked(true);
			};
		} catch (Exception e) {
		}
		// Restoring stars can change which block checkboxes apply, so the panel is refreshed again
		// here.
		refreshExceptionsView();
		// borrar información de borrador
		CliSrv.ratingInfo = "";
	}

	/**
	 * Hides the panel when no bar is at 1 or 2 stars. Otherwise flags 1, 2 or 3 pick the text and
	 * which checkboxes are visible. A hidden checkbox keeps its checked state.
	 */
	void refreshExceptionsView() {
		String notas = "";
		int flags = getBlockFlags();
		if (flags == 0) {
			exceptionsLayout.setVisibility(View.GONE);
		} else {
			TextView txtNotaLamentacion = (TextView) findViewById(R.id.txt_notaLamentacion);
			CheckBox ckMovil = (CheckBox) findViewById(R.id.ck_NoMovil);
			CheckBox ckChofer = (CheckBox) findViewById(R.id.ck_NoChofer);
			if (flags == 1) {
				notas += "Lamentamos mucho la valoración del móvil. Si estás de acuerdo, podés bloquear a este móvil de tus futuros pedidos. Ninguno de los choferes de este móvil podrá cubrir tus futuros pedidos.";
				ckMovil.setVisibility(View.VISIBLE);
				ckChofer.setVisibility(View.GONE);
			}
			if (flags == 2) {
				notas += "Lamentamos mucho la valoración del chofer. Si estás de acuerdo, podés bloquear a este chofer de tus futuros pedidos.";
				ckChofer.setVisibility(View.VISIBLE);
				ckMovil.setVisibility(View.GONE);
			}
			if (flags == 3) {
				notas += "Lamentamos mucho la valoración. Si estás de acuerdo, podés bloquear tanto al móvil como a este chofer de tus futuros pedidos. Si bloqueás el móvil, no podrá cubrir tus pedidos sin importar quien sea el chofer. Si bloqueás al chofer, no podrá cubrir tus pedidos aunque trabaje en otras unidades de nuestra empresa.";
				ckMovil.setVisibility(View.VISIBLE);
				ckChofer.setVisibility(View.VISIBLE);
			}
			// Added for every nonzero flag value, after the case-specific text.
			notas += "\nEl sistema aplicará el bloqueo de inmediato. No te preocupes: El bloqueo se realiza en forma confidencial.";
			txtNotaLamentacion.setText(notas);
			exceptionsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Id 1 is the thank-you message after a successful send; accepting it closes this screen and
	 * Act_calif.act. Id 2 is the confirmation from submitRating; accepting it shows
	 * progress and sends payload. Any other result does nothing.
	 */
	@Override
	public void onDialogResult(int id, int result) {
		if (id == 1 && result == 1) {
			Act_calif.act.finish();
			this.finish();
		}
		if (id == 2 && result == 1) {
			showSendingProgress();
			CliSrv.sendRating(payload);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views must be bound before the listeners, the trip info and the draft restore use
		// them.
		super.onCreate(savedInstanceState);
		ActivityHelper.prepareActivity(this);
		setContentView(R.layout.act_calif2);
		// por delcaración
		sendButton = (Button) findViewById(R.id.btnEnviarCalif);
		tripDateText = (TextView) findViewById(R.id.txt_Fecha_Viaje_Calif);
		addressText = (TextView) findViewById(R.id.txt_Datos_Direccion_Calif);
		movilText = (TextView) findViewById(R.id.txt_Datos_Movil_Calif);
		chofText = (TextView) findViewById(R.id.txt_Datos_Chofer_Calif);
		contactCheckBox = (CheckBox) findViewById(R.id.ck_contacten);
		chofLabel = (TextView) findViewById(R.id.txtCalifActChof);
		movilLabel = (TextView) findViewById(R.id.txtCalifActMovil);
		chofRating = (RatingBar) findViewById(R.id.barCalifChof);
		movilRating = (RatingBar) findViewById(R.id.barCalifMovil);
		commentField = (EditText) findViewById(R.id.editComentCalif);
		exceptionsLayout = (LinearLayout) findViewById(R.id.ll_excepciones);
		// eventos
		chofRating.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> setChofRatingLabel(ratingBar, rating, fromUser));
		// The listeners are installed before restoreDraft, so stars set from a draft also update
		// the labels and the panel, because RatingBar reports changes made in code as well.
		movilRating.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> setMovilRatingLabel(ratingBar, rating, fromUser));
		// mostrar datos del viaje
		showTripInfo();
		// restaurar borrador
		if (CliSrv.ratingInfo.length() > 0)
			restoreDraft();
		// setOnClickListener
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only validates and asks for confirmation. Nothing is sent until dialog 2 is
				// accepted.
				submitRating();
			}
		});
		// refrescar vista excepciones
		refreshExceptionsView();
		// actualizar cada segundo
		startTicker();
		// mostrar progreso si hay un envío en curso
		if (CliSrv.ratingPending) {
			// Shows progress again when CliSrv reports that a send is still pending.
			showSendingProgress();
		}
	}

	@Override
	public void onDestroy() {
		// onPause has usually released these already, and the repeated call changes nothing.
		super.onDestroy();
		// liberarHandlerYReceiver
		releaseHandlerAndReceiver();
	}

	@Override
	public void onPause() {
		// While paused, result broadcasts are not delivered to this screen. onResume brings back
		// the progress dialog if the send is still pending.
		super.onPause();
		// liberarHandlerYReceiver
		releaseHandlerAndReceiver();
		// guardar borrador
		SharedPreferences.Editor editor = getSharedPreferences("calif2", 0).edit();
		// The payload is stored even when it is still empty, and onResume decodes it back.
		editor.putString("s_cad", ActivityHelper.encode(payload.getBytes()));
		editor.apply();
	}

	/**
	 * Reloads the payload saved in onPause, and shows the waiting dialog again while a send is
	 * still pending. startTicker must run before registerReceiver, because it creates the
	 * receiver that gets registered.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startTicker();
		// responder si se pudo enviar o no
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		String data;
		SharedPreferences prefs = getSharedPreferences("calif2", 0);
		if (prefs.contains("s_cad")) {
			data = prefs.getString("s_cad", "");
			payload = (new String(ActivityHelper.decode(data)));
		}
		if (CliSrv.ratingPending) {
			showSendingProgress();
		}
	}

	// bit 1: móvil con menos de 3 estrellas, bit 2: chofer con menos de 3 estrellas
	int getBlockFlags() {
		// A bar at 0, meaning unrated, never counts. Example: mobile 2 and driver 1 give 1 + 2 =
		// 3. Mobile 3 and driver 0 give 0.
		int flags = 0;
		if (movilRating.getRating() > 0 && movilRating.getRating() < 3) {
			flags = 1;
		}
		if (chofRating.getRating() > 0 && chofRating.getRating() < 3) {
			flags = flags + 2;
		}
		return flags;
	}

	void startTicker() {
		// A handler is created only when none exists, so repeated calls never start a second tick
		// loop.
		if (handler == null) {
			handler = new Handler();
			handler.removeCallbacks(tickRunnable);
			handler.postDelayed(tickRunnable, 0);
		}
		// actualizar calificación
		filter.addAction("act.calif2.procesar.ok");
		filter.addAction("act.calif2.procesar.fallo");
		// The filter and receiver are rebuilt on every call. onResume registers this newest
		// receiver.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				String action = intent.getAction();
				// Success closes the progress dialog and shows dialog 1, whose acceptance closes
				// the rating screens.
				if (action.equals("act.calif2.procesar.ok")) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;
					String mensaje = "Recibimos tu calificación. Desde ya estamos muy agradecidos por permitirnos conocer tu opinión.";
					if (contactCheckBox.isChecked()) {
						mensaje += "\nDe ser necesario, nos comunicaremos con vos a través del número de teléfono que registraste oportunamente para recabar mayor información sobre tu calificación.";
					}
					showMessage(1, "Muchas gracias", mensaje);
				}
				// Failure enables the send button again and leaves payload as it is, so the user
				// can retry.
				if (action.equals("act.calif2.procesar.fallo")) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;
					showMessage(0, "Problema", "No se pudo guardar tu calificación. Posiblemente haya ocurrido un problema con la conexión o al procesar lo escrito. Por favor, volvé a intentarlo en unos minutos. Si volvés a ver este mensaje, te pedimos que nos llames así resolvemos el problema en el menor tiempo posible. Desde ya muchas gracias.");
					sendButton.setEnabled(true);
				}
			}
		};
	}

	void showTripInfo() {
		String fecha = DateUtils.formatDateTime(context, CliSrv.selectedTrip.date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
		// Upper-cases only the first character, so a weekday formatted in lowercase starts with a
		// capital.
		fecha = fecha.substring(0, 1).toUpperCase() + fecha.substring(1);
		tripDateText.setText(fecha);
		addressText.setText(CliSrv.selectedTrip.address);
		String movil = CliSrv.selectedTrip.mobile;
		// The vehicle is added only when it is present. Mobile "12" with vehicle "Corsa" shows "12
		// (Corsa)".
		if (CliSrv.selectedTrip.vehicle.length() > 0) {
			movil += " (" + CliSrv.selectedTrip.vehicle + ")";
		}
		movilText.setText(movil);
		chofText.setText(CliSrv.selectedTrip.driver);
	}
}
