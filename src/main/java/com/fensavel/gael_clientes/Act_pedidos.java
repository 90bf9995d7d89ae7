/*
 * Lists the user's orders and lets each one be opened on a map or cancelled. While the activity is
 * in front, a `Handler` runs a 300 ms poll that switches between the loading, empty and list
 * layouts, runs any action chosen from the context menu, turns `CliSrv.cancelResult` codes into
 * local broadcasts, and asks `CliSrv` to refresh. A local broadcast receiver copies
 * `CliSrv.orderItems` into the static `orders` list that the adapter reads, and shows the cancel
 * outcome dialogs. Polling and the receiver are started in onCreate and onResume and stopped in
 * onPause and onDestroy. Cancellation always goes through an HTML confirmation dialog with id 1,
 * which calls `CliSrv.cancelOrder`.
 */
package com.fensavel.gael_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.rawsonremis.R;

import java.util.ArrayList;
import java.util.List;

// Pedidos
public class Act_pedidos extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener {


    // Cargando
    LinearLayout loadingLayout;

    // Layout de lista vacía
    LinearLayout emptyLayout;
    TextView emptyText;

    // GIF animado de carga
    GifImageView loadingGif;

    // BroadReceiver
    IntentFilter filter = new IntentFilter();
    /**
     * Null while not listening; `startListening` and `stopPolling` use that null check so the
     * receiver is registered once and unregistered once.
     */
    BroadcastReceiver receiver;

    // Handler de sondeo
    Handler handler = null;

    // Hay una actividad que se está abriendo
    boolean navigating = false;

    // Lista de pedidos
    static volatile List<CliSrv.OrderItem> orders = new ArrayList<>();
    LinearLayout listLayout;
    ListView listView = null;
    /**
     * Id of the order that the confirmation dialog will cancel, captured before the dialog opens
     * so that list changes in the meantime do not alter the target.
     */
    String selectedId = "";
    OrderAdapter adapter = null;
    /**
     * Action picked from the context menu and run on the next poll tick: 1 opens the order at
     * `selectedPosition`, 2 asks to cancel it, and 0 means nothing is pending.
     */
    int pendingAction = 0;
    int selectedPosition = 0;

    @Override
    public void onDialogResult(int id, int result) {

        // Only id 1, the cancel confirmation, is handled; messages use id 0.
        switch(id) {

            // Cancelar pedido
            case 1:
                if(result == 1) {
                    CliSrv.cancelOrder(selectedId);
                    // Clearing `ordersChanged` makes `updateVisibility` show the loading layout
                    // again until `CliSrv` sets it back to true.
                    CliSrv.ordersChanged = false;
                    CliSrv.lastOrderListTime = 0;
                }
                break;

        }

    }

    // Actualización periódica de la vista
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread, because the handler is created on it in `startListening`,
            // so views can be touched here directly.
            updateVisibility();

            handlePendingAction();

            // Cancel order feedback
            if(CliSrv.cancelResult == 1) {
                // Each code is reset to 0 once it has been broadcast, so every cancel outcome
                // produces only one dialog. Code 1 means success, 2 a generic failure, and 3 a
                // failure with a message taken from `CliSrv.cancelErrorMessage`.
                Intent intent = new Intent("act.pedidos.cancelado.ok");
                sendLocalBroadcast(intent);
                CliSrv.cancelResult = 0;
            }
            if(CliSrv.cancelResult == 2) {
                Intent intent = new Intent("act.pedidos.cancelado.error");
                sendLocalBroadcast(intent);
                CliSrv.cancelResult = 0;
            }
            if(CliSrv.cancelResult == 3) {
                Intent intent = new Intent("act.pedidos.cancelado.errormsg");
                sendLocalBroadcast(intent);
                CliSrv.cancelResult = 0;
            }
            CliSrv.sendRefresh();

