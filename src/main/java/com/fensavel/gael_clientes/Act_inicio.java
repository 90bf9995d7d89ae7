/*
 * Start screen that launches the CliSrv service, prepares Play services and Maps, and then polls
 * every 500 ms. From the fourth tick on, once CliSrv is connected, it routes to verification when
 * there is no auth code, or to the main screen when logged in. If neither applies and an update
 * URL is set, it opens that URL once. Ticks 2 and 40 send local broadcasts to this screen's own
 * receiver, which shows the loading GIF or a connection warning. While the screen is paused,
 * isPaused makes showMessage drop dialogs.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;
import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_inicio extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener {
	/**
	 * Static, so it belongs to the class rather than one instance. showMessage returns early while
	 * it is true.
	 */
	static boolean isPaused;
	GifImageView loadingGif;

	Handler handler = null;
	/**
	 * The first run is posted with no delay, so tick 1 runs at 0 ms, tick 4 at 1500 ms and tick 40
	 * at 19500 ms.
	 */
	int tickCount = 0;
	IntentFilter filter = new IntentFilter();
	BroadcastReceiver receiver;
	/**
	 * Makes the automatic update offer fire at most once per instance.
	 */
	boolean updateRequested = false;
	
	private Runnable pollRunnable = new Runnable() {
		public void run() {
			tickCount++;
			// Routing waits until at least tick 4 and CliSrv.connected. Until then, polling simply
			// continues.
			if (tickCount >= 4) {
				if (CliSrv.connected) {
					if (CliSrv.getAuthCode().length() == 0) {
						Intent myIntent;
						// With no auth code, an expired verification sends the user to Act_verif1
						// and any other case to Act_verif2.
						if (CliSrv.isVerificationExpired()) {
							myIntent = new Intent(Act_inicio.this, Act_verif1.class);
						} else {
							myIntent = new Intent(Act_inicio.this, Act_verif2.class);
						}
						startActivity(myIntent);
						finish();
						// Returning here skips the repost at the end, which stops polling as this
						// screen finishes.
						return;
					} else {
						if (CliSrv.loggedIn) {
							Intent myIntent = new Intent(Act_inicio.this, Act_princ.class);
							startActivity(myIntent);
							finish();
							return;
						} else {
							// Proponer actualización...
							if (!updateRequested) {
								// Only reached when connected with an auth code but not logged in.
								if (CliSrv.updateUrl.length() > 0) {
									updateRequested = true;
									openStoreOrUrl();
								}
							}
						}
					}
				}
			}
			// Sent as a broadcast so the receiver registered in onCreate makes the GIF visible.
			if (tickCount == 2) {
				broadcast(new Intent("act.inicio.animacion.carga"));
			}
			// The equality test means the warning is sent once, even though ticks keep counting
			// past 40.
			if (tickCount == 40) {
				broadcast(new Intent("act.inicio.problema.conexion"));
			}
			handler.postDelayed(this, 500);
		}
	};

	void broadcast(Intent msg) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	@Override
	public void onDialogResult(int id, int result) {
		// Accepting dialog 1 opens the store or the update URL.
		if (id == 1) {
			if (result == 1) {
				openStoreOrUrl();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPaused = false;
		setContentView(R.layout.act_inicio);
		ActivityHelper.prepareActivity(this);
		loadingGif = (GifImageView) findViewById(R.id.GifImageView_cargando);
		loadingGif.setGifImageResource(R.drawable.cargando1);
		loadingGif.setVisibility(View.INVISIBLE);
		// The GIF view is rendered on a software layer.
		useSoftwareLayer();
		// The service starts before polling begins, since every tick reads CliSrv state.
		CliSrv.startService(this);
		GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
		try {
			// Any exception from Maps initialization is ignored, and startup continues.
			MapsInitializer.initialize(this);
		} catch (Exception e) {
		}
		if (handler == null) {
			handler = new Handler();
		}
		// Removing pending callbacks first ensures only one copy of the poll loop is queued.
		handler.removeCallbacks(pollRunnable);
		handler.postDelayed(pollRunnable, 0);
		filter.addAction("act.inicio.problema.conexion");
		filter.addAction("act.inicio.animacion.carga");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("act.inicio.problema.conexion")) {
					showMessage(0, "¿Problema con la conexión?", "La aplicación aún no ha podido conectarse con nuestro servicio. De todas formas, continúa intentando conectarse en segundo plano.\n\n" + "Si este mensaje o la pantalla de carga persiste verificá tu conexión a Internet. Si seguís con inconvenientes por favor comunicate con nosotros para avisarnos.");
				}
				if (action.equals("act.inicio.animacion.carga")) {
					loadingGif.setVisibility(View.VISIBLE);
				}
			}
		};
		// Registered here and unregistered only in onDestroy, so broadcasts still arrive while
		// paused. showMessage's isPaused check then drops the dialog.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
		receiver = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs requested from now on are skipped until onResume clears the flag.
		isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
	}
	
	void useSoftwareLayer() {
		View v = findViewById(R.id.GifImageView_cargando);
		v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void openStoreOrUrl() {
		// An updateUrl starting with "market" opens this package's store page. If no app handles
		// market links, it falls back to the web page. Any other URL is opened as given.
		if (CliSrv.updateUrl.startsWith("market")) {
			final String appPackageName = this.getPackageName();
			try {
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		} else {
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CliSrv.updateUrl)));
		}
	}

	public void showMessage(int id, String title, String message) {
		ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		// A paused screen shows nothing, and the dialog is lost rather than queued.
		if (isPaused) {
			return;
		}
		args.putBoolean("is_question", false);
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
		ft.commitAllowingStateLoss();
		newFragment.setArguments(args);
		newFragment.setCancelable(false);
		newFragment.show(getSupportFragmentManager(), "msg_id_" + id);
	}
}
