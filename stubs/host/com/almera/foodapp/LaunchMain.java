/*
 * The README's start: runs the app as a user would, on this machine. When -Dlaunch.build (default a)
 * is the build of the surefire execution (app.build), it starts the API stand-in, launches Main,
 * picks the country Srbija on build A's first start, waits for the first screen with data (the
 * landing form with cities; the menu for the single-restaurant build), writes a picture of it to
 * target/screen-<build>.png and prints the texts it shows. Other executions return at once.
 *
 *   mvn -B test -Dtest=LaunchMain -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.redirectTestOutputToFile=false -Dlaunch.build=a
 */
package com.almera.foodapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {

    @Test
    public void launch() throws Exception {
        String build = System.getProperty("app.build");
        if (!System.getProperty("launch.build", "a").equals(build)) {
            return;
        }
        AppHost.startApi();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Activity screen = main;
        if (build.equals("single")) {
            final DisplayMenu menu = AppHost.next(DisplayMenu.class);
            AppHost.waitFor(() -> {
                ListView items = (ListView) menu.findViewById(R.id.restaurant_menu);
                return items.getAdapter() != null && items.getAdapter().getCount() > 0;
            }, 30);
            screen = menu;
        } else {
            if (build.equals("a")) {
                AppHost.pickCountry(main, "Srbija");
            }
            AppHost.waitForLanding(main);
        }
        // Let the last images and layout pass settle before the picture.
        AppHost.waitFor(() -> true, 0);

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + build + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of build " + build + ": " + png.getAbsolutePath());
        for (String text : AppHost.texts(decor)) {
            System.out.println("  " + text);
        }
        if (screen == main) {
            Spinner cities = (Spinner) main.findViewById(R.id.city);
            for (int i = 1; i < cities.getCount(); i++) {
                System.out.println("  city to choose: " + cities.getItemAtPosition(i));
            }
        }
    }
}
