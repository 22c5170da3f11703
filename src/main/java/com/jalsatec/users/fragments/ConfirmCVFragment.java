/*
 * Loads a summary of the signed-in user's CV, shows it read-only, and lets the user either confirm
 * it is current or say they want to update it. onActivityCreated starts AsyncTaskLoadSummary,
 * which calls rest.getCVSummary on a worker thread and then, on the main thread, fills fixed views
 * and inflates rows for basic data, phones, studies, experience and salary expectations before
 * revealing lytConfirmCV. The confirm button runs AsyncTaskUpdateDate, which calls
 * rest.setCVUpdateDate and reports through GeneralActivity; the deny button opens a dialog whose
 * two buttons send true or false back to the activity. Both tasks share the one progressDialog
 * field and create it only when it is null. Responses travel from doInBackground to onPostExecute
 * through the answer and updated fields, and most failures end by closing the host activity or
 * routing to login.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmCVFragment extends Fragment {

    /**
     * Looked up and set VISIBLE only after every section of a successful summary has been filled,
     * so a load that fails partway never reveals it.
     */
    private RelativeLayout lytConfirmCV;

    /**
     * Holds the "items" object taken from answer; every field shown on screen is read from here.
     */
    private JSONObject summary = new JSONObject();
    /**
     * Raw response of rest.getCVSummary, written in doInBackground and read in onPostExecute,
     * which AsyncTask runs only after doInBackground has returned.
     */
    private JSONObject answer = new JSONObject();
    /**
     * Raw response of rest.setCVUpdateDate, handed from the update task's worker thread to its
     * onPostExecute in the same way as answer.
     */
    private JSONObject updated = new JSONObject();

    /**
     * Task handles are kept so an unfinished task can be cancelled before a replacement starts and
     * again in onDestroy.
     */
    private AsyncTaskLoadSummary ATLoadSummary;
    private AsyncTaskUpdateDate ATUpdate;

    /**
     * Shared by both tasks; null means no dialog is held. Each onPreExecute builds one only when
     * this is null, so whichever task creates it sets its message.
     */
    private ProgressDialog progressDialog;

    /**
     * Takes no arguments; the fragment reads nothing from a Bundle and gets all its data from the
     * server call.
     */
    public static ConfirmCVFragment newInstance() {
        return new ConfirmCVFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_confirm_cv, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loading starts here because onPostExecute reads getView() and getActivity(), both of
        // which exist by this point.
        super.onActivityCreated(savedInstanceState);

        try{
            // An unfinished earlier load is cancelled first; rows are appended with addView, so
            // two loads finishing would list every phone and detail twice.
            if(ATLoadSummary != null && !(ATLoadSummary.getStatus() == AsyncTask.Status.FINISHED)){
                ATLoadSummary.cancel(true);
            }
            ATLoadSummary = new AsyncTaskLoadSummary(getActivity());
            ATLoadSummary.execute();
        }catch (Exception e){
            // Any failure while starting the task shows the exception's message and closes the
            // host activity instead of leaving an empty screen.
            showToast(e.getMessage());
            closeParentActivity();
        }
    }

    @Override
    public void onDestroy() {
        // Tasks cancelled with cancel(true) do not reach onPostExecute, so a late result does not
        // reach a fragment that is no longer attached; the dialog they share goes with the window.
        if(ATLoadSummary != null && !(ATLoadSummary.getStatus() == AsyncTask.Status.FINISHED)){
            ATLoadSummary.cancel(true);
        }
        if(ATUpdate != null && !(ATUpdate.getStatus() == AsyncTask.Status.FINISHED)){
            ATUpdate.cancel(true);
        }
        closeProgressDialog();
        super.onDestroy();
    }

    private void showToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The host must be a GeneralActivity; any other host makes this cast throw ClassCastException.
     */
    private void closeParentActivity(){
        ((GeneralActivity)getActivity()).closeActivity();
    }

    /**
     * Dismisses and clears the field so the next onPreExecute builds a fresh dialog; a dialog that
     * is held but not showing stays in the field.
     */
    private void closeProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Inner (non-static) class, so it reads and writes the fragment's fields and calls its helpers
     * and getString directly.
     */
    public class AsyncTaskLoadSummary extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The activity passed in from onActivityCreated; used as the dialog context and passed on
         * to AsyncTaskUpdateDate by the confirm button.
         */
        Context mContext;
        /**
         * At most one of e and c is set, recording which exception made doInBackground return
         * false; onPostExecute picks the toast text by checking which is non-null.
         */
        private Exception e = null;
        private customException c = null;

        AsyncTaskLoadSummary(Context c){
            this.mContext = c;
        }

        @Override
        protected void onPreExecute() {
            // setCancelable(false) keeps the back button from dismissing the dialog while the
            // request runs, so the user cannot act on a half-filled screen.
            if(progressDialog == null)
            {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.loading_cv_summary));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The response goes into the shared field rather than the return value; true here
                // only means no exception was thrown, not that the server reported success.
                answer = rest.getCVSummary();
                return true;
            } catch (customException c) {
                this.c = c;
                return false;
            } catch (JSONException e) {
                this.e = e;
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... process) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // JSON errors get the generic text; customException shows its own message.
            if(!success){
                if(e != null){
                    showToast(getString(R.string.error_generic));
                }else if(c != null){
                    showToast(c.getMessage());
                }
                closeProgressDialog();
                closeParentActivity();
            }else{
                boolean hasError = false;
                try {
                    // A usable response must be non-null, non-empty and carry "success" true; a
                    // missing "success" key throws JSONException and lands in the catch at the
                    // bottom.
                    if(answer != null && answer.length() > 0) {
                        if (answer.getBoolean("success")) {
                            // Every later getString or getJSONArray on a key absent from items
                            // throws JSONException, which stops filling at that point and closes
                            // the activity with the exception's message.
                            summary = answer.getJSONObject("items");
                            //Se llenan los campos con los datos, solo los que se envían en el arreglo de "confirmar CV"
                            ImageView userPhoto = getActivity().findViewById(R.id.imgUserImg);
                            // The photo path comes from session preferences; when the path is set
                            // but Utils.getImgFromPath returns null, the view keeps whatever image
                            // the layout gave it.
                            String photo =  ManagePreferences.getSessionPhoto(getActivity());
                            if(photo != null){
                                Bitmap bit = Utils.getImgFromPath(photo);
                                if(bit != null)
                                    userPhoto.setImageBitmap(Utils.getCircleBitmap(bit));
                            }
                            else
                                userPhoto.setImageBitmap(Utils.getCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.genericuser)));

                            //Se inflan los layouts que se llenarán dinámicamente
                            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            //Se llenan los campos en la pantalla
                            ((TextView)getView().findViewById(R.id.lblRegister)).setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);

                            ((TextView)getView().findViewById(R.id.lblName)).setText(summary.getString("nombre"));
                            ((TextView)getView().findViewById(R.id.lblLastName)).setText(summary.getString("apellido"));
                            ((TextView)getView().findViewById(R.id.lblemail)).setText(summary.getString("email"));
                            //Se ocultan el cambiar correo y contraseña
                            getView().findViewById(R.id.lytChangePassEmail).setVisibility(View.GONE);
                            //Se oculta la disponibilidad
                            getView().findViewById(R.id.lblAvailability).setVisibility(View.GONE);
                            // Availability, change-email and change-password parts of the shared
                            // layout are hidden because this summary does not fill them.
                            getView().findViewById(R.id.sepAvailability).setVisibility(View.GONE);

                            //Área
                            TextView lblArea = getView().findViewById(R.id.lblarea);
                            // Area and its separator are hidden when empty; otherwise the
                            // localized area label, a space and the value are joined, so a label
                            // "Area" and value "Sales" show "Area Sales".
                            if (summary.getString("area").isEmpty() || summary.isNull("area")) {
                                lblArea.setVisibility(View.GONE);
                                getView().findViewById(R.id.sepArea).setVisibility(View.GONE);
                            } else {
                                String areatxt;
                                areatxt = getString(R.string.area) + " " + summary.getString("area");
                                lblArea.setText(areatxt);
                            }

                            TextView lblSpeciality = getView().findViewById(R.id.lblSpeciality);
                            // Same rule as area but the value is shown with no label prefix.
                            if (summary.getString("especialidad").isEmpty() || summary.isNull("especialidad")) {
                                lblSpeciality.setVisibility(View.GONE);
                                getView().findViewById(R.id.sepSpeciality).setVisibility(View.GONE);
                            } else {
                                lblSpeciality.setText(summary.getString("especialidad"));
                            }

                            ((TextView)getView().findViewById(R.id.lblBasicInfo)).setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
                            // Gender, age and marital status each get one row_basic_info row, in
                            // that order, only when the key is non-null and non-empty; an absent
                            // value adds no row at all.
                            LinearLayout basics = getView().findViewById(R.id.lstBasicInfo);
                            if((!summary.isNull("genero") && !summary.getString("genero").isEmpty())) {
                                // Inflated with a null parent and attachToRoot false; the row gets
                                // its layout params from basics when addView attaches it.
                                View view2 = inflater.inflate(R.layout.row_basic_info, null, false);
                                TextView lblType = view2.findViewById(R.id.lblItem);
                                lblType.setText(getString(R.string.gender));
                                TextView lbldata = view2.findViewById(R.id.lblItemData);
                                lbldata.setText(summary.getString("genero"));
                                basics.addView(view2);
                            }

                            if((!summary.isNull("edad") && !summary.getString("edad").isEmpty())) {
                                View view2 = inflater.inflate(R.layout.row_basic_info, null, false);
                                TextView lblType = view2.findViewById(R.id.lblItem);
                                lblType.setText(getString(R.string.offer_age_group));
                                TextView lbldata = view2.findViewById(R.id.lblItemData);
                                lbldata.setText(summary.getString("edad"));
                                basics.addView(view2);
                            }

                            if((!summary.isNull("estadocivil") && !summary.getString("estadocivil").isEmpty())) {
                                View view2 = inflater.inflate(R.layout.row_basic_info, null, false);
                                TextView lblType = view2.findViewById(R.id.lblItem);
                                lblType.setText(getString(R.string.marital_status));
                                TextView lbldata = view2.findViewById(R.id.lblItemData);
                                lbldata.setText(summary.getString("estadocivil"));
                                basics.addView(view2);
                            }

                            ((TextView)getView().findViewById(R.id.lblCompleteAddress)).setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
                            // Address, zip code and country lines are hidden; lblEstate alone
                            // carries the location built below.
                            getView().findViewById(R.id.lblAddress).setVisibility(View.GONE);
                            getView().findViewById(R.id.lblZipCode).setVisibility(View.GONE);
                            getView().findViewById(R.id.lblCountryAddress).setVisibility(View.GONE);
                            TextView lblCityCountry = getView().findViewById(R.id.lblEstate);

                            // City and country are joined with " / " only when both are present:
                            // "Quito" and "Ecuador" give "Quito / Ecuador", only a country gives
                            // "Ecuador", neither gives an empty label.
                            String city = "";
                            if (!summary.getString("ciudad").isEmpty() && !summary.isNull("ciudad")) {
                                city += summary.getString("ciudad");
                            }

                            if (!summary.getString("pais").isEmpty() && !summary.isNull("pais")) {
                                if(!city.equals(""))
                                    city += " / ";
                                city += summary.getString("pais");
                            }

                            lblCityCountry.setText(city);

                            ((TextView)getView().findViewById(R.id.lblPhoneNumbers)).setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
                            // Six arrays are listed in a fixed order (habitacion, movil, oficina,
                            // fax, beeper, otro), one labelled row per entry; each key must exist
                            // as an array, and the length check only skips empty ones.
                            LinearLayout contacts = getView().findViewById(R.id.lstPhoneNumbers);

                            JSONArray array;
                            View view1;

                            if (summary.getJSONArray("habitacion").length() > 0) {
                                array = summary.getJSONArray("habitacion");
                                for (int k = 0; k < array.length(); k++) {
                                    view1 = inflater.inflate(R.layout.row_basic_info, null, false);
                                    TextView lblType = view1.findViewById(R.id.lblItem);
                                    lblType.setText(getString(R.string.home_number));
                                    TextView lbldata = view1.findViewById(R.id.lblItemData);
                                    // toString() on the element lets numeric entries display as
                                    // well as string ones.
                                    lbldata.setText(array.get(k).toString());
                                    contacts.addView(view1);
                                }
                            }

                            if (summary.getJSONArray("movil").length() > 0) {
                                array = summary.getJSONArray("movil");
                                for (int k = 0; k < array.length(); k++) {
                                    view1 = inflater.inflate(R.layout.row_basic_info, null, false);
                                    TextView lblType = view1.findViewById(R.id.lblItem);
                                    lblType.setText(getString(R.string.mobile_number));
                                    TextView lbldata = view1.findViewById(R.id.lblItemData);
                                    lbldata.setText(array.get(k).toString());
                                    contacts.addView(view1);
                                }
                            }

                            if (summary.getJSONArray("oficina").length() > 0) {
                                array = summary.getJSONArray("oficina");
                                for (int k = 0; k < array.length(); k++) {
                                    view1 = inflater.inflate(R.layout.row_basic_info, null, false);
                                    TextView lblType = view1.findViewById(R.id.lblItem);
                                    lblType.setText(getString(R.string.work_number));
                                    TextView lbldata = view1.findViewById(R.id.lblItemData);
                                    lbldata.setText(array.get(k).toString());
                                    contacts.addView(view1);
                                }
                            }

                            if (summary.getJSONArray("fax").length() > 0) {
                                array = summary.getJSONArray("fax");
                                for (int k = 0; k < array.length(); k++) {
                                    view1 = inflater.inflate(R.layout.row_basic_info, null, false);
                                    TextView lblType = view1.findViewById(R.id.lblItem);
                                    lblType.setText(getString(R.string.fax_number));
                                    TextView lbldata = view1.findViewById(R.id.lblItemData);
                                    lbldata.setText(array.get(k).toString());
                                    contacts.addView(view1);
                                }
                            }

                            if (summary.getJSONArray("beeper").length() > 0) {
                                array = summary.getJSONArray("beeper");
                                for (int k = 0; k < array.length(); k++) {
                                    view1 = inflater.inflate(R.layout.row_basic_info, null, false);
                                    TextView lblType = view1.findViewById(R.id.lblItem);
                                    lblType.setText(getString(R.string.beeper_number));
                                    TextView lbldata = view1.findViewById(R.id.lblItemData);
                                    lbldata.setText(array.get(k).toString());
                                    contacts.addView(view1);
                                }
                            }

                            if (summary.getJSONArray("otro").length() > 0) {
                                array = summary.getJSONArray("otro");
                                for (int k = 0; k < array.length(); k++) {
                                    view1 = inflater.inflate(R.layout.row_basic_info, null, false);
                                    TextView lblType = view1.findViewById(R.id.lblItem);
                                    lblType.setText(getString(R.string.other_number));
                                    TextView lbldata = view1.findViewById(R.id.lblItemData);
                                    lbldata.setText(array.get(k).toString());
                                    contacts.addView(view1);
                                }
                            }

                            // Studies show as a single row_study row: lblDCareer takes
                            // nivelacademico and lblDAge takes estudios, each hidden when empty;
                            // the row is added even when both are hidden.
                            getView().findViewById(R.id.lblAcademicLevel).setVisibility(View.GONE);
                            getView().findViewById(R.id.sepLevelStudies).setVisibility(View.GONE);
                            getView().findViewById(R.id.titleStudies).setVisibility(View.GONE);
                            LinearLayout studies = getView().findViewById(R.id.lstStudies);
                            // view3, lblType2 and lbldata2 are reused for the experience and
                            // expectation rows further down.
                            View view3 = inflater.inflate(R.layout.row_study, null, false);
                            TextView lblType2 = view3.findViewById(R.id.lblDAge);
                            TextView lbldata2 = view3.findViewById(R.id.lblDCareer);

                            if(summary.getString("nivelacademico").isEmpty() || summary.isNull("nivelacademico")){
                                lbldata2.setVisibility(View.GONE);
                            }
                            else{
                                lbldata2.setText(summary.getString("nivelacademico"));
                            }

                            if(summary.getString("estudios").isEmpty() || summary.isNull("estudios")){
                                lblType2.setVisibility(View.GONE);
                            }
                            else{
                                lblType2.setText(summary.getString("estudios"));
                            }

                            studies.addView(view3);

                            // Courses are not part of this summary, so their title, separator and
                            // list are hidden.
                            getView().findViewById(R.id.sepStudiesCourses).setVisibility(View.GONE);
                            getView().findViewById(R.id.titleCourses).setVisibility(View.GONE);
                            getView().findViewById(R.id.lstCourses).setVisibility(View.GONE);

                            getView().findViewById(R.id.lblExperience).setVisibility(View.GONE);
                            getView().findViewById(R.id.sepExpWork).setVisibility(View.GONE);
                            getView().findViewById(R.id.titleExp).setVisibility(View.GONE);
                            LinearLayout experiences = getView().findViewById(R.id.lstExperiences);

                            // With no ultimaexperiencia the list is hidden and lblMissingExps
                            // shown; otherwise one row_work_experience row shows the last
                            // position, with the company line hidden.
                            if(summary.getString("ultimaexperiencia").isEmpty() || summary.isNull("ultimaexperiencia")) {
                                experiences.setVisibility(View.GONE);
                                TextView lblMissingExps = getView().findViewById(R.id.lblMissingExps);
                                lblMissingExps.setVisibility(View.VISIBLE);
                            } else {
                                view3 = inflater.inflate(R.layout.row_work_experience, null, false);
                                lblType2 = view3.findViewById(R.id.lblDCompany);
                                lblType2.setVisibility(View.GONE);

                                lbldata2 = view3.findViewById(R.id.lblDLastPosition);
                                lbldata2.setText(summary.getString("ultimaexperiencia"));

                                // lblDWorkAge is reused here to show salary rather than a
                                // duration.
                                lbldata2 = view3.findViewById(R.id.lblDWorkAge);

                                // Salary appears only when both amount and currency are present:
                                // "1500" and "USD" show "Sueldo: 1500 USD"; the prefix is fixed
                                // text, not a string resource.
                                if(summary.getString("sueldomonto").isEmpty() || summary.isNull("sueldomonto") || summary.getString("sueldomoneda").isEmpty() || summary.isNull("sueldomoneda")){
                                    lbldata2.setVisibility(View.GONE);
                                }else{
                                    String exp = "Sueldo: " + summary.getString("sueldomonto") + " " + summary.getString("sueldomoneda");
                                    lbldata2.setText(exp);
                                }
                                experiences.addView(view3);
                            }

                            ((TextView)getView().findViewById(R.id.lblExpectations)).setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
                            LinearLayout expectations = getView().findViewById(R.id.lytExpectations);

                            // Expectations need both esueldomonto and esueldomoneda; otherwise the
                            // section is hidden and lblMissingExpectations shown. "2000" and "EUR"
                            // display as "2000 EUR" under the salary expectation title.
                            if(summary.getString("esueldomonto").isEmpty() || summary.isNull("esueldomonto") || summary.getString("esueldomoneda").isEmpty() || summary.isNull("esueldomoneda")) {
                                expectations.setVisibility(View.GONE);
                                TextView lblMissingExpectations = getView().findViewById(R.id.lblMissingExpectations);
                                lblMissingExpectations.setVisibility(View.VISIBLE);
                            }else {
                                view3 = inflater.inflate(R.layout.row_expectations, null, false);
                                TextView lblType1 = view3.findViewById(R.id.titleExpectations);
                                lblType1.setText(getString(R.string.salary_expectation));
                                TextView lbldata1 = view3.findViewById(R.id.infoExpectations);
                                String expect = summary.getString("esueldomonto") + " " + summary.getString("esueldomoneda");
                                lbldata1.setText(expect);
                                expectations.addView(view3);
                            }

                            // Confirm cancels any unfinished update before starting a new one, so
                            // repeated taps leave only one request running; mContext is the
                            // activity, used for the dialog.
                            Button btnAccept = getView().findViewById(R.id.btnConfirm);
                            btnAccept.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try{
                                        if(ATUpdate != null && !(ATUpdate.getStatus() == AsyncTask.Status.FINISHED)){
                                            ATUpdate.cancel(true);
                                        }
                                        ATUpdate = new AsyncTaskUpdateDate(mContext);
                                        ATUpdate.execute();
                                    }catch (Exception e){
                                        showToast(getString(R.string.error_cv_not_updated));
                                    }
                                }
                            });

                            // Deny does not call the server; it only asks the user whether to
                            // update now through showUpdateAlert.
                            Button btnDeny = getView().findViewById(R.id.btnDeny);
                            btnDeny.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showUpdateAlert();
                                }
                            });

                            // The content is revealed and the dialog closed only as the last
                            // steps, after every section above filled without a JSONException.
                            lytConfirmCV = getView().findViewById(R.id.lytConfirmCV);
                            lytConfirmCV.setVisibility(View.VISIBLE);

                            closeProgressDialog();
                        }
                        else{
                            // On a server-side failure the reason comes from the msgid array; a
                            // missing msgid counts as a generic error.
                            if(answer.has("msgid")){
                                JSONArray array = answer.getJSONArray("msgid");
                                if(array.length() == 1){
                                    // Only a msgid array with exactly one entry equal to
                                    // ERROR_NO_SESSION is handled as a lost session: it closes the
                                    // dialog, shows the no-session toast and returns
                                    // RESULT_CODE_OPEN_LOGIN. Any other msgid shape falls through
                                    // to the generic error.
                                    if(array.getString(0).equals(Utils.ERROR_NO_SESSION)){
                                        closeProgressDialog();
                                        showToast(getString(R.string.no_session));
                                        ((GeneralActivity)getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                                    }
                                    else
                                        hasError = true;
                                }
                                else
                                    hasError = true;
                            }
                            else
                                hasError = true;
                        }
                    } else {
                        // A null or empty response counts as an error just like a failed request.
                        hasError = true;
                    }

                    // Single exit for every non-session failure: close the dialog, show the
                    // generic error and close the host activity.
                    if(hasError){
                        closeProgressDialog();
                        showToast(getString(R.string.error_generic));
                        closeParentActivity();
                    }
                } catch (JSONException e) {
                    showToast(e.getMessage());
                    closeProgressDialog();
                    closeParentActivity();
                }
            }
        }
    }

    /**
     * Runs the confirmation: tells the server the CV is current and reports the outcome to
     * GeneralActivity.
     */
    public class AsyncTaskUpdateDate extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        /**
         * As in the load task, at most one of j and c is set and selects the toast shown on
         * failure.
         */
        private JSONException j = null;
        private customException c = null;

        AsyncTaskUpdateDate(Context c){
            this.mContext = c;
        }

        @Override
        protected void onPreExecute() {
            // Builds a dialog with the updating message only when none is held; after a completed
            // load the field is null, because the load closed its dialog.
            if(progressDialog == null)
            {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.updating_cv));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Stored in the shared field; true again only means no exception was thrown.
                updated = rest.setCVUpdateDate();
                return true;
            } catch (customException c) {
                this.c = c;
                return false;
            } catch (JSONException e) {
                this.j = e;
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... process) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed before any branch runs, so the closeProgressDialog calls
            // later in this method find null and do nothing.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(success){

                //Se supone que todo salió bien
                boolean hasError = false;
                try {
                    if(updated != null && updated.length() > 0){
                        if(updated.getBoolean("success")){
                            // On success the activity gets returnConfirmCVResult(false), the same
                            // value the cancel button of showUpdateAlert sends.
                            showToast(getString(R.string.cv_updated));
                            ((GeneralActivity) getActivity()).returnConfirmCVResult(false);
                        }
                        else{
                            //error al actualizar la fecha en el servidor
                            if(updated.has("msgid")){
                                JSONArray array = updated.getJSONArray("msgid");
                                if(array.length() == 1){
                                    // A single ERROR_NO_SESSION entry routes to login with
                                    // RESULT_CODE_OPEN_LOGIN; any other msgid content counts as a
                                    // generic error.
                                    if(array.getString(0).equals(Utils.ERROR_NO_SESSION)) {
                                        showToast(getString(R.string.no_session));
                                        ((GeneralActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                                    }
                                    else
                                        hasError = true;
                                }
                                else
                                    hasError = true;
                            }
                            else
                                hasError = true;

                        }
                    }
                    else
                        hasError = true;

                    // Server-reported failures close the host activity after the generic toast.
                    if(hasError){
                        showToast(getString(R.string.error_generic));
                        closeProgressDialog();
                        closeParentActivity();
                    }
                } catch (JSONException e) {
                    // Here a parsing error shows the generic text, not the exception's message as
                    // the load task does.
                    showToast(getString(R.string.error_generic));
                    closeProgressDialog();
                    closeParentActivity();
                }
            }else{
                // When the request itself threw, only a toast is shown and the fragment stays
                // open, so the user can tap confirm again.
                if(j != null)
                    showToast(getString(R.string.error_generic));
                else if(c != null)
                    showToast(c.getMessage());
            }
        }
    }

    /**
     * Both buttons hand the choice to GeneralActivity: cancel sends false and accept sends true.
     * The title comes from resources but the question is fixed text. The dialog keeps the
     * builder's default cancelable setting, so closing it without a button sends nothing.
     */
    private void showUpdateAlert(){
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(getString(R.string.update_cv))
                .setMessage("¿Deseas actualizar tu CV ahora?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((GeneralActivity) getActivity()).returnConfirmCVResult(false);
                    }
                })
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((GeneralActivity) getActivity()).returnConfirmCVResult(true);
                    }
                })
                .show();
    }
}
