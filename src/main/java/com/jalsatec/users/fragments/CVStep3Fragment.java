/*
 * This fragment is the third step of a CV wizard, and it collects job-type preferences, a
 * professional area, a skill and an academic level. onCreateView inflates the layout, and
 * onActivityCreated then looks up the views, fills the area spinner from the local Area table and
 * prefills the form from the server's stored CV. Save checks every field and writes the chosen
 * values into the shared params map. If nothing fails, it starts an AsyncTaskStep3 that sends
 * params in the background and moves the host activity to step 4 on success. Back moves the host
 * activity to step 2.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.KeyValue;
import com.jalsatec.users.R;
import com.jalsatec.users.database.models.Area;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CVStep3Fragment extends Fragment {

  /**
   * Holds the reply of rest.getAllCV(); summary is its "items" object, and info and expectation
   * are that object's "basica" and "expectativas" parts.
   */
  private JSONObject answer = new JSONObject();
  private JSONObject summary = new JSONObject();
  /**
   * The server's reply to the save. doInBackground writes it and onPostExecute reads its "success"
   * flag.
   */
  private JSONObject edited;
  private Spinner spiAreas;
  private Spinner spiAvailability;
  private EditText etAbility;
  private EditText etAcademicLevel;
  private TextView errorJobType;
  private TextView errorAcademicLevel;
  private TextView errorAbility;
  private Button btnSave;
  private Button btnBack;
  private ProgressDialog progressDialog;
  private ArrayAdapter<KeyValue> adapAvailability;
  private JSONObject info;
  private JSONObject expectation;
  private ArrayAdapter<KeyValue> adapAreas;
  private TextView errorArea;
  /**
   * The save task in flight, if any. Save cancels an unfinished one before starting a new one, and
   * onDestroy cancels it as well.
   */
  private AsyncTaskStep3 ATCVStep3;

  /**
   * The request body, built up across Save clicks. Each key is overwritten whenever a later click
   * puts it again, and the task sends the map as it stands.
   */
  private HashMap<String, Object> params = new HashMap();
  /**
   * Rows from the Area table, each a Hashtable read by its "area" and "areid" keys.
   */
  private Vector rows = new Vector();

  private CheckBox chkFullTime;
  private CheckBox chkTemporary;
  private CheckBox chkPartTime;
  private CheckBox chkFreelance;
  private CheckBox chkIntern;
  private CheckBox chkThesis;

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  private String mParam1;
  private String mParam2;

  public CVStep3Fragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param param1 Parameter 1.
   * @param param2 Parameter 2.
   * @return A new instance of fragment CVStep3Fragment.
   */
  public static CVStep3Fragment newInstance(String param1, String param2) {
    // The two strings go into the arguments Bundle, and onActivityCreated reads them back into
    // mParam1 and mParam2.
    CVStep3Fragment fragment = new CVStep3Fragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
      mParam2 = getArguments().getString(ARG_PARAM2);
    }

    // Every lookup and JSON read sits in one try, so a missing key or a bad value ends the prefill
    // at that point and shows the generic JSON error toast.
    try {
      chkFullTime = getView().findViewById(R.id.chkFullTime);
      chkTemporary = getView().findViewById(R.id.chkTemporary);
      chkPartTime = getView().findViewById(R.id.chkPartTime);
      chkFreelance = getView().findViewById(R.id.chkFreelance);
      chkIntern = getView().findViewById(R.id.chkIntern);
      chkThesis = getView().findViewById(R.id.chkThesis);

      errorJobType = getView().findViewById(R.id.errorJobType);
      errorAbility = getView().findViewById(R.id.errorAbility);
      errorAcademicLevel = getView().findViewById(R.id.errorAcademicLevel);
      btnBack = getView().findViewById(R.id.btnBack);
      btnSave = getView().findViewById(R.id.btnSave);
      etAbility = getView().findViewById(R.id.etAbility);
      etAcademicLevel = getView().findViewById(R.id.etAcademicLevel);

      ProgressBar progressBar = getView().findViewById(R.id.progressBar);
      progressBar.incrementProgressBy(75);

      TextView infoText = getView().findViewById(R.id.infoText);
      infoText.setText(R.string.missing_data_subtitle);

      spiAreas = getView().findViewById(R.id.spiArea);

      Area areaDB = new Area(getActivity());
      rows = new Vector();
      Hashtable fields = new Hashtable();
      fields.put("orderby", "area");
      // The "orderby" entry asks the Area select to return the rows sorted by area name.
      rows = areaDB.select(fields);

      // The array is one slot longer than rows because slot 0 holds the "select" placeholder with
      // value "0". With 3 rows the array has 4 entries, and row i sits at index i + 1.
      KeyValue[] areas = new KeyValue[rows.size() + 1];

      areas[0] = new KeyValue(getString(R.string.select), "0");

      for (int i = 0; i < rows.size(); i++) {
        Hashtable hs = (Hashtable) rows.elementAt(i);
        areas[i + 1] = new KeyValue(hs.get("area").toString(), hs.get("areid").toString());
      }

      adapAreas = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, areas);
      adapAreas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      spiAreas.setAdapter(adapAreas);

      errorArea = getView().findViewById(R.id.errorArea);

      // Fill the form with the stored CV data. It is fetched only once every field and button is
      // looked up, so a failed fetch leaves the form empty but still usable.
      answer = rest.getAllCV();
      // length() > 0 skips an empty reply. getBoolean throws when "success" is absent, and the
      // outer catch handles that.
      if (answer != null && answer.length() > 0 && answer.getBoolean("success")) {
        summary = answer.getJSONObject("items");
        info = summary.getJSONObject("basica");
        expectation = summary.getJSONObject("expectativas");

        Integer profesionalarea = info.getInt("profesionalarea");
        // A linear scan that parses each adapter value as an Integer and compares it with the
        // stored area. With no match the spinner stays at position 0, the placeholder. A
        // non-numeric value throws NumberFormatException, which the outer catch takes.
        for ( int j = 0; j < adapAreas.getCount(); j++)
        {
          if ( Integer.valueOf(adapAreas.getItem(j).getValue()).equals(profesionalarea) )
          {
            spiAreas.setSelection(j);
            break;
          }
        }



        // Check the preference for the position type
        if ( expectation.has("permanente_id") &&
                !expectation.isNull("permanente_id") &&
                !expectation.getString("permanente_id").isEmpty() &&
                expectation.getString("permanente_id").equals(Utils.AFFIRMATIVE) )
          chkFullTime.setChecked(true);

        // Each flag is tested the same way: present, not null, non-empty and equal to
        // Utils.AFFIRMATIVE. These checks only ever check a box, so any other value leaves the box
        // in its layout state.
        if ( expectation.has("contratado_id") &&
                !expectation.isNull("contratado_id") &&
                !expectation.getString("contratado_id").isEmpty() &&
                expectation.getString("contratado_id").equals(Utils.AFFIRMATIVE) )
          chkTemporary.setChecked(true);

        if ( expectation.has("parcial_id") &&
                !expectation.isNull("parcial_id") &&
                !expectation.getString("parcial_id").isEmpty() &&
                expectation.getString("parcial_id").equals(Utils.AFFIRMATIVE) )
          chkPartTime.setChecked(true);

        if ( expectation.has("independiente_id") &&
                !expectation.isNull("independiente_id") &&
                !expectation.getString("independiente_id").isEmpty() &&
                expectation.getString("independiente_id").equals(Utils.AFFIRMATIVE) )
          chkFreelance.setChecked(true);

        if ( expectation.has("pasante_id") &&
                !expectation.isNull("pasante_id") &&
                !expectation.getString("pasante_id").isEmpty() &&
                expectation.getString("pasante_id").equals(Utils.AFFIRMATIVE) )
          chkIntern.setChecked(true);

        if ( expectation.has("tesista_id") &&
                !expectation.isNull("tesista_id") &&
                !expectation.getString("tesista_id").isEmpty() &&
                expectation.getString("tesista_id").equals(Utils.AFFIRMATIVE) )
          chkThesis.setChecked(true);

        // Check and fill the fields
        if ( info.has("habilidad") &&
                !info.isNull("habilidad") &&
                !info.getString("habilidad").isEmpty())
          etAbility.setText( info.getString("habilidad") );

        // As with the skill field, the text is set only for a present, non-empty value, so the
        // layout's own text stays otherwise.
        if ( info.has("nivelacademico") &&
                !info.isNull("nivelacademico") &&
                 !info.getString("nivelacademico").isEmpty())
          etAcademicLevel.setText(this.info.getString("nivelacademico"));
      }
    } catch (Exception e) {
      showToast(getString(R.string.error_generic_json));
      e.printStackTrace();
    }

    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          goBack();
        } catch (Exception e) {
          showToast(getString(R.string.error_generic));
        }
      }
    });

    btnSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Collects failures across all four checks, so a single click updates every error label
        // instead of stopping at the first failure.
        boolean mostrarError = false;
        try {
          if (!chkFullTime.isChecked() && !chkTemporary.isChecked() && !chkPartTime.isChecked() &&
                  !chkFreelance.isChecked() && !chkIntern.isChecked() && !chkThesis.isChecked()) {
            mostrarError = true;
            errorJobType.setVisibility(View.VISIBLE);
          } else {
            // The reset is harmless here because the job-type check runs first, and the later
            // checks can still set the flag back to true.
            mostrarError = false;
            errorJobType.setVisibility(View.INVISIBLE);

            // All six keys are put, each with AFFIRMATIVE or NEGATIVE, so unchecked types are sent
            // as well and not just omitted.
            params.put("permanente_id", chkFullTime.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);

            params.put("contratado_id", chkTemporary.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);

            params.put("parcial_id", chkPartTime.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);

            params.put("independiente_id", chkFreelance.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);

            params.put("pasante_id", chkIntern.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);

            params.put("tesista_id", chkThesis.isChecked() ? Utils.AFFIRMATIVE : Utils.NEGATIVE);
          }

          // Position 0 is the placeholder, so only a later position gives a real area id. Picking
          // position 2, for example, sends the areid of the second table row.
          if (spiAreas.getSelectedItemPosition() > 0) {
            KeyValue keyV = adapAreas.getItem(spiAreas.getSelectedItemPosition());
            params.put("profesionalarea", keyV.getValue());
            errorArea.setVisibility(View.INVISIBLE);
          } else {
            mostrarError = true;
            errorArea.setVisibility(View.VISIBLE);
          }

          // Only an exactly empty string fails this check; text made only of spaces passes.
          if (etAbility.getText().toString().isEmpty()) {
            mostrarError = true;
            errorAbility.setVisibility(View.VISIBLE);
          } else {
            errorAbility.setVisibility(View.INVISIBLE);
            params.put("habilidad", etAbility.getText().toString());
          }

          if (etAcademicLevel.getText().toString().isEmpty()) {
            mostrarError = true;
            errorAcademicLevel.setVisibility(View.VISIBLE);
          } else {
            errorAcademicLevel.setVisibility(View.INVISIBLE);
            params.put("nivelacademico", etAcademicLevel.getText().toString());
          }

          if(!mostrarError) {
            // Cancelling the old task first means at most one save is tracked in ATCVStep3 at a
            // time.
            if ( ATCVStep3 != null && ATCVStep3.getStatus() != AsyncTask.Status.FINISHED )
              ATCVStep3.cancel(true);
            // The view's context becomes the owner of the progress dialog that onPreExecute shows.
            ATCVStep3 = new AsyncTaskStep3(getView().getContext());
            ATCVStep3.execute();
          }
        } catch(Exception e) {
          showToast(e.getMessage());
        }
      }
    });
  }

  /**
   * Returns to step 2 of the CV flow.
   */
  private void goBack() {
    ((GeneralActivity) getActivity()).StepFragment(2);
  }

  /**
   * Shows the message against the host activity for a short duration.
   */
  private void showToast(String text) {
    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_cv_step3, container, false);
  }

  @Override
  public void onDestroy() {
    // A save cancelled with cancel(true) does not reach onPostExecute, so its result does not reach
    // a fragment that is no longer attached; its dialog goes with the old window.
    if ( ATCVStep3 != null && ATCVStep3.getStatus() != AsyncTask.Status.FINISHED ) {
      ATCVStep3.cancel(true);
      closeProgressDialog();
    }
    super.onDestroy();
  }

  /**
   * The reference is cleared only when the dialog was showing. That lets the next onPreExecute,
   * which creates a dialog only when the field is null, build a fresh one.
   */
  private void closeProgressDialog() {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Runs one save. onPreExecute shows a dialog on the UI thread, doInBackground calls the REST
   * layer off it, and onPostExecute, back on the UI thread, reports the outcome or moves on to
   * step 4.
   */
  public class AsyncTaskStep3 extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Each field records which kind of exception ended the background call, and onPostExecute uses
     * them to choose the toast text.
     */
    private JSONException j = null;
    private customException c = null;
    Context mContext;

    AsyncTaskStep3(Context context) {
      mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        // The qualified name is needed because doInBackground's own varargs parameter is also
        // called params and hides the fragment's map.
        edited = rest.setCvWizardAptitudes(CVStep3Fragment.this.params,
                "set_cv_wizard_aptitudes");
        // True means only that the call returned without either exception. Whether the server
        // accepted the save is read later from edited.
        return true;
      } catch (customException customException) {
        c = customException;
        return false;
      } catch (JSONException jsonException) {
        j = jsonException;
        return false;
      }
    }

    @Override
    protected void onPreExecute() {
      // The dialog is created only when the shared field is null. It is non-cancelable, so the
      // user cannot dismiss it while the request runs.
      if (progressDialog == null) {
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

    @Override
    protected void onPostExecute(Boolean result) {
      // The dialog is closed before any outcome is reported, on success and on failure alike.
      closeProgressDialog();
      // On failure, a JSONException shows the generic error, and a customException shows its own
      // message.
      if (!result) {
        if (j != null) {
          showToast(getString(R.string.error_generic));
        }
        else
        if (c != null) {
          showToast(c.getMessage());
        }
      }
      else if (!edited.optBoolean("success")) {
        // A save the server refused, a lost session among them, keeps the step.
        showToast(getString(R.string.error_saving_data));
      }
      else {
        ((GeneralActivity) getActivity()).StepFragment(4);
      }
    }
  }
}
