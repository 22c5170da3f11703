/*
 * Shows a single job offer. onActivityCreated checks the offer id taken from the arguments and
 * starts AsyncTaskLoadOffer, whose onPostExecute fills the layout from the returned JSON, hides
 * empty rows and cards, wires the share, favourite and apply buttons, and asks for the map when
 * the offer has coordinates. The apply button starts AsyncTaskApply and the favourite button
 * starts AsyncTaskSetInterest; each task makes its REST call on a background thread and then
 * reacts on the UI thread, often by opening another screen through MainActivity. The tasks pass
 * data through the fragment's offer, applied, favored, interest and applyParams fields, and they
 * share one progressDialog field. onDestroy cancels any task that is still running.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.MainActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.VectorCompat;
import com.jalsatec.users.tools.customException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferDetailFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Static, so it is held by the class rather than by each screen; onDestroyView sets it back to
     * null when the view goes away.
     */
    private static GoogleMap mapAddress;

    /**
     * The favourite state that the like button shows. A click flips it before the request is sent
     * so that the request carries the new value, and AsyncTaskSetInterest flips it back whenever
     * the change is not confirmed.
     */
    private boolean interest = false;
    /**
     * Static and public, so every instance shares it and each onCreateView overwrites it. The
     * load, apply and interest tasks, the share text and the questionnaire extras all read it.
     */
    public static Integer offerid;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Stays 0 unless the loaded offer reports that the user has already applied, in which case it
     * becomes 1. answerQuestionnaire passes it on to the wizard.
     */
    private int offerApplied = 0;
    /**
     * Replaced by the load task's result. Every value shown on screen, and the map coordinates,
     * are read from it in AsyncTaskLoadOffer.onPostExecute.
     */
    private JSONObject offer = new JSONObject();
    /**
     * The response to the apply request; it is read only in AsyncTaskApply.onPostExecute.
     */
    private JSONObject applied;
    /**
     * The response to the favourite request; it is read only in
     * AsyncTaskSetInterest.onPostExecute.
     */
    private JSONObject favored = new JSONObject();
    /**
     * Shared by all three tasks. A task creates a dialog only while this field is null, so a task
     * started while another's dialog is up keeps the earlier message and dismisses that same
     * dialog.
     */
    private ProgressDialog progressDialog;
    private TextView detail;
    private EditText etDesiredSalary;
    /**
     * Together with longitude, these keep 0.0 until the offer is loaded. The map card is shown
     * only when at least one of the two is non-zero.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    /**
     * Parsed from the offer's "zoom" text, then used for the embedded map's camera and passed on
     * to the full map screen.
     */
    private float zoom;

    private CardView benCardView;
    private CardView reqCardView;
    private CardView mapCardView;
    /**
     * One map is reused for every apply click; each click overwrites both of its keys before the
     * task that sends it starts.
     */
    private HashMap<String, String> applyParams = new HashMap<>();

    /**
     * The task handles are kept so that a task still running can be cancelled before a new one of
     * the same kind starts, and again in onDestroy.
     */
    private AsyncTaskLoadOffer ATLoadOffer;
    private AsyncTaskApply ATApply;
    private AsyncTaskSetInterest ATInterest;

    public OfferDetailFragment() {
    }

    /**
     * Stores the id under "OFFERID", the key that onCreateView reads. oid is unboxed for putInt,
     * so it must not be null.
     */
    public static OfferDetailFragment newInstance(Integer oid) {
        OfferDetailFragment fragment = new OfferDetailFragment();
        Bundle args = new Bundle();
        args.putInt("OFFERID", oid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent, and onActivityCreated rejects any id
        // that is not positive.
        offerid = getArguments().getInt("OFFERID");

        return inflater.inflate(R.layout.fragment_offer_detail, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only clears the static map reference; the embedded map itself belongs to the child
        // fragment manager.
        if (mapAddress != null) {
            mapAddress = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) getActivity()).onSectionAttached(R.string.offer_detail);
        ((MainActivity) getActivity()).restoreActionBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The view already exists at this point, so getView() lookups succeed. Any exception
        // thrown in this setup shows its message and closes the screen.
        super.onActivityCreated(savedInstanceState);

        try {
            // An id of 0 or less shows an error toast and starts no load, which leaves the content
            // layout hidden.
            if (offerid > 0) {
                // Looked up now because the apply click reads the desired salary from it later.
                etDesiredSalary = (EditText) getView().findViewById(R.id.etDesiredSalary);

                // A load left over from an earlier pass is cancelled, so only one task writes
                // offer and fills the views.
                if ((ATLoadOffer != null) && (ATLoadOffer.getStatus() != AsyncTask.Status.FINISHED)) {
                    ATLoadOffer.cancel(true);
                }
                ATLoadOffer = new AsyncTaskLoadOffer(getActivity());
                ATLoadOffer.execute();
            } else {
                showToast(getString(R.string.error_invalid_offer));

            }
        } catch (Exception e) {
            showToast(e.getMessage());
            closeParentActivity();
        }
    }

    @Override
    public void onDestroy() {

        // A task cancelled with cancel(true) does not reach onPostExecute, so a late result is not
        // applied to a destroyed view. The load, apply and favourite tasks are all cancelled here,
        // and the dialog they share goes with the screen.
        if ((ATLoadOffer != null) && (ATLoadOffer.getStatus() != AsyncTask.Status.FINISHED))
            ATLoadOffer.cancel(true);
        if ((ATApply != null) && (ATApply.getStatus() != AsyncTask.Status.FINISHED))
            ATApply.cancel(true);
        if ((ATInterest != null) && (ATInterest.getStatus() != AsyncTask.Status.FINISHED))
            ATInterest.cancel(true);
        if ((progressDialog != null) && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Short toast on the host activity, used for errors and for the apply confirmation.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The alert cannot be cancelled by the back button or by tapping outside it; only its accept
     * button closes it. It shows server error messages and the generic "not applied" text.
     */
    private void showSingleAlert(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getActivity().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Shown when the apply response asks for missing CV data but sends no list of items. Cancel
     * only closes the dialog; the positive button opens the CV editing screen.
     */
    private void showUpdateAlert() {

        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.update_cv))
                .setMessage(getString(R.string.error_not_applied_1))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.edit_cv), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).openNewActivity("CurriculumActivity", "CV");
                    }
                })
                .show();
    }

    /**
     * Used after a failed load, after a successful apply, and after an apply response that could
     * not be parsed.
     */
    private void closeParentActivity() {
        ((MainActivity) getActivity()).closeCurrentFragment();
    }

    /**
     * There are two callers. The apply response passes the questionnaire id and its questions. The
     * already-applied-but-unanswered button passes nulls, and in that case only offerid and
     * offerApplied go into the extras, for example {offerid: 42, offerApplied: 1}.
     */
    private void answerQuestionnaire(String queid, JSONArray preguntas) {
        Bundle extras = new Bundle();
        extras.putInt("offerid", offerid);
        extras.putInt("offerApplied", offerApplied);
        if (preguntas != null) {
            extras.putString("queid", queid);
            extras.putString("preguntas", preguntas.toString());
        }
        ((MainActivity) getActivity()).openNewActivity("WizardActivity", null, extras);
    }

    /**
     * Expects progressDialog to be non-null. The field is cleared only when the dialog is showing,
     * which lets the next task create a fresh dialog.
     */
    private void closeProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Passes the coordinates and zoom read by the load task, so it must not run before the offer
     * has been loaded. Only a marker click calls it.
     */
    private void openAddressMap() {

        Bundle extras = new Bundle();
        extras.putDouble("latitude", latitude);
        extras.putDouble("longitude", longitude);
        extras.putFloat("zoom", zoom);
        ((MainActivity) getActivity()).openNewActivity("GeneralActivity", "map", extras);
    }


    @Override
    public void onMapReady(final GoogleMap gMap) {

        if (gMap != null) {
            UiSettings uiSettings = gMap.getUiSettings();
            uiSettings.setMapToolbarEnabled(false);
            uiSettings.setZoomControlsEnabled(false);

            // One marker is placed at the offer's position, and the camera animates there at the
            // stored zoom.
            LatLng marker = new LatLng(latitude, longitude);
            gMap.addMarker(new MarkerOptions().position(marker));
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker, zoom));
            // These empty listeners make taps and long presses on the map itself do nothing; only
            // the marker reacts.
            gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });

            gMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                }
            });

            gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    openAddressMap();
                    // Returning false keeps the map's default marker behaviour as well as opening
                    // the full map screen.
                    return false;
                }
            });
        }
    }

    /**
     * Picks the filled or outline heart from interest. Callers change interest first and then call
     * this so that the icon matches.
     */
    private void setBtnLikeState() {
        FloatingActionButton btnStatus = (FloatingActionButton) getView().findViewById(R.id.btnCLike);
        if (interest) {
            btnStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_white_24dp));
        } else {
            btnStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_outline_white_24dp));
        }
    }

    /**
     * Fetches the offer and, on the UI thread, builds the whole screen from it. Any failure closes
     * the screen.
     */
    public class AsyncTaskLoadOffer extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        /**
         * The exceptions are caught on the background thread and kept here; onPostExecute reads
         * them to choose the message it shows.
         */
        private Exception e = null;
        private customException c = null;

        AsyncTaskLoadOffer(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                offer = rest.getOfferById(offerid.toString());
            } catch (customException ce) {
                c = ce;
                return false;
            } catch (JSONException je) {
                e = je;
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.loading_offer));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (!success) {
                if (e != null) {
                    showToast(getString(R.string.error_generic));
                } else {
                    if (c != null) {
                        showToast(c.getMessage());
                    }
                }

                closeProgressDialog();
                closeParentActivity();
            } else {
                try {
                    TextView title = (TextView) getView().findViewById(R.id.LblTitle);
                    // getString throws JSONException when a key is missing. The catch below then
                    // toasts the message, closes the dialog and closes the screen, so every key
                    // read here must be present in the response.
                    title.setText(offer.getString("cargotitulo"));
                    String companyName = offer.getString("empresa");

                    TextView company = (TextView) getView().findViewById(R.id.LblCompany);
                    company.setText(companyName);

                    TextView location = (TextView) getView().findViewById(R.id.LblLocation);
                    VectorCompat.setCompoundVectorDrawables(mContext, location,
                            R.drawable.ic_location_black_vector, 0, 0, 0);
                    location.setText(offer.getString("ciudad") + " (" + offer.getString("pais") + ")");

                    TextView area = (TextView) getView().findViewById(R.id.LblArea);
                    area.setText(offer.getString("area"));

                    TextView receive = (TextView) getView().findViewById(R.id.LblReceive);
                    VectorCompat.setCompoundVectorDrawables(mContext, receive,
                            R.drawable.ic_calendar_black_vector, 0, 0, 0);
                    receive.setText(String.format(mContext.getString(R.string.offer_dates),
                            offer.getString("fechaapertura"), offer.getString("fechacierre")));


                    // getString returns a JSON null as the text "null", so each optional field is
                    // checked against that text and against the empty string. Some fields keep the
                    // layout's own text when empty, while availability and shift hide their table
                    // row.
                    String type = offer.getString("tipocargo");

                    if (!type.equals("null") && !type.equals("")) {
                        TextView cType = (TextView) getView().findViewById(R.id.LblType);
                        cType.setText(type);
                    }

                    String offerAvailability = offer.getString("disponibilidad");

                    if (!offerAvailability.equals("null") && !offerAvailability.equals("")) {
                        TextView cOfferAvailability = (TextView) getView().findViewById(R.id.lblOfferAvailability);
                        cOfferAvailability.setText(offerAvailability);
                    } else {
                        TableRow trOfferAvailabilityRow = (TableRow) getView().findViewById(R.id.trOfferAvailability);
                        trOfferAvailabilityRow.setVisibility(View.GONE);
                    }

                    String shift = offer.getString("turno");

                    if (!shift.equals("null") && !shift.equals("")) {
                        TextView cShift = (TextView) getView().findViewById(R.id.lblShift);
                        cShift.setText(shift);
                    } else {
                        TableRow trOfferShiftRow = (TableRow) getView().findViewById(R.id.trOfferShift);
                        trOfferShiftRow.setVisibility(View.GONE);
                    }

                    String vacancies = offer.getString("vacantes");

                    if (!vacancies.equals("null") && !vacancies.equals("")) {
                        TextView cVacancies = (TextView) getView().findViewById(R.id.LblVacancies);
                        // The last three characters are dropped, so a value such as "12.00" is
                        // shown as "12".
                        vacancies = vacancies.substring(0, vacancies.length() - 3);
                        cVacancies.setText(vacancies);
                    }

                    String candidates = offer.getString("postulados");

                    if (!candidates.equals("null") && !candidates.equals("")) {
                        TextView cCandidates = (TextView) getView().findViewById(R.id.lblCandidates);
                        cCandidates.setText(candidates);
                    }

                    TextView cCareers = (TextView) getView().findViewById(R.id.LblCareers);
                    String career1 = offer.getString("carrera1");
                    String career2 = offer.getString("carrera2");
                    String career3 = offer.getString("carrera3");
                    String careers = "";

                    // Joins the careers that are present with ", ". For example, carrera1 "null",
                    // carrera2 "A" and carrera3 "B" give "A, B". If none is present, the label
                    // keeps its layout text.
                    if ((!career1.equals("null") || !career2.equals("null") || !career3.equals("null")) && (!career1.equals("") || !career2.equals("") || !career3.equals(""))) {

                        if (!career1.equals("null") && !career1.equals("")) {
                            careers += career1;
                        }

                        if (!career2.equals("null") && !career2.equals("")) {
                            if (careers.equals("")) {
                                careers += career2;
                            } else {
                                careers += ", " + career2;
                            }
                        }

                        if (!career3.equals("null") && !career3.equals("")) {
                            if (careers.equals("")) {
                                careers += career3;
                            } else {
                                careers += ", " + career3;
                            }
                        }
                    }

                    if (!careers.equals("")) {
                        cCareers.setText(careers);
                    }

                    String level = offer.getString("nivelacademico");
                    if (!level.equals("null") && !level.equals("")) {
                        TextView cLevel = (TextView) getView().findViewById(R.id.LblLevel);
                        cLevel.setText(level);
                    }

                    String gender = offer.getString("sexo");
                    if (!gender.equals("null") && !gender.equals("")) {
                        TextView cGender = (TextView) getView().findViewById(R.id.LblGender);
                        cGender.setText(gender);
                    }

                    String ageGroup = offer.getString("edad");
                    if (!ageGroup.equals("null") && !ageGroup.equals("")) {
                        TextView cAgeGroup = (TextView) getView().findViewById(R.id.LblAgeGroup);
                        cAgeGroup.setText(ageGroup);
                    }

                    // When no salary type is given, the whole salary card is hidden. For the
                    // mixed-currency type compared below, the amount comes from "remuneracion";
                    // any other type reads "sueldo", where "No Especificado" also counts as
                    // missing. A missing amount hides only the amount label.
                    String salaryType = offer.getString("tipo_remuneracion");

                    if (!salaryType.equals("null") && !salaryType.equals("")) {
                        TextView cSalaryType = (TextView) getView().findViewById(R.id.lblSalaryType);
                        cSalaryType.setText(salaryType);

                        if (!salaryType.equals("Mixta (Moneda local y extranjera)")) {
                            String salary = offer.getString("sueldo");
                            TextView cSalary = (TextView) getView().findViewById(R.id.lblSalaryAmount);
                            if (!salary.equals("null") && !salary.equals("") && !salary.equals("No Especificado")) {
                                cSalary.setText(salary);
                            } else {
                                cSalary.setVisibility(android.view.View.GONE);
                            }
                        } else {
                            String salary = offer.getString("remuneracion");
                            TextView cSalary = (TextView) getView().findViewById(R.id.lblSalaryAmount);
                            if (!salary.equals("null") && !salary.equals("")) {
                                cSalary.setText(salary);
                            } else {
                                cSalary.setVisibility(android.view.View.GONE);
                            }
                        }
                    } else {
                        CardView cardOfferSalary = (CardView) getView().findViewById(R.id.cardOfferSalary);
                        cardOfferSalary.setVisibility(View.GONE);
                    }

                    detail = (TextView) getView().findViewById(R.id.LblDetail);
                    // From API 24 (N) the variant with an explicit mode is used; older devices use
                    // the one-argument form. The description is required, while benefits and
                    // requirements are optional and hide their card when empty.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        detail.setText(Html.fromHtml(offer.getString("cargodescr"), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        detail.setText(Html.fromHtml(offer.getString("cargodescr")));
                    }

                    benCardView = (CardView) getView().findViewById(R.id.cardBenefits);
                    TextView benHeader = (TextView) getView().findViewById(R.id.LblBenefitsHeader);
                    TextView ben = (TextView) getView().findViewById(R.id.LblBenefits);
                    String sBen = offer.getString("beneficios");

                    if (!sBen.equals("null") && !sBen.equals("")) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            ben.setText(Html.fromHtml(sBen, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            ben.setText(Html.fromHtml(sBen));
                        }
                    } else {
                        benCardView.setVisibility(View.GONE);
                    }

                    reqCardView = (CardView) getView().findViewById(R.id.cardReq);
                    TextView reqHeader = (TextView) getView().findViewById(R.id.LblReqHeader);
                    TextView req = (TextView) getView().findViewById(R.id.LblRequirements);
                    String sReq = offer.getString("requisitos");

                    if (!sReq.equals("null") && !sReq.equals("")) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            req.setText(Html.fromHtml(sReq, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            req.setText(Html.fromHtml(sReq));
                        }
                    } else {
                        reqCardView.setVisibility(View.GONE);
                    }

                    Button applyButton = (Button) getView().findViewById(R.id.BtnApply);
                    final FloatingActionButton shareButton = (FloatingActionButton) getView().findViewById(R.id.btnCShare);
                    final FloatingActionButton likeButton = (FloatingActionButton) getView().findViewById(R.id.btnCLike);

                    // Shares plain text made from the title shown on screen and the offer id. The
                    // chooser lets the user pick any app that accepts ACTION_SEND.
                    shareButton.setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(android.view.View v) {
                            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                            TextView tvTitle = (TextView) getView().findViewById(R.id.LblTitle);
                            whatsappIntent.setType("text/plain");
                            whatsappIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                            whatsappIntent.putExtra(Intent.EXTRA_TEXT, "Se busca " + tvTitle.getText().toString() + ". ver detalle http://www.jobsite.example/ofertas/empleo/" + offerid);
                            startActivity(Intent.createChooser(whatsappIntent, getString(R.string.share)));

                        }
                    });

                    // When the user is logged in, the click flips interest and starts the request,
                    // but the icon changes only after the server answers. When the user is logged
                    // out, the click opens the login screen and leaves interest unchanged.
                    likeButton.setOnClickListener(new android.view.View.OnClickListener() {

                        public void onClick(android.view.View v) {

                            if (User.isLiveSession()) {
                                if (!interest) {
                                    interest = true;
                                } else {
                                    interest = false;
                                }


                                try {
                                    // An unfinished earlier request is cancelled, so only the
                                    // latest toggle is sent.
                                    if ((ATInterest != null) && (ATInterest.getStatus() != AsyncTask.Status.FINISHED)) {
                                        ATInterest.cancel(true);
                                    }
                                    ATInterest = new AsyncTaskSetInterest(mContext);
                                    ATInterest.execute();
                                } catch (Exception e) {
                                    showToast("La oferta no pudo ser marcada");
                                }

                            } else {
                                ((MainActivity) getActivity()).openNewActivity("LoginActivity", null);
                            }
                        }
                    });

                    // The apply button has three outcomes. Already applied with an answered
                    // questionnaire, or with no questionnaire, only changes the label and adds no
                    // click handler. Already applied with no responses opens the questionnaire
                    // wizard. Not applied runs the apply flow.
                    if (offer.getString("postulado").equals(Utils.AFFIRMATIVE)) {
                        offerApplied = 1;
                        String qId = offer.getString("cuestionario");
                        if (qId.equals(Utils.AFFIRMATIVE)) {
                            String responses = offer.getString("respuestas");

                            if (responses != null && Integer.valueOf(responses) > 0) {
                                applyButton.setText(getString(R.string.already_applied));
                            } else {
                                applyButton.setText(getString(R.string.answer_questionnaire));
                                applyButton.setOnClickListener(new android.view.View.OnClickListener() {
                                    public void onClick(android.view.View v) {
                                        answerQuestionnaire(null, null);
                                    }
                                });
                            }
                        } else {
                            applyButton.setText(getString(R.string.already_applied));
                        }
                    } else {
                        // Each click copies the current desired-salary text and the offer id into
                        // applyParams, then starts a new apply task. A logged-out user is sent to
                        // the login screen instead.
                        applyButton.setOnClickListener(new android.view.View.OnClickListener() {
                            public void onClick(android.view.View v) {
                                if (User.isLiveSession()) {
                                    try {
                                        if ((ATApply != null) && (ATApply.getStatus() != AsyncTask.Status.FINISHED)) {
                                            ATApply.cancel(true);
                                        }
                                        applyParams.put("aspiracion_salarial", etDesiredSalary.getText().toString());
                                        applyParams.put("ofeid", offerid.toString());
                                        ATApply = new AsyncTaskApply(mContext);
                                        ATApply.execute();
                                    } catch (Exception e) {
                                        showToast(getString(R.string.error_not_applied));
                                    }
                                } else {
                                    ((MainActivity) getActivity()).openNewActivity("LoginActivity", null);
                                }
                            }
                        });
                    }

                    // The favourite flag is read only for a live session and can only set interest
                    // to true; otherwise interest keeps its initial false.
                    if (User.isLiveSession()) {
                        String fav = offer.getString("favorito");

                        if (fav.equals(Utils.AFFIRMATIVE)) {
                            interest = true;
                            setBtnLikeState();
                        }
                    }

                    // The map coordinates are read last, and the map is asked for only then, so
                    // onMapReady places its marker at the offer's position.
                    latitude = offer.getDouble("latitud");
                    longitude = offer.getDouble("longitud");
                    zoom = Float.parseFloat(offer.getString("zoom"));
                    // Coordinates of exactly 0,0 leave the map card hidden and no map is
                    // requested. With, for example, 10.5,0 the card is shown and onMapReady
                    // follows.
                    if (latitude != 0 || longitude != 0) {
                        mapCardView = (CardView) getView().findViewById(R.id.mapCardView);
                        mapCardView.setVisibility(View.VISIBLE);
                        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(OfferDetailFragment.this);
                    }

                    // The content is revealed only after every field is filled. On a JSON error it
                    // stays hidden while the screen closes.
                    coordinatorLayout = (CoordinatorLayout) getView().findViewById(R.id.coordinatorLayout);
                    coordinatorLayout.setVisibility(View.VISIBLE);

                    closeProgressDialog();

                } catch (JSONException ex) {
                    showToast(ex.getMessage());
                    closeProgressDialog();
                    closeParentActivity();
                }

            }
        }
    }

    /**
     * Sends the application built from applyParams and, on the UI thread, routes the server's
     * answer to a toast, an alert or another screen.
     */
    public class AsyncTaskApply extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private JSONException j = null;
        private customException c = null;

        AsyncTaskApply(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                // The background thread reads applyParams, which the click handler filled before
                // execute().
                applied = rest.apply(applyParams);
            } catch (customException ce) {
                c = ce;
                return false;
            } catch (JSONException je) {
                j = je;
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.applying));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The dialog is dismissed before any alert or navigation, whatever the outcome.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A failed request leaves the user on this screen. A JSONException gives the generic
            // toast, and a customException shows its message in an alert that must be
            // acknowledged.
            if (!success) {
                if (j != null) {
                    showToast(getString(R.string.error_generic));
                } else {
                    if (c != null) {
                        showSingleAlert(c.getMessage());
                    }
                }
            } else {
                try {
                    // A true success flag confirms and closes the screen. Otherwise only a msgid
                    // array with exactly one entry is routed to a specific action; zero entries,
                    // several entries, or no msgid at all show the generic "not applied" alert.
                    if (applied.getBoolean("success")) {
                        showToast(getString(R.string.apply_success));
                        closeParentActivity();
                    } else {
                        if (applied.has("msgid")) {
                            JSONArray msgid = applied.getJSONArray("msgid");

                            if (msgid.length() == 1) {
                                String currentId = msgid.getString(0);

                                // The session has expired, so the user is logged out, the login
                                // screen is opened and this fragment is closed.
                                if (currentId.equals(Utils.ERROR_NO_SESSION)) {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    showToast(getString(R.string.no_session));
                                    mainActivity.logout();
                                    mainActivity.openNewActivity("LoginActivity", null);
                                    mainActivity.closeCurrentFragment();
                                } else if (currentId.equals(Utils.APPLY_STATUS_UPDATE)) {
                                    ((MainActivity) getActivity()).openNewActivity("GeneralActivity", "confirm_cv");
                                } else if (currentId.equals(Utils.APPLY_STATUS_QUESTIONNAIRE)) {
                                    // The response must carry "queid" and "preguntas"; if either
                                    // is missing, the JSONException below toasts the message and
                                    // closes the screen.
                                    answerQuestionnaire(applied.getString("queid"), applied.getJSONArray("preguntas"));
                                } else if (currentId.equals(Utils.APPLY_STATUS_DATA)) {
                                    // When the response lists the missing items in "msgtxt", they
                                    // are passed as JSON text to a screen that shows them.
                                    // Otherwise the generic update alert is shown.
                                    if (applied.optJSONArray("msgtxt") != null) {
                                        Bundle extras = new Bundle();
                                        extras.putString("items", applied.getJSONArray("msgtxt").toString());
                                        ((MainActivity) getActivity()).openNewActivity("GeneralActivity", "cv_missing_data", extras);
                                    } else {
                                        showUpdateAlert();
                                    }
                                } else if (currentId.equals(Utils.APPLY_STATUS_INACTIVE)) {
                                    ((MainActivity) getActivity()).showConfirmEmailAlert();
                                } else {
                                    showSingleAlert(getString(R.string.error_not_applied));
                                }
                            } else {
                                showSingleAlert(getString(R.string.error_not_applied));
                            }
                        } else {
                            showSingleAlert(getString(R.string.error_not_applied));
                        }
                    }
                } catch (JSONException ex) {
                    // A response that does not match the expected shape closes the screen after
                    // showing the parser's message.
                    showToast(ex.getMessage());
                    closeParentActivity();
                }
            }
        }
    }

    /**
     * Sends the already-flipped interest value for the offer and keeps or reverts that flip
     * depending on the server's answer.
     */
    public class AsyncTaskSetInterest extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private JSONException j = null;
        private customException c = null;

        AsyncTaskSetInterest(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                // Sends interest as it stands after the click's flip, so the server receives the
                // state the user asked for.
                favored = rest.setOfferInterest(offerid, interest);
            } catch (customException ce) {
                c = ce;
                return false;
            } catch (JSONException je) {
                j = je;
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {

            // The dialog text follows the new state: one message for marking the offer as a
            // favourite, another for unmarking it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                if (interest) {
                    progressDialog.setMessage(getString(R.string.setting_offer_interest_true));
                } else {
                    progressDialog.setMessage(getString(R.string.setting_offer_interest_false));
                }
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The dialog is closed before the outcome is handled, so that alerts and navigation
            // are not covered by it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On any request failure, interest is flipped back and the icon is redrawn. For
            // example, a tap turns false into true; if the call then fails, interest returns to
            // false and the outline icon stays.
            if (!success) {
                if (j != null) {
                    showToast(getString(R.string.error_generic));
                } else {
                    if (c != null) {
                        showSingleAlert(c.getMessage());
                    }
                }
                interest = !interest;
                setBtnLikeState();
            } else {
                try {
                    if (favored.getBoolean("success")) {
                        // This is the only place where a toggle's new state reaches the icon.
                        setBtnLikeState();
                    } else {
                        interest = !interest;
                        setBtnLikeState();
                        // Unlike the apply flow, every msgid is scanned for the no-session id. Any
                        // other id just leaves the reverted state, with no message.
                        if (favored.has("msgid")) {
                            Boolean sess = false;
                            JSONArray msgid = favored.getJSONArray("msgid");
                            int l = msgid.length();
                            for (int i = 0; i < l; i++) {
                                String currentId = msgid.getString(i);
                                if (currentId.equals(Utils.ERROR_NO_SESSION)) {
                                    sess = true;
                                    break;
                                }
                            }

                            if (sess) {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                showToast(getString(R.string.no_session));
                                mainActivity.logout();
                                mainActivity.openNewActivity("LoginActivity", null);
                                mainActivity.closeCurrentFragment();
                            }
                        }
                    }
                } catch (JSONException ex) {
                    // A response that cannot be parsed is also treated as a failure: the flip is
                    // reverted and the generic error is shown, but the screen stays open.
                    interest = !interest;
                    setBtnLikeState();
                    showToast(getString(R.string.error_generic));
                }
            }
        }

    }


}
