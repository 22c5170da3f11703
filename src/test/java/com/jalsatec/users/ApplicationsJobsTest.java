/*
 * Drives a logged-in app through the drawer's applied, questionnaires, activities and send entries
 * against a local server, and checks what each screen shows and does. The cases cover list
 * contents, long-press deletion, pull to refresh, paging, the questionnaire wizard, sending the
 * CV, expired sessions and empty screens. Each test logs in through loggedIn() and then changes
 * the server's data with rest.setOfferInterest or closeOffer(), so the app's next load sees the
 * change. The helpers read list rows through the adapters, cast to CVApplication or CVActivity,
 * and position 0 of those lists is a header row.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.jalsatec.users.fragments.ApplicationsListFragment;
import com.jalsatec.users.fragments.OfferDetailFragment;
import com.jalsatec.users.fragments.QuestionnairesListFragment;
import com.jalsatec.users.restbase.rest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Supplier;

import standin.StandInServer;

/** Applications, questionnaires, my activities and send my CV, from the drawer. */
public class ApplicationsJobsTest extends AppTestBase {

    /** Pull to refresh: the layout's listener, as a completed pull calls it. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is a private field, reached by reflection because nothing public calls
        // onRefresh short of a finished drag; getDeclaredField throws NoSuchFieldException if the
        // field is absent.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** startApp() for a logged-in user. */
    private MainActivity loggedIn(String user, String password) throws Exception {
        // logIn comes first, so the app starts with the session already in place and the drawer's
        // user entries can be used.
        logIn(user, password);
        return startApp();
    }

    /**
     * Position 0 of the applications list is its header, so callers pass 1 or higher.
     */
    private static String title(ListView list, int pos) {
        return ((CVApplication) list.getAdapter().getItem(pos)).getTitle();
    }

