/*
 * Shows a read-only profile summary for the signed-in user. When the fragment's activity is
 * created, it starts a background task that fetches the summary through rest.getCVSummary. The
 * fragment then fills the confirm-CV layout from the returned JSON on the UI thread. The fields
 * answer and summary, and the progress dialog, are shared between the fragment and its inner task:
 * the task sets answer off the UI thread, and onPostExecute reads it afterwards. Any failure shows
 * a toast and closes the host activity, an expired session hands a login result back to the host,
 * and the edit button returns a confirm result to it.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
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

/**
 * Reuses the confirm-CV layout as a profile view; many of its sections are hidden, and the rest
 * are filled from the summary.
 */
public class ProfileFragment extends Fragment{
    /**
     * Handle to the current load, kept so that a second onActivityCreated or onDestroy can cancel
     * a load still in flight.
     */
    private AsyncTaskLoadSummary ATLoadSummary;
    private RelativeLayout lytConfirmCV;
    /**
     * Shared between onPreExecute, which creates it only while it is null, and
     * closeProgressDialog, which sets it back to null after dismissing it; closeProgressDialog
     * dereferences it, so callers must make sure it is non-null.
     */
    private ProgressDialog progressDialog;

    /**
     * Raw response of rest.getCVSummary, written by doInBackground and read by onPostExecute,
     * which AsyncTask runs on the UI thread after the background work. It starts as an empty
     * object, which onPostExecute treats as an error.
     */
    private JSONObject answer= new JSONObject();
    /**
     * The "items" object of a successful answer; every label in the success path reads from it.
     */
    private JSONObject summary = new JSONObject();
    private Button btnEditProfile;

