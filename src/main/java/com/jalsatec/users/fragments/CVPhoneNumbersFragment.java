/*
 * Lets the user edit up to three CV phone numbers, each a type, area code and number, and send
 * them to the server. Phone types come from the local Valores table and fill three spinners that
 * share one list, with a placeholder at position 0. Rows are pre-filled from the "info" JSON
 * argument. Save checks every row, fills the shared params map and starts AsyncTaskCVPhoneNumbers.
 * That task posts params through rest.editCV, stores the reply in edited and hands it to
 * CurriculumActivity.manageSimpleAnswer.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.jalsatec.users.database.models.Valores;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVPhoneNumbersFragment extends Fragment {
    /**
     * Widgets of the main row, which is the only row that must be filled; it is sent as phone 1.
     */
    private EditText etMainCode, etMainPhone;
    private TextView errorMain;
    private Spinner spiMain;
    private ArrayAdapter<KeyValue> adapMain;
    /**
     * Widgets of the first optional row, sent as phone 2; the second optional row below is sent as
     * phone 3.
     */
    private EditText etOpt1Code, etOpt1Phone;
    private TextView errorOpt1;
    private Spinner spiOpt1;
    private ArrayAdapter<KeyValue> adapOpt1;
    private EditText etOpt2Code, etOpt2Phone;
    private TextView errorOpt2;
    private Spinner spiOpt2;
    private ArrayAdapter<KeyValue> adapOpt2;
    /**
     * Phones parsed from the "info" argument; each entry is read for tipo_id, codarea and numero,
     * and only the first three entries are used.
     */
    private JSONArray info;

    /**
     * Type rows from the local query, each a Hashtable read for its nombre_display and valor keys.
     */
    private Vector rows = new Vector();

    private Button btnSave;
    /**
     * Request fields shared with the background task: tlfTipo1..3, tlfCod1..3 and tlfNum1..3. A
     * save fills them before the task starts, and a later save overwrites the same keys.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Server reply, written by doInBackground and read by onPostExecute.
     */
    private JSONObject edited;
    private AsyncTaskCVPhoneNumbers ATCVPhoneNumbers;

    /**
     * Null when no dialog is open; onPreExecute creates one only when this is null, and
     * closeProgressDialog clears it.
     */
    private ProgressDialog progressDialog;

    public CVPhoneNumbersFragment() {
    }

    public static CVPhoneNumbersFragment newInstance() {
        return new CVPhoneNumbersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cv_phone_numbers, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = this.getArguments();

        try {
            etMainCode = getView().findViewById(R.id.etMainCode);
            etMainPhone = getView().findViewById(R.id.etMainPhone);
            etOpt1Code = getView().findViewById(R.id.etOpt1Code);
            etOpt1Phone = getView().findViewById(R.id.etOpt1Phone);
            etOpt2Code = getView().findViewById(R.id.etOpt2Code);
            etOpt2Phone = getView().findViewById(R.id.etOpt2Phone);
            btnSave = getView().findViewById(R.id.btnSave);

            // Reads only rows whose patron is VAL_TIPOTELEFONO, ordered by nombre_display, so
            // every spinner lists the types alphabetically by display name.
            Valores qry = new Valores(getActivity());
            Hashtable qryparms = new Hashtable();
            qryparms.put("orderby", "nombre_display");
            Hashtable qrywhere = new Hashtable();
            qrywhere.put("patron", "VAL_TIPOTELEFONO");
            qryparms.put("where", qrywhere);
            rows = new Vector();
            rows = qry.select(qryparms);

            // One slot more than the rows, so index 0 holds the "select" placeholder with value
            // "0" and type i sits at index i + 1; three types give four items, and positions 1 to
            // 3 are real types.
            KeyValue[] optItems = new KeyValue[rows.size() + 1];
            optItems[0] = new KeyValue(getString(R.string.select), "0");
            for (int i = 0; i < rows.size(); i++) {
                Hashtable row = (Hashtable) rows.elementAt(i);
                optItems[i + 1] = new KeyValue(row.get("nombre_display").toString(), row.get("valor").toString());
            }

            spiMain = getView().findViewById(R.id.spiMain);
            spiOpt1 = getView().findViewById(R.id.spiOpt1);
            spiOpt2 = getView().findViewById(R.id.spiOpt2);

            // All three adapters wrap the same optItems array, so a position means the same type
            // in every spinner; the save check relies on position 0 being the placeholder.
            adapMain = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, optItems);
            adapMain.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            spiMain.setAdapter(adapMain);
            errorMain  = getView().findViewById(R.id.errorMain);

            adapOpt1 = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, optItems);
            adapOpt1.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            spiOpt1.setAdapter(adapOpt1);
            errorOpt1  = getView().findViewById(R.id.errorOpt1);

            adapOpt2 = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, optItems);
            adapOpt2.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            spiOpt2.setAdapter(adapOpt2);
            errorOpt2  = getView().findViewById(R.id.errorOpt2);

            // Set info if exists
            if (args.containsKey("info") && !args.getString("info").isEmpty()) {
                // A malformed string throws JSONException, which is handled by the catch below.
                info = new JSONArray(args.getString("info"));
                if (info.length() > 0) {
                    for (int i = 0; i < info.length(); i++) {
                        JSONObject phone = info.getJSONObject(i);
                        int j = 0;
                        // Linear search that compares each item's value, parsed as an int, with
                        // tipo_id; with values "0", "5", "7" and tipo_id 7 it stops at j = 2. A
                        // tipo_id of 0 matches the placeholder.
                        while (j < adapMain.getCount() && !Integer.valueOf(adapMain.getItem(j).getValue()).equals(phone.getInt("tipo_id"))) {
                            j++;
                        }
                        // A type missing from the local types (an outdated table, say) leaves the
                        // placeholder, so the user picks the type again.
                        if (j == adapMain.getCount()) {
                            j = 0;
                        }
                        // The entry's index picks its row: 0 fills the main row and 1 and 2 fill
                        // the optional rows.
                        if ( i == 0 ) {
                            spiMain.setSelection(j);
                            etMainCode.setText(phone.getString("codarea"));
                            etMainPhone.setText(phone.getString("numero"));
                        }
                        if ( i == 1 ) {
                            spiOpt1.setSelection(j);
                            etOpt1Code.setText(phone.getString("codarea"));
                            etOpt1Phone.setText(phone.getString("numero"));
                        }
                        if ( i == 2 ) {
                            spiOpt2.setSelection(j);
                            etOpt2Code.setText(phone.getString("codarea"));
                            etOpt2Phone.setText(phone.getString("numero"));
                        }
                    }
                }
            }
        } catch( JSONException e ) {
            // Bad JSON closes the fragment through the activity after a toast; the save listener
            // below is still attached.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity) getActivity()).closeCurrentFragment();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    boolean error = false;
                    // The main row passes only with a real type (position above 0) and a non-empty
                    // code and number; otherwise its error label shows.
                    if (spiMain.getSelectedItemPosition() > 0 && !etMainCode.getText().toString().equals("") && !etMainPhone.getText().toString().equals("")) {
                        KeyValue selItem = adapMain.getItem(spiMain.getSelectedItemPosition());
                        params.put("tlfTipo1", selItem.getValue());
                        params.put("tlfCod1", etMainCode.getText().toString());
                        params.put("tlfNum1", etMainPhone.getText().toString());
                        errorMain.setVisibility(View.GONE);
                    } else {
                        errorMain.setVisibility(View.VISIBLE);
                        error = true;
                    }
                    // An optional row must be either complete or fully empty. A type with an empty
                    // code fails, and so does a code with no type. An empty row still sends type
                    // "0" with empty code and number.
                    if ((spiOpt1.getSelectedItemPosition() > 0 && !etOpt1Code.getText().toString().equals("") && !etOpt1Phone.getText().toString().equals(""))
                            || (spiOpt1.getSelectedItemPosition() == 0 && etOpt1Code.getText().toString().equals("") && etOpt1Phone.getText().toString().equals(""))) {
                        KeyValue selItem = adapOpt1.getItem(spiOpt1.getSelectedItemPosition());
                        params.put("tlfTipo2", selItem.getValue());
                        params.put("tlfCod2", etOpt1Code.getText().toString());
                        params.put("tlfNum2", etOpt1Phone.getText().toString());
                        errorOpt1.setVisibility(View.GONE);
                    } else {
                        errorOpt1.setVisibility(View.VISIBLE);
                        error = true;
                    }
                    if ((spiOpt2.getSelectedItemPosition() > 0 && !etOpt2Code.getText().toString().equals("") && !etOpt2Phone.getText().toString().equals(""))
                            || (spiOpt2.getSelectedItemPosition() == 0 && etOpt2Code.getText().toString().equals("") && etOpt2Phone.getText().toString().equals(""))) {
                        KeyValue selItem = adapOpt2.getItem(spiOpt2.getSelectedItemPosition());
                        params.put("tlfTipo3", selItem.getValue());
                        params.put("tlfCod3", etOpt2Code.getText().toString());
                        params.put("tlfNum3", etOpt2Phone.getText().toString());
                        errorOpt2.setVisibility(View.GONE);
                    } else {
                        errorOpt2.setVisibility(View.VISIBLE);
                        error = true;
                    }

                    // Every row is checked before this point, so all failing rows show their
                    // errors at once; no request goes out while any row fails.
                    if (!error) {
                        // An unfinished earlier request is cancelled before a new one starts; a
                        // cancelled task skips onPostExecute, so only the latest reply reaches the
                        // activity.
                        if ((ATCVPhoneNumbers != null) && (ATCVPhoneNumbers.getStatus() != AsyncTask.Status.FINISHED)) {
                            ATCVPhoneNumbers.cancel(true);
                        }
                        ATCVPhoneNumbers = new AsyncTaskCVPhoneNumbers(getView().getContext());
                        ATCVPhoneNumbers.execute();
                    }
                } catch (Exception e) {
                    // Any other exception thrown in the handler becomes a toast instead of a
                    // crash.
                    showToast(e.getMessage());
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment
        // goes (a rotation, say) does not reach it; its progress dialog goes with it.
        if (ATCVPhoneNumbers != null && ATCVPhoneNumbers.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVPhoneNumbers.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends params with the "set_cv_telefonos" action. Failures are kept in jsonError or
     * customError so that onPostExecute can report them on the UI thread.
     */
    public class AsyncTaskCVPhoneNumbers extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Used only to build the progress dialog.
         */
        Context mContext;
        AsyncTaskCVPhoneNumbers(Context context) {
            mContext = context;
        }
        private JSONException jsonError = null;
        private customException customError = null;
        protected void onPreExecute() {
            // An open dialog from an earlier task is reused rather than stacked.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this.mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();

                // The user cannot dismiss it; only closeProgressDialog closes it, after the
                // request ends or when the fragment is destroyed.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs off the UI thread. The outer params is named in full because this method's
                // varargs parameter hides the field.
                edited = rest.editCV(CVPhoneNumbersFragment.this.params, "set_cv_telefonos");
            } catch (customException customExp)  {
                this.customError = customExp;
                // Returning false sends onPostExecute to its error branch, which reads the
                // exception stored here.
                return false;
            } catch (JSONException JSONexp) {
                this.jsonError = JSONexp;
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is closed first, on success and on failure alike.
            closeProgressDialog();
            // A JSON failure shows a generic message, and a server or custom failure shows that
            // exception's own message. A success passes the parsed reply to the activity.
            if (!success) {
                if (this.jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (this.customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }
    }

    /**
     * Dismisses the dialog and clears the field so the next onPreExecute builds a new dialog; a
     * dialog that is not showing keeps its reference and will be reused.
     */
    private void closeProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
