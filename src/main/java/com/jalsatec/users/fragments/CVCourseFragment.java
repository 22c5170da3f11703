/*
 * Shows a form to create, edit or delete one curriculum course and sends the change to the server.
 * When the activity is created, it fills the country spinner from the local Paises table and the
 * year spinner counting back from the current year. If the arguments carry a course as JSON, it
 * switches to edit mode and copies the course's fields into the form. The save button validates
 * the text fields and starts AsyncTaskCVCourse; the delete button starts the same task after a
 * confirm dialog. Both paths share the params map, opeType and idCourse fields, which the task
 * reads in the background before handing the server answer to CurriculumActivity.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for show, edit or create curriculum courses
 */
public class CVCourseFragment extends Fragment {
    private EditText etName;
    private TextView errorName;
    private EditText etSchoolName;
    private TextView errorSchoolName;
    private EditText etHours;
    private TextView errorHours;
    private Spinner spiCountry;
    private ArrayAdapter<KeyValue> adapCountry;
    private Spinner spiYear;
    private ArrayAdapter<KeyValue> adapYear;
    private Button btnSave;
    private Button btnDelete;
    /**
     * Course JSON taken from the arguments; only set when the form opens in edit mode.
     */
    private JSONObject info;
    private ProgressDialog progressDialog;
    /**
     * The one request in flight; save and delete cancel any unfinished task before starting a new
     * one, so only the latest request reports back.
     */
    private AsyncTaskCVCourse ATCVCourse;
    /**
     * Country rows from the local table, each a Hashtable read through the keys "pais" (name) and
     * "paiid" (id).
     */
    private Vector rows = new Vector();
    /**
     * Request fields kept across clicks; each click overwrites the keys whose fields pass
     * validation.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Server answer written by doInBackground and read by onPostExecute on the UI thread.
     */
    private JSONObject edited;
    /**
     * Starts as new, becomes edit when the arguments hold a course, and is delete only while a
     * delete request runs.
     */
    private String opeType = Utils.OPERATION_TYPE_NEW;
    /**
     * 0 means the course has no server id yet, so no "id" entry goes into params.
     */
    private int idCourse = 0;

