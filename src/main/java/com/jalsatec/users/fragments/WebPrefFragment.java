/*
 * Shows and edits web preferences: three yes/no switches plus lists of selected area and country
 * ids, seeded from the fragment arguments and saved through rest.editCV with the operation
 * "set_cv_preferencias". When there is no live session, the form is hidden and a note is shown
 * instead. Tapping the area or country row asks PreferencesActivity to open a list dialog with the
 * current ids. setNewItems takes a chosen list back and refreshes the label and the matching id
 * array. The OK button fills the shared params map, checks both lists against Utils.MAX_ITEMS and
 * starts AsyncTaskPreferences, whose onPostExecute reads the reply stored in edited.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.PreferencesActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPrefFragment extends Fragment {

    private AsyncTaskPreferences ATPref;
    /**
     * Reply from the last save. It is set on the worker thread and read in onPostExecute, which
     * checks it for null and for emptiness.
     */
    private JSONObject edited;

    private TextView lblAreas, lblCountries;
    private TextView lblMissingAreas, lblMissingCountries;
    private TextView errorCountry, errorArea;

    /**
     * Ids and display texts arrive as comma-separated strings. The id strings are turned into JSON
     * arrays by createSelectedItemsArray.
     */
    private String areasId, areasText, countriesId, countriesText;
    private Switch swAlert, swEmail, swAuto;
    /**
     * Each value is compared with Utils.AFFIRMATIVE to set its switch. A missing argument becomes
     * "", which leaves the switch off.
     */
    private String webAlert, webEmail, webAutoCV = "";

    private ProgressDialog progressDialog;
    /**
     * Selected ids stored as strings. These arrays are what validation checks and what is sent as
     * misAreas and misPaises. They start empty, so a save without a selection fails validation.
     */
    private JSONArray areas = new JSONArray();
    private JSONArray countries = new JSONArray();
    /**
     * The map is reused between clicks, so a key put on an earlier click stays until it is
     * overwritten.
     */
    private HashMap<String, Object> params = new HashMap<>();

    public WebPrefFragment(){
    }

    public static WebPrefFragment newInstance(){
        WebPrefFragment fragment = new WebPrefFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_pref, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context mContext = getActivity();
        // getArguments() must be non-null here. Each key below falls back to "" when it is absent,
        // so the later equals calls have a string to compare.
        Bundle bundle = getArguments();

        //  Initialize variables
        areasId = bundle.containsKey("areas_id") ? bundle.getString("areas_id") : "";
        areasText = bundle.containsKey("areas_text") ? bundle.getString("areas_text") : "";
        countriesId = bundle.containsKey("paises_id") ? bundle.getString("paises_id") : "";
        countriesText = bundle.containsKey("paises_text") ? bundle.getString("paises_text") : "";
        webAlert = bundle.containsKey("web_desea_alerta") ? bundle.getString("web_desea_alerta") : "";
        webEmail = bundle.containsKey("web_desea_revista") ? bundle.getString("web_desea_revista") : "";
        webAutoCV = bundle.containsKey("web_autocurriculum") ? bundle.getString("web_autocurriculum") : "";

        // Without a live session no widgets are bound and no listeners are set, so those fields
        // stay null.
        if (User.isLiveSession()) {
            //  Switch of alerts
            swAlert = (Switch) getView().findViewById(R.id.alertsSwitch);
            swAlert.setChecked(webAlert.equals(Utils.AFFIRMATIVE));

            //  Switch of email
            swEmail = (Switch) getView().findViewById(R.id.emailSwitch);
            swEmail.setChecked(webEmail.equals(Utils.AFFIRMATIVE));

            //  Switch of auto curriculum
            swAuto = (Switch) getView().findViewById(R.id.cvSwitch);
            swAuto.setChecked(webAutoCV.equals(Utils.AFFIRMATIVE));

            //  Areas
            lblAreas = (TextView) getView().findViewById(R.id.lblAreas);
            lblMissingAreas = (TextView) getView().findViewById(R.id.lblMissingAreas);
            // Areas need both the text and the ids to be present, while countries below check only
            // the text. Commas in the text are replaced by the list separator before Html.fromHtml
            // renders it.
            if (!areasText.equals("") && !areasId.equals("")) {
                areasText = areasText.replace(",", getString(R.string.list_separator));
                lblAreas.setText(Html.fromHtml(areasText));
                // For example, "3,5" becomes ["3","5"].
                areas = createSelectedItemsArray(areasId);
            } else {
                lblMissingAreas.setVisibility(View.VISIBLE);
            }
            errorArea = (TextView) getView().findViewById(R.id.errorArea);
            ((LinearLayout) getView().findViewById(R.id.lytAreas)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Áreas de interés");
                    bundle.putString("ope_type", "areas");
                    // The dialog receives the limit and the current ids serialised as a JSON array
                    // string, such as ["3","5"].
                    bundle.putInt("limit", Utils.MAX_ITEMS);
                    bundle.putString("items", areas.toString());

                    ((PreferencesActivity) getActivity()).openNewActivity("CustomDialog", "list_dialog", bundle);
                }
            });

            //  Countries
            lblCountries = (TextView) getView().findViewById(R.id.lblCountries);
            lblMissingCountries = (TextView) getView().findViewById(R.id.lblMissingCountries);
            if (!countriesText.equals("")) {
                countriesText = countriesText.replace(",", getString(R.string.list_separator));
                lblCountries.setText(Html.fromHtml(countriesText));
                countries = createSelectedItemsArray(countriesId);
            } else {
                lblMissingCountries.setVisibility(View.VISIBLE);
            }
            errorCountry = (TextView) getView().findViewById(R.id.errorCountry);
            ((LinearLayout) getView().findViewById(R.id.lytCountries)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Países de interés");
                    bundle.putString("ope_type", "countries");
                    bundle.putInt("limit", Utils.MAX_ITEMS);
                    bundle.putString("items", countries.toString());

                    ((PreferencesActivity) getActivity()).openNewActivity("CustomDialog", "list_dialog", bundle);
                }
            });

            //  Connects button OK
            ((Button) getView().findViewById(R.id.btnWebOK)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Frequency is always sent as "1". Each switch maps to Utils.AFFIRMATIVE
                        // when checked and Utils.NEGATIVE otherwise.
                        params.put("frecuencia", "1");
                        params.put("desearevista_id", (swEmail.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE));
                        params.put("deseaalerta_id", (swAlert.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE));
                        params.put("autocurriculum_id", (swAuto.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE));

                        // Both lists are checked even when the first one fails, so both error
                        // labels can show at once.
                        boolean isError = false;
                        //  Areas
                        if (areas.length() == 0) {
                            errorArea.setText(getString(R.string.error_area));
                            errorArea.setVisibility(View.VISIBLE);
                            isError = true;
                        } else if (areas.length() > Utils.MAX_ITEMS) {
                            // The message is formatted with the limit first and the actual count
                            // second. For instance, one id over the limit shows the limit and
                            // limit+1.
                            errorArea.setText(String.format(getString(R.string.error_max_items), Utils.MAX_ITEMS, areas.length()));
                            errorArea.setVisibility(View.VISIBLE);
                            isError = true;
                        } else {
                            // INVISIBLE rather than GONE keeps the label's space, so the form does
                            // not jump when the error clears.
                            errorArea.setVisibility(View.INVISIBLE);
                            params.put("misAreas", areas);
                        }

                        //  Countries
                        if (countries.length() == 0) {
                            errorCountry.setText("Debes seleccionar algún país de interés.");
                            errorCountry.setVisibility(View.VISIBLE);
                            isError = true;
                        } else if (countries.length() > Utils.MAX_ITEMS) {
                            errorCountry.setText(String.format(getString(R.string.error_max_items), Utils.MAX_ITEMS, countries.length()));
                            errorCountry.setVisibility(View.VISIBLE);
                            isError = true;
                        } else {
                            errorCountry.setVisibility(View.INVISIBLE);
                            params.put("misPaises", countries);
                        }

                        if (!isError) {
                            // A cancelled task gets onCancelled instead of onPostExecute. The new
                            // task uses the Context captured when the view was set up.
                            if (ATPref != null && ATPref.getStatus() != AsyncTask.Status.FINISHED) {
                                ATPref.cancel(true);
                                ATPref = null;
                            }
                            ATPref = new AsyncTaskPreferences(mContext);
                            ATPref.execute();
                        }
                    } catch (Exception e) {
                        // Any runtime failure while building the request is reduced to the generic
                        // error toast.
                        showToast(getString(R.string.error_generic));
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ((TextView) getView().findViewById(R.id.webTabNote)).setVisibility(View.VISIBLE);
            ((ScrollView) getView().findViewById(R.id.webTabScroll)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a late answer does not reach a detached
        // fragment; its dialog is dismissed with the screen.
        if (ATPref != null && ATPref.getStatus() != AsyncTask.Status.FINISHED) {
            ATPref.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * This inner class shares progressDialog, edited and params with the fragment. When
     * doInBackground returns false, the catch that ran sets either c or e.
     */
    public class AsyncTaskPreferences extends AsyncTask<Void, Integer, Boolean> {
        private customException c = null;
        private Exception e = null;
        Context mContext;

        AsyncTaskPreferences(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // WebPrefFragment.this is needed because the varargs parameter named params
                // shadows the fragment's map.
                edited = rest.editCV(WebPrefFragment.this.params, "set_cv_preferencias");
                return true;
            } catch (customException errorInfo) {
                c = errorInfo;
                return false;
            } catch (JSONException errorInfo){
                e = errorInfo;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Creates a progress dialog when the task starts
            if (progressDialog == null){
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_preferences));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... items) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // e is checked before c, so a JSON failure shows the generic text instead of the
            // server's message.
            if (!result){
                if (e != null){
                    showToast(getString(R.string.error_generic));
                } else if (c != null){
                    showToast(c.getMessage());
                }
            } else {
                try {
                    // A null or empty reply is reported as error_saving_data without looking at
                    // success.
                    if (edited != null && edited.length() > 0) {
                        if (edited.getBoolean("success")) {
                            showToast(getString(R.string.preferences_success));
                        } else {
                            if (edited.has("msgid")) {
                                // Comprobamos si el error es por no estar logado
                                JSONArray msgid = edited.getJSONArray("msgid");
                                if (msgid.length() == 1) {
                                    // The no-session case applies only when "7319" is the only
                                    // msgid. In that case the activity is asked to open the login.
                                    if (msgid.getString(0).equals(Utils.ERROR_NO_SESSION)) {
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
                        }
                    } else {
                        showToast(getString(R.string.error_saving_data));
                    }
                } catch (JSONException e) {
                    showToast(getString(R.string.error_generic_json));
                }
            }
            // Dismiss the progress dialog when the task is completed
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private void showToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void closeParentActivity(){
        ((PreferencesActivity)getActivity()).closeActivity();
    }

    /**
     * Splits a comma-separated id string into a JSONArray of strings. Order and duplicates are
     * kept, and spaces around ids are not trimmed.
     */
    public JSONArray createSelectedItemsArray(String items){
        JSONArray selectedItemsArray = new JSONArray();
        String[] selectedItems = items.split(",");
        for (int i=0; i < selectedItems.length; i++){
            selectedItemsArray.put(selectedItems[i]);
        }
        return  selectedItemsArray;
    }

    /**
     * Rebuilds areas or countries from objects that carry an "id" field, replacing the previous
     * array. Any other operationType leaves both arrays untouched. An item without "id" throws
     * mid-loop, which leaves the new array partly filled and shows a JSON error toast.
     */
    public void createSelectedItemsArray(JSONArray items, String operationType){
        try {
            if (operationType.equals("areas")){
                areas = new JSONArray();
            } else if (operationType.equals("countries")){
                countries = new JSONArray();
            }
            for (int i=0; i < items.length(); i++){
                JSONObject item = items.getJSONObject(i);
                if (operationType.equals("areas")){
                    areas.put(item.getString("id"));
                } else if (operationType.equals("countries")){
                    countries.put(item.getString("id"));
                }
            }
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
        }
    }

    public void setNewItems(String items, String operationType){
        try {
            // Expects objects with "item" and "id". For example,
            // [{"id":"3","item":"A"},{"id":"5","item":"B"}] gives names "A", separator, "B" and
            // ids ["3","5"].
            JSONArray selectedItems = new JSONArray(items);
            String names = "";
            for (int i=0; i < selectedItems.length(); i++){
                JSONObject item = selectedItems.getJSONObject(i);
                // The separator goes only between names, so one item yields just its name and an
                // empty list yields "".
                if (!names.isEmpty()){
                    names += getString(R.string.list_separator);
                }
                names += item.getString("item");
            }
            if (operationType.equals("areas")) {
                createSelectedItemsArray(new JSONArray(items),"areas");
                areasText = names;
                lblAreas.setText(Html.fromHtml(names));
                // An empty selection clears the label's text but does not show the missing-items
                // label again.
                if (!names.equals("")) {
                    lblMissingAreas.setVisibility(View.GONE);
                }
            } else if (operationType.equals("countries")){
                createSelectedItemsArray(new JSONArray(items), "countries");
                countriesText = names;
                lblCountries.setText(Html.fromHtml(names));
                if (!names.equals("")) {
                    lblMissingCountries.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
        }
    }
}
