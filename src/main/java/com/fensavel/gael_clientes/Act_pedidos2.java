/*
 * Shows the current order and its assigned vehicle on a Google map, with labels for address,
 * vehicle and driver, and a driver photo that zooms to full view when tapped. onCreate loads the
 * order from CliSrv or, failing that, from encrypted preferences, starts a 200 ms polling loop and
 * registers a local broadcast receiver. onPause and onDestroy tear both down, and onResume starts
 * them again. Each tick broadcasts act.mapa.procesar to this activity's own receiver. Once
 * onMapReady has run, the receiver places the order marker, creates the vehicle marker at the
 * first nonzero position, asks CliSrv for a new position and refits the camera.
 */
package com.fensavel.gael_clientes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fensavel.gael_clientes.rawsonremis.R;

public class Act_pedidos2 extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Kept so the anonymous listeners and adapters below can reach the activity, since inside them
     * this refers to the anonymous object.
     */
    final  Context context = this;
    /**
     * Also serves as the registered flag: registerReceiver returns early while it is non-null, and
     * stopUpdates clears it so the next call registers again.
     */
    IntentFilter filter = null;
    BroadcastReceiver receiver;
    TextView driverView;
    TextView addressView;
    TextView mobileView;
    /**
     * Set only at the end of onMapReady; the receiver ignores map broadcasts until then, so
     * googleMap is never used before it is assigned.
     */
    boolean mapReady;
    /**
     * True when either order coordinate is nonzero; set by restoreState and used to decide whether
     * the order point joins the camera bounds.
     */
    boolean hasPedido;
    /**
     * A null handler means polling is stopped; startPolling creates a new one only in that state.
     */
    Handler handler = null;
    SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Created once, at the first nonzero vehicle position, and only moved after that.
     */
    private Marker driverMarker = null;
    /**
     * Added once; addOrderMarker returns early while this is set, so its two callers cannot add a
     * duplicate.
     */
    private Marker orderMarker = null;

    /**
     * Called after getMapAsync finishes. It limits every camera move, including those from
     * zoomToBounds, to zoom levels 10 through 18.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMinZoomPreference(10);
        this.googleMap.setMaxZoomPreference(18);
        // Returning null from getInfoWindow keeps the default bubble frame and fills it with
        // getInfoContents: a bold black centered title over a gray snippet.
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);
                TextView tvTitle = new TextView(context);
                tvTitle.setTextColor(Color.BLACK);
                tvTitle.setGravity(Gravity.CENTER);
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setText(marker.getTitle());
                TextView tvSnippet = new TextView(context);
                tvSnippet.setTextColor(Color.GRAY);
                tvSnippet.setText(marker.getSnippet());

                ll.addView(tvTitle);
                ll.addView(tvSnippet);

                return ll;
            }

        });
        // The receiver also calls addOrderMarker; whichever runs first adds the marker and the
        // other returns early.
        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                addOrderMarker();
            }
        });
        mapReady = true;
    }

    /**
     * Re-posts itself every 200 ms on handler. stopUpdates removes the pending post, which ends
     * the loop until startPolling makes a new handler.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Enviar broadcast local para procesar el mapa
            sendLocalBroadcast(new Intent("act.mapa.procesar"));
            // Tries to load the photo once per pending photo. loadDriverPhoto always sets
            // photoShown, so later ticks skip it until photoShown is cleared elsewhere.
            if (CliSrv.photoPending == true) {
                if(CliSrv.photoShown == false){
                    loadDriverPhoto();
                }
            }

            handler.postDelayed(this, 200);
        }
    };


    String address;
    String mobile;
    String model;
    String driver;
    String photoData;
    /**
     * The order position as CliSrv and the preferences store it, as longs; it reaches LatLng only
     * through Coordinates.
     */
    Long pedLat;
    Long pedLng;
    /**
     * Holds the running zoom animation so that a new zoom or a tap-out can cancel it first. The
     * end and cancel listeners set it back to null.
     */
    private Animator zoomAnimator;
    private int animDuration;

    /**
     * Animates the overlay llExpandImage from the thumbnail's on-screen rectangle to the full
     * act_pedidos2_contenedor rectangle, then lets a tap on the overlay reverse the animation.
     */
    private void expandImage(final View view, final ImageView expanded) {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.llExpandImage);
        final Animator currentAnimator = zoomAnimator;
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }         // Calcular los límites de inicio y destino de la animación.
        // El final ajusta los límites de inicio para hacerlos "centerCrop"
        final Rect vr1 = new Rect();
        // vr1 is the thumbnail and vr2 the container. Both are shifted by the container's global
        // origin gp2, so the X and Y values below are in container coordinates.
        final Rect vr2 = new Rect();
        final Point gp2 = new Point();

        view.getGlobalVisibleRect(vr1);
        findViewById(R.id.act_pedidos2_contenedor)
                .getGlobalVisibleRect(vr2, gp2);
        vr1.offset(-gp2.x, -gp2.y);
        vr2.offset(-gp2.x, -gp2.y);

        float sf;

        // Widens vr1 to the container's aspect ratio so that both ends of the animation have the
        // same shape. Example: a 100x100 thumbnail in a 1000x2000 container has 0.5 ≤ 1.0, so the
        // else branch runs: sf = 100/1000 = 0.1 and ds = (2000·0.1 − 100)/2 = 50, which makes vr1
        // 100x200.
        if ((float) vr2.width() / vr2.height()
                > (float) vr1.width() / vr1.height()) {
            // Extender horizontalmente
            sf = (float) vr1.height() / vr2.height();
            float ds = (vr2.width() * sf - vr1.width()) / 2.0f;
            vr1.left -= ds;
            vr1.right += ds;
        } else {
            // Extender verticalmente
            sf = (float) vr1.width() / vr2.width();
            float ds = (vr2.height() * sf - vr1.height()) / 2.0f;
            vr1.top -= ds;
            vr1.bottom += ds;
        }

            // Configurar la vista
            layout.setVisibility(android.view.View.VISIBLE);
            // With the pivot at the top-left corner, scaling grows from the same point that X and
            // Y move, so the overlay stays aligned with vr1 at scale sf.
            layout.setPivotX(0f);
            layout.setPivotY(0f);

            // Animar la entrada
            AnimatorSet set = new AnimatorSet();
            // Moves and scales the overlay together from the widened thumbnail rectangle at scale
            // sf to the container rectangle at scale 1.
            set.play(ObjectAnimator.ofFloat(layout,
                    android.view.View.X,
                    vr1.left, vr2.left))
                    .with(ObjectAnimator.ofFloat(layout,
                            android.view.View.Y, vr1.top, vr2.top))
                    .with(ObjectAnimator.ofFloat(layout,
                            android.view.View.SCALE_X, sf, 1f))
                    .with(ObjectAnimator.ofFloat(layout,
                            android.view.View.SCALE_Y, sf, 1f));
            // Uses the system short animation time read in onCreate.
            set.setDuration(animDuration);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    zoomAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    zoomAnimator = null;
                }
            });
            set.start();
            zoomAnimator = set;

            // Disminuir la imagen enfocada, si se toca
            final float startScale = sf;
            // A tap on the enlarged overlay cancels any running zoom and shrinks the overlay back
            // to the thumbnail rectangle. The overlay is hidden both when this animation ends and
            // when it is cancelled.
            layout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View rv) {
                    if (zoomAnimator != null) {
                        zoomAnimator.cancel();
                    }
                    // Animar la salida
                    AnimatorSet set = new AnimatorSet();
                    // Each animator gets only an end value, so it starts from the overlay's
                    // current state, and a tap during the zoom-in reverses smoothly from
                    // mid-animation.
                    set.play(ObjectAnimator
                            .ofFloat(layout, android.view.View.X, vr1.left))
                            .with(ObjectAnimator
                                    .ofFloat(layout,
                                            android.view.View.Y, vr1.top))
                            .with(ObjectAnimator
                                    .ofFloat(layout,
                                            android.view.View.SCALE_X, startScale))
                            .with(ObjectAnimator
                                    .ofFloat(layout,
                                            android.view.View.SCALE_Y, startScale));
                    set.setDuration(animDuration);
                    set.setInterpolator(new DecelerateInterpolator());
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layout.setVisibility(android.view.View.GONE);
                            zoomAnimator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            layout.setVisibility(android.view.View.GONE);
                            zoomAnimator = null;
                        }
                    });
                    set.start();
                    zoomAnimator = set;
                }
            });
        }

    /**
     * Registers with LocalBroadcastManager for three actions; onReceive acts on act.mapa.procesar
     * and act.fotochofer.procesar.
     */
    void registerReceiver() {
        if (filter != null) {
            return;
        }
        filter = new IntentFilter();
        filter.addAction("act.mapa.procesar");
        filter.addAction("act.pedidos.ok");
        filter.addAction("act.fotochofer.procesar");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals("act.mapa.procesar")) {
                    // Until the map is ready, broadcasts are dropped; polling keeps running, so
                    // the next tick retries.
                    if (mapReady) {
                        addOrderMarker();
                        // A mobileLat of 0 means no vehicle position yet. The vehicle marker is
                        // created only on the first nonzero position.
                        if (CliSrv.findOrCreateOrder(CliSrv.currentOrderId).mobileLat != 0L) {
                            Coordinates mobilePosition = new Coordinates();
                            mobilePosition.setCoordinates(CliSrv.findOrCreateOrder(CliSrv.currentOrderId).mobileLat, CliSrv.findOrCreateOrder(CliSrv.currentOrderId).mobileLng);
                            if (driverMarker == null) {
                                MarkerOptions m = new MarkerOptions();
                                m.position(new LatLng(mobilePosition.getLatitude(), mobilePosition.getLongitude()));
                                m.title("Móvil " + mobile + " (" + model + ")");
                                m.snippet("Chofer: " + driver);
                                // The first camera fit covers the vehicle, plus the order point
                                // when hasPedido is true.
                                driverMarker = googleMap.addMarker(m);
                                driverMarker.setZIndex(0);
                                driverMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.m_movil));

                                LatLngBounds.Builder calcularRangoMapa1 = new LatLngBounds.Builder();
                                calcularRangoMapa1.include(new LatLng(mobilePosition.getLatitude(), mobilePosition.getLongitude()));

                                // Centrar el mapa para que abarque todos los puntos del pedido y el móvil
                                if (hasPedido) {
                                    Coordinates pedido = new Coordinates();
                                    pedido.setCoordinates(pedLat, pedLng);
                                    calcularRangoMapa1.include(new LatLng(pedido.getLatitude(), pedido.getLongitude()));
                                }
                                zoomToBounds(calcularRangoMapa1);

                                updateLabels();
                            }
                        }
                        // Requests a fresh vehicle position on every tick once the map is ready.
                        CliSrv.requestMobilePosition();
                        // The block runs only while CliSrv.displayState is 0. Setting it to 254
                        // skips it on later ticks until displayState is 0 again.
                        if (CliSrv.displayState == 0) {
                            CliSrv.displayState = 254;
                            // With no vehicle marker yet, only the labels are refreshed.
                            if (driverMarker != null) {
                                Coordinates mobilePosition = new Coordinates();
                                mobilePosition.setCoordinates(CliSrv.findOrCreateOrder(CliSrv.currentOrderId).mobileLat, CliSrv.findOrCreateOrder(CliSrv.currentOrderId).mobileLng);
                                driverMarker.setPosition(new LatLng(mobilePosition.getLatitude(), mobilePosition.getLongitude()));

                                LatLngBounds.Builder calcularRangoMapa2 = new LatLngBounds.Builder();
                                calcularRangoMapa2.include(new LatLng(mobilePosition.getLatitude(), mobilePosition.getLongitude()));

                                // Centrar el mapa para que abarque todos los puntos del pedido y el móvil
                                if (hasPedido) {
                                    Coordinates pedido = new Coordinates();
                                    pedido.setCoordinates(pedLat, pedLng);
                                    calcularRangoMapa2.include(new LatLng(pedido.getLatitude(), pedido.getLongitude()));
                                }
                                zoomToBounds(calcularRangoMapa2);
                            }
                            updateLabels();
                        }
                    }
                }

                if (action.equals("act.fotochofer.procesar")) {
                    loadDriverPhoto();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Only runs when polling is stopped. The first tick is posted with no delay, and each tick
     * then schedules the next itself.
     */
    void startPolling() {
        if (handler == null) {
            handler = new Handler();
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, 0);
        }
    }

    /**
     * Expects address, mobile, model and driver to be non-null, as restoreState leaves them. An
     * empty or "0" mobile means no vehicle is assigned yet: the status text replaces the vehicle
     * and the driver label is cleared. Example: mobile "12" with model "A" shows "12 (A)"; with an
     * empty model it shows "12".
     */
    void updateLabels() {
        addressView.setText(address);

        if (mobile.length() != 0 && !mobile.equals("0")) {
            String mobileText;
            mobileText = mobile;
            if (model.length() > 0) {
                mobileText += " (" + model + ")";
            }
            mobileView.setText(mobileText);
        } else {
            mobileView.setText("En proceso de asignación");
        }

        if (mobile.length() != 0 && !mobile.equals("0")) {
            driverView.setText(driver);
        } else {
            driverView.setText("");
        }

    }

    /**
     * Removes every pending post, so pollTask stops, and unregisters the receiver. Nulling handler
     * and filter lets onResume start both again.
     */
    void stopUpdates() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        if (filter != null) {
            filter = null;
        }
    }

    /**
     * Before layout, the map view may be missing or 0 wide, so the screen size is used instead.
     * The padding is 20% of the width in portrait and of the height in landscape; for example, a
     * 1080-pixel-wide portrait view gets 216 pixels. Any exception leaves the camera where it was.
     */
    void zoomToBounds(LatLngBounds.Builder lb) {
        // Centrar el mapa para que abarque todos los puntos del pedido y el móvil
        try {
            int width, height;
            if (mapFragment.getView() == null || mapFragment.getView().getWidth() == 0) {
                width = getResources().getDisplayMetrics().widthPixels;
                height = getResources().getDisplayMetrics().heightPixels;
            } else {
                width = mapFragment.getView().getWidth();
                height = mapFragment.getView().getHeight();
            }
            CameraUpdate cu;
            int devicePadding = (int) (0.2 * (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT ? (double) width : (double) height));
            cu = CameraUpdateFactory.newLatLngBounds(lb.build(), width, height, devicePadding);
            googleMap.moveCamera(cu);

        } catch (Exception ex) {
            // No hacer nada
        }
    }

    /**
     * Does nothing until the map exists and the order has a position, and does nothing after the
     * marker exists. The camera fit uses only the order point.
     */
    void addOrderMarker() {
        if (orderMarker != null) {
            return;
        }
        if (googleMap == null) {
            return;
        }
        if (hasPedido == false) {
            return;
        }
        Coordinates ped = new Coordinates();
        ped.setCoordinates(pedLat, pedLng);
        MarkerOptions m = new MarkerOptions();
        m.position(new LatLng(ped.getLatitude(), ped.getLongitude()));
        // No snippet is set, so this marker's info window shows only the title.
        m.title(address + " (Mi pedido)");
        orderMarker = googleMap.addMarker(m);
        orderMarker.setZIndex(0);
        orderMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.m_pasajero));

        LatLngBounds.Builder calcularRangoMapa = new LatLngBounds.Builder();
        calcularRangoMapa.include(new LatLng(ped.getLatitude(), ped.getLongitude()));

        // Centrar el mapa para que abarque todos los puntos del pedido y el móvil
        zoomToBounds(calcularRangoMapa);

    }

    /**
     * Decodes CliSrv.photoData through ActivityHelper.decodeBytes and BitmapFactory, and shows the
     * photo only when a bitmap results. photoShown is set whether or not decoding worked, so
     * pollTask stops retrying.
     */
    void loadDriverPhoto() {
        byte [] photoBytes = ActivityHelper.decodeBytes(CliSrv.photoData);
        CliSrv.photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        if (CliSrv.photoBitmap != null) {
            ImageView foto = findViewById(R.id.ivFotoChofer);
            foto.setImageBitmap(CliSrv.photoBitmap);
            foto.setVisibility(View.VISIBLE);
        }
        CliSrv.photoShown = true;
    }

    /**
     * The broadcast stays inside this app's process and reaches the receiver registered here.
     */
    void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the current order from CliSrv. When it has an address, each field is written to the
     * encrypted preferences, with one editor and apply per key. When no order list time is set, no
     * order id is set or the address is empty, the fields, the order id and the photo are read
     * back from those preferences instead.
     */
    void restoreState() {
        EncryptedSharedPreferences sp = EncryptedSharedPreferences.create(this, "CliSrv", Context.MODE_PRIVATE);

        address = CliSrv.findOrCreateOrder(CliSrv.currentOrderId).address.trim();
        mobile = CliSrv.findOrCreateOrder(CliSrv.currentOrderId).mobile.trim();
        model = CliSrv.findOrCreateOrder(CliSrv.currentOrderId).mobileInfo.trim();
        driver = CliSrv.findOrCreateOrder(CliSrv.currentOrderId).driver.trim();
        pedLat = CliSrv.findOrCreateOrder(CliSrv.currentOrderId).lat;
        pedLng = CliSrv.findOrCreateOrder(CliSrv.currentOrderId).lng;
        // Example: lat 0 with a nonzero lng still counts as an order position; only 0, 0 does not.
        hasPedido = (pedLat != 0 || pedLng != 0);
        photoData = CliSrv.photoData;
        if (address.length() > 0) {
            EncryptedSharedPreferences.EncryptedEditor editor;
            editor = sp.edit();
            editor.putEncryptedString("_act_pedidos_dir", address);
            editor.apply();

            editor = sp.edit();
            editor.putEncryptedString("_act_pedidos_mov", mobile);
            editor.apply();

            editor = sp.edit();
            editor.putEncryptedString("_act_pedidos_modelo", model);
            editor.apply();

            editor = sp.edit();
            editor.putEncryptedString("_act_pedidos_chofer", driver);
            editor.apply();

            editor = sp.edit();
            editor.putEncryptedLong("_act_pedidos_aLat_Ped", pedLat);
            editor.apply();

            editor = sp.edit();
            editor.putEncryptedLong("_act_pedidos_aLng_Ped", pedLng);
            editor.apply();
        }
        if (
                CliSrv.lastOrderListTime == 0 ||
                CliSrv.currentOrderId.length() == 0 ||
                address.length() == 0) {
            CliSrv.currentOrderId = sp.getString("_act_pedidos_curid", "");
            if (CliSrv.lastOrderListTime == 0) {
                CliSrv.lastTickTime = 1;
                CliSrv.requestMobilePosition();
            }
            address = sp.getString("_act_pedidos_dir", "");
            mobile = sp.getString("_act_pedidos_mov", "");
            model = sp.getString("_act_pedidos_modelo", "");
            driver = sp.getString("_act_pedidos_chofer", "");
            pedLat = sp.getLong("_act_pedidos_aLat_Ped", 0);
            pedLng = sp.getLong("_act_pedidos_aLng_Ped", 0);
            hasPedido = (pedLat != 0 || pedLng != 0);
            photoData = sp.getString("_act_pedidos_foto", "");
            // A stored photo replaces CliSrv.photoData only when it is nonempty; loadDriverPhoto
            // runs in both cases.
            if (photoData.length() > 0) {
                CliSrv.photoData = photoData;
            }
            loadDriverPhoto();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EncryptedSharedPreferences.create(this, "CliSrv", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        // Obtener el tiempo de animamción corto del sistema.
        animDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        setContentView(R.layout.act_pedidos2);
        ActivityHelper.prepareActivity(this);
        // Stays false until onMapReady, so broadcasts before then do no map work.
        mapReady = false;

        addressView = (TextView) findViewById(R.id.txt_Datos_Direccion);
        mobileView = (TextView) findViewById(R.id.txt_Datos_movil);
        driverView = (TextView) findViewById(R.id.txt_Datos_chofer);

        // Ampliar la foto del chofer al tocarla.
        final android.view.View fotoView = findViewById(R.id.ivFotoChofer);
        // Puts the already-decoded driver bitmap into expanded_image and zooms it out from the
        // thumbnail.
        fotoView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ImageView expandedImageView = (ImageView) findViewById(R.id.expanded_image);
                expandedImageView.setImageBitmap(CliSrv.photoBitmap);
                expandImage(fotoView, expandedImageView);
            }
        });

        // Mostrar la foto del chofer si ya fue cargada.
        if (CliSrv.photoShown == true) {
            if (CliSrv.photoBitmap != null) {
                ImageView foto = (ImageView) findViewById(R.id.ivFotoChofer);
                foto.setImageBitmap(CliSrv.photoBitmap);
                foto.setVisibility(View.VISIBLE);
            }
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {

            mapFragment.getMapAsync(this);
        }

        // Comenzar el proceso de sondeo.
        startPolling();

        // Runs after startPolling. The first tick is posted to this thread's handler and runs only
        // after onCreate returns, when these fields are already set.
        restoreState();
        updateLabels();

        registerReceiver();
    }

    @Override
    public void onDestroy() {
        // Calling stopUpdates after onPause already did is harmless, because each step checks for
        // null first.
        stopUpdates();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops polling and broadcasts while the activity is in the background; onResume starts
        // both again.
        stopUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startPolling();
        registerReceiver();
        updateLabels();
    }
}