    @Test
    public void applicationsListDeleteAndOpen() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "applied");
        assertTrue(shown(main) instanceof ApplicationsListFragment);
        ListView list = main.findViewById(R.id.lstApplications);
        waitFor(() -> list.getAdapter().getCount() == 4); // header, 5028, favourite 5025, 5030
        assertEquals("Ejecutivo de Ventas", title(list, 1));
        // A press held for a second is a long press and opens the selection mode; its delete
        // action is looked up in the decor view because it sits in the action bar, outside the
        // list.
        touch(list, row(list, 1), 1000);
        main.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
        // The row leaves the list only once the server has accepted the delete: 4 rows become 3.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Las postulaciones fueron eliminadas exitosamente", lastToast());
        assertTrue(!"Ejecutivo de Ventas".equals(title(list, 1)));
        // A hold of 0 is a plain tap, which opens the detail of the row now at position 1.
        touch(list, row(list, 1), 0);
        assertTrue(shown(main) instanceof OfferDetailFragment);
    }

    @Test
    public void applicationsRefreshPagingAndClosedOffer() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "applied");
        ListView list = main.findViewById(R.id.lstApplications);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // applied elsewhere meanwhile: a pull brings it on top
        rest.setOfferInterest(5032, true);
        pull(main.findViewById(R.id.swipeApplications));
        // 5 rows are the header plus four applications, and the newest one, 5032, is at position
        // 1.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(5032, ((CVApplication) list.getAdapter().getItem(1)).getId().intValue());
        // 22 more favourites and the oldest offer, 5030, closed; the list opened again:
        // pages of 20, then the end
        for (int id = 5001; id <= 5022; id++) rest.setOfferInterest(id, true);
        closeOffer("5030");
        // Opening the entry again replaces the fragment, so its list and swipe layout are looked
        // up anew.
        drawer(main, "applied");
        ListView pages = main.findViewById(R.id.lstApplications);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeApplications);
        // 27 applications in all (5 + 22) give the header plus a first page of 20, that is 21
        // rows.
        waitFor(() -> pages.getAdapter().getCount() == 21 && !swipe.isRefreshing());
        row(pages, 20);
        // Showing the last row loads the rest: 21 + 6 = 27.
        waitFor(() -> pages.getAdapter().getCount() == 27 && !swipe.isRefreshing());
        // At the end of the list, showing the last row again must not start another load.
        row(pages, 26);
        assertTrue(!swipe.isRefreshing());
        assertEquals(5030, ((CVApplication) pages.getAdapter().getItem(26)).getId().intValue());
        // Tapping the closed offer leaves the list in place and only shows the toast.
        touch(pages, row(pages, 26), 0);
        assertEquals(context.getString(R.string.error_offer_not_available), lastToast());
        assertTrue(shown(main) instanceof ApplicationsListFragment);
    }

    @Test
    public void applicationsHeaderLongPressSelectsNothing() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "applied");
        ListView list = main.findViewById(R.id.lstApplications);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // A long press on the header selects nothing, so the delete that follows removes only row
        // 1.
        touch(list, row(list, 0), 1000);
        touch(list, row(list, 1), 1000);
        main.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(!"Ejecutivo de Ventas".equals(title(list, 1)));
    }

    @Test
    public void applicationsDeleteOnlyTheRowsOfThisSelection() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "applied");
        ListView list = main.findViewById(R.id.lstApplications);
        waitFor(() -> list.getAdapter().getCount() == 4);
        View decor = main.getWindow().getDecorView();
        // a row picked, then the selection closed without deleting
        touch(list, row(list, 1), 1000);
        // Closing the selection mode drops the pick of row 1, so only row 2 is deleted and row 1
        // keeps its title.
        decor.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        idle();
        touch(list, row(list, 2), 1000);
        decor.findViewById(R.id.item_delete).performClick();
        waitFor(() -> "Las postulaciones fueron eliminadas exitosamente".equals(lastToast()));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ejecutivo de Ventas", title(list, 1));
    }

    @Test
    public void applicationsDeleteThatFailedIsNotSentAgain() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "applied");
        ListView list = main.findViewById(R.id.lstApplications);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeApplications);
        waitFor(() -> list.getAdapter().getCount() == 4 && !swipe.isRefreshing());
        touch(list, row(list, 1), 1000);
        String online = System.getProperty("jalsatec.server");
        // The test relies on the app reading this property for each request; nothing listens on
        // port 1, so the delete fails with the connection toast.
        System.setProperty("jalsatec.server", "http://localhost:1/"); // the connection drops
        main.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
        waitFor(() -> "No se pudo conectar con el servidor.".equals(lastToast()) && !swipe.isRefreshing());
        System.setProperty("jalsatec.server", online);
        // Back to the top, so that the pull can start there.
        row(list, 0);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // After the pull the row whose delete failed is still listed, and it was not deleted on
        // the way: 4 rows, with the same first title.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Ejecutivo de Ventas", title(list, 1));
    }

    @Test
    public void applicationsPageAgainAfterAPull() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        for (int id = 5001; id <= 5022; id++) rest.setOfferInterest(id, true);
        drawer(main, "applied");
        ListView pages = main.findViewById(R.id.lstApplications);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeApplications);
        waitFor(() -> pages.getAdapter().getCount() == 21 && !swipe.isRefreshing());
        row(pages, 20);
        // 3 + 22 = 25 applications: the header, the first 20, then the last 5.
        waitFor(() -> pages.getAdapter().getCount() == 26 && !swipe.isRefreshing());
        // the end was reached; a pull brings back the first page, and the end of the list the rest
        rest.setOfferInterest(5032, true);
        waitFor(() -> { // back up by finger until the top row shows and the pull is allowed
            if (pages.getFirstVisiblePosition() > 0) pages.scrollListBy(-pages.getHeight());
            return pages.getFirstVisiblePosition() == 0 && swipe.isEnabled();
        });
        pull(swipe);
        // ATApp is the fragment's load task, which the pull started; the test waits for it to end
        // before it scrolls.
        waitForTask(shown(main), "ATApp");
        // Showing the last row again must load the next page after the pull reset the list: header
        // + 26 = 27.
        row(pages, pages.getAdapter().getCount() - 1);
        waitFor(() -> pages.getAdapter().getCount() == 27 && !swipe.isRefreshing());
    }

    @Test
    public void questionnaireAnsweredLeavesList() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "questionnaires");
        assertTrue(shown(main) instanceof QuestionnairesListFragment);
        ListView list = main.findViewById(R.id.lstApplications);
        // The questionnaire belongs to offer 5028; the list has no header, so position 0 is a
        // CVApplication.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(5028, ((CVApplication) list.getAdapter().getItem(0)).getId().intValue());
        touch(list, row(list, 0), 0);
        WizardActivity wizard = follow(main, WizardActivity.class);
        // Four steps, in order: a free text, a yes/no choice, a radio choice and a radio scale;
        // each answer view replaces the one before.
        waitFor(() -> text(wizard, R.id.lblWizardStep).equals("Pregunta 1 de 4"));
        ((EditText) answer(wizard)).setText("Me gusta el área comercial");
        next(wizard);
        ((RadioGroup) answer(wizard)).getChildAt(0).performClick(); // Sí
        next(wizard);
        ((RadioGroup) answer(wizard)).getChildAt(2).performClick(); // Más de 3
        next(wizard);
        assertEquals("Pregunta 4 de 4", text(wizard, R.id.lblWizardStep));
        ((RadioGroup) answer(wizard)).getChildAt(4).performClick(); // 5
        next(wizard);
        // Pressing next on the last step sends the answers, and the wizard finishes itself.
        waitFor(wizard::isFinishing);
        assertEquals(context.getString(R.string.wizard_success), lastToast());
        // The controller form of back() is used because main was stopped while the wizard was in
        // front.
        back(app, wizard);
        // An answered questionnaire leaves the list, which is then empty.
        assertEquals(context.getString(R.string.no_questionnaires), emptyText(main));
    }

    @Test
    public void questionnaireChecksAndBack() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "questionnaires");
        ListView list = main.findViewById(R.id.lstApplications);
        waitFor(() -> list.getAdapter().getCount() == 1);
        touch(list, row(list, 0), 0);
        WizardActivity wizard = follow(main, WizardActivity.class);
        // The first answer view appears only after the questions have loaded.
        waitFor(() -> answer(wizard) != null);
        // With no answer, next shows a toast and stays on step 1.
        next(wizard);
        assertEquals(context.getString(R.string.wizard_answer_required), lastToast());
        assertEquals("Pregunta 1 de 4", text(wizard, R.id.lblWizardStep));
        ((EditText) answer(wizard)).setText("Porque sí");
        next(wizard);
        // The unanswered yes/no keeps the wizard on step 2.
        next(wizard); // yes/no unanswered
        assertEquals("Pregunta 2 de 4", text(wizard, R.id.lblWizardStep));
        // Going back restores the typed answer, and on step 1 the back button is disabled.
        wizard.findViewById(R.id.btnWizardBack).performClick();
        assertEquals("Porque sí", ((EditText) answer(wizard)).getText().toString());
        assertTrue(!wizard.findViewById(R.id.btnWizardBack).isEnabled());
    }

    @Test
    public void listsTurnedWhileLoading() throws Exception {
        loggedIn("nuevo@correo.example", "nuevo1234");
        // Each supplier opens a list and returns the controller of the activity that hosts it;
        // activities live in GeneralActivity, whose load task field is ATAct.
        turnWhileLoading(server, () -> { drawer(app.get(), "questionnaires"); return app; }, "ATApp");
        turnWhileLoading(server, () -> { drawer(app.get(), "applied"); return app; }, "ATApp");
        turnWhileLoading(server, () -> { drawer(app.get(), "activities"); return start(app.get(), GeneralActivity.class); }, "ATAct");
    }

    /**
     * `open` shows a list, whose load the stand-in answers only once the screen has turned;
     * returns when that load has ended.
     */
    static void turnWhileLoading(StandInServer server, Supplier<ActivityController<? extends FragmentActivity>> open,
                                 String task) throws Exception {
        Fragment before;
        // The open and the turn both happen while the server object's monitor is held, so the
        // first fragment's load cannot be answered before recreate() has run.
        synchronized (server) {
            ActivityController<? extends FragmentActivity> host = open.get();
            before = shown(host.get());
            host.recreate();
        }
        // The task is read from the fragment shown before the turn, the one whose load was pending
        // when its screen was recreated.
        Field f = before.getClass().getDeclaredField(task);
        f.setAccessible(true);
        AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) f.get(before);
        waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
    }

    static View answer(WizardActivity wizard) {
        // Null until the current question's view has been added, since getChildAt returns null for
        // a missing index.
        return ((FrameLayout) wizard.findViewById(R.id.wizardAnswer)).getChildAt(0);
    }

    static void next(WizardActivity wizard) {
        wizard.findViewById(R.id.btnWizardNext).performClick();
        // Running the main looper lets the step label, the answer view and any toast update before
        // the caller checks them.
        idle();
    }

    @Test
    public void myActivitiesNewestFirstPaged() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "activities");
        GeneralActivity general = follow(main, GeneralActivity.class);
        ListView list = general.findViewById(R.id.lstActivities);
        // The header plus three activities.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertTrue(detail(list, 1).contains("Ejecutivo de Ventas")); // applied to 5028, 26 hours ago
        assertTrue(detail(list, 2).contains("Agregada a favoritas"));
        // 22 more entries: the first page holds 20, the end of the list brings the rest
        for (int id = 5001; id <= 5022; id++) rest.setOfferInterest(id, true);
        drawer(main, "activities");
        GeneralActivity again = follow(main, GeneralActivity.class);
        ListView pages = again.findViewById(R.id.lstActivities);
        SwipeRefreshLayout swipe = again.findViewById(R.id.swipeActivities);
        // 3 + 22 = 25 activities give the header plus a first page of 20.
        waitFor(() -> pages.getAdapter().getCount() == 21 && !swipe.isRefreshing());
        row(pages, 20);
        // The remaining 5 arrive once the last row shows: 26 rows.
        waitFor(() -> pages.getAdapter().getCount() == 26 && !swipe.isRefreshing());
        row(pages, 25);
        // The end was reached, so showing the last row again starts no load.
        assertTrue(!swipe.isRefreshing());
        assertTrue(detail(pages, 25).contains("Postulación enviada")); // 5030, the oldest
        // a newer one comes with a pull
        rest.setOfferInterest(5032, true);
        row(pages, 0);
        pull(swipe);
        // The new favourite arrives through the pull and goes first, at position 1: 27 rows.
        waitFor(() -> pages.getAdapter().getCount() == 27);
        assertTrue(detail(pages, 1).contains("Agregada a favoritas"));
    }

    @Test
    public void firstActivityComesWithAPull() throws Exception {
        MainActivity main = loggedIn("nuevo@correo.example", "nuevo1234");
        drawer(main, "activities");
        GeneralActivity general = follow(main, GeneralActivity.class);
        // This user has no activities, so the empty view shows first.
        assertEquals(context.getString(R.string.no_activities), emptyText(general));
        rest.setOfferInterest(5032, true);
        ListView list = general.findViewById(R.id.lstActivities);
        pull(general.findViewById(R.id.swipeActivities));
        // The header plus the one new entry.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, general.findViewById(R.id.container_empty).getVisibility());
    }

    private static String detail(ListView list, int pos) {
        // Position 0 is the header and not a CVActivity, so callers pass 1 or higher.
        return ((CVActivity) list.getAdapter().getItem(pos)).getDetail().toString();
    }

    @Test
    public void sendMyCv() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "send");
        GeneralActivity general = follow(main, GeneralActivity.class);
        // Running the looper lets the send screen finish its setup before the fields are filled.
        idle();
        ((EditText) general.findViewById(R.id.EtEmail)).setText("rrhh@empresa.example");
        ((EditText) general.findViewById(R.id.EtComments)).setText("Adjunto mi CV");
        general.findViewById(R.id.btnSend).performClick();
        // The screen finishes only after the server has accepted the send.
        waitFor(general::isFinishing);
        assertEquals(context.getString(R.string.cv_sent), lastToast());
    }

    @Test
    public void sendMyCvChecksTheEmail() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        drawer(main, "send");
        GeneralActivity general = follow(main, GeneralActivity.class);
        idle();
        TextInputLayout til = general.findViewById(R.id.tilEmail);
        // An empty address gives the "type an email" error, and a domain with no dot gives the
        // "valid email" error.
        general.findViewById(R.id.btnSend).performClick();
        assertEquals(context.getString(R.string.error_type_email), String.valueOf(til.getError()));
        ((EditText) general.findViewById(R.id.EtEmail)).setText("rrhh@empresa");
        general.findViewById(R.id.btnSend).performClick();
        assertEquals(context.getString(R.string.error_type_valid_email), String.valueOf(til.getError()));
        idle();
        // Neither check lets anything be sent: the screen stays open and no toast was shown during
        // the test.
        assertTrue(!general.isFinishing());
        assertNull(lastToast());
    }

    @Test
    public void expiredSessionLeadsToLogin() throws Exception {
        MainActivity main = loggedIn(DEMO, DEMO_PASSWORD);
        // From here the server refuses the current session.
        server.expireSessions();
        drawer(main, "applied");
        // Opening the applied list against the dead session makes the app start LoginActivity,
        // show the no_session toast and end the session locally.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(context.getString(R.string.no_session), lastToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!User.isLiveSession());
        logIn(DEMO, DEMO_PASSWORD);
        server.expireSessions();
        drawer(main, "activities");
        // The activities screen finishes itself on the refusal; back() hands its result to main,
        // and main then starts LoginActivity.
        GeneralActivity general = follow(main, GeneralActivity.class);
        waitFor(general::isFinishing);
        back(main, general);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!User.isLiveSession());
    }

    @Test
    public void emptyStates() throws Exception {
        MainActivity main = loggedIn("nuevo@correo.example", "nuevo1234");
        drawer(main, "applied");
        assertEquals(context.getString(R.string.no_applications), emptyText(main));
        drawer(main, "questionnaires");
        assertEquals(context.getString(R.string.no_questionnaires), emptyText(main));
        drawer(main, "activities");
        assertEquals(context.getString(R.string.no_activities), emptyText(follow(main, GeneralActivity.class)));
    }

    private static String emptyText(Activity host) {
        View empty = host.findViewById(R.id.container_empty);
        // The test waits until the view is visible and its text is set, so the text it reads is
        // the one the load put there.
        waitFor(() -> empty.getVisibility() == View.VISIBLE && text(empty, R.id.empty_text).length() > 0);
        return text(empty, R.id.empty_text);
    }

    @SuppressWarnings("unchecked")
    private void closeOffer(String id) throws Exception {
        // The server's private offer map is changed in place, so later replies show this offer as
        // closed; an unknown id causes a NullPointerException.
        Field f = server.getClass().getDeclaredField("offerById");
        f.setAccessible(true);
        ((Map<String, JSONObject>) f.get(server)).get(id).put("fechacierre", "2020-01-01 00:00:00");
    }
}
