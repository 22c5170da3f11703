/*
 * Shows and saves a job-expectations form: job-type checkboxes, area and industry pickers, ideal
 * company and job, salary, location and three yes/no switches. onActivityCreated binds the views,
 * fills the country spinner from Paises rows and prefills every field from the JSON "info"
 * argument. Areas and industries are chosen in a dialog opened through CurriculumActivity, and the
 * choice comes back through setNewItems, which relies on the views bound earlier. The save button
 * validates, writes the shared params map and runs AsyncTaskCVExpectations, which sends params
 * with rest.editCV and hands the reply to the activity's manageSimpleAnswer.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the chosen area and industry ids, and the request map that the save task
 * reads on its worker thread.
 */
public class CVExpectationsFragment extends Fragment {

    /**
     * Request body filled by the save button and read by doInBackground through
     * CVExpectationsFragment.this.params; its keys are the server field names such as
     * permanente_id, area and pais.
     */
    private HashMap<String, Object> params = new HashMap<>();
    private CheckBox chkFullTime;
    private CheckBox chkTemporary;
    private CheckBox chkPartTime;
    private CheckBox chkFreelance;
    private CheckBox chkIntern;
    private CheckBox chkThesis;
    private TextView errorJobType;
    private TextView lblIndustries;
    private TextView lblMissingIndustries;
    private TextView errorIndustry;
    private EditText etIdealCompany;
    private EditText etSalary;
    private EditText etCurrency;
    private TextView errorSalaryCurrency;
    private EditText etIdealJob;
    private EditText etCity;
    private Spinner spiCountry;
    private Switch swAnCity;
    private Switch swVisa;
    private Switch swSupport;
    private Button btnSave;
    /**
     * Parsed from the "info" argument, and only when that argument exists and is not the literal
     * string "null".
     */
    private JSONObject info;
    private TextView lblAreas;
    private TextView lblMissingAreas;
    private TextView errorArea;
    /**
     * Chosen area ids as strings. Either createSelectedItemsArray overload replaces it whole, it
     * is sent as "area", and an empty array blocks saving.
     */
    private JSONArray areas = new JSONArray();
    /**
     * Chosen industry ids, handled like areas but sent as "industria".
     */
    private JSONArray industries = new JSONArray();
    /**
     * Created in onPreExecute only while null and set back to null by closeProgressDialog after
     * dismissing, so a finished save leaves room for a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Reply written by doInBackground and passed to the activity in onPostExecute on success.
     */
    private JSONObject edited;
    /**
     * Latest save task, kept so a new click or onDestroy can cancel one still running.
     */
    private AsyncTaskCVExpectations ATCVExpectations;
    /**
     * Index 0 is the placeholder with value "0" and index i+1 is the i-th country row; it is used
     * both to preselect and to read the chosen id.
     */
    private ArrayAdapter<KeyValue> adapCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up later in onActivityCreated via getView(), which returns this
        // inflated layout.
        return inflater.inflate(R.layout.fragment_cv_expectations, container, false);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CVExpectationsFragment() {
    }

