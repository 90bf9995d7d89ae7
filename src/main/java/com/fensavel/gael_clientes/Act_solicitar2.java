/*
 * Lets a customer confirm a ride order from the origin held in CliSrv, get an optional quote to a
 * destination, and send the order. The checkboxes and spinners are packed into a star-separated
 * token string for CliSrv.sendOrder. pollTask then reads CliSrv.dispatchResult every 200 ms to
 * switch layouts, show errors or open Act_solicitar3. A quote runs on a worker thread that polls
 * CliSrv state fields, fetches Directions JSON, keeps one best route and waits for a price. It
 * reports through local broadcasts handled by actionReceiver, and the route can then be drawn on a
 * map.
 */
package com.fensavel.gael_clientes;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ConfirmDialogFragment answers through onDialogResult. It is also the map callback:
 * onMapReady runs after loadMapFragment asks for the map.
 */
public class Act_solicitar2 extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener, OnMapReadyCallback
{
    /**
     * Most boxes are read only when submitOrder builds its token string. destinationCheck and
     * scheduleCheck toggle layouts instead, and rememberCheck is read by pollTask after a
     * successful dispatch.
     */
    CheckBox ticketeraCheck, rememberOrdersCheck, changeCheck, bigCarCheck, rememberCheck,
            childSeatCheck, destinationCheck, scheduleCheck;
    EditText doorNumberInput, messageInput, changeAmountInput;
    TextView dayText, hourText, helpText, priceText;
    AutoCompleteTextView streetInput, cornerInput;
    GifImageView loadingGif;
    /**
     * Panels shown and hidden in pairs: queryingLayout against optionsLayout, submitLayout and
     * addressResultLayout by the poll; manualQueryLayout against budgetLayout by the quote flow;
     * mapLayout by the map button and the back key.
     */
    LinearLayout optionsLayout, queryingLayout, addressResultLayout, submitLayout,
            scheduleLayout, delayLayout, cardLayout, manualAddressLayout, manualQueryLayout,
            budgetLayout, mapLayout;
    SmartMaterialSpinner petSpinner, cardSpinner;
    Button submitButton, tipsButton, pickDateButton, pickTimeButton, mapButton, calculateButton,
            clearButton, clearQuoteButton;
    SupportMapFragment mapFragment;
    /**
     * Set only in onMapReady. drawRoutes, zoomToBounds and the map-hiding paths call into it, so
     * they depend on the map having been loaded first.
     */
    private GoogleMap googleMap;
    /**
     * Non-null only while the route spinner is up. showCalculatingDialog creates it only when null
     * and dismissProgressDialog sets it back to null, so at most one spinner is shown at a time.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Kept so the anonymous classes, such as the info window adapter and pollTask, can reach the
     * activity, where this would mean the inner object.
     */
    Context context = this;
    /**
     * Collects the nine quote outcome actions in onCreate. actionReceiver is registered with it
     * there and unregistered in onDestroy.
     */
    IntentFilter filter = new IntentFilter();
    BroadcastReceiver actionReceiver;
    /**
     * Positions last chosen in the pet and payment spinners, both starting at 0. submitOrder turns
     * nonzero values into MA= and TARJ= tokens.
     */
    int petIndex, cardIndex;
    /**
     * True while the route map is drawn. The back key and a tap on mapLayout read it to hide and
     * clear the map instead of leaving the screen.
     */
    boolean mapShown = false;
    /**
     * Created once in onCreate and used to repeat pollTask. onDestroy clears its callbacks and
     * sets it to null.
     */
    Handler handler = null;
    /**
     * Static, so the scheduled date and time outlive this instance. pickedMonth is 1-based. A
     * pickedYear of 0 marks that no schedule was set in this session, which makes onCreate compute
     * a default; onPause, onResume and unchecking the schedule box set it back to 0.
     */
    private static int pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute;

    /**
     * Builds an indeterminate spinner dialog in the app's alert style but does not show it;
     * showCalculatingDialog shows the one it gets.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context, com.fensavel.gael_clientes.rawsonremis.R.style.MyAlertDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    //Decodifica una polilínea codificada de Google
    private List<LatLng> decodePolyline(String poly) {
        // Decodes the encoded polyline format. Each point is a pair of signed deltas from the
        // previous point, in units of 1e-5 degrees, so lat and lng are running sums across the
        // loop.
        int len = poly.length();
        int index = 0;
        List<LatLng> decoded = new ArrayList<>();
        int lat = 0;
        int lng = 0;

        // Each pass reads one latitude value and then one longitude value, so the string must hold
        // whole pairs; charAt throws StringIndexOutOfBoundsException if a value is cut off.
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Each character is offset by 63 and carries 5 data bits, lowest chunk first; bit
                // 0x20 set means another chunk follows. For 'A' (65), b is 2, so result becomes 2
                // and the loop stops.
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign: an even result is halved to a positive delta and an
            // odd one is inverted. Result 2 gives +1 and result 1 gives ~0, which is -1; each step
            // is 0.00001 degrees.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;

            // Divides the running integer sums by 1e5 to get degrees; a running lat of 3850000
            // becomes 38.5.
            LatLng p = new LatLng(((double) lat / 1E5), ((double) lng / 1E5));
            decoded.add(p);
        }
        return decoded;
    }

    /**
     * Prints whole values with no decimals and others with two decimals in the French locale,
     * which uses a comma: 150.0 gives "150" and 150.5 gives "150,50". The cast to long truncates,
     * so the equality holds only for whole numbers within long range.
     */
    public static String formatNumber(double number) {
        long aux = (long)number;
        return (double)aux == number ? String.format(Locale.getDefault(), "%d", aux) : String.format(Locale.FRANCE, "%.2f", number);
    }

