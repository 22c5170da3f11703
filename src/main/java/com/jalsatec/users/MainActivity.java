/*
 * Runs the app's main screen: a navigation drawer whose rows either swap fragments in the
 * container or launch other activities, with a header showing the stored user's name, country and
 * photo. Drawer taps, search intents and notification intents all go through
 * onNavigationDrawerItemSelected, searcher or handleIntent. Every child activity is started
 * through openNewActivity with a request code, and sometimes a "resultCode" extra, that
 * onActivityResult later uses to decide what to do next. On creation it either registers the
 * device for push messages and with the backend, or reports the app version. Background tasks
 * share the header refresh, the progress dialog and the preferences with the activity.
 */
package com.jalsatec.users;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatec.users.adapters.NavigationDrawerAdapter;
import com.jalsatec.users.adapters.NavigationItemOptionAdapter;
import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.fragments.ApplicationsListFragment;
import com.jalsatec.users.fragments.OfferDetailFragment;
import com.jalsatec.users.fragments.OffersListFragment;
import com.jalsatec.users.fragments.QuestionnairesListFragment;
import com.jalsatec.users.fragments.SearchFragment;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives selection callbacks from the offers list and applications list fragments and answers
 * each by stacking an offer detail fragment.
 */
public class MainActivity extends AppCompatActivity implements OffersListFragment.OffersListener, ApplicationsListFragment.ApplicationsListener {

    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    DrawerLayout Drawer;
    ActionBarDrawerToggle mDrawerToggle;
    private Toolbar toolbar;
    private CharSequence mTitle;
    /**
     * Read once in onCreate from preferences and passed to getNewOffers each time searcher reloads
     * the offers list.
     */
    private int MAX_OFFERS;
    /**
     * Latest search parameters given to searcher, kept so both of its branches pass the same map.
     */
    private HashMap<String, String> sParams;
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu exists; handleIntent checks
     * for that before collapsing it.
     */
    private MenuItem searchItem;
    /**
     * Shared with AsyncTaskResendActivation: onPreExecute creates and shows it only when it is
     * null, and onPostExecute dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Passed to gcm.register in TareaRegistroGCM.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private GoogleCloudMessaging gcm;
    /**
     * Application context set in onCreate and used by the background tasks;
     * TareaRegistroAppVersion assigns it again before reading preferences.
     */
    private Context context;
    /**
     * Loaded from the "devid" preference, where an empty string means no registration is stored;
     * TareaRegistroGCM overwrites it with the id returned by gcm.register.
     */
    private String regid;
    /**
     * Public static, so other classes can read it; it stays null until TareaRegistroGCM fills it
     * with Settings.Secure.ANDROID_ID.
     */
    public static String IMEI;
    /**
     * Hold the strings "true" or "false" exactly as stored in preferences, and onCreate compares
     * them as text.
     */
    private String register_completed, register_appversion;
    /**
     * Response of the resend-activation request, written on the background thread in
     * doInBackground and read in onPostExecute.
     */
    private JSONObject resent = new JSONObject();
    /**
     * Kept so askForActivation can cancel an unfinished request before it starts a new one.
     */
    private AsyncTaskResendActivation ATResendAct;

