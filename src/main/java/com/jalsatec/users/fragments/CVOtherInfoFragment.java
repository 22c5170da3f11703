/*
 * Edits the "other information" part of the user's CV: three association texts, free observations
 * and a required list of hobbies. onActivityCreated binds the views, makes the hobbies area open a
 * list dialog through CurriculumActivity, and fills the form from an optional "info" JSON
 * argument. The selected hobby ids live in the hobbies array. createSelectedItemsArray rebuilds
 * that array from stored data, from the dialog's answer via setNewHobbies, or from a
 * comma-separated string. The save button copies the form into params and starts
 * AsyncTaskCVOtherInfo, which sends them to set_cv_otros and passes the reply to
 * CurriculumActivity.manageSimpleAnswer.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVOtherInfoFragment extends Fragment {

    /**
     * Only one save is tracked at a time; a new save cancels an unfinished one.
     */
    private AsyncTaskCVOtherInfo ATCVOtherInfo;

    private ProgressDialog progressDialog;

    private JSONObject info;
    /**
     * Server reply of the last successful save, written on the background thread and read in
     * onPostExecute.
     */
    private JSONObject edited;

    /**
     * Request body: the values are Strings, except "hobby", which holds the hobbies JSONArray
     * object itself.
     */
    private HashMap<String, Object> params = new HashMap<>();
    /**
     * Ids of the selected hobbies as strings, for example ["4","9"]; while it is empty, save is
     * refused.
     */
    private JSONArray hobbies = new JSONArray();

    private Button btnSave;

    private EditText etAssociation1;
    private EditText etAssociation2;
    private EditText etAssociation3;
    private EditText etObservations;

    private TextView lblHobbies;
    private TextView lblMissingHobbies;

    private TextView errorHobbies;

    public static CVOtherInfoFragment newInstance() {
        return new CVOtherInfoFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cv_other_info, container, false);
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
            etAssociation1 = (EditText) getView().findViewById(R.id.etAsociation1);
            etAssociation2 = (EditText) getView().findViewById(R.id.etAsociation2);
            etAssociation3 = (EditText) getView().findViewById(R.id.etAsociation3);
            etObservations = (EditText) getView().findViewById(R.id.etObservations);
            lblHobbies = (TextView) getView().findViewById(R.id.lblHobbies);
            lblMissingHobbies = (TextView) getView().findViewById(R.id.lblMissingHobbies);
            errorHobbies = (TextView) getView().findViewById(R.id.errorHobbies);
            btnSave = (Button) getView().findViewById(R.id.btnSave);

            // The hobbies picker is attached whether or not "info" holds data.
            LinearLayout lytHobbies = (LinearLayout) getView().findViewById(R.id.lytHobbies);
            // The dialog receives the current hobby ids as a JSON array string under "items",
            // together with the title and the ope_type "hobbies".
            lytHobbies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.hobbies));
                    bundle.putString("ope_type", "hobbies");
                    bundle.putString("items", hobbies.toString());

                    ((CurriculumActivity) getActivity()).openNewActivity("CustomDialog", "list_dialog", bundle);
                }
            });

            if (bundle != null && bundle.containsKey("info") && !"null".equals(bundle.getString("info"))) {
                info = new JSONObject(bundle.getString("info"));

                // Stored hobbies are objects with "id" and "hobby": the ids go into the hobbies
                // array and the names into the label.
                if (info.has("hobbies") && !info.isNull("hobbies") && info.getJSONArray("hobbies").length() > 0) {
                    createSelectedItemsArray(info.getJSONArray("hobbies"));

                    // Names are joined with the list_separator string, so two names give the first
                    // name, the separator, then the second name; the result is rendered as HTML.
                    String hobbiesText = "";
                    JSONArray storedHobbies = info.getJSONArray("hobbies");

                    for (int i = 0; i < storedHobbies.length(); i++) {
                        JSONObject hobby = storedHobbies.getJSONObject(i);

                        if (!hobbiesText.isEmpty())
                            hobbiesText += getString(R.string.list_separator);

                        hobbiesText += hobby.getString("hobby");
                    }

                    lblHobbies.setText(Html.fromHtml(hobbiesText));
                } else {
                    // With no stored hobbies, the label is hidden and the missing-hobbies hint is
                    // shown; when info is absent, neither view is changed.
                    lblHobbies.setVisibility(View.GONE);
                    lblMissingHobbies.setVisibility(View.VISIBLE);
                }

                // Each text field is filled only when its key holds a non-null, non-empty value;
                // otherwise it keeps the layout's text.
                if (info.has("asoc1") && !info.isNull("asoc1") && !info.getString("asoc1").isEmpty())
                    etAssociation1.setText(info.getString("asoc1"));

                if (info.has("asoc2") && !info.isNull("asoc2") && !info.getString("asoc2").isEmpty())
                    etAssociation2.setText(info.getString("asoc2"));

                if (info.has("asoc3") && !info.isNull("asoc3") && !info.getString("asoc3").isEmpty())
                    etAssociation3.setText(info.getString("asoc3"));

                if (info.has("observaciones") && !info.isNull("observaciones") && !info.getString("observaciones").isEmpty())
                    etObservations.setText(info.getString("observaciones"));
            }
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));

            ((CurriculumActivity) getActivity()).closeCurrentFragment();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Get values
                    params.put("asoc1", etAssociation1.getText().toString());
                    // The text fields are always sent, empty ones included.
                    params.put("asoc2", etAssociation2.getText().toString());
                    params.put("asoc3", etAssociation3.getText().toString());
                    params.put("observaciones", etObservations.getText().toString());

                    boolean error = false;
                    // Hobbies are required: with none selected the error label shows and no
                    // request starts.
                    if (hobbies.length() == 0) {
                        error = true;
                        errorHobbies.setVisibility(View.VISIBLE);
                    } else {
                        errorHobbies.setVisibility(View.INVISIBLE);
                        // The array object itself goes into params. A later setNewHobbies replaces
                        // the field with a new array, and params gets that new array on the next
                        // save.
                        params.put("hobby", hobbies);
                    }

                    if (!error) {
                        if (ATCVOtherInfo != null && ATCVOtherInfo.getStatus() != AsyncTask.Status.FINISHED) {
                            ATCVOtherInfo.cancel(true);
                        }

                        ATCVOtherInfo = new AsyncTaskCVOtherInfo(getView().getContext());
                        ATCVOtherInfo.execute();
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a request still running when the fragment goes
        // (the screen turns or closes) does not reach a detached fragment; its dialog goes too.
        if (ATCVOtherInfo != null && ATCVOtherInfo.getStatus() != AsyncTask.Status.FINISHED) {
            ATCVOtherInfo.cancel(true);
            closeProgressDialog();
        }
        super.onDestroy();
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void closeProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Takes the dialog's answer as a JSON array string of objects with "id" and "item". The ids
     * replace the hobbies array, and the items are joined for the label. If the string is not a
     * JSON array, nothing changes and a toast shows.
     */
    public void setNewHobbies(String hobbies) {
        try {
            createSelectedItemsArray(new JSONArray(hobbies));

            JSONArray items = new JSONArray(hobbies);

            String itemList = "";
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                if (!itemList.isEmpty())
                    itemList += getString(R.string.list_separator);

                itemList += item.getString("item");
            }

            lblHobbies.setVisibility(View.VISIBLE);
            lblHobbies.setText(Html.fromHtml(itemList));

            lblMissingHobbies.setVisibility(View.GONE);
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
        }
    }

    /**
     * Replaces hobbies with the "id" of each object, so [{"id":"4"},{"id":"9"}] gives ["4","9"]. A
     * bad entry stops the loop with a toast, and the ids read before it are kept.
     */
    public void createSelectedItemsArray(JSONArray items) {
        try {
            hobbies = new JSONArray();

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                hobbies.put(item.getString("id"));
            }
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
        }
    }

    /**
     * Replaces hobbies with the parts of a comma-separated list, so "4,9" gives ["4","9"];
     * String.split drops trailing empty parts, so "4,9," gives the same result.
     */
    public void createSelectedItemsArray(String items) {
        hobbies = new JSONArray();

        String[] arrayItems = items.split(",");

        for (int j = 0; j < arrayItems.length; j++)
            hobbies.put(arrayItems[j]);
    }

    /**
     * Sends params to set_cv_otros off the main thread, with no uri segments, and keeps any error
     * in a field for onPostExecute.
     */
    public class AsyncTaskCVOtherInfo extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private JSONException jsonError = null;
        private customException customError = null;

        AsyncTaskCVOtherInfo(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                edited = rest.editCV(params, "set_cv_otros");

                return true;
            } catch (customException e) {
                customError = e;
                return false;
            } catch (JSONException e) {
                jsonError = e;
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            // A dialog left over from an earlier save is reused rather than stacked; it blocks
            // outside touches and the back key until it is closed.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            closeProgressDialog();

            // A JSON error shows a generic message, and a customException shows its own message;
            // success passes the reply to the activity.
            if (!success) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                ((CurriculumActivity) getActivity()).manageSimpleAnswer(edited);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }
}
