/*
 * Lets the user edit the address section of a curriculum: country, province, city, zip code and
 * street. Countries come from the local Paises table. Choosing one loads its provinces through
 * loadEstadosSpinner, and choosing a province loads its cities through loadCiudadesSpinner; when a
 * province has no cities, a free-text city field replaces the city spinner. Values from the "info"
 * argument set countryId, estId and ciuId before this cascade runs, so each level can restore its
 * saved choice. On save, the form is checked and copied into params, then AsyncTaskCVAddress
 * geocodes a comma-joined address, posts to set_cv_direccion and gives the reply to
 * CurriculumActivity.manageSimpleAnswer.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Ciudades;
import com.jalsatec.users.database.models.Estados;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CVAddressFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CVAddressFragment extends Fragment {
    private EditText etAddress;
    private EditText etZipCode;
    private EditText etCity;
    private TextView errorCountry;
    private TextView errorProvince;
    private TextView errorCity;
    private TextView errorAddress;
    private Spinner spiCountry;
    private Spinner spiProvince;
    private Spinner spiCity;
    private Button btnSave;
    /**
     * Empty until an "info" argument fills it, so a save with no geocoder result still works
     * without one.
     */
    private JSONObject info = new JSONObject();
    /**
     * Reply from rest.editCV, written by doInBackground and read by onPostExecute.
     */
    private JSONObject edited;
    private ProgressDialog progressDialog;
    /**
     * The current save task, kept so a second save or onDestroy can cancel it while it still runs.
     */
    private CVAddressFragment.AsyncTaskCVAddress ATCVAddress;
    /**
     * Scratch holder for the rows of the last query; each loader replaces it with its own result.
     */
    private Vector rows = new Vector();
    /**
     * Request body sent to the service. It is never cleared, so a key that a later save does not
     * overwrite, such as latitud from an earlier geocode, is sent again.
     */
    private HashMap<String, String> params =  new HashMap<String, String>();
    private ArrayAdapter<KeyValue> adapCountry;
    private ArrayAdapter<KeyValue> adapProvince;
    private ArrayAdapter<KeyValue> adapCity;
    /**
     * Ids of the chosen country, province and city, where 0 means none (the value of the "select"
     * entry). The listeners compare each new choice with these to decide whether to reset the
     * levels below it.
     */
    private Integer countryId = 0;
    private Integer estId = 0;
    private Integer ciuId = 0;
    /**
     * Free-text city name from info, cleared whenever the country or province changes.
     */
    private String cityName = "";

    public CVAddressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CVAddressFragment.
     */
    public static CVAddressFragment newInstance() {
        return new CVAddressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_address, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();

        try {
            etCity = (EditText) getView().findViewById(R.id.etCity);
            etZipCode = (EditText) getView().findViewById(R.id.etZipCode);
            etAddress = (EditText) getView().findViewById(R.id.etAddress);
            errorAddress = (TextView) getView().findViewById(R.id.errorAddress);
            spiCountry = (Spinner)getView().findViewById(R.id.spiCountry);
            spiProvince = (Spinner)getView().findViewById(R.id.spiProvince);
            errorProvince = (TextView) getView().findViewById(R.id.errorProvince);
            spiCity = (Spinner)getView().findViewById(R.id.spiCity);
            errorCity = (TextView) getView().findViewById(R.id.errorCity);
            btnSave = (Button)getView().findViewById(R.id.btnSave);

            // se cargan los paises.
            final Paises paises = new Paises(getActivity());
            Hashtable p = new Hashtable();
            p.put("orderby", "pais");
            rows = new Vector();
            rows = paises.select(p);

            // One slot more than the rows, because index 0 is the "select" placeholder with value
            // "0": three countries give four entries, and country i sits at i+1.
            KeyValue[] arrCountries = new KeyValue[rows.size()+1];
            arrCountries[0] = new KeyValue(getString(R.string.select), "0");

            for(int i=0; i < rows.size(); i++){
                Hashtable row = (Hashtable) rows.elementAt(i);
                arrCountries[i+1] = new KeyValue(row.get("pais").toString(), row.get("paiid").toString());
            }

            adapCountry = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, arrCountries);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);
            errorCountry = (TextView) getView().findViewById(R.id.errorCountry);

            spiCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    KeyValue cSelected = adapCountry.getItem(parent.getSelectedItemPosition());
                    // Lower levels are reset only when the id really changes. When info restored
                    // the country, countryId was set to the same id first, so the saved estId and
                    // ciuId survive this callback.
                    if(cSelected != null && !Integer.valueOf(cSelected.getValue()).equals(countryId)) {
                        estId = 0;
                        spiProvince.setSelection(0);
                        ciuId = 0;
                        cityName = "";
                        etCity.setText("");
                        spiCity.setSelection(0);

                        countryId = Integer.valueOf(cSelected.getValue());

                        // This first choice between the city spinner and free text is made again
                        // by loadCiudadesSpinner once a province is known.
                        if(paises.hasCities(countryId)){
                            spiCity.setVisibility(View.VISIBLE);
                            etCity.setVisibility(View.GONE);
                        }else{
                            spiCity.setVisibility(View.GONE);
                            etCity.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs on every callback, even for the same country, so the province adapter
                    // is rebuilt each time.
                    loadEstadosSpinner();

                }

                public void onItemSelected(AdapterView<?> adapterView) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // A literal "null" string counts as no info at all, like a missing key.
            if(args.containsKey("info") && !"null".equals(args.getString("info"))){
                info = new JSONObject(args.getString("info"));

                // A JSON null reads back as the string "null", so both it and an empty value fall
                // back to the default country.
                if(info.has("dirpais") && !"null".equals(info.getString("dirpais")) && !info.getString("dirpais").isEmpty())
                    countryId = info.getInt("dirpais");
                else
                    countryId = Utils.VENEZUELA_ID; // default country

                if(info.has("estid") && !"null".equals(info.getString("estid")) && !info.getString("estid").isEmpty())
                    estId = info.getInt("estid");

                if(info.has("ciuid") && !"null".equals(info.getString("ciuid")) && !info.getString("ciuid").isEmpty())
                    ciuId = info.getInt("ciuid");

                if(info.has("ciuid_text") && !"null".equals(info.getString("ciuid_text")) && !info.getString("ciuid_text").isEmpty()){
                    cityName = info.getString("ciuid_text");
                    etCity.setText(cityName);
                }

                // Starts at 1 to skip the placeholder; with no matching id the spinner stays on
                // "select".
                for (int i = 1; i < adapCountry.getCount(); i++) {
                    KeyValue c = adapCountry.getItem(i);
                    if (countryId != null && Integer.valueOf(c.getValue()).equals(countryId)) {
                        spiCountry.setSelection(i);
                        break;
                    }
                }

                // Only a literal "null" is skipped here, so an empty zip code or street is copied
                // in as it is.
                if(info.has("codigopostal") && !"null".equals(info.getString("codigopostal")))
                    etZipCode.setText(info.getString("codigopostal"));

                if(info.has("dircalle") && !"null".equals(info.getString("dircalle")))
                    etAddress.setText(info.getString("dircalle"));

            }

        }catch (JSONException je){
            // Bad JSON in info shows a toast and asks the activity to close this fragment.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity)getActivity()).closeCurrentFragment();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean error = false;
                String fullAddress  = "";

                try {
                    // Each level that passes overwrites the zoom: country 6, province 9, city 12,
                    // so the most specific level wins. Country, province and city give 12; the
                    // country alone gives 6; an empty form keeps 10.
                    Integer addressZoom = 10;

                    if(spiCountry.getSelectedItemPosition() > 0) {
                        KeyValue pSelected = adapCountry.getItem(spiCountry.getSelectedItemPosition());
                        params.put("dirpais", pSelected.getValue());
                        // The lookup string grows from general to specific by putting ",part" in
                        // front. City C, province P and country N give ",C,P,N", and the leading
                        // comma is removed further down.
                        fullAddress = "," + pSelected.getSpinnerText();
                        addressZoom = 6;
                        errorCountry.setVisibility(View.INVISIBLE);
                    }else{
                        errorCountry.setVisibility(View.VISIBLE);
                        error = true;
                    }

                    // Position 0 is also accepted when the province list holds only the
                    // placeholder, that is, the country has no provinces; estid is then sent as
                    // "0".
                    if(spiProvince.getSelectedItemPosition() > 0 || (spiProvince.getSelectedItemPosition() == 0 && adapProvince.getCount() == 1)){
                        KeyValue eSelected = adapProvince.getItem(spiProvince.getSelectedItemPosition());
                        params.put("estid", eSelected.getValue());

                        // A province named like its country is left out of the lookup string, so
                        // the name is not repeated, and the zoom stays at 6.
                        if(!eSelected.getSpinnerText().equals(adapCountry.getItem(spiCountry.getSelectedItemPosition()).getSpinnerText())){
                            fullAddress = "," + eSelected.getSpinnerText() + fullAddress;
                            addressZoom = 9;
                        }
                        errorProvince.setVisibility(View.INVISIBLE);
                    }else{
                        errorProvince.setVisibility(View.VISIBLE);
                        error = true;
                    }

                    // The city is checked through etCity even when the spinner shows, because the
                    // city spinner copies the chosen name into etCity.
                    if(etCity.getText().toString().equals("")){
                        errorCity.setVisibility(View.VISIBLE);
                        error = true;
                    }else{
                        // A city picked from the spinner sends its id; a typed city sends ciuid
                        // "0" with the name in dirciudad.
                        if(spiCity != null && spiCity.getVisibility() == View.VISIBLE){
                            KeyValue cSelected = adapCity.getItem(spiCity.getSelectedItemPosition());
                            params.put("ciuid", cSelected.getValue());
                        }else
                            params.put("ciuid", "0");

                        params.put("dirciudad", etCity.getText().toString());
                        fullAddress = "," + etCity.getText().toString() + fullAddress;
                        addressZoom = 12;
                    }

                    // The zip code is optional; an empty value is sent as well.
                    params.put("codigopostal", etZipCode.getText().toString());

                    if (etAddress.getText().toString().isEmpty()) {
                        errorAddress.setVisibility(View.VISIBLE);
                        error = true;
                    } else {
                        errorAddress.setVisibility(View.GONE);
                        params.put("dircalle", etAddress.getText().toString());
                    }

                    // Removes only the leading comma; if no part was added, the empty string stays
                    // empty.
                    fullAddress = fullAddress.replaceFirst(",", "");

                    if (!error) {
                        if (ATCVAddress != null && ATCVAddress.getStatus() != AsyncTask.Status.FINISHED)
                            ATCVAddress.cancel(true);

                        // The task looks the address up before it saves.
                        ATCVAddress = new AsyncTaskCVAddress(getView().getContext());
                        // The task reads the address as its first argument and the zoom as its
                        // second.
                        ATCVAddress.execute(fullAddress, addressZoom.toString());
                    }
                }catch(Exception e1){
                    // Any other failure while building the request shows the exception message as
                    // a toast.
                    showToast(e1.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment
        // goes (a rotation, say) does not reach it; its progress dialog goes with it.
        if (ATCVAddress != null && ATCVAddress.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVAddress.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is dropped after dismissal so the next onPreExecute builds a new one.
     */
    private void closeProgressDialog() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds the province list for countryId with the same placeholder layout as the countries,
     * and preselects the entry whose id matches estId, or the placeholder if none does.
     */
    private void loadEstadosSpinner(){
        final Estados states = new Estados(getActivity());
        rows = new Vector();
        rows = states.getEstadosByPais(countryId);
        KeyValue[] arrStates = new KeyValue[rows.size()+1];
        arrStates[0] = new KeyValue(getString(R.string.select), "0");

        int pos = 0;

        for(int i=0; i < rows.size(); i++){
            Hashtable row = (Hashtable) rows.elementAt(i);
            arrStates[i+1] = new KeyValue(row.get("estado").toString(), row.get("estid").toString());

            // Ids are compared as strings, since the rows hold untyped values.
            if(estId != null && estId.toString().equals(row.get("estid").toString()))
                pos = i+1;
        }

        adapProvince = new ArrayAdapter< KeyValue>(getActivity(), android.R.layout.simple_spinner_item, arrStates);
        adapProvince.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiProvince.setAdapter(adapProvince);

        // se carga el spinner con sus eventos.
        spiProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KeyValue cSelected = adapProvince.getItem(parent.getSelectedItemPosition());
                // Changing the province clears the city choice; picking the same one again keeps
                // the restored ciuId.
                if(!Integer.valueOf(cSelected.getValue()).equals(estId)) {
                    ciuId = 0;
                    cityName = "";
                    etCity.setText("");
                    spiCity.setSelection(0);

                    estId = Integer.valueOf(cSelected.getValue());
                }
                // Rebuilds the city list on every province callback, which also chooses between
                // the spinner and free text.
                loadCiudadesSpinner();
            }

            public void onItemSelected(AdapterView<?> adapterView) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Setting the selection fires the listener above, which carries the cascade down to the
        // cities.
        spiProvince.setSelection(pos);
    }

    /**
     * Cities of estId fill the spinner with the placeholder first and ciuId preselected. This
     * visibility choice overrides the one made from the country.
     */
    private void loadCiudadesSpinner(){
        final Ciudades cities = new Ciudades(getActivity());
        rows = new Vector();
        rows = cities.getCiudadesByEstado(estId);

        // With no cities, the user types the name, and save sends ciuid "0".
        if(rows.size() > 0){
            KeyValue[] arrCities = new KeyValue[rows.size()+1];
            arrCities[0] = new KeyValue(getString(R.string.select), "0");

            int pos = 0;

            for(int i=0; i < rows.size(); i++){
                Hashtable row = (Hashtable) rows.elementAt(i);
                arrCities[i+1] = new KeyValue(row.get("ciudad").toString(), row.get("ciuid").toString());

                if(ciuId != null && ciuId.toString().equals(row.get("ciuid").toString()))
                    pos = (i+1);
            }

            adapCity = new ArrayAdapter< KeyValue>(getActivity(), android.R.layout.simple_spinner_item, arrCities);
            adapCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCity.setAdapter(adapCity);

            // se carga el spinner con sus eventos.
            spiCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    KeyValue cSelected = adapCity.getItem(parent.getSelectedItemPosition());
                    // The placeholder leaves etCity alone, so a restored or typed name is not
                    // wiped.
                    if(!Integer.valueOf(cSelected.getValue()).equals(0))
                        etCity.setText(cSelected.getSpinnerText());
                }

                public void onItemSelected(AdapterView<?> adapterView) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Selecting fires the listener, so a restored ciuId also puts its name into etCity.
            spiCity.setSelection(pos);
            spiCity.setVisibility(View.VISIBLE);
            etCity.setVisibility(View.GONE);
        }else{
            etCity.setVisibility(View.VISIBLE);
            spiCity.setVisibility(View.GONE);
        }
    }

    /**
     * This looks the address up and sends params to the set_cv_direccion service off the UI thread,
     * and hands the reply to the activity.
     */
    public class AsyncTaskCVAddress extends AsyncTask<String, Integer, Boolean> {
        /**
         * The view's context, used for the geocoder and the progress dialog.
         */
        Context mContext;
        /**
         * Set on the background thread and read in onPostExecute to pick the message: jsonError
         * gives the generic error, customError its own message.
         */
        private JSONException jsonError = null;
        private customException customError = null;

        AsyncTaskCVAddress(Context c)
        {
            mContext = c;
        }

        /**
         * Override this method to perform a computation on a background thread.
         *
         * @param lookup The address to look up, then the zoom that goes with its coordinates.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Boolean doInBackground(String... lookup) {
            try {
                Geocoder geocoder = new Geocoder(mContext);

                // If the lookup throws, its message is shown and nothing is saved. With no
                // result, the coordinates stored in info are reused instead.
                List<Address> addressList = geocoder.getFromLocationName(lookup[0], 1);
                // At most one match is asked for, and only the first is used.
                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);
                    Double latitude = address.getLatitude();
                    Double longitude = address.getLongitude();
                    params.put("latitud", latitude.toString());
                    params.put("longitud", longitude.toString());
                    // The zoom from the form goes out only with new coordinates; the fallback
                    // below uses the stored zoom.
                    params.put("zoom", lookup[1]);
                }else{
                    // intentaremos utilizar la direccion que ya se tenia en la BD.
                    if(info.has("latitud") && !"null".equals(info.getString("latitud")) && !info.getString("latitud").isEmpty())
                        params.put("latitud", info.getString("latitud"));

                    if(info.has("longitud") && !"null".equals(info.getString("longitud")) && !info.getString("longitud").isEmpty())
                        params.put("longitud", info.getString("longitud"));

                    if(info.has("zoom") && !"null".equals(info.getString("zoom")) && !info.getString("zoom").isEmpty())
                        params.put("zoom", info.getString("zoom"));
                }

                edited = rest.editCV(params, "set_cv_direccion");
                return true;
            } catch (customException e) {
                customError = e;
                return false;
            } catch (JSONException e) {
                jsonError = e;
                return false;
            } catch (IOException e) {
                // An IOException from the geocoder or the request is wrapped so its message
                // reaches the user.
                customError = new customException(e.getMessage());
                return false;
            }
        }
        @Override
        protected void onPreExecute()
        {
            //set up dialog
            if(progressDialog == null){
                // A dialog is made only when none is showing, so a repeated save reuses the
                // current one. It cannot be cancelled, so the user waits for the reply.
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();

                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values)
        {}

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog closes before either outcome is reported.
            closeProgressDialog();
            if (!success) {
                if (jsonError != null){
                    showToast(getString(R.string.error_generic));
                }else if(customError != null){
                    showToast(customError.getMessage());
                }
            }else{
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }
    }
}
