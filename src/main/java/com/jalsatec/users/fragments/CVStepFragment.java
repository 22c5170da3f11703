/*
 * Builds and validates the personal-data step of a CV wizard. It fetches the stored CV through
 * rest.getAllCV, fills the name, address, gender and birth date, and fills a cascading country,
 * province and city picker from local tables. Selecting a country reloads the provinces, and
 * selecting a province reloads the cities. The shared fields countryId, estId, ciuId and cityName
 * carry the stored or chosen ids between these reloads, so they are read from the CV before the
 * country selection is set. On save every required field is checked, then AsyncTaskStep1 posts the
 * params map through rest.setCVWizard behind a blocking dialog and, on a successful reply, asks
 * GeneralActivity to move to step 2.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Ciudades;
import com.jalsatec.users.database.models.Estados;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.database.models.Valores;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVStepFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings; onActivityCreated reads them
     * back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private EditText etBirthdate,etName,etLastname,etCity,etAddress,etZipCode,etID;
    private Spinner spiCountry,spiProvince,spiCity,spiCitizenship,spiMaritalStatus,spiGender;
    private Switch swLicense,swCar,swChildren;
    /**
     * Reply of the save call. It is written by the background thread in doInBackground and read on
     * the main thread in onPostExecute, after that write has finished.
     */
    private JSONObject edited;
    /**
     * Reused by the birth-date picker: it is set to the current birth date before a DateDialog is
     * built from it.
     */
    private Calendar cal = Calendar.getInstance();
    private TextView errorBirthdate,errorProvince,errorCountry,errorCity,errorAddress,errorName,errorLastname;
    private TextView errorID,errorMaritalStatus,errorGender,errorCitizenship, errorArea, errorAvailability;
    private Button btnSave;
    private AsyncTaskStep1 ATStep1;
    private ArrayAdapter<KeyValue> adapProvince,adapCity,adapGender,adapMaritalStatus,adapCitizenship, adapCountry;
    private CVBasicInfoFragment.AsyncTaskCVBasicInfo ATCVBasicInfo;
    /**
     * Reply of rest.getAllCV and its parts: summary is its items object, dBasica the basica object
     * with the personal data, and dEtudio the estudios array. dBasica starts as an empty object,
     * so the gender and birth-date lookups after the success check find no keys when the fetch
     * gave nothing.
     */
    private JSONObject answer = new JSONObject();
    private JSONObject summary = new JSONObject();
    private JSONObject dBasica = new JSONObject();
    private JSONArray dEtudio = new JSONArray();
    private JSONArray dTelefonos = new JSONArray();
    /**
     * Scratch list for rows returned by the local table queries; each loader replaces it, so its
     * contents only hold until the next query.
     */
    private Vector rows=new Vector();
    private Exception e = null;
    private customException c = null;
    /**
     * Form values for the save request, keyed by the server's field names and filled one field at
     * a time by the save handler.
     */
    private HashMap<String,String> params = new HashMap<>();
    /**
     * Birth date last parsed from the stored CV or from the birth-date field; null when none was
     * parsed, which opens the picker without a preset date.
     */
    private Date fechaNac = null;
    /**
     * Ids of the current country, province and city, where 0 means none chosen. They start from
     * the stored CV, and a change at a higher level resets the lower ones, so a province id is
     * cleared when its country changes.
     */
    private Integer estId = 0, ciuId = 0, countryId = 0;
    /**
     * Free-text city from the stored CV, or empty after a country or province reset.
     */
    private String cityName = "";
    private JSONObject info;

    public CVStepFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CVStepFragment.
     */
    public static CVStepFragment newInstance(String param1, String param2) {
        CVStepFragment fragment = new CVStepFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getArguments();

        try{

            // The stored CV is fetched synchronously before any widget is bound; its reply
            // supplies the values filled in further down.
            answer = rest.getAllCV();
            etBirthdate = (EditText)getView().findViewById(R.id.etBirthdate);
            // Not focusable by touch, so a tap reaches the click listener that opens the date
            // picker instead of the keyboard.
            etBirthdate.setFocusableInTouchMode(false);
            errorBirthdate = (TextView)getView().findViewById(R.id.errorBirthdate);
            etCity = (EditText)getView().findViewById(R.id.etCity);
            etAddress = (EditText)getView().findViewById(R.id.etAddress);
            etZipCode = (EditText)getView().findViewById(R.id.etZipCode);
            TextView infoText = (TextView) getView().findViewById(R.id.infoText);
            infoText.setText(R.string.missing_data_subtitle);
            etName = (EditText) getView().findViewById(R.id.etName);
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
            // Advances the progress bar by 25 units for this step.
            progressBar.incrementProgressBy(25);
            // Each edit of the name passes through Utils.sanitizeCharacters with the live
            // Editable, so any change it makes lands directly in the field; last name and address
            // get the same watcher.
            etName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Utils.sanitizeCharacters(s);
                }
            });

            errorName = (TextView)getView().findViewById(R.id.errorName);

            etLastname = (EditText)getView().findViewById(R.id.etLastname);
            etLastname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Utils.sanitizeCharacters(s);
                }
            });


            errorLastname = (TextView)getView().findViewById(R.id.errorLastname);
            etAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Utils.sanitizeCharacters(s);
                }
            });

            errorAddress = (TextView)getView().findViewById(R.id.errorAddress);
            spiProvince = (Spinner)getView().findViewById(R.id.spiProvince);
            errorProvince = (TextView)getView().findViewById(R.id.errorProvince);
            spiCity = (Spinner)getView().findViewById(R.id.spiCity);
            errorCity = (TextView)getView().findViewById(R.id.errorCity);


            btnSave = (Button)getView().findViewById(R.id.btnSave);
            spiGender = (Spinner)getView().findViewById(R.id.spiGender);
            // Gender options are the rows of the local values table whose patron is VAL_SEXO_CV,
            // ordered by display name.
            Valores opGender = new Valores(getActivity());
            rows = new Vector();
            Hashtable<String, Object> fields = new Hashtable();
            fields.put("orderby","nombre_display");
            Hashtable<String, String> where = new Hashtable<>();
            where.put("patron","VAL_SEXO_CV");
            fields.put("where",where);
            rows = opGender.select(fields);
            // Slot 0 holds the Select placeholder with value 0, so row i lands at index i+1; for
            // example, 2 rows give an array of 3 entries.
            KeyValue[] kvGender = new KeyValue[rows.size()+1];
            kvGender[0] = new KeyValue(getString(R.string.select),"0");
            for (int i = 0,j=1; i < rows.size();i++,j++) {
                Hashtable mapa = (Hashtable)rows.elementAt(i);
                kvGender[j] = new KeyValue(mapa.get("nombre_display").toString(),mapa.get("valor").toString());
            }
            adapGender = new ArrayAdapter<KeyValue>(getActivity(),
                    android.R.layout.simple_spinner_item,kvGender);
            adapGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiGender.setAdapter(adapGender);
            errorGender = (TextView)getView().findViewById(R.id.errorGender);


            // Countries come from the local table ordered by name, again behind a placeholder at
            // index 0 with id 0.
            Paises paises = new Paises(getActivity());
            fields = new Hashtable<>();
            fields.put("orderby","pais");
            rows = paises.select(fields);
            KeyValue[] kvCountry = new KeyValue[rows.size()+1];
            kvCountry[0] = new KeyValue(getString(R.string.select),"0");
            for (int i = 0,j=1; i < rows.size();i++,j++) {
                Hashtable mapa = (Hashtable)rows.elementAt(i);
                kvCountry[j] = new KeyValue(mapa.get("pais").toString(),mapa.get("paiid").toString());
            }

            spiCountry = (Spinner)getView().findViewById(R.id.spiCountry);
            adapCountry = new ArrayAdapter<KeyValue>(getActivity(),
                    android.R.layout.simple_spinner_item,kvCountry);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);
            errorCountry = (TextView)getView().findViewById(R.id.errorCountry);
            spiCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected item is read from the adapter by position; its value is the
                    // country id as text and is parsed with Integer.valueOf.
                    KeyValue selected = adapCountry.getItem(parent.getSelectedItemPosition());
                    if(selected!=null) {
                        // Province and city state is reset only when the chosen id differs from
                        // countryId. countryId is set from the stored CV before
                        // spiCountry.setSelection runs, so the first selection keeps the stored
                        // estId, ciuId and cityName.
                        if (!Integer.valueOf(selected.getValue()).equals(countryId)) {
                            estId = 0;
                            spiProvince.setSelection(0);
                            ciuId = 0;
                            cityName = "";
                            etCity.setText("");
                            spiCity.setSelection(0);
                            countryId = Integer.valueOf(selected.getValue());
                            // Countries with cities in the local table use the city spinner; the
                            // others get the free-text city field.
                            if(paises.hasCities(countryId)) {
                                spiCity.setVisibility(View.VISIBLE);
                                etCity.setVisibility(View.GONE);
                            }
                            else {
                                spiCity.setVisibility(View.GONE);
                                etCity.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Provinces are reloaded on every country selection, even when the id is
                    // unchanged, so the province list always matches countryId.
                    loadEstadosSpinner();
                }

                public void onItemSelected(AdapterView<?> parent) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The form is filled only from a non-empty reply whose success flag is true. Otherwise
            // the fields stay blank, while the gender and birth-date steps further down still run
            // against the empty dBasica.
            if(answer != null && answer.length() > 0 && answer.getBoolean("success") == true){
                summary = answer.getJSONObject("items");
                dBasica = summary.getJSONObject("basica");
                dEtudio = summary.getJSONArray("estudios");
                // When the stored CV already lists studies, true is passed to the activity's
                // returnConfirmCVResult.
                if(dEtudio.length() > 0){
                    ((GeneralActivity)getActivity()).returnConfirmCVResult(true);
                }
                etName.setText(dBasica.getString("nombre"));
                etLastname.setText(dBasica.getString("apellido"));
                // An optional id is read only when its key exists and its text is neither the word
                // null nor empty. A missing country falls back to Utils.VENEZUELA_ID, while a
                // missing province or city keeps 0.
                if(dBasica.has("dirpais") && !"null".equals(dBasica.getString("dirpais"))
                        && !dBasica.getString("dirpais").isEmpty()){
                    countryId = dBasica.getInt("dirpais");
                }
                else{
                    countryId = Utils.VENEZUELA_ID;
                }
                if(dBasica.has("estid") && !"null".equals(dBasica.getString("estid"))
                        && !dBasica.getString("estid").isEmpty()){
                    estId = dBasica.getInt("estid");
                }
                if(dBasica.has("ciuid") && !"null".equals(dBasica.getString("ciuid"))
                        && !dBasica.getString("ciuid").isEmpty()){
                    ciuId = dBasica.getInt("ciuid");
                }
                if(dBasica.has("ciuid_text") && !"null".equals(dBasica.getString("ciuid_text"))
                        && !dBasica.getString("ciuid_text").isEmpty()) {
                    cityName = dBasica.getString("ciuid_text");
                    etCity.setText(cityName);
                }
                // The search starts at 1 to skip the placeholder. If no row matches the stored
                // country id, the spinner stays on the placeholder.
                for (int j = 1; j < adapCountry.getCount(); j++) {
                    KeyValue item = adapCountry.getItem(j);
                    if (countryId != null && Integer.valueOf(item.getValue()).equals(countryId)) {

                        spiCountry.setSelection(j);
                        break;
                    }
                }

                if(dBasica.has("dircalle") && !"null".equals(dBasica.getString("dircalle"))){
                    etAddress.setText(dBasica.getString("dircalle"));
                }

            }

            // The search starts at 0, and the placeholder's value is 0, so a stored id of 0
            // selects the placeholder. A stored id with no row leaves the spinner on its current
            // position.
            if(dBasica.has("sexo_id") && !"null".equals(dBasica.getString("sexo_id"))
                    && !dBasica.getString("sexo_id").isEmpty()){
                Integer genderId = dBasica.getInt("sexo_id");
                for(int j=0;j<adapGender.getCount();j++){
                    KeyValue item = adapGender.getItem(j);
                    if(genderId != null && Integer.valueOf(item.getValue()).equals(genderId)){

                        spiGender.setSelection(j);
                        break;
                    }
                }
            }
            else{
                spiGender.setSelection(0);
            }
            // The stored date is shown in display format in the field and is also parsed into
            // fechaNac for the picker.
            if(dBasica.has("fechanac") && !"null".equals(dBasica.getString("fechanac"))
                    && !dBasica.getString("fechanac").isEmpty()){
                etBirthdate.setText(Formatos.stringToDateString(dBasica.getString("fechanac")));
                fechaNac = Formatos.stringToDate(dBasica.getString("fechanac"));
            }
        }
        catch(Exception e){
            // Any failure while building the form, whether a missing JSON key, a bad number or a
            // cast, shows a generic message and asks the activity to close this fragment. Nothing
            // below runs then, as the fields it uses may not have been looked up yet.
            showToast(getString(R.string.error_generic_json));
            ((GeneralActivity)getActivity()).closeCurrentFragment();
            return;
        }

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


        // The date is parsed again from the field text on every tap, so a date picked earlier
        // becomes the picker's start. When parsing gives null, the picker opens without a preset.
        etBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog dialog;
                if(etBirthdate != null && etBirthdate.getText() != null){
                    fechaNac = Formatos.stringDisplayToDate(etBirthdate.getText().toString());
                }
                if(fechaNac != null){
                    cal.setTime(fechaNac);
                    dialog = new DateDialog(v,cal);
                }
                else {
                    dialog = new DateDialog(v);
                }
                dialog.show(getFragmentManager().beginTransaction(),"DatePicker");

            }
        });

        // Every check below runs even after one fails, so all missing fields show their error
        // label at once. The request only starts when none failed.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean erroresForma = false;
                    if (etName.getText().toString().isEmpty()) {
                        erroresForma = true;
                        errorName.setVisibility(View.VISIBLE);
                    }
                    else {
                        errorName.setVisibility(View.INVISIBLE);
                        params.put("nombre", etName.getText().toString());
                    }
                    if (etLastname.getText().toString().isEmpty()) {
                        erroresForma = true;
                        errorLastname.setVisibility(View.VISIBLE);
                    }
                    else {
                        errorLastname.setVisibility(View.INVISIBLE);
                        params.put("apellido",etLastname.getText().toString());
                    }
                    // Position 0 is the placeholder, so only a real choice passes; the option's
                    // value is sent, not its label.
                    if (spiGender.getSelectedItemPosition() > 0) {
                        KeyValue gender = adapGender.getItem(spiGender.getSelectedItemPosition());
                        params.put("sexo_id",gender.getValue());
                        errorGender.setVisibility(View.INVISIBLE);
                    }
                    else {
                        erroresForma = true;
                        errorGender.setVisibility(View.VISIBLE);
                    }
                    if(etBirthdate != null && !etBirthdate.getText().toString().isEmpty()) {
                        // The birth date is sent as the text shown in the field, in its display
                        // format.
                        params.put("fechanac",etBirthdate.getText().toString());
                        errorBirthdate.setVisibility(View.INVISIBLE);
                    }
                    else {
                        erroresForma = true;
                        errorBirthdate.setVisibility(View.VISIBLE);
                    }
                    if (spiCountry.getSelectedItemPosition() > 0) {
                        KeyValue country = adapCountry.getItem(spiCountry.getSelectedItemPosition());
                        params.put("dirpais",country.getValue());
                        errorCountry.setVisibility(View.INVISIBLE);
                    }
                    else {
                        erroresForma = true;
                        errorCountry.setVisibility(View.VISIBLE);
                    }
                    /** Manejo para Provincia/Estado **/
                    if (spiProvince.getSelectedItemPosition() > 0 || (spiProvince.getSelectedItemPosition() == 0 && adapProvince.getCount() == 1)) {
                        KeyValue province = adapProvince.getItem(spiProvince.getSelectedItemPosition());
                        params.put("estid",province.getValue());
                        String provinceName = province.getSpinnerText();
                        String countryName = adapCountry.getItem(spiCountry.getSelectedItemPosition()).getSpinnerText();
                        if(!(provinceName.equals(countryName))){
                            province.getSpinnerText();
                        }
                        errorProvince.setVisibility(View.INVISIBLE);
                    }
                    else {
                        erroresForma = true;
                        errorProvince.setVisibility(View.VISIBLE);
                    }
                    // The city is required through the text field even when the spinner is in use,
                    // because picking a city copies its name there. With the spinner shown, its
                    // selected id goes as ciuid; with the free-text field, ciuid is 0. Either way
                    // the text goes as dirciudad.
                    if(etCity.getText().toString().equals("")) {
                        erroresForma = true;
                        errorCity.setVisibility(View.VISIBLE);
                    }
                    else {
                        if(spiCity != null && spiCity.getVisibility() == View.VISIBLE) {
                            KeyValue city = adapCity.getItem(spiCity.getSelectedItemPosition());
                            params.put("ciuid",city.getValue());
                        }
                        else{
                            params.put("ciuid","0");
                        }
                        params.put("dirciudad",etCity.getText().toString());
                    }
                    if(etAddress.getText().toString().isEmpty()){
                        erroresForma = true;
                        errorAddress.setVisibility(View.VISIBLE);
                    }
                    else{
                        errorAddress.setVisibility(View.GONE);
                        params.put("dircalle",etAddress.getText().toString());
                    }

                    if(!erroresForma) {
                        // A save still running is cancelled before a new one starts, so only the
                        // newest task reaches onPostExecute.
                        if(ATStep1 != null && ATStep1.getStatus() != AsyncTask.Status.FINISHED){
                            ATStep1.cancel(true);
                        }
                        ATStep1 = new AsyncTaskStep1(getView().getContext());
                        ATStep1.execute();

                    }
                }
                catch(Exception ex){
                    // Any exception while reading the form shows its message as a toast, and no
                    // request is started.
                    showToast(ex.getMessage());
                }
            }
        });
    }
    private void showToast(String message){
        Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the province list for countryId from the local table with the placeholder first,
     * and preselects the row whose estid equals the current estId. For example, with estId 7 and
     * rows for estid 3 and 7, the entries are Select, 3, 7 and index 2 is chosen; with estId 0 no
     * row matches and index 0 is kept.
     */
    private void loadEstadosSpinner() {
        Estados estados = new Estados(getActivity());
        rows = new Vector();
        rows = estados.getEstadosByPais(countryId);
        int selectedIndex = 0;
        KeyValue[] kvProvince = new KeyValue[rows.size()+1];
        kvProvince[0] = new KeyValue(getString(R.string.select),"0");
        for (int i = 0,j=1; i < rows.size();i++,j++) {
            Hashtable mapa = (Hashtable)rows.elementAt(i);
            kvProvince[j] = new KeyValue(mapa.get("estado").toString(),mapa.get("estid").toString());
            if(estId != null && estId.toString().equals(mapa.get("estid").toString())){
                selectedIndex = j;
            }
        }

        adapProvince = new ArrayAdapter<KeyValue>(getActivity(),
                android.R.layout.simple_spinner_item,kvProvince);
        adapProvince.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiProvince.setAdapter(adapProvince);
        // Follows the same reset rule as the country listener: city state is cleared only when the
        // chosen id differs from estId, so the preselection made below keeps the stored city.
        // Cities are reloaded on every selection.
        spiProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KeyValue selected = adapProvince.getItem(parent.getSelectedItemPosition());
                if(!Integer.valueOf(selected.getValue()).equals(estId)){
                    ciuId = 0;
                    cityName = "";
                    etCity.setText("");
                    spiCity.setSelection(0);
                    estId = Integer.valueOf(selected.getValue());
                }
                loadCiudadesSpinner();

            }

            public void onItemSelected(AdapterView<?> parent) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Applied after the listener is attached, so the listener handles this selection and loads
        // the cities for it.
        spiProvince.setSelection(selectedIndex);


    }

    /**
     * When the local table has cities for estId, it shows the city spinner preselected on ciuId,
     * with the placeholder first and the same index rule as the province list. When there are
     * none, it shows the free-text field instead, and adapCity is not replaced.
     */
    private void loadCiudadesSpinner() {
        Ciudades ciudades = new Ciudades(getActivity());
        rows = new Vector();
        rows = ciudades.getCiudadesByEstado(estId);
        int selectedIndex = 0;
        if(rows.size() > 0) {
            KeyValue[] kvCity = new KeyValue[rows.size() + 1];
            kvCity[0] = new KeyValue(getString(R.string.select), "0");
            for (int i = 0, j = 1; i < rows.size(); i++, j++) {
                Hashtable mapa = (Hashtable) rows.elementAt(i);
                kvCity[j] = new KeyValue(mapa.get("ciudad").toString(), mapa.get("ciuid").toString());
                if (ciuId != null && ciuId.toString().equals(mapa.get("ciuid").toString())) {
                    selectedIndex = j;
                }
            }

            adapCity = new ArrayAdapter<KeyValue>(getActivity(),
                    android.R.layout.simple_spinner_item, kvCity);
            adapCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCity.setAdapter(adapCity);
            spiCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    KeyValue selected = adapCity.getItem(parent.getSelectedItemPosition());
                    // Picking a real city copies its name into etCity, which the save checks and
                    // sends as dirciudad; the placeholder leaves the text as it is.
                    if (!Integer.valueOf(selected.getValue()).equals(0)) {
                        etCity.setText(selected.getSpinnerText());
                    }
                }

                public void onItemSelected(AdapterView<?> parent) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spiCity.setSelection(selectedIndex);
            spiCity.setVisibility(View.VISIBLE);
            etCity.setVisibility(View.GONE);
        }
        else{
            etCity.setVisibility(View.VISIBLE);
            spiCity.setVisibility(View.GONE);
        }

    }

    /**
     * Only inflates the layout; the widgets are looked up later in onActivityCreated, once
     * getView() returns it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_step1, container, false);
    }

    @Override
    public void onDestroy() {
        // A save cancelled with cancel(true) does not reach onPostExecute, so its result does not
        // reach a fragment that is no longer attached; its dialog goes with the old window.
        if(ATStep1 != null && ATStep1.getStatus() != AsyncTask.Status.FINISHED){
            ATStep1.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * Shared by all save tasks of this fragment: onPreExecute creates it only when none exists,
     * and closeProgressDialog clears it after dismissing it.
     */
    private ProgressDialog progressDialog;

    /**
     * Sends the params map in the background and reports the outcome on the main thread. It keeps
     * its own e and c, separate from the fragment's fields of the same names, to record which
     * failure stopped it.
     */
    public class AsyncTaskStep1 extends AsyncTask<Void, Integer, Boolean> {
        private Exception e = null;
        private customException c = null;

        Context mContext;
        /**
         * The context is kept to build the progress dialog in onPreExecute.
         */
        AsyncTaskStep1(Context context){
            mContext = context;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // The qualified name is needed because this method's varargs parameter is also
                // called params and hides the fragment's map.
                edited = rest.setCVWizard(CVStepFragment.this.params,"set_cv_wizard");
            }
            catch(customException ce){
                this.c = ce;
                return false;
            }
            catch(JSONException ex){
                this.e = ex;
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread before the request. The dialog can't be dismissed by a touch or
         * the back key, so it stays until onPostExecute or onDestroy closes it.
         */
        protected void onPreExecute(){
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {

        }
        /**
         * A true result only means the call returned; the reply's success flag then decides
         * between an error toast and moving on.
         */
        protected void onPostExecute(Boolean result){
            closeProgressDialog();
            // A JSONException gives the generic message, and a customException shows its own
            // message.
            if(!result){
               if(this.e != null){
                   showToast(getString(R.string.error_generic));
               }
               else if(this.c != null){
                   showToast(c.getMessage());
               }
            }
            else if(!edited.optBoolean("success")){
                // A save the server refused, a lost session among them, keeps the step.
                showToast(getString(R.string.error_saving_data));
            }
            else {
                try {
                    ((GeneralActivity) getActivity()).StepFragment(2);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Dismisses the shared dialog and forgets it, so the next save builds a new one; a dialog that
     * is not showing is left as it is.
     */
    private void closeProgressDialog() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
