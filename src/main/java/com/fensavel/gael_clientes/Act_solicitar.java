/*
 * Drives the address-entry screen for requesting a vehicle: the user picks a locality, a street
 * with autocomplete, a height and a corner, or taps an entry from the history list, and the
 * address is sent through CliSrv for checking. The send does not call back here; instead
 * CliSrv.addressCheckResult is set to 0xFF before each send, and pollRunnable reads it every 200
 * ms. It turns codes 1 to 5 into local broadcasts, which the receiver from createReceiver maps to
 * the next screen, a dialog, the candidate list or the problem screen. While a check runs,
 * showLoading and showForm swap the form for a loading view. The static flag
 * showingInterpretations is shared with the static AddressAdapter and decides whether the list
 * shows history or candidate addresses.
 */
package com.fensavel.gael_clientes;

import android.annotation.SuppressLint;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.fensavel.gael_clientes.rawsonremis.R;

import java.util.ArrayList;
import java.util.List;

/**
 * onDialogResult handles the answer to the question from delete, matched by the id 1 that delete
 * passes to showQuestion.
 */
public class Act_solicitar extends FragmentActivity implements ConfirmDialogFragment.DialogResultListener{

    Button nextButton;
    Button clearButton;
    Button helpButton;
    EditText heightInput;
    AutoCompleteTextView streetInput;
    AutoCompleteTextView cornerInput;
    LinearLayout loadingLayout;
    LinearLayout localitySelectLayout;
    LinearLayout streetLayout;
    LinearLayout heightLayout;
    LinearLayout cornerLayout;
    LinearLayout addressesLayout;
    LinearLayout manualAddressLayout;
    TextView localityLabel;
    TextView selectAddressLabel;
    TextView cornerNoteText;

    SmartMaterialSpinner localitySpinner;
    TextView requestText;
    TextView option1Text;
    TextView option2Text;

    BroadcastReceiver receiver;

    final Context context = this;
    Handler handler = null;
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at the instance being
     * destroyed, so a newer instance that replaced it keeps its reference.
     */
    public static Activity currentActivity;

	ListView addressList = null;

    GifImageView loadingImage;
    /**
     * Written by delete and read by onDialogResult once the user confirms, so the address removed
     * is the one named in the question.
     */
    String selectedAddress = "";

    /**
     * Static so the static AddressAdapter can read it; it becomes true in showInterpretations and
     * stays true until onDestroy clears it.
     */
    static boolean showingInterpretations;

    /**
     * Builds the single receiver for all five actions broadcast by pollRunnable; each action
     * compares the exact string used in registerListeners and pollRunnable, so renaming one needs
     * all three places changed.
     */
    private BroadcastReceiver createReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Clears the stored route and sets distance and duration to -1 before opening
                // Act_solicitar2; this activity is not finished, so it stays on the back stack.
                if (action.equals("act.solicitar.ok")){
                    CliSrv.routeList = null;
                    CliSrv.distanceValue = -1;
                    CliSrv.durationValue = -1;
                    Intent i = new Intent(Act_solicitar.this, Act_solicitar2.class);
                    startActivity(i);
                }

                // Brings the form back from the loading view before the dialog, so the user can
                // correct the address right away.
                if (action.equals("act.solicitar.problema.direccion")){
                    showForm();
                    showMessage(0,"Problema con la direcci\u00f3n", "La direcci\u00f3n que nos indicaste puede ser incorrecta o no la tenemos bien registrada.\nPor favor, verific\u00e1 si la direcci\u00f3n est\u00e1 bien ingresada o comunicate con nosotros para avisarnos si no reconocemos tu direcci\u00f3n.");
                }

                // Code 3 is not reset by the poll, and showInterpretations sets it to 0 to stop
                // the repeated broadcast.
                if (action.equals("act.solicitar.interpretaciones")){
                    showInterpretations();
                }

                // Code 4 is likewise reset inside openProblemScreen, which also finishes this
                // screen.
                if (action.equals("act.solicitar.problema")){
                    openProblemScreen();
                }

