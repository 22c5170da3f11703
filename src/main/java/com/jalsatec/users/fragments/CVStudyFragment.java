/*
 * Shows a form for one education entry of a curriculum, with spinners for country, academic level,
 * career, school, final year and years attended, plus graduated, studying and abandoned radio
 * buttons. onActivityCreated fills the spinners from the database model classes, then switches to
 * edit mode and preselects every field when the arguments carry an "info" JSON. Picking a country
 * rebuilds the school spinner for that country through loadSchoolNameSpinner. Save validates the
 * choices into the shared params map, and Delete asks for confirmation and sets opeType to delete.
 * Both then start AsyncTaskCVStudy, which sends params through rest.editCV and hands the reply to
 * the hosting CurriculumActivity.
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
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

/**
 * The fragment has to be hosted by CurriculumActivity, because it casts getActivity() to that
 * class to close itself and to pass on the server reply.
 */
public class CVStudyFragment extends Fragment {

    private EditText etCareer, etSchoolName;
    private RadioButton rbGraduated, rbStudying, rbAbandoned;
    private TextView errorCountry, errorAcademicLevel, errorCareer, errorSchoolName, errorYear;
    private ArrayAdapter<KeyValue> adapCountry, adapAcademicLevel, adapCareer, adapSchoolName, adapYear, adapYearsAttended;
    private Spinner spiCountry, spiAcademicLevel, spiCareer, spiSchoolName, spiYear, spiYearsAttended;
    private Button btnSave, btnDelete;
    /**
     * info holds the study being edited, parsed from the "info" argument, and edited holds the
     * reply that the background task stores for onPostExecute.
     */
    private JSONObject info, edited;
    private ProgressDialog progressDialog;
    /**
     * rows and items are scratch buffers that each list loader in turn, and loadSchoolNameSpinner
     * on every country change, overwrite before building an adapter.
     */
    private Vector rows = new Vector();
    /**
     * The request body is shared between the save path, the delete path and the task. Values are
     * put by key, so each save overwrites the same keys rather than starting a new map.
     */
    private HashMap<String, String> params = new HashMap<>();
    private String opeType = Utils.OPERATION_TYPE_NEW; // "n": nuevo, "e": editar, "d": borrar
    private int idStudy = 0;
    /**
     * anCareer and anUniv are the values of the "another career" and "another university" entries
     * that end each list. Selecting one of them reveals the matching free-text field, whose text
     * is then sent as otra_carrera or instituto.
     */
    private String anCareer = "999999";
    private String anUniv = "1";
    /**
     * countryId follows the selected country and is read by loadSchoolNameSpinner. univId is only
     * set from the edited study, and it decides which school is preselected whenever the school
     * list is rebuilt.
     */
    private int countryId = 0;
    private int univId = 0;
    /**
     * Only one request runs at a time: starting a new one cancels this task if it has not
     * finished, and onDestroy cancels it as well.
     */
    private AsyncTaskCVStudy ATCVStudy;
    KeyValue[] items = new KeyValue[1];

    public CVStudyFragment() {

    }

    public static CVStudyFragment newInstance() {
        return new CVStudyFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cv_study, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();

        try {
            spiCountry = getView().findViewById(R.id.spiCountry);
            spiAcademicLevel = getView().findViewById(R.id.spiAcademicLevel);
            spiCareer = getView().findViewById(R.id.spiCareer);
            spiSchoolName = getView().findViewById(R.id.spiSchoolName);
            spiYear = getView().findViewById(R.id.spiYear);
            spiYearsAttended = getView().findViewById(R.id.spiYearsAttended);
            etCareer = getView().findViewById(R.id.etCareer);
            etSchoolName = getView().findViewById(R.id.etSchoolName);
            rbGraduated = getView().findViewById(R.id.rbGraduated);
            rbStudying = getView().findViewById(R.id.rbStudying);
            rbAbandoned = getView().findViewById(R.id.rbAbandoned);
            btnSave = getView().findViewById(R.id.btnSave);
            btnDelete = getView().findViewById(R.id.btnDelete);


            //cargar lista de paises
            Paises paises = new Paises(getActivity());
            Hashtable<String, String> query = new Hashtable();
            query.put("orderby", "pais");
            rows = paises.select(query);
            // Index 0 is the "select" placeholder with value "0", and database rows fill indexes 1
            // onward. For example, 5 countries give 6 entries, which is why validation treats
            // position 0 as no choice.
            items = new KeyValue[rows.size() + 1];
            items[0] = new KeyValue(getString(R.string.select), "0");
            for (int i= 0; i < rows.size(); i++) {
                Hashtable<String, String> item = (Hashtable<String, String>) rows.elementAt(i);
                items[i + 1] = new KeyValue(item.get("pais").toString(), item.get("paiid").toString());
            }
            adapCountry = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);

            errorCountry = getView().findViewById(R.id.errorCountry);

            spiCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Every time a country is chosen, the school list is rebuilt for it. Choosing
                    // the placeholder gives countryId 0, so the list is built for country 0.
                    KeyValue editSelected = adapCountry.getItem(parent.getSelectedItemPosition());
                    countryId = Integer.valueOf(editSelected.getValue());
                    loadSchoolNameSpinner();
                }

