package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.fragments.CVStep2Fragment;
import com.jalsatec.users.fragments.CVStep3Fragment;
import com.jalsatec.users.fragments.CVStep4Fragment;
import com.jalsatec.users.fragments.CVStepFragment;
import com.jalsatec.users.fragments.OfferDetailFragment;
import com.jalsatec.users.fragments.ProfileFragment;
import com.jalsatec.users.restbase.rest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Confirm CV, missing data, profile and the CV wizard: GeneralActivity's CV screens. */
public class WizardJobsTest extends AppTestBase {

    /** A new account (registerAna(1)), logged in. */
    private void newAccount() throws Exception {
        registerAna(1);
        logIn(ANA, ANA_PASSWORD);
    }

    /** From the offers list, the first offer's apply button; returns the screen it opens. */
    private GeneralActivity apply(MainActivity main) {
        // The opened GeneralActivity is followed and the main looper idled before returning, so
        // callers inspect a created screen.
        tapApply(main);
        GeneralActivity general = follow(main, GeneralActivity.class);
        idle();
        return general;
    }

    /** From the offers list, taps the first offer's apply button; returns once it asks for a screen. */
    private void tapApply(MainActivity main) {
        ListView offers = main.findViewById(R.id.lstoffers);
        // Row 0 must exist. The start helpers only return once the offers list has rows.
        touch(offers, row(offers, 0), 0);
        // shown(main) must be the offer detail. Any other fragment fails the cast.
        OfferDetailFragment detail = shown(main);
        View button = detail.getView().findViewById(R.id.BtnApply);
        // The apply button gets its listener only later, so a click made too early would do
        // nothing.
        waitFor(button::hasOnClickListeners);
        button.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    }

    /** Waits until the background part of every AsyncTask started so far has run; their answers then wait on the main looper. */
    private static void backgroundDone() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order. An empty FutureTask queued
        // now therefore completes only after every task queued before it. get waits at most 20
        // seconds, then throws TimeoutException. Tasks run on another executor are not covered.
        FutureTask<Void> last = new FutureTask<>(() -> { }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(20, TimeUnit.SECONDS);
    }

