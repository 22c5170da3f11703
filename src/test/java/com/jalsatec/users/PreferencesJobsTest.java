/*
 * Drives the preferences screen in Robolectric and checks that choices are stored, shown again and
 * used by other screens. The helpers follow the order the tests use. They open the screen from the
 * drawer, pick rows in the list dialog that the web tab starts, and attach a notifications
 * fragment. Several tests hold the shared server object's monitor while saving and recreating the
 * activity, so the reply can only arrive after the rotation. "UserPreferences" and
 * "AppPreferences" carry the stored state that each test reads back.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.fragments.NotificationsPrefFragment;
import com.jalsatec.users.fragments.WebPrefFragment;
import com.jalsatec.users.restbase.rest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Preferences: the general tab's country, the web tab's alerts, areas and countries, and notifications. */
public class PreferencesJobsTest extends AppTestBase {

    /** Opens the web tab's list (areas or countries), ticks these rows and saves them. */
    static void choose(PreferencesActivity prefs, int layout, int... rows) {
        // Clicking the layout starts CustomDialogActivity, and follow hands back that started
        // activity so its list can be driven directly.
        prefs.findViewById(layout).performClick();
        CustomDialogActivity dialog = follow(prefs, CustomDialogActivity.class);
        // Order matters here: rows are ticked in the open dialog and saved, and only then does
        // back return to the preferences screen with whatever the dialog set.
        tick(dialog, rows);
        dialog.findViewById(R.id.btnSave).performClick();
        back(prefs, dialog);
    }

    static void tick(CustomDialogActivity dialog, int... rows) {
        ListView list = dialog.findViewById(R.id.lstCustomDialog);
        // Each listed row is clicked once per occurrence, so a repeated row is clicked twice.
        // Position and id are both r, and no row view is passed.
        for (int r : rows) list.performItemClick(null, r, r);
    }