    /**
     * Accepts an optional minus sign, digits, and an optional dot followed by more digits. "500"
     * and "-2.5" match; "", "2." and "2,5" do not.
     */
    public static boolean isNumeric(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * DatePickerDialog reports months from 0, so one is added to keep pickedMonth 1-based as
     * setDate stores it.
     */
    private void onDateSet(DatePicker view, int y, int m, int d) {
        setDate(d, m + 1, y);
    }
    /**
     * Passes the 24-hour clock values on unchanged.
     */
    private void onTimeSet(TimePicker view, int h, int m) {
        setTime(h, m);
    }

    /**
     * Only marks the corner field as selected; choosing a suggestion is handled by its item
     * listener in onCreate.
     */
    private void onCornerClick(View view) {
        cornerInput.setSelected(true);
    }

    /**
     * Shown with id 0, so it replaces any other open message dialog, since every message here uses
     * id 0.
     */
    private void showAgendaInfo(View view) {
        showMessageDialog(0, "Para que tengas en cuenta", "Nuestro sistema generará " +
                "tu pedido unos minutos antes del horario que especifiques para que el móvil " +
                "esté en la puerta en ese horario.\n\nSi bien procuramos que el móvil llegue " +
                "puntual, no podemos garantizarte que sea siempre así. Para mayor " +
                "seguridad es posible que hagamos llegar al móvil unos minutos antes.\n\n" +
                "Ante cualquier duda que tengas comunicate con nuestros telefonistas, quienes "
                + "te podrán tomar la reserva.");
    }

    /**
     * The day and hour text fields and the two picker buttons each open the same date or time
     * picker.
     */
    private void onDayFieldClick(View view) {
        showDatePicker();
    }

    private void onHourFieldClick(View view) {
        showTimePicker();
    }

    private void onDayButtonClick(View view) {
        showDatePicker();
    }

    private void onHourButtonClick(View view) {
        showTimePicker();
    }
    /**
     * Opens at the stored schedule, turning pickedMonth back into the dialog's 0-based month. Only
     * a zero pickedYear is replaced by the current year; month and day are passed as stored.
     */
    private void showDatePicker() {
        DatePickerDialog picker = new DatePickerDialog(
                this,
                com.fensavel.gael_clientes.rawsonremis.R.style.EstiloDialogoFechaHora,
                (v, y, m, d) -> onDateSet(v, y, m, d), pickedYear == 0 ? Calendar.getInstance().get(Calendar.YEAR) : pickedYear, pickedMonth - 1, pickedDay
        );
        picker.show();
    }
    private void showTimePicker() {
        // Opens in 24-hour mode at pickedHour and pickedMinute, and the chosen time goes through
        // onTimeSet to setTime.
        TimePickerDialog picker = new TimePickerDialog(
                this,
                5, //AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
                (v, h, m) -> onTimeSet(v, h, m), pickedHour, pickedMinute, true
        );
        picker.show();
    }

    //Procesa la respuesta de Directions y conserva la mejor ruta (por distancia o por duración)
    private List<RouteData> parseRoutes(String json) throws JSONException {
        // A null input returns null without touching CliSrv. fetchDirectionsJson returns an empty
        // string rather than null, and calculateRoute stops on an empty reply before calling this.
        if (json == null) return null;
        // The list holds at most one entry, the best route found so far, replaced in place when a
        // better one appears.
        List<RouteData> rutas = new ArrayList<>();
        JSONObject array = new JSONObject(json);
        JSONArray routes = array.getJSONArray("routes");
        JSONArray legs;
        long distanceVal = 0;
        long durationVal = 0;
        long bestVal = 0;
        // An empty routes array leaves the list empty and sets distanceValue and durationValue to
        // 0; calculateRoute reports that as no possible route.
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            RouteData r = new RouteData();

            JSONObject overviewPolylines = route.getJSONObject("overview_polyline");
            legs = route.getJSONArray("legs");
            // Only the first leg is read. That leg covers the whole trip because the request built
            // in fetchDirectionsJson has no waypoints.
            JSONObject obj = legs.getJSONObject(0);

            JSONObject jsonDistance = obj.getJSONObject("distance");
            JSONObject jsonDuration = obj.getJSONObject("duration");
            JSONObject jsonEndLocation = obj.getJSONObject("end_location");
            JSONObject jsonStartLocation = obj.getJSONObject("start_location");

            // In the Directions response, the duration value is in seconds and the distance value
            // is in meters.
            long duration = jsonDuration.getInt("value");
            long distance = jsonDistance.getLong("value");
            long tmpVal;

            //El parámetro que se tendrá en cuenta dependerá de la opción elegida en la configuración
            switch (CliSrv.routePreference) {
                // A routePreference of 1 ranks routes by meters; any other value ranks them by
                // seconds.
                case 1:
                    tmpVal = distance;
                    break; //Priorizando distancia
                default:
                    tmpVal = duration;
            }

            // The first route is always taken, and later ones replace it only when strictly
            // smaller, so on a tie the earlier route stays. With durations 600, 540 and 540
            // seconds, the second route is kept and bestVal ends at 540.
            if (i == 0 || tmpVal < bestVal) {
                r.endAddress = obj.getString("end_address");
                r.startAddress = obj.getString("start_address");
                r.startLocation = new LatLng(jsonStartLocation.getDouble("lat"), jsonStartLocation.getDouble("lng"));
                r.endLocation = new LatLng(jsonEndLocation.getDouble("lat"), jsonEndLocation.getDouble("lng"));
                r.path = decodePolyline(overviewPolylines.getString("points"));
                if (rutas.size() == 0)
                    rutas.add(r);
                else
                    rutas.set(0, r);
                // Distance and duration are both stored from the winning route, even though only
                // one of them was compared.
                distanceVal = distance;
                durationVal = duration;
                bestVal = tmpVal;
            }
        }
        // Results are also published through CliSrv. calculateRoute sends distanceValue to
        // requestPrice, and showQuoteResult turns durationValue into minutes.
        CliSrv.distanceValue = distanceVal;
        CliSrv.durationValue = durationVal;
        CliSrv.routeList = rutas;
        return rutas;
    }