    public CVCourseFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create instance of this fragment
     *
     * @return A new instance of fragment CVCourseFragment.
     */
    public static CVCourseFragment newInstance() {
        return new CVCourseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_course, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Runs after onCreateView has returned the inflated layout, so getView() can be used to find
     * every form view here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        try {
            etName = (EditText) getView().findViewById(R.id.etName);
            errorName = (TextView) getView().findViewById(R.id.errorName);

            etSchoolName = (EditText) getView().findViewById(R.id.etSchoolName);
            errorSchoolName = (TextView) getView().findViewById(R.id.errorSchoolName);

            etHours = (EditText) getView().findViewById(R.id.etHours);
            errorHours = (TextView) getView().findViewById(R.id.errorHours);

            spiCountry = (Spinner) getView().findViewById(R.id.spiCountry);

            spiYear = (Spinner) getView().findViewById(R.id.spiYear);

            btnSave = (Button) getView().findViewById(R.id.btnSave);
            btnDelete = (Button) getView().findViewById(R.id.btnDelete);

            Paises oPaises = new Paises(getActivity());
            Hashtable query = new Hashtable();
            int index;
            // Ordering by name keeps the country spinner alphabetical.
            query.put("orderby", "pais");
            rows = new Vector();
            rows = oPaises.select(query);
            // Each KeyValue pairs a country name with its id; the save handler reads the id back
            // with getValue.
            KeyValue[] kvCountry = new KeyValue[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                Hashtable row = (Hashtable) rows.elementAt(i);
                kvCountry[i] = new KeyValue(row.get("pais").toString(), row.get("paiid").toString());
            }

            adapCountry = new ArrayAdapter<KeyValue>(this.getActivity(), android.R.layout.simple_spinner_item, kvCountry);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // The list holds PREVIOUS_YEARS + 1 entries, newest first; with PREVIOUS_YEARS of 3 it
            // holds the current year and the three before it, and the first entry stays selected
            // by default.
            KeyValue[] kArrYear = new KeyValue[Utils.PREVIOUS_YEARS + 1];
            index = 0;
            for (int intYear = currentYear; intYear >= (currentYear - Utils.PREVIOUS_YEARS); intYear--) {
                kArrYear[index] = new KeyValue(Integer.valueOf(intYear).toString(), Integer.valueOf(intYear).toString());
                index++;
            }

            adapYear = new ArrayAdapter<KeyValue>(this.getActivity(), android.R.layout.simple_spinner_item, kArrYear);
            adapYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiYear.setAdapter(adapYear);

            //existing cv course edition
            if (arguments != null && arguments.containsKey("info") && !"null".equals(arguments.getString("info"))) {
                info = new JSONObject(arguments.getString("info"));
                opeType = Utils.OPERATION_TYPE_EDIT;
                // A missing or non-numeric "id" throws JSONException here, which ends setup
                // through the catch below.
                idCourse = info.getInt("id");
                btnDelete.setVisibility(Button.VISIBLE);

                if (info.has("nombrecurso") && !"null".equals(info.getString("nombrecurso"))) {
                    etName.setText(info.getString("nombrecurso"));
                }
                if (info.has("instituto") && !"null".equals(info.getString("instituto"))) {
                    etSchoolName.setText(info.getString("instituto"));
                }

                // A missing, "null" or empty country falls back to the default country constant,
                // the same one a new course gets.
                if (info.has("pais") && !"null".equals(info.getString("pais")) && !info.getString("pais").isEmpty()) {
                    setSpiCountry(info.getInt("pais"));
                } else {
                    setSpiCountry(Utils.VENEZUELA_ID);
                }

                if (info.has("ano") && !"null".equals(info.getString("ano")) && !info.getString("ano").isEmpty()) {
                    // Compares each year entry, parsed as Integer, with the stored year; a year
                    // outside the listed range finds no match and the first entry stays selected.
                    for (index = 1; index < adapYear.getCount(); index++) {
                        if ((Integer.valueOf(adapYear.getItem(index).getValue())).equals(info.getInt("ano"))) {
                            spiYear.setSelection(index);
                            break;
                        }
                    }
                }

                if (info.has("horas") && !"null".equals(info.getString("horas"))) {
                    etHours.setText(info.getString("horas"));
                }
             //new cv course
            } else {
                setSpiCountry(Utils.VENEZUELA_ID);
            }
        } catch (JSONException jsonException) {
            // Unreadable course data cannot be shown, so the fragment is closed after the message.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity) getActivity()).closeCurrentFragment();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viu) {

                try {
                    // Only an existing course sends its id, which lets the server tell an edit
                    // from a new record.
                    if (idCourse > 0) {
                        params.put("id", Integer.valueOf(idCourse).toString());
                    }
                    // Set by any failed check; all checks still run, so every empty field shows
                    // its error label at once.
                    boolean errores = false;

                    //Name
                    if (etName.getText().toString().isEmpty()) {
                        errorName.setVisibility(View.VISIBLE);
                        errores = true;
                    } else {
                        errorName.setVisibility(View.INVISIBLE);
                        params.put("nombrecurso", etName.getText().toString());
                    }

                    //School Name
                    if (etSchoolName.getText().toString().isEmpty()) {
                        errorSchoolName.setVisibility(View.VISIBLE);
                        errores = true;
                    } else {
                        errorSchoolName.setVisibility(View.INVISIBLE);
                        params.put("instituto", etSchoolName.getText().toString());
                    }

                    //Country
                    KeyValue kCountry = adapCountry.getItem(spiCountry.getSelectedItemPosition());
                    params.put("pais", kCountry.getValue());

                    //Year
                    KeyValue kYear = adapYear.getItem(spiYear.getSelectedItemPosition());
                    params.put("ano", kYear.getValue());

                    //Hours
                    if (etHours.getText().toString().isEmpty()) {
                        errorHours.setVisibility(View.VISIBLE);
                        errores = true;
                    } else {
                        errorHours.setVisibility(View.INVISIBLE);
                        params.put("horas", etHours.getText().toString());
                    }

                    if (!errores) {
                        // Cancelling the unfinished task keeps two requests from racing to update
                        // the form and the dialog.
                        if (ATCVCourse != null && ATCVCourse.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVCourse.cancel(true);
                        }
                        // The view's context is used for the progress dialog the task shows in
                        // onPreExecute.
                        ATCVCourse = new AsyncTaskCVCourse(getView().getContext());
                        ATCVCourse.execute();
                    }
                } catch (Exception ex) {
                    showToast(ex.getMessage());
                }

            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viu) {
                try {
                    showConfirmAlert();
                } catch (Exception e) {
                    showToast(getString(R.string.error_generic));
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment goes
        // (the screen turns or closes) does not reach a detached fragment; its dialog goes too.
        if (ATCVCourse != null && ATCVCourse.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVCourse.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * Show a toast with the text parameter
     *
     * @param message
     */
    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Close the progress dialog
     */
    private void closeProgressDialog() {
        // The field is cleared only when the dialog was showing, so the next onPreExecute builds a
        // fresh dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Set the spiCountry value
     */
    private void setSpiCountry(int pais) {
        // Matches the numeric id against each country's value; when nothing matches, the spinner
        // keeps its current selection.
        for (int a = 1; a < adapCountry.getCount(); a++) {
            if ((Integer.valueOf(adapCountry.getItem(a).getValue())).equals(pais)) {
                spiCountry.setSelection(a);
                break;
            }
        }
    }

    /**
     * Ask the user to confirm the deletion of the course
     */
    private void showConfirmAlert() {
        // The negative button only closes the dialog; the positive button switches to delete mode
        // and starts the request.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.btn_delete))
                .setMessage(getString(R.string.are_you_sure_delete_course))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // opeType stays "d" until the task ends, so the task sends a delete and
                        // shows the deleting message.
                        opeType = Utils.OPERATION_TYPE_DELETE;
                        if (idCourse > 0) {
                            // The delete request needs the id both in params and as the second
                            // operation argument built by the task.
                            params.put("id", Integer.valueOf(idCourse).toString());
                        }
                        if (ATCVCourse != null && ATCVCourse.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVCourse.cancel(true);
                        }
                        ATCVCourse = new AsyncTaskCVCourse(getView().getContext());
                        ATCVCourse.execute();
                    }
                }).show();
    }

    /**
     * Runs one save or delete request off the UI thread; errors are stored in fields during the
     * background work and reported in onPostExecute, where toasts can be shown.
     */
    public class AsyncTaskCVCourse extends AsyncTask<Void, Integer, Boolean> {
        Context mContext;
        private JSONException jsonException = null;
        private customException customEx = null;

        /**
         * The context is kept only to build the progress dialog.
         */
        AsyncTaskCVCourse(Context context) {
            mContext = context;
        }

        /**
         * Reads opeType, idCourse and params from the fragment at run time, so their values when
         * the task starts decide what is sent.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                Vector<String> vParams1 = new Vector<String>();
                // The first operation argument tells the server whether to create, edit or delete;
                // a delete also appends the course id.
                vParams1.add(opeType);
                if (opeType.equals(Utils.OPERATION_TYPE_DELETE)) {
                    vParams1.add(Integer.valueOf(idCourse).toString());
                }

                // Sends the fields with the "set_cv_cursos" action; the answer stays in edited for
                // the UI thread.
                edited = rest.editCV(CVCourseFragment.this.params, "set_cv_cursos", vParams1);

                return true;
            } catch (customException ex) {
                // The message of this exception is shown to the user as it stands.
                customEx = ex;
                return false;
            } catch (JSONException ex) {
                // Only a generic error is shown for bad JSON, not the exception text.
                jsonException = ex;
                return false;
            }
        }


        @Override
        protected void onPreExecute() {
            // Builds a dialog only when none exists, reusing one left from a request that was
            // replaced before it finished.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                if (opeType.equals(Utils.OPERATION_TYPE_EDIT) || opeType.equals(Utils.OPERATION_TYPE_NEW)) {
                    progressDialog.setMessage(getString(R.string.saving_data));
                } else {
                    progressDialog.setMessage(getString(R.string.deleting_data));
                }
                progressDialog.show();
                // The dialog cannot be dismissed by the user, so the form stays blocked until the
                // request ends.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            closeProgressDialog();
            // A delete that leaves the form open (refused or failed) puts it back in edit mode,
            // so the next save edits the course.
            if (opeType.equals(Utils.OPERATION_TYPE_DELETE)) {
                opeType = Utils.OPERATION_TYPE_EDIT;
            }
            // False comes only from the two catch blocks, so one of the two exception fields is
            // set here.
            if (!result) {
                if (jsonException != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customEx != null) {
                    showToast(customEx.getMessage());
                }
            } else {
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
