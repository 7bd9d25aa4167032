/*
 * Checks that build B, on a first start, skips the country dialog. The landing form opens with the
 * country selector hidden and Beograd among the cities. The locale from the restaurant_locale
 * resource is saved, and help links to the customer-service page in the device language. The test
 * is skipped unless the app.build system property is "b".
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Locale;

/** Build B starts on the landing form in its restaurant_locale, with no country choice. */
@RunWith(RobolectricTestRunner.class)
public class BuildBStartTest {

    @Test
    public void startsOnLandingWithoutCountrySelection() throws Exception {
        // -Dtest overrides surefire's excludes: run only in build B's execution.
        Assume.assumeTrue("b".equals(System.getProperty("app.build")));
        AppHost.startApi();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppHost.waitForLanding(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DisplayCountriesDialog"));
        assertEquals(View.GONE, main.findViewById(R.id.country_selection).getVisibility());
        // Position 1 of the city spinner holds the first city of the build's country.
        assertEquals("Beograd", ((Spinner) main.findViewById(R.id.city)).getItemAtPosition(1));
        Context app = RuntimeEnvironment.getApplication();
        // The locale is saved without any pick by the user and equals the build's
        // restaurant_locale string.
        assertEquals(app.getString(R.string.restaurant_locale),
                app.getSharedPreferences(app.getString(R.string.conf_file_key), Context.MODE_PRIVATE).getString("locale", ""));

        // Help on the first start goes to the build's country page.
        main.findViewById(R.id.help).performClick();
        // The port is read from the configured API URL rather than fixed, so the expected link
        // follows whatever the configuration gives.
        int port = new URL(new SkyFoodConfiguration().getApiURL(app)).getPort();
        assertEquals("http://127.0.0.1:" + port + "/web/rs/customer-service/" + Locale.getDefault().getLanguage(),
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
