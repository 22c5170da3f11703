/*
 * Robolectric tests that drive the account flows through MainActivity's drawer and the login and
 * register screens, using AppTestBase helpers such as drawer, follow, waitFor and the server
 * object. The static helpers here are reused steps. open starts a child, acts on it, waits for it
 * to finish and hands its result back. logInOn builds on open, and logOut answers the confirm
 * dialog. Several tests depend on order: gated items are retried after a logOut, and the session
 * tests log in through logIn before startApp.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatec.users.adapters.NavigationDrawerAdapter;
import com.jalsatec.users.fragments.ApplicationsListFragment;
import com.jalsatec.users.fragments.LoginFragment;
import com.jalsatec.users.fragments.QuestionnairesListFragment;
import com.jalsatec.users.restbase.rest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Log in, recover the password, register, resend the activation, log out, session expiry, exit, Up. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Returns the title of the drawer item with this id. The loop has no upper bound and stops
     * only on a match, so the id must be in the drawer.
     */
    static String label(MainActivity main, String id) {
        NavigationDrawerAdapter items = (NavigationDrawerAdapter) ((RecyclerView) main.findViewById(R.id.navigation_drawer)).getAdapter();
        for (int i = 0; ; i++) if (items.getItem(i).getId().equals(id)) return items.getItem(i).title;
    }

    static String header(MainActivity main) {
        // Row 0 of the drawer is the user header. Joining name and location with | lets one string
        // compare check both; a guest reads ¡Bienvenido!|Invitado.
        View h = drawerRow(main, 0);
        return text(h, R.id.lblUserName) + "|" + text(h, R.id.lblUserLocation);
    }

    /** The toolbar's Up arrow. */
    static void up(Activity a) {
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The Up arrow is found as an ImageButton child of the toolbar, and every such child is
        // clicked; idle then runs before callers check whether the screen is finishing.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        idle();
    }

    /** Starts what `from` asked for and hands its result back once it finishes. */
    static <T extends Activity> T open(Activity from, Class<T> cls, java.util.function.Consumer<T> use) {
        T child = follow(from, cls);
        use.accept(child);
        // The wait must come before back, since the child's result exists only once it has
        // finished.
        waitFor(child::isFinishing);
        back(from, child);
        return child;
    }

    static void fillLogin(LoginActivity login, String user, String password) {
        type(login, R.id.EtUser, user);
        type(login, R.id.EtPassword, password);
        // Submits without waiting; callers wait for the toast or for the screen to finish.
        login.findViewById(R.id.btnOk).performClick();
    }

    static void logInOn(MainActivity main, String user, String password) {
        open(main, LoginActivity.class, l -> fillLogin(l, user, password));
    }

    static void logOut(MainActivity main) {
        drawer(main, "login");
        AlertDialog d = dialog();
        // The confirm text is checked before the positive button, so a different dialog fails here
        // instead of being pressed.
        assertEquals(main.getString(R.string.logout_q), message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void logInFromTheDrawer() {
        MainActivity main = startApp();
        // Waits until a devid is stored in AppPreferences, so the drawer is checked only after the
        // app's start-up device step.
        waitFor(() -> context.getSharedPreferences("AppPreferences", 0).contains("devid"));
        assertEquals(context.getString(R.string.login), label(main, "login"));
        assertEquals("¡Bienvenido!|Invitado", header(main));
        drawer(main, "login");
        logInOn(main, DEMO, DEMO_PASSWORD);
        assertEquals(context.getString(R.string.login_success), lastToast());
        assertEquals(context.getString(R.string.logout), label(main, "login"));
        // The header is polled rather than read once, and only the name part is fixed, not the
        // location.
        waitFor(() -> header(main).startsWith("María González|"));
        // register_completed is stored as the string "true", not as a boolean.
        assertEquals("true", context.getSharedPreferences("AppPreferences", 0).getString("register_completed", null));
    }

    @Test
    public void logInFromEachGatedItemReopensIt() {
        MainActivity main = startApp();
        // Each of these items is gated. While logged out it opens login. After login, main starts
        // CurriculumActivity for CV and, for the others, an intent carrying the item in its
        // fragment extra.
        for (String item : new String[]{"send", "activities", "CV"}) {
            drawer(main, item);
            logInOn(main, DEMO, DEMO_PASSWORD);
            Intent next = shadowOf(main).getNextStartedActivity();
            if (item.equals("CV")) assertEquals(CurriculumActivity.class.getName(), next.getComponent().getClassName());
            else assertEquals(item, next.getStringExtra("fragment"));
            // Logging out each round makes the next item gated again.
            logOut(main);
        }
        // applied and questionnaires differ: after login, main shows their list fragment itself
        // instead of starting an activity.
        drawer(main, "applied");
        logInOn(main, DEMO, DEMO_PASSWORD);
        assertTrue(shown(main) instanceof ApplicationsListFragment);
        logOut(main);
        drawer(main, "questionnaires");
        logInOn(main, DEMO, DEMO_PASSWORD);
        assertTrue(shown(main) instanceof QuestionnairesListFragment);
    }

    @Test
    public void loginFormChecks() {
        MainActivity main = startApp();
        drawer(main, "login");
        LoginActivity login = follow(main, LoginActivity.class);
        // Empty fields are refused on the form, before any server call, with an error on each
        // field.
        fillLogin(login, "", "");
        assertEquals(context.getString(R.string.error_type_username), error(login, R.id.tilUser));
        assertEquals(context.getString(R.string.error_type_password), error(login, R.id.tilPassword));
        fillLogin(login, DEMO, "wrong");
        waitFor(() -> context.getString(R.string.error_login_failed).equals(lastToast()));
        // A wrong password clears the field errors and leaves the login screen open; the failure
        // shows only as a toast.
        assertNull(error(login, R.id.tilUser));
        assertFalse(login.isFinishing());
        login.findViewById(R.id.lblForgot).performClick();
        type(login, R.id.EtEmail, "no-es-correo");
        login.findViewById(R.id.btnSend).performClick();
        // A malformed address is refused on the form, while the well-formed unknown one reaches
        // the server and fails with the not-sent toast.
        assertEquals(context.getString(R.string.error_type_valid_email), error(login, R.id.tilEmail));
        type(login, R.id.EtEmail, "nadie@correo.example");
        login.findViewById(R.id.btnSend).performClick();
        waitFor(() -> context.getString(R.string.error_password_not_sent).equals(lastToast()));
    }

    @Test
    public void loginAnsweredAfterARotation() throws Exception {
        MainActivity main = startApp();
        drawer(main, "login");
        ActivityController<LoginActivity> login = start(main, LoginActivity.class);
        LoginFragment before = shown(login.get());
        // The server takes the login only once the screen has been turned.
        synchronized (server) {
            fillLogin(login.get(), DEMO, DEMO_PASSWORD);
            login.recreate();
        }
        waitForTask(before, "ATLogin");
        // The reply that reached the old fragment must not close the recreated screen; only a
        // second login from the new screen finishes it.
        assertFalse(login.get().isFinishing());
        fillLogin(login.get(), DEMO, DEMO_PASSWORD);
        waitFor(login.get()::isFinishing);
    }

    @Test
    public void recoverAForgottenPassword() {
        MainActivity main = startApp();
        drawer(main, "login");
        LoginActivity login = follow(main, LoginActivity.class);
        login.findViewById(R.id.lblForgot).performClick();
        // Forgot swaps the password field for the email field, and a sent reset swaps them back.
        assertEquals(View.VISIBLE, login.findViewById(R.id.tilEmail).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.tilPassword).getVisibility());
        type(login, R.id.EtEmail, DEMO);
        login.findViewById(R.id.btnSend).performClick();
        waitFor(() -> context.getString(R.string.password_sent).equals(lastToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tilPassword).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.tilEmail).getVisibility());
    }

    static RegisterActivity openRegister(MainActivity main) {
        drawer(main, "login");
        // The register button finishes the login screen, and main then starts RegisterActivity,
        // which is why it is followed from main.
        open(main, LoginActivity.class, l -> l.findViewById(R.id.btnRegister).performClick());
        return follow(main, RegisterActivity.class);
    }

    @Test
    public void registerFromTheLoginScreen() {
        MainActivity main = startApp();
        RegisterActivity register = openRegister(main);
        type(register, R.id.EtRegName, "Ana");
        type(register, R.id.EtRegLastName, "Ruiz");
        type(register, R.id.EtRegMail, "ana@correo.example");
        type(register, R.id.EtRegPassword, "ana12345");
        ((Spinner) register.findViewById(R.id.SpiArea)).setSelection(2);
        register.findViewById(R.id.btnRegister).performClick();
        // The activation dialog is awaited because the registration answer comes from the server
        // later.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = dialog();
        assertEquals(context.getString(R.string.activation_message), message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Confirming the activation dialog starts login from the register screen; the new account
        // can log in at once, and its name becomes the session's.
        LoginActivity login = follow(register, LoginActivity.class);
        fillLogin(login, "ana@correo.example", "ana12345");
        waitFor(login::isFinishing);
        assertEquals("Ana", User.getName());
    }

    @Test
    public void registerFormChecks() {
        RegisterActivity register = openRegister(startApp());
        // An empty submit sets every field's error and shows the area error text.
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(context.getString(R.string.error_type_name), error(register, R.id.tilName));
        assertEquals(context.getString(R.string.error_type_lastname), error(register, R.id.tilLastname));
        assertEquals(context.getString(R.string.error_type_valid_email), error(register, R.id.tilEmail));
        assertEquals(context.getString(R.string.error_type_password), error(register, R.id.tilPassword));
        assertEquals(View.VISIBLE, register.findViewById(R.id.tvAreaError).getVisibility());
        type(register, R.id.EtRegName, "Ana");
        type(register, R.id.EtRegLastName, "Ruiz");
        type(register, R.id.EtRegMail, DEMO);
        type(register, R.id.EtRegPassword, "x");
        ((Spinner) register.findViewById(R.id.SpiArea)).setSelection(1);
        // With the fields filled and an area chosen, the local errors clear; DEMO's address is
        // already taken, so the server refuses with an already-registered toast.
        register.findViewById(R.id.btnRegister).performClick();
        assertNull(error(register, R.id.tilName));
        assertEquals(View.GONE, register.findViewById(R.id.tvAreaError).getVisibility());
        waitFor(() -> lastToast() != null && lastToast().contains("ya está registrado"));
    }

    @Test
    public void resendTheActivationEmail() throws Exception {
        // Logs in an account whose email is not confirmed, before the app starts, so the header
        // row offers the resend icon.
        logIn("nuevo@correo.example", "nuevo1234");
        rest.setCVUpdateDate();
        MainActivity main = startApp();
        drawerRow(main, 0).findViewById(R.id.imgActEmail).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        String sent = String.format(context.getString(R.string.resend_activation_success), "nuevo@correo.example");
        waitFor(() -> sent.equals(lastToast()));
        ListView offers = main.findViewById(R.id.lstoffers);
        // Opening the first offer and applying runs into the not-confirmed check, whose dialog
        // offers the same resend.
        offers.performItemClick(null, 0, 0);
        waitFor(() -> main.findViewById(R.id.BtnApply) != null && main.findViewById(R.id.BtnApply).hasOnClickListeners());
        // Clearing earlier toasts keeps the first resend toast from satisfying the last wait.
        org.robolectric.shadows.ShadowToast.reset();
        main.findViewById(R.id.BtnApply).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = dialog();
        assertEquals(context.getString(R.string.error_msg_account_not_confirmed), message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> sent.equals(lastToast()));
    }

    @Test
    public void logOutFromTheDrawer() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        assertEquals(context.getString(R.string.logout), label(main, "login"));
        logOut(main);
        assertEquals(context.getString(R.string.logout_success), lastToast());
        assertEquals(context.getString(R.string.login), label(main, "login"));
        assertEquals("¡Bienvenido!|Invitado", header(main));
        // Logging out ends the session held in User, not only the drawer labels.
        assertFalse(User.isLiveSession());
    }

    @Test
    public void anExpiredSessionLogsOutAndOpensLogin() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        String[] items = {"preferences", "activities", "CV", "contact"};
        Class<?>[] screens = {PreferencesActivity.class, GeneralActivity.class, CurriculumActivity.class, ContactActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each round after the first logs in again, since the previous round ended logged out.
            if (i > 0) {
                drawer(main, "login");
                logInOn(main, DEMO, DEMO_PASSWORD);
            }
            // Sessions are expired on the server only, so the app still believes it is logged in
            // when it opens the screen.
            server.expireSessions();
            drawer(main, items[i]);
            open(main, screens[i].asSubclass(Activity.class), a -> {
                // The contact screen reaches the server only when sending, so a comment is sent to
                // hit the session check.
                if (a instanceof ContactActivity) {
                    type(a, R.id.etContactComments, "Hola");
                    a.findViewById(R.id.btnContactSend).performClick();
                }
            });
            // The item name is the assertion message, so a failure names the screen that broke.
            assertEquals(items[i], context.getString(R.string.no_session), lastToast());
            assertFalse(User.isLiveSession());
            assertEquals(context.getString(R.string.login), label(main, "login"));
            // After the screen finishes, main logs out and starts the login screen.
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void exitAsksFirst() {
        MainActivity main = startApp();
        drawer(main, "exit");
        AlertDialog d = dialog();
        assertEquals(context.getString(R.string.exit_application_q), message(d));
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        // The back key on main asks the same question as the drawer's exit item.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d = dialog();
        assertEquals(context.getString(R.string.exit_application_q), message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /** The system's Up for a singleTop parent already in the task: the screen above it finishes. */
    @Implements(Activity.class)
    public static class ShadowUp extends ShadowActivity {
        @RealObject Activity self;
        Intent upTo;

        /**
         * Records the intent so the test can check its target; finishing and returning true act as
         * the system's Up would.
         */
        @Implementation
        protected boolean navigateUpTo(Intent up) {
            upTo = up;
            self.finish();
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowUp.class)
    public void upArrowGoesBack() {
        MainActivity main = startApp();
        String[] items = {"login", "preferences", "contact", "about"};
        Class<?>[] screens = {LoginActivity.class, PreferencesActivity.class, ContactActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            Activity a = follow(main, screens[i].asSubclass(Activity.class));
            up(a);
            assertTrue(items[i], a.isFinishing());
            Intent upTo = ((ShadowUp) Shadow.extract(a)).upTo;
            // upTo stays null when a screen handles Up by finishing without navigateUpTo; when it
            // is set, it must target MainActivity.
            if (upTo != null) assertEquals(MainActivity.class.getName(), upTo.getComponent().getClassName());
        }
        // RegisterActivity is reached through login rather than the drawer, so it is checked after
        // the loop.
        RegisterActivity register = openRegister(main);
        up(register);
        assertTrue(register.isFinishing());
    }
}
