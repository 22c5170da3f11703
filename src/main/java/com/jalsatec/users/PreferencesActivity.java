/*
 * Shows a two-tab preferences screen whose contents come from a background load started in
 * onCreate. AsyncTaskLoadPref fetches the device status and, when User.isLiveSession() holds, the
 * notification preferences into the activity's pref field. onPostExecute then copies the web
 * values into webBundle, which becomes the arguments of the second tab's fragment. The progress
 * dialog opens in onPreExecute and is closed on each exit path of onPostExecute and in onDestroy.
 * Selections from the list dialog opened by openNewActivity come back through onActivityResult and
 * go to the fragment at adapter position 1.
 */
package com.jalsatec.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalsatec.users.fragments.GeneralPrefFragment;
import com.jalsatec.users.fragments.WebPrefFragment;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesActivity  extends AppCompatActivity {

    /**
     * Holds the device status the background load writes from rest.getStatusDisp; it stays true
     * until that write happens.
     */
    private boolean
            chkPref = true;
    /**
     * returnResult overwrites this just before passing it to setResult.
     */
    private Integer
            RESULT_CODE = Utils.RESULT_CODE_OPEN_LOGIN;

    private Toolbar
            toolbar;
    private TabLayout
            tabLayout;
    private ViewPager
            viewPager;
    private ViewPagerAdapter
            adapter;
    /**
     * Kept as a field so webBundle can be attached as its arguments before the adapter receives
     * it.
     */
    private Fragment
            webFragment;

    private ProgressDialog
            progressDialog;
    private AsyncTaskLoadPref
            ATLoadPref;

    /**
     * Written on the background thread and read in onPostExecute only while a session is live;
     * otherwise it stays the empty object created here.
     */
    private JSONObject
            pref = new JSONObject ();
    /**
     * Collects the seven web preference strings for the web tab; stays empty when no session is
     * live, so that tab then gets no values.
     */
    private Bundle
            webBundle = new Bundle ();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        toolbar = (Toolbar) findViewById (R.id.toolbar);

        if (toolbar != null) {

            setSupportActionBar (toolbar);

            // Read only after setSupportActionBar, so it is the action bar backed by the toolbar
            // just installed.
            ActionBar ab = getSupportActionBar ();
            ab.setDisplayShowHomeEnabled (true);
            ab.setDisplayHomeAsUpEnabled (true);
            ab.setHomeButtonEnabled (true);
            ab.setTitle (R.string.preferences);

        }

        try {

            // Load preferences, cancelling any pending load
            if ((ATLoadPref != null) &&
                (ATLoadPref.getStatus () != AsyncTask.Status.FINISHED)) {
                ATLoadPref.cancel (true);
            }
            // The task takes this activity as its Context, which its progress dialog needs.
            ATLoadPref = new AsyncTaskLoadPref (this);
            ATLoadPref.execute ();

        } catch (Exception ex){

            // Any exception while starting the load shows its message and ends the screen.
            this.showToast (ex.getMessage ());
            this.finish ();

        }

    }

    /**
     * A load still running is cancelled and its dialog closed, so neither outlives the screen.
     */
    @Override
    protected void onDestroy () {

        if ((ATLoadPref != null) &&
            (ATLoadPref.getStatus () != AsyncTask.Status.FINISHED)) {
            ATLoadPref.cancel (true);
        }
        this.closeProgressDialog ();

        super.onDestroy ();

    }

    /* Public methods */
    public void closeActivity () {

        // Ends the screen without calling setResult, so the caller receives whatever result was
        // set before, RESULT_CANCELED by default.
        this.finish();

    }

    public void closeActivityError () {

        this.showToast (getString (R.string.error_generic));
        // The dialog is closed before finish so it does not outlive the window.
        this.closeProgressDialog ();
        this.finish();

    }

    /* Private methods */
    private void showToast (String mensaje) {

        Toast.makeText (this, mensaje, Toast.LENGTH_SHORT).show ();

    }

    private void closeProgressDialog () {

        // Checked for null so onDestroy and every task path can call it even when no dialog
        // exists; nulling the field lets the next onPreExecute build a fresh dialog.
        if ((progressDialog != null) && (progressDialog.isShowing())) {

            progressDialog.dismiss();
            progressDialog = null;

        }
    }

    /* A class to load preferences asynchronously */
    public class AsyncTaskLoadPref extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Exactly one of these is set whenever doInBackground returns false; onPostExecute picks
         * its message from whichever is non-null.
         */
        private Exception
                jsonError = null;
        private customException
                customError = null;

        Context
                mContext;

        AsyncTaskLoadPref(Context context) {

            this.mContext = context;

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            // Runs off the main thread and writes pref straight into the activity; onPostExecute,
            // which AsyncTask runs on the main thread after this returns, is where it is read.
            try {

                // Get current device identifier
                String device = ManagePreferences.getDeviceId (mContext);

                // Get status for this device
                chkPref = rest.getStatusDisp (device);

                // Load user preferences
                if (User.isLiveSession ()) {

                    pref = rest.getNotifPreferences ();

                }

                // If execution reaches here,
                // return true
                return true;

            } catch (customException customEx) {

                // The custom exception's own message is later shown to the user, while a JSON
                // failure only gets the generic error.
                customError = customEx;

                return false;

            } catch (JSONException jsonEx) {

                jsonError = jsonEx;

                return false;

            }

        }

        @Override
        protected void onPreExecute() {

            // A dialog is created only when none exists, so an already visible one is reused.
            if (progressDialog == null) {

                progressDialog = new ProgressDialog (mContext);
                progressDialog.setMessage (getString (R.string.loading_preferences));
                progressDialog.show ();
                progressDialog.setCanceledOnTouchOutside (false);
                // Neither a back press nor an outside touch dismisses it; only closeProgressDialog
                // does.
                progressDialog.setCancelable (false);

            }

        }

        @Override
        protected void onPostExecute (final Boolean success) {

            // On failure only the dialog is closed: the screen stays open and no tabs are built.
            if (!success) {

                if (jsonError != null) {

                    showToast (getString(R.string.error_generic));

                } else if (customError != null) {

                    showToast (customError.getMessage ());

                }

                closeProgressDialog ();

            } else {

                try {

                    if (User.isLiveSession ()) {

                        // A missing success key throws JSONException, which the catch below turns
                        // into the generic error and closes the screen.
                        if (pref.getBoolean ("success")) {

                            JSONObject
                                    prefObj = pref.getJSONObject ("pref");

                            // Each getString throws if its key is absent, so one missing field
                            // sends the whole load to the generic-error path.
                            webBundle.putString ("web_desea_alerta", prefObj.getString ("web_desea_alerta"));
                            webBundle.putString ("web_desea_revista", prefObj.getString ("web_desea_revista"));
                            webBundle.putString ("web_autocurriculum", prefObj.getString ("web_autocurriculum"));
                            webBundle.putString ("areas_id", prefObj.getString("areas_id"));
                            webBundle.putString ("areas_text", prefObj.getString("areas_text"));
                            webBundle.putString ("paises_id", prefObj.getString ("paises_id"));
                            webBundle.putString ("paises_text", prefObj.getString("paises_text"));

                        } else {

                            JSONArray
                                    errMsgs = pref.getJSONArray ("msgid");

                            // Only a single ERROR_NO_SESSION entry leads to login; for example
                            // ["x", "y"] or one other code closes the screen with the generic
                            // error.
                            if (errMsgs.length() == 1) {

                                if (errMsgs.getString(0).equals(Utils.ERROR_NO_SESSION)) {

                                    showToast (getString (R.string.no_session));
                                    // Finishes with RESULT_CODE_OPEN_LOGIN so the caller can open
                                    // the login screen; the isFinishing check below then skips the
                                    // tabs.
                                    returnResult (Utils.RESULT_CODE_OPEN_LOGIN);

                                } else {

                                    closeActivityError ();

                                }

                            } else {

                                closeActivityError ();

                            }

                        }

                    }

                    // A screen that finished above builds no tabs.
                    if (isFinishing ()) {

                        closeProgressDialog ();
                        return;

                    }

                    // Finally, manage tabs
                    viewPager = (ViewPager) findViewById (R.id.viewpager);
                    // The adapter is built only after the data arrives, so the web fragment's
                    // arguments are set before the FragmentManager receives it.
                    adapter = new ViewPagerAdapter (getSupportFragmentManager());
                    // Adding order fixes the positions: general at 0, web at 1, which
                    // onActivityResult relies on when it casts item 1.
                    adapter.addFrag (GeneralPrefFragment.newInstance(), getString (R.string.general_tab));
                    webFragment = WebPrefFragment.newInstance ();
                    webFragment.setArguments (webBundle);
                    adapter.addFrag (webFragment, getString (R.string.web));
                    viewPager.setAdapter (adapter);
                    tabLayout = (TabLayout) findViewById (R.id.tabs);
                    // Tab labels come from the adapter's getPageTitle.
                    tabLayout.setupWithViewPager (viewPager);

                    closeProgressDialog ();

                } catch (JSONException jsonEx) {

                    closeActivityError ();

                }

            }

        }

        @Override
        protected void onProgressUpdate(Integer... progreso) {}

    }

    /**
     * Keeps two lists whose indices match, because addFrag appends a fragment and its title
     * together.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment>
                mFragmentList = new ArrayList<>();
        private final List<String>
                mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter (FragmentManager manager) { super (manager); }

        @Override
        public Fragment getItem (int position) { return mFragmentList.get(position); }
        @Override
        public int getCount() { return mFragmentList.size(); }
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {

            return mFragmentTitleList.get(position);

        }

    }

    // Manage dialog results, if the fragment needs them
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only results of the list dialog started by openNewActivity are handled; other requests
        // are ignored.
        if (requestCode == Utils.REQUEST_CODE_CUSTOM_DIALOG) {

            if (data != null) {

                Bundle
                        extras = data.getExtras ();

                if (resultCode == Utils.RESULT_CODE_CUSTOM_LIST) {

                    String
                            opeType = extras.getString ("ope_type");

                    // Before the load has built the tabs (a recreated screen) there is no web
                    // fragment to hand the selection to.
                    if (((opeType.equals ("areas")) || (opeType.equals ("countries"))) && (adapter != null)) {

                        // Position 1 is the web tab as ordered in onPostExecute.
                        WebPrefFragment
                                frag = (WebPrefFragment) adapter.getItem(1);

                        // A selection arriving while the fragment is not visible is dropped.
                        if ((frag != null) && (frag.isVisible ())) {

                            frag.setNewItems (extras.getString("items"), opeType);

                        }

                    }

                }

            }

        }

    }

    /**
     * Opens a new activity
     * @param type String. Activity type
     * @param desc String. Fragment to show in the activity
     * @param args Bundle. Arguments for creating a fragment or startActivity
     */
    public void openNewActivity(String type, String desc, Bundle args) {

        // Only the CustomDialog type with a non-null desc starts anything; other input does
        // nothing.
        if(type.equals("CustomDialog")) {

            if (desc != null) {

                Intent i = new Intent(this, CustomDialogActivity.class);

                // Include given arguments if any
                Bundle bn = new Bundle();
                if (args != null) {

                    // The caller's own args bundle gets the fragment key written into it before
                    // being copied.
                    args.putString("fragment",desc);
                    bn.putAll(args);

                } else {

                    bn.putString("fragment",desc);

                }
                if (desc.equals("list_dialog")) {

                    // Passes RESULT_CODE_CUSTOM_LIST in the extras, the same code onActivityResult
                    // checks on return.
                    bn.putInt ("resultCode", Utils.RESULT_CODE_CUSTOM_LIST);
                    i.putExtras (bn);
                    startActivityForResult(i, Utils.REQUEST_CODE_CUSTOM_DIALOG);

                } else {

                    i.putExtras (bn);
                    startActivity(i);

                }

            }

        }

    }

    public void returnResult(Integer _CODE) {

        // An empty intent carries only the code; after finish, onPostExecute's isFinishing check
        // stops any tab building.
        RESULT_CODE = _CODE;

        Intent
                intent = new Intent ();

        setResult(RESULT_CODE, intent);
        finish();

    }
}
