/*
 * Drives the contact screen under Robolectric through its guest, logged-in and validation paths.
 * openContact starts the app, picks the drawer's "contact" entry and follows the ContactActivity
 * it launches. send clicks the send button, waits for the screen to finish and expects the
 * message_sent toast. The validation test reads the error text set on each input layout.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The contact form, as a guest and logged in. */
public class ContactJobsTest extends AppTestBase {

    ContactActivity openContact() {
        MainActivity main = startApp();
        drawer(main, "contact");
        return follow(main, ContactActivity.class);
    }

    /**
     * The screen finishing is the sign that the send completed, so the toast is checked only after
     * it.
     */
    void send(ContactActivity contact) {
        contact.findViewById(R.id.btnContactSend).performClick();
        waitFor(contact::isFinishing);
        assertEquals(context.getString(R.string.message_sent), lastToast());
    }

    @Test
    public void contactAsAGuest() {
        ContactActivity contact = openContact();
        type(contact, R.id.etContactName, "Luis");
        type(contact, R.id.etContactEmail, "luis@correo.example");
        type(contact, R.id.etContactComments, "¿Cómo actualizo mi CV?");
        send(contact);
    }

    @Test
    public void contactLoggedInAsksOnlyTheComment() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        ContactActivity contact = openContact();
        // When logged in, both the name and email layouts are hidden and only the comment is
        // typed.
        assertEquals(View.GONE, contact.findViewById(R.id.tilName).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.tilEmail).getVisibility());
        type(contact, R.id.etContactComments, "Gracias por la ayuda.");
        send(contact);
    }

    @Test
    public void contactFormChecks() throws Exception {
        ContactActivity contact = openContact();
        // Clicking with every field empty must set an error on all three layouts at once, not just
        // on the first.
        contact.findViewById(R.id.btnContactSend).performClick();
        assertEquals(context.getString(R.string.error_type_name), error(contact, R.id.tilName));
        assertEquals(context.getString(R.string.error_type_valid_email), error(contact, R.id.tilEmail));
        assertEquals(context.getString(R.string.error_type_comment), error(contact, R.id.tilComments));
        type(contact, R.id.etContactName, "Luis");
        // An address with no dot after the @ is still rejected while name and comment pass. The
        // errors therefore clear on those two layouts and the screen stays open.
        type(contact, R.id.etContactEmail, "luis@correo");
        type(contact, R.id.etContactComments, "Hola");
        contact.findViewById(R.id.btnContactSend).performClick();
        assertNull(error(contact, R.id.tilName));
        assertNull(error(contact, R.id.tilComments));
        assertEquals(context.getString(R.string.error_type_valid_email), error(contact, R.id.tilEmail));
        assertFalse(contact.isFinishing());
        // Logging in and reopening the form gives a new ContactActivity. Its hidden name field
        // must raise no error, while the empty comment still does.
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        drawer(main, "contact");
        ContactActivity mine = follow(main, ContactActivity.class);
        mine.findViewById(R.id.btnContactSend).performClick();
        assertNull(error(mine, R.id.tilName));
        assertEquals(context.getString(R.string.error_type_comment), error(mine, R.id.tilComments));
    }

    /** Leaving the form while the message is on its way closes the sending dialog with the screen. */
    @Test
    public void leavingWhileSendingClosesTheDialog() {
        MainActivity main = startApp();
        drawer(main, "contact");
        // start returns the controller rather than the activity, so the test can drive the
        // lifecycle by hand below.
        ActivityController<ContactActivity> contact = start(main, ContactActivity.class);
        type(contact.get(), R.id.etContactName, "Luis");
        type(contact.get(), R.id.etContactEmail, "luis@correo.example");
        type(contact.get(), R.id.etContactComments, "Hola");
        contact.get().findViewById(R.id.btnContactSend).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The activity is destroyed while the sending dialog shows, and the dialog must then be
        // dismissed along with it.
        contact.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
