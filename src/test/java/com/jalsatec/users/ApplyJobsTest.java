/*
 * Drives the app from its start through login, opening an offer and tapping apply, then checks
 * where each answer of the server leads: a list of missing CV data, a CV confirmation screen, an
 * unconfirmed-account dialog, a questionnaire wizard, or a web page. applyAs chains the steps in
 * the order the app needs them, and opened waits for the next activity main starts and then moves
 * to it. Later steps in a test reuse the same main activity, so each started intent is taken from
 * main's queue before the next one is checked. server.expireSessions() makes the server refuse the
 * session, so the logout path can be exercised.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.fragments.ConfirmCVFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Where each answer of the server to an application leads (job 8 of JOBS.md and its branches). */
public class ApplyJobsTest extends AppTestBase {

    /** Logs in, opens the offer at position and applies; returns the main activity. */
    private MainActivity applyAs(String user, String password, int position) throws Exception {
        MainActivity main = startApp();
        logIn(user, password);
        // The offer list must be showing before openOffer can open the entry at position, which is
        // why login comes first.
        OffersJobsTest.openOffer(main, position);
        apply(main);
        return main;
    }

    /**
     * Only works while main shows an offer's detail fragment, since the apply button is looked up
     * in that fragment's view.
     */
    private static void apply(MainActivity main) {
        ((Fragment) shown(main)).getView().findViewById(R.id.BtnApply).performClick();
    }

    /**
     * Peeking leaves the intent queued, so follow can still use it to reach the started activity
     * of class cls.
     */
    private static <T extends Activity> T opened(MainActivity main, Class<T> cls) {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main, cls);
    }

    @Test
    public void missingCvDataOpensItsListAndAnExpiredSessionLogsOut() throws Exception {
        registerAna(1);
        MainActivity main = applyAs(ANA, ANA_PASSWORD, 0);
        GeneralActivity missing = opened(main, GeneralActivity.class);
        assertEquals("cv_missing_data", missing.getIntent().getStringExtra("fragment"));
        // The missing-data screen is opened with result code 211, and its list has the entry Sexo
        // at position 1.
        assertEquals(211, missing.getIntent().getIntExtra("resultCode", 0));
        ListView items = ((Fragment) shown(missing)).getView().findViewById(R.id.lstGeneric);
        assertEquals("Sexo", items.getItemAtPosition(1));

        // Sessions expire only on the server, so the app learns of it from the second apply's
        // answer, which is the path under test.
        server.expireSessions();
        apply(main);
        waitFor(() -> "Tu sesión expiró. Inicia sesión de nuevo.".equals(lastToast()));
        assertFalse(User.isLiveSession());
        // After the expired session, the next activity main starts must be the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // main is not torn down by the logout: its offers list can still be found.
        waitFor(() -> main.findViewById(R.id.lstoffers) != null);
    }

    /**
     * The three applies must stay in this order, because each one gets a different answer: the
     * first two ask to confirm the CV, and the third, after the CV was confirmed, reports the
     * unconfirmed account.
     */
    @Test
    public void oldCvAsksToConfirmItThenAnUnconfirmedEmailOffersTheResend() throws Exception {
        MainActivity main = applyAs("nuevo@correo.example", "nuevo1234", 0);
        GeneralActivity confirm = opened(main, GeneralActivity.class);
        assertEquals("confirm_cv", confirm.getIntent().getStringExtra("fragment"));
        ConfirmCVFragment summary = shown(confirm);
        // Clicking before the fragment has attached its listener would do nothing, so the test
        // waits for it.
        waitFor(() -> summary.getView().findViewById(R.id.btnDeny).hasOnClickListeners());
        summary.getView().findViewById(R.id.btnDeny).performClick();
        // Denying asks for confirmation first, and the positive button goes ahead with the denial.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        back(main, confirm);
        // A denied CV makes main open CurriculumActivity so the user can update it.
        assertEquals(CurriculumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        apply(main);
        GeneralActivity confirm2 = opened(main, GeneralActivity.class);
        ConfirmCVFragment summary2 = shown(confirm2);
        waitFor(() -> summary2.getView().findViewById(R.id.btnConfirm).hasOnClickListeners());
        summary2.getView().findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "Tu currículum está actualizado.".equals(lastToast()));
        back(main, confirm2);
        // Confirming makes main start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        apply(main);
        // The check requires an AlertDialog that is showing, so a progress dialog shown meanwhile
        // does not match.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cuenta sin confirmar", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Te enviamos el correo de activación a nuevo@correo.example.".equals(lastToast()));
    }

    @Test
    public void questionnaireAnsweredInTheWizardCompletesTheApplication() throws Exception {
        MainActivity main = applyAs(DEMO, DEMO_PASSWORD, 1);
        WizardActivity wizard = opened(main, WizardActivity.class);
        assertEquals("Q1", wizard.getIntent().getStringExtra("queid"));
        assertEquals(5031, wizard.getIntent().getIntExtra("offerid", 0));
        FrameLayout answer = wizard.findViewById(R.id.wizardAnswer);
        ((EditText) answer.getChildAt(0)).setText("Me gusta la contabilidad");
        // Four questions: for i = 0 the free text typed above is the answer, and for i = 1, 2 and
        // 3 the answer view holds a RadioGroup whose first option is picked before Next. The
        // fourth Next sends the answers.
        for (int i = 0; i < 4; i++) {
            if (i > 0) ((RadioGroup) answer.getChildAt(0)).getChildAt(0).performClick();
            wizard.findViewById(R.id.btnWizardNext).performClick();
        }
        waitFor(() -> "Tus respuestas fueron enviadas".equals(lastToast()));
        back(main, wizard);
        // Back on main leaves the offer detail, so openOffer can open it again and its apply
        // button shows the applied state.
        main.onBackPressed();
        idle();
        assertEquals("Ya te postulaste", text(OffersJobsTest.openOffer(main, 1), R.id.BtnApply));
    }

    /** The page of an application keeps loading, and confirms it, after its screen is recreated. */
    @Test
    public void webApplicationPageSurvivesRecreation() {
        MainActivity main = startApp();
        String url = "http://m.jobportal.example/ofertas/postular/5030";
        main.openWebActivity(url, 3);
        ActivityController<WebActivity> web = start(main, WebActivity.class);
        // The recreated instance must load the URL again, and the assertion reads the last URL of
        // the new WebView.
        web.recreate();
        WebView page = web.get().findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Calling onPageFinished on the client the recreated activity installed acts as the page
        // finishing, and the app then shows the apply_success dialog.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(context.getString(R.string.apply_success), message(dialog()));
    }
}