            // Schedules itself again; the loop ends only when `stopPolling` removes the handler's
            // callbacks.
            handler.postDelayed(this, 300);

        }

    };

    // BroadReceiver
    private BroadcastReceiver createReceiver() {

        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action.equals("act.pedidos.cambiado")) {

                    // Refills the same list object instead of replacing it, because the adapter
                    // reads the static `orders` field directly.
                    orders.clear();
                    for(int i = 0; i < CliSrv.orderItems.size(); i++) {
                        orders.add(CliSrv.orderItems.get(i));
                    }
                    adapter.notifyDataSetChanged();

                }

                // Cancel order ok
                if (action.equals("act.pedidos.cancelado.ok")) {
                    showMessage(0, "Pedido cancelado", "El pedido ha sido cancelado exitosamente.");
                }

                // Cancel order failed
                if (action.equals("act.pedidos.cancelado.error")) {
                    showMessage(0, "¡No se pudo cancelar el pedido!", "No ha sido posible cancelar su pedido. Por favor, comunicate con la empresa para cancelarlo.");
                }

                // Cancel order failed
                if (action.equals("act.pedidos.cancelado.errormsg")) {
                    // For code 3 the dialog text is whatever CliSrv.cancelErrorMessage holds at the time
                    // of receipt.
                    showMessage(0, "¡No se pudo cancelar el pedido!", CliSrv.cancelErrorMessage);
                }

            }

        };

    }

    // Activar layout de la animación
    void setLoadingLayerType() {

        View view = findViewById(R.id.GifImageView_cargando);
        // Puts the GIF view on a software layer so that it draws without hardware acceleration.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    // Detener chequeo de datos
    void stopPolling() {

        // Cancel the current handler
        if(handler != null) {
            // Removes every pending post of `pollRunnable`, so no tick runs after pause or
            // destroy.
            handler.removeCallbacksAndMessages(null);
        }
        // Setting the handler to null lets the next `startListening` create a new one and restart
        // the loop.
        handler = null;

        // Cancel the current receiver
        if(receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }

    }

    /**
     * Non-cancelable informational dialog, tagged by id like the other dialog helpers so that a
     * newer dialog replaces an older one.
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
     * Like a question dialog, but passes "html" true so that the message markup, such as `<br>`
     * and `<b>`, is rendered. The result comes back to `onDialogResult`.
     */
    public void showHtmlQuestion(int id, String title, String message) {

        ConfirmDialogFragment f = new ConfirmDialogFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putBoolean("is_question", true);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("html", true);
        args.putInt("id", id);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("msg_id_" + id);
        if(prev != null) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        transaction.commit();

        f.setArguments(args);
        f.show(getSupportFragmentManager(), "msg_id_" + id);

    }

    void setupList() {

        // Guard so the adapter is created and attached only once, even if this method is called
        // again.
        if(listView != null)
            return;

        listView = findViewById(R.id.lv_dir_pedidos);

        adapter = new OrderAdapter(this);
        listView.setAdapter(adapter);

        // `onCreate` installs the listener that opens the order right after this method, replacing
        // this one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //  when item is clicked

            }

        });

    }

    // Enviar broadcast local
    void sendLocalBroadcast(Intent intent) {

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    // Abrir pedido
    void openOrder(int index) {

        // Setting `navigating` forces the loading layout over the list until `onResume` clears the
        // flag when the user comes back.
        navigating = true;
        updateVisibility();

        // Set session code
        CliSrv.currentOrderId = orders.get(index).id;
        CliSrv.lastTickTime = 1;

        // The order id, a cleared photo and the order's coordinates are saved to preferences
        // before `Act_pedidos2` is started.
        EncryptedSharedPreferences sp = EncryptedSharedPreferences.create(this, "CliSrv", 0);

        // Save order id
        EncryptedSharedPreferences.EncryptedEditor editor = sp.edit();
        editor.putEncryptedString("_act_pedidos_curid", CliSrv.currentOrderId);
        editor.apply();

        // Clear order photo
        EncryptedSharedPreferences.EncryptedEditor editor1 = sp.edit();
        editor1.putEncryptedString("_act_pedidos_foto", "");
        editor1.apply();

        // Save order pos
        EncryptedSharedPreferences.EncryptedEditor editor2 = sp.edit();
        // `findOrCreateOrder` is looked up by the id just stored in `CliSrv.currentOrderId`, once
        // for latitude and once for longitude.
        editor2.putEncryptedLong("_act_pedidos_aLat_Ped", CliSrv.findOrCreateOrder(CliSrv.currentOrderId).lat);
        editor2.apply();

        EncryptedSharedPreferences.EncryptedEditor editor3 = sp.edit();
        editor3.putEncryptedLong("_act_pedidos_aLng_Ped", CliSrv.findOrCreateOrder(CliSrv.currentOrderId).lng);
        editor3.apply();

        // Position and photo requests are sent before the next activity starts.
        CliSrv.requestMobilePosition();

        CliSrv.requestDriverPhoto();

        Intent intent = new Intent(this, Act_pedidos2.class);
        startActivity(intent);

    }

    void handlePendingAction() {

        // Cases are checked in order and `pendingAction` is reset to 0 in each, so one menu choice
        // runs only once.
        if(pendingAction == 1) {
            openOrder(selectedPosition);
            pendingAction = 0;
        }

        if(pendingAction == 2) {
            pendingAction = 0;
            // The id is read from the current list at tick time, using the position saved when the
            // context menu opened.
            selectedId = orders.get(selectedPosition).id;
            confirmCancel();
        }

    }

    // Actualizar layout visualizado
    void updateVisibility()
    {

        // Cargando
        if(!CliSrv.ordersChanged || navigating) {
            // While loading or navigating, only the loading layout is visible; both the list and
            // the empty layout are hidden.
            if(loadingLayout.getVisibility() == View.GONE)
                loadingLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            return;
        }

        // No más cargando
        if(loadingLayout.getVisibility() == View.VISIBLE)
            loadingLayout.setVisibility(View.GONE);

        // Lista vacía
        if(orders.size() <= 0) {
            // Each layout is switched only when it is currently GONE, so repeated ticks with the
            // same state change no views.
            if(emptyLayout.getVisibility() == View.GONE) {
                emptyLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
            }

        }
        else
        {

            // Mostrar lista
            if(listLayout.getVisibility() == View.GONE) {

                // Shows the list and hides the empty layout together, so only one of the two is
                // visible at a time.
                listLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);

            }

        }

    }

    public void delete(View view) {

        // Takes a button inside a list row; its parent is the row view, whose position picks the
        // order. The cancel question opens at once instead of waiting for a poll tick.
        int position = listView.getPositionForView((View) view.getParent());
        selectedId = orders.get(position).id;
        selectedPosition = position;
        pendingAction = 0;
        confirmCancel();

    }

    @Override
    public void onBackPressed() {

        finish();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids 0 ("Ver en el mapa") and 1 ("Cancelar pedido") become `pendingAction` 1 and 2.
        // Nothing is set if the list has shrunk below the chosen position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int index = item.getItemId();

        if(info.position < orders.size()) {
            pendingAction = index+1;
        }


        return true;

    }

    // Inicio
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActivityHelper.prepareActivity(this);

        // Starts in the loading state until `CliSrv` reports a new order list.
        CliSrv.ordersChanged = false;
        CliSrv.lastOrderListTime = 0;

        // CrearVista
        setContentView(R.layout.act_pedidos);

        loadingLayout = findViewById(R.id.ll_consultando_p);
        listLayout = findViewById(R.id.layout_lista);
        emptyLayout = findViewById(R.id.layout_lista_vacia);
        emptyText = findViewById((R.id.layout_lista_pedidos_txt));
        // From API 24 the mode argument of `Html.fromHtml` is required; older versions use the
        // one-argument overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            emptyText.setText((Html.fromHtml("Seleccioná el pedido que querés ver para consultar la ubicación del móvil asignado y sus datos. Para cancelar un pedido pulsá el ícono de cancelación correspondiente al mismo.", Html.FROM_HTML_MODE_LEGACY)));
        } else {
            emptyText.setText((Html.fromHtml("Seleccioná el pedido que querés ver para consultar la ubicación del móvil asignado y sus datos. Para cancelar un pedido pulsá el ícono de cancelación correspondiente al mismo.")));
        }

        // Leer GIF animado
        loadingGif = findViewById(R.id.GifImageView_cargando);
        loadingGif.setGifImageResource(R.drawable.cargando1);
        // Called after the GIF view is found, because `setLoadingLayerType` looks it up by the
        // same id.
        setLoadingLayerType();

        // Configurar lista
        setupList();
        updateVisibility();

        // Evento seleccionado
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A plain tap opens the order at once, unlike the context menu, which waits for
                // the next poll tick.
                openOrder(position);

            }

        });

        // Menú emergente
        registerForContextMenu(listView);

        // Asks for fresh data right away, then starts the receiver and the poll loop.
        CliSrv.sendRefresh();
        startListening();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Menu
        if (v.getId() == R.id.lv_dir_pedidos) {
            // Clears any earlier pending action and saves the long-pressed row, which
            // `handlePendingAction` and `confirmCancel` later use.
            pendingAction = 0;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedPosition = info.position;
            menu.setHeaderTitle("¿Qué querés hacer con " + orders.get(info.position).address + "?");
            menu.setHeaderIcon(R.drawable.question);
            menu.add(0, 0, 0, "Ver en el mapa");
            menu.add(0, 1, 1, "Cancelar pedido");
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Both pause and destroy stop polling; because `stopPolling` checks for null, calling it
        // twice does nothing more.
        stopPolling();

    }

    @Override
    public void onPause() {

        super.onPause();
        stopPolling();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Clears the flag set by `openOrder`, so the list shows again once the user returns.
        navigating = false;

        startListening();

    }

    // Iniciar escucha de mensajes
    void startListening() {

        // Register the stopped receiver
        if(receiver == null) {
            // Uses one receiver for all four actions; the null check means a resume after onCreate
            // does not register it again.
            receiver = createReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cambiado"));

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cancelado.ok"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cancelado.error"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cancelado.errormsg"));

        }

        // Setup the hanlder
        if(handler == null) {
            handler = new Handler();
            handler.removeCallbacks(pollRunnable);
            // A delay of 0 runs the first tick right away on the main thread.
            handler.postDelayed(pollRunnable, 0);
        }

        // Setup new receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    }

    void confirmCancel() {

        // The message is HTML because `showHtmlQuestion` sets "html"; a yes answer to dialog id 1
        // cancels `selectedId`.
        showHtmlQuestion(1,"¿Cancelar tu pedido a " + orders.get(selectedPosition).address + "?", "¿Querés realmente cancelar el pedido que hiciste a " + orders.get(selectedPosition).address + "?<br>" + "<br><b><u>Atención:</b></u> Solo cancelá el pedido si no podés utilizar el mismo. Si ya estás en el móvil asignado, por favor <b></u>no lo canceles</b></u> (Tu pedido será quitado de la lista automáticamente).");

    }

    // Adaptador de la lista de pedidos
    private static class OrderAdapter extends BaseAdapter {

        /**
         * The class is static, so it reads the static `orders` list instead of activity fields.
         */
        private LayoutInflater inflater;

        public OrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns the position itself, not the order; callers use the position to index
            // `orders`.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a row and caches its two text views in a `ViewHolder` tag only for new
            // views; recycled views reuse the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.col_pedidos, parent, false);
                OrderAdapter.ViewHolder holder = new OrderAdapter.ViewHolder();
                holder.addressText = convertView.findViewById(R.id.col_p_direccion);
                holder.mobileText = convertView.findViewById(R.id.col_p_movil);
                convertView.setTag(holder);

            }

            OrderAdapter.ViewHolder holder = (OrderAdapter.ViewHolder) convertView.getTag();

            // A position beyond the list, which can happen if `orders` shrank after the count was
            // read, gets blank text.
            if (position >= orders.size()) {
                holder.addressText.setText("");
                holder.mobileText.setText("");
            }
            else {
                CliSrv.OrderItem item = orders.get(position);
                holder.addressText.setText(item.address);

                String info = "";
                // A mobile value of "0" means no mobile has been assigned yet, so "Despachando
                // pedido" is shown instead of the mobile and driver.
                if(item.mobile.equals("0")) {
                    info += "Despachando pedido\n";
                } else {
                    info += "Móvil " + item.mobile + "\n(" + item.driver + ")\n";
                }
                // Rounds elapsed seconds down to a multiple of 10; for example 7 becomes 0
                // ("recientemente"), 45 becomes 40 ("hace 40 seg."), and 135 becomes 130 ("hace
                // 2:10 min.").
                long elapsed = (item.elapsedSeconds / 10) * 10;
                if(elapsed == 0)
                    info += "recientemente";
                else if(elapsed < 60) {
                    info += "hace " + elapsed + " seg.";
                } else {
                    info += "hace " + (elapsed / 60);
                    // The seconds part is shown only when it is not zero; 120 gives "hace 2 min.",
                    // and 70 gives "hace 1:10 min.", with no zero padding.
                    long remainingSeconds = elapsed % 60;
                    if (remainingSeconds > 0)
                        info += ":" + (remainingSeconds);
                    info += " min.";
                }
                holder.mobileText.setText(info);

            }

            return convertView;

        }

        static class ViewHolder {
            TextView addressText;
            TextView mobileText;
        }

    }

}
