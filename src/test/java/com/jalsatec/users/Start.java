package com.jalsatec.users;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): the stand-in server on a free port, the
 * launcher's start of SplashActivity, and wherever it routes; prints each activity reached and
 * leaves a PNG of its screen in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        SplashActivity splash = StartTest.launch();
        reached(splash, "1-splash");
        String next = shadowOf(splash).peekNextStartedActivity().getComponent().getClassName();
        if (next.equals(PreConfActivity.class.getName())) {
            PreConfActivity preConf = follow(splash, PreConfActivity.class);
            reached(preConf, "2-preconf");
            reached(StartTest.chooseCountry(preConf), "3-main");
        } else {
            reached(follow(splash, MainActivity.class), "2-main");
        }
    }

    private static void reached(Activity activity, String name) throws Exception {
        System.out.println("Activity reached: " + activity.getClass().getSimpleName());
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screens/" + name + ".png");
    }
}
