/*
 * Exercises the messages screen, a GeneralActivity opened with the "messages" fragment. It first
 * lists threads and, on a tap, shows one thread with an answer box. messages logs in and opens it
 * the way MainActivity does. thread waits for the list, taps the first thread and returns the
 * detail list once it fills. Tests add threads to the server by reflection on its private threads
 * array before the screen loads. Two tests click while holding the server's monitor and recreate
 * the screen before releasing it.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsatec.users.fragments.MessageDetailFragment;
import com.jalsatec.users.fragments.MessagesListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.StandInServer;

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
        // Waits for exactly two adapter rows before touching the one at position 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        touch(list, row(list, 1), 0);
        // Touching a thread replaces the list fragment with MessageDetailFragment in the same
        // activity.
        assertTrue(shown(general) instanceof MessageDetailFragment);
        ListView detail = general.findViewById(R.id.lstMessagesDetail);
        // The detail fills from a second request, so its adapter is awaited separately.
        waitFor(() -> detail.getAdapter().getCount() > 0);
        return detail;
    }

    @Test
    public void readThreadAndReply() throws Exception {
        GeneralActivity general = messages(DEMO, DEMO_PASSWORD);
        assertTrue(shown(general) instanceof MessagesListFragment);
        ListView detail = thread(general);
        // The demo thread holds three messages, and the last one is recognised by how its text
        // starts.
        assertEquals(3, detail.getAdapter().getCount());
        assertTrue(((ReceivedMessageDetail) detail.getAdapter().getItem(2)).getMessage().startsWith("Perfecto."));
        // The answer buttons show here, but the reply below makes them hide once the thread ends
        // with the user's own message.
        assertEquals(View.VISIBLE, general.findViewById(R.id.layoutButtons).getVisibility());
        ((EditText) general.findViewById(R.id.etAnswer)).setText("Allí estaré, gracias.");
        general.findViewById(R.id.BtnAnswer).performClick();
        // After a reply the screen returns to the list fragment and shows message_sent.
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
        // The fragment is taken before the recreation, so waitForTask waits on the instance that
        // started ATSend.
        MessageDetailFragment detail = shown(general.get());
        ((EditText) general.get().findViewById(R.id.etAnswer)).setText("Allí estaré, gracias.");
        Dialog sending;
        // The server takes the answer only once the screen has been turned.
        synchronized (server) {
            general.get().findViewById(R.id.BtnAnswer).performClick();
            // The dialog is captured before recreate, so the check below looks at the one the old
            // screen showed.
            sending = ShadowDialog.getLatestDialog();
            general.recreate();
        }
        waitForTask(detail, "ATSend");
        // Once ATSend has finished, that earlier dialog must no longer show, even though its
        // screen is gone.
        assertFalse(sending.isShowing());
    }

    @Test
    public void replyChecksAndLostSession() throws Exception {
        GeneralActivity general = messages(DEMO, DEMO_PASSWORD);
        thread(general);
        // An empty answer gives the error_write_message toast and leaves the detail fragment in
        // place.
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
        // This account has no threads on the server, so the empty container appears with
        // no_received_messages.
        GeneralActivity general = messages("nuevo@correo.example", "nuevo1234");
        View empty = general.findViewById(R.id.container_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.no_received_messages), text(empty, R.id.empty_text));
    }

    @Test
    public void listTurnedWhileLoading() throws Exception {
        logIn("nuevo@correo.example", "nuevo1234");
        MainActivity main = startApp();
        // The shared helper from ApplicationsJobsTest receives the server, a supplier that opens
        // the screen, and the name of the list's task, ATMsg.
        ApplicationsJobsTest.turnWhileLoading(server, () -> {
            main.openNewActivity("GeneralActivity", "messages");
            return start(main, GeneralActivity.class);
        }, "ATMsg");
    }

    @Test
    public void firstMessagesComeWithAPull() throws Exception {
        GeneralActivity general = messages("nuevo@correo.example", "nuevo1234");
        View empty = general.findViewById(R.id.container_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The thread is added only after the empty list has loaded, so it can only arrive through
        // the pull to refresh.
        newThread(1002, 2, 0, 1);
        ApplicationsJobsTest.pull(general.findViewById(R.id.swipeMessages));
        ListView list = general.findViewById(R.id.lstMessages);
        // A single new thread gives two adapter rows, the same count that thread waits for.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void readMessagesShowNoDotWhenScrolledTo() throws Exception {
        // Adds two unread threads, one and two hours old, and eight read ones, 30 to 37 hours old.
        // The read ones come from companies h % 8 + 1, giving 7, 8, 1, 2, 3, 4, 5, 6 for h = 30 to
        // 37.
        for (int h = 1; h <= 2; h++) newThread(1001, h, 0, h);
        for (int h = 30; h <= 37; h++) newThread(1001, h % 8 + 1, 1, h);
        GeneralActivity general = messages(DEMO, DEMO_PASSWORD);
        ListView list = general.findViewById(R.id.lstMessages);
        waitFor(() -> list.getAdapter().getCount() == 12);
        // Scrolling by one list height brings rows further down into view, and idle lets the list
        // lay out the new children.
        list.scrollListBy(list.getHeight());
        idle();
        int read = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            ReceivedMessageList m = (ReceivedMessageList) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            // Null or unread items are skipped. Read ones must have no drawable at index 2, the
            // right end, of the company label.
            if (m == null || !m.getRead()) continue;
            read++;
            assertNull(((TextView) list.getChildAt(i).findViewById(R.id.LblCompany)).getCompoundDrawables()[2]);
        }
        // At least one read row must have been checked, so the loop cannot pass vacuously.
        assertTrue(read > 0);
    }

    /** A company (empid) writes to posid: a thread in the stand-in, `hours` ago, read or not. */
    private void newThread(int posid, int empid, int read, int hours) throws Exception {
        Field f = StandInServer.class.getDeclaredField("threads");
        f.setAccessible(true);
        JSONArray threads = (JSONArray) f.get(server);
        // The send time is hours before now, cut to whole seconds and written as yyyy-MM-dd
        // HH:mm:ss.
        String sent = LocalDateTime.now().minusHours(hours).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Both ids use the array length before the put, because the argument is evaluated first.
        // With 3 threads present, the new ones get thread id 103 and message id 903.
        threads.put(new JSONObject().put("id", 100 + threads.length()).put("posid", posid).put("empid", empid).put("leido", read)
                .put("mensajes", new JSONArray().put(new JSONObject().put("id", 900 + threads.length())
                        .put("remitente", "empid").put("texto", "Hola").put("enviado", sent))));
    }
}
