/*
 * Tests of the app's start paths, each driving SplashActivity through Robolectric from launch to
 * the screen it opens next. launch, chooseCountry and firstRun are package-level helpers that
 * chain together, and WizardJobsTest and Start reuse them to reach the offers list. The tests read
 * the activity Splash starts through Robolectric's started-activity queue and hand it to the base
 * class's follow. One test replaces the app's server with a local HttpServer, using the
 * "jalsatec.server" system property.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The app's start paths, through SplashActivity as the launcher starts it. */
public class StartTest extends AppTestBase {

    /**
     * Launches as the home screen would, with MAIN plus LAUNCHER, and returns once Splash has
     * asked for its next screen. That screen is left unstarted for the caller to follow or
     * inspect.
     */
    static SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // peek leaves the intent queued, so follow or a later getNextStartedActivity still finds
        // it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** From a first run to the offers list, as a new user goes. */
    static MainActivity firstRun() {
        return chooseCountry(follow(launch(), PreConfActivity.class));
    }

    /**
     * Picks the entry whose value is "140" and confirms. PreConf must then finish and open
     * MainActivity, and this returns only once that screen's offers list has at least one row.
     * With several matches, the last one is selected.
     */
    static MainActivity chooseCountry(PreConfActivity preConf) {
        Spinner countries = preConf.findViewById(R.id.spCountry);
        assertTrue(countries.getCount() > 1);
        for (int i = 0; i < countries.getCount(); i++)
            if (((KeyValue) countries.getItemAtPosition(i)).getValue().equals("140")) countries.setSelection(i);
        preConf.findViewById(R.id.btnPreconfOk).performClick();
        assertTrue(preConf.isFinishing());
        MainActivity main = follow(preConf, MainActivity.class);
        final ListView offers = main.findViewById(R.id.lstoffers);
        // Callers such as WizardJobsTest.tapApply tap row 0, so an empty list would break them.
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() > 0);
        return main;
    }

    @Test
    public void firstRunChoosesCountryThenShowsOffers() {
        MainActivity main = firstRun();
        // The choice is kept twice: as the string "140" under paiid in UserPreferences, and as the
        // Integer 140 in User.Pais.
        assertEquals("140", main.getSharedPreferences("UserPreferences", 0).getString("paiid", null));
        assertEquals(Integer.valueOf(140), User.Pais);
    }

    @Test
    public void withoutACountryPreConfStays() {
        PreConfActivity preConf = follow(launch(), PreConfActivity.class);
        preConf.findViewById(R.id.btnPreconfOk).performClick();
        // With no country chosen, OK must neither finish the screen nor start another one.
        assertTrue(!preConf.isFinishing());
        assertEquals(null, shadowOf(preConf).getNextStartedActivity());
    }

    @Test
    public void secondStartGoesStraightToMain() {
        firstRun();
        startApp();
    }

    @Test
    public void offlineStartShowsRetryWhichLoadsOnceOnline() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored before retrying.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(manager);
        net.setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        View retry = splash.findViewById(R.id.btnRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(splash.getString(R.string.check_internet_connection), lastToast());
        net.setActiveNetworkInfo(online);
        retry.performClick();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        follow(splash, PreConfActivity.class);
    }

    /** A logged-in start whose session reply lacks a field, or the success flag, goes on with the stored session. */
    @Test
    public void incompleteSessionRepliesStillOpenMain() throws Exception {
        firstRun();
        logIn(DEMO, DEMO_PASSWORD);
        // A one-element array, so the handler lambda sees the reply as it is swapped between the
        // two launches.
        String[] reply = {"{\"success\":true,\"items\":{\"nombre\":\"Demo\"}}"};
        // Port 0 lets the system pick a free port. The handler answers every path with 200 and the
        // current reply.
        HttpServer odd = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        odd.createContext("/", x -> {
            byte[] b = reply[0].getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        odd.start();
        System.setProperty("jalsatec.server", "http://localhost:" + odd.getAddress().getPort() + "/");
        try {
            assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
            // The second reply has neither the success flag nor any fields, and the start must
            // still reach MainActivity.
            reply[0] = "{\"items\":{}}";
            assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            odd.stop(0);
        }
    }
}