    /**
     * No arguments are passed; all content comes from the network load.
     */
    public static ProfileFragment newInstance()
    {
        return new ProfileFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up later in onActivityCreated and
        // onPostExecute, once this view exists.
        return inflater.inflate(R.layout.fragment_confirm_cv, container, false);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Before loading, the summary button row and info text are hidden and the edit button is
        // shown, so only the profile controls remain while the dialog runs.
        LinearLayout btnLayout = getView().findViewById(R.id.layoutBtnSummary);
        btnLayout.setVisibility(View.GONE);
        TextView inform = getView().findViewById(R.id.infoText);
        inform.setHeight(0);
        inform.setVisibility(View.GONE);
        btnEditProfile = getView().findViewById(R.id.btnEditProfile);
        btnEditProfile.setVisibility(View.VISIBLE);
        // Any earlier load that has not finished is cancelled before a new one starts, so only the
        // newest task delivers its result to onPostExecute.
        try {
            if (ATLoadSummary != null) {
                if (ATLoadSummary.getStatus() != AsyncTask.Status.FINISHED) {
                        ATLoadSummary.cancel(true);
                }
            }
            ATLoadSummary = new AsyncTaskLoadSummary(getActivity());
            ATLoadSummary.execute();
        }catch (Exception e){
            showToast(e.getMessage());
            closeParentActivity();
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a late summary does not reach a detached
        // fragment; its dialog is dismissed with the screen.
        if (ATLoadSummary != null && ATLoadSummary.getStatus() != AsyncTask.Status.FINISHED) {
            ATLoadSummary.cancel(true);
        }
        // The null check is needed because closeProgressDialog dereferences the field, and a
        // dialog already dismissed after a load has set it to null.
        if (progressDialog != null) {
            closeProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * Uses getActivity() as the context, so it must be called while the fragment is attached.
     */
    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Requires the host to be a GeneralActivity; any other host would make the cast throw
     * ClassCastException.
     */
    private void closeParentActivity(){
        ((GeneralActivity)getActivity()).closeActivity();
    }
    /**
     * Loads the summary off the UI thread. The Boolean result says only whether the request call
     * returned without a caught exception; the success flag inside the response is checked later
     * in onPostExecute.
     */
    public class AsyncTaskLoadSummary extends AsyncTask<Void,Integer,Boolean> {
        /**
         * Holds whichever exception ended doInBackground; at most one of e and c is set, and
         * onPostExecute picks the toast text from it.
         */
        private Exception e = null;
        private customException c = null;
        /**
         * The activity passed in at creation, used only to build the progress dialog.
         */
        Context mContext;

        AsyncTaskLoadSummary(Context context) {
            this.mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stores the reply in the fragment's answer field rather than returning it, so
            // onPostExecute reads it from there. A customException or JSONException is recorded
            // and turns the result into false.
            try{
                answer = rest.getCVSummary();
                return true;
            }catch (customException ce) {
                this.c = ce;
                return false;
            }catch (JSONException je) {
                this.e = je;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {

            // Creates a dialog only when none exists; if an earlier dialog is still up, that one
            // stays in place rather than a second being stacked on it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.loading_profile));
                progressDialog.show();
                // Neither an outside touch nor the back key dismisses it, so the dialog stays
                // until closeProgressDialog runs.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        /**
         * Not reached by this task, since doInBackground publishes no progress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On a false result, a JSONException gives a generic message, while a customException
            // shows its own message; either way the dialog is closed and then the host is closed.
            if(!aBoolean){
                if (this.e != null) {
                    showToast(getString(R.string.error_generic));
                }
                else if (this.c != null) {
                    showToast(this.c.getMessage());
                }
                closeProgressDialog();
                closeParentActivity();
            }
            else{
                try{
                    // Starts as true and is cleared only by a successful reply or the session case
                    // below; an empty answer, or a reply with success false and no matching msgid,
                    // falls through to the generic error at the end.
                    boolean error = true;
                    if(answer != null && answer.length() > 0){
                        // getBoolean throws JSONException if "success" is missing or not a
                        // boolean, which lands in the catch at the end of this method.
                        if(answer.getBoolean("success")){
                            error = false;
                            summary = answer.getJSONObject("items");

                            ImageView ImgProfilePic = (ImageView)getActivity().findViewById(R.id.imgUserImg);
                            Bitmap imgRetorno;
                            // The picture comes from the path stored in preferences, not from the
                            // summary. A stored path whose image cannot be loaded leaves the view
                            // unchanged, while no stored path shows the generic user drawable;
                            // both images are cropped round by Utils.getCircleBitmap.
                            String picPath = ManagePreferences.getSessionPhoto(getActivity());
                            if (picPath != null){
                                imgRetorno = Utils.getImgFromPath(picPath);
                                if(imgRetorno != null) {
                                    ImgProfilePic.setImageBitmap(Utils.getCircleBitmap(imgRetorno));
                                }
                            }else {
                                Bitmap galleryicon = BitmapFactory.decodeResource(getResources(), R.drawable.genericuser);
                                ImgProfilePic.setImageBitmap(Utils.getCircleBitmap(galleryicon));
                            }

                            // One inflater builds every row added below; rows are inflated without
                            // a parent and then added to their lists.
                            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            TextView lblRegister = (TextView)getView().findViewById(R.id.lblRegister);
                            // Each section title has its compound drawables removed, so the header
                            // shows text only.
                            lblRegister.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            TextView lblName = (TextView)getView().findViewById(R.id.lblName);
                            // getString throws JSONException when a key is absent, so a summary
                            // missing any field read here ends the whole fill in the catch below,
                            // which closes the host.
                            lblName.setText(summary.getString("nombre"));
                            TextView lblLastName = (TextView)getView().findViewById(R.id.lblLastName);
                            lblLastName.setText(summary.getString("apellido"));
                            TextView lblEmail = (TextView)getView().findViewById(R.id.lblemail);
                            lblEmail.setText(summary.getString("email"));
                            getView().findViewById(R.id.lytChangePassEmail).setVisibility(View.GONE);
                            getView().findViewById(R.id.lblAvailability).setVisibility(View.GONE);
                            getView().findViewById(R.id.sepAvailability).setVisibility(View.GONE);
                            TextView lblArea = (TextView)getView().findViewById(R.id.lblarea);
                            // The isNull test covers a JSON null, which getString turns into a
                            // non-empty string that isEmpty alone would not catch; either case
                            // hides the label and its separator.
                            if(summary.getString("area").isEmpty() || summary.isNull("area")){
                                lblArea.setVisibility(View.GONE);
                                getView().findViewById(R.id.sepArea).setVisibility(View.GONE);
                            }
                            else{
                                // The label reads as the localized area word, one space, then the
                                // value.
                                lblArea.setText(getString(R.string.area) + " " +summary.getString("area"));
                            }
                            TextView lblSpeciality = (TextView)getView().findViewById(R.id.lblSpeciality);
                            if(summary.getString("especialidad").isEmpty() || summary.isNull("especialidad")){
                                lblSpeciality.setVisibility(View.GONE);
                                getView().findViewById(R.id.sepSpeciality).setVisibility(View.GONE);
                            }
                            else{
                                lblSpeciality.setText(summary.getString("especialidad"));
                            }
                            TextView lblBasicInfo = (TextView)getView().findViewById(R.id.lblBasicInfo);
                            lblBasicInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            LinearLayout lstBasicInfo = (LinearLayout) getView().findViewById(R.id.lstBasicInfo);
                            // Basic-info rows are added only for gender, age and marital-status
                            // values that are present and non-empty, in that order; each row pairs
                            // a localized label with the raw value.
                            if(!summary.isNull("genero") && !summary.getString("genero").isEmpty()){
                                View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                tvLbl.setText(getString(R.string.gender));
                                tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                tvLbl.setText(summary.getString("genero"));
                                lstBasicInfo.addView(viewAux);
                            }
                            if(!summary.isNull("edad") && !summary.getString("edad").isEmpty()){
                                View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                tvLbl.setText(getString(R.string.offer_age_group));
                                tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                tvLbl.setText(summary.getString("edad"));
                                lstBasicInfo.addView(viewAux);
                            }
                            if(!summary.isNull("estadocivil") && !summary.getString("estadocivil").isEmpty()){
                                View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                tvLbl.setText(getString(R.string.marital_status));
                                tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                tvLbl.setText(summary.getString("estadocivil"));
                                lstBasicInfo.addView(viewAux);
                            }
                            TextView lblCompleteAddress = (TextView)getView().findViewById(R.id.lblCompleteAddress);
                            lblCompleteAddress.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            getView().findViewById(R.id.lblAddress).setVisibility(View.GONE);
                            getView().findViewById(R.id.lblZipCode).setVisibility(View.GONE);
                            getView().findViewById(R.id.lblCountryAddress).setVisibility(View.GONE);
                            TextView lblCity = (TextView)getView().findViewById(R.id.lblEstate);

                            // Builds "city / country" from the two fields and drops the separator
                            // when one is missing: city "A" and country "B" give "A / B", country
                            // "B" alone gives "B", and neither gives an empty label.
                            String tot="";
                            if (!summary.getString("ciudad").isEmpty() && !summary.isNull("ciudad")) {
                                tot += summary.getString("ciudad");
                            }
                            if (!summary.getString("pais").isEmpty() && !summary.isNull("pais")) {
                                if(!tot.equals("")){
                                    tot += " / "+summary.getString("pais");
                                }
                                else {
                                    tot+=summary.getString("pais");
                                }
                            }
                            lblCity.setText(tot);

                            TextView lblPhoneNumbers = (TextView)getView().findViewById(R.id.lblPhoneNumbers);
                            lblPhoneNumbers.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            // Each of the six phone arrays adds one row per element, in the order
                            // home, mobile, office, fax, beeper, other, labelled by type. An empty
                            // array adds nothing, while a missing key or a non-array value throws
                            // JSONException and ends in the catch below.
                            LinearLayout lstPhones = (LinearLayout)getView().findViewById(R.id.lstPhoneNumbers);
                            if(summary.getJSONArray("habitacion").length() > 0){
                                JSONArray jaux = summary.getJSONArray("habitacion");
                                for(int i=0; i<jaux.length();i++){
                                    View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                    TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                    tvLbl.setText(getString(R.string.home_number));
                                    tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                    // Elements are shown through toString, so numeric and string
                                    // entries display alike.
                                    tvLbl.setText(jaux.get(i).toString());
                                    lstPhones.addView(viewAux);
                                }
                            }
                            if(summary.getJSONArray("movil").length() > 0){
                                JSONArray jaux = summary.getJSONArray("movil");
                                for(int i=0; i<jaux.length();i++){
                                    View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                    TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                    tvLbl.setText(getString(R.string.mobile_number));
                                    tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                    tvLbl.setText(jaux.get(i).toString());
                                    lstPhones.addView(viewAux);
                                }
                            }
                            if(summary.getJSONArray("oficina").length() > 0){
                                JSONArray jaux = summary.getJSONArray("oficina");
                                for(int i=0; i<jaux.length();i++){
                                    View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                    TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                    tvLbl.setText(getString(R.string.work_number));
                                    tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                    tvLbl.setText(jaux.get(i).toString());
                                    lstPhones.addView(viewAux);
                                }
                            }
                            if(summary.getJSONArray("fax").length() > 0){
                                JSONArray jaux = summary.getJSONArray("fax");
                                for(int i=0; i<jaux.length();i++){
                                    View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                    TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                    tvLbl.setText(getString(R.string.fax_number));
                                    tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                    tvLbl.setText(jaux.get(i).toString());
                                    lstPhones.addView(viewAux);
                                }
                            }
                            if(summary.getJSONArray("beeper").length() > 0){
                                JSONArray jaux = summary.getJSONArray("beeper");
                                for(int i=0; i<jaux.length();i++){
                                    View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                    TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                    tvLbl.setText(getString(R.string.beeper_number));
                                    tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                    tvLbl.setText(jaux.get(i).toString());
                                    lstPhones.addView(viewAux);
                                }
                            }
                            if(summary.getJSONArray("otro").length() > 0){
                                JSONArray jaux = summary.getJSONArray("otro");
                                for(int i=0; i<jaux.length();i++){
                                    View viewAux = inflater.inflate(R.layout.row_basic_info, null, false);

                                    TextView tvLbl = (TextView)viewAux.findViewById(R.id.lblItem);
                                    tvLbl.setText(getString(R.string.other_number));
                                    tvLbl = (TextView)viewAux.findViewById(R.id.lblItemData);
                                    tvLbl.setText(jaux.get(i).toString());
                                    lstPhones.addView(viewAux);
                                }
                            }
                                // The academic-level label, its separator and the studies title
                                // are hidden; the academic level appears instead inside the single
                                // study row below.
                                getView().findViewById(R.id.lblAcademicLevel).setVisibility(View.GONE);
                                getView().findViewById(R.id.sepLevelStudies).setVisibility(View.GONE);
                                getView().findViewById(R.id.titleStudies).setVisibility(View.GONE);

                            LinearLayout lstStudies = (LinearLayout)getView().findViewById(R.id.lstStudies);
                                // Exactly one study row is added, carrying the academic level and
                                // the studies text, each hidden on its own when empty or null; the
                                // row is added even when both are hidden.
                                View viewAux = inflater.inflate(R.layout.row_study, null, false);
                                TextView lblDAge = (TextView)viewAux.findViewById(R.id.lblDAge);
                                TextView lblDCareer = (TextView)viewAux.findViewById(R.id.lblDCareer);
                                if(summary.getString("nivelacademico").isEmpty() || summary.isNull("nivelacademico")){
                                    lblDCareer.setVisibility(View.GONE);
                                }
                                else{
                                    lblDCareer.setText(summary.getString("nivelacademico"));
                                }
                                if(summary.getString("estudios").isEmpty() || summary.isNull("estudios")){
                                    lblDAge.setVisibility(View.GONE);
                                }
                                else{
                                    lblDAge.setText(summary.getString("estudios"));
                                }

                                lstStudies.addView(viewAux);

                            // Courses and the experience headings are hidden; the experience list
                            // shows at most one row, built from the last experience.
                            getView().findViewById(R.id.sepStudiesCourses).setVisibility(View.GONE);
                            getView().findViewById(R.id.titleCourses).setVisibility(View.GONE);
                            getView().findViewById(R.id.lstCourses).setVisibility(View.GONE);
                            getView().findViewById(R.id.lblExperience).setVisibility(View.GONE);
                            getView().findViewById(R.id.sepExpWork).setVisibility(View.GONE);
                            getView().findViewById(R.id.titleExp).setVisibility(View.GONE);
                            LinearLayout lstExperiences = (LinearLayout)getView().findViewById(R.id.lstExperiences);

                            // Either one experience row is added, or, when the last experience is
                            // empty or null, the list is hidden and the missing-experience notice
                            // is shown.
                            if(!summary.getString("ultimaexperiencia").isEmpty() && !summary.isNull("ultimaexperiencia")){
                                viewAux = inflater.inflate(R.layout.row_work_experience, null, false);
                                TextView lblDCompany = (TextView)viewAux.findViewById(R.id.lblDCompany);
                                lblDCompany.setVisibility(View.GONE);
                                TextView lblDLastPosition = (TextView)viewAux.findViewById(R.id.lblDLastPosition);
                                lblDLastPosition.setText(summary.getString("ultimaexperiencia"));

                                TextView lblDWorkAge = (TextView)viewAux.findViewById(R.id.lblDWorkAge);
                                // The salary line needs both an amount and a currency: amount
                                // "100" with currency "X" reads "Sueldo: 100 X", and if either is
                                // empty or null the line is hidden.
                                if(summary.getString("sueldomonto").isEmpty() || summary.isNull("sueldomonto") || summary.getString("sueldomoneda").isEmpty() || summary.isNull("sueldomoneda")){
                                    lblDWorkAge.setVisibility(View.GONE);
                                }
                                else{
                                    lblDWorkAge.setText("Sueldo: "+summary.getString("sueldomonto")+" "+summary.getString("sueldomoneda"));
                                }
                                lstExperiences.addView(viewAux);
                            }
                            else{
                                lstExperiences.setVisibility(View.GONE);
                                TextView lblMissingExps = (TextView)getView().findViewById(R.id.lblMissingExps);
                                lblMissingExps.setVisibility(View.VISIBLE);
                            }
                            TextView lblExpectations = (TextView)getView().findViewById(R.id.lblExpectations);
                            lblExpectations.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            LinearLayout lytExpectations = (LinearLayout)getView().findViewById(R.id.lytExpectations);
                            // The same rule applies to the expected salary. If either the amount
                            // or the currency is missing, the expectations block is hidden and its
                            // notice is shown; otherwise one row with the localized title and
                            // "amount currency" is added.
                            if(summary.getString("esueldomonto").isEmpty() || summary.isNull("esueldomonto") || summary.getString("esueldomoneda").isEmpty() || summary.isNull("esueldomoneda")){
                                lytExpectations.setVisibility(View.GONE);
                                TextView lblMissingExpectations = (TextView)getView().findViewById(R.id.lblMissingExpectations);
                                lblMissingExpectations.setVisibility(View.VISIBLE);
                            }
                            else{
                                viewAux = inflater.inflate(R.layout.row_expectations, null, false);
                                TextView titleExp = (TextView)viewAux.findViewById(R.id.titleExpectations);
                                titleExp.setText(getString(R.string.salary_expectation));
                                TextView infoExpect = (TextView)viewAux.findViewById(R.id.infoExpectations);
                                infoExpect.setText(summary.getString("esueldomonto")+" "+summary.getString("esueldomoneda"));
                                lytExpectations.addView(viewAux);
                            }

                            // The edit button gets its listener only after a successful fill, so
                            // before that, tapping it has no effect.
                            btnEditProfile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    goToPortal();
                                }
                            });

                            // The container is made visible only once every section above has been
                            // filled, and only then is the dialog closed.
                            lytConfirmCV = (RelativeLayout) getView().findViewById(R.id.lytConfirmCV);
                            lytConfirmCV.setVisibility(View.VISIBLE);
                            closeProgressDialog();

                        }
                        else if(answer.has("msgid")){
                            // getJSONArray throws if msgid is not an array, which falls into the
                            // catch below.
                            JSONArray msgid = answer.getJSONArray("msgid");
                            // A single "7319" message id means the session is no longer valid
                            if(msgid.length() == 1 && msgid.getString(0).equals(Utils.ERROR_NO_SESSION)){
                                // Clearing error keeps the generic-error branch from also closing
                                // the host; instead the host receives Utils.RESULT_CODE_OPEN_LOGIN
                                // through returnResult.
                                error = false;
                                closeProgressDialog();
                                showToast(getString(R.string.no_session));
                                ((GeneralActivity)getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
                            }
                        }
                    }

                    // Reached for an empty answer, or for success false with no msgid or with
                    // message ids other than the single session id.
                    if(error){
                        closeProgressDialog();
                        showToast(getString(R.string.error_generic));
                        closeParentActivity();
                    }

                }catch (JSONException je){
                    // A JSONException anywhere in the fill shows its message, closes the dialog
                    // and closes the host, leaving any rows already added in place.
                    showToast(je.getMessage());
                    closeProgressDialog();
                    closeParentActivity();
                }
            }
        }
    }
    /**
     * Dismisses and clears the shared dialog only while it is showing, so a later onPreExecute can
     * create a fresh one; a dialog that is not showing keeps its reference.
     */
    private void closeProgressDialog(){
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Reports a confirm result of true to the host GeneralActivity; this is the only action behind
     * the edit button.
     */
    private void goToPortal(){

        ((GeneralActivity)getActivity()).returnConfirmCVResult(true);
    }

}
