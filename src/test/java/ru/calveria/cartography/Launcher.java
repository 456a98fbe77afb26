/*
 * Starts MapActivity under Robolectric the way a launch would and waits for its loading to finish.
 * It then renders the window's decor view into a PNG under target and prints the chart's title,
 * its centre and every text or description on screen. main runs only the launch method through
 * JUnit, so it can be started as an ordinary program.
 */
package ru.calveria.cartography;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app under Robolectric as the launcher would, saves the screen and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class Launcher {
    public static void main(String[] args) {
        // The exit status is 0 only when launch passes, and 1 on any failure.
        System.exit(new JUnitCore().run(Request.method(Launcher.class, "launch")).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The condition-free idle always waits its full ten seconds, so posted work and worker
        // threads finish before the screen is captured.
        MapHarness.idle();
        Bitmap screen = MapHarness.draw(MapHarness.decor(activity));
        File file = new File("target/map-screen.png").getAbsoluteFile();
        // mkdirs creates target when it is missing; its result is ignored, so a failure surfaces
        // in the FileOutputStream constructor.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen saved to " + file);
        System.out.println("Chart: " + activity.session.title + " at "
                + activity.chart.centerLongitude() + " E, " + activity.chart.centerLatitude() + " N");
        for (String text : MapHarness.texts(MapHarness.decor(activity))) {
            System.out.println("Shown: " + text);
        }
    }
}
