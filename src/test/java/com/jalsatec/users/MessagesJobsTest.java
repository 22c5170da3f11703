package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalsatec.users.fragments.MessageDetailFragment;
import com.jalsatec.users.fragments.MessagesListFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Company messages: GeneralActivity "messages", started as MainActivity.openNewActivity starts it. */
public class MessagesJobsTest extends AppTestBase {

    private GeneralActivity messages(String user, String password) throws Exception {
        logIn(user, password);
        MainActivity main = startApp();
        main.openNewActivity("GeneralActivity", "messages");
        return follow(main, GeneralActivity.class);
    }

    /** Opens the first thread; returns once its messages show. */
    private static ListView thread(GeneralActivity general) {
        ListView list = general.findViewById(R.id.lstMessages);
        waitFor(() -> list.getAdapter().getCount() == 2);
        touch(list, row(list, 1), 0);
        assertTrue(shown(general) instanceof MessageDetailFragment);
        ListView detail = general.findViewById(R.id.lstMessagesDetail);
        waitFor(() -> detail.getAdapter().getCount() > 0);
        return detail;
    }

    @Test
    public void readThreadAndReply() throws Exception {
        GeneralActivity general = messages(DEMO, DEMO_PASSWORD);
        assertTrue(shown(general) instanceof MessagesListFragment);
        ListView detail = thread(general);
        assertEquals(3, detail.getAdapter().getCount());
        assertTrue(((ReceivedMessageDetail) detail.getAdapter().getItem(2)).getMessage().startsWith("Perfecto."));
        assertEquals(View.VISIBLE, general.findViewById(R.id.layoutButtons).getVisibility());
        ((EditText) general.findViewById(R.id.etAnswer)).setText("Allí estaré, gracias.");
        general.findViewById(R.id.BtnAnswer).performClick();
        waitFor(() -> shown(general) instanceof MessagesListFragment);
        assertEquals(context.getString(R.string.message_sent), lastToast());
        // the thread now ends with the user's reply: no answer button
        assertEquals("Allí estaré, gracias.", ((ReceivedMessageDetail) thread(general).getAdapter().getItem(3)).getMessage());
        assertEquals(View.GONE, general.findViewById(R.id.layoutButtons).getVisibility());
    }

    @Test
    public void replyAnsweredAfterARotation() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        main.openNewActivity("GeneralActivity", "messages");
        ActivityController<GeneralActivity> general = start(main, GeneralActivity.class);
        thread(general.get());
        MessageDetailFragment detail = shown(general.get());
        ((EditText) general.get().findViewById(R.id.etAnswer)).setText("Allí estaré, gracias.");
        Dialog sending;
        // The server takes the answer only once the screen has been turned.
        synchronized (server) {
            general.get().findViewById(R.id.BtnAnswer).performClick();
            sending = ShadowDialog.getLatestDialog();
            general.recreate();
        }
        waitForTask(detail, "ATSend");
        assertFalse(sending.isShowing());
    }

    @Test
    public void replyChecksAndLostSession() throws Exception {
        GeneralActivity general = messages(DEMO, DEMO_PASSWORD);
        thread(general);
        general.findViewById(R.id.BtnAnswer).performClick();
        assertEquals(context.getString(R.string.error_write_message), lastToast());
        assertTrue(shown(general) instanceof MessageDetailFragment);
        // the session ended meanwhile: the answer leads to the login screen
        User.UserCloseSession();
        ((EditText) general.findViewById(R.id.etAnswer)).setText("Hola");
        general.findViewById(R.id.BtnAnswer).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noMessages() throws Exception {
        GeneralActivity general = messages("nuevo@correo.example", "nuevo1234");
        View empty = general.findViewById(R.id.container_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.no_received_messages), text(empty, R.id.empty_text));
    }
}