    @Test
    public void generalCountryIsStoredAndUsedByTheOffersList() {
        MainActivity main = startApp();
        PreferencesActivity prefs = openPreferences(main);
        Spinner countries = prefs.findViewById(R.id.spCountry);
        // Before any change the spinner already holds the value "140", which is the country set at
        // startup.
        assertEquals("140", ((KeyValue) countries.getSelectedItem()).getValue());
        // Scans every spinner item and selects the one whose value is "48". If none matched, the
        // selection would stay at "140" and the stored-value check below would fail.
        for (int i = 0; i < countries.getCount(); i++)
            if (((KeyValue) countries.getItemAtPosition(i)).getValue().equals("48")) countries.setSelection(i);
        prefs.findViewById(R.id.btnPrefOk).performClick();
        assertEquals(context.getString(R.string.preferences_success), lastToast());
        assertEquals("48", context.getSharedPreferences("UserPreferences", 0).getString("paiid", null));
        prefs.finish();
        // Returning to the offers list through the drawer makes it reload with the newly stored
        // country.
        drawer(main, "start");
        ListView offers = main.findViewById(R.id.lstoffers);
        // The wait ends only when the first item is offer 5026, so a list still showing the
        // previous country's offers does not count.
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() > 0
                && ((Offer) offers.getAdapter().getItem(0)).getId() == 5026);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < offers.getAdapter().getCount(); i++)
            if (offers.getAdapter().getItem(i) instanceof Offer) ids.append(((Offer) offers.getAdapter().getItem(i)).getId()).append(' ');
        assertEquals("5026 5018 5009 ", ids.toString());
    }

    @Test
    public void webPreferencesAreSavedAndShownAgain() throws Exception {
        // Logging in before start gives a signed-in user, for whom the web tab is usable; a guest
        // gets the note checked in webPreferenceChecks.
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        PreferencesActivity prefs = openPreferences(main);
        ((ViewPager) prefs.findViewById(R.id.viewpager)).setCurrentItem(1);
        ((Switch) prefs.findViewById(R.id.alertsSwitch)).setChecked(true);
        ((Switch) prefs.findViewById(R.id.cvSwitch)).setChecked(true);
        // Rows 0 and 2 of the areas list; the label read back below joins their names in row order
        // with ", ".
        choose(prefs, R.id.lytAreas, 0, 2);
        choose(prefs, R.id.lytCountries, 1);
        assertEquals(View.GONE, prefs.findViewById(R.id.lblMissingAreas).getVisibility());
        prefs.findViewById(R.id.btnWebOK).performClick();
        // Unlike the general tab's save, this save finishes asynchronously, so the test polls for
        // the success toast instead of asserting at once.
        waitFor(() -> context.getString(R.string.preferences_success).equals(lastToast()));
        prefs.finish();
        PreferencesActivity again = openPreferences(main);
        assertTrue(((Switch) again.findViewById(R.id.alertsSwitch)).isChecked());
        // The email switch was never touched and must come back unchecked, so only the switches
        // that were set are stored as on.
        assertFalse(((Switch) again.findViewById(R.id.emailSwitch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.cvSwitch)).isChecked());
        assertEquals("Administración, Educación", text(again, R.id.lblAreas));
        assertEquals("Chile", text(again, R.id.lblCountries));
    }

    @Test
    public void webPreferenceChecks() throws Exception {
        MainActivity main = startApp();
        PreferencesActivity guest = openPreferences(main);
        // As a guest the web tab shows its note.
        assertEquals(View.VISIBLE, guest.findViewById(R.id.webTabNote).getVisibility());
        guest.finish();
        // Login happens after the app started, and the same MainActivity then opens preferences
        // again.
        logIn(DEMO, DEMO_PASSWORD);
        PreferencesActivity prefs = openPreferences(main);
        // The demo user has no saved areas yet, so the missing-areas label is shown.
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.lblMissingAreas).getVisibility());
        prefs.findViewById(R.id.btnWebOK).performClick();
        // Saving with nothing chosen shows an error under both areas and countries.
        assertEquals(context.getString(R.string.error_area), text(prefs, R.id.errorArea));
        assertEquals("Debes seleccionar algún país de interés.", text(prefs, R.id.errorCountry));
        prefs.findViewById(R.id.lytAreas).performClick();
        CustomDialogActivity dialog = follow(prefs, CustomDialogActivity.class);
        // Saving the dialog with no row ticked is refused with a toast.
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(context.getString(R.string.error_select_item), lastToast());
        // Seven rows are ticked, one more than the 6 passed first to the limit message below.
        tick(dialog, 0, 1, 2, 3, 4, 5, 6);
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(String.format(context.getString(R.string.error_max_items), 6, 7), lastToast());
        // On this error the dialog stays open instead of finishing.
        assertFalse(dialog.isFinishing());
    }

    /** The preferences screen from the drawer, with its controller; returns once its tabs are set up. */
    static ActivityController<PreferencesActivity> preferences(MainActivity main) {
        drawer(main, "preferences");
        // The drawer click only starts an intent; start builds that activity and returns its
        // controller so callers can recreate it later.
        ActivityController<PreferencesActivity> c = start(main, PreferencesActivity.class);
        ViewPager pager = c.get().findViewById(R.id.viewpager);
        // The pager's adapter is set only once the screen has finished loading, so returning
        // earlier would leave no tabs to click.
        waitFor(() -> pager.getAdapter() != null);
        return c;
    }

    @Test
    public void webSaveAnsweredAfterARotation() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        ActivityController<PreferencesActivity> c = preferences(startApp());
        PreferencesActivity prefs = c.get();
        ((ViewPager) prefs.findViewById(R.id.viewpager)).setCurrentItem(1);
        choose(prefs, R.id.lytAreas, 0);
        choose(prefs, R.id.lytCountries, 1);
        // The fragment is looked up before the recreate, so the task waited on below is the one
        // the save started on the first activity instance.
        WebPrefFragment web = (WebPrefFragment) prefs.getSupportFragmentManager().getFragments().stream()
                .filter(x -> x instanceof WebPrefFragment).findFirst().get();
        Dialog saving;
        // The server takes the save only once the screen has been turned.
        synchronized (server) {
            prefs.findViewById(R.id.btnWebOK).performClick();
            // Taken right after the click, this is the dialog the save put up; it is checked after
            // the rotation.
            saving = ShadowDialog.getLatestDialog();
            c.recreate();
        }
        waitForTask(web, "ATPref");
        assertFalse(saving.isShowing());
    }

    /** NotificationsPrefFragment added to the preferences screen (README), with notifications on. */
    static NotificationsPrefFragment notifications(PreferencesActivity prefs) {
        // The fragment starts with "chkPref" true, that is, with notifications on, so a click on
        // its switch turns them off.
        Bundle args = new Bundle();
        args.putBoolean("chkPref", true);
        NotificationsPrefFragment f = NotificationsPrefFragment.newInstance();
        f.setArguments(args);
        // commitNow attaches the fragment synchronously, so getView is non-null when this returns;
        // idle then runs the main looper's pending work.
        prefs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        return f;
    }

    @Test
    public void notificationsToggleReportsItsSuccess() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        // Changing the notification status needs a registered device, so the test waits for
        // registration to complete first.
        waitFor(() -> "true".equals(context.getSharedPreferences("AppPreferences", 0).getString("register_completed", null)));
        NotificationsPrefFragment f = notifications(openPreferences(main));
        f.getView().findViewById(R.id.chkNotif).performClick();
        waitForTask(f, "ATPref");
        assertEquals(context.getString(R.string.preferences_success), lastToast());
        // After the toggle the server reports this device's status as off.
        assertFalse(rest.getStatusDisp(context.getSharedPreferences("AppPreferences", 0).getString("devid", null)));
    }

    @Test
    public void notificationsToggleAnsweredAfterARotation() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        waitFor(() -> "true".equals(context.getSharedPreferences("AppPreferences", 0).getString("register_completed", null)));
        ActivityController<PreferencesActivity> c = preferences(main);
        // f is attached to the first activity instance; the recreate below leaves the test holding
        // that old fragment, whose task is awaited.
        NotificationsPrefFragment f = notifications(c.get());
        Dialog switching;
        // The server takes the change only once the screen has been turned.
        synchronized (server) {
            f.getView().findViewById(R.id.chkNotif).performClick();
            switching = ShadowDialog.getLatestDialog();
            c.recreate();
        }
        waitForTask(f, "ATPref");
        assertFalse(switching.isShowing());
    }

    @Test
    public void withoutStoredCountriesNoCountryIsSaved() throws Exception {
        // The first start found no server: the catalogues stayed empty on this device.
        System.setProperty("jalsatec.server", "http://localhost:1/");
        new Paises(context).count();
        System.setProperty("jalsatec.server", "http://localhost:" + server.port() + "/");
        logIn(DEMO, DEMO_PASSWORD);
        // The launcher's start then stops at its error; a notification's tap still opens the offers
        // screen, with the country the notification service restores.
        context.getSharedPreferences("UserPreferences", 0).edit().putString("paiid", "140").commit();
        User.setPais(140);
        // Built directly instead of through startApp, because the launcher's start stops at its
        // error in this state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "true".equals(context.getSharedPreferences("AppPreferences", 0).getString("register_completed", null)));
        PreferencesActivity prefs = openPreferences(main);
        // The country spinner has no entries because the catalogue stayed empty.
        assertEquals(0, ((Spinner) prefs.findViewById(R.id.spCountry)).getCount());
        prefs.findViewById(R.id.btnPrefOk).performClick();
        assertEquals(context.getString(R.string.error_select_item), lastToast());
        // The refused save leaves the stored country at "140".
        assertEquals("140", context.getSharedPreferences("UserPreferences", 0).getString("paiid", null));
        // the notifications filters read the same empty list
        NotificationsPrefFragment f = notifications(prefs);
        // Clearing the earlier toast ensures the next check sees a toast from the notifications
        // save and not the one above.
        ShadowToast.reset();
        f.getView().findViewById(R.id.btnNotifOk).performClick();
        assertEquals(context.getString(R.string.error_select_item), lastToast());
    }

    /**
     * Leaving the screen while it loads closes its dialog; a list's result that reaches the
     * recreated screen before its tabs are built does not break it.
     */
    @Test
    public void leavingOrRecreatingWhileLoading() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        drawer(main, "preferences");
        // The intent the drawer click started is built with create only, so the screen is still
        // loading and its dialog is up.
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<PreferencesActivity> left = Robolectric.buildActivity(PreferencesActivity.class, open).create();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Destroying the half-loaded screen must dismiss that dialog.
        left.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ActivityController<PreferencesActivity> prefs = preferences(main);
        ((ViewPager) prefs.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        prefs.get().findViewById(R.id.lytAreas).performClick();
        CustomDialogActivity dialog = follow(prefs.get(), CustomDialogActivity.class);
        tick(dialog, 0);
        // Saving sets the dialog's result, which is then delivered by hand below.
        dialog.findViewById(R.id.btnSave).performClick();
        synchronized (server) {  // the stand-in answers no request meanwhile, so the reload is still running
            prefs.recreate();
            // The result goes to the recreated activity, addressed with the dialog's own intent
            // and carrying its result code and data.
            shadowOf(prefs.get()).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        }
        ViewPager again = prefs.get().findViewById(R.id.viewpager);
        // The recreated screen must still build its tabs after receiving that early result.
        waitFor(() -> again.getAdapter() != null);
    }
}