    void configureLoadingGif() {
        // Switches the loading animation view to software rendering; onCreate calls this right
        // after setting the GIF resource.
        GifImageView gifImageView = findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.GifImageView_cargando);
        gifImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    String fetchDirectionsJson(String from, String to) { //Devuelve el JSON acorde con los parámetros pasados de "Origen" y "Destino"
        String result = "";
        // Asks for alternatives=true so several routes come back for parseRoutes to rank. from and
        // to are appended as given, as "lat,lng" pairs from calculateRoute.
        String url = CliSrv.directionsUrl + "?origin=" + from + "&destination=" + to + "&alternatives=true" + "&key=" + CliSrv.directionsKey;
        try {
            URL googleMapUrl = new URL(url);
            // Blocks on the network, so it must run off the main thread; calculateRoute calls it
            // from its worker thread.
            InputStream is = googleMapUrl.openConnection().getInputStream();
            StringBuffer stringBuffer = new StringBuffer();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            // Rejoins the lines with newlines, which the JSON parser treats as whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line).append("\n");
            }
            bufferedReader.close();
            result = stringBuffer.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    //EN MAPA: RUTAS - MÓVIL vs DESTINO
    public void drawRoutes(List<RouteData> routeData) {

        List<LatLng> list = new ArrayList<>();
        List<LatLng> list2 = new ArrayList<>();
        List<LatLng> list3 = new ArrayList<>();
        List<LatLng> allpoints = new ArrayList<LatLng>();
        List polylines = new ArrayList<>();
        List<com.google.android.gms.maps.model.Marker> tracker_list = new ArrayList<>();
        List<com.google.android.gms.maps.model.Marker> target_list = new ArrayList<>();
        // Collects every path point of every route so zoomToBounds can frame them all at once.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (RouteData route : routeData) {
            // Each route first centers the camera on its start at zoom 16; zoomToBounds after the
            // loop replaces that view.
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(route.startLocation, 16));
            // The passenger icon marks the start and the car icon marks the end, each titled with
            // the address the Directions leg reported.
            target_list.add(googleMap.addMarker(new MarkerOptions()
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.fensavel.gael_clientes.rawsonremis.R.drawable.m_pasajero))
                    .title(route.startAddress)
                    .visible(true)
                    .position(route.startLocation)
            ));
            tracker_list.add(googleMap.addMarker(new MarkerOptions()
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.fensavel.gael_clientes.rawsonremis.R.drawable.m_movil))
                    .title(route.endAddress)
                    .visible(true)
                    .position(route.endLocation)
            ));
            //Trazo de la ruta
            PolylineOptions rectOptions = new PolylineOptions();
            // Drawn as a blue geodesic line, 10 pixels wide, through the decoded path points in
            // order.
            rectOptions.geodesic(true);
            rectOptions.color(Color.BLUE);
            rectOptions.width(10f);

            for (int i = 0; i < route.path.size(); i++) {
                allpoints.add(new LatLng(route.path.get(i).latitude, route.path.get(i).longitude));
                builder.include(new LatLng(route.path.get(i).latitude, route.path.get(i).longitude));
                rectOptions.add(route.path.get(i));
            }
            // The markers and polylines are not kept past this method; googleMap.clear removes
            // them when the map is hidden.
            polylines.add(googleMap.addPolyline(rectOptions));
        }
        //Ajusta la cámara para abarcar toda la ruta
        zoomToBounds(builder);
    }

    /**
     * Starts a quote from the street list, the corner list or the calculate button. Unless the
     * destination matches the origin, it shows the spinner and starts the background calculation;
     * on a match it only shows a message.
     */
    void requestQuote() {
        if (CliSrv.destinationIsReference) CliSrv.destinationHeight = CliSrv.originHeight;
        // When the street is a reference, destinationHeight was just copied from originHeight, so the
        // middle test always passes. Only the reference and the corner then decide whether origin
        // and destination match.
        if (CliSrv.destinationStreetCode.equals(CliSrv.originStreetCode) && CliSrv.destinationHeight.equals(CliSrv.originHeight) && CliSrv.destinationCornerCode.equals(CliSrv.originCornerCode)) { //Evitando que pidan desde la misma esquina hacia la misma esquina
            showMessageDialog(0, "Indicaste la misma ubicación", "El origen y el destino son el mismo lugar.");
            return;
        }
        // Shown before the thread starts. Every outcome broadcast handled in actionReceiver
        // dismisses it.
        showCalculatingDialog();

        calculateRoute();
    }

    /**
     * Stores the date as given, with a 1-based month, and shows it as dd/mm/yyyy; day and month
     * below 10 get a leading zero.
     */
    void setDate(int d, int m, int y) {
        pickedDay = d;
        pickedMonth = m;
        pickedYear = y;
        String sd, sm;
        sd = d < 10 ? "0" + String.valueOf(d) : String.valueOf(d);
        sm = m < 10 ? "0" + String.valueOf(m) : String.valueOf(m);
        dayText.setText(sd + "/" + sm + "/" + String.valueOf(y));
    }

    /**
     * Stores the time and shows it as hh:mm; setTime(9, 5) shows "09:05".
     */
    void setTime(int h, int m) {
        pickedHour = h;
        pickedMinute = m;
        String sh, sm;
        sh = h < 10 ? String.valueOf("0" + h) : String.valueOf(h);
        sm = m < 10 ? String.valueOf("0" + m) : String.valueOf(m);
        hourText.setText(sh + ":" + sm);
    }

    /**
     * Runs the quote chain on a new thread: quote service check, destination check, coordinate
     * parsing, Directions request, route choice, then the price request. Each path ends in exactly
     * one local broadcast, and the receiver on the main thread does the UI work.
     */
    void calculateRoute() {
        new Thread(new Runnable() { //Proceso pesado fuera del hilo principal
            @Override
            public void run() {
                // queryQuoteService answers through CliSrv.quoteServiceState, which the loop below
                // polls while it is -1.
                CliSrv.queryQuoteService();
                // l counts 100 ms sleeps across all three waits, not per wait. The whole chain
                // therefore gets 200 ticks, about 20 seconds, before a timeout broadcast.
                int l = 0;
                int quoteServiceState;
                while ((quoteServiceState = CliSrv.quoteServiceState) == -1) { //Evitar bloquear la apli indefinidamente
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    // Hitting the shared limit here or in the destination wait sends
                    // act.pres.dir.noanswer. The price wait sends act.pres.dir.noanswer.2, so the
                    // two messages can be told apart.
                    if (++l >= 200) {
                        sendLocalBroadcast(new Intent("act.pres.dir.noanswer"));
                        return;
                    }
                }
                // A quote needs quoteServiceState 0 and a non-empty directionsKey, which fetchDirectionsJson
                // sends as the key parameter. Anything else ends in act.pres.nopres.
                if (quoteServiceState == 0 && CliSrv.directionsKey.length() != 0) {
                    // queryDestination reports through CliSrv.destinationState. A value of 0 lets
                    // the quote go on; any other value ends it with act.pres.dir.fallo.
                    CliSrv.queryDestination();

                    int destinationState;
                    while ((destinationState = CliSrv.destinationState) == -1) { //Evitar bloquear la apli indefinidamente
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        if (++l >= 200) {
                            sendLocalBroadcast(new Intent("act.pres.dir.noanswer"));
                            return;
                        }
                    }

                    if (destinationState != 0) {
                        sendLocalBroadcast(new Intent("act.pres.dir.fallo"));
                        return;
                    }
                    // The origin and destination coordinates held in CliSrv as strings must parse
                    // as whole numbers. A parse failure in either one ends the quote with
                    // act.pres.dir.error.
                    Coordinates originPoint = new Coordinates();
                    Coordinates destinationPoint = new Coordinates();
                    try {
                        originPoint.setCoordinates(Long.parseLong(CliSrv.originLat), Long.parseLong(CliSrv.originLng));
                    } catch (Exception e) {
                        sendLocalBroadcast(new Intent("act.pres.dir.error"));
                        return;
                    }

                    try {
                        destinationPoint.setCoordinates(Long.parseLong(CliSrv.destinationLat), Long.parseLong(CliSrv.destinationLng));
                    } catch (Exception e) {
                        sendLocalBroadcast(new Intent("act.pres.dir.error"));
                        return;
                    }
                    // Each end of the route is sent as a "latitude,longitude" pair.
                    String origin = originPoint.getLatitude() + "," + originPoint.getLongitude();
                    String destination = destinationPoint.getLatitude() + "," + destinationPoint.getLongitude();
                    // Blocks this worker thread until the whole Directions reply is read or the
                    // request fails.
                    String reqResult = fetchDirectionsJson(origin, destination);

                    if (reqResult.length() == 0) {
                        sendLocalBroadcast(new Intent("act.pres.dir.problema.ruta"));
                        return;
                    }
                    List<RouteData> routeList;
                    try {
                        // parseRoutes already stores the list in CliSrv.routeList, so this
                        // assignment sets the same value again. showRouteMap later draws from it.
                        routeList = CliSrv.routeList = parseRoutes(reqResult);
                    } catch (JSONException e) {
                        sendLocalBroadcast(new Intent("act.pres.dir.problema.ruta.json"));
                        return;
                    }

                    // An empty list means the reply parsed but held no routes. The raw reply is
                    // logged to help trace why.
                    if (routeList.size() == 0) {
                        dismissProgressDialog();
                        Log.e("CliSrv", "No se pudo procesar la ruta!!! Problema con la llave??? RES=" + reqResult);
                        sendLocalBroadcast(new Intent("act.pres.dir.problema.ruta.vacia"));
                        return;
                    }
                    // The best route's distance, in meters, is sent as a string. The price comes
                    // back through CliSrv.quotePrice.
                    CliSrv.requestPrice(String.valueOf(CliSrv.distanceValue));
                    // This wait ends as soon as quotePrice is anything other than -1. The clear
                    // buttons reset it to -1 so that a new quote waits for a fresh value.
                    while (CliSrv.quotePrice == -1) { //Evitar bloquear la apli indefinidamente
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        if (++l >= 200) {
                            sendLocalBroadcast(new Intent("act.pres.dir.noanswer.2"));
                            return;
                        }
                    }
                    // Sent only after every wait and check has passed. The receiver then fills the
                    // budget panel from CliSrv.
                    sendLocalBroadcast(new Intent("act.pres.ok"));
                } else {
                    sendLocalBroadcast(new Intent("act.pres.nopres"));
                }
            }
        }).start();
    }

    /**
     * Packs the options into one string of tokens, each ending in "*", in a fixed order: TI, B,
     * C=amount, M, S, MA=pet, TARJ=payment. With the reminder box, change "500", the child seat
     * and a small dog, the string is "B*C=500*S*MA=PP*".
     */
    void submitOrder() {
        String textAux;
        textAux = "";
        if (ticketeraCheck.isChecked()) {
            textAux = textAux + "TI" + "*";
        }
        if (rememberOrdersCheck.isChecked()) {
            textAux = textAux + "B" + "*";
        }
        if (changeCheck.isChecked()) {
            textAux = textAux + "C";
            // An empty amount stops the submit, shows a message and moves focus to the amount
            // field.
            if (changeAmountInput.getText().toString().length() == 0) {
                showMessageDialog(0, "Especificá el valor del cambio", "Por favor, especificá el importe que necesita ser cambiado.");
                changeAmountInput.requestFocus();
                return;
            }
            // An amount that isNumeric rejects, such as "5,5", also stops the submit, here with no
            // message and no layout change.
            if (!isNumeric(changeAmountInput.getText().toString())) return;
            textAux = textAux + "=" + changeAmountInput.getText().toString();
            textAux = textAux + "*";
        }
        if (bigCarCheck.isChecked()) {
            textAux = textAux + "M" + "*";
        }
        if (childSeatCheck.isChecked()) {
            textAux = textAux + "S" + "*";
        }
        // petIndex holds the pet spinner position: 1 "Perro grande", 2 "Perro chiquito", 3
        // "Gato". Position 0 ("No") adds no token.
        if (petIndex > 0) { //Mascota
            textAux = textAux + "MA" + "=";
            switch (petIndex) {
                case 1:
                    textAux = textAux + "PG";
                    break;
                case 2:
                    textAux = textAux + "PP";
                    break;
                case 3:
                    textAux = textAux + "G";
                    break;
            }
            textAux = textAux + "*";
        }
        // Payment positions 1 to 4 each add their own token; position 0 adds nothing.
        if (cardIndex > 0) {
            textAux = textAux + "TARJ" + "=";
            switch (cardIndex) {
                case 1:
                    textAux = textAux + "VISA";
                    break;
                case 2:
                    textAux = textAux + "MAST";
                    break;
                case 3:
                    textAux = textAux + "MERC";
                    break;
                case 4:
                    textAux = textAux + "FAVA";
                    break;
            }
            textAux = textAux + "*";
        }

        // Switches to the waiting layout before sending. pollTask then follows
        // CliSrv.dispatchResult to leave it.
        showQueryingLayout();
        CliSrv.sendOrder(textAux, messageInput.getText().toString());
    }

    /**
     * Draws the stored routes and sets a tap on mapLayout to hide and clear the map.
     */
    void showRouteMap() {
        drawRoutes(CliSrv.routeList);
        mapShown = true;

        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapLayout.setVisibility(View.INVISIBLE);
                mapShown = false;
                // clear removes every marker and polyline, so the next onMapReady draws the route
                // afresh on an empty map.
                googleMap.clear();
            }
        });
    }

    /**
     * Handles answers from the question dialogs. Dialog 1, the repeated-order warning, with result
     * 0 opens dialog 2. Dialog 2 with result 1 opens Act_pedidos, and dialog 2 closes this screen
     * whatever the answer.
     */
    @Override
    public void onDialogResult(int id, int result) { //Recibe las respuestas de los diálogos
        if ((id == 1) && (result == 0)) {
            showQuestionDialog(2, "¿Querés consultar ahora tus pedidos actuales?", "¿Querés consultar ahora el estado de tus pedidos vigentes actualmente?");
        }
        if (id == 2) {
            if (result == 1) {
                Intent myIntent = new Intent(this, Act_pedidos.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
            }
            finish();
            return;
        }
    }

    /**
     * Dialogs are tagged "msg_id_" plus the id, so a new message with the same id dismisses and
     * replaces the one on screen.
     */
    public void showMessageDialog(int id, String title, String message) {
        ConfirmDialogFragment cdf = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A failure while dismissing the old dialog is only logged, and the new one is still
        // shown.
        try {
            Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + String.valueOf(id)); //¿Existe ya el mismo?
            if (prev != null) {
                androidx.fragment.app.DialogFragment df = (androidx.fragment.app.DialogFragment) prev;
                df.dismiss();
                ft.remove(prev); //Remover el mismo para poder mostrar la actualización
            }
        } catch (Exception ex) {
            Log.e("CliSrv", Log.getStackTraceString(ex));
        }
        ft.addToBackStack(null);
        ft.commit();
        cdf.setArguments(args);
        // Messages can be closed only from their own buttons; the question dialogs below keep the
        // default cancelable setting.
        cdf.setCancelable(false); //No cancelable
        cdf.show(getSupportFragmentManager(),"msg_id_" + String.valueOf(id)); //Identificación de ventanas en base al ID del mensaje
    }

    /**
     * Replaces an open dialog by tag in the same way as showMessageDialog. It marks the dialog as
     * a question, leaves it cancelable, and dismisses the old one allowing state loss.
     */
    public void showQuestionDialog(int id, String title, String message) {
        ConfirmDialogFragment cdf = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + String.valueOf(id)); //¿Existe ya el mismo?
        if (prev != null) {
            androidx.fragment.app.DialogFragment df = (androidx.fragment.app.DialogFragment) prev;
            df.dismissAllowingStateLoss();
            ft.remove(prev); //Remover el mismo para poder mostrar la actualización
        }
        ft.addToBackStack(null);
        ft.commit();
        cdf.setArguments(args);
        cdf.show(getSupportFragmentManager(),"msg_id_" + String.valueOf(id)); //Identificación de ventanas en base al ID del mensaje
    }

    /**
     * Acts only while the waiting layout is hidden, so the poll can call it every 200 ms without
     * redoing the switch.
     */
    void showQueryingLayout() {
        if (queryingLayout.getVisibility() == View.GONE) {
            addressResultLayout.setVisibility(View.GONE);
            queryingLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.GONE);
        }
    }

    void showCalculatingDialog() {
        // prepareActivity runs on every request; a new spinner is created only when none is up.
        ActivityHelper.prepareActivity(this);
        if (progressDialog == null) {
            progressDialog = Act_solicitar2.createProgressDialog(this, "Calculando ruta", "Esto puede tardar unos segundos. Esperá...");
            progressDialog.show();
        }
    }

    /**
     * Fills the budget panel after act.pres.ok. When CliSrv has a destination name, the title
     * shows it in bold HTML; the note, if any, gets the minutes filled in; then the price is
     * shown.
     */
    void showQuoteResult() {
        TextView titleView = findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.txt_TituloDatosPresupuesto);
        TextView valueView = findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.txt_ValorPresupuesto2);
        TextView noteView = findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.txt_AclaracionPresupuesto);
        if (CliSrv.destinationName.length() > 0) {
            setHtmlText(titleView, "El importe estimado hasta <b>" + CliSrv.destinationName + "</b> es:");
        } else {
            titleView.setText("El importe estimado de tu pedido es:");
        }
        valueView.setText("");
        noteView.setText("");
        // With a note present, the value field shows a star and "#M" in the note becomes the trip
        // time, rounded up to whole minutes. 125 seconds is 2 minutes plus a remainder, so "3
        // minutos"; exactly 60 seconds gives "1 minuto".
        if (CliSrv.quoteNote.length() > 0) {
            valueView.setText("*");
            long time = CliSrv.durationValue / 60;
            if (CliSrv.durationValue % 60 > 0) time++; //Redondear hacia arriba
            String timeText = String.valueOf(time) + " minuto";
            if (time > 1) timeText = timeText + "s";
            // The replacement is stored back into CliSrv.quoteNote. A later call finds no "#M"
            // and keeps the first time.
            CliSrv.quoteNote = CliSrv.quoteNote.replace("#M", timeText);
            setHtmlText(noteView, CliSrv.quoteNote);
        }
        // quotePrice was set by the server reply awaited in calculateRoute.
        priceText.setText(String.format("$ %s", formatNumber(CliSrv.quotePrice)));

        // The manual destination entry stays hidden while the budget is shown; both clear buttons
        // bring it back.
        manualQueryLayout.setVisibility(View.GONE);
        budgetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fits the camera to every point in builder within the map's size and a padding. Portrait pads
     * by 20% of the width, so 1080 px gives 216. Landscape pads by 20% of the height and uses 80%
     * of it: 1000 px gives padding 200 and height 800.
     */
    void zoomToBounds(LatLngBounds.Builder builder){
        int width, height;
        // Before layout, getView() may give no view or a zero width. In that case the full screen size
        // is used.
        if (mapFragment.getView() == null || mapFragment.getView().getWidth() == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        } else {
            width = mapFragment.getView().getWidth();
            height = mapFragment.getView().getHeight();
        }

        int padding;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            padding = (int) (width * 0.2);
        } else {
            int heightPx = height;
            padding = (int) (.2 * heightPx);
            //Recalculando alto
            height = (int) (heightPx * 0.8);
        }
        // builder.build needs at least one included point, so the routes drawn must have non-empty
        // paths.
        com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
        googleMap.moveCamera(cu);
    }

    /**
     * Runs after the getMapAsync call in loadMapFragment, which each press of the map button
     * triggers. The routes are drawn at once, then zoom is limited to levels 10 through 18.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        showRouteMap();

        googleMap.setMinZoomPreference(10); //Zoom mínimo
        googleMap.setMaxZoomPreference(18); //Zoom máximo
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning null here keeps the default window frame, and the view from
            // getInfoContents goes inside it.
            @Override
            public View getInfoWindow(final com.google.android.gms.maps.model.Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(final com.google.android.gms.maps.model.Marker marker) {
                // Shows the marker title in bold, centered and black, above the snippet in gray;
                // the markers added here set only a title.
                LinearLayout info = new LinearLayout(context);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(context);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(context);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        });
    }

/**
 * Reverses showQueryingLayout. It acts only while the waiting layout is visible, bringing back the
 * options, submit and address panels.
 */
