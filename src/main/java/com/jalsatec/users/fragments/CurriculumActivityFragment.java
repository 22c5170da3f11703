/*
 * Loads the user's curriculum through rest.getAllCV on a background AsyncTask and renders it as
 * cards: header, basic data, address, phones, profiles, academics, languages, experience,
 * expectations, references and other info. onActivityCreated starts the first load, and onResume
 * starts another whenever the previous one has finished, so coming back to the screen redraws it
 * from the server. The task's onPostExecute splits the reply into the d* fields, refills every
 * container and wires click handlers that pass those fields to CurriculumActivity.addFragment or
 * openNewActivity. onDestroy cancels any task still running.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed reply is kept in fields rather than locals. Most click handlers created during
 * rendering read those fields at tap time, so a tap after a reload uses the newest data rather
 * than the data present when the handler was built.
 */
public class CurriculumActivityFragment extends Fragment {

    /**
     * Set in onAttach and read only by showToast. A toast therefore needs the fragment to have
     * been attached at least once.
     */
    private Context thisContext;
    /**
     * Shared by every load. onPreExecute creates it only when the field is null, and
     * closeProgressDialog dismisses and clears it. Consecutive loads each get a fresh dialog,
     * while a load that starts while an earlier dialog is still up reuses that dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Raw reply of rest.getAllCV. It is written on the worker thread in doInBackground and read on
     * the main thread in onPostExecute; AsyncTask orders those two calls.
     */
    private JSONObject answer = new JSONObject();
    /**
     * These sections of the reply's items object start out empty and are replaced as a whole on
     * each successful load. The edit screens receive them through addFragment.
     */
    private JSONObject summary = new JSONObject();
    private JSONObject dBasica = new JSONObject();
    private JSONObject dExpectativas = new JSONObject();
    private JSONObject dIdiomas = new JSONObject();
    private JSONArray dEstudios = new JSONArray();
    private JSONArray dCursos = new JSONArray();
    private JSONArray dHobbies = new JSONArray();
    private JSONArray dReferencias = new JSONArray();
    private JSONArray dExperiencia = new JSONArray();
    private JSONArray dTelefonos = new JSONArray();
    /**
     * Language entries taken from the items array inside dIdiomas. Language row ids index into
     * this array.
     */
    private JSONArray dItemsLang = new JSONArray();

    /**
     * The current curriculum load. onActivityCreated, onResume and onDestroy read its status so
     * that loads do not overlap and so that an unfinished one can be cancelled.
     */
    private AsyncTaskLoadSummary ATLoadSummary;
    /**
     * The most recent requirements check. Each button tap replaces it with a new task, and
     * onDestroy cancels only the task held here.
     */
    private AsyncTask<Void, Integer, JSONObject> ATCheckRequirements;
    /**
     * Containers for repeated rows. Each is looked up again and emptied with removeAllViews before
     * rows are added, because every reload rebuilds them from scratch.
     */
    private LinearLayout lstBasicInfo;
    private LinearLayout lstPhoneNumbers;
    private LinearLayout lstSocialMedia;
    private LinearLayout lstStudies;
    private LinearLayout lstCourses;
    private LinearLayout lstLangs;
    private LinearLayout lstExperiences;
    private LinearLayout lstReferences;

    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    private ImageView mImageView;
    private Uri mImageCaptureUri;
    /**
     * Written while the gender row is built and read when the marital status row is built later in
     * the same render.
     */
    private boolean isFemale = false;

    /**
     * Takes no arguments; all displayed data comes from the network load that starts in
     * onActivityCreated.
     */
    public static CurriculumActivityFragment newInstance() {
        return new CurriculumActivityFragment();
    }

    /**
     * Only inflates the layout. onPostExecute fills its views later by looking them up through
     * getView(), so the view must still exist when a load finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_curriculum, container, false);
    }

    /**
     * Stores the context before delegating, so showToast can use it from this point on.
     */
    @Override
    public void onAttach(Context context) {
        thisContext = context;
        super.onAttach(context);
    }