                public void onItemSelected(AdapterView<?> parent) {}

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //cargar lista de niveles académicos
            Nivelacademico nivelAcademico = new Nivelacademico(getActivity());
            rows = new Vector();
            rows = nivelAcademico.getNivelAcademico();
            items = new KeyValue[rows.size() + 1];
            items[0] = new KeyValue(getString(R.string.select), "0");
            for (int i= 0; i < rows.size(); i++) {
                Hashtable<String, String> item = (Hashtable<String, String>) rows.elementAt(i);
                items[i + 1] = new KeyValue(item.get("nivel").toString(), item.get("id").toString());
            }
            adapAcademicLevel = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapAcademicLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiAcademicLevel.setAdapter(adapAcademicLevel);

            errorAcademicLevel = getView().findViewById(R.id.errorAcademicLevel);

            //cargar lista de carreras
            Carreras carreras = new Carreras(getActivity());
            rows = new Vector();
            query = new Hashtable();
            query.put("orderby", "carrera");
            rows = carreras.select(query);
            // There are two more slots than rows: the placeholder at index 0 and the "another
            // career" entry last. For example, 3 careers give 5 entries, with "another" at index
            // 4.
            items = new KeyValue[rows.size() + 2];
            items[0] = new KeyValue(getString(R.string.select), "0");
            for (int i= 0; i < rows.size(); i++) {
                Hashtable<String, String> item = (Hashtable<String, String>) rows.elementAt(i);
                items[i + 1] = new KeyValue(item.get("carrera").toString(), item.get("carid").toString());
            }
            items[rows.size() + 1] = new KeyValue(getString(R.string.another_career), anCareer);
            adapCareer = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapCareer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCareer.setAdapter(adapCareer);

            errorCareer = getView().findViewById(R.id.errorCareer);