void showOptionsLayout() {
    if (queryingLayout.getVisibility() == View.VISIBLE) {
        queryingLayout.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.VISIBLE);
        submitLayout.setVisibility(View.VISIBLE);
        addressResultLayout.setVisibility(View.VISIBLE);
    }
}

    /**
     * Does nothing when no spinner is up. Setting the field to null lets showCalculatingDialog
     * create a new spinner next time.
     */
    void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Looks up the map fragment in the layout; when it is found, the map is requested and
     * onMapReady follows.
     */
    void loadMapFragment() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(com.fensavel.gael_clientes.rawsonremis.R.id.pres_map);
        if (mapFragment != null) mapFragment.getMapAsync(this);
    }

/**
 * While the map is shown, back only hides and clears it; otherwise the screen finishes.
 */
@Override
public void onBackPressed() {
    if (mapShown) {
        mapLayout.setVisibility(View.INVISIBLE);
        mapShown = false;
        googleMap.clear();
        return;
    }

    finish();
    showOptionsLayout();
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    // Each visit starts with manualOrder off and the order fields in CliSrv cleared.
    final Intent intent = getIntent();
    CliSrv.manualOrder = false;
    CliSrv.clearOrderFields();

    String predefinedName;
    if (intent.getExtras() != null) {
        Bundle extra = intent.getExtras();
        predefinedName = extra.getString("name");
    }
    super.onCreate(savedInstanceState);
    ActivityHelper.prepareActivity(this);

    // Must run before the views are filled, because it may restore originAddress and the other
    // fields read below.
    syncPreferences();

    // Read further down for the saved default driver message.
    EncryptedSharedPreferences myPref = EncryptedSharedPreferences.create(Act_solicitar2.this, "CliSrv", 0);

    this.setContentView(com.fensavel.gael_clientes.rawsonremis.R.layout.act_solicitar2);

    TextView textView;

    // Shows the origin address, which syncPreferences may just have restored.
    textView = (TextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.txt_Direccion_a_enviar);
    textView.setText(CliSrv.originAddress);

    textView = (TextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.txt_Demora);

    // A stored address notice is shown at once in a message dialog.
    if (CliSrv.addressNotice.length() > 0) showMessageDialog(0, "Atención", CliSrv.addressNotice);

    delayLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_demora);
    addressResultLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_direccion_consultada);
    // The delay panel appears only when CliSrv holds an estimated delay.
    if (CliSrv.estimatedDelay.length() > 0) {
        delayLayout.setVisibility(View.VISIBLE);
        textView.setText(String.format("Demora estimada: %s.", CliSrv.estimatedDelay));
    } else delayLayout.setVisibility(View.GONE);

    petSpinner = (SmartMaterialSpinner) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.sp_mascota);
    // Spinner positions here are the values submitOrder reads through petIndex.
    String titulos[] = {"No", "Perro grande", "Perro chiquito", "Gato"};
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, com.fensavel.gael_clientes.rawsonremis.R.layout.spinner_item, titulos);
    petSpinner.setAdapter(adapter);
    petSpinner.setSelection(0);
    petSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
            petIndex = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    });

    SmartMaterialSpinner sp_localidades = (SmartMaterialSpinner) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.sp_localidad2);
    LinearLayout ll_localidades = findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_selLocalidad2);
    // Reset before the locality list is built. The street suggestion title reads -1 to decide
    // whether to add notes.
    CliSrv.selectedOption = -1; //-1: aún no se seleccionó ninguna localidad
    ll_localidades.setVisibility(View.GONE);
    TextView tv_localidad = findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.tv_SelLocalidad2);
    sp_localidades.setHint(CliSrv.localityLabel);
    tv_localidad.setText(CliSrv.localityPrefix);
    // The locality row is shown only when localityData holds entries; each spinner item is the
    // entry's "n" text.
    if (CliSrv.localityData != null && CliSrv.localityData.length() > 0) { //Verificar que se hayan cargado las localidades
        ll_localidades.setVisibility(View.VISIBLE);
        List<String> myList = new ArrayList<String>();
        for (int i = 0; i < CliSrv.localityData.length(); i++) {
            myList.add(CliSrv.localityData.optJSONObject(i).optString("n"));
        }
        ArrayAdapter<String> locAdapter = new ArrayAdapter<>(this, com.fensavel.gael_clientes.rawsonremis.R.layout.spinner_item, myList);
        sp_localidades.setAdapter(locAdapter);
        sp_localidades.setSelection(-1);
        sp_localidades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Takes the "c" value of the entry at that position, or -1 when the entry has
                // none.
                CliSrv.selectedOption = CliSrv.localityData.optJSONObject(position).optInt("c", -1); //-1:Sin seleccionar
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    // Positions 0 to 4 here match the cardIndex cases in submitOrder; position 0 also hides the
    // logo.
    String titles[] = {"En efectivo", "Tarjeta Visa", "Tarjeta Mastercard", "QR (Mercado Pago)", "Tarjeta Favacard"};
    cardSpinner = (SmartMaterialSpinner) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.sp_tarjeta);
    ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, com.fensavel.gael_clientes.rawsonremis.R.layout.spinner_item, titles);
    cardSpinner.setAdapter(adapter2);
    cardSpinner.setSelection(0);
    final ImageView imageView = (ImageView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.iv_Tarjeta);
    cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
            // Each nonzero position shows its logo; position 0 hides the image view.
            if (position == 1) imageView.setImageResource(com.fensavel.gael_clientes.rawsonremis.R.drawable.visa);
            if (position == 2)
                imageView.setImageResource(com.fensavel.gael_clientes.rawsonremis.R.drawable.mastercard);
            if (position == 3)
                imageView.setImageResource(com.fensavel.gael_clientes.rawsonremis.R.drawable.mercadopago);
            if (position == 4)
                imageView.setImageResource(com.fensavel.gael_clientes.rawsonremis.R.drawable.favacard);
            imageView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            cardIndex = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    });

    // The ticket-printer box, the large-car box and the payment row are hidden on this screen,
    // though submitOrder still reads their state.
    ticketeraCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_ticketera);
    ticketeraCheck.setVisibility(View.GONE);
    rememberOrdersCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_recordarPedidos);
    changeCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_cambio);
    bigCarCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_movilgde);
    rememberCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_Recordar);
    childSeatCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_silla);
    destinationCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_Destino);

    scheduleLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_ag);
    scheduleLayout.setVisibility(View.GONE);

    manualAddressLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_direccion_manual);
    manualAddressLayout.setVisibility(View.GONE);
    manualQueryLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_consulta_direccion_manual);
    manualQueryLayout.setVisibility(View.VISIBLE);
    budgetLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_datosPresupuesto);
    budgetLayout.setVisibility(View.GONE);
    mapLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.llShowMap);
    mapLayout.setVisibility(View.INVISIBLE);

    priceText = (TextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.txt_ValorPresupuesto);

    // The manual destination entry shows or hides with the destination box.
    destinationCheck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (destinationCheck.isChecked())
                manualAddressLayout.setVisibility(View.VISIBLE);
            else manualAddressLayout.setVisibility(View.GONE);
        }
    });

    doorNumberInput = (EditText) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.et_AlturaDestino);
    streetInput = (AutoCompleteTextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.et_CalleDestino);

    final AutoCompleteAdapter addressAdapter2 = new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line);
    streetInput.setAdapter(addressAdapter2);
    // Suggestions start after three typed characters, and focusing the field selects all its text
    // so it can be replaced quickly.
    streetInput.setThreshold(3);
    streetInput.setSelectAllOnFocus(true);
    if (streetInput.getText().toString().length() > 0)
        streetInput.showDropDown();
    //Consume la tecla Enter
    streetInput.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down Enter is swallowed, so the field never acts on Enter; every other key
            // passes through.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
            return false;
        }
    });
    streetInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            // The item's notes are added to the title in parentheses only while no locality is
            // selected.
            Address address = addressAdapter2.getItem(position);
            if (address != null) {
                String title = address.getName();
                if ((address.getNotes().length() > 0) && (CliSrv.selectedOption == -1))
                    title = title + " (" + address.getNotes() + ")";
                streetInput.setText(title);
                CliSrv.destinationIsReference = address.isReference();
                // A reference is quoted immediately with no door number or corner. A plain street
                // locks the field and sets streetCode, which the corner handler requires.
                if (address.isReference()) {
                    CliSrv.destinationStreetCode = address.getCode();
                    CliSrv.destinationHeight = "";
                    CliSrv.destinationCornerCode = "";
                    CliSrv.destinationStreetText = streetInput.getText().toString();
                    CliSrv.destinationCornerText = cornerInput.getText().toString();
                    requestQuote(); //Cuando es referencia no se agregan altura ni esquina
                } else {
                    // Moves focus to the door number so it is filled in before a corner is picked,
                    // and locks the street until a clear button re-enables it.
                    doorNumberInput.requestFocus();
                    streetInput.setEnabled(false);
                    CliSrv.destinationStreetCode = address.getCode();
                    // Marks the order as manual; the clear buttons and onCreate set this back to
                    // false.
                    CliSrv.manualOrder = true;
                    CliSrv.streetCode = address.getCode();
                }
            }
        }
    });

    cornerInput = (AutoCompleteTextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.et_EsquinaDestino);
    // Corner suggestions use their own adapter with the same three-character threshold.
    final AutoCompleteAdapter addressAdapter3 = new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line);
    cornerInput.setAdapter(addressAdapter3);
    cornerInput.setThreshold(3);
    cornerInput.setSelectAllOnFocus(true);
    if (cornerInput.getText().toString().length() > 0)
        cornerInput.showDropDown();
    cornerInput.setOnClickListener(view -> onCornerClick(view));
    cornerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            Address address = addressAdapter3.getItem(position);
            if (address != null) {
                String title = address.getName();
                cornerInput.setText(title);
                // The typed door number is copied together with the chosen corner code before any
                // quote starts.
                CliSrv.destinationHeight = doorNumberInput.getText().toString();
                CliSrv.destinationCornerCode = address.getCode();
                CliSrv.destinationStreetText = streetInput.getText().toString();
                CliSrv.destinationCornerText = cornerInput.getText().toString();
                // Corner selection quotes only after a plain street was chosen. streetCode
                // stays empty for references.
                if (CliSrv.streetCode.length() > 0)
                    requestQuote(); //Solo si hay una calle colocada
            }
        }
    });

    // Full reset: clears the fields, the destination codes and quotePrice, re-enables the street
    // field, and returns to manual entry.
    clearButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btn_Limpiar2);
    clearButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CliSrv.manualOrder = false;
            streetInput.setText("");
            doorNumberInput.setText("");
            cornerInput.setText("");
            CliSrv.destinationStreetCode = "";
            CliSrv.destinationHeight = "";
            CliSrv.destinationCornerCode = "";
            CliSrv.quotePrice = -1;
            streetInput.setEnabled(true);
            streetInput.requestFocus();
            manualQueryLayout.setVisibility(View.VISIBLE);
            budgetLayout.setVisibility(View.GONE);
        }
    });

    // Unlike clearButton, this leaves destinationStreetCode, destinationHeight and destinationCornerCode as they were.
    clearQuoteButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btn_pres_Limpiar);
    // Clears the fields and quotePrice and returns to manual entry, as clearButton does.
    clearQuoteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CliSrv.manualOrder = false;
            streetInput.setText("");
            doorNumberInput.setText("");
            cornerInput.setText("");
            CliSrv.quotePrice = -1;
            streetInput.setEnabled(true);
            streetInput.requestFocus();
            manualQueryLayout.setVisibility(View.VISIBLE);
            budgetLayout.setVisibility(View.GONE);
        }
    });

    calculateButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btn_pres_Calcular);
    calculateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Quotes with the typed door number and whichever street and corner codes the
            // suggestion lists last stored.
            CliSrv.destinationHeight = doorNumberInput.getText().toString();
            CliSrv.destinationStreetText = streetInput.getText().toString();
            CliSrv.destinationCornerText = cornerInput.getText().toString();
            requestQuote();
        }
    });

    mapButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btn_Mapa);
    mapButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the map panel first; the routes are drawn once the map is ready.
            mapLayout.setVisibility(View.VISIBLE);
            loadMapFragment();
        }
    });

    helpText = (TextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.tv_agenda_consejos);
    // Rendered as HTML for bold, underlined text; tapping it opens the scheduling help.
    setHtmlText(helpText, "<b><u>¿Necesitás ayuda? ¡Pulsá acá!</b></u>");
    helpText.setOnClickListener(view -> showAgendaInfo(view));

    //Agenda
    scheduleCheck = (CheckBox) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ck_agendar);
    scheduleCheck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unchecking hides the date and time row and sets pickedYear to 0.
            if (scheduleCheck.isChecked()) scheduleLayout.setVisibility(View.VISIBLE);
            else {
                scheduleLayout.setVisibility(View.GONE);
                Act_solicitar2.this.pickedYear = 0; //reset schedule
            }
        }
    });

    dayText = (TextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.tv_Dia_Agenda);
    hourText = (TextView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.tv_Hora_Agenda);
    dayText.setOnClickListener(view -> onDayFieldClick(view));
    hourText.setOnClickListener(view -> onHourFieldClick(view));
    pickDateButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btnAgDia);
    pickTimeButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btnAgHora);
    pickDateButton.setOnClickListener(view -> onDayButtonClick(view));
    pickTimeButton.setOnClickListener(view -> onHourButtonClick(view));
    if (pickedYear == 0) { //No se ha especificado agendamiento en esta sesión
        // The default schedule is at least five minutes ahead, rounded up to a multiple of 5. At
        // 10:12 it becomes 10:17; 17 % 5 is 2, so 3 more minutes give 10:20. At 10:15 the first
        // step lands on 10:20; the remainder 0 gives 5, which is reset to 0, so it stays 10:20.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 5); //Fijo 5 minutos adelantado
        pickedMinute = now.get(Calendar.MINUTE);
        pickedMinute = 5 - pickedMinute % 5; //Redondear al múltiplo de 5 siguiente
        if (pickedMinute == 5) pickedMinute = 0; //Nada para agregar
        now.add(Calendar.MINUTE, pickedMinute);
        pickedHour = now.get(Calendar.HOUR_OF_DAY);
        pickedMinute = now.get(Calendar.MINUTE);
        pickedDay = now.get(Calendar.DAY_OF_MONTH);
        pickedMonth = now.get(Calendar.MONTH) + 1; //Calendar.JANUARY=0
        pickedYear = now.get(Calendar.YEAR);
        // Going through setDate and setTime also fills the visible day and hour fields.
        setDate(pickedDay, pickedMonth, pickedYear);
        setTime(pickedHour, pickedMinute);
    }

    cardLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_tarjeta);
    bigCarCheck.setVisibility(View.GONE);
    cardLayout.setVisibility(View.GONE);

    messageInput = (EditText) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.et_Mensaje);
    // Prefills the driver message with a saved default. A non-empty default gets a trailing space
    // so typing continues after it.
    messageInput.setText(myPref.getString("Def_Msg_Pedidos", ""));
    if (messageInput.getText().toString().length() > 0)
        messageInput.setText(String.format("%s ", messageInput.getText().toString()));

    changeAmountInput = (EditText) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.et_cambio);
    changeAmountInput.addTextChangedListener(new TextWatcher() { //Si hay texto tildar el cambio
        @Override
        public void afterTextChanged(Editable arg0) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Text in the amount field checks the change box, and clearing the field unchecks it,
            // keeping both in step for submitOrder.
            changeCheck.setChecked(s.length() > 0);
        }
    });

    queryingLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_consultando2); //Presupuestando pedido
    optionsLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_opciones); //Opciones del pedido
    submitLayout = (LinearLayout) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.ll_solicitar); //Pedir ahora
    loadingGif = (GifImageView) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.GifImageView_cargando);
    loadingGif.setGifImageResource(com.fensavel.gael_clientes.rawsonremis.R.drawable.cargando1);
    configureLoadingGif();
    submitButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btn_solicitarahora);
    // The button only builds and sends the order; the outcome arrives later through pollTask.
    submitButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitOrder();
        }
    });

    tipsButton = (Button) findViewById(com.fensavel.gael_clientes.rawsonremis.R.id.btn_Recomendaciones);
    tipsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMessageDialog(0, "Recomendaciones para que viajes con tranquilidad", "Para que podamos procesar bien tu pedido y tu viaje resulte placentero:\n\n" +
                    "1- No te olvides de poner tu nombre si estás en un lugar concurrido.\n" +
                    "2- Si estás en una esquina escribí en el campo \"Mensaje para el chofer\" todo lo que el chofer pueda necesitar para ubicarte, por ej: \"Juan en la esquina de la verdulería\".\n" +
                    "3- Fijate que los detalles del móvil asignado coincidan con el móvil que fue a buscarte.\n" +
                    "4- ¡Cuidá tus pertenencias! Fijate de no dejar nada importante antes de descender del móvil.\n" +
                    "5- Si te olvidaste algo o tuviste algún otro inconveniente, llamanos lo antes posible.\n\n" +
                    "¡Que tengas un buen viaje!");
        }
    });

    // An existing handler is kept, so pollTask runs on a single handler.
    if (handler == null) {
        handler = new Handler();
    }

    // A repeated-order code of "1" or "2" from CliSrv opens question dialog 1 to ask whether
    // another car is wanted; onDialogResult handles the answer.
    if (CliSrv.repeatedOrder.equals("1"))
        showQuestionDialog(1, "Atención", "Tenés un pedido hecho recientemente desde tu número de teléfono. Si continuás, significa que estás necesitando otro móvil.\n\n" +
                "¿Realmente necesitás que te enviemos otro móvil?");
    if (CliSrv.repeatedOrder.equals("2"))
        showQuestionDialog(1, "Atención", "Ya hiciste un pedido para \"" + CliSrv.originAddress + "\". Si continuás, significa que necesitás otro móvil.\n\n" +
                "¿Realmente necesitás otro móvil para la misma dirección?");

    // Removing first keeps a single poll chain. Posting with no delay runs the first check as soon
    // as the main thread is free.
    handler.removeCallbacks(pollTask);
    handler.postDelayed(pollTask, 0);
    // These are the actions calculateRoute sends. A new outcome there needs a matching action here
    // and a branch in the receiver.
    filter.addAction("act.pres.ok");
    filter.addAction("act.pres.nopres");
    filter.addAction("act.pres.dir.fallo");
    filter.addAction("act.pres.dir.error");
    filter.addAction("act.pres.dir.noanswer");
    filter.addAction("act.pres.dir.noanswer.2");
    filter.addAction("act.pres.dir.problema.ruta");
    filter.addAction("act.pres.dir.problema.ruta.json");
    filter.addAction("act.pres.dir.problema.ruta.vacia");

    // LocalBroadcastManager delivers on the main thread, so this receiver can update views and
    // dialogs. Every branch first dismisses the spinner, then shows the result or a message.
    actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("act.pres.ok")) {
                dismissProgressDialog();
                showQuoteResult();
            }

            if (action.equals("act.pres.dir.fallo")) {
                dismissProgressDialog();
                showMessageDialog(0, "La dirección es incorrecta", "No fue posible validar la dirección. Verificá que la dirección esté ingresada correctamente.");
            }

            if (action.equals("act.pres.nopres")) {
                dismissProgressDialog();
                // The default text is stored back into CliSrv.quoteServiceMessage, so later failures
                // reuse it.
                if (CliSrv.quoteServiceMessage.length() == 0) //Si está vacío colocar un mensaje genérico
                    CliSrv.quoteServiceMessage = "El servicio de presupuesto se encuentra momentáneamente suspendido. Te pedimos disculpas por este inconveniente, y comunicate con nosotros para que te pasemos el importe manualmente.";
                showMessageDialog(0, "¡No se pudo calcular el presupuesto!", CliSrv.quoteServiceMessage);
            }

            if (action.equals("act.pres.dir.error")) {
                dismissProgressDialog();
                showMessageDialog(0, "Problema interno", "Un error interno impidió calcular presupuestop. Volvelo a intentar, si pasa de nuevo avisanos.");
            }

            if (action.equals("act.pres.dir.noanswer")) {
                dismissProgressDialog();
                showMessageDialog(0, "Problema de comunicación (1)", "No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verificá la conexión de tu equipo y volvé a intentarlo.");
            }

            if (action.equals("act.pres.dir.noanswer.2")) {
                dismissProgressDialog();
                showMessageDialog(0, "Problema de comunicación (2)", "No ha sido posible realizar una consulta con el servidor. Posiblemente hay un problema con la conexión. Verificá la conexión de tu equipo y volvé a intentarlo.");
            }

            if (action.equals("act.pres.dir.problema.ruta")) {
                dismissProgressDialog();
                showMessageDialog(0, "Problema obteniendo la ruta", "Hubo un problema intentando obtener la ruta. Por favor, inténtelo nuevamente.");
            }

            if (action.equals("act.pres.dir.problema.ruta.json")) {
                dismissProgressDialog();
                showMessageDialog(0, "Problema obteniendo la ruta", "La ruta recibida no pudo ser procesada correctamente o se ha recibido dañada. Por favor, inténtelo nuevamente.");
            }

            if (action.equals("act.pres.dir.problema.ruta.vacia")) {
                dismissProgressDialog();
                showMessageDialog(0, "¡No hay una ruta posible!", "No se pudo calcular una ruta posible al destino. Verifique el destino ingresado y vuelva a intentarlo.");
            }
        }
    };
    // Registered for this instance only; onDestroy unregisters it.
    LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
}

