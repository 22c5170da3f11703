/*
 * Checks device registration, app-version reporting, push notifications and the device's
 * notification status against the test server. push sends the broadcast GCM would deliver and runs
 * the service that broadcast starts by hand. It then returns notification 1 once its text matches.
 * tap fires that notification's PendingIntent and returns the MainActivity intent it starts. State
 * is kept in "AppPreferences" (devid, register_completed, register_appversion), in static fields
 * of User, and in OffersListFragment's static search map, which the @After hook clears.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalsatec.users.fragments.LoginFragment;
import com.jalsatec.users.fragments.OffersListFragment;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.GCMIntentService;
import com.jalsatec.users.tools.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Device registration, app version report, push notifications and the device status (job 55). */
public class PushJobsTest extends AppTestBase {

    @After
    public void clearSearch() throws Exception {
        // searchParams is private and static, so it is reached through reflection. Without
        // clearing it, a search push's parameters would still be set in the next test.
        Field f = OffersListFragment.class.getDeclaredField("searchParams");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        // The static connection flag is set back to true so a later test starts connected.
        Utils.isConnectionAvailable = true;
    }

    private SharedPreferences app() {
        return context.getSharedPreferences("AppPreferences", 0);
    }

    private void waitForPref(String key, String value) {
        waitFor(() -> value.equals(app().getString(key, null)));
    }

