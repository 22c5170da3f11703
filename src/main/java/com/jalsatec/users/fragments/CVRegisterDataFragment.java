/*
 * Shows and saves a user's CV registration data: name, last name, speciality, professional area
 * and availability. onActivityCreated binds the views and fills two spinners from local tables,
 * each with a leading "select" entry whose value is "0". When the arguments carry a non-empty
 * "info" JSON string, it pre-fills the fields and selects the matching spinner entries. On save,
 * every field is checked, valid values go into the shared params map, and an AsyncTaskCVRegister
 * posts params through rest.editCV. On success the task updates User and the session preferences,
 * then asks CurriculumActivity to close this fragment.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.database.models.Area;
import com.jalsatec.users.database.models.Valores;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVRegisterDataFragment extends Fragment {

    /**
     * The last started save task, kept so a new click can cancel it if it has not finished.
     */
    private AsyncTaskCVRegister ATCVRegister;
    /**
     * Server response written by doInBackground on the worker thread and read afterwards by
     * onPostExecute on the main thread.
     */
    private JSONObject edited;
    /**
     * Parsed copy of the "info" argument used to pre-fill the form.
     */
    private JSONObject info;
    /**
     * Shared by the task's onPreExecute, which creates it only when null, and closeProgressDialog,
     * which dismisses it and resets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Scratch list that is reassigned for each spinner query in onActivityCreated.
     */
    private Vector rows = new Vector();
    /**
     * Request body shared between the click handler and the task. Keys are overwritten on each
     * click and never removed. A task only starts when all five fields pass, so all five keys are
     * current when it is sent.
     */
    private HashMap<String,String> params = new HashMap<>();
    private EditText etName;
    private EditText etLastname;
    private EditText etSpeciality;
    private TextView errorName;
    private TextView errorLastname;
    private TextView errorSpeciality;
    private Button btnSave;
    private Spinner spiAreas;
    private ArrayAdapter<KeyValue> adapAreas;
    private TextView errorArea;
    private Spinner spiAvailability;
    private ArrayAdapter<KeyValue> adapAvailability;
    private TextView errorAvailability;

    /**
     * Creates the fragment without arguments. onActivityCreated reads the optional "info" string
     * from getArguments().
     */
    public static CVRegisterDataFragment newInstance() {
        return new CVRegisterDataFragment();
    }

    public CVRegisterDataFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are looked up later through getView(), so onActivityCreated relies on the view
        // returned here.
        return inflater.inflate(R.layout.fragment_cv_register_data, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Source of the optional "info" JSON string used to pre-fill the form.
        Bundle bundle = getArguments();
        try {
            // ------------------------------------------------------------------
            // Inicializamos elementos
            etName = (EditText) getView().findViewById(R.id.etName);
            errorName = (TextView) getView().findViewById(R.id.errorName);
            etLastname = (EditText) getView().findViewById(R.id.etLastname);
            errorLastname = (TextView) getView().findViewById(R.id.errorLastname);
            etSpeciality = (EditText) getView().findViewById(R.id.etSpeciality);
            errorSpeciality = (TextView) getView().findViewById(R.id.errorSpeciality);
            btnSave = (Button) getView().findViewById(R.id.btnSave);

            spiAreas = (Spinner) getView().findViewById(R.id.spiArea);
            // Areas are read from the local Area table, ordered by the "area" column.
            Area area = new Area(getActivity());
            rows = new Vector();
            Hashtable queryParams = new Hashtable();
            queryParams.put("orderby", "area");
            rows = area.select(queryParams);
            // The array is one slot longer than the rows so the placeholder can sit at index 0.
            // Row i lands at i+1: with 3 areas, the array has 4 entries and the real areas are at
            // positions 1 to 3.
            KeyValue[] data = new KeyValue[rows.size()+1];
            data[0] = new KeyValue(getString(R.string.select), "0");
            Hashtable row;
            for (int i = 0; i < rows.size(); i++) {
                row = (Hashtable)rows.elementAt(i);
                // Each spinner entry shows the area name and carries the areid as its value, which
                // is what is later sent as "profesionalarea".
                data[i+1] = new KeyValue(row.get("area").toString(), row.get("areid").toString());
            }
            adapAreas = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, data);
            adapAreas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiAreas.setAdapter(adapAreas);
            errorArea = (TextView) getView().findViewById(R.id.errorArea);

            spiAvailability = (Spinner) getView().findViewById(R.id.spiAvailability);
            // Availability options come from the Valores table, filtered by the where map on
            // patron VAL_DISPONIBILIDAD and ordered by nombre_display.
            Valores valores = new Valores(getActivity());
            rows = new Vector();
            queryParams = new Hashtable();
            queryParams.put("orderby", "nombre_display");
            Hashtable where = new Hashtable();
            where.put("patron", "VAL_DISPONIBILIDAD");
            queryParams.put("where", where);
            rows = valores.select(queryParams);
            KeyValue[] data2 = new KeyValue[rows.size()+1];
            data2[0] = new KeyValue(getString(R.string.select), "0");
            Hashtable row2;
            for (int i = 0; i < rows.size(); i++) {
                row2 = (Hashtable)rows.elementAt(i);
                // The shown label is nombre_display and the value is valor, later sent as
                // "disponibilidad_id".
                data2[i+1] = new KeyValue(row2.get("nombre_display").toString(), row2.get("valor").toString());
            }
            adapAvailability = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, data2);
            adapAvailability.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiAvailability.setAdapter(adapAvailability);
            errorAvailability = (TextView) getView().findViewById(R.id.errorAvailability);


            // ------------------------------------------------------------------
            // Info
            if (bundle.containsKey("info") && !bundle.getString("info").isEmpty()){
                // getString and getInt throw JSONException when a key is missing, which sends
                // control to the catch below.
                info = new JSONObject(bundle.getString("info"));
                etName.setText(info.getString("nombre"));
                etLastname.setText(info.getString("apellido"));
                etSpeciality.setText(info.getString("especialidad"));
                // The stored id is compared with each adapter value parsed as an Integer,
                // placeholder included. For example, a stored area 5 with values "0", "3", "5"
                // selects position 2. When nothing matches, the spinner stays on position 0.
                Integer storedArea = info.getInt("profesionalarea");
                Integer itemArea, itemAvailability;
                for (int i=0; i<adapAreas.getCount(); i++) {
                    itemArea = Integer.valueOf(adapAreas.getItem(i).getValue());
                    if (itemArea.equals(storedArea)) {
                        spiAreas.setSelection(i);
                        break;
                    }
                }
                Integer storedAvailability = info.getInt("disponibilidad_id");
                for (int i=0; i<adapAvailability.getCount(); i++) {
                    itemAvailability = Integer.valueOf(adapAvailability.getItem(i).getValue());
                    if (itemAvailability.equals(storedAvailability)) {
                        spiAvailability.setSelection(i);
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            // Malformed or incomplete info JSON shows a toast and closes the fragment through the
            // hosting CurriculumActivity.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity)getActivity()).closeCurrentFragment();
        }

        // ----------------------------------------------------------------------
        // Catch "Save"
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Every field is checked even after the first failure, so all error labels are
                    // updated in a single click.
                    boolean conError = false;

                    // An empty field shows its error label; a filled one hides the label and
                    // stores the text under the server key.
                    if (etName.getText().toString().isEmpty()) {
                        errorName.setVisibility(View.VISIBLE);
                        conError = true;
                    } else {
                        errorName.setVisibility(View.INVISIBLE);
                        params.put("nombre", etName.getText().toString());
                    }

                    if (etLastname.getText().toString().isEmpty()) {
                        errorLastname.setVisibility(View.VISIBLE);
                        conError = true;
                    } else {
                        errorLastname.setVisibility(View.INVISIBLE);
                        params.put("apellido", etLastname.getText().toString());
                    }

                    if (etSpeciality.getText().toString().isEmpty()) {
                        errorSpeciality.setVisibility(View.VISIBLE);
                        conError = true;
                    } else {
                        errorSpeciality.setVisibility(View.INVISIBLE);
                        params.put("especialidad", etSpeciality.getText().toString());
                    }

                    // Position 0 is the placeholder, so only a position above 0 counts as a
                    // choice. The id string from the KeyValue is what gets sent.
                    if (spiAvailability.getSelectedItemPosition() > 0) {
                        KeyValue selected = adapAvailability.getItem(spiAvailability.getSelectedItemPosition());
                        params.put("disponibilidad_id", selected.getValue());
                        errorAvailability.setVisibility(View.INVISIBLE);
                    } else {
                        errorAvailability.setVisibility(View.VISIBLE);
                        conError = true;
                    }

                    if (spiAreas.getSelectedItemPosition() > 0) {
                        KeyValue selected = adapAreas.getItem(spiAreas.getSelectedItemPosition());
                        params.put("profesionalarea", selected.getValue());
                        errorArea.setVisibility(View.INVISIBLE);
                    } else {
                        errorArea.setVisibility(View.VISIBLE);
                        conError = true;
                    }

                    // The request is sent only when all five checks passed.
                    if (!conError) {
                        // An unfinished earlier save is cancelled before a new one starts, so two
                        // saves are not in flight from repeated clicks.
                        if (ATCVRegister != null && ATCVRegister.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVRegister.cancel(true);
                        }
                        // A fresh instance is needed because an AsyncTask can be executed only
                        // once.
                        ATCVRegister = new AsyncTaskCVRegister(getView().getContext());
                        ATCVRegister.execute();
                    }

                } catch (Exception e) {
                    // Any other exception from the handler is shown as a toast with its message.
                    showToast(e.getMessage());
                }
            }
        });
    }

    private void showToast(String mensaje) {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
    }

    private void closeProgressDialog() {
        // The dialog is reset to null after dismissal so the next onPreExecute builds a new one.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sends params in the background. The outcome comes back through edited, jsonError and
     * customError, so all toasts and view changes happen in onPostExecute on the main thread.
     */
    public class AsyncTaskCVRegister extends AsyncTask<Void, Integer, Boolean > {
        Context mContext;
        private JSONException jsonError = null;
        private customException customError = null;

        AsyncTaskCVRegister(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // "set_cv_registro" selects the server operation. customException and
                // JSONException are stored for onPostExecute, which shows the toasts on the main
                // thread.
                edited = rest.editCV(params, "set_cv_registro");
                return true;
            } catch (customException cE) {
                customError = cE;
                return false;
            } catch (JSONException e) {
                jsonError = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is made non-cancelable so the user cannot dismiss it while the save runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            closeProgressDialog();
            // False is returned only from the two catch blocks, so jsonError or customError is set.
            if (!result) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                try {
                    // A null or empty response object is reported with error_saving_data instead
                    // of being parsed.
                    if (edited != null && edited.length() > 0) {
                        // On success the saved values come back under "items". They are copied
                        // into User and then written to the session preferences under name,
                        // lastname, area and especialidad. commit writes synchronously before the
                        // fragment closes.
                        if (edited.getBoolean("success")) {
                            JSONObject infoItems = edited.getJSONObject("items");
                            User.setName(infoItems.getString("nombre"));
                            User.setLastName(infoItems.getString("apellido"));
                            User.setProfesionalarea(infoItems.getInt("profesionalarea"));
                            User.setEspecialidad(infoItems.getString("especialidad"));
                            SharedPreferences.Editor editSession = ManagePreferences.getSessionPreferences(mContext).edit();
                            editSession.putString("name", User.getName());
                            editSession.putString("lastname", User.getLastName());
                            editSession.putInt("area", User.getProfesionalarea());
                            editSession.putString("especialidad", User.getEspecialidad());
                            editSession.commit();
                            showToast(getString(R.string.saving_data_success));
                            ((CurriculumActivity)getActivity()).closeCurrentFragment();
                        } else {
                            // A failure whose msgid array holds exactly one entry equal to
                            // Utils.ERROR_NO_SESSION sends the activity to the login flow. Any
                            // other failure shape shows the generic error.
                            if (edited.has("msgid")) {
                                JSONArray msgid = edited.getJSONArray("msgid");
                                if (msgid.length() == 1) {
                                    String msgid0 = msgid.getString(0);
                                    if (msgid0.equals(Utils.ERROR_NO_SESSION)) {
                                        showToast(getString(R.string.no_session));
                                        ((CurriculumActivity)getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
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
                    // A success response missing any expected key lands here as a JSON error
                    // toast.
                    showToast(getString(R.string.error_generic_json));
                }
            }
        }
    }

}
