package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.jalsatec.users.database.DataBase;
import com.jalsatec.users.fragments.OfferDetailFragment;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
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
    protected StandInServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("jalsatec.server", "http://localhost:" + server.port() + "/");
        context = RuntimeEnvironment.getApplication();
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

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * The app's start for a user who has chosen a country (Venezuela, 140) before: the launcher
     * opens SplashActivity, which routes to MainActivity; returns once the offers list shows.
     */
    protected MainActivity startApp() {
        context.getSharedPreferences("UserPreferences", 0).edit().putString("paiid", "140").putString("pais", "Venezuela").commit();
        MainActivity main = follow(StartTest.launch(), MainActivity.class);
        final android.widget.ListView offers = main.findViewById(R.id.lstoffers);
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() > 0);
        return main;
    }

    /** Logs in as LoginFragment does once the server accepts the user. */
    protected void logIn(String user, String password) throws Exception {
        if (!rest.startSession(user, password)) fail("login refused");
        ManagePreferences.startSession(context);
    }

    /** The fragment shown in the host's `container`. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(FragmentActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
