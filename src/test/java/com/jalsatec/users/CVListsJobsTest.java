/*
 * Tests the CV screen's editable sections, each starting from openCV and checking the cards after
 * they reload. Section forms are fragments shown inside the CV activity: form opens one by tapping
 * a title or row, save waits for CurriculumActivityFragment to return and the cards to reload, and
 * refused checks that the form stays with its error. Free-text fields and list pickers open
 * CustomDialogActivity instead, handled by openDialog, saveDialog and chooseInList, which hand
 * control back with back(cvc, ...). Further tests cover validation, deleting with confirmation, an
 * unreachable server, expired sessions, and saves that cross a recreation of the activity.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.jalsatec.users.fragments.CVCourseFragment;
import com.jalsatec.users.fragments.CVExpectationsFragment;
import com.jalsatec.users.fragments.CVOtherInfoFragment;
import com.jalsatec.users.fragments.CurriculumActivityFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CV jobs 35-44: the free-text dialogs, the list sections, expectations and other info. */
public class CVListsJobsTest extends CVJobsBase {

    /**
     * Each list container has one child view per entry, so getChildCount counts entries and
     * getChildAt(i) is the i-th row.
     */
    private LinearLayout rows(int id) {
        return cv.findViewById(id);
    }

    /** Taps `id` on the CV screen: the section form it opens. */
    private View form(int id) {
        click(id);
        // Returns the view of whatever fragment the CV activity shows after the tap, so callers
        // can fill the form's fields.
        return shown(cv).getView();
    }

    private View form(View row) {
        // Tapping an existing row opens its form already filled, for editing.
        row.performClick();
        return shown(cv).getView();
    }

    /** Saves a section form; the CV screen comes back and reloads. */
    private void save(View f) {
        f.findViewById(R.id.btnSave).performClick();
        // The test first waits for the CV fragment to come back, then for the cards, because the
        // reload shows a progress dialog that waitCards also waits out.
        waitFor(() -> shown(cv) instanceof CurriculumActivityFragment);
        waitCards();
    }

    /** Save is refused: the form stays with its error shown; Back returns to the CV screen. */
    private void refused(View f, int error) {
        f.findViewById(R.id.btnSave).performClick();
        // idle runs pending main-thread work, so the error view's visibility is set before it is
        // checked.
        idle();
        assertTrue(visible(f, error));
        // The same view still shown proves that no fragment replaced the form.
        assertEquals(f, shown(cv).getView());
        // Back leaves the form, so the next step starts from the CV screen with its cards loaded.
        cv.onBackPressed();
        waitCards();
    }

    private CustomDialogActivity openDialog(int id) {
        click(id);
        // The tap starts CustomDialogActivity from cv, and start builds it from that intent.
        return start(cv, CustomDialogActivity.class).get();
    }

    /** Saves the free-text dialog; the CV screen comes back and reloads. */
    private void saveDialog(CustomDialogActivity d) {
        d.findViewById(R.id.btnSave).performClick();
        // The dialog finishes after the save, and back then returns control to the CV, which
        // reloads.
        waitFor(d::isFinishing);
        back(cvc, d);
        waitCards();
    }

