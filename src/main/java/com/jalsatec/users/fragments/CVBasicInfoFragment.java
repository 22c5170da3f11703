/*
 * Shows and saves the basic section of a CV: identity number, birth date, gender, country of
 * birth, nationality, second nationality, marital status, number of children, and whether the user
 * has a driving licence and a car. onActivityCreated fills the spinners from local tables (Valores
 * by pattern, Paises by name), then prefills every field from the JSON string passed in the
 * arguments under "info". The save button checks the required fields, writes every value into the
 * shared params map and starts AsyncTaskCVBasicInfo. That task sends params through rest.editCV on
 * a background thread and passes the reply in edited to CurriculumActivity.manageSimpleAnswer. The
 * host activity must be a CurriculumActivity, because both the error path and the success path
 * cast getActivity() to it.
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreateView inflates the layout before onActivityCreated runs, so every getView() lookup in
 * onActivityCreated finds an existing view tree.
 */
public class CVBasicInfoFragment extends Fragment {

    /**
     * Null while no dialog exists. onPreExecute creates one only when this is null, and
     * closeProgressDialog sets it back to null after dismissing it, so the next save can show a
     * new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recent save task. A new save cancels it first if it has not finished, and
     * onDestroy does the same.
     */
    private AsyncTaskCVBasicInfo ATCVBasicInfo;


    /**
     * Parsed once from the "info" argument and read only while prefilling the form.
     */
    private JSONObject info;
    /**
     * Set by doInBackground on the worker thread and read by onPostExecute on the main thread.
     * AsyncTask runs these two in that order, so the reply is in place before it is passed on.
     */
    private JSONObject edited;

    /**
     * Scratch holder for each lookup query. It is replaced by every select, so it only holds the
     * result of the last query made.
     */
    private Vector rows = new Vector();
    /**
     * Request body for the save. Entries are overwritten, never removed. A task starts only when
     * every required field passed on that click, so at that point all ten keys hold the values
     * from that click.
     */
    private HashMap<String,String> params = new HashMap<String, String>();
    /**
     * Reused on each birth-date click to give the date dialog a starting date.
     */
    private Calendar cal=Calendar.getInstance();
    /**
     * Starts from the "fechanac" value in info, and is parsed again from the field's text on every
     * click.
     */
    private Date fechaNac=null;

    private EditText etID;
    private TextView errorID;
    private EditText etBirthdate;
    private TextView errorBirthdate;
    private Switch swLicense;
    private Switch swCar;
    private Spinner spiGender;
    private ArrayAdapter<KeyValue> adapGender;
    private TextView errorGender;
    private Spinner spiCountry;
    private ArrayAdapter<KeyValue> adapCountry;
    private TextView errorCountry;
    private Spinner spiCitizenship;
    private ArrayAdapter<KeyValue> adapCitizenship;
    private TextView errorCitizenship;
    private Spinner spiAnrCitizenship;
    private ArrayAdapter<KeyValue> adapAnrCitizenship;
    private Spinner spiMaritalStatus;
    private ArrayAdapter<KeyValue> adapMaritalStatus;
    private TextView errorMaritalStatus;
    private Spinner spiChildren;
    private ArrayAdapter<KeyValue> adapChildren;
    private Button btnSave;


