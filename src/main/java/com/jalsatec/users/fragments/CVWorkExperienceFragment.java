/*
 * Shows a form for one work-experience entry of a curriculum, fills it from an optional JSON
 * "info" argument, validates it and sends it to the server through rest.editCV on a background
 * task. The industry, country and area spinners are filled from local tables. Picking an area
 * reloads the position-type spinner for that area through loadPositionTypeSpinner. Save, and
 * Delete after a confirmation dialog, both put values into the shared params map and start an
 * AsyncTaskCVWorkExperience. That task reads opeType, idExperience and params when it runs and
 * passes the server answer to CurriculumActivity.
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
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Area;
import com.jalsatec.users.database.models.Industrias;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.database.models.Sinonimos;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CVWorkExperienceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CVWorkExperienceFragment extends Fragment {

    /**
     * Created by the task's onPreExecute only while null, and set back to null by
     * closeProgressDialog once dismissed, so each request gets a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The most recent request. Save and delete cancel it if it is still running before starting a
     * new one, and onDestroy cancels it too.
     */
    private AsyncTaskCVWorkExperience ATCVWorkExperience;
    private EditText etCompany;
    private TextView errorCompany;
    private EditText etPhoneNumbers;
    private TextView errorPhoneNumbers;
    private EditText etPosition;
    private TextView errorPosition;
    private EditText etResponsabilities;
    private TextView errorResponsabilities;
    private EditText etSalary;
    private TextView errorSalary;
    private EditText etCurrency;
    private TextView errorCurrency;
    private EditText etStartDate;
    private TextView errorStartDate;
    private TextView lblEndDate;
    private EditText etEndDate;
    private TextView errorEndDate;
    private EditText etReason;
    private Spinner spiIndustry;
    private TextView errorIndustry;
    private Spinner spiCountry;
    private TextView errorCountry;
    private Spinner spiArea;
    private TextView errorArea;
    private Spinner spiPositionType;
    private TextView errorPositionType;
    private Button btnSave;
    private Button btnDelete;
    private Switch swCurrentJob;
    /**
     * Position-type rows for the current area, replaced on each call to loadPositionTypeSpinner.
     */
    private Vector rows = new Vector();
    private ArrayAdapter<KeyValue> adapArea;
    private ArrayAdapter<KeyValue> adapCountry;
    private ArrayAdapter<KeyValue> adapIndustry;
    private ArrayAdapter<KeyValue> adapPositionType;
    /**
     * Server answer from the last successful request, written on the background thread and handed
     * to the activity in onPostExecute.
     */
    private JSONObject edited;
    /**
     * Request values shared by save and delete. Keys are added on each click and never removed, so
     * the task sends every key put so far.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * The entry being edited, parsed from the "info" argument; it stays null for a new entry.
     */
    private JSONObject info;
    /**
     * Starts as "n", is set to "e" when an existing entry is loaded and to "d" after delete is
     * confirmed, until that request ends. The task sends it as the first path segment.
     */
    private String opeType = Utils.OPERATION_TYPE_NEW;
    /**
     * Id of the loaded entry, 0 for a new one. Only a value above 0 is put into params as "id",
     * and a delete also sends it as a path segment.
     */
    private int idExperience = 0;
    /**
     * Area used to fill the position-type spinner. It is first taken from the loaded entry, then
     * overwritten each time the area spinner reports a selection.
     */
    private int areaId = 0;
    /**
     * Position type from the loaded entry. loadPositionTypeSpinner preselects the row with this id
     * on every reload, and the user's picks never change it.
     */
    private int posTypeId = 0;
    /**
     * Used only to open the date pickers at the current value; each tap re-parses them from the
     * field text.
     */
    private Date startDate;
    private Date endDate = null;

    /**
     * Scratch array rebuilt for each spinner. Each adapter keeps the array it was built with,
     * because items is reassigned to a new array before the next fill.
     */
    private KeyValue[] items= new KeyValue[1];
    /**
     * Shared by both date fields; it is set to startDate or endDate just before being passed to a
     * DateDialog.
     */
    private Calendar cal = Calendar.getInstance();

    public CVWorkExperienceFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments. onActivityCreated reads an optional "info" string from getArguments(),
     * so a Bundle must be set on the returned instance to edit an existing entry.
     */
    public static CVWorkExperienceFragment newInstance() {
        return new CVWorkExperienceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_work_experience, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Runs once the view exists. It binds the views, fills three spinners from local tables, wires
     * the listeners and, when an entry is passed, copies its fields into the form.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundleData=this.getArguments();

        try{
            etCompany=(EditText)getView().findViewById(R.id.etCompany);
            errorCompany=(TextView)getView().findViewById(R.id.errorCompany);
            etPhoneNumbers=(EditText)getView().findViewById(R.id.etPhoneNumbers);
            errorPhoneNumbers=(TextView)getView().findViewById(R.id.errorPhoneNumbers);
            etPosition=(EditText)getView().findViewById(R.id.etPosition);
            errorPosition=(TextView)getView().findViewById(R.id.errorPosition);
            etResponsabilities=(EditText)getView().findViewById(R.id.etResponsabilities);
            errorResponsabilities=(TextView)getView().findViewById(R.id.errorResponsabilities);
            etSalary=(EditText)getView().findViewById(R.id.etSalary);
            errorSalary=(TextView)getView().findViewById(R.id.errorSalary);
            etCurrency=(EditText)getView().findViewById(R.id.etCurrency);
            errorCurrency=(TextView)getView().findViewById(R.id.errorCurrency);
            etReason=(EditText)getView().findViewById(R.id.etReason);
            spiIndustry=(Spinner)getView().findViewById(R.id.spiIndustry);
            errorIndustry=(TextView)getView().findViewById(R.id.errorIndustry);
            spiCountry=(Spinner)getView().findViewById(R.id.spiCountry);
            errorCountry=(TextView)getView().findViewById(R.id.errorCountry);
            spiArea=(Spinner)getView().findViewById(R.id.spiArea);
            errorArea=(TextView)getView().findViewById(R.id.errorArea);
            spiPositionType=(Spinner)getView().findViewById(R.id.spiPositionType);
            errorPositionType=(TextView)getView().findViewById(R.id.errorPositionType);
            etStartDate = (EditText)getView().findViewById(R.id.etStartDate);
            // The date fields don't take focus on touch, so a tap reaches the click listener that
            // opens the date picker instead of the keyboard.
            etStartDate.setFocusableInTouchMode(false);
            errorStartDate=(TextView)getView().findViewById(R.id.errorStartDate);
            lblEndDate = (TextView) getView().findViewById(R.id.lblEndDate);
            etEndDate = (EditText)getView().findViewById(R.id.etEndDate);
            etEndDate.setFocusableInTouchMode(false);
            errorEndDate=(TextView)getView().findViewById(R.id.errorEndDate);
            swCurrentJob=(Switch) getView().findViewById(R.id.swCurrentJob);
            btnSave=(Button) getView().findViewById(R.id.btnSave);
            btnDelete=(Button) getView().findViewById(R.id.btnDelete);

            //Load industries spinner
            Industrias industrias=new Industrias(getActivity());
            // Each lookup table is read sorted by its display column and placed after a "select"
            // placeholder at position 0 whose value is "0". With 12 industry rows the array holds
            // 13 items.
            Hashtable filter = new Hashtable();
            filter.put("orderby","industria");

            Vector industryRows = industrias.select(filter);
            items = new KeyValue[industryRows.size()+1];
            items[0] = new KeyValue(getString(R.string.select),"0");
            for(int i = 0;i < industryRows.size();i++){
                Hashtable rowInfo = (Hashtable) industryRows.elementAt(i);
                // Each row gives its display text and its id as strings; code later reads the id
                // back through getValue().
                items[i + 1] = new KeyValue(rowInfo.get("industria").toString(), rowInfo.get("indid").toString());
            }
            adapIndustry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapIndustry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiIndustry.setAdapter(adapIndustry);

            //Load countries spinner
            Paises countries=new Paises(getActivity());
            Hashtable filterCountries = new Hashtable();
            filterCountries.put("orderby","pais");

            Vector countryRows = countries.select(filterCountries);
            items = new KeyValue[countryRows.size()+1];
            items[0] = new KeyValue(getString(R.string.select),"0");
            for(int i = 0;i < countryRows.size();i++){
                Hashtable rowInfo = (Hashtable) countryRows.elementAt(i);
                items[i + 1] = new KeyValue(rowInfo.get("pais").toString(), rowInfo.get("paiid").toString());
            }
            adapCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);

            Area area=new Area(getActivity());
            Hashtable filterArea = new Hashtable();
            filterArea.put("orderby","area");

            Vector areaRows = area.select(filterArea);
            items = new KeyValue[areaRows.size()+1];
            items[0] = new KeyValue(getString(R.string.select),"0");
            for(int i = 0;i < areaRows.size();i++){
                Hashtable rowInfo = (Hashtable) areaRows.elementAt(i);
                items[i + 1] = new KeyValue(rowInfo.get("area").toString(), rowInfo.get("areid").toString());
            }
            adapArea = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
            adapArea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiArea.setAdapter(adapArea);

            // Picking an area reloads the position types for it. The spinner also reports the
            // setSelection made at the end of loading an entry, which is how the saved position
            // type gets shown under the saved area.
            spiArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected item's id becomes areaId; for the placeholder that id is 0.
                    KeyValue kv=adapArea.getItem(spiArea.getSelectedItemPosition());
                    areaId=Integer.valueOf(kv.getValue());
                    loadPositionTypeSpinner();
                }

                public void onItemSelected(AdapterView<?> parent) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Hiding the end date while the switch is on matches the save rule: a current job
            // skips the end-date check and sends an empty "fechaegreso".
            swCurrentJob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Switch sw = (Switch)v;
                    if (sw.isChecked()){
                        etEndDate.setVisibility(View.GONE);
                        lblEndDate.setVisibility(View.GONE);
                    }else{
                        etEndDate.setVisibility(View.VISIBLE);
                        lblEndDate.setVisibility(View.VISIBLE);
                    }
                }
            });

            if (bundleData != null){
                // The literal string "null" counts as no entry, so the form stays in new mode with
                // Delete hidden.
                if (bundleData.containsKey("info") && !"null".equals(bundleData.getString("info"))) {
                    info = new JSONObject(bundleData.getString("info"));
                    // From here on, a save sends the edit type together with this entry's id.
                    opeType=Utils.OPERATION_TYPE_EDIT;
                    idExperience = info.getInt("id");
                    btnDelete.setVisibility(View.VISIBLE);

                    // Each optional field is copied only when its key exists, isn't JSON null and
                    // isn't empty; otherwise the control keeps its default.
                    if (info.has("empresa") && !info.isNull("empresa") && ! info.getString("empresa").isEmpty() )
                        etCompany.setText(info.getString("empresa"));
                    if (info.has("industria") && !info.isNull("industria") && ! info.getString("industria").isEmpty() ){
                        // Items are matched by their value string, so "industria" must hold the
                        // industry id, not its name. With no match the placeholder stays selected.
                        for(int i = 0; i < adapIndustry.getCount();i++){
                            KeyValue kv = adapIndustry.getItem(i);
                            if (kv.getValue().equals(info.getString("industria"))){
                                spiIndustry.setSelection(i);
                                break;
                            }
                        }
                    }
                    if (info.has("pais") && !info.isNull("pais") && ! info.getString("pais").isEmpty() ) {
                        for(int i = 0; i < adapCountry.getCount();i++){
                            KeyValue kv = adapCountry.getItem(i);
                            if (kv.getValue().equals(info.getString("pais"))){
                                spiCountry.setSelection(i);
                                break;
                            }
                        }
                    }
                    if (info.has("telefono") && !info.isNull("telefono") && ! info.getString("telefono").isEmpty() )
                        etPhoneNumbers.setText(info.getString("telefono"));
                    if (info.has("ultimocargo") && !info.isNull("ultimocargo") && ! info.getString("ultimocargo").isEmpty() )
                        etPosition.setText(info.getString("ultimocargo"));
                    // getInt also accepts numeric strings such as "7". A non-numeric value throws
                    // JSONException and ends in the catch below.
                    if (info.has("areid") && !info.isNull("areid") && ! info.getString("areid").isEmpty() )
                        areaId=info.getInt("areid");
                    if (info.has("categoriacargo") && !info.isNull("categoriacargo") && ! info.getString("categoriacargo").isEmpty() )
                        posTypeId=info.getInt("categoriacargo");
                    if (info.has("funcyresp") && !info.isNull("funcyresp") && !info.getString("funcyresp").isEmpty())
                        etResponsabilities.setText(info.getString("funcyresp"));
                    if (info.has("actualtrabajo_id") && !info.isNull("actualtrabajo_id") && ! info.getString("actualtrabajo_id").isEmpty() ){
                        String status = info.getString("actualtrabajo_id");
                        //19: trabaja aquí, 20:ya no trabaja
                        switch (status){
                            case Utils.AFFIRMATIVE:
                                swCurrentJob.setChecked(true);
                                etEndDate.setVisibility(View.GONE);
                                lblEndDate.setVisibility(View.GONE);
                                break;
                            case Utils.NEGATIVE:
                                swCurrentJob.setChecked(false);
                                etEndDate.setVisibility(View.VISIBLE);
                                lblEndDate.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    if (info.has("fechaingreso") && !info.isNull("fechaingreso") && ! info.getString("fechaingreso").isEmpty() ) {
                        etStartDate.setText(info.getString("fechaingreso"));
                        // The text is shown as it arrives and also parsed as dd/MM/yyyy, so the
                        // picker opens on that day.
                        startDate = Formatos.stringToDate(info.getString("fechaingreso"), "dd/MM/yyyy");
                    }
                    if (info.has("fechaegreso") && !info.isNull("fechaegreso") && ! info.getString("fechaegreso").isEmpty() ) {
                        etEndDate.setText(info.getString("fechaegreso"));
                        endDate = Formatos.stringToDate(info.getString("fechaegreso"), "dd/MM/yyyy");
                    }
                    if (info.has("sueldomonto") && !info.isNull("sueldomonto") && ! info.getString("sueldomonto").isEmpty() )
                        etSalary.setText(info.getString("sueldomonto"));
                    if (info.has("sueldomoneda") && !info.isNull("sueldomoneda") && ! info.getString("sueldomoneda").isEmpty() )
                        etCurrency.setText(info.getString("sueldomoneda"));
                    if (info.has("motivoretiro") && !info.isNull("motivoretiro") && ! info.getString("motivoretiro").isEmpty() )
                        etReason.setText(info.getString("motivoretiro"));

                    // The area is selected last, after areaId and posTypeId are set, so the area
                    // listener rebuilds the position types with posTypeId preselected. Values are
                    // compared as integers, so every area item value must be numeric.
                    for(int i = 0;i < adapArea.getCount();i++){
                        KeyValue item = adapArea.getItem(i);
                        if (Integer.valueOf(item.getValue()).equals(areaId)){
                            spiArea.setSelection(i);
                            break;
                        }
                    }
                }
            }
        }catch (JSONException e){
            // The fragment is closed instead of showing a half-filled form. The listeners below
            // are still attached.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity)getActivity()).closeCurrentFragment();
        }

        // Each tap parses the current text, if any, back into startDate so the picker opens on the
        // shown date. With no date yet, DateDialog gets only the tapped field.
        etStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etStartDate.getText() != null && !etStartDate.getText().toString().isEmpty()) {
                    startDate = Formatos.stringDisplayToDate(etStartDate.getText().toString());
                }
                DateDialog dateDialog;
                if (startDate != null) {
                    cal.setTime(startDate);
                    dateDialog = new DateDialog(v, cal);
                }else{
                    dateDialog = new DateDialog(v);
                }
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                dateDialog.show(fragmentTransaction,"DatePicker");
            }
        });

        // Works like the start-date field, using endDate.
        etEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etEndDate.getText() != null && !etEndDate.getText().toString().isEmpty()) {
                    endDate = Formatos.stringDisplayToDate(etEndDate.getText().toString());
                }
                DateDialog dateDialog;
                if (endDate != null) {
                    cal.setTime(endDate);
                    dateDialog = new DateDialog(v, cal);
                }else{
                    dateDialog = new DateDialog(v);
                }
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                dateDialog.show(fragmentTransaction,"DatePicker");
            }
        });

        // Validates every field in one pass so all error labels update together, writing each
        // valid value into params. The request starts only when no check failed.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    boolean hasErrors = false;

                    // A new entry puts no "id".
                    if (idExperience > 0)
                    {
                        params.put("id", Integer.valueOf(idExperience).toString());
                    }
                    if (etCompany.getText().toString().isEmpty()) {
                        errorCompany.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }else{
                        errorCompany.setVisibility(View.INVISIBLE);
                        params.put("empresa", etCompany.getText().toString());
                    }
                    // Position 0 is the placeholder, so only a position above 0 counts as a
                    // choice.
                    if (spiIndustry.getSelectedItemPosition()>0){
                        KeyValue kv=adapIndustry.getItem(spiIndustry.getSelectedItemPosition());
                        params.put("industria",kv.getValue());
                        errorIndustry.setVisibility(View.INVISIBLE);
                    }else{
                        errorIndustry.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }
                    if (spiCountry.getSelectedItemPosition()>0){
                        KeyValue kv=adapCountry.getItem(spiCountry.getSelectedItemPosition());
                        params.put("pais",kv.getValue());
                        errorCountry.setVisibility(View.INVISIBLE);
                    }
                    else{
                        errorCountry.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }
                    if (etPhoneNumbers.getText().toString().isEmpty()) {
                        errorPhoneNumbers.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }
                    else
                    {
                        errorPhoneNumbers.setVisibility(View.INVISIBLE);
                        params.put("telefono", etPhoneNumbers.getText().toString());
                    }
                    if (etPosition.getText().toString().isEmpty()) {
                        errorPosition.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    } else {
                        errorPosition.setVisibility(View.INVISIBLE);
                        params.put("ultimocargo", etPosition.getText().toString());
                    }
                    if (spiArea.getSelectedItemPosition()>0){
                        KeyValue kv=adapArea.getItem(spiArea.getSelectedItemPosition());
                        params.put("areid",kv.getValue());
                        errorArea.setVisibility(View.INVISIBLE);
                    }else{
                        errorArea.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }
                    // adapPositionType exists only after loadPositionTypeSpinner has run through
                    // the area listener.
                    if (spiPositionType.getSelectedItemPosition()>0){
                        KeyValue kv=adapPositionType.getItem(spiPositionType.getSelectedItemPosition());
                        params.put("categoriacargo",kv.getValue());
                        errorPositionType.setVisibility(View.INVISIBLE);
                    }else{
                        errorPositionType.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }
                    if (etResponsabilities.getText().toString().isEmpty()) {
                        errorResponsabilities.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    } else {
                        errorResponsabilities.setVisibility(View.INVISIBLE);
                        params.put("funcyresp", etResponsabilities.getText().toString());
                    }
                    if (!etStartDate.getText().toString().isEmpty()) {
                        params.put("fechaingreso", etStartDate.getText().toString());
                        errorStartDate.setVisibility(View.INVISIBLE);
                    } else {
                        errorStartDate.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    }
                    // A current job sends an empty "fechaegreso" so the server gets no end date.
                    if (swCurrentJob.isChecked()) {
                        params.put("actualtrabajo_id", Utils.AFFIRMATIVE);
                        params.put("fechaegreso", "");
                    }else{
                        params.put("actualtrabajo_id", Utils.NEGATIVE);
                        // Both texts are parsed as dd/MM/yyyy and compared in milliseconds. With
                        // start 15/03/2020 and end 01/02/2020 the end is earlier, so the end-date
                        // message shows and nothing is sent; an equal date passes.
                        if (!etEndDate.getText().toString().isEmpty()) {
                            //Validate end date
                            if (Formatos.stringToDate(etEndDate.getText().toString(), "dd/MM/yyyy").getTime() < Formatos.stringToDate(etStartDate.getText().toString(), "dd/MM/yyyy").getTime()){
                                errorEndDate.setText(getString(R.string.error_end_date));
                                errorEndDate.setVisibility(View.VISIBLE);
                                hasErrors = true;
                            }
                            else {
                                params.put("fechaegreso", etEndDate.getText().toString());
                                errorEndDate.setVisibility(View.INVISIBLE);
                            }
                        }
                        else {
                            // A past job with no end date shows errorEndDate with whatever text
                            // the label currently holds.
                            errorEndDate.setVisibility(View.VISIBLE);
                            hasErrors = true;
                        }
                    }
                    if (etSalary.getText().toString().isEmpty()) {
                        errorSalary.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    } else {
                        errorSalary.setVisibility(View.INVISIBLE);
                        params.put("sueldomonto", etSalary.getText().toString());
                    }
                    if (etCurrency.getText().toString().isEmpty()) {
                        errorCurrency.setVisibility(View.VISIBLE);
                        hasErrors = true;
                    } else {
                        errorCurrency.setVisibility(View.INVISIBLE);
                        params.put("sueldomoneda", etCurrency.getText().toString());
                    }
                    // The reason is optional and is always sent, even when empty.
                    params.put("motivoretiro", etReason.getText().toString());
                    if (!hasErrors)
                    {
                        // Only one request is tracked. A running one is cancelled so its
                        // onPostExecute won't run, then a new task starts with the current params
                        // and opeType.
                        if (ATCVWorkExperience != null)
                        {
                            if (ATCVWorkExperience.getStatus() != AsyncTask.Status.FINISHED)
                                ATCVWorkExperience.cancel(true);
                        }
                        ATCVWorkExperience = new AsyncTaskCVWorkExperience(getView().getContext());
                        ATCVWorkExperience.execute();
                    }
                }catch (Exception ex)
                {
                    // Any exception during validation or start-up shows its message as a toast.
                    showToast(ex.getMessage());
                }
            }
        });
        // Delete first asks for confirmation; the request is sent from the dialog's positive
        // button.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showConfirmAlert();
                }catch (Exception ex){
                    showToast(getString(R.string.error_generic));
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment
        // goes (a rotation, say) does not reach it; its progress dialog goes with it.
        if (ATCVWorkExperience != null && ATCVWorkExperience.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVWorkExperience.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * Uses the activity as context, so it needs the fragment to still be attached.
     */
    private void showToast(String message){
        Context context = getActivity();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * Dismisses the dialog only while it is showing and clears the field at that point, which lets
     * onPreExecute build a new dialog for the next request.
     */
    private void closeProgressDialog()
    {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * Runs one save or delete request off the main thread. It reads the fragment's opeType,
     * idExperience and params when it runs rather than when it is created, so they must not change
     * while it runs.
     */
    public class AsyncTaskCVWorkExperience extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * When doInBackground returns false, exactly one of these is set, and onPostExecute picks
         * its toast from it.
         */
        private JSONException jsonError = null;
        private customException customError = null;
        /**
         * Context from the fragment's view, used to build the progress dialog.
         */
        Context mContext;

        AsyncTaskCVWorkExperience(Context context)
        {
            mContext=context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Only a delete appends the entry id after the operation type. Deleting entry 42
                // gives two segments, the type and then "42", while the other values go along in
                // params.
                Vector<String> pathParams = new Vector<>();
                pathParams.add(opeType);
                if (opeType.equals(Utils.OPERATION_TYPE_DELETE))
                    pathParams.add(Integer.valueOf(idExperience).toString());
                // The answer is kept in edited rather than returned, because the task's result
                // type only carries success or failure.
                edited = rest.editCV(params, "set_cv_exp_laboral", pathParams);
                return true;
            }catch (customException cex){
                customError = cex;
                return false;
            }catch (JSONException jEx){
                jsonError=jEx;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                // Not cancelable, so the user can't leave the dialog while the request runs;
                // closeProgressDialog is what ends it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            closeProgressDialog();
            // A delete that leaves the form open (refused or failed) puts it back in edit mode,
            // so the next save edits the entry.
            if (opeType.equals(Utils.OPERATION_TYPE_DELETE))
                opeType = Utils.OPERATION_TYPE_EDIT;
            // On failure a JSON error gets a generic message and a customException shows its own
            // message. On success the server answer goes to the activity, which decides what comes
            // next.
            if (!result)
            {
                if (jsonError != null)
                    showToast(getString(R.string.error_generic));
                else if (customError != null)
                    showToast(customError.getMessage());
            }else{
                ((CurriculumActivity)getActivity()).manageSimpleAnswer(edited);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Rebuilds the position types for areaId from Sinonimos, with the placeholder first, and
     * preselects the row whose id equals posTypeId. For example, posTypeId 7 with rows "3" and "7"
     * gives items [select, 3, 7] and selects position 2; with no match position 0 is selected.
     */
    private void loadPositionTypeSpinner(){
        Sinonimos sin=new Sinonimos(getActivity());
        rows = new Vector();
        rows = sin.getSinonimosByArea(areaId);
        items = new KeyValue[rows.size()+1];
        items[0] = new KeyValue(getString(R.string.select),"0");
        int selectedPosition =0;
        for(int i = 0;i < rows.size();i++){
            Hashtable rowInfo = (Hashtable) rows.elementAt(i);
            items[i + 1] = new KeyValue(rowInfo.get("titulo").toString(), rowInfo.get("id").toString());
            // posTypeId is turned into a string so it can be compared with the row's id text.
            if (Integer.valueOf(posTypeId).toString().equals(rowInfo.get("id").toString()))
                selectedPosition = i + 1;
        }
        adapPositionType = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapPositionType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiPositionType.setAdapter(adapPositionType);
        spiPositionType.setSelection(selectedPosition);
    }

    /**
     * Cancel only closes the dialog and leaves opeType unchanged. Delete switches to the delete
     * type, adds the id and starts the task the same way save does, so any keys already in params
     * are sent too.
     */
    private void showConfirmAlert(){
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.btn_delete))
                .setMessage(getString(R.string.are_you_sure_delete_work))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.btn_delete),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Set before the task starts, because doInBackground reads opeType when it
                        // runs to build the path.
                        opeType=Utils.OPERATION_TYPE_DELETE;

                        if (idExperience > 0) {
                            params.put("id", Integer.valueOf(idExperience).toString());
                        }
                        if (ATCVWorkExperience != null)
                        {
                            if (ATCVWorkExperience.getStatus() != AsyncTask.Status.FINISHED)
                                ATCVWorkExperience.cancel(true);
                        }
                        ATCVWorkExperience = new AsyncTaskCVWorkExperience(getView().getContext());
                        ATCVWorkExperience.execute();
                    }
                })
                .show();
    }

}
