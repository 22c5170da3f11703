/*
 * Second step of a CV form, where the user edits up to three phone numbers, each a type, area code
 * and number. After the activity is created, the fragment looks up its views and fills all three
 * type spinners from the phone-type rows Valores returns. It then pre-fills the rows from the CV
 * that rest.getAllCV returns. Save checks the rows, gathers them into the shared params map and
 * starts AsyncTaskCVPhoneNumbers, which posts them through rest.editCV off the main thread. On a
 * successful reply the activity moves to step 3; Back returns to step 1.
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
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

public class CVStep2Fragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Phone rows under the "telefonos" key of the fetched CV's "items" object; answer and summary
     * hold the full reply and that object.
     */
    private JSONArray info = new JSONArray();
    private JSONObject answer = new JSONObject();
    private JSONObject summary = new JSONObject();
    /**
     * Rows returned by Valores for the phone-type query; each is read as a Hashtable with
     * "nombre_display" and "valor" keys.
     */
    private Vector rows = new Vector();

    private Spinner spiMain;
    private Spinner spiOpt1;
    private Spinner spiOpt2;

    private EditText etMainCode;
    private EditText etMainPhone;

    private EditText etOpt1Code;
    private EditText etOpt1Phone;

    private EditText etOpt2Code;
    private EditText etOpt2Phone;

    private TextView errorMain;
    private TextView errorOpt1;
    private TextView errorOpt2;

    private ArrayAdapter<KeyValue> adapMain;
    private ArrayAdapter<KeyValue> adapOpt1;
    private ArrayAdapter<KeyValue> adapOpt2;

    private Button btnSave;
    private Button btnBack;

    /**
     * Request fields built by Save and read by the background task; each key is overwritten on
     * every Save, so values from an earlier click stay until replaced.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    private AsyncTaskCVPhoneNumbers ATCVPhoneNumbers;
    /**
     * Server reply to the last save, written on the worker thread and read in onPostExecute.
     */
    private JSONObject edited;

    private ProgressDialog progressDialog;

    public CVStep2Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CVStep2Fragment.
     */
    public static CVStep2Fragment newInstance(String param1, String param2) {
        // The two strings go into the arguments bundle, which onActivityCreated reads back.
        CVStep2Fragment fragment = new CVStep2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Bundle bundle = this.getArguments();
        try{
            this.etMainCode = (EditText) getView().findViewById(R.id.etMainCode);
            this.etMainPhone = (EditText) getView().findViewById(R.id.etMainPhone);
            this.etOpt1Code = (EditText) getView().findViewById(R.id.etOpt1Code);
            this.etOpt1Phone = (EditText) getView().findViewById(R.id.etOpt1Phone);
            this.etOpt2Code = (EditText) getView().findViewById(R.id.etOpt2Code);
            this.etOpt2Phone = (EditText) getView().findViewById(R.id.etOpt2Phone);

            this.btnSave = (Button) getView().findViewById(R.id.btnSave);
            this.btnBack = (Button) getView().findViewById(R.id.btnBack);

            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
            // Adds 50 to whatever progress the bar already shows.
            progressBar.incrementProgressBy(50);

            TextView tvMainTitle = (TextView) getView().findViewById(R.id.infoText);
            tvMainTitle.setText(R.string.missing_data_subtitle);

            //*loading spinner options*
            Valores VSpinnersOptions = new Valores(getActivity());

            Hashtable VQuery = new Hashtable();
            // Asks for the options sorted by display name, which sets their order in every
            // spinner.
            VQuery.put("orderby", "nombre_display");

            Hashtable VQWhere = new Hashtable();
            // Limits the query to rows whose patron is VAL_TIPOTELEFONO.
            VQWhere.put("patron", "VAL_TIPOTELEFONO");
            VQuery.put("where", VQWhere);

            this.rows = new Vector();
            this.rows = VSpinnersOptions.select(VQuery);

            // One slot more than the rows, so index 0 is the "select" placeholder with value "0";
            // with three types the array has four entries and a type's position is its row index
            // plus one.
            final KeyValue[] tipotelefono = new KeyValue[this.rows.size() + 1];
            tipotelefono[0] = new KeyValue(getString(R.string.select), "0");
            for (int i = 0; i < this.rows.size(); i++) {
                Hashtable htRow = (Hashtable) rows.elementAt(i);
                tipotelefono[i + 1] = new KeyValue(htRow.get("nombre_display").toString(), htRow.get("valor").toString());
            }

            this.spiMain = (Spinner) getView().findViewById(R.id.spiMain);
            this.spiOpt1 = (Spinner) getView().findViewById(R.id.spiOpt1);
            this.spiOpt2 = (Spinner) getView().findViewById(R.id.spiOpt2);

            // All three adapters wrap the same array, so an index found in adapMain is valid for
            // spiOpt1 and spiOpt2 as well.
            this.adapMain = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, tipotelefono);
            adapMain.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.spiMain.setAdapter(adapMain);
            this.errorMain = (TextView) getView().findViewById(R.id.errorMain);

            this.adapOpt1 = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, tipotelefono);
            adapOpt1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.spiOpt1.setAdapter(adapOpt1);
            this.errorOpt1 = (TextView) getView().findViewById(R.id.errorOpt1);

            this.adapOpt2 = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, tipotelefono);
            adapOpt2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.spiOpt2.setAdapter(adapOpt2);
            this.errorOpt2 = (TextView) getView().findViewById(R.id.errorOpt2);
            //*end loading*

            // *loading items/spinner tipos*
            // The saved CV is fetched only once every field and button is looked up, so a failed
            // fetch leaves the form without its saved phones but still usable.
            this.answer = rest.getAllCV();
            // A null or empty reply skips pre-filling; a reply without "items" or "telefonos"
            // throws JSONException, which the catch below turns into the JSON error toast.
            if (this.answer != null && this.answer.length() > 0)
            {
                this.summary = this.answer.getJSONObject("items");
                this.info = this.summary.getJSONArray("telefonos");
                if (this.info.length() > 0) {
                    for (int i = 0; i < this.info.length(); i++) {
                        JSONObject row = this.info.getJSONObject(i);
                        // j is declared outside the loop so it keeps the index of the first
                        // adapter entry whose numeric value equals the row's tipo_id. A type that
                        // is not among the options leaves the placeholder, 0.
                        int j = 0;
                        for (j = 0; j < this.adapMain.getCount(); j++) {
                            // getInt is boxed to an Integer, so equals compares numbers; a tipo_id
                            // of 5 matches the entry whose value is "5", and if that is the second
                            // type, j ends at 2.
                            if (Integer.valueOf(this.adapMain.getItem(j).getValue()).equals(row.getInt("tipo_id"))) {
                                break;
                            }
                        }
                        if (j == this.adapMain.getCount()) j = 0;
                        // Only the first three rows fill the form, in order: main, then optional
                        // 1, then optional 2; any further rows are read but not shown.
                        if (i == 0) {
                            this.spiMain.setSelection(j);
                            this.etMainCode.setText(row.getString("codarea"));
                            this.etMainPhone.setText(row.getString("numero"));
                        }
                        if (i == 1) {
                            this.spiOpt1.setSelection(j);
                            this.etOpt1Code.setText(row.getString("codarea"));
                            this.etOpt1Phone.setText(row.getString("numero"));
                        }
                        if (i == 2) {
                            this.spiOpt2.setSelection(j);
                            this.etOpt2Code.setText(row.getString("codarea"));
                            this.etOpt2Phone.setText(row.getString("numero"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            showToast(getString(R.string.error_generic_json));
            e.printStackTrace();
        }

        this.btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // hasError becomes true when any row fails validation. The request is then not
                    // sent, and the failing rows show their error labels.
                    Boolean hasError = false;

                    // The main row is required: a real type (position above 0) and non-empty code
                    // and number; text made only of spaces still counts as filled.
                    if (!(spiMain.getSelectedItemPosition() > 0 && !etMainCode.getText().toString().equals("")
                            && !etMainPhone.getText().toString().equals(""))) {
                        errorMain.setVisibility(View.VISIBLE);
                        hasError = true;
                    } else {
                        KeyValue keyValueTipo1 = adapMain.getItem(spiMain.getSelectedItemPosition());
                        params.put("tlfTipo1", keyValueTipo1.getValue());
                        params.put("tlfCod1", etMainCode.getText().toString());
                        params.put("tlfNum1", etMainPhone.getText().toString());
                        errorMain.setVisibility(View.GONE);
                    }

                    // An optional row passes when it is either fully filled or fully blank, with
                    // no type and both fields empty. A blank row is still sent, with tipo "0" and
                    // empty strings. A partial row fails; for example, a type with code "11" and
                    // an empty number shows errorOpt1.
                    if ((spiOpt1.getSelectedItemPosition() > 0 && !etOpt1Code.getText().toString().equals("")
                            && !etOpt1Phone.getText().toString().equals(""))
                            || (spiOpt1.getSelectedItemPosition() == 0 && etOpt1Code.getText().toString().equals("")
                            && etOpt1Phone.getText().toString().equals(""))) {
                        KeyValue keyValueTipo2 = adapOpt1.getItem(spiOpt1.getSelectedItemPosition());
                        params.put("tlfTipo2", keyValueTipo2.getValue());
                        params.put("tlfCod2", etOpt1Code.getText().toString());
                        params.put("tlfNum2", etOpt1Phone.getText().toString());
                        errorOpt1.setVisibility(View.GONE);
                    } else {
                        errorOpt1.setVisibility(View.VISIBLE);
                        hasError = true;
                    }

                    if ((spiOpt2.getSelectedItemPosition() > 0 && !etOpt2Code.getText().toString().equals("")
                            && !etOpt2Phone.getText().toString().equals(""))
                            || (spiOpt2.getSelectedItemPosition() == 0 && etOpt2Code.getText().toString().equals("")
                            && etOpt2Phone.getText().toString().equals(""))) {
                        KeyValue keyValueTipo3 = adapOpt2.getItem(spiOpt2.getSelectedItemPosition());
                        params.put("tlfTipo3", keyValueTipo3.getValue());
                        params.put("tlfCod3", etOpt2Code.getText().toString());
                        params.put("tlfNum3", etOpt2Phone.getText().toString());
                        errorOpt2.setVisibility(View.GONE);
                    } else {
                        errorOpt2.setVisibility(View.VISIBLE);
                        hasError = true;
                    }
                    if (!hasError) {
                        // A save still running from an earlier click is cancelled, so only the
                        // newest task ends up acting on the reply.
                        if (ATCVPhoneNumbers != null && ATCVPhoneNumbers.getStatus() != AsyncTask.Status.FINISHED)
                            ATCVPhoneNumbers.cancel(true);

                        // The view's context is the one the task uses to build its progress
                        // dialog.
                        ATCVPhoneNumbers = new AsyncTaskCVPhoneNumbers(getView().getContext());
                        ATCVPhoneNumbers.execute();
                    }
                } catch (Exception e) {
                    // Any failure while reading the form or starting the task is reported with the
                    // exception's own message.
                    showToast(e.getMessage());
                }
            }
        });
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    goBack();
                } catch (Exception e) {
                    showToast(getString(R.string.error_generic));
                }
            }
        });
    }

    /**
     * Returns to step 1 of the CV flow.
     */
    private void goBack(){
        ((GeneralActivity)getActivity()).StepFragment(1);
    }


    /**
     * Uses the host activity as the toast's context.
     */
    private void showToast(String message) {
        Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dismisses the dialog and clears the field only while it is showing, so onPreExecute can
     * build a new one next time.
     */
    private void closeProgressDialog(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_step2, container, false);
    }

    /**
     * Cancelling the pending save here keeps onPostExecute from calling getActivity after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        // A save cancelled with cancel(true) does not reach onPostExecute, so its result does not
        // reach a fragment that is no longer attached; its dialog goes with the old window.
        if (ATCVPhoneNumbers != null && ATCVPhoneNumbers.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVPhoneNumbers.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * Runs one save: the request in doInBackground, and the dialog and outcome handling on the
     * main thread. Each instance is started once by Save.
     */
    public class AsyncTaskCVPhoneNumbers extends AsyncTask<Void, Integer, Boolean> {
        Context mContext;
        /**
         * The caught failure is kept so onPostExecute can pick the message: the generic error for
         * a JSON problem, or the customException's own text.
         */
        private JSONException j = null;
        private customException c = null;

        AsyncTaskCVPhoneNumbers(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Sends the params map built by Save under the "set_cv_telefonos" action; only
                // these two checked exceptions are turned into a false result.
                edited = rest.editCV(CVStep2Fragment.this.params,"set_cv_telefonos");
            } catch (customException e) {
                c = e;
                return false;
            }catch (JSONException e) {
                j = e;
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {

            // A dialog is built only when none is held. Making it non-cancelable keeps touches
            // outside it and the back key from dismissing it while the request runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is closed before any outcome, so it never outlives the request.
            closeProgressDialog();
            // false means one of the two exceptions was caught, and the stored one decides the
            // toast.
            if (!success) {
                if (j != null)
                    showToast(getString(R.string.error_generic));
                else if (c != null) {
                    showToast(c.getMessage());
                }
            } else if (!edited.optBoolean("success")) {
                // A save the server refused, a lost session among them, keeps the step.
                showToast(getString(R.string.error_saving_data));
            } else {
                ((GeneralActivity)getActivity()).StepFragment(3);
            }

        }

        /**
         * doInBackground never publishes progress, so this receives no values.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