    /**
     * Builds the toolbar and drawer, reads the stored registration flags to start at most one
     * registration task, shows the start list, then handles the launching intent. The start list
     * is shown before handleIntent so that a launching search intent has an "offers_list" fragment
     * for searcher to target.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        NavigationItemOptionAdapter item;
        // The order of this vector matters: onNavigationDrawerItemSelected looks up items by
        // index, and the touch listener maps adapter position N to index N-1 because position 0 is
        // the header row.
        Vector<NavigationItemOptionAdapter> data = new Vector<NavigationItemOptionAdapter>();
        item = new NavigationItemOptionAdapter("start", getString(R.string.start), R.drawable.ic_home);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("search", getString(R.string.search_offers), R.drawable.ic_search);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("areas", getString(R.string.professional_areas), R.drawable.ic_list);
        data.addElement(item);
        // "private" and "app" use the longer constructor with a zero icon;
        // onNavigationDrawerItemSelected has no branch for either id, so tapping them selects
        // nothing.
        item = new NavigationItemOptionAdapter("private", getString(R.string.personal), 0, true, 0, true);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("preferences", getString(R.string.preferences), R.drawable.ic_settings);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("CV", getString(R.string.edit_cv), R.drawable.ic_mode_edit_black_24dp);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("send", getString(R.string.send_cv), R.drawable.ic_email);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("applied", getString(R.string.offers_applied), R.drawable.ic_work);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("questionnaires", getString(R.string.questionnaires), R.drawable.ic_quest);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("activities", getString(R.string.my_activities), R.drawable.ic_speaker);
        data.addElement(item);
        // The label reflects the login state at build time; logout and onActivityResult later
        // change it through setMenuItemText.
        String login_txt = !ManagePreferences.isLoggedIn(this) ? getString(R.string.login) : getString(R.string.logout);
        item = new NavigationItemOptionAdapter("login", login_txt, R.drawable.ic_power);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("app", getString(R.string.application), 0, true, 0, true);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("contact", getString(R.string.contact), R.drawable.ic_question);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("about", getString(R.string.about), R.drawable.ic_about);
        data.addElement(item);
        item = new NavigationItemOptionAdapter("exit", getString(R.string.exit), R.drawable.ic_exit);
        data.addElement(item);

        // Built from stored preferences before the adapter is created, so the header shows either
        // guest text or the saved session.
        HashMap<String, String> headerData = headerData();

        mRecyclerView = (RecyclerView) findViewById(R.id.navigation_drawer);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new NavigationDrawerAdapter(this, data, headerData);
        mRecyclerView.setAdapter(mAdapter);

        // Its listener returns true only on onSingleTapUp, so onTouchEvent reports true for the up
        // event of a tap and false for scrolls or long presses; the touch listener below acts only
        // on taps.
        final GestureDetector mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                // Finds the row under the finger; a tap between rows gives null and is left to the
                // RecyclerView.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                    // The drawer closes on any tapped row, including the header, before the
                    // position is checked.
                    Drawer.closeDrawers();
                    int position = recyclerView.getChildAdapterPosition(child);
                    // Position 0 is the header. Other positions shift down by one: tapping adapter
                    // position 3 selects data index 2, the "areas" entry.
                    if (position == 0) return false;
                    onNavigationDrawerItemSelected(position - 1);
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        Drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Ties the drawer to the toolbar's navigation button; the overridden open and close
        // callbacks add nothing beyond the superclass behaviour.
        mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        Drawer.addDrawerListener(mDrawerToggle);
        // Makes the toolbar indicator match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        MAX_OFFERS = ManagePreferences.getMaxOffers(this);

        // Replaces this thread's StrictMode policy with one that permits everything, so no
        // StrictMode check reports disk or network work done on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        context = getApplicationContext();
        SharedPreferences prefs = ManagePreferences.getAppPreferences(context);
        gcm = GoogleCloudMessaging.getInstance(this);
        regid = prefs.getString("devid", "");
        register_completed = prefs.getString("register_completed","false");
        // Decides which registration runs. If "register_completed" is "false" or absent and no
        // "devid" is stored, a full GCM registration starts. If it is "true", only a "false"
        // "register_appversion" triggers the version update. A stored devid with
        // "register_completed" still "false" starts nothing.
        if(register_completed.equals("false")) {
            if (regid.equals("")) {
                new TareaRegistroGCM().execute();
            }
        }
        else {
            register_appversion = prefs.getString("register_appversion", "false");
            if(register_appversion.equals("false")){
                new TareaRegistroAppVersion().execute();
            }
        }

        // Index 0 is "start", so every creation begins with the offers list in the container.
        onNavigationDrawerItemSelected(0);

        handleIntent(getIntent());

    }

    /**
     * Acts on the drawer item at the given index, which excludes the header. Fragment items clear
     * the whole back stack and then replace the container. Other items launch activities. Items
     * that need a session open LoginActivity with the item id, so onActivityResult can continue to
     * the requested screen after login. Any exception is caught and only logged.
     */
    public void onNavigationDrawerItemSelected(int position) {

        try{

            if(mRecyclerView != null) { // Mobile mode (navigation drawer for navigation)
                // Negative indexes are ignored; an index past the end is caught by the surrounding
                // handler.
                if(position < 0) return;
                String item_id = ((NavigationDrawerAdapter)mRecyclerView.getAdapter()).getItem(position).getId();
                if(item_id.equals(("start")) || item_id.equals("search") || item_id.equals("areas") ||
                        item_id.equals("applied") || item_id.equals("questionnaires")) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Popping inclusively with a null name empties the whole back stack. For
                    // example, after search and then an offer detail, choosing "areas" leaves only
                    // "areas" stacked above the start list.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if(item_id.equals("start")) {
                        // Not added to the back stack, so with only the start list showing the
                        // stack is empty, and onKeyDown then asks to exit on Back.
                        fragmentTransaction.replace(R.id.container, OffersListFragment.newInstance(true), "offers_list").commit();
                    } else if (item_id.equals("search")) {
                        fragmentTransaction.replace(R.id.container, SearchFragment.newInstance(false), "search");
                        fragmentTransaction.addToBackStack("search");
                        fragmentTransaction.commit();
                    } else if (item_id.equals("areas")) {
                        fragmentTransaction.replace(R.id.container, SearchFragment.newInstance(true), "areas");
                        fragmentTransaction.addToBackStack("areas");
                        fragmentTransaction.commit();
                    } else if (item_id.equals("applied")) {
                        // Without a live session, LoginActivity opens with "applied", and
                        // onActivityResult rebuilds this same fragment transaction after a
                        // successful login.
                        if(!User.isLiveSession()) {
                            openNewActivity("LoginActivity", "applied");
                        } else {
                            fragmentTransaction.replace(R.id.container, ApplicationsListFragment.newInstance(), "applied");
                            fragmentTransaction.addToBackStack("applied");
                            fragmentTransaction.commit();
                        }
                    } else if (item_id.equals("questionnaires")) {
                        if(!User.isLiveSession()) {
                            openNewActivity("LoginActivity", "questionnaires");
                        } else {
                            fragmentTransaction.replace(R.id.container, QuestionnairesListFragment.newInstance(), "questionnaires");
                            fragmentTransaction.addToBackStack("questionnaires");
                            fragmentTransaction.commit();
                        }
                    }
                } else {
                    if(item_id.equals("CV")) {
                        if(!User.isLiveSession()) {
                            openNewActivity("LoginActivity", "CV");
                        } else {
                            openNewActivity("CurriculumActivity", "CV");
                        }
                    } else if (item_id.equals("login")) {
                        // The same row toggles: with no session it opens login without a follow-up
                        // target, and with a session it asks to confirm logout.
                        if(!User.isLiveSession()) {
                            openNewActivity("LoginActivity", null);
                        } else {
                            confirmLogout();
                        }
                    } else if (item_id.equals("preferences")) {
                        openNewActivity("PreferencesActivity", "preferences");
                    } else if (item_id.equals("send")) {
                        if(!User.isLiveSession()) {
                            openNewActivity("LoginActivity", "send");
                        } else {
                            openNewActivity("GeneralActivity", "send");
                        }
                    } else if (item_id.equals("activities")) {
                        if(!User.isLiveSession()) {
                            openNewActivity("LoginActivity", "activities");
                        } else {
                            openNewActivity("GeneralActivity", "activities");
                        }
                    } else if(item_id.equals("contact")) {
                        openNewActivity("ContactActivity", null);
                    } else if(item_id.equals("about")) {
                        openNewActivity("AboutActivity", null);
                    } else if(item_id.equals("exit")) {
                        confirmExit();
                    }
                }
            }
            else {
                // Runs when no drawer list is present: the stack is cleared and the offers list is
                // built with false instead of the true used for "start".
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.container, OffersListFragment.newInstance(false), "offers_list").commit();
            }
        }
        catch (Exception e) {
            Log.v("ERROR REPLACE FRAGMENT", e.getMessage());
        }
    }

    /**
     * Stores the title for restoreActionBar; number is a string resource id.
     */
    public void onSectionAttached(int number) {
        mTitle = getString(number);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }
    }

    /**
     * Connects the toolbar search view to this activity's searchable configuration, so a submitted
     * query arrives as an ACTION_SEARCH intent that handleIntent reads through onCreate or
     * onNewIntent.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setQueryHint(null);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        return true;
    }

    /**
     * Pushes the detail fragment under the back-stack name "offer", so Back returns to the list it
     * was opened from.
     */
    @Override
    public void onOfferSelected(Offer offer) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, OfferDetailFragment.newInstance(offer.getId()));
        ft.addToBackStack("offer");
        ft.commit();
    }

    @Override
    public void onApplicationSelected(CVApplication application) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, OfferDetailFragment.newInstance(application.getId()));
        ft.addToBackStack("offer");
        ft.commit();
    }

    /**
     * With an empty back stack, Back asks for confirmation and is consumed; otherwise default
     * handling runs and pops the top fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                confirmExit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs a search in the offers list. If that list is visible it reloads at once. Otherwise the
     * back stack is cleared so the list under it comes back, which assumes an "offers_list"
     * fragment sits beneath the stacked screens, as "start" leaves it.
     */
    public void searcher(HashMap<String, String> search_params) {
        this.sParams = search_params;
        OffersListFragment offersListFragment = (OffersListFragment)getSupportFragmentManager().findFragmentByTag("offers_list");
        if(offersListFragment != null && offersListFragment.isVisible()) {
            offersListFragment.getNewOffers(false, 0, 0, MAX_OFFERS, this.sParams);
        } else {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            offersListFragment = (OffersListFragment)getSupportFragmentManager().findFragmentByTag("offers_list");
            if(offersListFragment.isVisible()) {
                offersListFragment.getNewOffers(false, 0, 0, MAX_OFFERS, this.sParams);
            } else offersListFragment.replaceSearchParams(this.sParams);
        }
    }

    /**
     * setIntent makes later getIntent calls return this newest intent instead of the one that
     * started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Routes results first by request code, then by result code. A null data intent skips
     * everything, so a child must return an intent for its result to matter; for example,
     * RESULT_CODE_LOGOUT from preferences is ignored without one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null) {
            Bundle b;
            switch (requestCode) {
                case Utils.REQUEST_CODE_LOGIN: // LoginActivity
                    b = data.getExtras();
                    // openNewActivity puts one of these codes in the "resultCode" extra for
                    // LoginActivity. Example: tapping "applied" while logged out sends
                    // RESULT_CODE_APPLIED; if login returns it with loggedIn true, the toast
                    // shows, the label flips to logout, and the stack is cleared to show the
                    // applications list.
                    if(resultCode == Utils.RESULT_CODE_LOGIN || resultCode == Utils.RESULT_CODE_SEND || resultCode == Utils.RESULT_CODE_ACTIVITIES || resultCode == Utils.RESULT_CODE_APPLIED || resultCode == Utils.RESULT_CODE_QUESTIONNAIRES || resultCode == Utils.RESULT_CODE_EDIT_CV) {
                        boolean loggedIn = b.getBoolean("loggedIn");
                        if (loggedIn) {
                            showToast(getString(R.string.login_success));
                            setMenuItemText("login", getString(R.string.logout));
                            // The photo is downloaded only for a positive posid with no local path
                            // yet; AsyncTaskImage then refreshes the header itself, so the header
                            // is refreshed here only in the other case.
                            if (User.getPosid() > 0 && User.PhotoFilePath == null) {
                                new AsyncTaskImage().execute();
                            } else {
                                setHeaderData();
                            }
                            if (resultCode == Utils.RESULT_CODE_SEND) {
                                openNewActivity("GeneralActivity", "send");
                            } else if (resultCode == Utils.RESULT_CODE_ACTIVITIES) {
                                openNewActivity("GeneralActivity", "activities");
                            } else if (resultCode == Utils.RESULT_CODE_APPLIED) {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.container, ApplicationsListFragment.newInstance(), "applied");
                                fragmentTransaction.addToBackStack("applied");
                                fragmentTransaction.commit();
                            } else if (resultCode == Utils.RESULT_CODE_QUESTIONNAIRES) {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.container, QuestionnairesListFragment.newInstance(), "questionnaires");
                                fragmentTransaction.addToBackStack("questionnaires");
                                fragmentTransaction.commit();
                            }
                        }
                    }
                    // These two checks run whether or not the user logged in. RESULT_CODE_EDIT_CV
                    // passes through the block above as well and then opens the CV editor.
                    if (resultCode == Utils.RESULT_CODE_REGISTER) { // Register Activity
                        openNewActivity("RegisterActivity", "register");
                    }
                    if (resultCode == Utils.RESULT_CODE_EDIT_CV) { // Curriculum
                        openNewActivity("CurriculumActivity", "CV");
                    }
                    break;
                case Utils.REQUEST_CODE_GENERAL: // GeneralActivity
                    b = data.getExtras();
                    if (resultCode == Utils.RESULT_CODE_PROFILE) { // tab profile activity result
                        // gonnaUpdate true means the CV editor should open next; false leaves the
                        // main screen as it is.
                        boolean gonnaUpdate = b.getBoolean("gonnaUpdate");
                        if (gonnaUpdate) { // Profile was edited and it should be updated in curriculum
                            openNewActivity("CurriculumActivity", "CV");
                        }
                    } else if (resultCode == Utils.RESULT_CODE_UPDATE_CV || resultCode == Utils.RESULT_CODE_MISSING_DATA) { // tab confirm_cv activity result
                        boolean gonnaUpdate = b.getBoolean("gonnaUpdate");
                        if (gonnaUpdate) { // Profile was edited and it should be updated in curriculum
                            openNewActivity("CurriculumActivity", "CV");
                        }
                    } else if (resultCode == Utils.RESULT_CODE_OPEN_LOGIN) { // Session expired
                        // Session expired: local session data is cleared before login opens, so
                        // the header and label already show the guest state.
                        logout();
                        openNewActivity("LoginActivity", null);
                    }
                    break;
                case Utils.REQUEST_CODE_WEB: // WebActivity
                    if (resultCode == Utils.RESULT_CODE_ANSWER_QUESTIONNAIRE) { // Url autologin_remoto con cuestionario
                        // Pops the top fragment, which leaves the screen from which the
                        // questionnaire was opened.
                        closeCurrentFragment();
                    }
                    break;
                // Results from plain web pages need no follow-up.
                case Utils.REQUEST_CODE_WEB_OPEN:
                    break;
                case Utils.REQUEST_CODE_PREFERENCES: // PreferencesActivity
                    if (resultCode == Utils.RESULT_CODE_OPEN_LOGIN) { // Expired session
                        logout();
                        openNewActivity("LoginActivity", null);
                    } else if (resultCode == Utils.RESULT_CODE_LOGOUT) {
                        logout();
                    }
                    break;
                case Utils.REQUEST_CODE_WIZARD: // WizardActivity
                    if (resultCode == Utils.RESULT_CODE_OPEN_LOGIN) { // Expired session
                        logout();
                        openNewActivity("LoginActivity", null);
                    }
                    break;
                case Utils.REQUEST_CODE_EDIT_CV: // CurriculumActivity
                    if (resultCode == Utils.RESULT_CODE_OPEN_LOGIN) { // Expired session
                        logout();
                        openNewActivity("LoginActivity", null);
                    } else if (resultCode == Utils.RESULT_CODE_UPDATE_HEADER) {
                        setHeaderData();
                    }
                    break;
                case Utils.REQUEST_CODE_SEND_MESSAGE: // ContactActivity
                    if (resultCode == Utils.RESULT_CODE_OPEN_LOGIN) { // Expired session
                        logout();
                        openNewActivity("LoginActivity", null);
                    }
                    break;
            }
        }
    }

    /**
     * Two kinds of search intent are handled. A notification sets "busqueda_notif" and carries
     * keyword, country, area and state. A typed query supplies only the keyword, with the country
     * taken from User.Pais. A non-search intent whose "tipo" equals NOTIF_TYPE_INFO shows its
     * "message" in a dialog.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            HashMap<String, String> params = new HashMap<String, String>();
            if (intent.getBooleanExtra("busqueda_notif", false)) {
                // Missing extras come back as null and are stored as null values, which HashMap
                // allows.
                params.put("palabra_clave", intent.getStringExtra("palabra_clave"));
                params.put("pais", intent.getStringExtra("pais"));
                params.put("area", intent.getStringExtra("area"));
                params.put("estado", intent.getStringExtra("estado"));
            } else {
                // Collapses the toolbar search view after a typed search. The notification path
                // does not touch the menu item, nor a search that starts the activity, before its
                // menu exists.
                if (searchItem != null) MenuItemCompat.collapseActionView(searchItem);
                params.put("palabra_clave", intent.getStringExtra(SearchManager.QUERY));
                params.put("pais", User.Pais.toString());
            }
            searcher(params);
        } else {
            // getStringExtra returns null when "tipo" is absent, so it is checked before equals.
            if (intent.getStringExtra("tipo") != null && intent.getStringExtra("tipo").equals(Utils.NOTIF_TYPE_INFO)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.wake_up))
                        .setMessage(intent.getStringExtra("message"))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .show();
            }
        }
    }

    /**
     * Confirming finishes the activity; onDestroy then sees isFinishing and ends the process.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(getString(R.string.exit_application_q))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                })
                .show();
    }

    public void closeCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Skipped once state is saved, because a back-stack change after onSaveInstanceState
        // raises IllegalStateException; a result delivered at that point leaves the fragment in
        // place.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Maps a screen name to an Intent and starts it. Screens whose results matter use
     * startActivityForResult with the request code onActivityResult switches on. An unknown name
     * does nothing, and so does "GeneralActivity" with a null second argument.
     */
    public void openNewActivity(String activityName, String fragmentName_or_extras) {
        if (activityName.equals("LoginActivity")) {
            Intent i = new Intent(MainActivity.this, LoginActivity.class);
            // A null target means plain login, and the result carries no follow-up code. A target
            // not listed below sends an empty "resultCode"-free bundle.
            if(fragmentName_or_extras == null) {
                startActivityForResult(i, Utils.REQUEST_CODE_LOGIN);
            }
            else {
                Bundle b = new Bundle();
                if(fragmentName_or_extras.equals("send")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_SEND);
                } else if(fragmentName_or_extras.equals("activities")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_ACTIVITIES);
                } else if(fragmentName_or_extras.equals("applied")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_APPLIED);
                } else if(fragmentName_or_extras.equals("questionnaires")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_QUESTIONNAIRES);
                } else if (fragmentName_or_extras.equals("CV")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_EDIT_CV);
                }
                i.putExtras(b);
                startActivityForResult(i, Utils.REQUEST_CODE_LOGIN);
            }
        }
        else if(activityName.equals("ContactActivity")) {
            Intent i = new Intent(MainActivity.this, ContactActivity.class);
            // Started for a result only with a live session, so an expired-session result can only
            // come from a logged-in user.
            if(User.isLiveSession()) {
                startActivityForResult(i, Utils.REQUEST_CODE_SEND_MESSAGE);
            } else {
                startActivity(i);
            }

        }
        else if(activityName.equals("AboutActivity")) {
            Intent i = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(i);
        }
        else if(activityName.equals("RegisterActivity")) {
            Intent i = new Intent(MainActivity.this, RegisterActivity.class);
            startActivity(i);
        }
        else if(activityName.equals("PreferencesActivity")) {
            Intent i = new Intent(MainActivity.this, PreferencesActivity.class);
            startActivityForResult(i, Utils.REQUEST_CODE_PREFERENCES);
        }
        else if(activityName.equals("CurriculumActivity")) {
            Intent i = new Intent(MainActivity.this, CurriculumActivity.class);
            startActivityForResult(i, Utils.REQUEST_CODE_EDIT_CV);
        }
        else if(activityName.equals("GeneralActivity")) {
            // The "fragment" extra names the screen GeneralActivity shows. Five names are started
            // for a result, and any other name is started without one.
            if(fragmentName_or_extras != null) {
                Intent i = new Intent(MainActivity.this, GeneralActivity.class);
                Bundle b = new Bundle();
                b.putString("fragment", fragmentName_or_extras);
                if (fragmentName_or_extras.equals("confirm_cv")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_UPDATE_CV);
                    i.putExtras(b);
                    startActivityForResult(i, Utils.REQUEST_CODE_GENERAL);
                } else if (fragmentName_or_extras.equals("profile")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_PROFILE);
                    i.putExtras(b);
                    startActivityForResult(i, Utils.REQUEST_CODE_GENERAL);
                } else if (fragmentName_or_extras.equals("cv_missing_data")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_MISSING_DATA);
                    i.putExtras(b);
                    startActivityForResult(i, Utils.REQUEST_CODE_GENERAL);
                } else if (fragmentName_or_extras.equals("send")) {
                    i.putExtras(b);
                    startActivityForResult(i, Utils.REQUEST_CODE_GENERAL);
                }  else if (fragmentName_or_extras.equals("activities")) {
                    i.putExtras(b);
                    startActivityForResult(i, Utils.REQUEST_CODE_GENERAL);
                }
                else {
                    i.putExtras(b);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Same as openNewActivity but with extra arguments, and it handles only "GeneralActivity" and
     * "WizardActivity". The caller's extras bundle itself gets the "fragment" key before being
     * copied, so the caller sees that change.
     */
    public void openNewActivity(String activityName, String fragmentName, Bundle extras) {
        if(activityName.equals("GeneralActivity")) {
            if (fragmentName != null) {
                Intent i = new Intent(MainActivity.this, GeneralActivity.class);
                Bundle b = new Bundle();

                if (extras != null) {
                    extras.putString("fragment", fragmentName);
                    b.putAll(extras);
                } else {
                    b.putString("fragment", fragmentName);
                }

                // Only "cv_missing_data" is started for a result here; every other fragment name
                // is started without one, so its result never reaches onActivityResult.
                if (fragmentName.equals("cv_missing_data")) {
                    b.putInt("resultCode", Utils.RESULT_CODE_MISSING_DATA);
                    i.putExtras(b);
                    startActivityForResult(i, Utils.REQUEST_CODE_GENERAL);
                } else {
                    i.putExtras(b);
                    startActivity(i);
                }

            }
        } else if(activityName.equals("WizardActivity")) {
            Intent i = new Intent(MainActivity.this, WizardActivity.class);
            Bundle b = new Bundle();
            // A null extras opens the wizard with an empty bundle.
            if(extras != null) {
                b.putAll(extras);
            }
            i.putExtras(b);
            startActivityForResult(i, Utils.REQUEST_CODE_WIZARD);
        }
    }

    /**
     * Only URLs containing the questionnaire auto-login path are opened for a result, carrying
     * rqCode and RESULT_CODE_ANSWER_QUESTIONNAIRE; any other URL opens without a result, and
     * rqCode is ignored.
     */
    public void openWebActivity(String url, int rqCode) {
        Intent i = new Intent(MainActivity.this, WebActivity.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        if(url.contains("http://movil.site.example/login_remoto/autologueo_cuestionario/")) {
            b.putInt("resultCode", Utils.RESULT_CODE_ANSWER_QUESTIONNAIRE);
            i.putExtras(b);
            startActivityForResult(i, rqCode);
        }
        else {
            i.putExtras(b);
            startActivity(i);
        }
    }

    /**
     * Logout happens only after the positive button; cancel leaves the session untouched.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(getString(R.string.logout_q))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logout();
                        showToast(getString(R.string.logout_success));
                    }
                })
                .show();
    }

    private void showToast(String str) {
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Builds the four header values: name, location, profileImg and confirmed. A guest gets the
     * welcome and guest texts with null image and status. A stored user gets name and last name,
     * and a country looked up in the local Paises table by id. Country 0 shows the guest text, and
     * an id with no matching row leaves location empty.
     */
    private HashMap<String, String> headerData() {

        HashMap<String, String> headerData = new HashMap<String, String>();
        if(!ManagePreferences.isLoggedIn(this)) {
            headerData.put("name", getString(R.string.welcome));
            headerData.put("location", getString(R.string.guest_user));
            headerData.put("profileImg", null);
            headerData.put("confirmed", null);
        }
        else {
            String name = ManagePreferences.getSessionName(this)==null?getString(R.string.welcome):ManagePreferences.getSessionName(this);
            String lastname = ManagePreferences.getSessionLastName(this)==null?"":ManagePreferences.getSessionLastName(this);
            Integer userCountry = ManagePreferences.getSessionCountry(this);
            String country = "";
            if(userCountry == 0) {
                country = getString(R.string.guest_user);
            }
            else {
                // Selects rows where paiid equals the stored country id and reads the "pais"
                // column of the first match.
                Paises bd = new Paises(this);
                Hashtable<String, String> where = new Hashtable<String, String>();
                where.put("paiid", userCountry.toString());

                Hashtable<String, Object> filters = new Hashtable<String, Object>();
                filters.put("where", where);

                Vector countriesFound = bd.select(filters);
                if(countriesFound.size() > 0) {
                    Hashtable<String, String> paisFound =
                            (Hashtable<String, String>)countriesFound.elementAt(0);
                    country = paisFound.get("pais");
                }
            }
            // With an empty last name the result keeps a trailing space: first name "A" gives "A
            // ".
            headerData.put("name", name + " " + lastname);
            headerData.put("location", country);
            headerData.put("profileImg", ManagePreferences.getSessionPhoto(this));
            headerData.put("confirmed", ManagePreferences.getSessionConfirmed(this));
        }

        return headerData;
    }

    /**
     * Rebuilds header values from preferences and pushes them to the adapter, so preferences must
     * be updated first; AsyncTaskImage writes the photo before calling this.
     */
    private void setHeaderData() {
        HashMap<String, String> headerData = headerData();
        ((NavigationDrawerAdapter)mRecyclerView.getAdapter()).setHeaderData(headerData);
    }

    private void setMenuItemText(String id, String text) {
        ((NavigationDrawerAdapter)mRecyclerView.getAdapter()).setText(id, text);
    }

    /**
     * The in-memory session and the stored session are cleared before the header is rebuilt, so
     * headerData reads the cleared state; the login row then goes back to its login label.
     */
    public void logout() {
        User.UserCloseSession();
        ManagePreferences.closeSession(getApplicationContext());
        setHeaderData();
        setMenuItemText("login", getString(R.string.login));
    }

    /**
     * Offers to resend the account activation email; the positive button starts the request
     * through askForActivation.
     */
    public void showConfirmEmailAlert() {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setIcon(R.drawable.ic_alert_orange_vector)
                .setTitle(R.string.error_account_not_confirmed)
                .setMessage(R.string.error_msg_account_not_confirmed)
                .setPositiveButton(R.string.ask_for_email, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        askForActivation();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void askForActivation() {
        // An unfinished earlier request is cancelled with interruption. Its progress dialog field
        // stays set, so the new task's onPreExecute reuses it instead of showing a second one.
        if (ATResendAct != null && ATResendAct.getStatus() != AsyncTask.Status.FINISHED) {
            ATResendAct.cancel(true);
        }
        ATResendAct = new AsyncTaskResendActivation(this);
        ATResendAct.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * When the activity is finishing rather than being recreated, System.exit(0) ends the whole
     * process, including any background task still running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isFinishing()) {
            System.exit(0);
        }
    }

    /**
     * Asks the backend to resend the activation email through rest.editCV with an empty parameter
     * map and the "reenviar_activacion" action. Exceptions are kept in fields so onPostExecute, on
     * the UI thread, can choose the toast.
     */
    public class AsyncTaskResendActivation extends AsyncTask<Void, Integer, Boolean> {

        private JSONException jsonError = null;
        private customException customError = null;
        Context mContext;

        AsyncTaskResendActivation(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                resent = rest.editCV(new HashMap<String, String>(), "reenviar_activacion");
                return true;
            } catch (customException e) {
                customError = e;
                return false;
            } catch (JSONException e) {
                jsonError = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by touch or Back, so it stays until onPostExecute
            // dismisses it.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.sending_activation_email));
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
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A JSON error shows the generic text, and a customException shows its own message.
            if(!result) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                try{
                    // length() counts keys, so an empty object means no usable response and gets
                    // the saving-data error.
                    if(resent != null && resent.length() > 0) {
                        if(resent.getBoolean("success")) {
                            String msg = String.format(getString(R.string.resend_activation_success), User.getEmail());
                            showToast(msg);
                        }
                        else {
                            if(resent.has("msgid")) {
                                JSONArray msgid = resent.getJSONArray("msgid");
                                // Only a single message id equal to ERROR_NO_SESSION gets the
                                // no-session text; two ids, or any other id, fall back to the
                                // generic error.
                                if (msgid.length() == 1) {
                                    if (msgid.getString(0).equals(Utils.ERROR_NO_SESSION)) {
                                        showToast(getString(R.string.no_session));
                                    } else {
                                        showToast(getString(R.string.error_generic));
                                    }
                                } else {
                                    showToast(getString(R.string.error_generic));
                                }
                            } else {
                                showToast(getString(R.string.error_generic));
                            }
                        }
                    } else {
                        showToast(getString(R.string.error_saving_data));
                    }
                } catch(JSONException e) {
                    showToast(getString(R.string.error_generic_json));
                }
            }
        }
    }

    /**
     * Registers with GCM, gathers device details and, when the user has a positive Posid,
     * registers the device with the backend. The stored results drive onCreate's next decision.
     * Both flags are saved as the backend result, so on failure with a devid saved, onCreate
     * starts neither task again. An IOException from gcm.register saves nothing, so the next
     * launch tries again.
     */
    private class TareaRegistroGCM extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                // The instance from onCreate is normally set; this rebuilds it from the
                // application context if it is missing.
                if (gcm == null)
                {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                regid = gcm.register(SENDER_ID);

                String version_so = Build.VERSION.RELEASE;
                String modelo = Build.MANUFACTURER + " " + Build.MODEL;

                // An empty SIM operator name is stored as is.
                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                String operadora = telephonyManager.getSimOperatorName();
                IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                PackageInfo pinfo = null;
                try {
                    pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    pinfo.versionCode = 0;
                }

                boolean reg_ok = false;

                // Without a positive Posid the backend is not called and reg_ok stays false; JSON
                // and custom errors are only printed and also leave it false.
                if(User.Posid > 0) {
                    HashMap<String, String> params_DR = new HashMap<String, String>();
                    params_DR.put("posid", String.valueOf(User.Posid));
                    params_DR.put("disp_id", regid);
                    params_DR.put("modelo", modelo);
                    params_DR.put("version_so", version_so);
                    params_DR.put("imei", IMEI);
                    params_DR.put("operadora", operadora.toString());
                    params_DR.put("appversion", String.valueOf(pinfo.versionCode));
                    try{
                        reg_ok = rest.DeviceRegistration(params_DR);
                    }
                    catch (JSONException je) {
                        je.printStackTrace();
                    }
                    catch (customException ce) {
                        ce.printStackTrace();
                    }
                }

                // commit writes synchronously, which this background thread can afford. The
                // version code saved here is what TareaRegistroAppVersion later sends.
                SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("devid", regid);
                edit.putString("modelo", modelo.toString());
                edit.putString("version_so", version_so.toString());
                edit.putString("operadora", operadora.toString());
                edit.putString("imei", IMEI);
                edit.putString("register_completed", String.valueOf(reg_ok));
                edit.putString("register_appversion", String.valueOf(reg_ok));
                edit.putInt("appversion", pinfo.versionCode);
                edit.commit();

            } catch (IOException ex) {
                Log.d("GCM", "Error registro en GCM:" + ex.getMessage());
            }
            return "";
        }
    }

    /**
     * Sends the stored device id and stored app version to the backend and saves the outcome in
     * "register_appversion". The call is made only when both are present; otherwise "false" is
     * written. Any exception is logged and leaves the flag as it was.
     */
    private class TareaRegistroAppVersion extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                context = getApplicationContext();
                SharedPreferences prefs = ManagePreferences.getAppPreferences(context);
                String disp_id = prefs.getString("devid", "");
                int AppVersion = prefs.getInt("appversion", 0);
                boolean reg_ok = false;

                // An empty devid or a version of 0 means no earlier registration saved them, so
                // there is nothing to update.
                if (!disp_id.equals("") && AppVersion > 0) {
                    HashMap<String, String> params_AppVer = new HashMap<String, String>();
                    params_AppVer.put("disp_id", disp_id);
                    params_AppVer.put("appversion", String.valueOf(AppVersion));
                    try {
                        reg_ok = rest.AppVersionUpdate(params_AppVer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (customException e) {
                        e.printStackTrace();
                    }
                }

                SharedPreferences preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("register_appversion", String.valueOf(reg_ok));
                editor.commit();

            }
            catch (Exception ex) {
                Log.d("AppVersion", "Error registro en AppVersion:" + ex.getMessage());
            }
            return "";
        }
    }

    /**
     * Downloads the CV photo in the background and records its path in User. It then saves that
     * path into the session preferences before the header is refreshed, because headerData reads
     * the photo from there.
     */
    private class AsyncTaskImage extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try{
                String path = Utils.DownFotoCV(context);
                // A null path leaves User's photo path unchanged, and onPostExecute then stores
                // whatever User already holds.
                if (path != null){
                    User.setPhotoFilePath(path);
                }
            }
            catch (Exception e){
                Log.i("filepath:" , " " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, so the "photo" preference is written before setHeaderData
            // rebuilds the drawer header from it.
            SharedPreferences userPrefs = ManagePreferences.getSessionPreferences(context);
            SharedPreferences.Editor sEditor = userPrefs.edit();
            sEditor.putString("photo", User.getPhotoFilePath());
            sEditor.commit();
            setHeaderData();
        }
    }

}
