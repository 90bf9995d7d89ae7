/*
 * Shows the user's recent trips that can be rated, using the static state of CliSrv, and opens
 * Act_calif2 for the trip the user picks. onCreate clears CliSrv's result fields, requests the
 * trip list and starts a polling loop. Every 300 ms, refreshViews switches among a consulting
 * spinner, the trip list and an empty-list panel, based on CliSrv.tripListResult and
 * CliSrv.detailItems. Picking a trip sets ratingPending and sends an info request, and a later
 * tick that finds CliSrv.ratingInfo filled starts Act_calif2. The loop and a local broadcast
 * receiver run from onResume to onPause and are torn down by stopPolling.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensavel.gael_clientes.rawsonremis.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ConfirmDialogFragment reports dialog results through onDialogResult, which does nothing with
 * them.
 */
public class Act_calif extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener{

    /**
     * A null handler tells startPolling that no loop is running, so it must create one and post
     * the first tick.
     */
    Handler handler = null;
    /**
     * Static reference set in onCreate to the most recently created instance.
     */
    public static Activity act;
    Context context = this;
    BroadcastReceiver receiver;
    IntentFilter filter = new IntentFilter();
    LinearLayout consultingLayout;
    LinearLayout listLayout;
    LinearLayout emptyLayout;
    GifImageView loadingGif;
    ListView ordersList = null;
    TextView notesText;
    TextView listHeaderText;
    /**
     * While true, refreshViews keeps the lists hidden, even after the trip list has arrived.
     */
    boolean ratingPending=false;

    @Override
    public void onDialogResult(int id, int dlgResult) {
    }


    /**
     * The adapter reads CliSrv.detailItems on every call and keeps no copy, so each redraw
     * shows the service's current list.
     */
    private class OrderAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * An empty detailItems gives zero rows.
         */
        public int getCount() {
            return CliSrv.detailItems.size();
        }

