/*
 * Lets a user turn push notifications on or off, and choose the country, area, state and keyword
 * they filter on, sending either change to the server in a background task. When the activity is
 * created, the starting values come from the fragment arguments and countries from the local
 * database. The form is built only when registration is completed and a live session exists; with
 * registration done but no live session a note is shown instead. The checkbox and the OK button
 * each set the shared setPref flag, then start a fresh AsyncTaskPreferences after cancelling any
 * unfinished one. That task reads the spinners and keyword, calls the REST layer, and on the UI
 * thread turns the reply into a toast, or hands the open-login result to PreferencesActivity when
 * the server reports no session.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.KeyValue;
import com.jalsatec.users.PreferencesActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.database.models.Area;
import com.jalsatec.users.database.models.Estados;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsPrefFragment extends Fragment {

    /**
     * The one request in flight, if any. Both click handlers cancel it while it is unfinished
     * before starting a new one, and onDestroy cancels it too.
     */
    private AsyncTaskPreferences ATPref;

    private Spinner spCountryNotif, spAreaNotif, spStateNotif;
    private EditText etKeywordNotif;
    private CheckBox chkNotif;
    private LinearLayout notifLayout;


    private ProgressDialog progressDialog;

    /**
     * Chooses what the next task sends: true saves the filter, false sends the active or inactive
     * status. Each handler sets it before execute(), and onPreExecute, doInBackground and
     * onPostExecute all read it, so it must not change while a task runs.
     */
    private boolean setPref = true;
    /**
     * Starting state of the checkbox, and whether the filter layout starts visible, taken from the
     * "chkPref" argument.
     */
    private boolean chkPref = true;

    /**
     * Any stored value other than "false" counts as a completed registration and shows the
     * notification controls.
     */
    String register_completed = "false";

    /**
     * Scratch holder for the latest query result. It holds countries, then areas, then the states
     * of the current country, so its contents after loadNotifTab are only the last state list.
     */
    private Vector<?> rows = new Vector();

    /**
     * Only the filter save writes and reads this. A status change leaves the reply of the last
     * save, or the empty object, in place.
     */
    private JSONObject saved = new JSONObject();

    /**
     * Starting filter values from the arguments. Bundle.getInt gives 0 for a missing key, and 0
     * matches no stored id, so each spinner stays at its first entry.
     */
    String keyword = "";
    Integer countryId = 0;
    Integer areaId = 0;
    Integer estId = 0;

    /**
     * The background task reads the selected KeyValue of each spinner through these adapters.
     */
    ArrayAdapter<KeyValue> adapterCountry, adapterArea,adapterState;

    public NotificationsPrefFragment() {
        // Required empty public constructor
    }

    public static NotificationsPrefFragment newInstance() {
        NotificationsPrefFragment fragment = new NotificationsPrefFragment();

        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_notifications_pref, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Expects arguments holding "chkPref", "palabra_clave", "pais", "areas" and "regiones". The
     * country rows must be loaded before loadNotifTab, which builds the country spinner from them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();

        chkPref = extras.getBoolean("chkPref");
        keyword = extras.getString("palabra_clave");
        countryId = extras.getInt("pais");
        areaId = extras.getInt("areas");
        estId = extras.getInt("regiones");

        Paises tblPais = new Paises(getActivity());
        Hashtable<String, Object> filter = new Hashtable<String, Object>();

        filter.put("orderby", "pais");

        rows = tblPais.select(filter);

        SharedPreferences pref = ManagePreferences.getAppPreferences(getActivity());
        register_completed = pref.getString("register_completed", "false");

        loadNotifTab();

    }


    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a late answer does not reach a detached
        // fragment; its dialog is dismissed with the screen.
        if(ATPref != null && ATPref.getStatus() != AsyncTask.Status.FINISHED){
            ATPref.cancel(true);
        }
        closeProgressDialog();
        super.onDestroy();
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void closeParentActivity(){
        PreferencesActivity parentActivity = (PreferencesActivity) getActivity();
        parentActivity.closeActivity();
    }

    private void closeProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Wires the checkbox in every case, but builds the spinners, keyword box and OK button only
     * when registration is completed and a session is live.
     */
    private void loadNotifTab(){

        final Context mContext = getActivity();


        notifLayout = (LinearLayout)getView().findViewById(R.id.notifLayout);

        Button button = (Button) getView().findViewById(R.id.btnNotifOk);

        chkNotif = (CheckBox)getView().findViewById(R.id.chkNotif);
        chkNotif.setChecked(chkPref);

        // Toggling sends only the status; the filter fields are neither read nor sent.
        chkNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPref = false;

                if (chkNotif.isChecked()) {

                    // The filter layout is shown or hidden only while a session is live.
                    if (User.isLiveSession()) {
                        notifLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (User.isLiveSession()) {
                        notifLayout.setVisibility(View.GONE);
                    }
                }
                if(ATPref != null && ATPref.getStatus() != AsyncTask.Status.FINISHED){
                    ATPref.cancel(true);
                    ATPref = null;
                }
                ATPref = new AsyncTaskPreferences(mContext);
                ATPref.execute();
            }
        });

        // With registration not completed, the checkbox visibility is left as the layout sets it
        // and no spinners are built.
        if(!register_completed.equals("false")){
            chkNotif.setVisibility(View.VISIBLE);


            if(User.isLiveSession()) {

                if(chkPref){
                    notifLayout.setVisibility(View.VISIBLE);
                }
                // init Spinners

                KeyValue[] auxCountryArray = new KeyValue[rows.size()];

                Hashtable<String, Object> hash = new Hashtable<String, Object>();
                int countryPosition = 0;

                // Country ids are matched as strings. Example: countryId 7 becomes "7", and if the
                // row at index 3 has paiid "7", countryPosition becomes 3.
                for (int i = 0; i <= rows.size() - 1; i++) {

                    hash = (Hashtable<String, Object>) rows.elementAt(i);


                    auxCountryArray[i] = new KeyValue(hash.get("pais").toString(), hash.get("paiid").toString());

                    if(countryId.toString().equals(hash.get("paiid").toString())){
                        countryPosition = i;
                    }

                }

                // PAIS
                spCountryNotif = (Spinner) getView().findViewById(R.id.spCountryNotif);
                adapterCountry = new ArrayAdapter<KeyValue>(mContext, android.R.layout.simple_spinner_item, auxCountryArray);
                adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spCountryNotif.setAdapter(adapterCountry);

                spCountryNotif.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Takes the country at the spinner's selected position and stores its id,
                        // so countryId always follows the visible choice.
                        KeyValue auxCountry = adapterCountry.getItem(parent.getSelectedItemPosition());
                        countryId = Integer.valueOf(auxCountry.getValue());

                        // Rebuilds the state list for the new country. estId still holds the
                        // argument value, so a state stays selected only if that id belongs to the
                        // new country; otherwise "all states" is chosen.
                        loadEstadosSpinner();


                    }

                    public void onItemSelected(AdapterView<?> arg0) {

                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                // Position 0 is the spinner's default selection, so it needs no explicit call.
                if(countryPosition > 0){
                    spCountryNotif.setSelection(countryPosition);
                }


                // AREA

                Area tblArea = new Area(getActivity());
                // rows is reused for the area query; the country rows are no longer needed once
                // the array is built.
                rows = new Vector();
                hash = new Hashtable<String, Object>();

                Hashtable<String, Object> filter = new Hashtable<String, Object>();


                filter.put("orderby", "area");

                rows = tblArea.select(filter);

                // One extra slot puts "all areas", with value "0", first, so area i sits at i + 1.
                // Example: if areaId matches the row at index 2, areaPosition is 3.
                KeyValue[] auxAreaArray = new KeyValue[rows.size() + 1];
                auxAreaArray[0] =  new KeyValue(getString(R.string.all_areas),"0");

                int areaPosition = 0;

                for (int i = 0; i < rows.size(); i++) {

                    hash = (Hashtable<String, Object>) rows.elementAt(i);


                    auxAreaArray[i+1] = new KeyValue(hash.get("area").toString(), hash.get("areid").toString());

                    if(areaId.toString().equals(hash.get("areid").toString())){
                        areaPosition = i + 1;
                    }

                }


                spAreaNotif = (Spinner) getView().findViewById(R.id.spAreaNotif);
                adapterArea = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, auxAreaArray);
                adapterArea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spAreaNotif.setAdapter(adapterArea);

                if(areaPosition > 0){
                    spAreaNotif.setSelection(areaPosition);
                }

                // ESTADO
                spStateNotif = (Spinner) getView().findViewById(R.id.spStateNotif);
                // Fills the state spinner for the starting countryId before any selection is
                // reported; the country listener rebuilds it later.
                loadEstadosSpinner();


                etKeywordNotif = (EditText) getView().findViewById(R.id.etKeywordNotif);
                etKeywordNotif.setText(keyword);

                button.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        try {

                            // With no countries stored the country spinner is empty and
                            // nothing is selected.
                            if (spCountryNotif.getSelectedItemPosition() < 0) {
                                showToast(getString(R.string.error_select_item));
                                return;
                            }

                            // Marks this run as a filter save; the flag must be set before
                            // execute() because onPreExecute reads it at once.
                            setPref = true;

                            if(ATPref != null && ATPref.getStatus() != AsyncTask.Status.FINISHED){
                                ATPref.cancel(true);
                                ATPref = null;
                            }
                            ATPref = new AsyncTaskPreferences(mContext);
                            ATPref.execute();


                        } catch (Exception e) {
                            showToast(getString(R.string.error_generic));
                            e.printStackTrace();
                        }
                    }
                });
            }  else {
                // Registration is done but no session is live, so only the explanatory note
                // appears.
                TextView notifNote = (TextView) getView().findViewById(R.id.notifNote);
                notifNote.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Rebuilds the state adapter for the current countryId and selects the state matching estId,
     * or "all states" when none matches.
     */
    private void loadEstadosSpinner(){
        // ESTADO
        Estados tblEstados = new Estados(getActivity());
        rows = tblEstados.getEstadosByPais(countryId);

        KeyValue[] auxStateArray;

        int statePosition = 0;

        // With more than one state, "all states" goes first and state i sits at i + 1. With zero
        // or one state, only "all states" (value "0") is offered, so statePosition stays 0.
        if(rows.size() > 1) {

            auxStateArray = new KeyValue[rows.size() + 1];
            auxStateArray[0] =  new KeyValue(getString(R.string.all_states),"0");

            Hashtable<String, Object> hash = new Hashtable<String, Object>();


            for (int i = 0; i < rows.size(); i++) {

                hash = (Hashtable<String, Object>) rows.elementAt(i);

                auxStateArray[i + 1] = new KeyValue(hash.get("estado").toString(), hash.get("estid").toString());

                if(estId.toString().equals(hash.get("estid").toString())){
                    statePosition = i + 1;
                }
            }


            adapterState = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, auxStateArray);

        } else {
            auxStateArray = new KeyValue[1];
            auxStateArray[0] =  new KeyValue(getString(R.string.all_states),"0");

            adapterState = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, auxStateArray);
        }
        adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStateNotif.setAdapter(adapterState);
        // Called even for position 0, because a new adapter replaces the old list and the
        // selection must match it.
        spStateNotif.setSelection(statePosition);
    }


    /**
     * Runs one request, a filter save or a status change as setPref says, and reports the outcome
     * with a toast.
     */
    public class AsyncTaskPreferences extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Errors are kept here for onPostExecute, which runs on the UI thread and can show a
         * toast.
         */
        private Exception e = null;
        private customException c = null;
        Context mContext;

        AsyncTaskPreferences(Context context){
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0){

            try {
                boolean result = true;

                if(setPref) {

                    // The country position is checked to be at least 0 before this runs. The area
                    // and state spinners always hold at least their "all" entry.
                    KeyValue auxCountry = adapterCountry.getItem(spCountryNotif.getSelectedItemPosition());
                    KeyValue auxArea = adapterArea.getItem(spAreaNotif.getSelectedItemPosition());
                    KeyValue auxState = adapterState.getItem(spStateNotif.getSelectedItemPosition());
                    String keyword = etKeywordNotif.getText().toString().trim();


                    // Values go as strings; "0" stands for all areas or all states. The reply is
                    // kept in saved for onPostExecute to read.
                    saved = rest.setNotifPreferences(String.valueOf(auxCountry.getValue()), String.valueOf(auxArea.getValue()), String.valueOf(auxState.getValue()), keyword);
                } else {

                    if (chkNotif.isChecked()) {
                        // The returned boolean is the request's whole result; no reply object is
                        // kept.
                        result = rest.setStatusDisp(ManagePreferences.getDeviceId(mContext), Utils.ACTIVE);
                    } else {
                        result = rest.setStatusDisp(ManagePreferences.getDeviceId(mContext), Utils.INACTIVE);
                    }
                }

                // A filter save always returns true here; its success is decided in onPostExecute
                // from saved.
                return result;

            } catch (customException cex) {
                c = cex;
                return false;
            } catch (JSONException ex) {
                e = ex;
                return false;
            }
        }

        /**
         * A dialog is created only when none is held, and it cannot be dismissed by the user, so
         * it stays until onPostExecute or onDestroy closes it.
         */
        protected void onPreExecute() {


            if(progressDialog == null) {

                progressDialog = new ProgressDialog(mContext);

                if (setPref) {
                    progressDialog.setMessage(getString(R.string.saving_preferences));
                } else if (chkNotif.isChecked()) {
                    progressDialog.setMessage(getString(R.string.enabling_notifications));
                } else {
                    progressDialog.setMessage(getString(R.string.disabling_notifications));
                }

                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A false result with neither error stored, as a refused status change, shows no
            // toast; the dialog is still dismissed.
            if (!result){

                if (e != null){

                    showToast(getString(R.string.error_generic));

                } else if (c != null){

                    showToast(c.getMessage());
                }
            }
            else {

                try {

                    // A status change has no reply object: its true result is the success. A
                    // filter save's reply is treated as success only when "success" is true.
                    // Otherwise a "msgid" array with exactly one entry is checked for the
                    // no-session code, and any other shape gets the generic error.
                    if(!setPref || saved.getBoolean("success")){
                        showToast(getString(R.string.preferences_success));

                    } else if (saved.has("msgid")){

                        JSONArray jsonMsgArray = saved.getJSONArray("msgid");

                        if(jsonMsgArray.length() == 1){

                            String msg = jsonMsgArray.getString(0);

                            if(msg.equals(Utils.ERROR_NO_SESSION)) {

                                showToast(getString(R.string.no_session));
                                ((PreferencesActivity)getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);

                            } else {
                                showToast(getString(R.string.error_generic));
                            }

                        } else {
                            showToast(getString(R.string.error_generic));
                        }
                    } else {
                        showToast(getString(R.string.error_generic));
                    }

                } catch (JSONException e) {
                    showToast(getString(R.string.error_generic));
                }
            }

            // Clearing the field after dismissing lets the next onPreExecute build a new dialog
            // with the right message.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

}
