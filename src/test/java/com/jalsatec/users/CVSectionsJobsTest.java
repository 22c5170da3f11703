/*
 * Robolectric tests that drive the CV screen through its own widgets. Each test opens the CV
 * through the base class, taps a card to show a section form, fills it with type, pick or date,
 * and saves. It then reads the summary back through row, rows and cvText. The inherited cv
 * activity and its controller cvc are shared by all steps; cv must be reassigned from cvc after
 * every recreate. The static latch in FoundGeocoder holds an address lookup back, and
 * changedElsewhere edits the account over rest while the activity is stopped, to check that the
 * screen reloads when it resumes.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.jalsatec.users.fragments.CVBasicInfoFragment;
import com.jalsatec.users.fragments.CVChangePasswordFragment;
import com.jalsatec.users.fragments.CVPhoneNumbersFragment;
import com.jalsatec.users.fragments.CurriculumActivityFragment;
import com.jalsatec.users.restbase.rest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The CV screen and its sections, from the app's start: log in, drawer "CV". */
@Config(shadows = CVSectionsJobsTest.FoundGeocoder.class)
public class CVSectionsJobsTest extends CVJobsBase {

    /** Robolectric shadows only Geocoder's listener form; the address form calls the blocking one. */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        /** While closed, a lookup waits for it (10 s at most), as on a slow network. */
        static CountDownLatch slow = new CountDownLatch(0);
        /**
         * Set only after the latch opens, so a false read right after tapping save proves the
         * lookup has not returned yet. It is volatile so that a write from whichever thread runs
         * the lookup is seen by the test thread.
         */
        static volatile boolean answered;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws InterruptedException {
            // With the default latch of count 0 this returns at once. A latch that is never
            // counted down still lets go after ten seconds, so a test that forgets to open it is
            // delayed rather than hung.
            slow.await(10, TimeUnit.SECONDS);
            answered = true;
            // The name and max arguments are ignored: any address text yields this single address
            // with fixed coordinates, so saves never fail for lack of a geocoding match.
            Address a = new Address(Locale.getDefault());
            a.setLatitude(10.65);
            a.setLongitude(-71.64);
            return Collections.singletonList(a);
        }
    }

    /** A new account with no professional area, as registration leaves it: only name, last name and country. */
    private void openNewAccountCV() throws Exception {
        // The account has to be registered before openCV can log in with its credentials.
        registerAna(0);
        openCV(ANA, ANA_PASSWORD);
    }

    /**
     * Looks the id up inside the view of the shown fragment, not the activity, so the widget found
     * is the open form's. The generic return is an unchecked cast, so asking for the wrong widget
     * type fails with a ClassCastException in the caller.
     */
    private static <T extends View> T form(CurriculumActivity cv, int id) {
        return shown(cv).getView().findViewById(id);
    }

    /**
     * setText runs any TextWatcher on the field, as real typing would. An empty string clears the
     * field, which is how the checks below blank required fields.
     */
    private static void type(CurriculumActivity cv, int id, String s) {
        ((EditText) form(cv, id)).setText(s);
    }

    private static void pick(CurriculumActivity cv, int id, String shownText) {
        // Narrows the base pick to the open form's root view; shownText must match the spinner
        // entry as displayed, placeholder "Selecciona" included.
        pick(shown(cv).getView(), id, shownText);
    }

    /** Saves the open form and waits for the summary to show again. */
    private static void save(CurriculumActivity cv) {
        form(cv, R.id.btnSave).performClick();
        // The toast is checked only after this wait, once the summary fragment is back and its
        // cards are visible, so a failed save fails the wait here rather than giving a misleading
        // toast mismatch.
        waitFor(() -> shown(cv) instanceof CurriculumActivityFragment && visible(cv, R.id.layoutCards));
        assertEquals("Datos guardados.", lastToast());
    }

    /** Taps save; the form stays with the given error shown. */
    private static void refused(CurriculumActivity cv, int errorId) {
        form(cv, R.id.btnSave).performClick();
        // Validation runs on the click itself. Idling flushes pending UI work, so the error view's
        // visibility and the still-open form can be checked without waiting for a server.
        idle();
        assertEquals(View.VISIBLE, form(cv, errorId).getVisibility());
        // Only the one error view is checked here; callers assert any further error views
        // themselves.
        assertFalse(shown(cv) instanceof CurriculumActivityFragment);
    }

    /** The data of the summary row labelled `label` in the list `listId`, or null. */
    private static String row(Activity cv, int listId, String label) {
        // A linear scan where the first child whose label matches wins. Callers inside waitFor
        // write "x".equals(row(...)) so that the null returned while the list is still loading
        // cannot throw.
        ViewGroup list = cv.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.lblItem).equals(label)) return text(list.getChildAt(i), R.id.lblItemData);
        return null;
    }

    private static int rows(Activity cv, int listId) {
        // Counts direct child views of the list container, which is the number of summary rows
        // drawn.
        return ((ViewGroup) cv.findViewById(listId)).getChildCount();
    }

    @Test
    public void cvScreenFillsEveryCard() throws Exception {
        // The demo account has every section filled, so each card shows data and the loop below
        // finds every "missing" label hidden.
        openCV();
        assertEquals("María", cvText(R.id.lblName));
        assertEquals("González", cvText(R.id.lblLastName));
        assertEquals(DEMO, cvText(R.id.lblemail));
        assertEquals("Desarrollo de aplicaciones móviles", cvText(R.id.lblSpeciality));
        assertEquals("Disponibilidad: Inmediata", cvText(R.id.lblAvailability));
        assertEquals("V-12345678", row(cv, R.id.lstBasicInfo, "Documento de identidad"));
        assertEquals("14/05/1990", row(cv, R.id.lstBasicInfo, "Fecha de nacimiento"));
        assertEquals("Soltera", row(cv, R.id.lstBasicInfo, "Estado civil"));
        assertEquals("Caracas, Distrito Capital", cvText(R.id.lblEstate));
        assertEquals("0414 - 5551234", row(cv, R.id.lstPhoneNumbers, "Móvil"));
        assertEquals(1, rows(cv, R.id.lstSocialMedia));
        assertEquals("Ingeniera en Computación", cvText(R.id.lblAcademicLevel));
        // text searches the list container for the row's field, so with several rows these reads
        // see only the first match.
        assertEquals("2012 - Graduado", text(cv.findViewById(R.id.lstStudies), R.id.lblDAge));
        assertEquals("Desarrollo Android avanzado", text(cv.findViewById(R.id.lstCourses), R.id.lblDCareer));
        assertEquals("Java, Android, SQL, Git", cvText(R.id.lblHability));
        assertEquals("Lengua materna: Español", cvText(R.id.lblLangMaternal));
        assertEquals("Inglés", text(cv.findViewById(R.id.lstLangs), R.id.lblDLanguage));
        assertEquals(2, rows(cv, R.id.lstExperiences));
        assertEquals("Soluciones Digitales Andinas", text(cv.findViewById(R.id.lstExperiences), R.id.lblDCompany));
        assertEquals("Tiempo completo, Temporal", text(cv.findViewById(R.id.lytExpectations), R.id.infoExpectations));
        assertEquals("José Ramírez", text(cv.findViewById(R.id.lstReferences), R.id.lblDName));
        assertEquals("Colegio de Ingenieros", cvText(R.id.lblDAssociations));
        assertEquals("Lectura, Viajes", cvText(R.id.lblDHobbies));
        for (int id : new int[]{R.id.lblMissingBasicInfo, R.id.lblMissingAddress, R.id.lblMissingPhoneNumbers, R.id.lblMissingSocialMedia,
                R.id.lblMissingItems, R.id.lblMissingLangs, R.id.lblMissingExpectations, R.id.lblMissingOtherInfo})
            assertFalse(visible(cv, id));
    }

    @Test
    public void cvScreenMarksWhatIsMissing() throws Exception {
        // A fresh account leaves most sections empty, so placeholders such as "No indicado" and
        // "Sin ciudad ni estado" show, and each listed "missing" label is visible.
        openNewAccountCV();
        assertEquals("Ana", cvText(R.id.lblName));
        assertEquals("No indicado", row(cv, R.id.lstBasicInfo, "Sexo"));
        assertEquals("Sin ciudad ni estado", cvText(R.id.lblEstate));
        assertEquals("Sin tipo de empleo", text(((ViewGroup) cv.findViewById(R.id.lytExpectations)).getChildAt(0), R.id.infoExpectations));
        for (int id : new int[]{R.id.lblMissingBasicInfo, R.id.lblMissingPhoneNumbers, R.id.lblMissingSocialMedia, R.id.lblMissingAcademicLevel,
                R.id.lblMissingStudies, R.id.lblMissingItems, R.id.lblMissingLangs, R.id.lblMissingWorkExp, R.id.lblMissingExpectations,
                R.id.lblMissingReferences, R.id.lblMissingOtherInfo})
            assertTrue(visible(cv, id));
    }

    @Test
    public void registrationDataAndDrawerHeader() throws Exception {
        openCV();
        cv.findViewById(R.id.cardCVRegister).performClick();
        type(cv, R.id.etName, "Marta");
        type(cv, R.id.etSpeciality, "Kotlin");
        pick(cv, R.id.spiAvailability, "15 días");
        save(cv);
        // The toast in save comes before the summary has redrawn the header, so the new name is
        // waited for before the other fields are read.
        waitFor(() -> cvText(R.id.lblName).equals("Marta"));
        assertEquals("Kotlin", cvText(R.id.lblSpeciality));
        assertEquals("Disponibilidad: 15 días", cvText(R.id.lblAvailability));
        // Finishing the CV and returning to main shows that the name change also reaches the
        // drawer header, which joins name and last name.
        cv.finish();
        back(main, cv);
        assertEquals("Marta González", text(main.findViewById(R.id.navigation_drawer), R.id.lblUserName));
    }

    @Test
    public void basicInfo() throws Exception {
        openCV();
        cv.findViewById(R.id.cardBasicInfo).performClick();
        type(cv, R.id.etID, "V-7654321");
        // The base date helper takes a one-based month: 3 here is shown as "07/03/1991" below,
        // unlike DatePickerDialog.updateDate further down.
        date(shown(cv).getView(), R.id.etBirthdate, 1991, 3, 7);
        pick(cv, R.id.spiCountry, "Colombia");
        pick(cv, R.id.spiMaritalStatus, "Casado(a)");
        pick(cv, R.id.spiChildren, "2");
        ((Switch) form(cv, R.id.carSwitch)).setChecked(true);
        save(cv);
        waitFor(() -> "V-7654321".equals(row(cv, R.id.lstBasicInfo, "Documento de identidad")));
        assertEquals("07/03/1991", row(cv, R.id.lstBasicInfo, "Fecha de nacimiento"));
        assertEquals("Colombia", row(cv, R.id.lstBasicInfo, "País de nacimiento"));
        // "Casado(a)" is picked, yet the summary shows "Casada", matching the account's existing
        // "Soltera": the summary words the status for the account's sex.
        assertEquals("Casada", row(cv, R.id.lstBasicInfo, "Estado civil"));
        assertEquals("2", row(cv, R.id.lstBasicInfo, "Número de hijos"));
        assertEquals("Sí", row(cv, R.id.lstBasicInfo, "Vehículo propio"));
    }

    @Test
    public void savesOutliveATurnOfTheScreen() throws Exception {
        openCV();
        cv.findViewById(R.id.cardBasicInfo).performClick();
        type(cv, R.id.etID, "V-7654321");
        // Each save passes through a configuration change before its reply is handled; the summary
        // and a fresh login afterwards prove that both writes landed.
        saveThroughATurn(form(cv, R.id.btnSave), "ATCVBasicInfo", CVBasicInfoFragment.class);
        assertEquals("V-7654321", row(cv, R.id.lstBasicInfo, "Documento de identidad"));

        cv.findViewById(R.id.lblChangePsswd).performClick();
        type(cv, R.id.EtPassword, DEMO_PASSWORD);
        type(cv, R.id.EtNewPassword, "nueva5678");
        type(cv, R.id.EtConfirmPassword, "nueva5678");
        saveThroughATurn(form(cv, R.id.btnSave), "ATChangePassword", CVChangePasswordFragment.class);
        // A new session opened with the new password is the evidence that the change reached the
        // server.
        assertTrue(rest.startSession(DEMO, "nueva5678"));
    }

    @Test
    public void address() throws Exception {
        openCV();
        cv.findViewById(R.id.lytAddress).performClick();
        // Idling lets the address form finish setting up before its spinners are picked.
        idle();
        pick(cv, R.id.spiProvince, "Zulia");
        pick(cv, R.id.spiCity, "Maracaibo");
        type(cv, R.id.etZipCode, "4001");
        type(cv, R.id.etAddress, "Calle 72");
        save(cv);
        waitFor(() -> cvText(R.id.lblAddress).equals("Calle 72"));
        assertEquals("Maracaibo, Zulia", cvText(R.id.lblEstate));
        assertEquals("Código postal: 4001", cvText(R.id.lblZipCode));
        // No country is chosen in this form, yet the summary shows "Venezuela".
        assertEquals("Venezuela", cvText(R.id.lblCountryAddress));
    }

    @Test
    public void phoneNumbers() throws Exception {
        openCV();
        cv.findViewById(R.id.cardPhones).performClick();
        pick(cv, R.id.spiOpt2, "Oficina");
        type(cv, R.id.etOpt2Code, "0261");
        type(cv, R.id.etOpt2Phone, "7654321");
        save(cv);
        waitFor(() -> "0261 - 7654321".equals(row(cv, R.id.lstPhoneNumbers, "Oficina")));
        // Three rows after the save show the office number joined the list rather than replacing a
        // row.
        assertEquals(3, rows(cv, R.id.lstPhoneNumbers));
    }

    @Test
    public void socialMedia() throws Exception {
        openCV();
        cv.findViewById(R.id.cardSocialMedia).performClick();
        type(cv, R.id.etTwitter, "@mariagonzalez");
        save(cv);
        waitFor(() -> rows(cv, R.id.lstSocialMedia) == 2);
        // Two rows after adding Twitter, with the new handle in the first row.
        assertEquals("@mariagonzalez", text(((ViewGroup) cv.findViewById(R.id.lstSocialMedia)).getChildAt(0), R.id.lblSocialItem));
    }

    @Test
    public void changeEmail() throws Exception {
        openCV();
        cv.findViewById(R.id.lblChangeMail).performClick();
        idle();
        String email = "maria.g@correo.example";
        type(cv, R.id.EtEmail, email);
        form(cv, R.id.btnSave).performClick();
        // Email change takes two steps: saving reveals the confirmation panel showing the address,
        // and only sending the right code completes it.
        waitFor(() -> form(cv, R.id.scrConfirmEmail).getVisibility() == View.VISIBLE);
        assertEquals(email, text(form(cv, R.id.scrConfirmEmail), R.id.lblEmail));
        // The code is read from the server by address, so it is the one issued for this exact
        // email.
        type(cv, R.id.EtCode, server.lastConfirmationNumber(email));
        form(cv, R.id.btnSend).performClick();
        // All three conditions are needed: the summary back, its cards drawn, and the header
        // already showing the new address.
        waitFor(() -> shown(cv) instanceof CurriculumActivityFragment && visible(cv, R.id.layoutCards) && cvText(R.id.lblemail).equals(email));
        assertEquals("Tu correo se cambió con éxito.", lastToast());
        assertEquals(email, User.getEmail());
    }

    @Test
    public void changePassword() throws Exception {
        openCV();
        cv.findViewById(R.id.lblChangePsswd).performClick();
        idle();
        type(cv, R.id.EtPassword, DEMO_PASSWORD);
        type(cv, R.id.EtNewPassword, "nueva5678");
        type(cv, R.id.EtConfirmPassword, "nueva5678");
        save(cv);
        // Opening a session with the new password proves the change was stored.
        assertTrue(rest.startSession(DEMO, "nueva5678"));
    }

    @Test
    public void requirementsToApply() throws Exception {
        openNewAccountCV();
        // A new account lacks required data; the list comes back from the server, so the dialog
        // activity starts only after the reply.
        cv.findViewById(R.id.btnCheckRequirements).performClick();
        waitFor(() -> shadowOf(cv).peekNextStartedActivity() != null);
        CustomDialogActivity dialog = follow(cv, CustomDialogActivity.class);
        assertEquals("Requisitos para postularte", dialog.getSupportActionBar().getTitle().toString());
        ListView list = dialog.findViewById(R.id.lstCustomDialog);
        assertEquals("Sexo", list.getAdapter().getItem(0));
        // Six missing requirements are listed, with "Sexo" first.
        assertEquals(6, list.getAdapter().getCount());
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void registrationAndBasicInfoChecks() throws Exception {
        openCV();
        cv.findViewById(R.id.cardCVRegister).performClick();
        type(cv, R.id.etName, "");
        // Choosing the placeholder counts as no choice, so both a blank name and no area are
        // refused in a single tap.
        pick(cv, R.id.spiArea, "Selecciona");
        refused(cv, R.id.errorName);
        assertEquals(View.VISIBLE, form(cv, R.id.errorArea).getVisibility());
        // Popping the back stack leaves without saving and returns to the summary.
        cv.getSupportFragmentManager().popBackStack();
        waitFor(() -> visible(cv, R.id.layoutCards));
        cv.findViewById(R.id.cardBasicInfo).performClick();
        idle();
        type(cv, R.id.etID, "");
        pick(cv, R.id.spiGender, "Selecciona");
        refused(cv, R.id.errorID);
        assertEquals(View.VISIBLE, form(cv, R.id.errorGender).getVisibility());
        form(cv, R.id.etBirthdate).performClick();
        idle();
        // The birthdate picker's maximum date is not after now, so a future birthdate cannot be
        // chosen.
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate() <= System.currentTimeMillis());
    }

    @Test
    public void basicInfoWantsABirthdate() throws Exception {
        openNewAccountCV();
        cv.findViewById(R.id.cardBasicInfo).performClick();
        type(cv, R.id.etID, "V-20111222");
        pick(cv, R.id.spiGender, "Femenino");
        pick(cv, R.id.spiCountry, "Venezuela");
        pick(cv, R.id.spiCitizenship, "Venezuela");
        pick(cv, R.id.spiMaritalStatus, "Soltero(a)");
        // Every other required field is set, so the only refusal left is the missing birthdate.
        refused(cv, R.id.errorBirthdate);
        date(shown(cv).getView(), R.id.etBirthdate, 1998, 8, 20);
        save(cv);
        waitFor(() -> "20/08/1998".equals(row(cv, R.id.lstBasicInfo, "Fecha de nacimiento")));
    }

    @Test
    public void addressChecksAndFreeCity() throws Exception {
        openCV();
        cv.findViewById(R.id.lytAddress).performClick();
        idle();
        pick(cv, R.id.spiProvince, "Bolívar");
        // For this province the city spinner is replaced by a free text field, and it is that
        // field the city check reads.
        assertEquals(View.VISIBLE, form(cv, R.id.etCity).getVisibility());
        assertEquals(View.GONE, form(cv, R.id.spiCity).getVisibility());
        type(cv, R.id.etAddress, "");
        refused(cv, R.id.errorCity);
        assertEquals(View.VISIBLE, form(cv, R.id.errorAddress).getVisibility());
        type(cv, R.id.etCity, "Ciudad Bolívar");
        type(cv, R.id.etAddress, "Paseo Orinoco");
        save(cv);
        waitFor(() -> cvText(R.id.lblEstate).equals("Ciudad Bolívar, Bolívar"));
    }

    @Test
    public void phoneChecksAndDeletingOptionalEntries() throws Exception {
        openCV();
        cv.findViewById(R.id.cardPhones).performClick();
        idle();
        type(cv, R.id.etMainPhone, "");
        type(cv, R.id.etOpt1Code, "");
        refused(cv, R.id.errorMain);
        assertEquals(View.VISIBLE, form(cv, R.id.errorOpt1).getVisibility());
        // The second optional slot was never touched, so an empty optional slot passes without
        // error.
        assertEquals(View.GONE, form(cv, R.id.errorOpt2).getVisibility());
        type(cv, R.id.etMainPhone, "5550000");
        // Clearing both type and number of the first optional slot deletes that entry on save,
        // leaving only the main phone row.
        pick(cv, R.id.spiOpt1, "Selecciona");
        type(cv, R.id.etOpt1Phone, "");
        save(cv);
        waitFor(() -> rows(cv, R.id.lstPhoneNumbers) == 1);
        assertEquals("0414 - 5550000", row(cv, R.id.lstPhoneNumbers, "Móvil"));
        cv.findViewById(R.id.cardSocialMedia).performClick();
        idle();
        // Emptying the only social link leaves no rows, and the section's "missing" label shows
        // again.
        type(cv, R.id.etLinkedIn, "");
        save(cv);
        waitFor(() -> visible(cv, R.id.lblMissingSocialMedia));
        assertEquals(0, rows(cv, R.id.lstSocialMedia));
    }

    @Test
    public void emailAndPasswordChecks() throws Exception {
        openCV();
        cv.findViewById(R.id.lblChangeMail).performClick();
        idle();
        type(cv, R.id.EtEmail, "maria@");
        form(cv, R.id.btnSave).performClick();
        // A malformed address is caught on the form before any request, with the error on the text
        // input layout.
        assertEquals("Escribe un correo válido.", ((TextInputLayout) form(cv, R.id.tilEmail)).getError().toString());
        type(cv, R.id.EtEmail, "maria.g@correo.example");
        form(cv, R.id.btnSave).performClick();
        waitFor(() -> form(cv, R.id.scrConfirmEmail).getVisibility() == View.VISIBLE);
        form(cv, R.id.btnSend).performClick();
        // An empty code is refused on the form; the wrong code "000" then passes that check but is
        // refused by the server, which surfaces only as a generic toast.
        assertEquals("Debes introducir el número de confirmación.", ((TextInputLayout) form(cv, R.id.tilCode)).getError().toString());
        type(cv, R.id.EtCode, "000");
        form(cv, R.id.btnSend).performClick();
        waitFor(() -> "Ocurrió un error. Inténtalo de nuevo.".equals(lastToast()));
        cv.getSupportFragmentManager().popBackStack();
        waitFor(() -> visible(cv, R.id.layoutCards));
        // After backing out, the summary still shows the old address.
        assertEquals(DEMO, cvText(R.id.lblemail));
        cv.findViewById(R.id.lblChangePsswd).performClick();
        idle();
        type(cv, R.id.EtPassword, "otra");
        type(cv, R.id.EtNewPassword, "nueva5678");
        type(cv, R.id.EtConfirmPassword, "nueva567");
        form(cv, R.id.btnSave).performClick();
        // The mismatch check on the new passwords runs before the wrong current password "otra"
        // ever reaches the server.
        assertEquals("Las claves nuevas no coinciden.", ((TextInputLayout) form(cv, R.id.tilConfirmPassword)).getError().toString());
        type(cv, R.id.EtConfirmPassword, "nueva5678");
        form(cv, R.id.btnSave).performClick();
        // The server refuses the wrong current password, the activity stays open, and the old
        // password still opens a session below.
        waitFor(() -> "Ocurrió un error. Inténtalo de nuevo.".equals(lastToast()) && !cv.isFinishing());
        assertTrue(rest.startSession(DEMO, DEMO_PASSWORD));
    }

    /** The app goes to the back, the CV is changed elsewhere (on the web, say), and the app comes back. */
    private void changedElsewhere(String action, Vector<String> ope, String... keyValues) throws Exception {
        // The activity is paused and stopped before the edit, so what is tested is the reload on
        // resume.
        cvc.pause().stop();
        HashMap<String, String> p = new HashMap<>();
        // keyValues alternates key, value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. ope is passed through to editCV as given, null included.
        for (int i = 0; i < keyValues.length; i += 2) p.put(keyValues[i], keyValues[i + 1]);
        assertTrue(rest.editCV(p, action, ope).getBoolean("success"));
        cvc.restart().start().resume();
        // Returns only after the resumed screen has drawn its cards, so callers can read them at
        // once.
        waitCards();
    }

    @Test
    public void cvScreenShowsWhatWasAddedMeanwhile() throws Exception {
        openNewAccountCV();
        // Studies start as missing and the hobbies layout as hidden, so each later assertion shows
        // a change brought in by the reload.
        assertTrue(visible(cv, R.id.lblMissingStudies) && !visible(cv, R.id.lstStudies) && !visible(cv, R.id.lytHobbies));
        changedElsewhere("set_cv_estudios", new Vector<>(Collections.singletonList("n")), "pais", "140", "nivel", "6",
                "carrera", "8", "instituto_id", "2", "anofinaliz", "2015", "anosaprob", "5", "titulado_id", "235");
        assertTrue(visible(cv, R.id.lstStudies) && !visible(cv, R.id.lblMissingStudies));
        assertEquals(1, rows(cv, R.id.lstStudies));
        changedElsewhere("set_cv_otros", null, "hobby", "3");
        assertTrue(visible(cv, R.id.lytHobbies));
        // The hobby value "3" is shown by the summary as "Música".
        assertEquals("Música", cvText(R.id.lblDHobbies));
    }

    @Test
    public void requirementsWhileTheServerIsSlow() throws Exception {
        openNewAccountCV();
        String toast = lastToast();
        // The stand-in answers under its own lock: holding it keeps the answer back, as a slow server would.
        synchronized (server) {
            cv.findViewById(R.id.btnCheckRequirements).performClick();
            // If the request ran on the test thread, the reentrant lock would let the reply
            // through and the dialog would start. Finding no started activity and no new toast
            // shows the tap returned while the request was still waiting.
            assertEquals(null, shadowOf(cv).peekNextStartedActivity());
            assertEquals(toast, lastToast());
        }
        waitFor(() -> shadowOf(cv).peekNextStartedActivity() != null);
        CustomDialogActivity dialog = follow(cv, CustomDialogActivity.class);
        // Once the lock is released the reply arrives and gives the same six requirements as
        // without a delay.
        assertEquals(6, ((ListView) dialog.findViewById(R.id.lstCustomDialog)).getAdapter().getCount());
    }

    @Test
    public void maritalStatusFollowsAGenderChange() throws Exception {
        openCV();
        assertEquals("Soltera", row(cv, R.id.lstBasicInfo, "Estado civil"));
        cv.findViewById(R.id.cardBasicInfo).performClick();
        idle();
        pick(cv, R.id.spiGender, "Masculino");
        save(cv);
        waitFor(() -> "Masculino".equals(row(cv, R.id.lstBasicInfo, "Sexo")));
        // The stored status follows the new gender: "Soltera" before, "Soltero(a)" after.
        assertEquals("Soltero(a)", row(cv, R.id.lstBasicInfo, "Estado civil"));
    }

    @Test
    public void birthDatePickerOutlivesATurn() throws Exception {
        openCV();
        cv.findViewById(R.id.cardBasicInfo).performClick();
        idle();
        form(cv, R.id.etBirthdate).performClick();
        idle();
        cvc.recreate();
        // recreate builds a new activity, so cv must be read again or later lookups would hit the
        // destroyed one.
        cv = cvc.get();
        idle();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dp.isShowing());
        // The reopened picker still starts at 1990, the year of the stored birthdate 14/05/1990.
        assertEquals(1990, dp.getDatePicker().getYear());
        // DatePickerDialog months are zero-based, so 2 here comes out as "03" in the field.
        dp.updateDate(1991, 2, 7);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07/03/1991", ((EditText) form(cv, R.id.etBirthdate)).getText().toString());
        save(cv);
        waitFor(() -> "07/03/1991".equals(row(cv, R.id.lstBasicInfo, "Fecha de nacimiento")));
    }

    @Test
    public void addressSavesWhileTheGeocoderIsSlow() throws Exception {
        openCV();
        cv.findViewById(R.id.lytAddress).performClick();
        idle();
        type(cv, R.id.etAddress, "Calle 72");
        FoundGeocoder.answered = false;
        // A closed latch of count one holds the lookup back until the finally block opens it;
        // assigning a new latch also resets it for later tests.
        FoundGeocoder.slow = new CountDownLatch(1);
        try {
            form(cv, R.id.btnSave).performClick();
            assertFalse(FoundGeocoder.answered);
            // While the lookup waits, the click has already returned and a loading indicator is
            // shown.
            assertTrue(loading());
        } finally {
            // Opening the latch inside finally means a failed assertion still releases the lookup
            // instead of leaving it waiting for the full ten seconds.
            FoundGeocoder.slow.countDown();
        }
        waitFor(() -> shown(cv) instanceof CurriculumActivityFragment && visible(cv, R.id.layoutCards));
        assertEquals("Datos guardados.", lastToast());
        waitCards();
        assertEquals("Calle 72", cvText(R.id.lblAddress));
    }

    @Test
    public void phoneOfATypeNotListedHereLeavesTheTypeToPick() throws Exception {
        openCV();
        // Stores a phone whose type code "96" is not among the spinner's entries.
        changedElsewhere("set_cv_telefonos", null, "tlfTipo1", "96", "tlfCod1", "0414", "tlfNum1", "5551234");
        cv.findViewById(R.id.cardPhones).performClick();
        idle();
        // The unknown type leaves the spinner on the placeholder while the number itself is still
        // loaded, so the user must pick a type before saving.
        assertEquals("Selecciona", ((Spinner) form(cv, R.id.spiMain)).getSelectedItem().toString());
        assertEquals("5551234", ((EditText) form(cv, R.id.etMainPhone)).getText().toString());
        pick(cv, R.id.spiMain, "Móvil");
        save(cv);
        waitFor(() -> "0414 - 5551234".equals(row(cv, R.id.lstPhoneNumbers, "Móvil")));
    }

    @Test
    public void phonesSaveWhileTheScreenTurns() throws Exception {
        openCV();
        cv.findViewById(R.id.cardPhones).performClick();
        idle();
        type(cv, R.id.etMainPhone, "5550000");
        // Holding the stand-in's lock keeps the save's answer back until the screen has turned.
        synchronized (server) {
            form(cv, R.id.btnSave).performClick();
            // The screen is turned while the save's reply is still held back, so the reply is
            // handled only after the activity has been recreated.
            cvc.recreate();
        }
        cv = cvc.get();
        waitForTasks();
        // After the turn the phone form is still shown with the typed number, and a second save
        // then goes through.
        assertTrue(shown(cv) instanceof CVPhoneNumbersFragment);
        assertEquals("5550000", ((EditText) form(cv, R.id.etMainPhone)).getText().toString());
        save(cv);
        waitFor(() -> "0414 - 5550000".equals(row(cv, R.id.lstPhoneNumbers, "Móvil")));
    }

    @Test
    public void expiredSessionOnSaveGoesToLogin() throws Exception {
        openCV();
        cv.findViewById(R.id.cardSocialMedia).performClick();
        idle();
        // Every session is expired on the server side, so this save's request is the one refused.
        server.expireSessions();
        form(cv, R.id.btnSave).performClick();
        waitFor(cv::isFinishing);
        assertEquals("Tu sesión expiró. Inicia sesión de nuevo.", lastToast());
        // The activity closes with result code 214 and the expiry toast.
        assertEquals(214, shadowOf(cv).getResultCode());
        back(main, cv);
        // Once that result is delivered, main's next started activity is the login screen, and
        // User reports no live session.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(User.isLiveSession());
    }
}