        /**
         * Returns the boxed position, not the DetailItem, so callers index CliSrv.detailItems
         * themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is passed in, and its two
            // TextViews are cached in the tag so later calls skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.col_calif, parent, false);
                holder = new ViewHolder();
                holder.addressView = (TextView) convertView.findViewById(R.id.col_p_direccion);
                holder.mobileView = (TextView) convertView.findViewById(R.id.col_p_movil);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String mobileText="";
            // If position is past the end of detailItems, the address is blanked and mobileText
            // stays empty, so the row shows no text.
            if(position>=CliSrv.detailItems.size()){
                holder.addressView.setText("");

            }else {
                CliSrv.DetailItem order = CliSrv.detailItems.get(position);

                // order.date is passed as epoch milliseconds, as DateUtils expects; weekday, date
                // with abbreviated month, and time are shown, followed by a newline and the
                // address.
                String dateStr = android.text.format.DateUtils.formatDateTime(context,
                        order.date, android.text.format.DateUtils.FORMAT_SHOW_TIME
                                | android.text.format.DateUtils.FORMAT_ABBREV_MONTH
                                | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY
                                | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
                                | android.text.format.DateUtils.FORMAT_SHOW_DATE) + "\n";

                dateStr += order.address;
                holder.addressView.setText(dateStr);
                // For mobile 12, driver D, vehicle V and a rated trip, the text becomes "Móvil
                // 12\nD\nV (Viaje ya calificado)"; an empty vehicle drops the third line.
                mobileText="Móvil " + order.mobile + "\n" + order.driver;
                // order.vehicle must not be null.
                if(order.vehicle.length()>0){
                    mobileText+="\n"+order.vehicle;
                }
                if(order.rated==true){
                    mobileText+=" (Viaje ya calificado)";
                }

            }

            holder.mobileView.setText(mobileText);

            return convertView;
        }

        class ViewHolder {
            TextView addressView;
            TextView mobileView;
        }
    }
    /**
     * Static and shared by all instances; the receiver empties and refills it in place rather than
     * assigning a new list.
     */
    static volatile List<CliSrv.OrderItem> orders = new ArrayList<>();
    /**
     * Created once in setupList, which the broadcast receiver needs before it can call
     * notifyDataSetChanged.
     */
    OrderAdapter orderAdapter=null;
    void refreshViews() {
        // The list is shown only once the service reports tripListResult of 2 or more and no
        // rating request is in flight. Otherwise the consulting spinner is shown and both lists
        // are hidden.
        if (CliSrv.tripListResult >= 2&&ratingPending==false) {
            if(consultingLayout.getVisibility()==View.VISIBLE) {
                consultingLayout.setVisibility(View.GONE);
            }
            if(CliSrv.detailItems.size()>0) {
                // The notes are set only when the panel changes from hidden to visible, so ticks
                // that keep it visible do not reread commentText.
                if (listLayout.getVisibility() == View.GONE) {
                    listLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    if(CliSrv.commentText.length()>0){
                        notesText.setText(Html.fromHtml(CliSrv.commentText));
                        notesText.setVisibility(View.VISIBLE);
                    }

                }
            } else {
                // Same one-time switch for the empty panel; notes may show here as well, since the
                // service can send a comment even with no trips.
                if (emptyLayout.getVisibility() == View.GONE) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    if(CliSrv.commentText.length()>0){
                        notesText.setText(Html.fromHtml(CliSrv.commentText));
                        notesText.setVisibility(View.VISIBLE);
                    }
                    listLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if(consultingLayout.getVisibility()==View.GONE) {
                consultingLayout.setVisibility(View.VISIBLE);
            }
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
        // ratingPending is cleared before starting Act_calif2, so the poll opens it only once per
        // selection. A non-empty ratingInfo is taken as the reply, and onOrderSelected empties
        // it first so an earlier reply cannot trigger this.
        if(ratingPending&&CliSrv.ratingInfo.length()>0){
            ratingPending=false;
            startActivity(new Intent(context,Act_calif2.class));
        }
    }

    @Override
    public void onBackPressed(){
        // Back always finishes the activity, even when showMessage has added entries to the
        // fragment back stack.
        finish();
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Each action is compared on its own; actions not listed here do nothing.
                if (action.equals("act.pedidos.cambiado")) {
                    orders.clear();
                    orders.addAll(CliSrv.orderItems);
                    orderAdapter.notifyDataSetChanged();
                }

                if (action.equals("act.pedidos.cancelado.ok")) {
                    // Every message uses id 0, so a new one replaces any dialog still tagged
                    // msg_id_0.
                    showMessage(0, "Pedido cancelado", "El pedido ha sido cancelado exitosamente.");
                }
                if (action.equals("act.pedidos.cancelado.error")) {
                    showMessage(0, "¡No se pudo cancelar el pedido!",
                            "No ha sido posible cancelar su pedido. Por favor, comunicate con la empresa para cancelarlo.");
                }
                if (action.equals("act.pedidos.cancelado.errormsg")) {
                    showMessage(0, "¡No se pudo cancelar el pedido!",
                            CliSrv.cancelErrorMessage);
                }
            }

        };
    }
    /**
     * Below API 11 nothing is changed.
     */
    void useSoftwareLayer(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            View v = (View)findViewById(R.id.GifImageView_cargando);
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Also called again in onResume.
        ActivityHelper.prepareActivity(this);


        this.setContentView(R.layout.act_calif);
        act=this;

        // Clearing a reply left from an earlier visit keeps the first poll from opening Act_calif2
        // before any trip is picked.
        CliSrv.ratingInfo="";

        consultingLayout=(LinearLayout)findViewById(R.id.ll_consultando_c);
        listLayout=(LinearLayout)findViewById(R.id.layout_lista);
        emptyLayout=(LinearLayout)findViewById(R.id.layout_lista_vacia);
        // Cleared so notes from an earlier load are not shown before the new reply arrives.
        CliSrv.commentText="";
        notesText=(TextView)findViewById(R.id.txtNotasCalif);
        notesText.setVisibility(View.GONE);

        listHeaderText =(TextView)findViewById(R.id.layout_lista_pedidos_txt);
        String txt="Estos son los viajes que solicitaste recientemente y que pueden ser calificados. Seleccioná el viaje que querés calificar:";
        // API 24 and later use the overload that takes flags; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listHeaderText.setText(Html.fromHtml(txt,
                    Html.FROM_HTML_MODE_LEGACY));
        } else{
            listHeaderText.setText(Html.fromHtml(txt));
        }

        loadingGif=(GifImageView)findViewById(R.id.GifImageView_cargando);
        loadingGif.setGifImageResource(R.drawable.cargando1);
        useSoftwareLayer();

        // Must run before the listener below is attached, because ordersList is null until then;
        // that listener replaces the empty one set in setupList.
        setupList();
        refreshViews();
        ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                onOrderSelected(position);

            }
        });

        // tripListResult starts at 0 here, so the spinner shows until the service answers the new
        // request with a value of 2 or more.
        CliSrv.firstSeenTime=0;
        CliSrv.tripListResult = 0;
        // onResume follows onCreate and calls startPolling again, but the non-null handler and
        // receiver keep it from posting a second loop or registering twice.
        registerForContextMenu(ordersList);
        CliSrv.requestTripList();
        startPolling();
    }
    void setupList(){
        // Returning early makes repeated calls create no second adapter.
        if(ordersList!=null){
            return;
        }

        ordersList = (ListView) findViewById(R.id.lv_dir_pedidos);
        orderAdapter=new OrderAdapter(this);
        ordersList.setAdapter(orderAdapter);

        ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling has already stopped in onPause; the second call finds nothing to remove.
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
        ActivityHelper.prepareActivity(this);
        startPolling();
    }

    void stopPolling() {
        // handler is nulled after its callbacks are removed, so the next startPolling builds a fresh
        // Handler. Calling this from both onPause and onDestroy is harmless.
        if (handler != null) {
            // Passing null removes every pending post on this handler, including the next tick of
            // action.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Setting ratingPending makes refreshViews hide the list and show the spinner until the server
     * replies. position indexes CliSrv.detailItems.
     */
    void onOrderSelected(int position){
        // refreshViews runs at once, so the spinner replaces the list before the request is sent.
        ratingPending=true;
        notesText.setVisibility(View.GONE);
        CliSrv.ratingPending=false;
        CliSrv.ratingInfo="";
        refreshViews();

        // Kept in CliSrv; the request below sends its tripId.
        CliSrv.selectedTrip=CliSrv.detailItems.get(position);
        CliSrv.sendInfoRequest(CliSrv.selectedTrip.tripId);

    }

    void startPolling() {

        // One receiver is registered under four filters, so it gets all four actions.
        if (receiver == null) {
            receiver = createReceiver();

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cambiado"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cancelado.ok"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cancelado.error"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.pedidos.cancelado.errormsg"));


        }

        if (handler == null) {
            handler = new Handler();
            handler.removeCallbacks(action);
            // A delay of 0 runs the first tick on the next pass of the main looper.
            handler.postDelayed(action,  0);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    // Refreshes the screen and polls the service every 300 ms.
    private Runnable action = new Runnable() {
        @Override
        public void run() {
            refreshViews();
            CliSrv.requestTripList();

            // The runnable reposts itself, so the loop runs until stopPolling removes it from this
            // handler.
            handler.postDelayed(this, 300);
        }

    };
    /**
     * The tag "msg_id_" + id identifies the dialog, so a second call with the same id first
     * dismisses and removes the one already showing.
     */
    public void showMessage(int id, String title, String message) {

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_question", false);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("id", id);

        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("msg_id_" + id);
        if (prev != null) {
            prev.dismiss();
            ft.remove(prev);
        }
        // This transaction only removes any earlier dialog; show() below commits its own
        // transaction to add the new one.
        ft.addToBackStack(null);
        ft.commit();

        fragment.setArguments(args);
        // Back presses and touches outside the dialog do not dismiss it.
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "msg_id_" + id);
    }

}
