package com.jalsatec.users;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/** Opens the CV screen from the app's start (log in, drawer "CV") and moves between its screens. */
abstract class CVJobsBase extends AppTestBase {
    protected MainActivity main;
    protected ActivityController<CurriculumActivity> cvc;
    protected CurriculumActivity cv;

    /** As on a device: shared storage is mounted (the photo and PDF files live there). */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    protected void openCV() throws Exception {
        openCV(DEMO, DEMO_PASSWORD);
    }

    protected void openCV(String user, String password) throws Exception {
        main = startApp();
        logIn(user, password);
        drawer(main, "CV");
        cvc = start(main, CurriculumActivity.class);
        cv = cvc.get();
        waitCards();
    }

    /** Waits for the CV screen's cards after a (re)load. */
    protected void waitCards() {
        waitFor(() -> cv.findViewById(R.id.layoutCards) != null && cv.findViewById(R.id.layoutCards).isShown() && !loading());
    }

    /** A progress dialog is up. */
    protected static boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    protected void click(int id) {
        assertTrue(cv.findViewById(id).performClick());
    }

    /** The text of `id` in the CV screen's cards. */
    protected String cvText(int id) {
        return text(cv.findViewById(R.id.layoutCards), id);
    }

    protected static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps save and, once the request of the form's task `field` has its answer but before it is
     * handled, turns the screen; the form comes back, and Back returns to the CV.
     */
    protected void saveThroughATurn(View save, String field, Class<? extends Fragment> form) throws Exception {
        Fragment shown = shown(cv);
        save.performClick();
        Field f = shown.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((AsyncTask<?, ?, ?>) f.get(shown)).get();
        cvc.recreate();
        cv = cvc.get();
        assertTrue(form.isInstance(shown(cv)));
        cv.onBackPressed();
        waitCards();
    }

    /** Waits until the tasks started so far have run and their results reached the main thread. */
    protected static void waitForTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        idle();
    }
}