    /** The push as GCM delivers it; returns the notification the service posted. */
    private Notification push(String tipo, String message, String ofeid) {
        Application application = (Application) context;
        // The category and package restrict the broadcast to this app's own receiver.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra("tipo", tipo).putExtra("message", message).putExtra("ofeid", ofeid);
        context.sendBroadcast(gcm);
        waitFor(() -> shadowOf(application).peekNextStartedService() != null);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The started service does not run by itself under Robolectric, so it is built and given
        // one start command here.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().startCommand(0, 1);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Matching the text as well as id 1 matters because a test posting twice would otherwise
        // accept the earlier notification still posted under id 1.
        waitFor(() -> shadowOf(nm).getNotification(1) != null
                && message.equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(1)).getContentText())));
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Empléate", shadowOf(n).getContentTitle().toString());
        // The notification's PendingIntent must be immutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        return n;
    }

    /** Taps the notification: returns the intent the system starts. */
    private Intent tap(Notification n) throws Exception {
        // Sending the PendingIntent records the started activity on the application, where the
        // next call picks it up.
        n.contentIntent.send();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void firstStartRegistersDeviceAndLoginReportsIt() {
        MainActivity main = startApp();
        // The first start assigns a devid, but with no user logged in registration is recorded as
        // not completed.
        waitFor(() -> app().getString("devid", "").startsWith("stand-in-"));
        assertEquals("false", app().getString("register_completed", null));
        drawer(main, "login");
        LoginActivity login = follow(main, LoginActivity.class);
        LoginFragment f = shown(login);
        ((TextView) f.getView().findViewById(R.id.EtUser)).setText(DEMO);
        ((TextView) f.getView().findViewById(R.id.EtPassword)).setText(DEMO_PASSWORD);
        f.getView().findViewById(R.id.btnOk).performClick();
        waitFor(login::isFinishing);
        // A successful login both completes registration and reports the app version.
        assertEquals("true", app().getString("register_completed", null));
        assertEquals("true", app().getString("register_appversion", null));
    }

    @Test
    public void loginRegistersTheDeviceOffTheMainThread() {
        MainActivity main = startApp();
        waitFor(() -> app().getString("devid", "").startsWith("stand-in-"));
        // Each connection asks the proxy selector for its route on the thread that opens it.
        List<Boolean> onMain = Collections.synchronizedList(new ArrayList<>());
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only DeviceRegistration requests are recorded, each as whether it ran on the
                // main thread.
                if (uri.getPath().endsWith("/DeviceRegistration")) onMain.add(Looper.getMainLooper().isCurrentThread());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            drawer(main, "login");
            AccountJobsTest.logInOn(main, DEMO, DEMO_PASSWORD);
        } finally {
            // The system selector is restored even if the login fails, so later tests do not
            // inherit this one.
            ProxySelector.setDefault(system);
        }
        // Exactly one registration request was made, and it ran off the main thread.
        assertEquals(Collections.singletonList(false), onMain);
        assertEquals("true", app().getString("register_completed", null));
    }

    @Test
    public void knownUserRegistersOnFirstStartThenAppVersionIsReported() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        startApp();
        waitForPref("register_completed", "true");
        String devid = app().getString("devid", null);
        // As an earlier version left it: registered, version not yet reported.
        app().edit().putString("register_appversion", "false").commit();
        startApp();
        waitForPref("register_appversion", "true");
        // The devid is unchanged, so the version report did not register the device anew.
        assertEquals(devid, app().getString("devid", null));
    }

    @Test
    public void wakeUpPushOpensMainWithTheMessage() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        context.getSharedPreferences("UserPreferences", 0).edit().putString("paiid", "140").commit();
        // The user's posid and token are cleared so the wait below can see the push service
        // restore them.
        User.setPosid(0);
        User.setAuth_user(null);
        Notification n = push("1150", "Hay ofertas nuevas para ti", "");
        waitFor(() -> User.getPosid() == 1001 && User.getAuth_user() != null);
        // Tapping opens MainActivity, which is built from the tap's intent and set up.
        ListView offers = Robolectric.buildActivity(MainActivity.class, tap(n)).setup().get().findViewById(R.id.lstoffers);
        waitFor(() -> offers.getAdapter().getCount() > 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof AlertDialog).findFirst().get();
        assertTrue(d.isShowing());
        assertEquals("Hay ofertas nuevas para ti", message(d));
        // This push shows its message in an alert titled with the wake_up string once the offers
        // list has loaded.
        assertEquals(context.getString(R.string.wake_up), ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void offlinePushIsStillPostedAndAsksForAConnection() {
        // Without an active network the push is still posted, since push waits for the
        // notification, and a toast asks for a connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        push("1150", "Hay ofertas nuevas para ti", "");
        assertEquals(context.getString(R.string.check_internet_connection), lastToast());
    }

    @Test
    public void searchPushRunsTheOffersSearch() throws Exception {
        context.getSharedPreferences("UserPreferences", 0).edit().putString("paiid", "140").putString("pais", "Venezuela").commit();
        // The app is not running: the tap starts MainActivity.
        Notification n = push("1151", "Nueva oferta que te puede interesar", "5030");
        // The push service fills in User.Pais from storage before the tap.
        waitFor(() -> User.Pais != null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap(n)).setup();
        ListView offers = c.get().findViewById(R.id.lstoffers);
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() == 1);
        // The list holds only the offer named in the push.
        assertEquals(Integer.valueOf(5030), ((Offer) offers.getAdapter().getItem(0)).getId());
        // MainActivity is on top (singleTop): the tap reaches it as a new intent.
        c.newIntent(tap(push("1151", "Otra oferta para ti", "5028")));
        waitFor(() -> ((Offer) offers.getAdapter().getItem(0)).getId() == 5028);
        // The list is replaced, not appended: it still holds one offer, now 5028.
        assertEquals(1, offers.getAdapter().getCount());
    }

    @Test
    public void preferencesReadTheDeviceStatus() throws Exception {
        logIn(DEMO, DEMO_PASSWORD);
        MainActivity main = startApp();
        waitForPref("register_completed", "true");
        // Right after registration the device status reads as notifications on.
        assertTrue(chkPref(main));
        // Notifications turned off for this device, as NotificationsPrefFragment does.
        assertTrue(rest.setStatusDisp(app().getString("devid", null), 8));
        assertFalse(chkPref(main));
    }

    private boolean chkPref(MainActivity main) throws Exception {
        PreferencesActivity prefs = openPreferences(main);
        // chkPref is a private field of PreferencesActivity, read through reflection after the
        // screen loads.
        Field f = PreferencesActivity.class.getDeclaredField("chkPref");
        f.setAccessible(true);
        return f.getBoolean(prefs);
    }
}