    /**
     * Sets no arguments, so onActivityCreated sees null args unless the caller adds them with
     * setArguments.
     */
    public static CVExpectationsFragment newInstance() {
        return new CVExpectationsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Binds views, builds the country list, attaches the pickers, prefills from info, then wires
     * the save button. The save listener is attached after the catch, so it exists even when
     * prefill failed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // May be null, as with newInstance, in which case the form stays blank.
        Bundle args = getArguments();
        try {
            chkFullTime = (CheckBox) getView().findViewById(R.id.chkFullTime);
            chkTemporary = (CheckBox) getView().findViewById(R.id.chkTemporary);
            chkPartTime = (CheckBox) getView().findViewById(R.id.chkPartTime);
            chkFreelance = (CheckBox) getView().findViewById(R.id.chkFreelance);
            chkIntern = (CheckBox) getView().findViewById(R.id.chkIntern);
            chkThesis = (CheckBox) getView().findViewById(R.id.chkThesis);
            errorJobType = (TextView) getView().findViewById(R.id.errorJobType);
            lblAreas = (TextView)  getView().findViewById(R.id.lblAreas);
            lblMissingAreas = (TextView)  getView().findViewById(R.id.lblMissingAreas);
            errorArea = (TextView) getView().findViewById(R.id.errorArea);
            lblIndustries = (TextView)  getView().findViewById(R.id.lblIndustries);
            lblMissingIndustries = (TextView)  getView().findViewById(R.id.lblMissingIndustries);
            errorIndustry = (TextView) getView().findViewById(R.id.errorIndustry);
            etIdealCompany = (EditText) getView().findViewById(R.id.etIdealCompany);
            etSalary = (EditText) getView().findViewById(R.id.etSalary);
            etCurrency = (EditText) getView().findViewById(R.id.etCurrency);
            errorSalaryCurrency = (TextView) getView().findViewById(R.id.errorSalaryCurrency);
            etIdealJob = (EditText) getView().findViewById(R.id.etIdealJob);
            etCity = (EditText) getView().findViewById(R.id.etCity);
            spiCountry = (Spinner) getView().findViewById(R.id.spiCountry);
            swAnCity = (Switch) getView().findViewById(R.id.swAnCity);
            swVisa = (Switch) getView().findViewById(R.id.swVisa);
            swSupport = (Switch)  getView().findViewById(R.id.swSupport);
            btnSave = (Button) getView().findViewById(R.id.btnSave);

            // Countries
            Paises paises = new Paises(getActivity());
            // A one-entry table handed to select, which returns rows read below by the keys pais
            // for the label and paiid for the value.
            Hashtable<String, String> sortClause = new Hashtable<String, String>();
            sortClause.put("orderby", "pais");
            Vector<Hashtable<String, Object>> vecCountries = paises.select(sortClause);
            // One slot longer than the row count so index 0 holds the placeholder; for example, 3
            // rows give 4 items, and row 2 lands at index 3.
            KeyValue[] items = new KeyValue[vecCountries.size() + 1];
            items[0] = new KeyValue(getString(R.string.select), "0");
            for (int i= 0, len = vecCountries.size(); i < len; i++) {
                Hashtable<String, Object> countryRow = vecCountries.elementAt(i);
                // The paiid string is what later matches info's pais and is sent back as pais.
                items[i + 1] = new KeyValue(countryRow.get("pais").toString(), countryRow.get("paiid").toString());
            }
            // ArrayAdapter renders each item with its toString, so the shown text depends on
            // KeyValue.
            adapCountry = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);

            // The pickers are attached whatever "info" holds, so a first-time user can choose too.
            LinearLayout layoutAreas = (LinearLayout) getView().findViewById(R.id.lytAreas);
            // Passes the current ids as JSON text and ope_type "areas" to the activity's list
            // dialog; the result returns through setNewItems with the same ope_type.
            layoutAreas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle arguments = new Bundle();
                    arguments.putString("title",  getString(R.string.area_category));
                    arguments.putString("ope_type","areas");
                    arguments.putString("items",  areas.toString());
                    CurriculumActivity activity = (CurriculumActivity) getActivity();
                    activity.openNewActivity("CustomDialog", "list_dialog", arguments);
                }
            });
            LinearLayout layoutIndustries = (LinearLayout) getView().findViewById(R.id.lytIndustries);
            // Same flow as the area picker, with ope_type "industries" and the industries array.
            layoutIndustries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle arguments = new Bundle();
                    arguments.putString("title",  getString(R.string.industry));
                    arguments.putString("ope_type","industries");
                    arguments.putString("items",  industries.toString());
                    CurriculumActivity activity = (CurriculumActivity) getActivity();
                    activity.openNewActivity("CustomDialog", "list_dialog", arguments);
                }
            });

            if (args != null){
                if (args.containsKey("info")) {
                    // A literal "null" string counts as no saved data, leaving every field at its
                    // default.
                    if(!"null".equals(args.getString("info"))){
                        info = new JSONObject(args.getString("info"));
                        // Every field below uses the same guard: present, not JSON null, not
                        // empty. A checkbox or switch is set only when the value equals
                        // Utils.AFFIRMATIVE, so any other value leaves it unchecked.
                        if(info.has("permanente_id") && !info.isNull("permanente_id") && !info.getString("permanente_id").isEmpty()){
                            if(info.getString("permanente_id").equals(Utils.AFFIRMATIVE)){
                                chkFullTime.setChecked(true);
                            }
                        }
                        if(info.has("contratado_id") && !info.isNull("contratado_id") && !info.getString("contratado_id").isEmpty()){
                            if(info.getString("contratado_id").equals(Utils.AFFIRMATIVE)){
                                chkTemporary.setChecked(true);
                            }
                        }
                        if(info.has("parcial_id") && !info.isNull("parcial_id") && !info.getString("parcial_id").isEmpty()){
                            if(info.getString("parcial_id").equals(Utils.AFFIRMATIVE)){
                                chkPartTime.setChecked(true);
                            }
                        }
                        if(info.has("independiente_id") && !info.isNull("independiente_id") && !info.getString("independiente_id").isEmpty()){
                            if(info.getString("independiente_id").equals(Utils.AFFIRMATIVE)){
                                chkFreelance.setChecked(true);
                            }
                        }
                        if(info.has("pasante_id") && !info.isNull("pasante_id") && !info.getString("pasante_id").isEmpty()){
                            if(info.getString("pasante_id").equals(Utils.AFFIRMATIVE)){
                                chkIntern.setChecked(true);
                            }
                        }
                        if(info.has("tesista_id") && !info.isNull("tesista_id") && !info.getString("tesista_id").isEmpty()){
                            if(info.getString("tesista_id").equals(Utils.AFFIRMATIVE)){
                                chkThesis.setChecked(true);
                            }
                        }
                        if(info.has("areas_text") && !info.isNull("areas_text") && !info.getString("areas_text").isEmpty()){
                            // Commas in the server text become the list_separator resource before
                            // HTML rendering; for example, "A,B" shows as A, the separator, then
                            // B.
                            String areas_text_cleared = info.getString("areas_text").replace(",", getString(R.string.list_separator));
                            lblAreas.setText(Html.fromHtml(areas_text_cleared));
                        } else {
                            // With no text, the label is hidden and the missing-items placeholder
                            // is shown instead.
                            lblAreas.setVisibility(View.GONE);
                            lblMissingAreas.setVisibility(View.VISIBLE);
                        }
                        // Ids come from a separate comma-separated field. Text without ids leaves
                        // areas empty, so saving fails until the user picks again.
                        if(info.has("areas") && !info.isNull("areas") && !info.getString("areas").isEmpty()){
                            createSelectedItemsArray(info.getString("areas"), "areas");
                        }
                        if(info.has("industrias_text") && !info.isNull("industrias_text") && !info.getString("industrias_text").isEmpty()){
                            String industries_text_cleared = info.getString("industrias_text").replace(",", getString(R.string.list_separator));
                            lblIndustries.setText(Html.fromHtml(industries_text_cleared));
                        } else {
                            lblIndustries.setVisibility(View.GONE);
                            lblMissingIndustries.setVisibility(View.VISIBLE);
                        }
                        if(info.has("industrias") && !info.isNull("industrias") && !info.getString("industrias").isEmpty()){
                            createSelectedItemsArray(info.getString("industrias"), "industries");
                        }
                        if(info.has("empresaideal") && !info.isNull("empresaideal") && !info.getString("empresaideal").isEmpty()){
                            etIdealCompany.setText(info.getString("empresaideal"));
                        }
                        if(info.has("sueldoamonto") && !info.isNull("sueldoamonto") && !info.getString("sueldoamonto").isEmpty()){
                            etSalary.setText(info.getString("sueldoamonto"));
                        }
                        if(info.has("sueldoamoneda") && !info.isNull("sueldoamoneda") && !info.getString("sueldoamoneda").isEmpty()){
                            etCurrency.setText(info.getString("sueldoamoneda"));
                        }
                        if(info.has("trabajoideal") && !info.isNull("trabajoideal") && !info.getString("trabajoideal").isEmpty()){
                            etIdealJob.setText(info.getString("trabajoideal"));
                        }
                        if(info.has("ciudad") && !info.isNull("ciudad") && !info.getString("ciudad").isEmpty()){
                            etCity.setText(info.getString("ciudad"));
                        }
                        if(info.has("pais") && !info.isNull("pais") && !info.getString("pais").isEmpty()){
                            // Linear search on the adapter values; with no match the spinner stays
                            // on its default position 0, the placeholder.
                            for (int i=0, len=adapCountry.getCount(); i < len; i++) {
                                if(adapCountry.getItem(i).getValue().equals(info.getString("pais"))) {
                                    spiCountry.setSelection(i);
                                    break;
                                }
                            }
                        }
                        if(info.has("disptraslado_id") && !info.isNull("disptraslado_id") && !info.getString("disptraslado_id").isEmpty()){
                            if(info.getString("disptraslado_id").equals(Utils.AFFIRMATIVE)){
                                swAnCity.setChecked(true);
                            }
                        }
                        if(info.has("visadisp_id") && !info.isNull("visadisp_id") && !info.getString("visadisp_id").isEmpty()){
                            if(info.getString("visadisp_id").equals(Utils.AFFIRMATIVE)){
                                swVisa.setChecked(true);
                            }
                        }
                        if(info.has("requiereapoyo_id") && !info.isNull("requiereapoyo_id") && !info.getString("requiereapoyo_id").isEmpty()){
                            if(info.getString("requiereapoyo_id").equals(Utils.AFFIRMATIVE)){
                                swSupport.setChecked(true);
                            }
                        }
                    }
                }
            }

        } catch (JSONException err) {
            // Any JSONException stops prefill partway through; fields already set keep their
            // values.
            showToast(getString(R.string.error_generic_json));
            // The cast assumes the host activity is a CurriculumActivity.
            CurriculumActivity activity = (CurriculumActivity) getActivity();
            activity.closeCurrentFragment();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Every check runs even after one fails, so all error labels update in a
                    // single click.
                    boolean isFailed = false;
                    // At least one job type is required; when this check passes, all six flags are
                    // sent, with Utils.NEGATIVE for unchecked boxes.
                    if (!chkFullTime.isChecked() && !chkTemporary.isChecked() && !chkPartTime.isChecked() && !chkFreelance.isChecked() && !chkIntern.isChecked() && !chkThesis.isChecked()) {
                        errorJobType.setVisibility(View.VISIBLE);
                        isFailed = true;
                    } else {
                        errorJobType.setVisibility(View.INVISIBLE);
                        params.put("permanente_id", chkFullTime.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                        params.put("contratado_id", chkTemporary.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                        params.put("parcial_id", chkPartTime.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                        params.put("independiente_id", chkFreelance.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                        params.put("pasante_id", chkIntern.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                        params.put("tesista_id", chkThesis.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                    }
                    // At least one area id is required, whether it came from the saved ids or from
                    // the picker.
                    if (areas.length() == 0) {
                        errorArea.setVisibility(View.VISIBLE);
                        isFailed = true;
                    } else {
                        errorArea.setVisibility(View.INVISIBLE);
                        params.put("area", areas);
                    }
                    if (industries.length() == 0) {
                        errorIndustry.setVisibility(View.VISIBLE);
                        isFailed = true;
                    } else {
                        errorIndustry.setVisibility(View.INVISIBLE);
                        params.put("industria", industries);
                    }
                    // Ideal company, ideal job and city are optional and are sent even when empty.
                    params.put("empresaideal", etIdealCompany.getText().toString());
                    // Salary and currency are required together; neither is put unless both are
                    // filled.
                    if (etSalary.getText().toString().isEmpty() || etCurrency.getText().toString().isEmpty()) {
                        errorSalaryCurrency.setVisibility(View.VISIBLE);
                        isFailed = true;
                    } else {
                        errorSalaryCurrency.setVisibility(View.INVISIBLE);
                        params.put("sueldoamonto", etSalary.getText().toString());
                        params.put("sueldoamoneda", etCurrency.getText().toString());
                    }
                    params.put("trabajoideal", etIdealJob.getText().toString());
                    params.put("ciudad", etCity.getText().toString());
                    // Sends the selected item's value; the placeholder sends "0", since no check
                    // requires a country.
                    params.put("pais", adapCountry.getItem(spiCountry.getSelectedItemPosition()).getValue());
                    params.put("disptraslado_id", swAnCity.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                    params.put("visadisp_id", swVisa.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                    params.put("requiereapoyo_id", swSupport.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
                    // The request starts only when all four checks passed; otherwise the visible
                    // error labels are the only outcome.
                    if (!isFailed) {
                        // An earlier unfinished task is cancelled first; a cancelled AsyncTask
                        // skips onPostExecute, so only the newest reply is handled.
                        if (ATCVExpectations != null && ATCVExpectations.getStatus() != AsyncTask.Status.FINISHED){
                            ATCVExpectations.cancel(true);
                        }
                        // The view's context is used to build the progress dialog.
                        ATCVExpectations = new AsyncTaskCVExpectations(getView().getContext());
                        ATCVExpectations.execute();
                    }
                } catch (Exception e) {
                    // Any other exception from the checks or the task start is shown as its
                    // message.
                    showToast(e.getMessage());
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment goes
        // (the screen turns or closes) does not reach a detached fragment; its dialog goes too.
        if (ATCVExpectations != null && ATCVExpectations.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVExpectations.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Dismisses only a showing dialog; nulling the field lets the next onPreExecute build a new
     * one.
     */
    private void closeProgressDialog() {
        // Close the ProgressDialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs one save: onPreExecute shows a modal dialog on the UI thread, doInBackground posts
     * params, and onPostExecute closes the dialog and reports the outcome.
     */
    public class AsyncTaskCVExpectations extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        /**
         * Background failures are stored here so that onPostExecute, on the UI thread, can pick
         * the toast.
         */
        private JSONException jsonError = null;
        private customException customError = null;

        AsyncTaskCVExpectations (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

            // A dialog that still exists is reused rather than stacked, and this task's
            // onPostExecute closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                // Neither an outside touch nor back dismisses it, so the form stays blocked until
                // closeProgressDialog runs.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Uses the fragment's map, not the empty varargs parameter of the same name.
                edited = rest.editCV(CVExpectationsFragment.this.params, "set_cv_expectativas");
            } catch (customException err) {
                customError = err;
                // False is returned only after one of the two error fields is set, which picks the
                // message later.
                return false;
            } catch (JSONException err) {
                jsonError = err;
                return false;
            }
            // True only when editCV returned without throwing, so edited holds the reply.
            return true;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Close the ProgressDialog
            closeProgressDialog();

            // A JSON error shows the generic text; a customException shows its own message.
            if (!result) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                // The activity receives the raw reply and decides what follows.
                CurriculumActivity activity = (CurriculumActivity) getActivity();
                activity.manageSimpleAnswer(edited);
            }

        }

    }

    /**
     * Receives the picker result: a JSON array of objects, each with an "item" label and an "id".
     * Labels are joined with list_separator; for example, items A and B give A, the separator,
     * then B. Ids go to the matching list through the JSONArray overload. An empty array empties
     * the list so saving reports an error, and an unknown ope_type changes nothing.
     */
    public void setNewItems(String items, String ope_type) {
        try {
            JSONArray newItems = new JSONArray(items);
            String text = "";
            for (int i = 0; i < newItems.length(); i++) {
                JSONObject item = newItems.getJSONObject(i);
                if (!text.isEmpty()) {
                    text += getString(R.string.list_separator);
                }
                text += item.getString("item");
            }
            if (ope_type.equals("areas")) {
                // The string is parsed again so the overload gets its own array.
                createSelectedItemsArray(new JSONArray(items), "areas");
                lblMissingAreas.setVisibility(View.GONE);
                lblAreas.setVisibility(View.VISIBLE);
                lblAreas.setText(Html.fromHtml(text));
            } else if (ope_type.equals("industries")) {
                createSelectedItemsArray(new JSONArray(items), "industries");
                lblMissingIndustries.setVisibility(View.GONE);
                lblIndustries.setVisibility(View.VISIBLE);
                lblIndustries.setText(Html.fromHtml(text));
            }
        } catch (JSONException err) {
            showToast(getString(R.string.error_generic_json));
        }
    }

    /**
     * Clears the chosen list for ope_type, then appends each object's "id" as a string. If parsing
     * fails partway, the list keeps the ids read before the failure; an unknown ope_type leaves
     * both lists untouched.
     */
    public void createSelectedItemsArray(JSONArray items, String ope_type) {
        try {
            if (ope_type.equals("areas")) {
                areas = new JSONArray();
            } else if (ope_type.equals("industries")) {
                industries = new JSONArray();
            }
            JSONObject itemObject;
            for (int i=0, len=items.length(); i < len; i++){
                itemObject = items.getJSONObject(i);
                if (ope_type.equals("areas")) {
                    areas.put(itemObject.getString("id"));
                } else if (ope_type.equals("industries")) {
                    industries.put(itemObject.getString("id"));
                }
            }
        } catch (JSONException err) {
            showToast(getString(R.string.error_generic_json));
        }
    }

    /**
     * Builds the chosen list from a comma-separated id string, with no trimming; for example,
     * "3,7" gives ["3","7"], while "3, 7" keeps " 7". String.split drops trailing empty pieces, so
     * "3,7," also yields two ids.
     */
    public void createSelectedItemsArray(String items, String ope_type) {
        if (ope_type.equals("areas")) {
            areas = new JSONArray();
        } else if (ope_type.equals("industries")) {
            industries = new JSONArray();
        }
        String[] itemsIds = items.split(",");
        for (int i=0, len=itemsIds.length; i < len; i++){
            if (ope_type.equals("areas")) {
                areas.put(itemsIds[i]);
            } else if (ope_type.equals("industries")) {
                industries.put(itemsIds[i]);
            }
        }
    }

}