            spiCareer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    KeyValue editSelected = adapCareer.getItem(parent.getSelectedItemPosition());
                    // The free-text career field is visible only while the "another career" entry
                    // is selected.
                    if (editSelected.getValue().equals(anCareer)) {
                        etCareer.setVisibility(View.VISIBLE);
                    }
                    else {
                        etCareer.setVisibility(View.GONE);
                    }
                }

                public void onItemSelected(AdapterView<?> parent) {}

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //cargar lista de universidades

            items = new KeyValue[2];
            items[0] = new KeyValue(getString(R.string.select), "0");
            items[1] = new KeyValue(getString(R.string.another_university), anUniv);

            adapSchoolName = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapSchoolName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiSchoolName.setAdapter(adapSchoolName);

            errorSchoolName = getView().findViewById(R.id.errorSchoolName);

            //cargar lista de años
            int year = Calendar.getInstance().get(Calendar.YEAR);
            // Layout of the array: index 0 is the placeholder "0", index 1 is "currently studying"
            // with value "-1", and indexes 2 onward run from the current year down to
            // PREVIOUS_YEARS years earlier. With PREVIOUS_YEARS equal to N and current year Y, the
            // loop fills indexes 2 to N+2 with Y down to Y−N, which is N+1 years and N+3 slots in
            // all.
            items = new KeyValue[Utils.PREVIOUS_YEARS + 3];
            int offset = 2;
            items[0] = new KeyValue(getString(R.string.select), "0");

            // Currently studying works with a -1 flag
            items[1] = new KeyValue(getString(R.string.currently_studying), "-1");



            for (int i= year;i >= year - Utils.PREVIOUS_YEARS; i--) {
                items[offset] = new KeyValue(Integer.valueOf(i).toString(), Integer.valueOf(i).toString());
                offset++;
            }
            adapYear = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiYear.setAdapter(adapYear);

            errorYear = getView().findViewById(R.id.errorYear);

            //cargar lista de años cursados
            items = new KeyValue[13];
            items[0] = new KeyValue("0", "0");
            for (int i= 1;i < 13; i++) {
                items[i] = new KeyValue(Integer.valueOf(i).toString(), Integer.valueOf(i).toString());

            }
            adapYearsAttended = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapYearsAttended.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiYearsAttended.setAdapter(adapYearsAttended);

            rbGraduated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the graduated and the abandoned buttons move the year spinner to value
                    // "0", the placeholder, while studying moves it to the "-1" entry.
                    setSpiYear("0");
                }
            });

            rbStudying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSpiYear("-1");
                }
            });

            rbAbandoned.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSpiYear("0");
                }
            });

            // An "info" argument equal to the string "null" counts as a new study. Anything else
            // is parsed as the study to edit, which turns on edit mode and shows Delete.
            if (bundle != null && bundle.containsKey("info")) {
                if (!"null".equals(bundle.getString("info"))) {
                    info = new JSONObject(bundle.getString("info"));
                    opeType = Utils.OPERATION_TYPE_EDIT;
                    idStudy = info.getInt("id");
                    btnDelete.setVisibility(View.VISIBLE);

                    // Each field is read only when present, not the JSON null (which getString
                    // returns as the text "null") and not empty, so missing values leave the
                    // placeholder selected.
                    if (info.has("pais") && !"null".equals(info.getString("pais")) && !info.getString("pais").isEmpty()) {
                        // The country spinner is not selected here, only at the end of this block,
                        // so univId is already set when that selection triggers
                        // loadSchoolNameSpinner and can be preselected.
                        countryId = info.getInt("pais");
                    }

                    if (info.has("nivel") && !"null".equals(info.getString("nivel")) && !info.getString("nivel").isEmpty()) {
                        for (int i= 0; i < adapAcademicLevel.getCount(); i++) {
                            KeyValue item = adapAcademicLevel.getItem(i);
                            if (item.getValue().equals(info.getString("nivel"))) {
                                spiAcademicLevel.setSelection(i);
                                break;
                            }
                        }
                    }

                    if (info.has("carrera_id") && !"null".equals(info.getString("carrera_id")) && !info.getString("carrera_id").isEmpty()) {
                        for (int i= 0; i < adapCareer.getCount(); i++) {
                            KeyValue item = adapCareer.getItem(i);
                            if (item.getValue().equals(info.getString("carrera_id"))) {
                                spiCareer.setSelection(i);
                                break;
                            }
                        }
                        // A stored "another career" value also restores the free-text career when
                        // the study has one.
                        if (info.getString("carrera_id").equals(anCareer)) {
                            etCareer.setVisibility(View.VISIBLE);
                            if (info.has("carrera_id_text") && !"null".equals(info.getString("carrera_id_text"))) {
                                etCareer.setText(info.getString("carrera_id_text"));
                            }
                        }
                    }

                    if (info.has("instituto_id") && !"null".equals(info.getString("instituto_id")) && !info.getString("instituto_id").isEmpty()) {
                        // univId is only remembered here. The school spinner is selected later,
                        // once the country selection rebuilds it, so its list matches the stored
                        // country.
                        univId = info.getInt("instituto_id");
                        if (info.getString("instituto_id").equals(anUniv)) {
                            etSchoolName.setVisibility(View.VISIBLE);
                            if (info.has("instituto_id_text") && !"null".equals(info.getString("instituto_id_text"))) {
                                etSchoolName.setText(info.getString("instituto_id_text"));
                            }
                        }
                    }

                    if (info.has("anofinaliz") && !"null".equals(info.getString("anofinaliz")) && !info.getString("anofinaliz").isEmpty()) {
                        // The search starts at 1 to skip the placeholder, so a stored "-1" selects
                        // "currently studying" and a stored year selects that year. A year outside
                        // the listed range leaves the spinner on the placeholder.
                        for (int i= 1; i < adapYear.getCount(); i++) {
                            KeyValue item = adapYear.getItem(i);
                            if (item.getValue().equals(info.getString("anofinaliz"))) {
                                spiYear.setSelection(i);
                                break;
                            }
                        }
                    }

                    if (info.has("anosaprob") && !"null".equals(info.getString("anosaprob")) && !info.getString("anosaprob").isEmpty()) {
                        for (int i= 0; i < adapYearsAttended.getCount(); i++) {
                            KeyValue item = adapYearsAttended.getItem(i);
                            if (item.getValue().equals(info.getString("anosaprob"))) {
                                spiYearsAttended.setSelection(i);
                                break;
                            }
                        }
                    }

                    if (info.has("titulado_id") && !"null".equals(info.getString("titulado_id")) && !info.getString("titulado_id").isEmpty()) {

                        final int STUDYING    = 0;
                        final int GRADUATED   = 1;

                        final String STUDYING_ID  = "234";
                        final String GRADUATED_ID = "235";
                        final String ABANDONED_ID = "236";

                        // The stored id is first mapped to a state and the state then to a radio
                        // button. An id other than the three listed gives state −1, and no radio
                        // button is checked.
                        String titulado =info.getString("titulado_id");
                        int state;
                        switch (titulado) {
                            case STUDYING_ID: state = STUDYING; break;
                            case GRADUATED_ID: state = GRADUATED; break;
                            case ABANDONED_ID: state = 2; break;
                            default: state = -1;
                        }
                        switch (state) {
                            case STUDYING: rbStudying.setChecked(true); break;
                            case GRADUATED: rbGraduated.setChecked(true); break;
                            case 2:  rbAbandoned.setChecked(true); break;
                        }
                    }

                    // The country is matched as an integer, and this runs last, after univId is
                    // set. The selection fires the country listener, which loads that country's
                    // schools and preselects the stored school.
                    for (int i= 1; i < adapCountry.getCount(); i++) {
                        KeyValue item = adapCountry.getItem(i);
                        if (Integer.valueOf(item.getValue()).equals(countryId)) {
                            spiCountry.setSelection(i);
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity) getActivity()).closeCurrentFragment();
        }

        //boton guardar

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every field is checked even after an error, so all error labels are shown or
                // hidden in one pass. isError collects the result, and no request is sent while
                // any check fails.
                try {
                    boolean isError = false;

                    // In edit mode the study id goes into params, so the server can tell which
                    // study to update.
                    if (idStudy > 0) {
                        params.put("id", Integer.valueOf(idStudy).toString());
                    }

                    if (spiCountry.getSelectedItemPosition() > 0) {
                        KeyValue item = adapCountry.getItem(spiCountry.getSelectedItemPosition());
                        params.put("pais", item.getValue());
                        errorCountry.setVisibility(View.INVISIBLE);
                    }
                    else {
                        errorCountry.setVisibility(View.VISIBLE);
                        isError = true;
                    }

                    if (spiAcademicLevel.getSelectedItemPosition() > 0) {
                        KeyValue item = adapAcademicLevel.getItem(spiAcademicLevel.getSelectedItemPosition());
                        params.put("nivel", item.getValue());
                        errorAcademicLevel.setVisibility(View.INVISIBLE);
                    }
                    else {
                        errorAcademicLevel.setVisibility(View.VISIBLE);
                        isError = true;
                    }

                    // A choice other than the placeholder is required. "another career" also needs
                    // non-empty text, while any other career sends an empty otra_carrera.
                    if (spiCareer.getSelectedItemPosition() > 0) {
                        KeyValue item = adapCareer.getItem(spiCareer.getSelectedItemPosition());
                        params.put("carrera", item.getValue());
                        if (item.getValue().equals(anCareer)) {
                            if (!etCareer.getText().toString().isEmpty()) {
                                params.put("otra_carrera", etCareer.getText().toString());
                                errorCareer.setVisibility(View.INVISIBLE);
                            }
                            else {
                                errorCareer.setVisibility(View.VISIBLE);
                                isError = true;
                            }
                        }
                        else {
                            params.put("otra_carrera", "");
                            errorCareer.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        errorCareer.setVisibility(View.VISIBLE);
                        isError = true;
                    }

                    // The same rule as for the career, with instituto_id holding the selected
                    // value and instituto the free-text name.
                    if (spiSchoolName.getSelectedItemPosition() > 0) {
                        KeyValue item = adapSchoolName.getItem(spiSchoolName.getSelectedItemPosition());
                        params.put("instituto_id", item.getValue());
                        if (item.getValue().equals(anUniv)) {
                            if (!etSchoolName.getText().toString().isEmpty()) {
                                params.put("instituto", etSchoolName.getText().toString());
                                errorSchoolName.setVisibility(View.INVISIBLE);
                            }
                            else {
                                errorSchoolName.setVisibility(View.VISIBLE);
                                isError = true;
                            }
                        }
                        else {
                            params.put("instituto", "");
                            errorSchoolName.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        errorSchoolName.setVisibility(View.VISIBLE);
                        isError = true;
                    }

                    // Only position 0 is rejected, so the "-1" entry at position 1 passes as a
                    // valid final year.
                    if (spiYear.getSelectedItemPosition() != 0) {
                        KeyValue item = adapYear.getItem(spiYear.getSelectedItemPosition());
                        params.put("anofinaliz", item.getValue());
                        errorYear.setVisibility(View.INVISIBLE);
                    }
                    else {
                        errorYear.setVisibility(View.VISIBLE);
                        isError = true;
                    }

                    // The years-attended value is sent without checking, since every position
                    // holds a real count.
                    KeyValue item = adapYearsAttended.getItem(spiYearsAttended.getSelectedItemPosition());
                    params.put("anosaprob", item.getValue());

                    // Graduated sends "235" and studying sends "234". Any other case sends "236",
                    // including abandoned and no button checked, mirroring the mapping used when
                    // loading.
                    if (rbGraduated.isChecked()) {
                        params.put("titulado_id", "235");
                    }
                    else if (rbStudying.isChecked()) {
                        params.put("titulado_id", "234");
                    }
                    else {
                        params.put("titulado_id", "236");
                    }

                    if (!isError) {
                        // A request still running is cancelled, so its onPostExecute never runs,
                        // before a new task is built on the current view's context.
                        if (ATCVStudy != null && ATCVStudy.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVStudy.cancel(true);
                        }
                        ATCVStudy = new AsyncTaskCVStudy(getView().getContext());
                        ATCVStudy.execute();
                    }

                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
        });

        //boton eliminar

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // A cancelled task skips onPostExecute, so a request still running when the fragment
        // goes (a rotation, say) does not reach it; its progress dialog goes with it.
        if (ATCVStudy != null && ATCVStudy.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVStudy.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    //muestra Toast

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    //cierra progressDialog

    private void closeProgressDialog() {
        // Dismisses the dialog and clears the field only while it is showing. Clearing it lets the
        // next task's onPreExecute create a fresh dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //muestra alert para confirmar eliminar

    private void showConfirmAlert() {

        // Cancel only closes the dialog. The delete button sets opeType to delete, adds the id and
        // starts the task, in the same way as save.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.btn_delete))
                .setMessage(getString(R.string.are_you_sure_delete_study))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // From here on the task sends "d" with the study id. opeType keeps this
                        // value until the task ends.
                        opeType = Utils.OPERATION_TYPE_DELETE;
                        if (idStudy > 0) {
                            params.put("id", Integer.valueOf(idStudy).toString());
                        }
                        if (ATCVStudy != null && ATCVStudy.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVStudy.cancel(true);
                        }
                        ATCVStudy = new AsyncTaskCVStudy(getView().getContext());
                        ATCVStudy.execute();
                    }
                })
                .show();
    }

    /**
     * Selects the first year entry whose value equals select. A value with no matching entry
     * leaves the current selection unchanged.
     */
    private void setSpiYear(String select) {
        KeyValue item;

        for (int i= 0; i < adapYear.getCount(); i++) {
            item = adapYear.getItem(i);
            if (item.getValue().equals(select)) {
                spiYear.setSelection(i);
                break;
            }
        }
    }

    //carga spinner nombre de la universidad

    private void loadSchoolNameSpinner() {
        // The list is rebuilt from countryId each time: placeholder, that country's universities,
        // then "another university" last. posSelected records which entry should be shown.
        Universidades universidades = new Universidades(getActivity());
        rows = new Vector();
        rows = universidades.getUniversidadesByPais(countryId);
        items = new KeyValue[rows.size() + 2];
        int posSelected = 0;
        items[0] = new KeyValue(getString(R.string.select), "0");
        for (int i= 0; i < rows.size(); i++) {
            Hashtable<String, String> item = (Hashtable<String, String>) rows.elementAt(i);
            items[i + 1] = new KeyValue(item.get("universidad").toString(), item.get("unid").toString());
            // univId is compared as a string against each row's unid. A match selects that row:
            // for example, when it matches the second row, posSelected is 2.
            if (Integer.valueOf(univId).toString().equals(item.get("unid").toString())) {
                posSelected = i + 1;
            }
        }
        items[rows.size() + 1] = new KeyValue(getString(R.string.another_university), anUniv);
        // With no row matching, univId equal to anUniv selects the last entry. For example, 2
        // universities put "another" at index 3. Otherwise the placeholder at 0 stays.
        if (posSelected == 0) {
            if (String.valueOf(univId).equals(anUniv)) {
                posSelected = rows.size() + 1;
            }
        }
        adapSchoolName = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapSchoolName.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiSchoolName.setAdapter(adapSchoolName);

        // Because the adapter is replaced, the listener is set again so that "another university"
        // still toggles the free-text school field.
        spiSchoolName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                KeyValue editSelected = adapSchoolName.getItem(parent.getSelectedItemPosition());
                if (editSelected.getValue().equals(anUniv)) {
                    etSchoolName.setVisibility(View.VISIBLE);
                }
                else {
                    etSchoolName.setVisibility(View.GONE);
                }
            }

            public void onItemSelected(AdapterView<?> parent) {}

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Selecting after the listener is set lets the listener show or hide the free-text field
        // for the preselected entry.
        spiSchoolName.setSelection(posSelected);
    }


    //clase para poner datos de estudios

    public class AsyncTaskCVStudy extends AsyncTask<Void, Integer, Boolean> {
        private JSONException jsonError = null;
        private customException customError = null;
        Context mContext;

        /**
         * The context is used only to build the progress dialog in onPreExecute.
         */
        AsyncTaskCVStudy(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // ids starts with the operation code, and a delete also appends the study id. Save and
            // delete call the same "set_cv_estudios" service with the same params map.
            try {
                Vector ids = new Vector<String>();
                ids.add(opeType);
                if (opeType.equals(Utils.OPERATION_TYPE_DELETE)) {
                    ids.add(Integer.valueOf(idStudy).toString());
                }
                //ejecuta webservice
                edited = rest.editCV(CVStudyFragment.this.params, "set_cv_estudios", ids);
                return true;
            } catch (customException e) {
                customError = e;
                return false;
            } catch (JSONException e) {
                jsonError = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // A dialog is created only when none exists, and its message follows opeType: saving
            // for new or edit, deleting otherwise. Making it non-cancelable keeps the user from
            // dismissing it while the request runs.
            if(progressDialog == null){
                progressDialog = new ProgressDialog(mContext);
                if (opeType.equals(Utils.OPERATION_TYPE_EDIT) || opeType.equals(Utils.OPERATION_TYPE_NEW)) {
                    progressDialog.setMessage(getString(R.string.saving_data));
                }
                else {
                    progressDialog.setMessage(getString(R.string.deleting_data));
                }
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            closeProgressDialog();
            // A delete that leaves the form open (refused or failed) puts it back in edit mode,
            // so the next save edits the study.
            if (opeType.equals(Utils.OPERATION_TYPE_DELETE)) {
                opeType = Utils.OPERATION_TYPE_EDIT;
            }
            // On success, edited goes to CurriculumActivity.manageSimpleAnswer. On failure, the
            // toast text depends on which error doInBackground stored.
            if (!success) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                }
                else if (customError != null) {
                    showToast(customError.getMessage());
                }
            }
            else {
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) { }
    }
}
