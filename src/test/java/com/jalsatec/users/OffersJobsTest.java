/*
 * Drives MainActivity's offer list, its toolbar and form searches, the offer detail and the offer
 * map under Robolectric. Two shadows are registered. Searchable answers SearchManager from the
 * manifest's metadata. NoPlayServicesMap keeps the callback that getMapAsync receives, so a test
 * can call onMapReady itself. The Play services maps package is instrumented so that shadow can
 * apply to SupportMapFragment. Static helpers read the list's offer ids, wait for an exact id
 * order, open a row's detail, pull to refresh and scroll to the end. The map test feeds the map
 * proxies built by fake, which log each call's arguments in mapCalls.
 */
package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalsatec.users.fragments.MapFragment;
import com.jalsatec.users.fragments.OfferDetailFragment;
import com.jalsatec.users.fragments.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Jobs 3-11 of JOBS.md: browse, search and open offers, favourite, share and the offer map. */
@Config(shadows = {OffersJobsTest.Searchable.class, OffersJobsTest.NoPlayServicesMap.class},
        instrumentedPackages = "com.google.android.gms.maps")
public class OffersJobsTest extends AppTestBase {

    /** Robolectric's SearchManager knows no searchable activities; this one reads the manifest's. */
    @Implements(SearchManager.class)
    public static class Searchable {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName c) throws Exception {
            android.app.Application app = RuntimeEnvironment.getApplication();
            // Without GET_META_DATA the ActivityInfo carries no metaData, and no searchable info
            // could be built from it.
            return SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(c, PackageManager.GET_META_DATA), 0);
        }
    }

    /** Without Play services the map never becomes ready; the callback is kept to make it ready. */
    @Implements(SupportMapFragment.class)
    public static class NoPlayServicesMap {
        static OnMapReadyCallback waiting;

        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            // Replaces the real method entirely, so the callback runs only when a test calls it.
            waiting = callback;
        }
    }

    @Before
    public void hostDifferences() {
        // Cleared before each test so a callback left by an earlier test cannot satisfy the map
        // test's null and instanceof checks.
        NoPlayServicesMap.waiting = null;
    }

    /** The offer ids the list holds, top first. */
    static List<Integer> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.lstoffers);
        List<Integer> ids = new ArrayList<>();
        // Reads the adapter, not the child views, so rows scrolled out of view are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Offer) list.getAdapter().getItem(i)).getId());
        return ids;
    }

    static void waitForRows(MainActivity main, Integer... ids) {
        // The null check covers moments when another fragment has replaced the list. Ids must
        // match exactly and in order, so extra or reordered rows keep the wait going.
        waitFor(() -> main.findViewById(R.id.lstoffers) != null && rows(main).equals(Arrays.asList(ids)));
    }

    /** Taps the list's row at position and returns the offer detail once it has loaded. */
    static View openOffer(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lstoffers);
        list.setSelection(position);
        idle();
        // setSelection has scrolled the row into view, so a child exists for it. Its child index
        // is the position minus the first visible one: position 3 with row 1 first visible is
        // child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        OfferDetailFragment detail = shown(main);
        // The detail's coordinatorLayout turning visible marks the offer as loaded.
        waitFor(() -> detail.getView().findViewById(R.id.coordinatorLayout).getVisibility() == View.VISIBLE);
        return detail.getView();
    }

    /** Drags the list down from its top and lets the refresh circle's animation run. */
    static void pull(MainActivity main) throws Exception {
        View swipe = main.findViewById(R.id.swipe);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then ten moves at 20 ms steps and 60 px apart, then up at 300 ms and y
        // 610: a 600-pixel downward drag.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 610, 0));
        // The host draws no frames, so the circle's animation is ended here as a frame would end it.
        for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++)
            if (((ViewGroup) swipe).getChildAt(i).getAnimation() != null) {
                // onAnimationEnd is protected on View, hence the reflection. Calling it on each
                // animated child ends that animation at once.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(((ViewGroup) swipe).getChildAt(i));
            }
    }

    static void scrollToEnd(MainActivity main) {
        ListView list = main.findViewById(R.id.lstoffers);
        // Selecting the last row shows the list's end, which in the paging test is what brings the
        // next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
    }

    static void toolbarSearch(MainActivity main, String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The SearchView exists only after the action view is expanded. Submitting with true fires
        // the search, which Robolectric records as a started activity.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        // Robolectric only records the started intent, so the search is handed back to the same
        // activity through onNewIntent.
        main.onNewIntent(search);
    }

    /** The stand-in's offers newest first; a test takes one out to publish it later. */
    @SuppressWarnings("unchecked")
    List<Object> serverOffers() throws Exception {
        Field f = StandInServer.class.getDeclaredField("offers");
        f.setAccessible(true);
        // The list returned is the server's own, so removing or adding offers changes what later
        // requests return.
        return (List<Object>) f.get(server);
    }

    @Test
    public void latestOffersOfTheUsersCountryRefreshAndPageUntilNoMore() throws Exception {
        // The newest offer is taken out before the start, so the first load and the paging see one
        // offer fewer. It is put back later for the refresh.
        Object newest = serverOffers().remove(0);
        // The user's country id is stored before launch, so the list starts filtered by it.
        context.getSharedPreferences("UserPreferences", 0).edit().putString("paiid", "140").commit();
        SplashActivity splash = StartTest.launch();
        // Pages of 5 (set after the splash, which writes the default of 20) so Venezuela's offers page.
        context.getSharedPreferences("AppPreferences", 0).edit().putInt("max_offers", 5).commit();
        MainActivity main = follow(splash, MainActivity.class);
        // With pages of 5 and 18 offers, the row count goes 5, 10, 15, 18. Rows are ids falling
        // from 5031, so index 17 is 5001.
        waitForRows(main, 5031, 5030, 5029, 5028, 5027);
        assertEquals("Analista Contable", text(((ListView) main.findViewById(R.id.lstoffers)).getChildAt(0), R.id.LblTitle));
        for (int n : new int[]{10, 15, 18}) {
            scrollToEnd(main);
            waitFor(() -> rows(main).size() == n);
        }
        assertEquals(Integer.valueOf(5001), rows(main).get(17));
        scrollToEnd(main);
        // One more scroll past the last page brings no rows, only the "No hay ofertas" toast, and
        // the count stays at 18.
        waitFor(() -> "No hay ofertas".equals(lastToast()));
        assertEquals(18, rows(main).size());

        serverOffers().add(0, newest);
        ((ListView) main.findViewById(R.id.lstoffers)).setSelection(0);
        // Back at the top the drag reaches the refresh, which must put 5032 first and give 19
        // rows.
        idle();
        pull(main);
        waitFor(() -> rows(main).size() == 19);
        assertEquals(Integer.valueOf(5032), rows(main).get(0));
    }

    @Test
    public void adRowsShowAmongTheOffers() {
        context.getSharedPreferences("UserPreferences", 0).edit().putString("paiid", "140").commit();
        SplashActivity splash = StartTest.launch();
        // An ad every 5 rows (set after the splash, which writes the default of none).
        context.getSharedPreferences("AppPreferences", 0).edit().putInt("ad_every", 5).commit();
        MainActivity main = follow(splash, MainActivity.class);
        ListView list = main.findViewById(R.id.lstoffers);
        waitFor(() -> list.getChildCount() > 1);
        // Row 0 is an ad, a plain TextView, and the first offer follows it.
        assertEquals("Publicidad", ((TextView) list.getChildAt(0)).getText().toString().trim());
        // Adapter position 1 holds an Offer, so ads take adapter positions as well as list rows.
        assertEquals(((Offer) list.getAdapter().getItem(1)).getTitle(), text(list.getChildAt(1), R.id.LblTitle));
    }

    @Test
    public void toolbarSearchReloadsTheListAndIsKeptInHistory() {
        MainActivity main = startApp();
        toolbarSearch(main, "analista");
        waitForRows(main, 5031, 5027, 5017);
        toolbarSearch(main, "5030");  // an offer number: searched, but not kept
        waitForRows(main, 5030);
        drawer(main, "search");
        SearchFragment form = shown(main);
        // Recent searches are views with ids 1, 2 and so on in the form. Only analista was kept,
        // so id 2 is absent.
        View recent = form.getView().findViewById(1);
        assertEquals("analista", text(recent, R.id.lblKeyword));
        assertEquals("Todos los estados / Venezuela", text(recent, R.id.lblLocation));
        assertEquals(null, form.getView().findViewById(2));
        toolbarSearch(main, "xyzzy");  // nothing matches
        waitFor(() -> "No hay ofertas".equals(lastToast()));
    }

    /** A typed search that starts the offers screen afresh, before its menu exists, still runs. */
    @Test
    public void typedSearchThatStartsMainRuns() {
        startApp();
        Intent search = new Intent(context, MainActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "analista");
        // The new activity is built with the intent from the start, so the query arrives in
        // onCreate rather than onNewIntent.
        waitForRows(Robolectric.buildActivity(MainActivity.class, search).setup().get(), 5031, 5027, 5017);
    }

    static String selected(View root, int spinner) {
        // The selected item's toString is the shown label, so selections are compared by text.
        return ((Spinner) root.findViewById(spinner)).getSelectedItem().toString();
    }

    @Test
    public void searchFormFiltersAndRecentSearchesRefillIt() {
        MainActivity main = startApp();
        drawer(main, "search");
        View form = ((Fragment) shown(main)).getView();
        assertEquals("Venezuela", selected(form, R.id.SpiCountry));
        ((EditText) form.findViewById(R.id.EtKeyword)).setText("ingeniero");
        pick(form, R.id.SpiCountry, "Todos los países");
        form.findViewById(R.id.btnSearch).performClick();
        // Three offers match ingeniero once the country filter is widened to all countries.
        waitForRows(main, 5030, 5018, 5006);

        drawer(main, "search");
        View form2 = ((Fragment) shown(main)).getView();
        pick(form2, R.id.spiState, "Zulia");
        form2.findViewById(R.id.btnSearch).performClick();
        // The reopened form keeps the all-countries choice? No: only Zulia is picked here, and
        // this search runs with an empty keyword, as the recent at id 1 shows below.
        waitForRows(main, 5030, 5013);

        drawer(main, "search");
        View form3 = ((Fragment) shown(main)).getView();
        // Recents are numbered newest first. Id 1 is the Zulia search and id 2 the earlier keyword
        // search over all countries.
        assertEquals("Todos los estados / Todos los países", text(form3.findViewById(2), R.id.lblLocation));
        form3.findViewById(2).performClick();
        idle();
        // Clicking a recent refills the form's keyword and country from it.
        assertEquals("ingeniero", text(form3, R.id.EtKeyword));
        assertEquals("Todos los países", selected(form3, R.id.SpiCountry));
        form3.findViewById(1).performClick();
        idle();
        assertEquals("", text(form3, R.id.EtKeyword));
        assertEquals("Zulia", selected(form3, R.id.spiState));
        pick(form3, R.id.SpiArea, "Ingeniería");
        ((EditText) form3.findViewById(R.id.EtKeyword)).setText("civil");
        // Clear discards both the recent that was loaded and the edits made after it, returning to
        // the defaults checked below.
        form3.findViewById(R.id.btnClear).performClick();
        idle();
        assertEquals("", text(form3, R.id.EtKeyword));
        assertEquals("Venezuela", selected(form3, R.id.SpiCountry));
        assertEquals("Todas las áreas", selected(form3, R.id.SpiArea));
    }

    @Test
    public void browseByProfessionalArea() {
        MainActivity main = startApp();
        drawer(main, "areas");
        View form = ((Fragment) shown(main)).getView();
        // The areas entry reuses the search form with keyword and country hidden, leaving the area
        // as the only filter.
        assertEquals(View.GONE, form.findViewById(R.id.EtKeyword).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.SpiCountry).getVisibility());
        pick(form, R.id.SpiArea, "Finanzas y Contabilidad");
        form.findViewById(R.id.btnSearch).performClick();
        waitForRows(main, 5031, 5019);
    }

    @Test
    public void offerDetailShowsItsFieldsAndHidesWhatTheServerLacks() {
        MainActivity main = startApp();
        View d = openOffer(main, 0);
        assertEquals("Asistente Administrativo", text(d, R.id.LblTitle));
        assertEquals("Banco Horizonte", text(d, R.id.LblCompany));
        assertEquals("Caracas (Venezuela)", text(d, R.id.LblLocation));
        assertEquals("Administración", text(d, R.id.LblArea));
        assertEquals("Permanente", text(d, R.id.LblType));
        assertEquals("Tiempo completo", text(d, R.id.lblOfferAvailability));
        assertEquals("Rotativo", text(d, R.id.lblShift));
        assertEquals("1", text(d, R.id.LblVacancies));
        assertEquals("Computación, Ingeniería de Sistemas", text(d, R.id.LblCareers));
        assertEquals("Universitario", text(d, R.id.LblLevel));
        assertEquals("25 - 40", text(d, R.id.LblAgeGroup));
        assertEquals("No Especificado", text(d, R.id.lblSalaryType));
        // The salary amount and the benefits card are hidden for this offer, while the salary type
        // still shows a text.
        assertEquals(View.GONE, d.findViewById(R.id.lblSalaryAmount).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.cardBenefits).getVisibility());
        assertTrue(text(d, R.id.LblRequirements).contains("Buena comunicación"));
        assertTrue(text(d, R.id.LblDetail).startsWith("Importante empresa busca Asistente Administrativo"));
    }

    @Test
    public void applyNeedsLoginThenSucceeds() throws Exception {
        MainActivity main = startApp();
        openOffer(main, 0).findViewById(R.id.BtnApply).performClick();
        // Applying while logged out starts LoginActivity. After logIn the same detail fragment is
        // still shown, and applying with a desired salary succeeds.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        logIn(DEMO, DEMO_PASSWORD);
        ((EditText) ((Fragment) shown(main)).getView().findViewById(R.id.etDesiredSalary)).setText("900");
        ((Fragment) shown(main)).getView().findViewById(R.id.BtnApply).performClick();
        waitFor(() -> "Te postulaste a la oferta con éxito.".equals(lastToast()));
        waitFor(() -> main.findViewById(R.id.lstoffers) != null);
        // After the success the screen returns to the list, and reopening row 0 shows the button
        // relabelled.
        assertEquals("Ya te postulaste", text(openOffer(main, 0), R.id.BtnApply));
    }

    @Test
    public void offerIdsWithoutAnOfferShowAnError() {
        MainActivity main = startApp();
        main.onOfferSelected(new Offer(0, "", "", "", "", "", ""));
        idle();
        // Id 0 is checked after a single idle. Id 9999 needs waitFor for the server's answer, and
        // the back press between the two leaves the first detail.
        assertEquals("La oferta no es válida.", lastToast());
        main.onBackPressed();
        main.onOfferSelected(new Offer(9999, "", "", "", "", "", ""));
        waitFor(() -> "La oferta no existe o ya no está disponible.".equals(lastToast()));
        waitFor(() -> main.findViewById(R.id.lstoffers) != null);
    }

    static int heart(View detail) {
        // getCreatedFromResId gives the resource the heart was built from, which tells the filled
        // drawable from the outline one.
        return shadowOf(((ImageView) detail.findViewById(R.id.btnCLike)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favouriteOnAndOffAndUndoneWhenRefused() throws Exception {
        MainActivity main = startApp();
        logIn(DEMO, DEMO_PASSWORD);
        View d = openOffer(main, 0);
        d.findViewById(R.id.btnCLike).performClick();
        waitFor(() -> heart(d) == R.drawable.ic_favorite_white_24dp);
        d.findViewById(R.id.btnCLike).performClick();
        waitFor(() -> heart(d) == R.drawable.ic_favorite_outline_white_24dp);
        // With sessions expired, the third tap must fail: the toast shows, the heart reads outline
        // again, and LoginActivity starts.
        server.expireSessions();
        d.findViewById(R.id.btnCLike).performClick();
        waitFor(() -> "Tu sesión expiró. Inicia sesión de nuevo.".equals(lastToast()));
        assertEquals(R.drawable.ic_favorite_outline_white_24dp, heart(d));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> main.findViewById(R.id.lstoffers) != null);
    }

    @Test
    public void favouriteAnsweredAfterARotation() throws Exception {
        MainActivity main = startApp();
        logIn(DEMO, DEMO_PASSWORD);
        View d = openOffer(main, 0);
        // The fragment is taken before the recreation, so waitForTask waits on the ATInterest task
        // it started.
        OfferDetailFragment detail = shown(main);
        Dialog marking;
        // The server takes the favourite only once the screen has been turned.
        synchronized (server) {
            d.findViewById(R.id.btnCLike).performClick();
            // The dialog is captured before app.recreate, so the check below looks at the one
            // shown before the turn.
            marking = ShadowDialog.getLatestDialog();
            app.recreate();
        }
        waitForTask(detail, "ATInterest");
        assertFalse(marking.isShowing());
    }

    @Test
    public void shareOpensTheSendChooserWithTheOffersText() {
        MainActivity main = startApp();
        openOffer(main, 0).findViewById(R.id.btnCShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share wraps an ACTION_SEND intent inside a chooser, and both its title and the offer's
        // text are checked.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir oferta", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Oferta de empleo", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Se busca Asistente Administrativo. ver detalle http://www.jobsite.example/ofertas/empleo/5032",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Keyed by method name and overwritten on each call, so only the last arguments of each method
    // stay. Being static, it is shared by every test and never cleared.
    static final Map<String, Object[]> mapCalls = new HashMap<>();

    /** A stand-in for one of Play services' map interfaces: records each call and answers blank. */
    static <T> T fake(Class<T> type) {
        // A dynamic proxy implements the interface, and every call is logged before it is
        // answered.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            mapCalls.put(m.getName(), args);
            Class<?> r = m.getReturnType();
            // Interface returns get another logging proxy, so chained calls keep working. boolean,
            // int and float get false, 0 and 0f, because a proxy must not return null for a
            // primitive. Any other type gets null.
            return r.isInterface() ? fake(r) : r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
        }));
    }

    @Test
    public void offerMapShowsForOffersWithAPositionAndItsMarkerOpensTheMap() throws Exception {
        MainActivity main = startApp();
        View noMap = openOffer(main, 3);
        assertEquals("Desarrollador Android", text(noMap, R.id.LblTitle));
        // Row 3's offer has no position, so the map card stays hidden and getMapAsync is never
        // called.
        assertEquals(View.GONE, noMap.findViewById(R.id.mapCardView).getVisibility());
        assertEquals(null, NoPlayServicesMap.waiting);
        main.onBackPressed();
        idle();
        View d = openOffer(main, 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.mapCardView).getVisibility());
        // The detail fragment itself is the map callback.
        assertTrue(NoPlayServicesMap.waiting instanceof OfferDetailFragment);

        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class));
        // A logging proxy goes to CameraUpdateFactory.zza and another wraps the GoogleMap passed
        // to onMapReady, so the fragment's map calls land in mapCalls.
        NoPlayServicesMap.waiting.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
        // addMarker's first argument is the MarkerOptions the fragment built, and its position is
        // compared within 1e-9.
        MarkerOptions marker = (MarkerOptions) mapCalls.get("addMarker")[0];
        assertEquals(10.4806, marker.getPosition().latitude, 1e-9);
        assertEquals(-66.9036, marker.getPosition().longitude, 1e-9);
        ((zzar) mapCalls.get("setOnMarkerClickListener")[0]).zza(fake(zzt.class));
        GeneralActivity map = follow(main, GeneralActivity.class);
        assertEquals("map", map.getIntent().getStringExtra("fragment"));
        MapFragment shown = shown(map);
        assertEquals(10.4806, shown.getArguments().getDouble("latitude"), 1e-9);
        // The map fragment receives the marker's latitude and a zoom of 12 as arguments.
        assertEquals(12f, shown.getArguments().getFloat("zoom"), 0f);
    }
}