                // The dialog text is whatever CliSrv.errorMessage holds at the moment of the
                // broadcast.
                if (action.equals("act.solicitar.cancelado")){
                    showForm();
                    showMessage(0, "Solicitud cancelada por el sistema", CliSrv.errorMessage);
                }

            }
        };
    }

	/**
	 * Accepts an optional minus sign, digits and an optional fraction: "123" and "-3.5" match,
	 * while "1.", "12a" and "" do not.
	 */
	public static boolean isNumeric(String str)
	{
	  return str.matches("-?\\d+(\\.\\d+)?"); 
	}

    /**
     * Each guard keeps repeated calls from adding a second receiver or a second poll loop; after
     * unregisterListeners sets both to null, the next call creates them again.
     */
    void registerListeners(){
        if (receiver == null){
            receiver = createReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.ok"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.problema.direccion"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.interpretaciones"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.problema"));
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("act.solicitar.cancelado"));
        }

        if (handler == null){
            handler = new Handler();
            // Removing pending callbacks before posting ensures only one pollRunnable chain runs
            // on this handler.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 0);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }
	
	@SuppressLint("ObsoleteSdkInt")
	void enableSoftwareLayer(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	findViewById (R.id.GifImageView_cargando).setLayerType (View.LAYER_TYPE_SOFTWARE, null);
        }
	}
	
	/**
	 * Sets the list height from its rows so it does not collapse inside the layout, with a minimum
	 * of 200 dp.
	 */
	public void resizeListToContent(ListView list){
		
		ListAdapter adapter = list.getAdapter();
		
		if (adapter == null){
			return;
		}
		
		int totalHeight = 0;
		
		// Heights are measured unconstrained and summed in dp; the loop stops at the first row
		// that pushes the sum past 200, so the result can exceed 200 by up to one row.
		for (int i = 0; i < adapter.getCount(); i++){
			View listItem = adapter.getView(i, null, list);
			listItem.measure(0, 0);
			totalHeight += pxToDp(listItem.getMeasuredHeight());
			if (totalHeight > 200){
				break;
			}
		}
		
		// With few or no rows the height is raised to 200 dp, so an empty list still takes that
		// space.
		if (totalHeight < 200){
			totalHeight = 200;
		}
		
		ViewGroup.LayoutParams parms = list.getLayoutParams();
		// Example: rows of 72 dp give 72, 144, then 216 and a break; at densityDpi 320 that is 432
		// px plus the divider height times count minus one.
		parms.height = dpToPx(totalHeight) + (list.getDividerHeight() * (adapter.getCount() - 1));
		list.setLayoutParams(parms);
	}

    /**
     * Clears the three fields and the CliSrv selection state, and re-enables the street field that
     * picking a suggestion disables.
     */
    void resetForm(){
        streetInput.setText("");
        heightInput.setText("");
        cornerInput.setText("");
        CliSrv.selectedOption = -1;
        CliSrv.streetSelected = false;
        CliSrv.streetCode = "";
        CliSrv.cornerCode = "";
        streetInput.setEnabled(true);

        // The spinner is only populated when locality data exists, so it is reset only in that
        // case; -1 leaves no locality chosen.
        if (CliSrv.localityData != null && localitySpinner != null){
            localitySpinner.setSelection(-1);
        }
    }
	
	/**
	 * removeCallbacksAndMessages(null) drops the pending pollRunnable so polling stops; nulling
	 * the handler lets registerListeners start it again later.
	 */
	void unregisterListeners(){
		
		if (handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		
		handler = null;
		
		if (receiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}		
	}

    /**
     * Shows a non-question dialog tagged "msg_id_" plus resId; any dialog already showing under
     * the same tag is dismissed first, so most callers passing 0 replace one another.
     */
    public void showMessage(int resId, String title, String message){
        // Crear fragmento
        ConfirmDialogFragment newFragment = new ConfirmDialogFragment();

        // Establecer datos iniciales del fragmento
        Bundle b = new Bundle();
        b.putBoolean("is_question", false);
        b.putString("title", title);
        b.putString("message", message);
        b.putInt("id", resId);

        // Obtener la transaccion para remover el DialogFragment existente
        FragmentTransaction i = getSupportFragmentManager().beginTransaction();
        // The lookup by the shared tag is what ties a new dialog to the one it replaces.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + resId);

        if (prev != null){
            DialogFragment df = (DialogFragment)prev;
            df.dismiss();
            i.remove(prev);
        }

        i.addToBackStack(null);

        // Mostrar el DialogFragment
        newFragment.setArguments(b);
        // Not cancelable, so the dialog cannot be closed with the back button or an outside touch.
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), "msg_id_" + resId);
    }

    /**
     * Same as showMessage but marked as a question, so the dialog can report an answer; delete
     * uses id 1, which onDialogResult checks.
     */
    public void showQuestion(int resId, String title, String message){
        // Crear fragmento
        ConfirmDialogFragment newFragment = new ConfirmDialogFragment();

        // Establecer datos iniciales del fragmento
        Bundle b = new Bundle();
        b.putBoolean("is_question", true);
        b.putString("title", title);
        b.putString("message", message);
        b.putInt("id", resId);

        // Obtener la transaccion para remover el DialogFragment existente
        FragmentTransaction i = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + resId);

        if (prev != null){
            DialogFragment df = (DialogFragment)prev;
            // dismissAllowingStateLoss avoids an exception when the dismiss happens after the
            // activity state was saved.
            df.dismissAllowingStateLoss();
            i.remove(prev);
        }

        i.addToBackStack(null);

        // Mostrar el DialogFragment
        i.commit();
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "msg_id_" + resId);
    }
	
	/**
	 * Acts only when the loading view is hidden, so repeated calls while a check is running change
	 * nothing.
	 */
	void showLoading(){
		
		if (loadingLayout.getVisibility() == LinearLayout.GONE){
            ActivityHelper.prepareActivity(this);
			loadingLayout.setVisibility(LinearLayout.VISIBLE);
			localitySelectLayout.setVisibility(LinearLayout.GONE);
			streetLayout.setVisibility(LinearLayout.GONE);
			heightLayout.setVisibility(LinearLayout.GONE);
			cornerLayout.setVisibility(LinearLayout.GONE);
			nextButton.setVisibility(TextView.GONE);
			clearButton.setVisibility(TextView.GONE);
            helpButton.setVisibility(TextView.GONE);
			addressesLayout.setVisibility(TextView.GONE);
			requestText.setVisibility(TextView.GONE);
			cornerNoteText.setVisibility(TextView.GONE);
			option1Text.setVisibility(TextView.GONE);
			option2Text.setVisibility(TextView.GONE);
		}
	}
	
	/**
	 * Acts only while the loading view is shown, so calling it from onResume or from the receiver
	 * is harmless when the form is already visible.
	 */
	void showForm(){

		if (loadingLayout.getVisibility() == LinearLayout.VISIBLE){
			loadingLayout.setVisibility(LinearLayout.GONE);
			localitySelectLayout.setVisibility(LinearLayout.VISIBLE);
			streetLayout.setVisibility(LinearLayout.VISIBLE);
			heightLayout.setVisibility(LinearLayout.VISIBLE);
			cornerLayout.setVisibility(LinearLayout.VISIBLE);
			nextButton.setVisibility(TextView.VISIBLE);
			clearButton.setVisibility(TextView.VISIBLE);
            helpButton.setVisibility(TextView.VISIBLE);
			requestText.setVisibility(TextView.VISIBLE);
			cornerNoteText.setVisibility(TextView.VISIBLE);
			option1Text.setVisibility(TextView.VISIBLE);
			option2Text.setVisibility(TextView.VISIBLE);
			// updateOptions hides the list when the history is empty, so the check below is needed
			// to keep candidate addresses visible in that case.
			updateOptions();

            if (showingInterpretations) {
                addressesLayout.setVisibility(TextView.VISIBLE);
            }
		}
	}
	
	/**
	 * Switches the list to candidate addresses returned by the check, and hides manual entry and
	 * the next button so the user must pick one of them.
	 */
	void showInterpretations(){

        // Resetting to 0 first stops pollRunnable from broadcasting code 3 again on its next run.
        CliSrv.addressCheckResult = 0;
		showForm();
		showingInterpretations = true;
		addressesLayout.setVisibility(TextView.VISIBLE);
		manualAddressLayout.setVisibility(TextView.GONE);
		nextButton.setVisibility(TextView.GONE);
		addressList.invalidateViews();
		// The adapter reads showingInterpretations, so it must be set before this refresh for the
		// rows to come from addressCandidates.
		addressAdapter.notifyDataSetChanged();
		selectAddressLabel.setText("La direcci\u00f3n especificada \""+CliSrv.originAddress+"\" posee varias interpretaciones posibles. Por favor, seleccion\u00e1 la opci\u00f3n correspondiente: ");
		// Resized after the data swap, since the candidate count usually differs from the history
		// count.
		resizeListToContent(addressList);
	}

    AddressAdapter addressAdapter = null;

    /**
     * Runs once; later calls return early because addressList is already set.
     */
    void setupAddressList(){
        if (addressList != null){
            return;
        }

        addressList = (ListView) findViewById(R.id.lv_direcciones);

        addressAdapter = new AddressAdapter(this);
        addressList.setAdapter(addressAdapter);
        resizeListToContent(addressList);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLoading();
                // Picks the same list the adapter shows, so the clicked position maps to the row
                // the user saw.
                List<CliSrv.HistoryItem> list = (showingInterpretations)?CliSrv.addressCandidates:CliSrv.historyItems;
                CliSrv.HistoryItem item = list.get(position);
                // Marks a check as pending; the poll ignores 0xFF until CliSrv replaces it with a
                // result code.
                CliSrv.addressCheckResult = 0xFF;
                CliSrv.cornerCode = item.corner;
                CliSrv.streetCode = item.code;

                CliSrv.sendAddressCheckShort(item.address, item.code, item.height, item.corner);
            }
        });
    }

    IntentFilter filter = new IntentFilter();

    /**
     * Polls CliSrv.addressCheckResult and turns result codes into local broadcasts, so the UI work
     * happens in the receiver.
     */
    private Runnable pollRunnable = new Runnable() {

        public void run() {
            // Codes 1, 2 and 5 are reset to 0 so each is delivered once.
            if (CliSrv.addressCheckResult == 1){
                CliSrv.addressCheckResult = 0;
                broadcastLocal(new Intent("act.solicitar.ok"));
            }

            if (CliSrv.addressCheckResult == 2){
                broadcastLocal(new Intent("act.solicitar.problema.direccion"));
                CliSrv.addressCheckResult = 0;
            }

            if (CliSrv.addressCheckResult == 3){
                // Results 3 and 4 are not reset here, so they are broadcast again every 200 ms
                // until showInterpretations or openProblemScreen sets addressCheckResult back to 0.
                broadcastLocal(new Intent("act.solicitar.interpretaciones"));
            }

            if (CliSrv.addressCheckResult == 4){
                broadcastLocal(new Intent("act.solicitar.problema"));
            }

            if (CliSrv.addressCheckResult == 5){
                CliSrv.addressCheckResult = 0;
                broadcastLocal(new Intent("act.solicitar.cancelado"));
            }

            // Reschedules itself every 200 ms; only unregisterListeners stops the chain.
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Resets the code so the poll stops repeating code 4, then replaces this screen with the
     * problem screen.
     */
    void openProblemScreen(){
        CliSrv.addressCheckResult = 0;
        finish();
        startActivity(new Intent(this, Act_problema_solicitar.class));
    }

    void broadcastLocal(Intent intent){
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uses FROM_HTML_MODE_LEGACY on API 24 and above and the one-argument form below it; returns
     * the same view.
     */
    TextView setHtmlText(TextView txt, String text){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txt.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
        else{
            txt.setText(Html.fromHtml(text));
        }

        return txt;
    }

    /**
     * The street argument already has the height appended by callers; trimming drops the trailing
     * space when the height is empty, so "San Martin " becomes "San Martin".
     */
    void submitAddress(String street, String height, String corner){

        street = street.trim();

        showLoading();
        CliSrv.addressCheckResult = 0xFF;
        // The street and corner codes come from CliSrv, set by suggestion picks or cleared to ""
        // by resetForm.
        CliSrv.sendAddressCheck(street, CliSrv.streetCode, height, CliSrv.cornerCode, corner);
    }

    /**
     * Only a confirmed answer (1) to question id 1 removes the history entry, then refreshes the
     * list, its height and the option labels.
     */
    @Override
    public void onDialogResult(int id, int result) {
        if (id == 1){
            if (result == 1){
                CliSrv.removeHistory(this, selectedAddress);
                addressAdapter.notifyDataSetChanged();
                resizeListToContent(addressList);
                updateOptions();
            }
        }
    }

    /**
     * Shows history or candidate addresses depending on showingInterpretations, reading both lists
     * straight from CliSrv.
     */
    private static class AddressAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AddressAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Whenever the flag changes, notifyDataSetChanged is needed so this count is read
            // again.
            List<CliSrv.HistoryItem> list = (showingInterpretations)?CliSrv.addressCandidates:CliSrv.historyItems;

            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; callers look items up in CliSrv by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressViewHolder holder;

            // Rows are inflated once and reused; the holder avoids repeated findViewById on
            // recycled rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.col_hist_solicitar, parent, false);
                holder = new AddressViewHolder();
                holder.addressText = (TextView) convertView.findViewById(R.id.col_h_direccion);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_usuario_eliminar);
                convertView.setTag(holder);
            } else {
                holder = (AddressViewHolder) convertView.getTag();
            }

            // Candidates cannot be deleted, so their delete icon is hidden; history rows show it.
            if (showingInterpretations){
                holder.deleteIcon.setVisibility(View.GONE);

                // A position past the end of the list yields an empty row, which covers a list
                // that shrank before the view refreshed.
                if (position >= CliSrv.addressCandidates.size()){
                    holder.addressText.setText("");
                    return convertView;
                }

                holder.addressText.setText(CliSrv.addressCandidates.get(position).address);
            } else {
                holder.deleteIcon.setVisibility(View.VISIBLE);

                if (position >= CliSrv.historyItems.size()){
                    holder.addressText.setText("");
                    return convertView;
                }

                holder.addressText.setText(CliSrv.historyItems.get(position).address);
            }

            return convertView;
        }

        static class AddressViewHolder {
            TextView addressText;
            ImageView deleteIcon;
        };
    }

    /**
     * Handles a tap on a history row's delete icon; the icon's parent is the row view, whose
     * position is used to find the entry.
     */
    public void delete(View v){

        // Ignored while candidates are shown, since positions then refer to addressCandidates, not
        // historyItems.
        if (showingInterpretations) {
            return;
        }

        int x = addressList.getPositionForView((View) v.getParent());

        CliSrv.HistoryItem item = CliSrv.historyItems.get(x);
        selectedAddress = item.address;
        showQuestion(1, "\u00bfQuitar \"" + selectedAddress + "\" del historial?", "¿Querés realmente quitar a  \"" + selectedAddress + "\" de tu historial de pedidos?");
    }

    private void markCornerSelected(View v){
        cornerInput.setSelected(true);
    }

    /**
     * Binds the views, wires the autocomplete fields, locality spinner and buttons, starts polling
     * and clears the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentActivity = this;
        setContentView(R.layout.act_solicitar);

        ActivityHelper.prepareActivity(this);

        // Starts each visit with no street or corner selected and no leftover passenger data in
        // CliSrv.
        CliSrv.clearPassengerFields();
        CliSrv.streetCode = "";
        CliSrv.cornerCode = "";
        CliSrv.streetSelected = false;

        CliSrv.loadHistory(this);
		CliSrv.cancelMatchingCommands("QD", "V");

        nextButton = (Button) findViewById(R.id.btn_sol_Siguiente);
        clearButton = (Button) findViewById(R.id.btn_sol_Limpiar);
        heightInput = (EditText) findViewById(R.id.et_Altura);
        streetInput = (AutoCompleteTextView) findViewById(R.id.et_Calle);
        // Suggestions appear only after three characters have been typed.
        final AutoCompleteAdapter streetAdapter = new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line);
        streetInput.setAdapter(streetAdapter);
        streetInput.setThreshold(3);
        streetInput.setSelectAllOnFocus(true);
        if (streetInput.getText().toString().length() > 0){
            streetInput.showDropDown();
        }

        streetInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address item = streetAdapter.getItem(position);
                if (item != null){
                    String value = item.getName();
                    // Notes are added to the shown name only when no locality is selected
                    // (selectedOption is -1).
                    if (item.getNotes().length() > 0 && CliSrv.selectedOption == -1){
                        value+= " (" + item.getNotes() + ")";
                    }

                    streetInput.setText(value);

                    // A reference entry is checked at once with empty height and corner; a plain
                    // street instead waits for the height.
                    if (streetAdapter.getItem(position).isReference()){
                        showLoading();

                        CliSrv.addressCheckResult = 0xFF;
                        CliSrv.sendAddressCheckShort(item.getName(), item.getCode(), "", "");
                    } else {
                        heightInput.requestFocus();
                        // The street field stays disabled after a pick so the stored streetCode
                        // matches the shown name; resetForm enables it again.
                        streetInput.setEnabled(false);
                        CliSrv.streetSelected = true;
                        CliSrv.streetCode = item.getCode();
                    }
                }
            }
        });

        cornerInput = (AutoCompleteTextView) findViewById(R.id.et_Esquina);
        final AutoCompleteAdapter cornerAdapter = new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line);
        cornerInput.setAdapter(cornerAdapter);
        cornerInput.setThreshold(3);
        cornerInput.setSelectAllOnFocus(true);
        if (cornerInput.getText().toString().length() > 0){
            cornerInput.showDropDown();
        }

        // A plain click only marks the corner field as selected; submission happens on picking a
        // suggestion.
        cornerInput.setOnClickListener(v -> markCornerSelected(v));
        cornerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address item = cornerAdapter.getItem(position);

                if (item != null) {

                    String value = item.getName();
                    cornerInput.setText(value);
                    CliSrv.cornerCode = item.getCode();

                    // A corner pick submits on its own only after a street was chosen from the
                    // suggestions, since streetCode is set only by that choice.
                    if (CliSrv.streetCode.length() > 0) {
                        String street = streetInput.getText().toString().trim();
                        submitAddress(street + " " + heightInput.getText().toString(), heightInput.getText().toString(), cornerInput.getText().toString());
                    }
                }
            }
        });

        localitySpinner = (SmartMaterialSpinner) findViewById(R.id.sp_localidad);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_consultando);
        localitySelectLayout = (LinearLayout) findViewById(R.id.ll_selLocalidad);
        streetLayout = (LinearLayout) findViewById(R.id.ll_calle);
        heightLayout = (LinearLayout) findViewById(R.id.ll_altura);
        cornerLayout = (LinearLayout) findViewById(R.id.ll_esquina);
        addressesLayout = (LinearLayout) findViewById(R.id.ll_direcciones);
        manualAddressLayout = (LinearLayout) findViewById(R.id.ll_direccion_manual);
        requestText = (TextView) findViewById(R.id.txt_Solicitar);
        selectAddressLabel = (TextView) findViewById(R.id.txt_Seleccione_Direccion);
        cornerNoteText = (TextView) findViewById(R.id.tv_NotaEsquina);
        loadingImage = (GifImageView) findViewById(R.id.GifImageView_cargando);
        loadingImage.setGifImageResource(R.drawable.cargando1);
        option1Text = (TextView) findViewById(R.id.txt_Opcion_1);
        option2Text = (TextView) findViewById(R.id.txt_Opcion_2);
        helpButton = (Button) findViewById(R.id.btn_sol_Consejos);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(0, "Ayuda", "Para ingresar tu pedido especific\u00E1 la calle y la altura. Si est\u00E1s en una esquina y no sab\u00E9s la " +
                        "altura, prob\u00E1 ingresando la calle y la esquina.\n\nAsegurate de consultar siempre la direcci\u00F3n en donde est\u00E1s, pero si te " +
                        "encontr\u00E1s en un lugar conocido p\u00FAblicamente (Ejemplo: una cl\u00EDnica, un hotel, o un bar) tambi\u00E9n pod\u00E9s intentar " +
                        "especificar como \"Calle\" el nombre del establecimiento en el que te encontr\u00E1s. En ese caso, manten\u00E9 en blanco el campo \"Altura\".");
            }
        });
        localityLabel = (TextView) findViewById(R.id.tv_SelLocalidad);


        localitySpinner.setHint(CliSrv.localityLabel);
        localityLabel.setText(CliSrv.localityPrefix);

        CliSrv.selectedOption = -1;
        localitySelectLayout.setVisibility(LinearLayout.GONE);

        // The locality row is shown only when localityData has entries; otherwise it stays hidden
        // and selectedOption stays -1.
        if (CliSrv.localityData != null && CliSrv.localityData.length() > 0){

            localitySelectLayout.setVisibility(LinearLayout.VISIBLE);

            List<String> list = new ArrayList<>();
            for (int i = 0; i < CliSrv.localityData.length(); i++) {
                // Spinner rows are built in the same order as localityData, so a selected index
                // maps straight back to its JSON object.
                list.add(CliSrv.localityData.optJSONObject(i).optString("n"));
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    R.layout.spinner_item, list);
            localitySpinner.setAdapter(dataAdapter);
            localitySpinner.setSelection(-1);
            localitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stores the locality's "c" value, or -1 when the key is missing.
                    CliSrv.selectedOption = CliSrv.localityData.optJSONObject(i).optInt("c", -1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }


        // setLayerType exists only from Honeycomb on, hence the version check inside.
        enableSoftwareLayer();
        showForm();

        setupAddressList();
        updateOptions();

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                InputMethodManager inputManager = (InputMethodManager) Act_solicitar.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                String street = streetInput.getText().toString().trim();

                // Height is checked before street, and an empty height passes, so a street alone
                // can be submitted.
                if (!isNumeric(heightInput.getText().toString()) && heightInput.getText().length() > 0) {
                    showMessage(0, "La altura no es v\u00e1lida", "Debe especificar una numeraci\u00f3n de altura v\u00e1lida.");
                    return;
                }

                if (street.length() == 0) {
                    showMessage(0, "Te falt\u00f3 indicarnos la calle", "Especificanos el nombre de la calle.");
                    return;
                }

                // Example: street "Mitre" and height "450" send "Mitre 450" as the street text,
                // "450" as height and the corner text as typed.
                submitAddress(street + " " + heightInput.getText().toString(), heightInput.getText().toString(), cornerInput.getText().toString());
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
                streetInput.requestFocus();
            }
        });

        // The poll is started here and registerListeners then finds the handler already set, so it
        // does not post a second time.
        if (handler == null){
            handler = new Handler();
        }

        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 0);

        registerListeners();
        // Runs last so the form starts empty and selectedOption is back at -1 even after spinner
        // setup.
        resetForm();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clearing the static flag makes the next instance start with the history list rather than
        // candidates.
        showingInterpretations = false;
        if (currentActivity == this) {
            currentActivity = null;
        }
        CliSrv.cancelMatchingCommands("QD", "V");
        CliSrv.cancelMatchingCommands("QD", "S");
        unregisterListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the poll and the receiver; a result set meanwhile stays in addressCheckResult
        // and is handled after onResume registers them again.
        unregisterListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivityHelper.prepareActivity(this);

        registerListeners();
        showForm();
    }

    /**
     * With history, shows the list and the two option headings and asks for a new address only if
     * it isn't listed; without history, hides the list and asks for an address directly.
     */
    void updateOptions(){

        if (CliSrv.historyItems.size() > 0){
            addressesLayout.setVisibility(TextView.VISIBLE);
            setHtmlText(option1Text, "<u><b>Opci\u00f3n 1:</b></u>");
            setHtmlText(option2Text, "<u><b>Opci\u00f3n 2:</b></u>");
            option2Text.setVisibility(TextView.VISIBLE);
            requestText.setText("Si necesit\u00e1s un m\u00f3vil para una direcci\u00f3n que no est\u00e1 en el historial especificala a continuaci\u00f3n:");
        } else {
            requestText.setText("Indic\u00e1 la direcci\u00f3n para solicitar un m\u00f3vil a continuaci\u00f3n:");
            addressesLayout.setVisibility(TextView.GONE);
        }
    }
    
    /**
     * Scales by densityDpi over 160: at 480 dpi the factor is 3, so 200 dp gives 600 px; the cast
     * truncates any fraction.
     */
    public int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().densityDpi / 160f;
        return (int) (dp * density);
    }
    
    /**
     * Inverse of dpToPx without rounding: at 480 dpi, 216 px gives 72 dp.
     */
    public float pxToDp(float px){
    	float density = context.getResources().getDisplayMetrics().densityDpi / 160f;
        return px / density;
    }
}
