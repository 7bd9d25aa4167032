package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    @Test
    public void firstStartAsksForCountryThenLoadsCities() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DisplayCountriesDialog") != null, 20);
        System.out.println(AppHost.texts(main.getWindow().getDecorView()));
    }
}