    public CVBasicInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Adds no arguments. onActivityCreated reads getArguments() without a null check, so a caller
     * has to set a Bundle on the fragment before it is shown.
     */
    public static CVBasicInfoFragment newInstance() {
        return new CVBasicInfoFragment();
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cv_basic_info, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Runs after the view exists. It binds the widgets, loads the lookup lists, prefills from the
     * arguments and then attaches the two click listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();

        // The only checked exception caught here is a JSONException from prefilling, for example a
        // non-numeric id. It shows a toast and asks the activity to close this fragment.
        try {

            //Cédula de Identidad
            etID = (EditText) getView().findViewById(R.id.etID); errorID = (TextView) getView().findViewById(R.id.errorID);
            //Fecha de Nacimiento
            etBirthdate = (EditText) getView().findViewById(R.id.etBirthdate);
            // Keeps a tap from placing a cursor or opening the keyboard. The click listener below
            // opens the date dialog instead, and that is the way a date gets into the field.
            etBirthdate.setFocusableInTouchMode(false);
            errorBirthdate = (TextView) getView().findViewById(R.id.errorBirthdate);

            btnSave = (Button) getView().findViewById(R.id.btnSave);

            // Licencia de Conducir
            swLicense = (Switch) getView().findViewById(R.id.licenseSwitch);

            // Vehículo Propio
            swCar = (Switch) getView().findViewById(R.id.carSwitch);

            //Sexo
            spiGender = (Spinner) getView().findViewById(R.id.spiGender);
            // Each row from select is a Hashtable. Rows whose "patron" is VAL_SEXO_CV are read,
            // ordered by "nombre_display", and give a label from "nombre_display" and a value from
            // "valor".
            Valores valores = new Valores(getActivity());
            rows = new Vector();
            Hashtable query0 = new Hashtable();
            query0.put("orderby", "nombre_display");
            Hashtable where0 = new Hashtable();
            where0.put("patron", "VAL_SEXO_CV");
            query0.put("where", where0);
            rows = valores.select(query0);
            // The array has one more slot than there are rows, and slot 0 holds the placeholder
            // with value "0". For example, 2 gender rows give an array of length 3. Validation
            // rejects position 0, so only real rows can be saved.
            KeyValue[] kvGender = new KeyValue[rows.size()+1];
            kvGender[0] = new KeyValue(getString(R.string.select), "0");
            for (int i=0; i<rows.size();i++){
                Hashtable fila = (Hashtable)rows.elementAt(i);
                kvGender[i + 1] = new KeyValue(fila.get("nombre_display").toString(), fila.get("valor").toString());
            }
            adapGender = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, kvGender);
            adapGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiGender.setAdapter(adapGender);
            errorGender = (TextView) getView().findViewById(R.id.errorGender);

            //País
            Paises paises = new Paises(getActivity());
            // Countries are ordered by their "pais" name. Each item shows "pais" and carries
            // "paiid" as its value.
            Hashtable query = new Hashtable();
            query.put("orderby", "pais");
            rows = paises.select(query);
            KeyValue[] kvCountry = new KeyValue[rows.size()+1];
            kvCountry[0] = new KeyValue(getString(R.string.select), "0");
            for (int i=0; i<rows.size();i++){
                Hashtable fila = (Hashtable)rows.elementAt(i);
                kvCountry[i + 1] = new KeyValue(fila.get("pais").toString(), fila.get("paiid").toString());
            }
            //Nacimiento
            spiCountry = (Spinner) getView().findViewById(R.id.spiCountry);
            // The one kvCountry array backs three adapters: birth country, nationality and second
            // nationality. All three therefore list the same countries in the same order.
            adapCountry = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, kvCountry);
            adapCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCountry.setAdapter(adapCountry);
            errorCountry = (TextView) getView().findViewById(R.id.errorCountry);
            //Nacionalidad
            spiCitizenship = (Spinner) getView().findViewById(R.id.spiCitizenship);
            adapCitizenship = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, kvCountry);
            adapCitizenship.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiCitizenship.setAdapter(adapCitizenship);
            errorCitizenship = (TextView) getView().findViewById(R.id.errorCitizenship);

            //Doble Nacionalidad
            spiAnrCitizenship = (Spinner) getView().findViewById(R.id.spiAnrCitizenship);
            // The second nationality reuses the country list, including the placeholder. Save does
            // not validate this spinner, so leaving it at the placeholder sends "0".
            adapAnrCitizenship = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, kvCountry);
            adapAnrCitizenship.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiAnrCitizenship.setAdapter(adapAnrCitizenship);

            // Estado Civil
            spiMaritalStatus =  (Spinner) getView().findViewById(R.id.spiMaritalStatus);
            new Valores(getActivity());
            rows = new Vector();
            Hashtable query1 = new Hashtable();
            query1.put("orderby", "nombre_display");
            Hashtable where1 = new Hashtable();
            where1.put("patron", "VAL_EDOCIVIL");
            query1.put("where", where1);
            // Uses the valores object created for the gender list, this time with the VAL_EDOCIVIL
            // pattern. It follows the same placeholder-plus-rows layout.
            rows = valores.select(query1);
            KeyValue[] kvMarital = new KeyValue[rows.size()+1];
            kvMarital[0] = new KeyValue(getString(R.string.select), "0");
            for (int i=0; i<rows.size();i++){
                Hashtable fila = (Hashtable)rows.elementAt(i);
                kvMarital[i + 1] = new KeyValue(fila.get("nombre_display").toString(), fila.get("valor").toString());
            }
            adapMaritalStatus = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, kvMarital);
            adapMaritalStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiMaritalStatus.setAdapter(adapMaritalStatus);
            errorMaritalStatus = (TextView) getView().findViewById(R.id.errorMaritalStatus);

            //Numero de hijos
            spiChildren = (Spinner) getView().findViewById(R.id.spiChildren);
            rows = new Vector();
            // A fixed list, unlike the others. The placeholder is "-1" here because "0" means
            // none, and "5" is the value sent for more than four children.
            KeyValue [] kvChildren = {
                new KeyValue(getString(R.string.select), "-1"),
                new KeyValue(getString(R.string.none), "0"),
                new KeyValue("1", "1"),
                new KeyValue("2", "2"),
                new KeyValue("3", "3"),
                new KeyValue("4", "4"),
                new KeyValue("Más de 4", "5")
            };

            adapChildren = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, kvChildren);
            adapChildren.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiChildren.setAdapter(adapChildren);

            //Llenar los campos que sean necesarios
            if (args.containsKey("info")) {
                if (!"null".equals(args.getString("info"))) {
                    info = new JSONObject(args.getString("info"));
                    // cedula
                    if (info.has("cedula") && (!"null".equals(info.getString("cedula")))) {
                        etID.setText(info.getString("cedula"));
                    }
                    // sexo_id
                    if (info.has("sexo_id") && (!"null".equals(info.getString("sexo_id"))) && !info.getString("sexo_id").isEmpty()) {
                        // getInt also accepts numeric strings such as "2". A value that is not a
                        // number throws a JSONException, which closes the fragment through the
                        // catch below.
                        Integer sexo_id = info.getInt("sexo_id");
                        // Linear search comparing each item's value as an Integer. For example,
                        // sexo_id 2 selects the item whose value is "2". If nothing matches, the
                        // spinner keeps the placeholder.
                        for (int i = 0; i < adapGender.getCount(); i++) {
                            if (Integer.valueOf(adapGender.getItem(i).getValue()).equals(sexo_id)) {
                                spiGender.setSelection(i);
                                break;
                            }
                        }
                    }
                    else{
                        spiGender.setSelection(0);
                    }
                    // fechanac
                    if (info.has("fechanac") && (!"null".equals(info.getString("fechanac"))) &&!info.getString("fechanac").isEmpty()) {
                        // The same stored string gives both the display text shown in the field
                        // and the Date used to seed the picker.
                        etBirthdate.setText(Formatos.stringToDateString(info.getString("fechanac")));
                        fechaNac = Formatos.stringToDate(info.getString("fechanac"));
                    }
                    // paisnac
                    if (info.has("paisnac") && (!"null".equals(info.getString("paisnac"))) && !info.getString("paisnac").isEmpty()) {
                        // The birth country is matched against the "paiid" values held in the
                        // shared country list.
                        Integer paisnac_id = info.getInt("paisnac");
                        for (int i = 0; i < adapCountry.getCount(); i++) {
                            if (Integer.valueOf(adapCountry.getItem(i).getValue()).equals(paisnac_id)) {
                                spiCountry.setSelection(i);
                                break;
                            }
                        }
                    }
                    else{
                        spiCountry.setSelection(0);
                    }
                    // nacionalidad
                    if (info.has("nacionalidad") && (!"null".equals(info.getString("nacionalidad"))) && !info.getString("nacionalidad").isEmpty()) {
                        Integer nacionalidad_id = info.getInt("nacionalidad");
                        for (int i = 0; i < adapCitizenship.getCount(); i++) {
                            if (Integer.valueOf(adapCitizenship.getItem(i).getValue()).equals(nacionalidad_id)) {
                                spiCitizenship.setSelection(i);
                                break;
                            }
                        }
                    }
                    else{
                        spiCitizenship.setSelection(0);
                    }
                    // doblenac_pais_id
                    if (info.has("doblenac_pais_id") && (!"null".equals(info.getString("doblenac_pais_id"))) && !info.getString("doblenac_pais_id").isEmpty()) {
                        // Read here from "doblenac_pais_id", but save sends the selection under
                        // the key "doblenacionalidad".
                        Integer doblenac_pais_id = info.getInt("doblenac_pais_id");
                        for (int i = 0; i < adapAnrCitizenship.getCount(); i++) {
                            if (Integer.valueOf(adapAnrCitizenship.getItem(i).getValue()).equals(doblenac_pais_id)) {
                                spiAnrCitizenship.setSelection(i);
                                break;
                            }
                        }
                    }
                    else{
                        spiAnrCitizenship.setSelection(0);
                    }
                    // estadocivil_id
                    if (info.has("estadocivil_id") && (!"null".equals(info.getString("estadocivil_id"))) && !info.getString("estadocivil_id").isEmpty()) {
                        Integer estadocivil_id = info.getInt("estadocivil_id");
                        for (int i = 0; i < adapMaritalStatus.getCount(); i++) {
                            if (Integer.valueOf(adapMaritalStatus.getItem(i).getValue()).equals(estadocivil_id)) {
                                spiMaritalStatus.setSelection(i);
                                break;
                            }
                        }
                    }
                    else{
                        spiMaritalStatus.setSelection(0);
                    }
                    // numhijos
                    if (info.has("numhijos") && (!"null".equals(info.getString("numhijos"))) && !info.getString("numhijos").isEmpty()) {
                        // A stored 0 selects the "none" item and a stored 5 selects the
                        // more-than-four item. A stored -1 matches the placeholder.
                        Integer numhijos = info.getInt("numhijos");
                        for (int i = 0; i < adapChildren.getCount(); i++) {
                            if (Integer.valueOf(adapChildren.getItem(i).getValue()).equals(numhijos)) {
                                spiChildren.setSelection(i);
                                break;
                            }
                        }
                    }
                    else{
                        spiChildren.setSelection(0);
                    }
                    // poseelicencia_id
                    if (info.has("poseelicencia_id") && (!"null".equals(info.getString("poseelicencia_id"))) && !info.getString("poseelicencia_id").isEmpty()) {
                        // Only Utils.AFFIRMATIVE turns a switch on. Any other value leaves the
                        // switch as it was inflated.
                        if (info.getString("poseelicencia_id").equals(Utils.AFFIRMATIVE))
                            swLicense.setChecked(true);
                    }
                    // poseecarro_id
                    if (info.has("poseecarro_id") && (!"null".equals(info.getString("poseecarro_id"))) && !info.getString("poseecarro_id").isEmpty()) {
                        if (info.getString("poseecarro_id").equals(Utils.AFFIRMATIVE))
                            swCar.setChecked(true);
                    }
                }
            }
        } catch (JSONException e) {
            // The cast means the host activity must be a CurriculumActivity. The listeners below
            // are still attached after this path runs.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity) getActivity()).closeCurrentFragment();
        }

        // Eventos
        // FechaNac
        etBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog selFecha; //Creamos instancia
                if(etBirthdate.getText()!=null){
                    // Re-reads the field's text on every click, so a date picked earlier in the
                    // dialog and written to the field seeds the next opening. If parsing gives
                    // null, the dialog opens with no preset date.
                    fechaNac = Formatos.stringDisplayToDate(etBirthdate.getText().toString());
                }
                if(fechaNac!=null){
                    cal.setTime(fechaNac);
                    selFecha =new DateDialog(v,cal); //Creamos instancia
                }
                else{
                    selFecha =new DateDialog(v); //Creamos instancia
                }
                // The dialog is shown through a new transaction with the tag "DatePicker".
                selFecha.show(getFragmentManager().beginTransaction(),"DatePicker"); //Mostramos control
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Collects failures instead of returning early, so every invalid field shows
                    // its error label in one pass and every valid field clears its label.
                    boolean errores = false; //Hay errores de validación
                    // cedula
                    if (etID.getText().toString().isEmpty()) {
                        errorID.setVisibility(View.VISIBLE);
                        errores = true;
                    } else {
                        params.put("cedula", etID.getText().toString());
                        errorID.setVisibility(View.INVISIBLE);
                    }
                    // sexo_id
                    if (spiGender.getSelectedItemPosition() > 0) {
                        KeyValue aux = adapGender.getItem(spiGender.getSelectedItemPosition());
                        params.put("sexo_id", aux.getValue());
                        errorGender.setVisibility(View.INVISIBLE);
                    } else {
                        errorGender.setVisibility(View.VISIBLE);
                        errores = true;
                    }
                    // fechanac
                    if (!etBirthdate.getText().toString().isEmpty()) {
                        // The birth date is sent exactly as shown in the field, in display format,
                        // and is not converted back to the stored format.
                        params.put("fechanac", etBirthdate.getText().toString());
                        errorBirthdate.setVisibility(View.INVISIBLE);
                    } else {
                        errorBirthdate.setVisibility(View.VISIBLE);
                        errores = true;
                    }
                    // paisnac
                    if (spiCountry.getSelectedItemPosition() > 0) {
                        KeyValue aux = adapCountry.getItem(spiCountry.getSelectedItemPosition());
                        params.put("paisnac", aux.getValue());
                        errorCountry.setVisibility(View.INVISIBLE);
                    } else {
                        errorCountry.setVisibility(View.VISIBLE);
                        errores = true;
                    }
                    // nacionalidad
                    if (spiCitizenship.getSelectedItemPosition() > 0) {
                        KeyValue aux = adapCitizenship.getItem(spiCitizenship.getSelectedItemPosition());
                        params.put("nacionalidad", aux.getValue());
                        errorCitizenship.setVisibility(View.INVISIBLE);
                    } else {
                        errorCitizenship.setVisibility(View.VISIBLE);
                        errores = true;
                    }
                    // doblenacionalidad
                    KeyValue aux = adapAnrCitizenship.getItem(spiAnrCitizenship.getSelectedItemPosition());
                    params.put("doblenacionalidad", aux.getValue());
                    // estadocivil_id
                    if (spiMaritalStatus.getSelectedItemPosition() > 0) {
                        KeyValue aux2 = adapMaritalStatus.getItem(spiMaritalStatus.getSelectedItemPosition());
                        params.put("estadocivil_id", aux2.getValue());
                        errorMaritalStatus.setVisibility(View.INVISIBLE);
                    } else {
                        errorMaritalStatus.setVisibility(View.VISIBLE);
                        errores = true;
                    }
                    // numero de hijos
                    KeyValue aux3 = adapChildren.getItem(spiChildren.getSelectedItemPosition());
                    params.put("numhijos", aux3.getValue());
                    // poseelicencia_id
                    if (swLicense.isChecked()) {
                        params.put("poseelicencia_id", Utils.AFFIRMATIVE);
                    } else {
                        params.put("poseelicencia_id", Utils.NEGATIVE);
                    }
                    // poseecarro_id
                    if (swCar.isChecked()) {
                        params.put("poseecarro_id", Utils.AFFIRMATIVE);
                    } else {
                        params.put("poseecarro_id", Utils.NEGATIVE);
                    }
                    if (!errores) {
                        // An unfinished earlier task is cancelled with interruption before the new
                        // one starts. A cancelled task gets onCancelled instead of onPostExecute,
                        // so only the newest task passes a reply to the activity.
                        if (ATCVBasicInfo != null && ATCVBasicInfo.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVBasicInfo.cancel(true);
                        }
                        // The view's context is kept by the task and used to build its progress
                        // dialog.
                        ATCVBasicInfo = new AsyncTaskCVBasicInfo(getView().getContext());
                        ATCVBasicInfo.execute();
                    }
                }
                catch (Exception ex) {
                    // Any runtime failure while collecting the values is shown as a toast
                    // containing its message.
                    showToast(ex.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a save still running when the fragment goes
        // (the screen turns or closes) does not reach a detached fragment; its dialog goes too.
        if (ATCVBasicInfo != null && ATCVBasicInfo.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVBasicInfo.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * The Boolean result reports success. On failure the caught exception is kept in a field so
     * that onPostExecute, on the main thread, can choose which message to show.
     */
    public class AsyncTaskCVBasicInfo extends AsyncTask<Void, Integer, Boolean> {
        Context mContext;
        /**
         * At most one of jsonError and customError is set, and only on a run that returns false.
         */
        private JSONException jsonError=null;
        private customException customError=null;

        AsyncTaskCVBasicInfo(Context context){
            mContext=context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Runs off the main thread, sending the params map under the "set_cv_info_basica"
                // operation. A successful reply is kept in the fragment's edited field.
                edited =rest.editCV(params, "set_cv_info_basica");
            } catch (customException exc){
                customError=exc;
                return false;
            } catch (JSONException excjson){
                jsonError=excjson;
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. Dialog creation is guarded by the
            // null check, so a task started while a dialog is still open reuses that dialog.
            if(progressDialog==null){
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                // The user cannot dismiss the dialog by tapping outside it or pressing back. It
                // closes only through closeProgressDialog.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is closed before any message or reply is handled, so the toast or the
            // activity's response is not covered by it.
            closeProgressDialog();
            // A JSON failure shows the generic error text, while a customException shows its own
            // message.
            if (!result){
                if (jsonError!=null){
                    showToast(getString(R.string.error_generic));
                }
                else{
                    if(customError!=null)
                        showToast(customError.getMessage());
                }
            }
            else{
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }

        /**
         * Progress is never published, so this body is empty.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {}
    }

    private void showToast(String mensaje){
        // Uses getActivity() as the context, so it needs the fragment to still be attached to its
        // activity.
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
    }

    /**
     * This runs from onPostExecute, or from onDestroy while the task runs, after onPreExecute has
     * set progressDialog.
     */
    private void closeProgressDialog() {
        // progressDialog is set back to null only after a dialog that was still showing has been
        // dismissed, which lets the next onPreExecute create a new one.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
