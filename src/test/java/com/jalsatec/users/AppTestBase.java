package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;
import com.jalsatec.users.adapters.NavigationDrawerAdapter;
import com.jalsatec.users.database.DataBase;
import com.jalsatec.users.fragments.OfferDetailFragment;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Each test gets a fresh stand-in server on a free port of this machine, with the app pointed at
 * it, and the app's process-wide statics as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String DEMO = "demo@correo.example", DEMO_PASSWORD = "demo1234";
    public static final String ANA = "ana@correo.example", ANA_PASSWORD = "ana12345";
    protected StandInServer server;
    protected Context context;
    /** MainActivity's controller from the last startApp(). */
    protected ActivityController<MainActivity> app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("jalsatec.server", "http://localhost:" + server.port() + "/");
        context = RuntimeEnvironment.getApplication();
        // Robolectric has no SIM: its operator name is null (a device without one gives ""), which the device registration reads.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperatorName("");
        for (Field f : User.class.getDeclaredFields()) {
            f.setAccessible(true);
            f.set(null, f.getType() == Integer.class && f.getName().equals("Posid") ? Integer.valueOf(0) : null);
        }
        ManagePreferences.appPreferences = ManagePreferences.userPreferences = ManagePreferences.sessionPreferences = null;
        setStatic(DataBase.class, "dbInstance", null);
        setStatic(Class.forName("com.jalsatec.users.fragments.OffersListFragment"), "vOffersList", new Vector<>());
        setStatic(Class.forName("com.jalsatec.users.fragments.OffersListFragment"), "listData", new Vector<>());
        setStatic(Class.forName("com.jalsatec.users.fragments.OffersListFragment"), "topOfferID", "0");
        setStatic(Class.forName("com.jalsatec.users.fragments.OffersListFragment"), "botOfferID", "0");
        OfferDetailFragment.offerid = null;
        MainActivity.IMEI = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that `from` asked for, as the system would, and checks its class. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return start(from, cls).get();
    }

    /** As follow(), keeping the activity's controller. */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** `child` has finished: its result reaches `host`, as the system would hand it. */
    public static void back(Activity host, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(host).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** As back(), for a host that was stopped meanwhile and comes to the front again. */
    public static void back(ActivityController<? extends Activity> host, Activity child) {
        host.pause().stop();
        back(host.get(), child);
        host.restart().start().resume();
    }

    /**
     * The app's start for a user who has chosen a country (Venezuela, 140) before: the launcher
     * opens SplashActivity, which routes to MainActivity; returns once the offers list shows.
     */
    protected MainActivity startApp() {
        context.getSharedPreferences("UserPreferences", 0).edit().putString("paiid", "140").putString("pais", "Venezuela").commit();
        app = start(StartTest.launch(), MainActivity.class);
        MainActivity main = app.get();
        final ListView offers = main.findViewById(R.id.lstoffers);
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() > 0);
        return main;
    }

    /** Logs in as LoginFragment does once the server accepts the user. */
    protected void logIn(String user, String password) throws Exception {
        if (!rest.startSession(user, password)) fail("login refused");
        ManagePreferences.startSession(context);
    }

    /** Registers ANA (Ana Pérez, Venezuela) in professional area `area` (0: none); her CV holds only these data. */
    protected static void registerAna(int area) throws Exception {
        HashMap<String, String> p = new HashMap<>();
        p.put("nombre", "Ana");
        p.put("apellido", "Pérez");
        p.put("email", ANA);
        p.put("clave", ANA_PASSWORD);
        p.put("profesionalarea", String.valueOf(area));
        p.put("pais", "140");
        assertTrue(rest.registration(p));
    }

    /** The drawer's row at adapter position p (0 is the header), scrolled into view. */
    public static View drawerRow(MainActivity main, int p) {
        RecyclerView list = main.findViewById(R.id.navigation_drawer);
        list.scrollToPosition(p);
        idle();
        return list.getLayoutManager().findViewByPosition(p);
    }

    /** Taps the drawer row with this item id, as a finger would (a second apart, not a double tap). */
    public static void drawer(MainActivity main, String id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = main.findViewById(R.id.navigation_drawer);
        NavigationDrawerAdapter items = (NavigationDrawerAdapter) list.getAdapter();
        int p = 1;
        while (!items.getItem(p - 1).getId().equals(id)) p++;
        View row = drawerRow(main, p);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens the preferences from the drawer; returns once its tabs are set up. */
    public static PreferencesActivity openPreferences(MainActivity main) {
        drawer(main, "preferences");
        PreferencesActivity prefs = follow(main, PreferencesActivity.class);
        ViewPager pager = prefs.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        return prefs;
    }

    /** A tap, or a press held for holdMs, at the middle of a child of parent. */
    public static void touch(ViewGroup parent, View child, long holdMs) {
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs + 50));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The row at pos, scrolled into view. */
    public static View row(ListView list, int pos) {
        list.setSelection(pos);
        idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** The fragment shown in the host's `container`. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(FragmentActivity host) {
        idle();
        return (T) host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    /** Selects the spinner's entry shown as `label`. */
    public static void pick(View root, int id, String label) {
        Spinner s = root.findViewById(id);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(label)) s.setSelection(i);
        assertEquals(label, s.getSelectedItem().toString());
        idle();
    }

    /** Taps the date field `id` and sets y-m-d (m from 1) in the picker it opens. */
    public static void date(View root, int id, int y, int m, int d) {
        root.findViewById(id).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(y, m - 1, d);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static CharSequence error(Activity a, int til) {
        return ((TextInputLayout) a.findViewById(til)).getError();
    }

    public static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the AsyncTask in owner's field has ended: run to its end, or cancelled. */
    public static void waitForTask(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(owner);
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