    /** Opens the list picker from a form and returns with `items` checked; gives the rows checked at first. */
    private List<String> chooseInList(View f, int id, String... items) {
        f.findViewById(id).performClick();
        ActivityController<CustomDialogActivity> lc = start(cv, CustomDialogActivity.class);
        ListView list = lc.get().findViewById(R.id.lstCustomDialog);
        List<String> before = new ArrayList<>();
        // In one pass, each row's checked state on arrival is recorded before it is overwritten.
        // For example, areas arrive with Ingeniería and Tecnología e Informática checked; asking
        // for Tecnología e Informática and Ventas returns those first two and leaves the latter
        // two checked.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.isItemChecked(i)) before.add(list.getItemAtPosition(i).toString());
            list.setItemChecked(i, Arrays.asList(items).contains(list.getItemAtPosition(i).toString()));
        }
        lc.get().findViewById(R.id.btnSave).performClick();
        // Saving the picker and going back hands the choice to the form that opened it, whose
        // label then shows it.
        back(cvc, lc.get());
        return before;
    }

    @Test
    public void academicLevel() throws Exception {
        openCV();
        assertEquals("Ingeniera en Computación", cvText(R.id.lblAcademicLevel));
        CustomDialogActivity d = openDialog(R.id.lblAcademicLevel);
        type(d.findViewById(R.id.container), R.id.etCustomDialog, "Magíster en Sistemas");
        saveDialog(d);
        assertEquals("Magíster en Sistemas", cvText(R.id.lblAcademicLevel));
    }

    @Test
    public void knowledgeAndMotherTongue() throws Exception {
        openCV();
        CustomDialogActivity d = openDialog(R.id.lytKnowledge);
        View root = d.findViewById(R.id.container);
        // The spinner opens on the stored mother tongue Español.
        assertEquals("Español", ((Spinner) root.findViewById(R.id.spiCustomDialog)).getSelectedItem().toString());
        type(root, R.id.etCustomDialog, "Kotlin y Swift");
        pick(root, R.id.spiCustomDialog, "Portugués");
        saveDialog(d);
        assertEquals("Kotlin y Swift", cvText(R.id.lblHability));
        // Both the skills text and the mother-tongue line come from the one dialog.
        assertEquals("Lengua materna: Portugués", cvText(R.id.lblLangMaternal));
    }

    @Test
    public void experienceSummary() throws Exception {
        openCV();
        CustomDialogActivity d = openDialog(R.id.lblExperience);
        type(d.findViewById(R.id.container), R.id.etCustomDialog, "Ocho años en desarrollo móvil.");
        saveDialog(d);
        assertEquals("Ocho años en desarrollo móvil.", cvText(R.id.lblExperience));
    }

    /**
     * A new account starts with the notices for missing data. Each notice's label and separator
     * hide once its data is filled in: the general notice after academic level, and the
     * work-experience notice after experience.
     */
    @Test
    public void missingNoticesGoOnceFilled() throws Exception {
        openCV("nuevo@correo.example", "nuevo1234");
        assertTrue(visible(cv, R.id.lblMissingItems) && visible(cv, R.id.sepMissingItems));
        assertTrue(visible(cv, R.id.lblMissingWorkExp) && visible(cv, R.id.sepMissingWorkExp));
        CustomDialogActivity d = openDialog(R.id.lblMissingAcademicLevel);
        type(d.findViewById(R.id.container), R.id.etCustomDialog, "Licenciado en Administración");
        saveDialog(d);
        assertEquals("Licenciado en Administración", cvText(R.id.lblAcademicLevel));
        assertTrue(!visible(cv, R.id.lblMissingItems) && !visible(cv, R.id.sepMissingItems));
        d = openDialog(R.id.lblMissingExperience);
        type(d.findViewById(R.id.container), R.id.etCustomDialog, "Tres años en ventas.");
        saveDialog(d);
        assertTrue(!visible(cv, R.id.lblMissingWorkExp) && !visible(cv, R.id.sepMissingWorkExp));
    }

    @Test
    public void addStudy() throws Exception {
        openCV();
        View f = form(R.id.titleStudies);
        pick(f, R.id.spiCountry, "Venezuela");
        pick(f, R.id.spiAcademicLevel, "Maestría");
        // Choosing Otra carrera makes the career typed into etCareer the name shown. rbStudying
        // makes the row's year column read Cursando, and the new row comes after the existing one
        // at index 1.
        pick(f, R.id.spiCareer, "Otra carrera");
        type(f, R.id.etCareer, "Ciencia de Datos");
        pick(f, R.id.spiSchoolName, "Universidad Simón Bolívar");
        f.findViewById(R.id.rbStudying).performClick();
        save(f);
        assertEquals(2, rows(R.id.lstStudies).getChildCount());
        assertEquals("Ciencia de Datos", text(rows(R.id.lstStudies).getChildAt(1), R.id.lblDCareer));
        assertEquals("Cursando", text(rows(R.id.lstStudies).getChildAt(1), R.id.lblDAge));
    }

    @Test
    public void editCourse() throws Exception {
        openCV();
        View f = form(rows(R.id.lstCourses).getChildAt(0));
        assertEquals("Desarrollo Android avanzado", ((EditText) f.findViewById(R.id.etName)).getText().toString());
        type(f, R.id.etName, "Kotlin para Android");
        pick(f, R.id.spiYear, "2021");
        save(f);
        assertEquals("Kotlin para Android", text(rows(R.id.lstCourses).getChildAt(0), R.id.lblDCareer));
        assertEquals("2021", text(rows(R.id.lstCourses).getChildAt(0), R.id.lblDAge));
    }

    @Test
    public void addLanguage() throws Exception {
        openCV();
        View f = form(R.id.titleLanguages);
        pick(f, R.id.spiLanguage, "Francés");
        pick(f, R.id.spiReading, "Avanzado");
        save(f);
        assertEquals(2, rows(R.id.lstLangs).getChildCount());
        assertEquals("Francés", text(rows(R.id.lstLangs).getChildAt(1), R.id.lblDLanguage));
    }

    @Test
    public void editWorkExperience() throws Exception {
        openCV();
        // Row 1 is the second experience, Banco Horizonte. date takes the month from 1, so 2018,
        // 6, 30 is shown as 30/06/2018 after the start 15/01/2013.
        View f = form(rows(R.id.lstExperiences).getChildAt(1));
        assertEquals("Banco Horizonte", ((EditText) f.findViewById(R.id.etCompany)).getText().toString());
        type(f, R.id.etPosition, "Líder técnico");
        date(f, R.id.etEndDate, 2018, 6, 30);
        save(f);
        assertEquals("Líder técnico", text(rows(R.id.lstExperiences).getChildAt(1), R.id.lblDLastPosition));
        assertEquals("15/01/2013 - 30/06/2018", text(rows(R.id.lstExperiences).getChildAt(1), R.id.lblDWorkAge));
    }

    @Test
    public void addReference() throws Exception {
        openCV();
        View f = form(R.id.lblReferences);
        pick(f, R.id.spiReferenceType, "Personal");
        type(f, R.id.etName, "Ana Suárez");
        type(f, R.id.etRelationship, "Profesora");
        type(f, R.id.etPhoneNumber, "0212-5557777");
        save(f);
        assertEquals("Ana Suárez", text(rows(R.id.lstReferences).getChildAt(1), R.id.lblDName));
    }

    @Test
    public void expectations() throws Exception {
        openCV();
        View f = form(R.id.cardExpectations);
        assertEquals(Arrays.asList("Ingeniería", "Tecnología e Informática"),
                chooseInList(f, R.id.lytAreas, "Tecnología e Informática", "Ventas"));
        assertEquals("Tecnología e Informática, Ventas", text(f, R.id.lblAreas));
        type(f, R.id.etSalary, "2000");
        save(f);
        // In lytExpectations, row 1 holds the areas and row 4 the salary with its currency, 2000
        // USD.
        View areas = rows(R.id.lytExpectations).getChildAt(1);
        assertEquals("Tecnología e Informática, Ventas", text(areas, R.id.infoExpectations));
        assertEquals("2000 USD", text(rows(R.id.lytExpectations).getChildAt(4), R.id.infoExpectations));
    }

    @Test
    public void otherInfoHobbies() throws Exception {
        openCV();
        View f = form(R.id.cardOtherInfo);
        assertEquals(Arrays.asList("Lectura", "Viajes"), chooseInList(f, R.id.lytHobbies, "Música", "Cocina"));
        // The label does not keep the order the items were passed in: Música and Cocina are shown
        // as Cocina, Música.
        assertEquals("Cocina, Música", text(f, R.id.lblHobbies));
        type(f, R.id.etObservations, "Prefiero trabajo remoto.");
        save(f);
        assertEquals("Cocina, Música", cvText(R.id.lblDHobbies));
        assertEquals("Prefiero trabajo remoto.", cvText(R.id.lblDObservations));
    }

    @Test
    public void formChecksKeepTheFormOpen() throws Exception {
        openCV();
        View f = form(R.id.titleStudies);
        pick(f, R.id.spiCountry, "Venezuela");
        pick(f, R.id.spiAcademicLevel, "Maestría");
        pick(f, R.id.spiCareer, "Otra carrera");
        pick(f, R.id.spiSchoolName, "Universidad Simón Bolívar");
        pick(f, R.id.spiYear, "2015");
        // Otra carrera with no career text typed is refused with errorCareer.
        refused(f, R.id.errorCareer);

        f = form(rows(R.id.lstExperiences).getChildAt(1));
        // An end date of 31/12/2012 comes before the start 15/01/2013, so errorEndDate shows.
        date(f, R.id.etEndDate, 2012, 12, 31);
        refused(f, R.id.errorEndDate);
        assertEquals(context.getString(R.string.error_end_date), text(f, R.id.errorEndDate));

        refused(form(R.id.titleLanguages), R.id.errorLanguage);

        f = form(R.id.titleCourses);
        type(f, R.id.etName, "Scrum");
        type(f, R.id.etSchoolName, "Instituto Ágil");
        // A course with a name and school but no hours is refused.
        refused(f, R.id.errorHours);

        f = form(R.id.lblReferences);
        pick(f, R.id.spiReferenceType, "Laboral");
        type(f, R.id.etRelationship, "Gerente");
        type(f, R.id.etPhoneNumber, "0212-5550001");
        refused(f, R.id.errorName);
        // The row counts, still 1, show that none of the refused forms saved anything.
        assertEquals(1, rows(R.id.lstStudies).getChildCount());
        assertEquals(1, rows(R.id.lstReferences).getChildCount());
    }

    @Test
    public void dialogChecksKeepTheDialogOpen() throws Exception {
        openCV();
        CustomDialogActivity d = openDialog(R.id.lblAcademicLevel);
        View root = d.findViewById(R.id.container);
        // An empty academic level puts the error on the TextInputLayout and keeps the dialog open.
        // Cancel then leaves the stored text unchanged.
        type(root, R.id.etCustomDialog, "");
        root.findViewById(R.id.btnSave).performClick();
        assertEquals(context.getString(R.string.error_write_academic_level),
                ((TextInputLayout) root.findViewById(R.id.tilCustomDialog)).getError().toString());
        assertTrue(!d.isFinishing());
        root.findViewById(R.id.btnCancel).performClick();
        back(cvc, d);
        waitCards();
        assertEquals("Ingeniera en Computación", cvText(R.id.lblAcademicLevel));

        d = openDialog(R.id.lytKnowledge);
        root = d.findViewById(R.id.container);
        // Choosing the spinner's select prompt counts as no mother tongue.
        pick(root, R.id.spiCustomDialog, context.getString(R.string.select));
        root.findViewById(R.id.btnSave).performClick();
        assertTrue(visible(root, R.id.errorSpiCustomDialog) && !d.isFinishing());
        assertEquals(context.getString(R.string.error_mother_tongue), text(root, R.id.errorSpiCustomDialog));
    }

    @Test
    public void emptyExpectationsAndHobbiesAreRefused() throws Exception {
        openCV("nuevo@correo.example", "nuevo1234");
        View f = form(R.id.cardExpectations);
        f.findViewById(R.id.lytAreas).performClick();
        CustomDialogActivity list = start(cv, CustomDialogActivity.class).get();
        list.findViewById(R.id.btnSave).performClick();
        // A list picker saved with nothing checked is refused with a toast and stays open.
        assertEquals(context.getString(R.string.error_select_item), lastToast());
        assertTrue(!list.isFinishing());
        list.findViewById(R.id.btnCancel).performClick();
        back(cvc, list);
        f.findViewById(R.id.btnSave).performClick();
        // An empty expectations form shows four errors at once: job type, area, industry and
        // salary currency.
        for (int id : new int[]{R.id.errorJobType, R.id.errorArea, R.id.errorIndustry, R.id.errorSalaryCurrency})
            assertTrue(visible(f, id));
        assertEquals(f, shown(cv).getView());
        cv.onBackPressed();
        waitCards();
        refused(form(R.id.cardOtherInfo), R.id.errorHobbies);
    }

    @Test
    public void savesOutliveATurnOfTheScreen() throws Exception {
        openCV();
        View f = form(rows(R.id.lstCourses).getChildAt(0));
        type(f, R.id.etName, "Kotlin para Android");
        // saveThroughATurn reads each form's task by this field name through reflection, so
        // renaming that field in the fragment breaks the test.
        saveThroughATurn(f.findViewById(R.id.btnSave), "ATCVCourse", CVCourseFragment.class);
        assertEquals("Kotlin para Android", text(rows(R.id.lstCourses).getChildAt(0), R.id.lblDCareer));

        f = form(R.id.cardExpectations);
        type(f, R.id.etSalary, "2500");
        saveThroughATurn(f.findViewById(R.id.btnSave), "ATCVExpectations", CVExpectationsFragment.class);
        assertEquals("2500 USD", text(rows(R.id.lytExpectations).getChildAt(4), R.id.infoExpectations));

        f = form(R.id.cardOtherInfo);
        type(f, R.id.etObservations, "Prefiero trabajo remoto.");
        saveThroughATurn(f.findViewById(R.id.btnSave), "ATCVOtherInfo", CVOtherInfoFragment.class);
        assertEquals("Prefiero trabajo remoto.", cvText(R.id.lblDObservations));
    }

    @Test
    public void pickersWorkWithNoStoredData() throws Exception {
        openCV("nuevo@correo.example", "nuevo1234");
        // addFragment opens the form by name for an account with no stored expectations or
        // hobbies, so the pickers start with nothing checked.
        cv.addFragment("Expectations");
        View f = shown(cv).getView();
        chooseInList(f, R.id.lytAreas, "Ventas");
        chooseInList(f, R.id.lytIndustries, "Comercio");
        ((CheckBox) f.findViewById(R.id.chkFullTime)).setChecked(true);
        type(f, R.id.etSalary, "900");
        type(f, R.id.etCurrency, "USD");
        save(f);
        assertEquals("Ventas", text(rows(R.id.lytExpectations).getChildAt(1), R.id.infoExpectations));
        cv.addFragment("OtherInfo");
        f = shown(cv).getView();
        chooseInList(f, R.id.lytHobbies, "Música");
        save(f);
        assertEquals("Música", cvText(R.id.lblDHobbies));
    }

    /** Opens a row's form, taps delete and answers the confirmation. */
    private void delete(View row, int question, boolean confirm) {
        form(row).findViewById(R.id.btnDelete).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(question), message(d));
        d.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Denying leaves the form open, so Back is needed to return, while a confirmed delete
        // returns to the CV on its own.
        if (!confirm) cv.onBackPressed();
        waitFor(() -> shown(cv) instanceof CurriculumActivityFragment);
        waitCards();
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        openCV();
        View screen = cv.getWindow().getDecorView();
        delete(rows(R.id.lstStudies).getChildAt(0), R.string.are_you_sure_delete_study, false);
        assertEquals(1, rows(R.id.lstStudies).getChildCount());
        // Studies has one row, so the denied delete keeps it and the confirmed one empties the
        // list and shows the missing notice.
        delete(rows(R.id.lstStudies).getChildAt(0), R.string.are_you_sure_delete_study, true);
        assertTrue(visible(screen, R.id.lblMissingStudies));
        delete(rows(R.id.lstCourses).getChildAt(0), R.string.are_you_sure_delete_course, true);
        assertTrue(visible(screen, R.id.lblMissingCourses));
        delete(rows(R.id.lstLangs).getChildAt(0), R.string.are_you_sure_delete_language, true);
        assertTrue(visible(screen, R.id.lblMissingLanguages));
        delete(rows(R.id.lstExperiences).getChildAt(0), R.string.are_you_sure_delete_work, true);
        // Experiences has two rows, so deleting row 0 leaves Banco Horizonte first.
        assertEquals(1, rows(R.id.lstExperiences).getChildCount());
        assertEquals("Banco Horizonte", text(rows(R.id.lstExperiences).getChildAt(0), R.id.lblDCompany));
        delete(rows(R.id.lstReferences).getChildAt(0), R.string.are_you_sure_delete_reference, true);
        assertTrue(visible(screen, R.id.lblMissingReferences));
    }

    /** Opens a row's form and confirms its delete while the server can't be reached: the form stays. */
    private View deleteOffline(View row) {
        View f = form(row);
        // The property is read first so it can be put back; System.setProperty throws
        // NullPointerException on a null value, so the property must already be set.
        String online = System.getProperty("jalsatec.server");
        // Port 1 on localhost makes the connection fail, so the delete reaches the app's
        // connection-error toast.
        System.setProperty("jalsatec.server", "http://localhost:1/");
        f.findViewById(R.id.btnDelete).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "No se pudo conectar con el servidor.".equals(lastToast()));
        System.setProperty("jalsatec.server", online);
        assertEquals(f, shown(cv).getView());
        return f;
    }

    @Test
    public void saveAfterAFailedDeleteEdits() throws Exception {
        openCV();
        View f = deleteOffline(rows(R.id.lstCourses).getChildAt(0));
        type(f, R.id.etName, "Kotlin para Android");
        save(f);
        // After the failed delete the form still holds its entry, so saving edits it in place and
        // the count stays 1.
        assertEquals(1, rows(R.id.lstCourses).getChildCount());
        assertEquals("Kotlin para Android", text(rows(R.id.lstCourses).getChildAt(0), R.id.lblDCareer));

        f = deleteOffline(rows(R.id.lstStudies).getChildAt(0));
        pick(f, R.id.spiYear, "2013");
        save(f);
        assertEquals(1, rows(R.id.lstStudies).getChildCount());
        // The studies row shows the year with the graduated state, 2013 - Graduado.
        assertEquals("2013 - Graduado", text(rows(R.id.lstStudies).getChildAt(0), R.id.lblDAge));

        f = deleteOffline(rows(R.id.lstLangs).getChildAt(0));
        pick(f, R.id.spiWriting, "Avanzado");
        save(f);
        assertEquals(1, rows(R.id.lstLangs).getChildCount());
        assertEquals("Lectura: Avanzado, escritura: Avanzado, conversación: Intermedio",
                text(rows(R.id.lstLangs).getChildAt(0), R.id.lblDProficiency));
    }

    @Test
    public void workExperienceSavesWhileTheScreenTurns() throws Exception {
        openCV();
        View f = form(rows(R.id.lstExperiences).getChildAt(1));
        type(f, R.id.etPosition, "Líder técnico");
        // Holding the stand-in's lock keeps the save's answer back until the screen has turned.
        synchronized (server) {
            f.findViewById(R.id.btnSave).performClick();
            // The activity is recreated while the save's answer is held, so the answer arrives
            // after the old instance is gone.
            cvc.recreate();
        }
        cv = cvc.get();
        // Releasing the lock lets the held request finish, and waitForTasks then lets its result
        // reach the main thread.
        waitForTasks();
        f = shown(cv).getView();
        // The recreated activity shows the form again with the typed position, so saving once more
        // goes through.
        assertEquals("Líder técnico", ((EditText) f.findViewById(R.id.etPosition)).getText().toString());
        save(f);
        assertEquals("Líder técnico", text(rows(R.id.lstExperiences).getChildAt(1), R.id.lblDLastPosition));
    }

    @Test
    public void expiredSessionWhileEditingGoesToLogin() throws Exception {
        openCV();
        CustomDialogActivity d = openDialog(R.id.lblExperience);
        type(d.findViewById(R.id.container), R.id.etCustomDialog, "Nueve años.");
        server.expireSessions();
        d.findViewById(R.id.btnSave).performClick();
        // With sessions expired, saving closes the dialog and shows the no_session toast.
        waitFor(d::isFinishing);
        assertEquals(context.getString(R.string.no_session), lastToast());
        back(cvc, d);
        back(main, cv);
        assertTrue(!User.isLiveSession());
        // Going back through cv to main, the session is no longer live, and main starts the login
        // screen next.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
