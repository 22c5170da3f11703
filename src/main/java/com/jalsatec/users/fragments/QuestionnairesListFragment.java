/*
 * Shows a list of questionnaires fetched by a REST call on a background AsyncTask. The task writes
 * the reply into the shared `applications` field. Its onPostExecute, on the UI thread, turns the
 * reply into CVApplication rows in the `listData` vector that backs the list adapter. Depending on
 * the reply, it may instead show an empty state or log the user out. onActivityCreated wires the
 * list and makes the first load, and onResume reloads whenever rows are already present. Every
 * load goes through loadQuestionnairesList, which cancels an unfinished task before starting a new
 * one, and one shared progress dialog covers the load.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CVApplication;
import com.jalsatec.users.MainActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.adapters.ApplicationsListAdapter;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnairesListFragment extends Fragment {

    /**
     * Backing store handed to the adapter itself; rows are appended only in onPostExecute and
     * cleared only in onResume, so the adapter must be notified after either change.
     */
    private Vector<CVApplication> listData;
    private ListView applicationsList;
    private ApplicationsListAdapter adapter;
    /**
     * Holds the latest server reply; written on the background thread and read in onPostExecute,
     * and reset to an empty object before each load.
     */
    private JSONObject applications = new JSONObject();
    private AsyncTaskApplications ATApp;
    /**
     * Null means no dialog is up; onPreExecute creates one only when this is null, and
     * onPostExecute sets it back to null after dismissing it.
     */
    private ProgressDialog progressDialog = null;
    private View mRootView;


    public QuestionnairesListFragment() {
        listData = new Vector<>();
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static QuestionnairesListFragment newInstance() {
        QuestionnairesListFragment fragment = new QuestionnairesListFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_applications, container, false);
        return mRootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) getActivity()).onSectionAttached(R.string.questionnaires);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter gets the same Vector instance, so rows added to listData appear once
        // notifyDataSetChanged is called.
        adapter = new ApplicationsListAdapter(QuestionnairesListFragment.this, listData);
        applicationsList = (ListView) getView().findViewById(R.id.lstApplications);
        applicationsList.setAdapter(adapter);
        applicationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // The clicked row's id is sent as "offerid", with "offerApplied" fixed at 1, in
                // the bundle given to openNewActivity.
                CVApplication item = (CVApplication) applicationsList.getAdapter().getItem(i);
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("offerid", item.getId());
                    bundle.putInt("offerApplied", 1);
                    ((MainActivity) getActivity()).openNewActivity("WizardActivity",null, bundle);
                } catch (Exception e) {
                    // Any failure while building the bundle or opening the activity is shown as a
                    // toast with the exception's message.
                    showToast(e.getMessage());
                }
            }
        });
        // On first display the list is empty, so loading starts here; the following onResume still
        // sees zero rows because the task has not finished, so it does not start a second load.
        if (listData.size() == 0) {
            loadQuestionnairesList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).onSectionAttached(R.string.questionnaires);
        ((MainActivity) getActivity()).restoreActionBar();
        // Later resumes find rows, so the list is emptied and redrawn first; without this, the
        // reloaded items would be appended after the old ones.
        if (listData.size() > 0) {
            listData.removeAllElements();
            adapter.notifyDataSetChanged();
            loadQuestionnairesList();
        }


    }

    @Override
    public void onDestroy() {
        // A cancelled task skips onPostExecute, so a late reply touches neither this fragment nor
        // its dialog, which is closed here while its window is still there.
        if (ATApp != null && ATApp.getStatus() != AsyncTask.Status.FINISHED) ATApp.cancel(true);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    private void showToast (String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


    private void loadQuestionnairesList () {
        applications = new JSONObject();
        try {
            // A running task is cancelled before the new one starts, so its onPostExecute never
            // runs and cannot add rows twice.
            if(ATApp != null) {
                if(!(ATApp.getStatus() == AsyncTask.Status.FINISHED)){
                    ATApp.cancel(true);
                    ATApp = null;
                }
            }
            // The activity is passed as the context that the progress dialog is built on.
            ATApp = new AsyncTaskApplications(getActivity());
            ATApp.execute();
        } catch(Exception e) {
            showToast(getString(R.string.error_generic));
            e.printStackTrace();
        }
    }

    /**
     * Swaps the list layout for the empty-state container and sets its text.
     */
    private void noQuestionnaires() {
        ((ViewGroup) mRootView.findViewById(R.id.layoutApplicationsList)).setVisibility(View.GONE);
        ((ViewGroup) mRootView.findViewById(R.id.container_empty)).setVisibility(View.VISIBLE);
        ((TextView) mRootView.findViewById(R.id.empty_text)).setText(getString(R.string.no_questionnaires));
    }


    /**
     * The Boolean result is true only when the REST call returned without an exception; `e` or `c`
     * records which kind of failure happened.
     */
    public class AsyncTaskApplications extends AsyncTask<Void, Integer, Boolean> {
        Context mContext;
        private Exception e = null;
        private customException c = null;


        AsyncTaskApplications(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                applications = rest.getEmptyQuestionnaires();
            } catch (customException e) {
                c = e;
                return false;
            } catch (JSONException e) {
                this.e = e;
                return false;
            }
            return true;
        }


        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by a touch or back press, so it stays up until
            // onPostExecute dismisses it.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.loading_questionnaires));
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
            // On failure, a JSONException gives a generic toast, and a customException shows its
            // own message.
            if (result != true) {
                if (e != null) {
                    showToast(getString(R.string.error_generic));
                } else if (c != null) {
                    showToast(c.getMessage());
                }
            } else {
                try {
                    if (applications != null) {
                        // On "success", each item's "ofeid" is parsed with Integer.valueOf. A bad
                        // item is caught inside the loop, so with three items and a non-numeric id
                        // in the second, two rows are added and one toast is shown.
                        if (applications.getBoolean("success")) {
                            String company = "";
                            String offerTitle = "";
                            String applyDate = "";
                            String offerId = "";
                            JSONArray jsonArray = applications.getJSONArray("items");
                            // An empty array shows the empty state. A missing "items" key throws
                            // from getJSONArray and falls to the outer catch and its generic
                            // toast.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                JSONObject jsonObject;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        jsonObject = jsonArray.getJSONObject(i);
                                        offerId = jsonObject.getString("ofeid");
                                        offerTitle = jsonObject.getString("cargotitulo");
                                        company = jsonObject.getString("empresa");
                                        applyDate = jsonObject.getString("fechasolicitud");
                                        listData.addElement(new CVApplication(Integer.valueOf(offerId), offerTitle, company, applyDate, "", 0, 0));
                                    } catch (Exception e) {
                                        showToast(getString(R.string.error_generic));
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } else noQuestionnaires();
                        } else if (applications.has("msgid")) {
                            JSONArray msgids;
                            msgids = applications.getJSONArray("msgid");
                            if (msgids.length() == 1) {
                                String msgid = msgids.getString(0);
                                if (msgid.equals(Utils.ERROR_NO_SESSION)) {
                                    // kill session
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    showToast(getString(R.string.no_session));
                                    mainActivity.logout();
                                    mainActivity.openNewActivity("LoginActivity", null);
                                    mainActivity.closeCurrentFragment();
                                } else if (msgid.equals(Utils.EMPTY_LIST)) {
                                    // no hay informacion
                                    noQuestionnaires();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    showToast(getString(R.string.error_generic));
                }
            }
            // Nulling the field lets the next onPreExecute create a fresh dialog.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog=null;
            }
        }

    }

}