/**
 * Stops pollTask and any other posted callbacks, and unregisters the receiver so later broadcasts
 * are not delivered to this screen.
 */
@Override
public void onDestroy() {
    super.onDestroy();
    if (handler != null) handler.removeCallbacksAndMessages(null);
    handler = null;
    LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
}

/**
 * Clearing pickedYear on pause and on resume makes the next onCreate compute a fresh default
 * schedule.
 */
@Override
public void onPause() {
    super.onPause();
    pickedYear = 0; //Forzar calcular fecha hora
}

@Override
public void onResume() {
    super.onResume();
    ActivityHelper.prepareActivity(this);
    pickedYear = 0; //Forzar calcular fecha hora
}

/**
 * Polls CliSrv.dispatchResult every 200 ms. A value of 255 shows the waiting layout, 0 shows the
 * options, 1 is success, and 2 through 254 show a failure message.
 */
private Runnable pollTask = new Runnable() {
    @Override
    public void run() {
        boolean keepPolling = true;
        {
            if (CliSrv.dispatchResult == 255) showQueryingLayout();
            if (CliSrv.dispatchResult == 0) showOptionsLayout();
            if (CliSrv.dispatchResult > 0 && CliSrv.dispatchResult < 255) {
                if (CliSrv.dispatchResult == 1) {
                    // On success the origin goes into history only if the remember box is checked.
                    // Then the screen closes, polling stops and Act_solicitar3 opens.
                    if (rememberCheck.isChecked())
                        CliSrv.saveHistoryItem(context, CliSrv.originAddress, CliSrv.originStreetCode, CliSrv.originHeight, CliSrv.originCornerCode);
                    finish();
                    keepPolling = false;
                    Intent myIntent = new Intent(Act_solicitar2.this, Act_solicitar3.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                } else if (CliSrv.dispatchResult >= 2) {
                    CliSrv.dispatchResult = 0; //Reset to avoid detection next time on timer
                    // Uses the server's error text when there is one, or a generic text otherwise.
                    // After the reset to 0, the next tick brings the options layout back.
                    String messageText = CliSrv.dispatchError.length() > 0 ? CliSrv.dispatchError : "No pudimos procesar tu pedido. Por favor, intentalo de nuevo o comunicate con la empresa.";
                    showMessageDialog(0, "No se pudo enviar tu pedido", messageText);
                }
            }
            // Rescheduled on every tick except after success.
            if (keepPolling) handler.postDelayed(this, 200);
        }
    }
};

@Override
public void onSaveInstanceState(Bundle outState)
{
    // Saves the origin street code and name under "cod" and "name".
    outState.putString("cod", CliSrv.originStreetCode);
    outState.putString("name", CliSrv.originAddress);
    super.onSaveInstanceState(outState);
}

/**
 * Delivers within this process. calculateRoute's worker thread uses it to hand outcomes to
 * actionReceiver.
 */
void sendLocalBroadcast(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
}

TextView setHtmlText(TextView textView, String stringData) {
    // From API 24 the legacy mode flag is passed; older versions use the one-argument form.
    // Returns the same view.
    textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(stringData, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(stringData));
    return textView;
}

void syncPreferences() {
    EncryptedSharedPreferences myPref = EncryptedSharedPreferences.create(Act_solicitar2.this, "CliSrv", 0);
    // An empty originAddress in memory means the saved values are restored. Otherwise the seven
    // current values are saved under the same keys.
    if (CliSrv.originAddress.length() == 0) { //Sin datos en memoria: recuperar los guardados
        CliSrv.originStreetCode = myPref.getString("_act_solicitar2_cod", "");
        CliSrv.originHeight = myPref.getString("_act_solicitar2_alt", "");
        CliSrv.originAddress = myPref.getString("_act_solicitar2_name", "");
        CliSrv.originCornerCode = myPref.getString("_act_solicitar2_esq", "");
        CliSrv.repeatedOrder = myPref.getString("_act_solicitar2_codigo", "");
        CliSrv.estimatedDelay = myPref.getString("_act_solicitar2_demora", "");
        CliSrv.addressNotice = myPref.getString("_act_solicitar2_aviso", "");
    } else {
        // Each value gets its own editor and apply, so the seven writes are queued one by one.
        // Values are written with putEncryptedString and read back with getString under the same
        // keys.
        EncryptedSharedPreferences.EncryptedEditor editor = myPref.edit();
        editor.putEncryptedString("_act_solicitar2_cod", CliSrv.originStreetCode);
        editor.apply();
        editor = myPref.edit();
        editor.putEncryptedString("_act_solicitar2_alt", CliSrv.originHeight);
        editor.apply();
        editor = myPref.edit();
        editor.putEncryptedString("_act_solicitar2_esq", CliSrv.originCornerCode);
        editor.apply();
        editor = myPref.edit();
        editor.putEncryptedString("_act_solicitar2_name", CliSrv.originAddress);
        editor.apply();
        editor = myPref.edit();
        editor.putEncryptedString("_act_solicitar2_codigo", CliSrv.repeatedOrder);
        editor.apply();
        editor = myPref.edit();
        editor.putEncryptedString("_act_solicitar2_demora", CliSrv.estimatedDelay);
        editor.apply();
        editor = myPref.edit();
        editor.putEncryptedString("_act_solicitar2_aviso", CliSrv.addressNotice);
        editor.apply();
    }
}
}
