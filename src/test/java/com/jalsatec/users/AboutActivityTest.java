package com.jalsatec.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndCopyright() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Versión 1.0.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // The year is read from the clock at run time, so the expected text follows the current
        // year.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Empléate. Todos los derechos reservados.",
                ((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
    }

    /** A finger down, moved and lifted on each link opens its page once, when it lifts. */
    @Test
    public void linksOpenOnceWhenTheFingerLifts() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String[] pages = {"http://www.jobsite.example/about/legal/", "http://www.jobsite.example"};
        // Paired by index with pages: the first link must open the first page.
        int[] links = {R.id.about_terminoslegales, R.id.GeneralText};
        for (int i = 0; i < 2; i++) {
            View link = about.findViewById(links[i]);
            ViewGroup parent = (ViewGroup) link.getParent();
            // getX and getY are relative to the parent, so this point lands 1 px inside the link
            // in the coordinates the parent dispatches with. The later 2 px move is small enough
            // for the gesture to still count as a tap.
            float x = link.getX() + 1, y = link.getY() + 1;
            long t = SystemClock.uptimeMillis();
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 2, y, 0));
            // Checked between the move and the lift, so a link that fired on down or on move fails
            // here.
            assertNull(shadowOf(about).getNextStartedActivity());
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 2, y, 0));
            Intent page = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
            // This second null check shows that the lift started exactly one intent, not two.
            assertNull(shadowOf(about).getNextStartedActivity());
        }
    }
}
