/*
 * Checks Main's start with the "sr" configuration. The splash header shows first, then the landing
 * form appears with its city list and an empty cart. It also checks the version dialog shown when
 * the data's apiVersion has another major or none. versionDialogTexts builds a new Main after each
 * data edit, waits for the landing form, and reads every text in the dialog fragment tagged
 * DisplayCustomDialog.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Main's start, from the splash to the landing form, and the API version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
        new SkyFoodConfiguration().save(RuntimeEnvironment.getApplication(), "sr", "skyfood");
    }

    @Test
    public void splashThenLandingFormWithCitiesAndCartPreview() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Checked right after setup, before waitForLanding, while the splash is still showing.
        assertTrue(main.findViewById(R.id.splash_header).isShown());

        AppHost.waitForLanding(main);
        Spinner city = (Spinner) main.findViewById(R.id.city);
        // Three entries: the prompt at position 0 and the two cities.
        assertEquals(3, city.getCount());
        assertEquals("Beograd", city.getItemAtPosition(1));
        assertEquals("Novi Sad", city.getItemAtPosition(2));
        assertEquals("0", ((TextView) main.findViewById(R.id.numberof_items)).getText().toString());
        assertEquals("0.00 RSD", ((TextView) main.findViewById(R.id.cart_total)).getText().toString());
        // With no items in the cart, the cart container stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.cart_container).getVisibility());
        // The stand-in's version 2.1.0 has the app's major: no version dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DisplayCustomDialog"));
    }

    @Test
    public void otherApiMajorAsksForUpdateAndNoVersionGivesNotice() throws Exception {
        // "3.0.0" has another major, so the dialog offers Later and Update now.
        AppHost.editData("apiVersion", "3.0.0");
        List<String> texts = versionDialogTexts();
        assertTrue(texts.contains(RuntimeEnvironment.getApplication().getString(R.string.version_problem_message)));
        assertTrue(texts.contains("Later"));
        assertTrue(texts.contains("Update now"));

        // With the value set to null, the dialog shows the unknown-version message and an OK
        // button.
        AppHost.editData("apiVersion", null);
        texts = versionDialogTexts();
        assertTrue(texts.contains(RuntimeEnvironment.getApplication().getString(R.string.version_problem_unknown)));
        assertTrue(texts.contains("OK"));
    }

    private List<String> versionDialogTexts() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppHost.waitForLanding(main);
        // The result is not checked for null: a Main that shows no version dialog makes the next
        // line throw, so this helper only suits cases that expect the dialog.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DisplayCustomDialog");
        return AppHost.texts(dialog.getDialog().getWindow().getDecorView());
    }
}
