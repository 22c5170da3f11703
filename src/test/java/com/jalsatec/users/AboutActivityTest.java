package com.jalsatec.users;

import static org.junit.Assert.assertEquals;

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
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Empléate. Todos los derechos reservados.",
                ((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
    }
}