    private static void assertCvScreenOpened(Activity from) {
        // getNextStartedActivity removes the intent it returns. If nothing was started,
        // getComponent on null fails the test.
        assertEquals(CurriculumActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmCvKeepsTheDate() throws Exception {
        logIn("nuevo@correo.example", "nuevo1234");
        MainActivity main = startApp();
        // For this account, applying opens the confirm-CV summary. A new account gets the
        // missing-data list instead, as in missingDataLeadsToTheCv.
        GeneralActivity confirm = apply(main);
        View summary = confirm.findViewById(R.id.lytConfirmCV);
        waitFor(() -> summary.getVisibility() == View.VISIBLE);
        assertEquals("nuevo@correo.example", text(confirm, R.id.lblemail));
        confirm.findViewById(R.id.btnConfirm).performClick();
        waitFor(confirm::isFinishing);
        assertEquals(context.getString(R.string.cv_updated), lastToast());
        back(main, confirm);
        // After confirming, returning to main starts nothing. Compare confirmCvDenied, where
        // CurriculumActivity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        // the CV counts as up to date now: apply asks for the e-mail confirmation instead
        ((OfferDetailFragment) shown(main)).getView().findViewById(R.id.BtnApply).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void confirmCvDenied() throws Exception {
        logIn("nuevo@correo.example", "nuevo1234");
        MainActivity main = startApp();
        GeneralActivity confirm = apply(main);
        waitFor(() -> confirm.findViewById(R.id.lytConfirmCV).getVisibility() == View.VISIBLE);
        confirm.findViewById(R.id.btnDeny).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Deseas actualizar tu CV ahora?", message(alert));
        // Answering yes to the update question is what makes main open CurriculumActivity once the
        // screen is closed.
        press(alert, DialogInterface.BUTTON_POSITIVE);
        back(main, confirm);
        assertCvScreenOpened(main);
    }

    @Test
    public void confirmCvTurnedWhileLoading() throws Exception {
        logIn("nuevo@correo.example", "nuevo1234");
        MainActivity main = startApp();
        tapApply(main);
        // Only create and start run, so the loading dialog shown on create can be caught before
        // the summary's answer is handled.
        ActivityController<GeneralActivity> c = Robolectric.buildActivity(GeneralActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        backgroundDone();
        // the screen turns before the summary's answer is handled: the new screen loads it again
        c.recreate();
        idle();
        assertFalse(loading.isShowing());
        GeneralActivity confirm = c.get();
        waitFor(() -> confirm.findViewById(R.id.lytConfirmCV).getVisibility() == View.VISIBLE);
        assertEquals("nuevo@correo.example", text(confirm, R.id.lblemail));
    }

    @Test
    public void missingDataLeadsToTheCv() throws Exception {
        newAccount();
        MainActivity main = startApp();
        GeneralActivity missing = apply(main);
        ListView list = missing.findViewById(R.id.lstGeneric);
        assertEquals(context.getString(R.string.missing_data_subtitle), text(list.getChildAt(0), R.id.infoText));
        assertEquals("Sexo", list.getAdapter().getItem(1));
        assertEquals("Al menos un estudio", list.getAdapter().getItem(list.getAdapter().getCount() - 1));
        missing.findViewById(R.id.btnGeneric).performClick();
        back(main, missing);
        assertCvScreenOpened(main);
    }

    @Test
    public void profileSummaryEditGoesToTheCv() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        main.openNewActivity("GeneralActivity", "profile");
        GeneralActivity profile = follow(main, GeneralActivity.class);
        waitFor(() -> text(profile, R.id.lblemail).equals(DEMO));
        assertEquals("María", text(profile, R.id.lblName));
        profile.findViewById(R.id.btnEditProfile).performClick();
        back(main, profile);
        assertCvScreenOpened(main);
    }

    @Test
    public void profileWithAnExpiredSessionClosesItsDialog() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        server.expireSessions();
        main.openNewActivity("GeneralActivity", "profile");
        GeneralActivity profile = follow(main, GeneralActivity.class);
        // The dialog is captured right after opening, so the last assertion checks this dialog and
        // not one shown later.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(profile::isFinishing);
        assertEquals(context.getString(R.string.no_session), lastToast());
        // Besides finishing with this result code and the no_session toast, the screen must
        // dismiss its loading dialog.
        assertEquals(214, shadowOf(profile).getResultCode());
        assertFalse(loading.isShowing());
    }

    @Test
    public void profileAnsweredAfterARotation() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        main.openNewActivity("GeneralActivity", "profile");
        ActivityController<GeneralActivity> profile;
        ProfileFragment before;
        // The server answers only once the screen has been turned.
        synchronized (server) {
            // start, shown and recreate all run while the server's monitor is held. The answer is
            // then awaited on the fragment from before the turn.
            profile = start(main, GeneralActivity.class);
            before = shown(profile.get());
            profile.recreate();
        }
        waitForTask(before, "ATLoadSummary");
        GeneralActivity turned = profile.get();
        waitFor(() -> text(turned, R.id.lblemail).equals(DEMO));
    }

    /** Picks the spinner entry with that value, or the first real one for null. */
    private static void select(Activity a, int id, String value) {
        Spinner sp = a.findViewById(id);
        // Position 0 is never chosen. A null value stops at 1, while a value such as "80" advances
        // i until the entry at that position has value "80".
        int i = 1;
        while (value != null && !((KeyValue) sp.getItemAtPosition(i)).getValue().equals(value)) i++;
        sp.setSelection(i);
        // idle lets the selection and the work it queues run. This is why step1 can pick a city
        // only after picking the province.
        idle();
    }

    /** Taps the button and waits for the step it leads to. */
    private static void click(GeneralActivity a, int id, Class<? extends Fragment> next) {
        a.findViewById(id).performClick();
        // Save goes through the server, so the next step appears only after the answer is handled.
        waitFor(() -> next.isInstance(shown(a)));
    }

    @Test
    public void cvWizardStepsOneToFour() throws Exception {
        newAccount();
        MainActivity main = startApp();
        GeneralActivity wizard = openWizard(main);
        assertTrue(shown(wizard) instanceof CVStepFragment);
        assertEquals("Ana", value(wizard, R.id.etName));
        step1(wizard);
        click(wizard, R.id.btnSave, CVStep2Fragment.class);
        step2(wizard);
        click(wizard, R.id.btnSave, CVStep3Fragment.class);
        step3(wizard);
        click(wizard, R.id.btnSave, CVStep4Fragment.class);
        step4(wizard);
        wizard.findViewById(R.id.btnSave).performClick();
        waitFor(wizard::isFinishing);
        assertCvScreenOpened(wizard);
        // An empty items array means the four steps stored everything checkRequirements asks for.
        // The call goes through the app's rest client directly, outside any screen.
        assertEquals(0, rest.checkRequirements().getJSONArray("items").length());
    }

    /** Each step whose save the server refuses (the session expired) says so and stays. */
    @Test
    public void cvWizardRefusedSavesKeepTheirStep() throws Exception {
        newAccount();
        MainActivity main = startApp();
        GeneralActivity wizard = openWizard(main);
        step1(wizard);
        // At each step a refused save must keep that step. After a new login, the same save moves
        // on.
        refusedThenSaved(wizard, CVStepFragment.class, CVStep2Fragment.class);
        step2(wizard);
        refusedThenSaved(wizard, CVStep2Fragment.class, CVStep3Fragment.class);
        step3(wizard);
        refusedThenSaved(wizard, CVStep3Fragment.class, CVStep4Fragment.class);
        step4(wizard);
        server.expireSessions();
        // Earlier toasts are cleared, so the wait can only be satisfied by an error toast from
        // this save.
        ShadowToast.reset();
        wizard.findViewById(R.id.btnSave).performClick();
        waitFor(() -> context.getString(R.string.error_saving_data).equals(lastToast()));
        assertTrue(!wizard.isFinishing() && shown(wizard) instanceof CVStep4Fragment);
    }

    /** Saves with the session expired, then again after logging in anew. */
    private void refusedThenSaved(GeneralActivity wizard, Class<? extends Fragment> step, Class<? extends Fragment> next) throws Exception {
        server.expireSessions();
        ShadowToast.reset();
        wizard.findViewById(R.id.btnSave).performClick();
        waitFor(() -> context.getString(R.string.error_saving_data).equals(lastToast()));
        assertTrue(step.isInstance(shown(wizard)));
        logIn(ANA, ANA_PASSWORD);
        click(wizard, R.id.btnSave, next);
    }

    /** The CV wizard, as MainActivity opens it. */
    private static GeneralActivity openWizard(MainActivity main) {
        main.openNewActivity("GeneralActivity", "cv_wizard");
        return follow(main, GeneralActivity.class);
    }

    private static void step1(GeneralActivity wizard) {
        select(wizard, R.id.spiGender, "80");
        // The month argument is 1-based here: month 5 must show as 15/05/1990.
        date(wizard.getWindow().getDecorView(), R.id.etBirthdate, 1990, 5, 15);
        assertEquals("15/05/1990", value(wizard, R.id.etBirthdate));
        select(wizard, R.id.spiProvince, "1");
        select(wizard, R.id.spiCity, "1");
        type(wizard, R.id.etAddress, "Av. Principal 10");
    }

    private static void step2(GeneralActivity wizard) {
        select(wizard, R.id.spiMain, "91");
        type(wizard, R.id.etMainCode, "412");
        type(wizard, R.id.etMainPhone, "5551234");
    }

    private static void step3(GeneralActivity wizard) {
        // performClick toggles the box, so running step3 twice on the same screen would leave it
        // unchecked.
        wizard.findViewById(R.id.chkFullTime).performClick();
        type(wizard, R.id.etAbility, "Atención al cliente");
        type(wizard, R.id.etAcademicLevel, "Universitario");
    }

    private static void step4(GeneralActivity wizard) {
        select(wizard, R.id.spiCountry, "140");
        // null takes position 1, the first real entry.
        select(wizard, R.id.spiAcademicLevel, null);
        select(wizard, R.id.spiCareer, null);
        select(wizard, R.id.spiSchoolName, null);
        select(wizard, R.id.spiYear, null);
    }

    private static void assertShown(Activity a, int... errors) {
        for (int id : errors) assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    }

    private static String value(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cvWizardChecksBackAndForward() throws Exception {
        newAccount();
        MainActivity main = startApp();
        GeneralActivity wizard = openWizard(main);
        // With the name emptied and nothing else filled, save must show the five step-1 errors and
        // stay on step 1.
        type(wizard, R.id.etName, "");
        wizard.findViewById(R.id.btnSave).performClick();
        assertShown(wizard, R.id.errorName, R.id.errorGender, R.id.errorProvince, R.id.errorCity, R.id.errorAddress);
        type(wizard, R.id.etName, "Ana");
        step1(wizard);
        click(wizard, R.id.btnSave, CVStep2Fragment.class);
        // step 2: the main row incomplete, an optional row half filled
        type(wizard, R.id.etMainCode, "412");
        type(wizard, R.id.etOpt1Phone, "5550000");
        wizard.findViewById(R.id.btnSave).performClick();
        assertShown(wizard, R.id.errorMain, R.id.errorOpt1);
        click(wizard, R.id.btnBack, CVStepFragment.class);
        // Going back reloads step 1 with what its earlier save stored.
        assertEquals("Av. Principal 10", value(wizard, R.id.etAddress)); // saved in step 1
        click(wizard, R.id.btnSave, CVStep2Fragment.class);
        step2(wizard);
        click(wizard, R.id.btnSave, CVStep3Fragment.class);
        // step 3: no job type, skills or level
        wizard.findViewById(R.id.btnSave).performClick();
        assertShown(wizard, R.id.errorJobType, R.id.errorAbility, R.id.errorAcademicLevel);
        click(wizard, R.id.btnBack, CVStep2Fragment.class);
        assertEquals("5551234", value(wizard, R.id.etMainPhone));
        click(wizard, R.id.btnSave, CVStep3Fragment.class);
        step3(wizard);
        click(wizard, R.id.btnSave, CVStep4Fragment.class);
        // step 4: no study chosen
        wizard.findViewById(R.id.btnSave).performClick();
        assertShown(wizard, R.id.errorCountry);
        click(wizard, R.id.btnBack, CVStep3Fragment.class);
        // The checkbox comes back checked because step 3 was saved before going back from step 4.
        assertTrue(((CheckBox) wizard.findViewById(R.id.chkFullTime)).isChecked());
        assertTrue(!wizard.isFinishing());

        // a CV that has its studies needs no wizard: it goes straight to the CV screen
        logIn(DEMO, DEMO_PASSWORD);
        GeneralActivity done = openWizard(main);
        assertTrue(done.isFinishing());
        assertCvScreenOpened(done);
    }

    /** Steps 1 to 3 filled and saved as in cvWizardStepsOneToFour; returns on step 4. */
    private static void toStep4(GeneralActivity wizard) {
        step1(wizard);
        click(wizard, R.id.btnSave, CVStep2Fragment.class);
        step2(wizard);
        click(wizard, R.id.btnSave, CVStep3Fragment.class);
        step3(wizard);
        click(wizard, R.id.btnSave, CVStep4Fragment.class);
    }

    @Test
    public void cvWizardStepsOpenWithoutConnection() throws Exception {
        newAccount();
        MainActivity main = startApp();
        GeneralActivity wizard = openWizard(main);
        toStep4(wizard);
        // The server stops after step 3 is saved, so each Back below reloads its step without a
        // server.
        server.stop();
        // steps 3 and 2 open without their saved data, and their back buttons still work
        click(wizard, R.id.btnBack, CVStep3Fragment.class);
        assertEquals("", value(wizard, R.id.etAbility));
        click(wizard, R.id.btnBack, CVStep2Fragment.class);
        assertEquals("", value(wizard, R.id.etMainPhone));
        // step 1 closes the wizard when it cannot load the CV
        wizard.findViewById(R.id.btnBack).performClick();
        idle();
        // Only step 1 closes the wizard when loading fails, with the error_generic_json toast.
        assertEquals(context.getString(R.string.error_generic_json), lastToast());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void cvWizardStoredValuesOutsideItsLists() throws Exception {
        newAccount();
        HashMap<String, String> p = new HashMap<>();
        // Stored directly through rest.editCV, so the wizard opens on values its lists may not
        // contain.
        p.put("estid", "null"); // the text "null" for a state not given
        assertTrue(rest.editCV(p, "set_cv_direccion").getBoolean("success"));
        p.clear();
        p.put("tlfTipo1", "99"); // a phone type the app's list does not have
        p.put("tlfCod1", "412");
        p.put("tlfNum1", "5551234");
        assertTrue(rest.editCV(p, "set_cv_telefonos").getBoolean("success"));
        MainActivity main = startApp();
        GeneralActivity wizard = openWizard(main);
        assertFalse(wizard.isFinishing());
        assertEquals("Ana", value(wizard, R.id.etName));
        step1(wizard);
        click(wizard, R.id.btnSave, CVStep2Fragment.class);
        // The unknown phone type 99 leaves the main type spinner at position 0, while the number
        // is still filled in.
        assertEquals(0, ((Spinner) wizard.findViewById(R.id.spiMain)).getSelectedItemPosition());
        assertEquals("5551234", value(wizard, R.id.etMainPhone));
    }

    /** Taps save and turns the screen before the answer is handled: the same step shows again, with what was saved. */
    private static void turnWhileSaving(ActivityController<GeneralActivity> c, Class<? extends Fragment> step) throws Exception {
        c.get().findViewById(R.id.btnSave).performClick();
        backgroundDone();
        // The screen is recreated after the save's background work but before its answer is
        // handled. The same step must show again.
        c.recreate();
        idle();
        assertTrue(step.isInstance(shown(c.get())));
    }

    @Test
    public void cvWizardTurnedWhileSaving() throws Exception {
        newAccount();
        MainActivity main = startApp();
        main.openNewActivity("GeneralActivity", "cv_wizard");
        ActivityController<GeneralActivity> c = start(main, GeneralActivity.class);
        step1(c.get());
        // the connection drops: the save fails, and the screen turns before its message shows
        System.setProperty("jalsatec.server", "http://localhost:1/");
        c.get().findViewById(R.id.btnSave).performClick();
        backgroundDone();
        System.setProperty("jalsatec.server", "http://localhost:" + server.port() + "/");
        c.recreate();
        idle();
        // The failed save keeps step 1, and its fields are filled again before saving.
        assertTrue(shown(c.get()) instanceof CVStepFragment);
        step1(c.get());
        click(c.get(), R.id.btnSave, CVStep2Fragment.class);
        step2(c.get());
        turnWhileSaving(c, CVStep2Fragment.class);
        click(c.get(), R.id.btnSave, CVStep3Fragment.class);
        step3(c.get());
        turnWhileSaving(c, CVStep3Fragment.class);
        click(c.get(), R.id.btnSave, CVStep4Fragment.class);
        step4(c.get());
        turnWhileSaving(c, CVStep4Fragment.class);
        assertEquals(0, rest.checkRequirements().getJSONArray("items").length());
    }
}
