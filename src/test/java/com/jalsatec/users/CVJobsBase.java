package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.jalsatec.users.adapters.NavigationDrawerAdapter;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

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
        NavigationDrawerAdapter drawer = (NavigationDrawerAdapter) main.mRecyclerView.getAdapter();
        for (int i = 0; i < drawer.getItemCount() - 1; i++)
            if ("CV".equals(drawer.getItem(i).getId())) main.onNavigationDrawerItemSelected(i);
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        assertTrue(cv.findViewById(id).performClick());
    }

    /** Starts the activity `from` asked for, as the system would. */
    protected static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** `child` has finished: its result goes back to `parent`, which comes to the front again. */
    protected static void back(ActivityController<? extends Activity> parent, Activity child) {
        assertTrue(child.isFinishing());
        parent.pause().stop();
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.restart().start().resume();
    }

    /** The CV screen has finished: its result goes back to MainActivity. */
    protected void leaveCV() {
        assertTrue(cv.isFinishing());
        shadowOf(main).receiveResult(cv.getIntent(), shadowOf(cv).getResultCode(), shadowOf(cv).getResultIntent());
        idle();
    }
}
