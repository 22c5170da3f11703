/*
 * Shows, checks and saves one education entry of a CV as the fourth step of a stepped form whose
 * host must be a GeneralActivity. onCreateView inflates the layout. onActivityCreated then fills
 * the spinners from local database models and attaches their listeners. When the arguments carry
 * an "info" JSON record, it switches to edit mode and preselects that record's values. The save
 * button checks every field, writes the values into the shared params map and starts
 * AsyncTaskCVStep4, which sends params and opeType through rest.editCV off the UI thread and hands
 * success back to the activity. Delete runs through showConfirmAlert, which sets opeType to delete
 * before starting the same task, and the back button returns the activity to step 3.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Carreras;
import com.jalsatec.users.database.models.Nivelacademico;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.database.models.Universidades;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CVStep4Fragment extends Fragment {
    /**
     * Argument keys written by newInstance; the edit path reads a separate "info" key instead.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Button btnBack, btnSave;
    private Spinner spiCountry;
    private Spinner spiAcademicLevel;
    private Spinner spiCareer;
    private Spinner spiSchoolName;
    private Spinner spiYear;
    private Spinner spiYearsAttended;
    private TextView errorCountry, errorAcademicLevel, errorCareer, errorSchoolName, errorYear;
    private EditText etCareer, etSchoolName;
    private RadioButton rbGraduated, rbStudying, rbAbandoned;

    private ProgressDialog progressDialog;

    /**
     * Scratch row list and item array reused by every spinner loader. Each loader allocates a
     * fresh array before filling it, so adapters built earlier keep their own entries when items
     * is reassigned.
     */
    private Vector rows = new Vector();
    KeyValue items[] = new KeyValue[1];

    /**
     * Request fields for rest.editCV, filled by the save click and the delete confirmation and
     * read by the background task. It is never cleared, so each attempt overwrites the same keys
     * rather than starting from an empty map.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    private ArrayAdapter<KeyValue> adapCountry;
    private ArrayAdapter<KeyValue> adapAcademicLevel;
    private ArrayAdapter<KeyValue> adapCareer;
    private ArrayAdapter<KeyValue> adapSchoolName;
    private ArrayAdapter<KeyValue> adapYear;
    private ArrayAdapter<KeyValue> adapYearsAttended;
    /**
     * info is the record being edited; edited holds the server reply, written by doInBackground
     * and read by onPostExecute.
     */
    private JSONObject info;
    private JSONObject edited;

    /**
     * opeType starts as new, becomes edit when an "info" record arrives and becomes delete once
     * the confirmation dialog is accepted; both the background task and its progress message
     * branch on it.
     */
    private String opeType = Utils.OPERATION_TYPE_NEW;
    /**
     * Above 0 only for an existing record; save then sends it as "id" and delete also appends it
     * to the ids list.
     */
    private int idStudy = 0;
    /**
     * anCareer and anUniv are the values of the "another career" and "another university" entries.
     * Picking either one shows its free-text field and makes that text mandatory on save.
     */
    private String anCareer = "999999";
    private String anUniv = "1";
    /**
     * countryId filters the school list; univId is the school to preselect each time that list is
     * rebuilt.
     */
    private int countryId = 0;
    private int univId = 0;

    /**
     * Latest save or delete task, kept so a newer request or onDestroy can cancel it.
     */
    private AsyncTaskCVStep4 ATCVStudy;

    public CVStep4Fragment() {}

    /**
     * Stores the two strings under the keys above. A fragment built here starts in new mode unless
     * an "info" key is also added to its arguments.
     */
    public static CVStep4Fragment newInstance(String param1, String param2) {
        CVStep4Fragment fragment = new CVStep4Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated layout. The whole setup sits in
     * one try so that a malformed "info" record shows a JSON error and closes the fragment; the
     * button listeners below are attached either way.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnBack = (Button) getView().findViewById(R.id.btnBack);

        Bundle args = getArguments();


        try {
            spiCountry = (Spinner) getView().findViewById(R.id.spiCountry);
            spiAcademicLevel = (Spinner) getView().findViewById(R.id.spiAcademicLevel);
            spiCareer = (Spinner) getView().findViewById(R.id.spiCareer);
            spiSchoolName = (Spinner) getView().findViewById(R.id.spiSchoolName);
            spiYear = (Spinner) getView().findViewById(R.id.spiYear);
            spiYearsAttended = (Spinner) getView().findViewById(R.id.spiYearsAttended);
            etCareer = (EditText) getView().findViewById(R.id.etCareer);
            etSchoolName = (EditText) getView().findViewById(R.id.etSchoolName);
            rbGraduated = (RadioButton) getView().findViewById(R.id.rbGraduated);
            rbStudying = (RadioButton) getView().findViewById(R.id.rbStudying);
            rbAbandoned = (RadioButton) getView().findViewById(R.id.rbAbandoned);
            btnSave = (Button) getView().findViewById(R.id.btnSave);
            ProgressBar progressBar= (ProgressBar) getView().findViewById(R.id.progressBar);
            // Adds 100 to whatever progress the layout already sets, marking this step in the bar.
            progressBar.incrementProgressBy(100);

            //texto con información de los datos que ha ido añadiendo
            TextView cvCompleted = (TextView) getView().findViewById(R.id.infoText);
            cvCompleted.setText(R.string.missing_data_subtitle);

            //carga el spinner de lista de paises
            Paises paises = new Paises(getActivity());
            // Countries are sorted by "pais". Entry 0 is the "select" placeholder with value "0",
            // so row n lands at index n+1 and the array needs one extra slot.
            Hashtable hash = new Hashtable();
            hash.put("orderby", "pais");
            rows = new Vector();
            rows = paises.select(hash);
            items = new KeyValue[rows.size() + 1];
            items[0] = new KeyValue(getString(R.string.select), "0");
            for (int n = 0; n < rows.size(); n++) {
                Hashtable values = (Hashtable) rows.elementAt(n);
                items[n + 1] = new KeyValue(values.get("pais").toString(), values.get("paiid").toString());
            }

            adapCountry = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);

            errorCountry = (TextView) getView().findViewById(R.id.errorCountry);

            spiCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Takes the selected item's value, so countryId becomes the country id, or 0
                    // for the placeholder. The school spinner is then rebuilt for that country,
                    // which discards the previous country's schools.
                    KeyValue selectedCountry = adapCountry.getItem(parent.getSelectedItemPosition());
                    countryId = Integer.valueOf(selectedCountry.getValue());
                    loadSchoolNameSpinner();
                }

                public void onItemSelected(AdapterView<?> arg0) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            //carga el spinner de nivel academico
            Nivelacademico nivelacademico = new Nivelacademico(getActivity());
            rows = new Vector();
            // Same layout as countries: placeholder at index 0 and row n at index n+1.
            rows = nivelacademico.getNivelAcademico();
            items = new KeyValue[rows.size() + 1];
            items[0] = new KeyValue(getString(R.string.select), "0");

            for (int n = 0; n < rows.size(); n++) {
                Hashtable values = (Hashtable) rows.elementAt(n);
                items[n + 1] = new KeyValue(values.get("nivel").toString(), values.get("id").toString());
            }

            adapAcademicLevel = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapAcademicLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiAcademicLevel.setAdapter(adapAcademicLevel);

            errorAcademicLevel = (TextView) getView().findViewById(R.id.errorAcademicLevel);

            //carga el spinner de carrera
            Carreras carreras = new Carreras(getActivity());
            rows = new Vector();
            Hashtable hash2 = new Hashtable();
            hash2.put("orderby", "carrera");
            rows = carreras.select(hash2);
            // Careers need two extra slots: the placeholder at 0 and "another career" at the end.
            // With 3 rows the loop leaves n at 3, the increment makes it 4, and the array of
            // length 5 ends with the "other" entry.
            items = new KeyValue[rows.size() + 2];
            int n;
            items[0] = new KeyValue(getString(R.string.select), "0");
            for (n = 0; n < rows.size(); n++) {
                Hashtable values = (Hashtable) rows.elementAt(n);
                items[n + 1] = new KeyValue(values.get("carrera").toString(), values.get("carid").toString());
            }
            //update the n value
            n = n + 1;
            items[n] = new KeyValue(getString(R.string.another_career), anCareer);

            adapCareer = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapCareer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCareer.setAdapter(adapCareer);

            errorCareer = (TextView) getView().findViewById(R.id.errorCareer);

            //add onItemSelectedListener to the adapCareer
            spiCareer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               KeyValue selectedCareer = adapCareer.getItem(parent.getSelectedItemPosition());

                // Only the "another career" entry shows the free-text field. Switching away hides
                // the field but keeps its text, which save ignores unless that entry is selected
                // again.
                if (selectedCareer.getValue().equals(anCareer)) {
                   etCareer.setVisibility(View.VISIBLE);
               } else {
                    etCareer.setVisibility(View.GONE);
               }
            }


            public void onItemSelected(AdapterView<?> arg0) {}

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
            });

            //carga el spinner de Escuela, Colegio, Universidad
            items = new KeyValue[2];
            items[0] = new KeyValue(getString(R.string.select), "0");
            items[1] = new KeyValue(getString(R.string.another_university), anUniv);

            adapSchoolName = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapSchoolName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiSchoolName.setAdapter(adapSchoolName);

            errorSchoolName = (TextView) getView().findViewById(R.id.errorSchoolName);

            //spinner año finalización
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            int yearsCount = Utils.PREVIOUS_YEARS;
            // Holds the placeholder "0", "currently studying" as "-1", then the years from
            // currentYear down to currentYear - yearsCount inclusive, which is yearsCount + 1
            // years. With yearsCount 2 and current year Y the items are select, currently
            // studying, Y, Y-1 and Y-2: 5 = 2 + 3 entries.
            items = new KeyValue[yearsCount + 3];
            items[0] = new KeyValue(getString(R.string.select), "0");
            items[1] = new KeyValue(getString(R.string.currently_studying), "-1");
            int j = 2;
            for (n = currentYear; n >= (currentYear - yearsCount); n--) {
                items[j] = new KeyValue(Integer.valueOf(n).toString(), Integer.valueOf(n).toString());
                j++;
            }

            adapYear = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiYear.setAdapter(adapYear);

            errorYear = (TextView) getView().findViewById(R.id.errorYear);

            //spinner de años cursados
            int maxYears = 12;
            items = new KeyValue[maxYears + 1];
            items[0] = new KeyValue("0", "0");
            for (n = 1; n < maxYears + 1; n++) {
                items[n] = new KeyValue(Integer.valueOf(n).toString(), Integer.valueOf(n).toString());
            }

            adapYearsAttended = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapYearsAttended.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiYearsAttended.setAdapter(adapYearsAttended);

            //click en radio buttons de estatus
            rbGraduated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSpiYear("0");
                }
            });

            rbStudying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSpiYear("-1");

                }
            });

            rbAbandoned.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSpiYear("0");
                }
            });

            //verifica si llega info de un registro
            if (args != null && args.containsKey("info") && !"null".equals(args.getString("info"))) {
                info = new JSONObject(args.getString("info"));
                opeType = Utils.OPERATION_TYPE_EDIT;
                idStudy = info.getInt("id");

              //country
                if(info.has("pais") && !"null".equals(info.getString("pais")) && !info.getString("pais").isEmpty()) {
                    countryId = info.getInt("pais");
                }

                //academic level
                if(info.has("nivel") && !"null".equals(info.getString("nivel")) && !info.getString("nivel").isEmpty()) {
                    // Matches by value, not position; when no item matches, the spinner stays on
                    // its placeholder.
                    for(n=0;n<adapAcademicLevel.getCount();n++){
                        if(adapAcademicLevel.getItem(n).getValue().equals(info.getString("nivel"))){
                            spiAcademicLevel.setSelection(n);
                            break;
                        }
                    }
                }

                //carrer
                if(info.has("carrera_id") && !"null".equals(info.getString("carrera_id")) && !info.getString("carrera_id").isEmpty()) {
                    for(n=0;n<adapCareer.getCount();n++){
                        if(adapCareer.getItem(n).getValue().equals(info.getString("carrera_id"))){
                            spiCareer.setSelection(n);
                            break;
                        }
                    }

                    // A stored "another career" also shows the free-text field and restores the
                    // saved text into it.
                    if(info.getString("carrera_id").equals(anCareer)){
                        etCareer.setVisibility(View.VISIBLE);
                        if(info.has("carrera_id_text") && !"null".equals(info.getString("carrera_id_text"))) {
                            etCareer.setText(info.getString("carrera_id_text"));
                        }
                    }
                }

                //school name
                if(info.has("instituto_id") && !"null".equals(info.getString("instituto_id")) && !info.getString("instituto_id").isEmpty()) {
                    // univId is stored before the country is selected so that
                    // loadSchoolNameSpinner can preselect it when the country listener runs.
                    univId = info.getInt("instituto_id");
                    if(info.getString("instituto_id").equals(anUniv)){
                        etSchoolName.setVisibility(View.VISIBLE);
                        if(info.has("instituto_id_text") && !"null".equals(info.getString("instituto_id_text"))) {
                            etSchoolName.setText(info.getString("instituto_id_text"));
                        }
                    }
                }

                //anofinaliz
                if(info.has("anofinaliz") && !"null".equals(info.getString("anofinaliz")) && !info.getString("anofinaliz").isEmpty()) {
                    // Starts at 1 so the placeholder is never matched; a stored "-1" selects
                    // "currently studying".
                    for(n=1;n<adapYear.getCount();n++){
                        if(adapYear.getItem(n).getValue().equals(info.getString("anofinaliz"))){
                            spiYear.setSelection(n);
                            break;
                        }
                    }
                }

                //anosaprob
                if(info.has("anosaprob") && !"null".equals(info.getString("anosaprob")) && !info.getString("anosaprob").isEmpty()) {
                    for(n=0;n<adapYearsAttended.getCount();n++){
                        if(adapYearsAttended.getItem(n).getValue().equals(info.getString("anosaprob"))){
                            spiYearsAttended.setSelection(n);
                            break;
                        }
                    }
                }

                //titulado
                if(info.has("titulado_id") && !"null".equals(info.getString("titulado_id")) && !info.getString("titulado_id").isEmpty()) {
                    // Maps the server status codes onto the buttons with the same codes save
                    // sends: 234 studying, 235 graduated, 236 abandoned. Any other code leaves all
                    // three unchecked. setChecked does not fire the click listeners, so the year
                    // spinner keeps the value restored above.
                    switch(info.getString("titulado_id")){
                        case "234": //studying
                            rbStudying.setChecked(true);
                            break;
                        case "235":
                            rbGraduated.setChecked(true);
                            break;
                        case "236":
                            rbAbandoned.setChecked(true);
                            break;
                    }
                }

                //country
                for(n=1;n<adapCountry.getCount();n++){
                    if(Integer.valueOf(adapCountry.getItem(n).getValue()).equals(countryId)){
                        spiCountry.setSelection(n);
                        break;
                    }
                }

            }

        } catch (JSONException e) {
            // A malformed record cannot be edited, so the activity closes this fragment.
            showToast(getString(R.string.error_generic_json));
            ((GeneralActivity)getActivity()).closeCurrentFragment();
        }


        // Every field is checked before deciding, so all error labels update in one pass. params
        // is filled as each field passes, and the task starts only when none has failed.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    //if data is edit(pass an (int) id)
                    if (idStudy > 0) {
                        params.put("id", Integer.valueOf(idStudy).toString());
                    }

                    boolean error = false;

                    // Position 0 is the placeholder and counts as missing.
                    if (spiCountry.getSelectedItemPosition() > 0) {
                        KeyValue country = adapCountry.getItem(spiCountry.getSelectedItemPosition());
                        params.put("pais", country.getValue());
                        errorCountry.setVisibility(View.INVISIBLE);
                    } else {
                        errorCountry.setVisibility(View.VISIBLE);
                        error = true;
                    }

                    if (spiAcademicLevel.getSelectedItemPosition() > 0) {
                        KeyValue academicLevel = adapAcademicLevel.getItem((spiAcademicLevel.getSelectedItemPosition()));
                        params.put("nivel", academicLevel.getValue());
                        errorAcademicLevel.setVisibility(View.INVISIBLE);
                    } else {
                        errorAcademicLevel.setVisibility(View.VISIBLE);
                        error = true;
                    }

                    if (spiCareer.getSelectedItemPosition() > 0) {
                        KeyValue career = adapCareer.getItem(spiCareer.getSelectedItemPosition());
                        params.put("carrera", career.getValue());
                        // "another career" requires text, sent as "otra_carrera". Any other career
                        // sends an empty "otra_carrera", which replaces text left from an earlier
                        // attempt.
                        if(career.getValue().equals(anCareer)){
                            if(!etCareer.getText().toString().isEmpty()){
                                params.put("otra_carrera", etCareer.getText().toString());
                                errorCareer.setVisibility(View.INVISIBLE);
                            }else{
                                errorCareer.setVisibility(View.VISIBLE);
                                error = true;
                            }
                        }else{
                            params.put("otra_carrera","");
                            errorCareer.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        errorCareer.setVisibility(View.VISIBLE);
                        error = true;
                    }

                    if (spiSchoolName.getSelectedItemPosition() > 0) {
                        KeyValue schoolName = adapSchoolName.getItem(spiSchoolName.getSelectedItemPosition());
                        params.put("instituto_id", schoolName.getValue());
                        // Same rule for schools: "another university" requires the text, sent as
                        // "instituto"; any other school sends it empty.
                        if(schoolName.getValue().equals(anUniv)){
                            if(!etSchoolName.getText().toString().isEmpty()){
                                params.put("instituto", etSchoolName.getText().toString());
                                errorSchoolName.setVisibility(View.INVISIBLE);
                            }else{
                                errorSchoolName.setVisibility(View.VISIBLE);
                                error = true;
                            }
                        }else{
                            params.put("instituto","");
                            errorSchoolName.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        errorSchoolName.setVisibility(View.VISIBLE);
                        error = true;
                    }


                    // Uses != 0 rather than > 0: only the placeholder is rejected, and "-1" for
                    // currently studying is sent as it stands.
                    if (spiYear.getSelectedItemPosition() != 0) {
                        KeyValue year = adapYear.getItem((spiYear.getSelectedItemPosition()));
                        params.put("anofinaliz", year.getValue());
                        errorYear.setVisibility(View.INVISIBLE);
                    } else {
                        errorYear.setVisibility(View.VISIBLE);
                        error = true;
                    }


                    //years attended
                    KeyValue yearsAttended = adapYearsAttended.getItem((spiYearsAttended.getSelectedItemPosition()));
                    params.put("anosaprob", yearsAttended.getValue());

                    //status
                    if (rbGraduated.isChecked()) {
                        params.put("titulado_id", "235");
                    } else if (rbStudying.isChecked()) {
                        params.put("titulado_id", "234");
                    } else {
                        params.put("titulado_id", "236");
                    }

                    if(!error) {
                        // Any task still running is cancelled so that only the latest request
                        // reports back. An AsyncTask runs only once, so each request needs a new
                        // instance.
                        if (ATCVStudy != null && ATCVStudy.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVStudy.cancel(true);
                        }

                        ATCVStudy = new AsyncTaskCVStep4(getView().getContext());
                        ATCVStudy.execute();
                    }
                }catch (Exception e){
                    showToast(e.getMessage());
                }

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A failure while switching steps becomes a generic error toast.
                    goBack();
                }catch(Exception e){
                    showToast(getString(R.string.error_generic));
                }
            }
        });
    }


    /**
     * Cancel only dismisses the dialog. Delete switches opeType to delete for the rest of this
     * fragment's life, puts the id into params and runs the same task as save.
     */
    private void showConfirmAlert()
    {
        new AlertDialog.Builder(getActivity(),R.style.AlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle( getString(R.string.btn_delete) )
                .setMessage( getString(R.string.are_you_sure_delete_study) )
                .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton( getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        opeType = Utils.OPERATION_TYPE_DELETE;
                        if (idStudy > 0) {
                            params.put("id", Integer.valueOf(idStudy).toString());
                        }

                        if(ATCVStudy != null && ATCVStudy.getStatus() != AsyncTask.Status.FINISHED){
                            ATCVStudy.cancel(true);
                        }

                        ATCVStudy = new AsyncTaskCVStep4(getView().getContext());
                        ATCVStudy.execute();
                    }
                })
                .show();
    }

    /**
     * Inner class so it reads opeType, params and idStudy and writes edited on the fragment.
     * Exceptions are stored in j or c during the background work and turned into toasts in
     * onPostExecute, which runs on the UI thread.
     */
    public class AsyncTaskCVStep4 extends AsyncTask<Void, Integer, Boolean> {
        private JSONException j = null;
        private customException c = null;
        Context mContext;

        AsyncTaskCVStep4(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // The first element is always opeType. Delete appends the id as a second element,
                // so new and edit send a one-element list.
                Vector ids = new Vector();
                ids.add(opeType);

                if(opeType.equals(Utils.OPERATION_TYPE_DELETE)) {
                    ids.add(Integer.valueOf(idStudy).toString());
                }

                // The reply goes into the fragment's edited field; returning true only means the
                // call completed, and onPostExecute still checks its "success" flag.
                edited = rest.editCV(params, "set_cv_estudios", ids);

                return true;
            } catch (customException ce) {
                c = ce;
                return false;
            } catch (JSONException e) {
                j = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // A dialog is created only when none is held. closeProgressDialog clears the field so
            // the next task builds a fresh one. New and edit show the saving message, delete shows
            // the deleting message, and the dialog cannot be dismissed while the request runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                if(opeType.equals(Utils.OPERATION_TYPE_EDIT) || opeType.equals(Utils.OPERATION_TYPE_NEW)) {
                    progressDialog.setMessage(getString(R.string.saving_data));
                }else{
                    progressDialog.setMessage(getString(R.string.deleting_data));
                }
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
            // Three outcomes: a completed call with "success" true hands a true result to the
            // activity; a completed call without it (optBoolean gives false for a missing key)
            // shows a toast and stays on the step; a failed call shows the stored exception.
            closeProgressDialog();
            if (result && !edited.optBoolean("success")) {
                // A save the server refused, a lost session among them, keeps the step.
                showToast(getString(R.string.error_saving_data));
            } else if (result) {
                ((GeneralActivity)getActivity()).returnConfirmCVResult(true);
            }else{
                // The JSON error is checked first; when neither exception was stored, no message
                // appears.
                if (j != null) {
                    showToast(getString(R.string.error_generic));
                } else if (c != null) {
                    showToast(c.getMessage());
                }
            }
        }
    }

    private void showToast(String message){
        // Uses the hosting activity as context, with the short display length.
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void closeProgressDialog(){
        // The dialog is dismissed and released only while showing; one that is not showing stays
        // held and is reused by the next onPreExecute.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Selects the first year item whose value equals year and leaves the selection unchanged when
     * none does. "0" selects index 0, the placeholder, and "-1" selects index 1.
     */
    private void setSpiYear(String year){
        for(int n=0;n<adapYear.getCount();n++){
            if(adapYear.getItem(n).getValue().equals(year)){
                spiYear.setSelection(n);
                break;
            }
        }
    }

    /**
     * Casts the host to GeneralActivity and asks it to show step 3.
     */
    private void goBack(){
        ((GeneralActivity)getActivity()).StepFragment(3);
    }


    /**
     * Rebuilds the school list for countryId: placeholder first, then that country's universities,
     * then "another university" last, and selects univId when it is found. With 2 rows and univId
     * "1" among neither, n ends at 2, becomes 3, the array has length 4, and the fallback below
     * selects index 3.
     */
    private void loadSchoolNameSpinner() {
        //carga el spinner de Escuela, Colegio, Universidad
        Universidades universidades = new Universidades(getActivity());
        rows = new Vector();
        rows = universidades.getUniversidadesByPais(countryId);
        int n;
        int univSelected = 0;
        items = new KeyValue[rows.size()+2];
        items[0] = new KeyValue(getString(R.string.select), "0");

        for (n = 0; n < rows.size(); n++) {
            Hashtable values = (Hashtable) rows.elementAt(n);
            items[n + 1] = new KeyValue(values.get("universidad").toString(), values.get("unid").toString());
            // Compares the ids as strings, so univId 7 matches a "unid" of "7".
            if (Integer.valueOf(univId).toString().equals(values.get("unid").toString())) {
                univSelected = n + 1;
            }
        }
        n = n + 1;
        items[n] = new KeyValue(getString(R.string.another_university), anUniv);

        // A saved "another university" appears in no row, so the selection falls back to the final
        // "other" entry.
        if(univSelected == 0 && String.valueOf(univId).equals(anUniv)){
            univSelected=n;
        }

        adapSchoolName = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapSchoolName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiSchoolName.setAdapter(adapSchoolName);

        // A new listener goes with the new adapter, because the old one read the replaced adapter.
        spiSchoolName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KeyValue selectedUniv = adapSchoolName.getItem(parent.getSelectedItemPosition());

                if (selectedUniv.getValue().equals(anUniv)) {
                etSchoolName.setVisibility(View.VISIBLE);
            } else {
                etSchoolName.setVisibility(View.GONE);
            }
            }


            public void onItemSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The selection is set after the adapter and listener so that the listener shows or hides
        // the free-text field. A univId of 0 leaves the placeholder.
        spiSchoolName.setSelection(univSelected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the view to container
        // itself.
        return inflater.inflate(R.layout.fragment_cv_step4, container, false);
    }

    @Override
    public void onDestroy() {
        // A save or delete cancelled with cancel(true) does not reach onPostExecute, so its result
        // does not reach a fragment that is no longer attached; its dialog goes with the old window.
        if (ATCVStudy != null && ATCVStudy.getStatus() != AsyncTask.Status.FINISHED) {
            // Only a task still running is cancelled here; a finished task has already closed its
            // dialog in onPostExecute.
            ATCVStudy.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }
}