    /**
     * Called only from main-thread callbacks such as onPostExecute and click handlers, which is
     * where a Toast may be shown.
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(thisContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Dismisses and clears the dialog only when it is showing. If the dialog is not showing, the
     * field keeps its value. Clearing the field is what lets the next onPreExecute build a new
     * dialog.
     */
    private void closeProgressDialog() {
        // This is reached from the success path, the error paths and onDestroy, so one load may
        // call it more than once; the isShowing test keeps later calls from dismissing again.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Fetches the whole curriculum off the main thread, then, back on the main thread, parses it
     * into the fragment's fields and renders every card. onPostExecute uses getView() and
     * getActivity() throughout, so the fragment must still be attached when the task completes.
     */
    public class AsyncTaskLoadSummary extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Used only to build the progress dialog.
         */
        Context mContext;
        /**
         * At most one of these two is set per run, because doInBackground returns false from
         * whichever catch fires. onPostExecute uses them to choose the toast text.
         */
        private Exception jsonError = null;
        private customException customError = null;

        AsyncTaskLoadSummary(Context context) {
            mContext = context;
        }

        /**
         * Returns true whenever rest.getAllCV returns without throwing, even if the reply is null
         * or empty. Those cases are checked later in onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The result goes into the outer field rather than being returned, so
                // onPostExecute reads it from answer.
                answer = rest.getAllCV();
                return true;
            } catch (customException ce) {
                // A customException carries a message that is shown to the user as is. A
                // JSONException only gets the generic error text.
                customError = ce;
                return false;
            } catch (JSONException j) {
                jsonError = j;
                return false;
            }
        }

        /**
         * Nothing calls publishProgress, so this override only passes through.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Shows a non-cancelable dialog before the request starts, so neither a touch outside nor
         * the back key can dismiss it while the load runs. It is skipped when a dialog from an
         * earlier load is still held.
         */
        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.loading_profile));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        /**
         * Routes the outcome. A thrown error shows a toast and closes the dialog. An empty or null
         * reply shows a toast and closes the activity. A reply with success true is rendered. A
         * reply with success false is handled through its msgid. Any JSONException while rendering
         * shows a toast, closes the dialog and closes the activity.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // success is false only when doInBackground caught an exception, so exactly one of the
            // two error fields is set. Unlike the empty-reply path below, the activity stays open
            // here.
            if (!success) {
                if (jsonError != null) {
                    // A JSON failure in the rest layer gets the generic text; the exception's own
                    // message is not shown.
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
                closeProgressDialog();
            } else {
                try {
                    // A null reply or one with no keys counts as a failure. The return skips all
                    // rendering below.
                    if (answer == null || answer.length() <= 0) {
                        showToast(getString(R.string.error_generic));
                        closeParentActivity();
                        return;
                    }

                    // getBoolean throws if success is absent or not a boolean. That sends control
                    // to the JSONException catch, which closes the activity.
                    if (answer.getBoolean("success")) {
                        // Each lookup throws JSONException if its key is missing or has the wrong
                        // type. items and all nine sections under it must therefore be present, or
                        // no card renders.
                        summary = answer.getJSONObject("items");
                        dBasica = summary.getJSONObject("basica");
                        dExpectativas = summary.getJSONObject("expectativas");
                        dIdiomas = summary.getJSONObject("idiomas");
                        dEstudios = summary.getJSONArray("estudios");
                        dCursos = summary.getJSONArray("cursos");
                        dHobbies = summary.getJSONArray("hobbies");
                        dReferencias = summary.getJSONArray("referencias");
                        dExperiencia = summary.getJSONArray("experiencia");
                        dTelefonos = summary.getJSONArray("telefonos");

                        // Add icon for the title to add new curriculum items
                        Drawable drawableAdd = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_cv_item, null);

                        // Show user avatar in header
                        ImageView imgUserImg = getActivity().findViewById(R.id.imgUserImg);
                        // Session photo path saved in preferences. When a path exists but
                        // Utils.getImgFromPath returns null, the image view keeps whatever it
                        // showed before; only a missing path falls back to the generic picture.
                        String photoLocalPath = ManagePreferences.getSessionPhoto(getActivity());
                        if (photoLocalPath != null) {
                            Bitmap bmp = Utils.getImgFromPath(photoLocalPath);
                            if (bmp != null) {
                                imgUserImg.setImageBitmap(Utils.getCircleBitmap(bmp));
                            }

                        } else {
                            // Use generic photo
                            imgUserImg.setImageBitmap(Utils.getCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.genericuser)));
                        }

                        // Check Requirements to apply
                        TextView btnCheckRequirements = getView().findViewById(R.id.btnCheckRequirements);
                        // setOnClickListener replaces the handler set by an earlier load rather
                        // than adding another, so a reload never produces two requests per tap.
                        btnCheckRequirements.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The request runs off the main thread, and its answer is handled
                                // in onPostExecute.
                                ATCheckRequirements = new AsyncTask<Void, Integer, JSONObject>() {
                                    // Runs in the background with no parameters; all of its input
                                    // comes from the session that rest.checkRequirements uses.
                                    @Override
                                    protected JSONObject doInBackground(Void... params) {
                                        // Starts as an empty object so that a request that throws
                                        // still returns something. The exception is printed, and
                                        // onPostExecute treats a zero-length result as a generic
                                        // error.
                                        JSONObject check = new JSONObject();
                                        try {
                                            check = rest.checkRequirements();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (customException e) {
                                            e.printStackTrace();
                                        }
                                        return check;
                                    }

                                    @Override
                                    protected void onPostExecute(JSONObject check) {
                                        try {
                                            // A null result or one with no keys means the request
                                            // failed or the server sent nothing. Both cases give
                                            // the generic toast.
                                            if (check != null && check.length() > 0) {
                                                if (check.getBoolean("success")) {
                                                    // Each requirement string becomes one entry of the
                                                    // list passed to the dialog screen.
                                                    JSONArray items = check.getJSONArray("items");
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("title", getString(R.string.title_requirement_to_apply));
                                                    // Has zero length by default, so a successful reply
                                                    // with no items still opens the dialog, with an
                                                    // empty list.
                                                    String[] toList = new String[0];

                                                    if (items.length() > 0) {
                                                        toList = new String[items.length()];
                                                        for (int i = 0; i < items.length(); i++) {
                                                            try {
                                                                // If reading an entry throws, its slot stays null
                                                                // and the loop continues with the remaining entries.
                                                                toList[i] = items.getString(i);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    // The bundle keys title, custom_text and ope_type go
                                                    // to openNewActivity together with the CustomDialog
                                                    // and listview_dialog names.
                                                    bundle.putStringArray("custom_text", toList);
                                                    bundle.putString("ope_type", "requisitos");
                                                    ((CurriculumActivity) getActivity()).openNewActivity("CustomDialog", "listview_dialog", bundle);

                                                } else {
                                                    //Show the corresponding error message
                                                    if (check.has("msgid")) {
                                                        // An expired session is recognised only when msgid
                                                        // has exactly one entry equal to
                                                        // Utils.ERROR_NO_SESSION. Example:
                                                        // [ERROR_NO_SESSION] sends RESULT_CODE_OPEN_LOGIN
                                                        // back through returnResult, while
                                                        // [ERROR_NO_SESSION, anything] gives the generic
                                                        // toast.
                                                        JSONArray jsonMsg = check.getJSONArray("msgid");

                                                        if (jsonMsg.length() == 1) {
                                                            if (jsonMsg.getString(0).equals(Utils.ERROR_NO_SESSION)) {
                                                                showToast(getString(R.string.no_session));
                                                                ((CurriculumActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);

                                                            } else {
                                                                showToast(getString(R.string.error_generic));
                                                            }
                                                        } else {
                                                            showToast(getString(R.string.error_generic));
                                                        }

                                                    } else {
                                                        // A failure reply without msgid cannot be told apart
                                                        // from other errors, so it only gets the generic
                                                        // text.
                                                        showToast(getString(R.string.error_generic));
                                                    }
                                                }
                                            } else {
                                                showToast(getString(R.string.error_generic));
                                            }
                                        } catch (Exception e) {
                                            // Catches every exception, including JSON type errors
                                            // and a failed cast of the host activity, and turns
                                            // them all into the generic toast.
                                            showToast(getString(R.string.error_generic));
                                        }
                                    }
                                };
                                // execute() uses AsyncTask's default serial executor, so this
                                // request waits behind any other task of the app started the same
                                // way, such as a curriculum load still running.
                                ATCheckRequirements.execute();
                            }
                        });

                        // This one inflater builds every row below. Rows are inflated without a
                        // parent and then attached with addView.
                        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Register data card
                        CardView btnCVRegister = getView().findViewById(R.id.cardCVRegister);
                        // Opens the RegisterData editor with dBasica as it is at tap time.
                        btnCVRegister.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((CurriculumActivity) getActivity()).addFragment("RegisterData", dBasica);
                            }
                        });

                        // Header with basic info
                        TextView lblNameUser = getView().findViewById(R.id.lblName);
                        // getString throws if nombre, apellido or email is missing, which aborts
                        // the render through the JSONException catch. A JSON null is printed as
                        // the text null.
                        lblNameUser.setText(dBasica.getString("nombre"));

                        TextView lblLastNameUser = getView().findViewById(R.id.lblLastName);
                        lblLastNameUser.setText(dBasica.getString("apellido"));

                        TextView lblEmail = getView().findViewById(R.id.lblemail);
                        lblEmail.setText(dBasica.getString("email"));

                        TextView lblAvailability = getView().findViewById(R.id.lblAvailability);
                        View sepAvailability = getView().findViewById(R.id.sepAvailability);
                        // getString turns a JSON null into the text "null", which is not empty, so
                        // the isNull test is what hides the row for nulls. A missing key instead
                        // throws from getString and aborts the render. Example:
                        // "disponibilidad_id_text": null hides both the label and its separator.
                        if (!dBasica.getString("disponibilidad_id_text").isEmpty() && !dBasica.isNull("disponibilidad_id_text")) {
                            lblAvailability.setVisibility(View.VISIBLE);
                            sepAvailability.setVisibility(View.VISIBLE);
                            lblAvailability.setText(getString(R.string.availability) + " " + dBasica.getString("disponibilidad_id_text"));

                        } else {
                            lblAvailability.setVisibility(View.GONE);
                            sepAvailability.setVisibility(View.GONE);
                        }

                        TextView lblArea = getView().findViewById(R.id.lblarea);
                        View sepArea = getView().findViewById(R.id.sepArea);
                        // Uses the same null handling as availability. The visible label is the
                        // area string, a space and the server text.
                        if (!dBasica.getString("profesionalarea_text").isEmpty() && !dBasica.isNull("profesionalarea_text")) {
                            lblArea.setVisibility(View.VISIBLE);
                            sepArea.setVisibility(View.VISIBLE);
                            lblArea.setText(getString(R.string.area) + " " + dBasica.getString("profesionalarea_text"));

                        } else {
                            lblArea.setVisibility(View.GONE);
                            sepArea.setVisibility(View.GONE);
                        }

                        TextView lblSpeciality = getView().findViewById(R.id.lblSpeciality);
                        View sepSpeciality = getView().findViewById(R.id.sepSpeciality);
                        // The specialty is shown without a prefix, unlike availability and area.
                        if (!dBasica.getString("especialidad").isEmpty() && !dBasica.isNull("especialidad")) {
                            lblSpeciality.setVisibility(View.VISIBLE);
                            sepSpeciality.setVisibility(View.VISIBLE);
                            lblSpeciality.setText(dBasica.getString("especialidad"));

                        } else {
                            lblSpeciality.setVisibility(View.GONE);
                            sepSpeciality.setVisibility(View.GONE);
                        }

                        // User profile and functionalities
                        ImageView imgProfileImg = getView().findViewById(R.id.imgUserImg);

                        // Go to change profile photo screen
                        imgProfileImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The bundle carries the local photo path read when this load ran,
                                // which may be null, plus User.getPhotoFilePath. A photo change
                                // made elsewhere reaches this handler only after the next load.
                                Bundle bundle = new Bundle();
                                bundle.putString("title", getString(R.string.title_requirement_to_apply));
                                bundle.putString("photoLocalPath", photoLocalPath);
                                bundle.putString("Path",  User.getPhotoFilePath());
                                bundle.putString("ope_type", "requisitos");
                                ((CurriculumActivity) getActivity()).openNewActivity("PhotoActivity", "listview_dialog", bundle);

                            }
                        });

                        TextView lblChangePsswd = getView().findViewById(R.id.lblChangePsswd);
                        // The password and email editors open without any data from the reply.
                        lblChangePsswd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((CurriculumActivity) getActivity()).addFragment("ChangePassword");
                            }
                        });

                        TextView lblChangeMail = getView().findViewById(R.id.lblChangeMail);
                        lblChangeMail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((CurriculumActivity) getActivity()).addFragment("ChangeEmail");
                            }
                        });

                        // Basic Info
                        CardView cardBasicInfo = getView().findViewById(R.id.cardBasicInfo);
                        // The basic-info card opens its editor with the whole dBasica object, as
                        // do the address, register and social-profile handlers.
                        cardBasicInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("BasicInfo", dBasica);
                            }
                        });

                        // The list is rebuilt on every load. Without removeAllViews, a reload
                        // would append a second copy of every row.
                        lstBasicInfo = getView().findViewById(R.id.lstBasicInfo);
                        lstBasicInfo.removeAllViews();
                        View vBasicInfo;

                        // Here isNull comes first. isNull is also true for a missing key, so a
                        // missing or null cedula just skips the row, whereas the getString-first
                        // checks elsewhere throw on a missing key.
                        if (!dBasica.isNull("cedula") && !dBasica.getString("cedula").isEmpty()) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.id_document));
                            ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(dBasica.getString("cedula"));

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        // Identifying the user's sex
                        vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                        TextView itemGender = vBasicInfo.findViewById(R.id.lblItem);
                        itemGender.setText(getString(R.string.gender));
                        TextView itemGenderData = vBasicInfo.findViewById(R.id.lblItemData);
                        // Reset before the checks so that a value from an earlier load cannot
                        // carry over. Only the last branch can set it again.
                        isFemale = false;

                        // Both red branches produce the same output. The first handles a null or
                        // empty text. The second handles a null or empty id, or the id "81", even
                        // when the text is present.
                        if (dBasica.isNull("sexo_id_text") || dBasica.getString("sexo_id_text").isEmpty()) {
                            // Show "not supplied" message if the sex text is missing
                            itemGender.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            itemGenderData.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            itemGenderData.setText(getString(R.string.not_supplied));
                            ((TextView) getView().findViewById(R.id.lblMissingBasicInfo)).setVisibility(View.VISIBLE);

                        } else if (dBasica.isNull("sexo_id") || dBasica.getString("sexo_id").isEmpty() || dBasica.getString("sexo_id").equals("81")) {
                            // Show "not supplied" message if the sex id is missing or unspecified
                            itemGender.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            itemGenderData.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            itemGenderData.setText(getString(R.string.not_supplied));
                            ((TextView) getView().findViewById(R.id.lblMissingBasicInfo)).setVisibility(View.VISIBLE);
                        } else {
                            // Only the id "80" sets isFemale. That switches the marital status row
                            // below to the alternative strings.
                            if (dBasica.getString("sexo_id").equals("80")) {
                                isFemale = true;
                            }
                            itemGenderData.setText(dBasica.getString("sexo_id_text"));
                        }

                        lstBasicInfo.addView(vBasicInfo);

                        // The birthdate is passed through Formatos.stringToDateString before
                        // display rather than shown as received.
                        if (!dBasica.isNull("fechanac") && !dBasica.getString("fechanac").isEmpty()) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.birthdate));
                            ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(Formatos.stringToDateString(dBasica.getString("fechanac")));

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        // Country of birth and citizenship rows show the server's text unchanged
                        // and are skipped when null, empty or missing.
                        if (!dBasica.isNull("paisnac_text") && !dBasica.getString("paisnac_text").isEmpty()) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.country_of_birth));
                            ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(dBasica.getString("paisnac_text"));

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        if (!dBasica.isNull("nacionalidad_text") && !dBasica.getString("nacionalidad_text").isEmpty()) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.citizenship));
                            ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(dBasica.getString("nacionalidad_text"));

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        // This block must stay after the gender block, because it reads isFemale,
                        // which is set there.
                        if (!dBasica.isNull("estadocivil_id_text") && !dBasica.getString("estadocivil_id_text").isEmpty()) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.marital_status));
                            String maritalStatus = dBasica.getString("estadocivil_id_text");
                            // When isFemale is set, the ids 82 to 85 replace the server text with
                            // one of four resource strings. Any other id, or a gender other than
                            // "80", keeps estadocivil_id_text. Example: isFemale with
                            // estadocivil_id "84" shows R.string.female_divorced.
                            if (isFemale && !dBasica.isNull("estadocivil_id")) {
                                if (dBasica.getString("estadocivil_id").equals("82")) {
                                    maritalStatus = getString(R.string.female_single);
                                } else if (dBasica.getString("estadocivil_id").equals("83")) {
                                    maritalStatus = getString(R.string.female_married);
                                } else if (dBasica.getString("estadocivil_id").equals("84")) {
                                    maritalStatus = getString(R.string.female_divorced);
                                } else if (dBasica.getString("estadocivil_id").equals("85")) {
                                    maritalStatus = getString(R.string.female_widow);
                                }
                            }
                            ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(maritalStatus);

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        // A value of "-1" hides the row, just like a null or empty value. "0"
                        // shows the no_children string instead of the digit. Any other value is
                        // shown as given; for example, "2" prints 2.
                        if (!dBasica.isNull("numhijos") && !dBasica.getString("numhijos").isEmpty() && !dBasica.getString("numhijos").equals("-1")) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.number_of_children));

                            if (dBasica.getString("numhijos").equals("0")) {
                                ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(getString(R.string.no_children));
                            } else {
                                ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(dBasica.getString("numhijos"));
                            }

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        // The license and vehicle rows show the server's text unchanged.
                        if (!dBasica.isNull("poseelicencia_text") && !dBasica.getString("poseelicencia_text").isEmpty()) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.has_drivers_license));
                            ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(dBasica.getString("poseelicencia_text"));

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        if (!dBasica.isNull("poseecarro_text") && !dBasica.getString("poseecarro_text").isEmpty()) {
                            vBasicInfo = inflater.inflate(R.layout.row_basic_info, null, false);
                            ((TextView) vBasicInfo.findViewById(R.id.lblItem)).setText(getString(R.string.has_vehicle));
                            ((TextView) vBasicInfo.findViewById(R.id.lblItemData)).setText(dBasica.getString("poseecarro_text"));

                            lstBasicInfo.addView(vBasicInfo);
                        }

                        // Address
                        LinearLayout lytAddress = getView().findViewById(R.id.lytAddress);
                        // A tap anywhere in the address block opens the Address editor with
                        // dBasica.
                        lytAddress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("Address", dBasica);
                            }
                        });

                        TextView lblAddress = getView().findViewById(R.id.lblAddress);
                        // The street line is hidden when it is empty. City/state and country are
                        // always shown, with a red placeholder when they are missing.
                        if (!dBasica.getString("dircalle").isEmpty() && !dBasica.isNull("dircalle")) {
                            lblAddress.setVisibility(View.VISIBLE);
                            lblAddress.setText(dBasica.getString("dircalle"));
                        } else {
                            lblAddress.setVisibility(View.GONE);
                        }

                        TextView lblEstate = getView().findViewById(R.id.lblEstate);
                        // City and state are joined with a comma only when both exist. Example:
                        // city "A" and state "B" give "A, B"; the state alone gives "B"; neither
                        // gives the red no_city_state text.
                        String cityState = "";
                        if (!dBasica.getString("ciuid_text").isEmpty() && !dBasica.isNull("ciuid_text")) {
                            cityState = cityState + dBasica.getString("ciuid_text");
                        }

                        if (!dBasica.getString("estid_text").isEmpty() && !dBasica.isNull("estid_text")) {
                            if (!cityState.equals("")) {
                                cityState = cityState + ", " + dBasica.getString("estid_text");
                            } else {
                                cityState = cityState + dBasica.getString("estid_text");
                            }
                        }

                        if (!cityState.equals("")) {
                            lblEstate.setText(cityState);
                        } else {
                            lblEstate.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            lblEstate.setText(getString(R.string.no_city_state));
                        }


                        TextView lblZipCode = getView().findViewById(R.id.lblZipCode);
                        // The zip code is shown after the zip_code string and a colon. It is
                        // hidden rather than replaced by a placeholder when absent.
                        if (!dBasica.getString("codigopostal").isEmpty() && !dBasica.isNull("codigopostal")) {
                            lblZipCode.setVisibility(View.VISIBLE);
                            lblZipCode.setText(getString(R.string.zip_code) + ": " + dBasica.getString("codigopostal"));
                        } else {
                            lblZipCode.setVisibility(View.GONE);
                        }

                        TextView lblCountryAddress = getView().findViewById(R.id.lblCountryAddress);
                        if (!dBasica.getString("dirpais_text").isEmpty() && !dBasica.isNull("dirpais_text")) {
                            lblCountryAddress.setText(dBasica.getString("dirpais_text"));
                        } else {
                            lblCountryAddress.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            lblCountryAddress.setText(getString(R.string.no_country));
                        }

                        TextView lblMissingAddress = getView().findViewById(R.id.lblMissingAddress);
                        View sepMissingItemsAddress = getView().findViewById(R.id.sepMissingItemsAddress);
                        // The missing-address warning appears only when both the country and the
                        // city/state text are absent. Either one being present hides it.
                        if ((dBasica.getString("dirpais_text").isEmpty() || dBasica.isNull("dirpais_text")) && cityState.equals("")) {
                            lblMissingAddress.setVisibility(View.VISIBLE);
                            sepMissingItemsAddress.setVisibility(View.VISIBLE);
                        } else {
                            lblMissingAddress.setVisibility(View.GONE);
                            sepMissingItemsAddress.setVisibility(View.GONE);
                        }

                        // Phone Numbers
                        CardView cardPhones = getView().findViewById(R.id.cardPhones);
                        // The phone editor receives the whole dTelefonos array.
                        cardPhones.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("PhoneNumbers", dTelefonos);
                            }
                        });

                        lstPhoneNumbers = getView().findViewById(R.id.lstPhoneNumbers);
                        lstPhoneNumbers.removeAllViews();
                        View vPhoneNumber;
                        JSONObject jPhoneNumber;

                        // Each phone object must have tipo_id_text, codarea and numero, or
                        // getString throws and the render aborts.
                        if (dTelefonos.length() > 0) {
                            getView().findViewById(R.id.lblMissingPhoneNumbers).setVisibility(View.GONE);
                            for (int i = 0; i < dTelefonos.length(); i++) {
                                jPhoneNumber = dTelefonos.getJSONObject(i);

                                vPhoneNumber = inflater.inflate(R.layout.row_basic_info, null, false);
                                ((TextView) vPhoneNumber.findViewById(R.id.lblItem)).setText(jPhoneNumber.getString("tipo_id_text"));
                                ((TextView) vPhoneNumber.findViewById(R.id.lblItemData)).setText(jPhoneNumber.getString("codarea") + " - " + jPhoneNumber.getString("numero"));

                                lstPhoneNumbers.addView(vPhoneNumber);
                            }
                        } else {
                            ((TextView) getView().findViewById(R.id.lblMissingPhoneNumbers)).setVisibility(View.VISIBLE);
                        }

                        // Social Media
                        CardView cardSocialMedia = getView().findViewById(R.id.cardSocialMedia);
                        // Profiles are edited from dBasica, because the profile keys are stored in
                        // it.
                        cardSocialMedia.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("SocialMedia", dBasica);
                            }
                        });

                        lstSocialMedia = getView().findViewById(R.id.lstSocialMedia);
                        lstSocialMedia.removeAllViews();
                        View vSocialMedia;
                        TextView tSocialAccount;
                        Drawable icon;
                        // Becomes true as soon as any of the six profile rows is added. It stays
                        // false only when all six keys are empty or null, which shows
                        // lblMissingSocialMedia.
                        boolean flagSocialMedia = false;

                        // The six profile checks run in a fixed order, and that is the order in
                        // which the rows appear. Each row shows its service icon as a left
                        // compound drawable.
                        if (!dBasica.getString("perfil_instagram").isEmpty() && !dBasica.isNull("perfil_instagram")) {
                            vSocialMedia = inflater.inflate(R.layout.row_social_media, null, false);
                            tSocialAccount = vSocialMedia.findViewById(R.id.lblSocialItem);
                            tSocialAccount.setText(dBasica.getString("perfil_instagram"));
                            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_instagram, null);
                            tSocialAccount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                            lstSocialMedia.addView(vSocialMedia);
                            flagSocialMedia = true;
                        }

                        if (!dBasica.getString("perfil_facebook").isEmpty() && !dBasica.isNull("perfil_facebook")) {
                            vSocialMedia = inflater.inflate(R.layout.row_social_media, null, false);
                            tSocialAccount = vSocialMedia.findViewById(R.id.lblSocialItem);
                            tSocialAccount.setText(dBasica.getString("perfil_facebook"));
                            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebook, null);
                            tSocialAccount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                            lstSocialMedia.addView(vSocialMedia);
                            flagSocialMedia = true;
                        }

                        if (!dBasica.getString("perfil_twitter").isEmpty() && !dBasica.isNull("perfil_twitter")) {
                            vSocialMedia = inflater.inflate(R.layout.row_social_media, null, false);
                            tSocialAccount = vSocialMedia.findViewById(R.id.lblSocialItem);
                            tSocialAccount.setText(dBasica.getString("perfil_twitter"));
                            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_twitter, null);
                            tSocialAccount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                            lstSocialMedia.addView(vSocialMedia);
                            flagSocialMedia = true;
                        }

                        if (!dBasica.getString("perfil_linkedin").isEmpty() && !dBasica.isNull("perfil_linkedin")) {
                            vSocialMedia = inflater.inflate(R.layout.row_social_media, null, false);
                            tSocialAccount = vSocialMedia.findViewById(R.id.lblSocialItem);
                            tSocialAccount.setText(dBasica.getString("perfil_linkedin"));
                            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_linkedin, null);
                            tSocialAccount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                            lstSocialMedia.addView(vSocialMedia);
                            flagSocialMedia = true;
                        }

                        if (!dBasica.getString("perfil_youtube").isEmpty() && !dBasica.isNull("perfil_youtube")) {
                            vSocialMedia = inflater.inflate(R.layout.row_social_media, null, false);
                            tSocialAccount = vSocialMedia.findViewById(R.id.lblSocialItem);
                            tSocialAccount.setText(dBasica.getString("perfil_youtube"));
                            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_youtube, null);
                            tSocialAccount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                            lstSocialMedia.addView(vSocialMedia);
                            flagSocialMedia = true;
                        }

                        if (!dBasica.getString("perfil_blog").isEmpty() && !dBasica.isNull("perfil_blog")) {
                            vSocialMedia = inflater.inflate(R.layout.row_social_media, null, false);
                            tSocialAccount = vSocialMedia.findViewById(R.id.lblSocialItem);
                            tSocialAccount.setText(dBasica.getString("perfil_blog"));
                            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_wordpress, null);
                            tSocialAccount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                            lstSocialMedia.addView(vSocialMedia);
                            flagSocialMedia = true;
                        }

                        if (!flagSocialMedia) {
                            ((TextView) getView().findViewById(R.id.lblMissingSocialMedia)).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.lblMissingSocialMedia).setVisibility(View.GONE);
                        }

                        // Academics
                        boolean missingInfo = false;
                        // missingInfo records gaps in the academic card. It is set when the
                        // academic level is absent or when there are no studies; courses do not
                        // affect it.
                        TextView lblAcademicLevel = getView().findViewById(R.id.lblAcademicLevel);
                        TextView lblMissingAcademicLevel = getView().findViewById(R.id.lblMissingAcademicLevel);
                        if (!dBasica.getString("nivelacademico").isEmpty() && !dBasica.isNull("nivelacademico")) {
                            lblMissingAcademicLevel.setVisibility(View.GONE);
                            lblAcademicLevel.setVisibility(View.VISIBLE);
                            lblAcademicLevel.setText(dBasica.getString("nivelacademico"));
                            // The level label and the missing label open the same dialog with
                            // ope_type nivelacademico. Only one of the two labels is visible at a
                            // time.
                            lblAcademicLevel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", getString(R.string.academic_level));
                                        bundle.putString("custom_text", dBasica.getString("nivelacademico"));
                                        bundle.putString("ope_type", "nivelacademico");
                                        ((CurriculumActivity) getActivity()).openNewActivity("CustomDialog", "dialog", bundle);
                                    } catch (JSONException ex) {
                                        showToast(getString(R.string.error_generic_json));
                                    }
                                }
                            });

                        } else {
                            lblAcademicLevel.setVisibility(View.GONE);
                            lblMissingAcademicLevel.setVisibility(View.VISIBLE);
                            lblMissingAcademicLevel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", getString(R.string.academic_level));
                                        // In this branch the value sent is whatever nivelacademico
                                        // holds: an empty string, or the text null for a JSON
                                        // null.
                                        bundle.putString("custom_text", dBasica.getString("nivelacademico"));
                                        bundle.putString("ope_type", "nivelacademico");
                                        ((CurriculumActivity) getActivity()).openNewActivity("CustomDialog", "dialog", bundle);
                                    } catch (JSONException ex) {
                                        showToast(getString(R.string.error_generic_json));
                                    }
                                }
                            });
                            missingInfo = true;
                        }

                        TextView titleStudies = getView().findViewById(R.id.titleStudies);
                        // The add icon sits at the right end of the title. Tapping the title opens
                        // an empty Studies editor, while tapping a row opens the editor with that
                        // study.
                        titleStudies.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableAdd, null);
                        titleStudies.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("Studies");
                            }
                        });

                        lstStudies = getView().findViewById(R.id.lstStudies);
                        lstStudies.removeAllViews();
                        View vStudy;
                        JSONObject jStudy;

                        // Both outcomes set the list's visibility and the missing label's
                        // visibility explicitly, so a reload that goes from some studies to none,
                        // or the reverse, shows the right one.
                        if (dEstudios.length() > 0) {
                            lstStudies.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.lblMissingStudies).setVisibility(View.GONE);
                            for (int i = 0; i < dEstudios.length(); i++) {
                                jStudy = dEstudios.getJSONObject(i);

                                vStudy = inflater.inflate(R.layout.row_study, null, false);
                                // Row ids start at 1, and the listener ignores an id of 0.
                                // Example: the third study gets id 3, and a tap reads dEstudios
                                // index 2.
                                vStudy.setId(i + 1);
                                String age = "";
                                // Unless titulado_id is "234", the finish year and a dash come
                                // before the title text. For "234", only titulado_id_text is
                                // shown.
                                if (!jStudy.getString("titulado_id").equals("234")) {
                                    age = jStudy.getString("anofinaliz") + " - ";
                                }
                                ((TextView) vStudy.findViewById(R.id.lblDAge)).setText(age + jStudy.getString("titulado_id_text"));
                                ((TextView) vStudy.findViewById(R.id.lblDCareer)).setText(jStudy.getString("carrera_id_text"));
                                vStudy.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getId() != 0) {
                                            try {
                                                // Reads the field at tap time, so after a reload the
                                                // index refers to the refreshed array, which was
                                                // built in the same order as the rows.
                                                JSONObject jStudy = dEstudios.getJSONObject(v.getId() - 1);
                                                ((CurriculumActivity) getActivity()).addFragment("Studies", jStudy);
                                            } catch (JSONException e) {
                                                showToast(getString(R.string.error_generic_json));
                                            }
                                        }
                                    }
                                });

                                lstStudies.addView(vStudy);
                            }

                        } else {
                            lstStudies.setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.lblMissingStudies)).setVisibility(View.VISIBLE);
                            missingInfo = true;
                        }

                        // Courses
                        TextView titleCourses = getView().findViewById(R.id.titleCourses);
                        // Courses use the same add icon and the same title-versus-row pattern as
                        // studies.
                        titleCourses.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableAdd, null);
                        titleCourses.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("Courses");
                            }
                        });

                        lstCourses = getView().findViewById(R.id.lstCourses);
                        lstCourses.removeAllViews();
                        View vCourse;
                        JSONObject jCourse;

                        if (dCursos.length() > 0) {
                            lstCourses.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.lblMissingCourses).setVisibility(View.GONE);
                            for (int i = 0; i < dCursos.length(); i++) {
                                jCourse = dCursos.getJSONObject(i);

                                vCourse = inflater.inflate(R.layout.row_course, null, false);
                                // Uses the same id scheme as studies: id i + 1 maps back to
                                // dCursos index i.
                                vCourse.setId(i + 1);
                                ((TextView) vCourse.findViewById(R.id.lblDAge)).setText(jCourse.getString("ano"));
                                ((TextView) vCourse.findViewById(R.id.lblDCareer)).setText(jCourse.getString("nombrecurso"));
                                vCourse.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getId() != 0) {
                                            try {
                                                JSONObject jCourse = dCursos.getJSONObject(v.getId() - 1);
                                                ((CurriculumActivity) getActivity()).addFragment("Courses", jCourse);
                                            } catch (JSONException e) {
                                                showToast(getString(R.string.error_generic_json));
                                            }
                                        }
                                    }
                                });

                                lstCourses.addView(vCourse);
                            }

                        } else {
                            lstCourses.setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.lblMissingCourses)).setVisibility(View.VISIBLE);
                        }

                        // The warning, its separator and extra padding on the level label appear
                        // together when the academic card has a gap. setPadding takes pixels, not
                        // dp.
                        if (missingInfo) {
                            ((TextView) getView().findViewById(R.id.lblMissingItems)).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.sepMissingItems).setVisibility(View.VISIBLE);
                            lblAcademicLevel.setPadding(0, 16, 0, 16);
                        } else {
                            getView().findViewById(R.id.lblMissingItems).setVisibility(View.GONE);
                            getView().findViewById(R.id.sepMissingItems).setVisibility(View.GONE);
                        }

                        // Knowledge & Languages
                        TextView lblHability = getView().findViewById(R.id.lblHability);
                        TextView lblMissingHability = getView().findViewById(R.id.lblMissingHability);
                        // The knowledge text is shown when it is non-empty; otherwise
                        // lblMissingHability takes its place.
                        if (!dBasica.getString("habilidad").isEmpty()) {
                            lblHability.setVisibility(View.VISIBLE);
                            lblMissingHability.setVisibility(View.GONE);
                            lblHability.setText(dBasica.getString("habilidad"));

                        } else {
                            lblHability.setVisibility(View.GONE);
                            lblMissingHability.setVisibility(View.VISIBLE);
                        }

                        TextView lblLangMaternal = getView().findViewById(R.id.lblLangMaternal);
                        TextView lblMissingLang = getView().findViewById(R.id.lblMissingLang);
                        TextView lblMissingLangs = getView().findViewById(R.id.lblMissingLangs);
                        View sepMissingLangs = getView().findViewById(R.id.sepMissingLangs);
                        // The text is compared with the literal "null" because getString turns a
                        // JSON null into that text. A missing key throws instead.
                        if (!dIdiomas.getString("materna_text").isEmpty() && !dIdiomas.getString("materna_text").equals("null")) {
                            lblLangMaternal.setVisibility(View.VISIBLE);
                            lblMissingLang.setVisibility(View.GONE);
                            lblMissingLangs.setVisibility(View.GONE);
                            sepMissingLangs.setVisibility(View.GONE);
                            lblLangMaternal.setText(getString(R.string.mother_tongue) + ": " + dIdiomas.getString("materna_text"));

                        } else {
                            lblLangMaternal.setVisibility(View.GONE);
                            lblMissingLang.setVisibility(View.VISIBLE);
                            lblMissingLangs.setVisibility(View.VISIBLE);
                            sepMissingLangs.setVisibility(View.VISIBLE);
                            // Extra padding on the knowledge label accompanies the
                            // missing-language warning.
                            lblHability.setPadding(0, 16, 0, 16);
                        }

                        LinearLayout lytKnowledge = getView().findViewById(R.id.lytKnowledge);
                        // The whole knowledge block opens one dialog that edits both the knowledge
                        // text and the mother tongue.
                        lytKnowledge.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openKnowledgeLangDialog();
                            }
                        });

                        TextView titleLanguages = getView().findViewById(R.id.titleLanguages);
                        titleLanguages.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableAdd, null);
                        titleLanguages.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("Language");
                            }
                        });

                        // dIdiomas must contain an items array, or getJSONArray throws and the
                        // render aborts.
                        dItemsLang = dIdiomas.getJSONArray("items");
                        lstLangs = getView().findViewById(R.id.lstLangs);
                        lstLangs.removeAllViews();
                        View vLang;
                        JSONObject jLang;

                        if (dItemsLang.length() > 0) {
                            lstLangs.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.lblMissingLanguages).setVisibility(View.GONE);
                            for (int i = 0; i < dItemsLang.length(); i++) {
                                jLang = dItemsLang.getJSONObject(i);

                                vLang = inflater.inflate(R.layout.row_language, null, false);
                                // Ids follow the same position-plus-one scheme and map back into
                                // dItemsLang.
                                vLang.setId(i + 1);
                                ((TextView) vLang.findViewById(R.id.lblDLanguage)).setText(jLang.getString("nombreidioma"));
                                ((TextView) vLang.findViewById(R.id.lblDProficiency)).setText(jLang.getString("domina"));
                                vLang.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getId() != 0) {
                                            try {
                                                JSONObject jLang = dItemsLang.getJSONObject(v.getId() - 1);
                                                ((CurriculumActivity) getActivity()).addFragment("Language", jLang);
                                            } catch (JSONException e) {
                                                showToast(getString(R.string.error_generic_json));
                                            }
                                        }
                                    }
                                });

                                lstLangs.addView(vLang);
                            }

                        } else {
                            lstLangs.setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.lblMissingLanguages)).setVisibility(View.VISIBLE);
                        }

                        // Experience
                        boolean workExpMissing = false;
                        // workExpMissing can be set by the summary text below or by the first
                        // experiences in the loop. It controls lblMissingWorkExp.
                        TextView lblExperience = getView().findViewById(R.id.lblExperience);
                        TextView lblMissingExperience = getView().findViewById(R.id.lblMissingExperience);
                        if (!dBasica.getString("experiencialaboral").isEmpty()) {
                            lblExperience.setVisibility(View.VISIBLE);
                            lblMissingExperience.setVisibility(View.GONE);
                            lblExperience.setText(dBasica.getString("experiencialaboral"));

                            // As with the academic level, the summary label and its missing
                            // counterpart open the same dialog, here with ope_type
                            // experiencialaboral.
                            lblExperience.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", getString(R.string.work_experience_sentence));
                                        bundle.putString("custom_text", dBasica.getString("experiencialaboral"));
                                        bundle.putString("ope_type", "experiencialaboral");
                                        ((CurriculumActivity) getActivity()).openNewActivity("CustomDialog", "dialog", bundle);
                                    } catch (JSONException ex) {
                                        showToast(getString(R.string.error_generic_json));
                                    }
                                }
                            });
                        } else {
                            lblExperience.setVisibility(View.GONE);
                            lblMissingExperience.setVisibility(View.VISIBLE);
                            lblMissingExperience.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", getString(R.string.work_experience_sentence));
                                        bundle.putString("custom_text", dBasica.getString("experiencialaboral"));
                                        bundle.putString("ope_type", "experiencialaboral");
                                        ((CurriculumActivity) getActivity()).openNewActivity("CustomDialog", "dialog", bundle);
                                    } catch (JSONException ex) {
                                        showToast(getString(R.string.error_generic_json));
                                    }
                                }
                            });
                            workExpMissing = true;
                        }

                        TextView titleExp = getView().findViewById(R.id.titleExp);
                        titleExp.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableAdd, null);
                        titleExp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("WorkExperience");
                            }
                        });

                        lstExperiences = getView().findViewById(R.id.lstExperiences);
                        lstExperiences.removeAllViews();
                        View vExperience;
                        JSONObject jExperience;
                        String dates = "";
                        // Only the first three experiences are checked for a position category
                        int checkExperience = 3;

                        // Each experience needs sueldomonto, categoriacargo, actualtrabajo_id,
                        // fechaingreso, empresa and ultimocargo. fechaegreso is needed only when
                        // actualtrabajo_id is not affirmative. A missing key throws and aborts the
                        // render.
                        if (dExperiencia.length() > 0) {
                            lstExperiences.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.lblMissingExps).setVisibility(View.GONE);
                            for (int i = 0; i < dExperiencia.length(); i++) {
                                jExperience = dExperiencia.getJSONObject(i);

                                // Only the first experience, index 0, is checked for a salary;
                                // empty, null or "0" flags the card. For a JSON null, getString
                                // returns "null", so isNull is the test that catches it.
                                if (i == 0 && (jExperience.getString("sueldomonto").isEmpty() || jExperience.isNull("sueldomonto") || jExperience.getString("sueldomonto").equals("0"))) {
                                    workExpMissing = true;
                                }

                                // Example: with five experiences the counter goes 3, 2, 1, 0. A
                                // missing categoriacargo in the fourth or fifth experience
                                // therefore does not raise the warning.
                                if (checkExperience > 0) {
                                    if (jExperience.getString("categoriacargo").isEmpty() || jExperience.isNull("categoriacargo")) {
                                        workExpMissing = true;
                                    }
                                    checkExperience--;
                                }

                                // Example: when actualtrabajo_id equals Utils.AFFIRMATIVE, the
                                // dates read fechaingreso, a dash and the currently string.
                                // Otherwise fechaingreso and fechaegreso are joined by " - ".
                                if (jExperience.getString("actualtrabajo_id").equals(Utils.AFFIRMATIVE)) {
                                    dates = jExperience.getString("fechaingreso") + " - " + getString(R.string.currently);
                                } else {
                                    dates = jExperience.getString("fechaingreso") + " - " + jExperience.getString("fechaegreso");
                                }

                                vExperience = inflater.inflate(R.layout.row_work_experience, null, false);
                                // Uses the same id scheme: a tap maps id i + 1 back to
                                // dExperiencia index i.
                                vExperience.setId(i + 1);
                                ((TextView) vExperience.findViewById(R.id.lblDWorkAge)).setText(dates);
                                ((TextView) vExperience.findViewById(R.id.lblDCompany)).setText(jExperience.getString("empresa"));
                                ((TextView) vExperience.findViewById(R.id.lblDLastPosition)).setText(jExperience.getString("ultimocargo"));
                                vExperience.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getId() != 0) {
                                            try {
                                                JSONObject jExperience = dExperiencia.getJSONObject(v.getId() - 1);
                                                ((CurriculumActivity) getActivity()).addFragment("WorkExperience", jExperience);
                                            } catch (JSONException e) {
                                                showToast(getString(R.string.error_generic_json));
                                            }
                                        }
                                    }
                                });

                                lstExperiences.addView(vExperience);
                            }

                        } else {
                            lstExperiences.setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.lblMissingExps)).setVisibility(View.VISIBLE);
                        }

                        // A pixel padding of 16 on the summary label goes with the warning, as in
                        // the academic card.
                        if (workExpMissing) {
                            ((TextView) getView().findViewById(R.id.lblMissingWorkExp)).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.sepMissingWorkExp).setVisibility(View.VISIBLE);
                            lblExperience.setPadding(0, 16, 0, 16);
                        } else {
                            getView().findViewById(R.id.lblMissingWorkExp).setVisibility(View.GONE);
                            getView().findViewById(R.id.sepMissingWorkExp).setVisibility(View.GONE);
                        }


                        // Expectations
                        CardView cardExpectations = getView().findViewById(R.id.cardExpectations);
                        cardExpectations.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("Expectations", dExpectativas);
                            }
                        });

                        // Rows are added in a fixed order: job types, area, optional industry,
                        // optional ideal company, salary, optional ideal job, and then the
                        // optional other block.
                        LinearLayout vExpectations = getView().findViewById(R.id.lytExpectations);
                        vExpectations.removeAllViews();
                        View rowExpectations;
                        // Row added before the current one; its separator is shown when a row follows it
                        View lastRowExpectations;
                        String data = "";
                        // Set when job types, area or salary is missing. The three optional rows
                        // never set it.
                        boolean flagErrorExpectations = false;

                        // The job-types row is always added. When no type qualifies, it shows a
                        // centered red placeholder.
                        rowExpectations = inflater.inflate(R.layout.row_expectations, null, false);
                        ((TextView) rowExpectations.findViewById(R.id.titleExpectations)).setText(getString(R.string.available_job_types));
                        TextView tDataExpectation = rowExpectations.findViewById(R.id.infoExpectations);
                        // Each of the six job types counts only when its text field is present and
                        // its id equals Utils.AFFIRMATIVE. Names are joined with ", " in this
                        // order. Example: permanente and parcial affirmative, the rest not, give
                        // the full_time string, a comma, then the part_time string.
                        if (!dExpectativas.getString("permanente_id_text").isEmpty() && !dExpectativas.isNull("permanente_id_text")) {
                            if (!dExpectativas.isNull("permanente_id") && dExpectativas.getString("permanente_id").equals(Utils.AFFIRMATIVE)) {
                                data = data + getString(R.string.full_time);
                            }
                        }
                        if (!dExpectativas.getString("independiente_id_text").isEmpty() && !dExpectativas.isNull("independiente_id_text")) {
                            if (!dExpectativas.isNull("independiente_id") && dExpectativas.getString("independiente_id").equals(Utils.AFFIRMATIVE)) {
                                if (!data.isEmpty()) {
                                    data = data + ", ";
                                }
                                data = data + getString(R.string.freelance);
                            }
                        }
                        if (!dExpectativas.getString("contratado_id_text").isEmpty() && !dExpectativas.isNull("contratado_id_text")) {
                            if (!dExpectativas.isNull("contratado_id") && dExpectativas.getString("contratado_id").equals(Utils.AFFIRMATIVE)) {
                                if (!data.isEmpty()) {
                                    data = data + ", ";
                                }
                                data = data + getString(R.string.temporary);
                            }
                        }
                        if (!dExpectativas.getString("pasante_id_text").isEmpty() && !dExpectativas.isNull("pasante_id_text")) {
                            if (!dExpectativas.isNull("pasante_id") && dExpectativas.getString("pasante_id").equals(Utils.AFFIRMATIVE)) {
                                if (!data.isEmpty()) {
                                    data = data + ", ";
                                }
                                data = data + getString(R.string.intern);
                            }
                        }
                        if (!dExpectativas.getString("parcial_id_text").isEmpty() && !dExpectativas.isNull("parcial_id_text")) {
                            if (!dExpectativas.isNull("parcial_id") && dExpectativas.getString("parcial_id").equals(Utils.AFFIRMATIVE)) {
                                if (!data.isEmpty()) {
                                    data = data + ", ";
                                }
                                data = data + getString(R.string.part_time);
                            }
                        }
                        if (!dExpectativas.getString("tesista_id_text").isEmpty() && !dExpectativas.isNull("tesista_id_text")) {
                            if (!dExpectativas.isNull("tesista_id") && dExpectativas.getString("tesista_id").equals(Utils.AFFIRMATIVE)) {
                                if (!data.isEmpty()) {
                                    data = data + ", ";
                                }
                                data = data + getString(R.string.thesis);
                            }
                        }
                        if (!data.isEmpty()) {
                            tDataExpectation.setText(data);
                        } else {
                            tDataExpectation.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            tDataExpectation.setGravity(Gravity.CENTER);
                            tDataExpectation.setText(getString(R.string.no_job_type));
                            flagErrorExpectations = true;
                        }
                        vExpectations.addView(rowExpectations);
                        // lastRowExpectations always points at the row added most recently. A
                        // later row with data turns on that row's separator.
                        lastRowExpectations = rowExpectations;


                        rowExpectations = inflater.inflate(R.layout.row_expectations, null, false);
                        ((TextView) rowExpectations.findViewById(R.id.titleExpectations)).setText(getString(R.string.area_category));
                        tDataExpectation = rowExpectations.findViewById(R.id.infoExpectations);
                        if (!dExpectativas.getString("areas_text").isEmpty() && !dExpectativas.isNull("areas_text")) {
                            // Commas from the server are replaced by the list_separator string,
                            // and the result is parsed with Html.fromHtml before display.
                            tDataExpectation.setText(Html.fromHtml(dExpectativas.getString("areas_text").replace(",", getString(R.string.list_separator))));
                            // The previous row's separator is turned on only when this row has
                            // data. A missing area leaves the separator above it as it was.
                            if (lastRowExpectations != null) {
                                lastRowExpectations.findViewById(R.id.sepExpectations).setVisibility(View.VISIBLE);
                            }
                        } else {
                            tDataExpectation.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            tDataExpectation.setGravity(Gravity.CENTER);
                            tDataExpectation.setText(getString(R.string.no_area));
                            flagErrorExpectations = true;
                        }
                        vExpectations.addView(rowExpectations);
                        lastRowExpectations = rowExpectations;

                        // Industry, ideal company and ideal job rows are added only when present.
                        // Each one lights the separator of the row before it.
                        if (!dExpectativas.getString("industrias_text").isEmpty() && !dExpectativas.isNull("industrias_text")) {
                            rowExpectations = inflater.inflate(R.layout.row_expectations, null, false);
                            ((TextView) rowExpectations.findViewById(R.id.titleExpectations)).setText(getString(R.string.industry));
                            data = dExpectativas.getString("industrias_text").replace(",", getString(R.string.list_separator));
                            ((TextView) rowExpectations.findViewById(R.id.infoExpectations)).setText(Html.fromHtml(data));
                            if (lastRowExpectations != null) {
                                lastRowExpectations.findViewById(R.id.sepExpectations).setVisibility(View.VISIBLE);
                            }
                            vExpectations.addView(rowExpectations);
                            lastRowExpectations = rowExpectations;
                        }

                        if (!dExpectativas.getString("empresaideal").isEmpty() && !dExpectativas.isNull("empresaideal")) {
                            rowExpectations = inflater.inflate(R.layout.row_expectations, null, false);
                            ((TextView) rowExpectations.findViewById(R.id.titleExpectations)).setText(getString(R.string.ideal_company));
                            ((TextView) rowExpectations.findViewById(R.id.infoExpectations)).setText(dExpectativas.getString("empresaideal"));
                            if (lastRowExpectations != null) {
                                lastRowExpectations.findViewById(R.id.sepExpectations).setVisibility(View.VISIBLE);
                            }
                            vExpectations.addView(rowExpectations);
                            lastRowExpectations = rowExpectations;
                        }

                        rowExpectations = inflater.inflate(R.layout.row_expectations, null, false);
                        ((TextView) rowExpectations.findViewById(R.id.titleExpectations)).setText(getString(R.string.salary_expectation));
                        tDataExpectation = rowExpectations.findViewById(R.id.infoExpectations);
                        // Salary needs both an amount and a currency, or the red placeholder is
                        // shown. Example: amount "100" and currency "X" show "100 X".
                        if (!dExpectativas.getString("sueldoamonto").isEmpty() && !dExpectativas.getString("sueldoamoneda").isEmpty() && !dExpectativas.isNull("sueldoamonto") && !dExpectativas.isNull("sueldoamoneda")) {
                            tDataExpectation.setText(dExpectativas.getString("sueldoamonto") + " " + dExpectativas.getString("sueldoamoneda"));
                            if (lastRowExpectations != null) {
                                lastRowExpectations.findViewById(R.id.sepExpectations).setVisibility(View.VISIBLE);
                            }
                        } else {
                            tDataExpectation.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                            tDataExpectation.setGravity(Gravity.CENTER);
                            tDataExpectation.setText(getString(R.string.no_salary_expectations));
                            flagErrorExpectations = true;
                        }
                        vExpectations.addView(rowExpectations);
                        lastRowExpectations = rowExpectations;

                        if (!dExpectativas.getString("trabajoideal").isEmpty() && !dExpectativas.isNull("trabajoideal")) {
                            rowExpectations = inflater.inflate(R.layout.row_expectations, null, false);
                            ((TextView) rowExpectations.findViewById(R.id.titleExpectations)).setText(getString(R.string.ideal_job));
                            ((TextView) rowExpectations.findViewById(R.id.infoExpectations)).setText(dExpectativas.getString("trabajoideal"));
                            if (lastRowExpectations != null) {
                                lastRowExpectations.findViewById(R.id.sepExpectations).setVisibility(View.VISIBLE);
                            }
                            vExpectations.addView(rowExpectations);
                            lastRowExpectations = rowExpectations;
                        }

                        // Because && binds tighter than ||, this header appears when city and
                        // country are both present, or when any one of the three yes/no texts is
                        // present. A city alone or a country alone, with nothing else, adds no
                        // header.
                        if (!dExpectativas.getString("ciudad").isEmpty() && !dExpectativas.getString("pais_text").isEmpty() && !dExpectativas.isNull("ciudad") && !dExpectativas.isNull("pais_text") || (!dExpectativas.getString("disptraslado_id_text").isEmpty() && !dExpectativas.isNull("disptraslado_id_text")) || (!dExpectativas.getString("visadisp_id_text").isEmpty() && !dExpectativas.isNull("visadisp_id_text")) || (!dExpectativas.getString("requiereapoyo_id_text").isEmpty() && !dExpectativas.isNull("requiereapoyo_id_text"))) {
                            rowExpectations = inflater.inflate(R.layout.row_expectations, null, false);
                            ((TextView) rowExpectations.findViewById(R.id.titleExpectations)).setText("Otros");
                            View otherRow = rowExpectations.findViewById(R.id.infoExpectations);
                            // The header row keeps only its title. The detail rows below are plain
                            // two-column rows appended after it in the same container.
                            otherRow.setVisibility(View.GONE);
                            if (lastRowExpectations != null) {
                                lastRowExpectations.findViewById(R.id.sepExpectations).setVisibility(View.VISIBLE);
                            }
                            vExpectations.addView(rowExpectations);

                            View vOtherItem;
                            // Inside the block, city and country each count on their own and are
                            // joined with " / ". Example: city "A" and country "B" give "A / B";
                            // the country alone gives "B".
                            if ((!dExpectativas.getString("ciudad").isEmpty() && !dExpectativas.isNull("ciudad")) || (!dExpectativas.getString("pais_text").isEmpty() && !dExpectativas.isNull("pais_text"))) {
                                vOtherItem = inflater.inflate(R.layout.row_basic_info, null, false);
                                ((TextView) vOtherItem.findViewById(R.id.lblItem)).setText(getString(R.string.city_and_country));
                                data = "";
                                if (!dExpectativas.getString("ciudad").isEmpty() && !dExpectativas.isNull("ciudad")) {
                                    data = data + dExpectativas.getString("ciudad");
                                }
                                if (!dExpectativas.getString("pais_text").isEmpty() && !dExpectativas.isNull("pais_text")) {
                                    if (!data.isEmpty()) {
                                        data = data + " / ";
                                    }
                                    data = data + dExpectativas.getString("pais_text");
                                }
                                ((TextView) vOtherItem.findViewById(R.id.lblItemData)).setText(data);

                                vExpectations.addView(vOtherItem);
                            }

                            // The three yes/no rows show the server's text under fixed literal
                            // labels rather than string resources.
                            if (!dExpectativas.getString("disptraslado_id_text").isEmpty() && !dExpectativas.isNull("disptraslado_id_text")) {
                                vOtherItem = inflater.inflate(R.layout.row_basic_info, null, false);
                                ((TextView) vOtherItem.findViewById(R.id.lblItem)).setText("¿Dispuesto a ser trasladado?");
                                ((TextView) vOtherItem.findViewById(R.id.lblItemData)).setText(dExpectativas.getString("disptraslado_id_text"));

                                vExpectations.addView(vOtherItem);
                            }

                            if (!dExpectativas.getString("visadisp_id_text").isEmpty() && !dExpectativas.isNull("visadisp_id_text")) {
                                vOtherItem = inflater.inflate(R.layout.row_basic_info, null, false);
                                ((TextView) vOtherItem.findViewById(R.id.lblItem)).setText("¿Visa para trabajar en este pais?");
                                ((TextView) vOtherItem.findViewById(R.id.lblItemData)).setText(dExpectativas.getString("visadisp_id_text"));

                                vExpectations.addView(vOtherItem);
                            }

                            if (!dExpectativas.getString("requiereapoyo_id_text").isEmpty() && !dExpectativas.isNull("requiereapoyo_id_text")) {
                                vOtherItem = inflater.inflate(R.layout.row_basic_info, null, false);
                                ((TextView) vOtherItem.findViewById(R.id.lblItem)).setText("¿Requieres apoyo para trabajar en este pais?");
                                ((TextView) vOtherItem.findViewById(R.id.lblItemData)).setText(dExpectativas.getString("requiereapoyo_id_text"));

                                vExpectations.addView(vOtherItem);
                            }
                        }

                        // The expectations warning and its separator follow flagErrorExpectations,
                        // which only the job-types, area and salary rows set.
                        if (flagErrorExpectations) {
                            ((TextView) getView().findViewById(R.id.lblMissingExpectations)).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.sepMissingExpectations).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.lblMissingExpectations).setVisibility(View.GONE);
                            getView().findViewById(R.id.sepMissingExpectations).setVisibility(View.GONE);
                        }

                        // Reference
                        TextView lblReferences = getView().findViewById(R.id.lblReferences);
                        // Tapping the section label opens an empty Reference editor. Tapping a row
                        // opens the editor with that reference.
                        lblReferences.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("Reference");
                            }
                        });

                        lstReferences = getView().findViewById(R.id.lstReferences);
                        lstReferences.removeAllViews();
                        View vReferences;
                        JSONObject jReference;

                        if (dReferencias.length() > 0) {
                            lstReferences.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.lblMissingReferences).setVisibility(View.GONE);
                            for (int i = 0; i < dReferencias.length(); i++) {
                                jReference = dReferencias.getJSONObject(i);

                                vReferences = inflater.inflate(R.layout.row_reference, null, false);
                                // Each reference needs nombre, cargoorelacion and telefono. Its id
                                // maps back to dReferencias index i.
                                vReferences.setId(i + 1);
                                ((TextView) vReferences.findViewById(R.id.lblDName)).setText(jReference.getString("nombre"));
                                ((TextView) vReferences.findViewById(R.id.lblDPositionRelationship)).setText(jReference.getString("cargoorelacion"));
                                ((TextView) vReferences.findViewById(R.id.lblDPhone)).setText(jReference.getString("telefono"));

                                vReferences.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getId() != 0) {
                                            try {
                                                JSONObject jReference = dReferencias.getJSONObject(v.getId() - 1);
                                                ((CurriculumActivity) getActivity()).addFragment("Reference", jReference);
                                            } catch (JSONException e) {
                                                showToast(getString(R.string.error_generic_json));
                                            }
                                        }
                                    }
                                });

                                lstReferences.addView(vReferences);
                            }

                        } else {
                            lstReferences.setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.lblMissingReferences)).setVisibility(View.VISIBLE);
                        }

                        // Other Info
                        JSONObject otherInfo = new JSONObject();
                        // Built once per load and captured by the click handler below. The
                        // OtherInfo editor therefore gets this object, holding the associations,
                        // observations and the hobbies array of this load. getString throws if any
                        // of the four keys is missing.
                        otherInfo.put("asoc1", dBasica.getString("asoc1"));
                        otherInfo.put("asoc2", dBasica.getString("asoc2"));
                        otherInfo.put("asoc3", dBasica.getString("asoc3"));
                        otherInfo.put("observaciones", dBasica.getString("observaciones"));
                        otherInfo.put("hobbies", dHobbies);

                        CardView cardOtherInfo = getView().findViewById(R.id.cardOtherInfo);
                        cardOtherInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CurriculumActivity) getActivity()).addFragment("OtherInfo", otherInfo);
                            }
                        });

                        boolean flagOtherInfo = false;
                        // The associations block appears when any of the three associations has
                        // text. The present ones are joined one per line. Example: asoc1 and asoc3
                        // present give two lines, with no blank line for asoc2.
                        if ((!dBasica.getString("asoc1").isEmpty() && !dBasica.isNull("asoc1")) ||
                                (!dBasica.getString("asoc2").isEmpty() && !dBasica.isNull("asoc2")) ||
                                (!dBasica.getString("asoc3").isEmpty() && !dBasica.isNull("asoc3"))) {

                            flagOtherInfo = true;
                            getView().findViewById(R.id.lytAssociations).setVisibility(View.VISIBLE);
                            String associationText = "";
                            if (!dBasica.getString("asoc1").isEmpty() && !dBasica.isNull("asoc1")) {
                                associationText = associationText + dBasica.getString("asoc1");
                            }

                            if (!dBasica.getString("asoc2").isEmpty() && !dBasica.isNull("asoc2")) {
                                if (!associationText.isEmpty()) {
                                    associationText = associationText + "\n";
                                }
                                associationText = associationText + dBasica.getString("asoc2");
                            }

                            if (!dBasica.getString("asoc3").isEmpty() && !dBasica.isNull("asoc3")) {
                                if (!associationText.isEmpty()) {
                                    associationText = associationText + "\n";
                                }
                                associationText = associationText + dBasica.getString("asoc3");
                            }

                            ((TextView) getView().findViewById(R.id.lblDAssociations)).setText(associationText);

                        } else {
                            ((LinearLayout) getView().findViewById(R.id.lytAssociations)).setVisibility(View.GONE);
                        }

                        JSONObject jHobbie;
                        String hobbies = "";
                        // Each hobby object needs a hobby key. Names are joined with
                        // list_separator and parsed as HTML. The label is rewritten on every pass,
                        // so it ends up holding the full list.
                        if (dHobbies.length() > 0) {
                            flagOtherInfo = true;
                            getView().findViewById(R.id.lytHobbies).setVisibility(View.VISIBLE);
                            for (int i = 0; i < dHobbies.length(); i++) {
                                jHobbie = dHobbies.getJSONObject(i);
                                if (!hobbies.isEmpty()) {
                                    hobbies = hobbies + getString(R.string.list_separator);
                                }
                                hobbies = hobbies + jHobbie.getString("hobby");

                                ((TextView) getView().findViewById(R.id.lblDHobbies)).setText(Html.fromHtml(hobbies));
                            }

                        } else {
                            // The hobbies block is emptied and hidden when there are none. Its label
                            // stays, as a later load with hobbies fills it again.
                            LinearLayout lytHobbies = getView().findViewById(R.id.lytHobbies);
                            ((TextView) getView().findViewById(R.id.lblDHobbies)).setText("");
                            lytHobbies.setVisibility(View.GONE);
                        }

                        // Observations count toward flagOtherInfo like associations and hobbies.
                        if (!dBasica.getString("observaciones").isEmpty() && !dBasica.isNull("observaciones")) {
                            flagOtherInfo = true;
                            getView().findViewById(R.id.lytObservations).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.lblDObservations)).setText(dBasica.getString("observaciones"));

                        } else {
                            ((LinearLayout) getView().findViewById(R.id.lytObservations)).setVisibility(View.GONE);
                        }

                        // lblMissingOtherInfo appears only when associations, hobbies and
                        // observations are all absent.
                        if (!flagOtherInfo) {
                            ((TextView) getView().findViewById(R.id.lblMissingOtherInfo)).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.lblMissingOtherInfo).setVisibility(View.GONE);
                        }

                        // The dialog closes and the cards become visible only after every section
                        // has rendered. A JSONException anywhere above skips this and goes to the
                        // catch instead.
                        closeProgressDialog();
                        LinearLayout layoutCards = getView().findViewById(R.id.layoutCards);
                        layoutCards.setVisibility(View.VISIBLE);

                    } else {
                        // The dialog is closed before the error is reported. A single
                        // ERROR_NO_SESSION asks the activity to open login through returnResult.
                        // Every other failure closes the activity after the toast.
                        closeProgressDialog();
                        if (answer.has("msgid")) {
                            JSONArray jsonMsg = answer.getJSONArray("msgid");

                            if (jsonMsg.length() == 1) {
                                if (jsonMsg.getString(0).equals(Utils.ERROR_NO_SESSION)) {
                                    showToast(getString(R.string.no_session));
                                    ((CurriculumActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);

                                } else {
                                    showToast(getString(R.string.error_generic));
                                    closeParentActivity();
                                }
                            } else {
                                showToast(getString(R.string.error_generic));
                                closeParentActivity();
                            }

                        } else {
                            showToast(getString(R.string.error_generic));
                            closeParentActivity();
                        }
                    }
                } catch (JSONException e) {
                    // Any malformed value or missing key met while rendering ends here. The
                    // activity is closed after the toast.
                    showToast(getString(R.string.error_generic_json));
                    closeProgressDialog();
                    closeParentActivity();
                }
            }
        }

    }

    /**
     * Starts the first load once the host activity exists. A load from before that is still
     * pending or running is cancelled first; cancelling means its onPostExecute is skipped, so
     * only the new load renders.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            if (ATLoadSummary != null && ATLoadSummary.getStatus() != AsyncTask.Status.FINISHED) {
                ATLoadSummary.cancel(true);
            }
            ATLoadSummary = new AsyncTaskLoadSummary(getActivity());
            ATLoadSummary.execute();
        } catch (Exception ex) {
            // Any exception while starting the task is shown as its message, and then the activity
            // is closed.
            showToast(ex.getMessage());
            this.closeParentActivity();
        }
    }

    /**
     * Casts the host to CurriculumActivity; the cast throws if the fragment sits in any other
     * activity.
     */
    private void closeParentActivity() {
        ((CurriculumActivity) getActivity()).closeActivity();
    }

    /**
     * The bundle carries the knowledge text and the mother-tongue value for the dialog's spinner.
     * "0" is sent when materna is null or empty. isNull is tested first, so a missing materna key
     * also falls back to "0" instead of throwing.
     */
    private void openKnowledgeLangDialog() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.knowledge_specific_habilities));
            // getString throws if habilidad is missing, which ends in the JSON error toast with no
            // dialog opened.
            bundle.putString("custom_text", dBasica.getString("habilidad"));
            if (!dIdiomas.isNull("materna") && !dIdiomas.getString("materna").isEmpty()) {
                bundle.putString("custom_spinner", dIdiomas.getString("materna"));
            } else {
                bundle.putString("custom_spinner", "0");
            }
            bundle.putString("ope_type", "conocimientos");
            ((CurriculumActivity) getActivity()).openNewActivity("CustomDialog", "dialog", bundle);
        } catch (JSONException ex) {
            showToast( getString(R.string.error_generic_json));
        }
    }

    /**
     * On the first resume, the load from onActivityCreated is still pending or running, so nothing
     * new starts. When the fragment resumes after the earlier load has finished, a fresh load
     * redraws the cards from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // ATLoadSummary is set in onActivityCreated, which runs before the first onResume.
            if (ATLoadSummary.getStatus() == AsyncTask.Status.FINISHED) {
                ATLoadSummary = new AsyncTaskLoadSummary(getActivity());
                ATLoadSummary.execute();
            }
        } catch (Exception ex) {
            showToast(ex.getMessage());
            this.closeParentActivity();
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so an answer still on its way when the fragment
        // goes (a rotation, say) does not reach it; the load's progress dialog goes with it.
        if (ATLoadSummary != null && ATLoadSummary.getStatus() != AsyncTask.Status.FINISHED) {
            ATLoadSummary.cancel(true);
            closeProgressDialog();
        }
        // A requirements check still running is cancelled too, so its onPostExecute, which would
        // open a dialog or show a toast, is skipped.
        if (ATCheckRequirements != null && ATCheckRequirements.getStatus() != AsyncTask.Status.FINISHED) {
            ATCheckRequirements.cancel(true);
        }
        super.onDestroy();
    }
}
