/*
 * Drives the country choice through Main and checks what it saves and changes: the "locale"
 * preference in the conf_file_key file, the flag on country_choice, the city list and the cart.
 * The first start shows a dialog that cannot be cancelled, while a choice made from the flag can
 * be. Picking the same country again keeps the cart, and another country empties it. The saved
 * choice survives a restart, a saved locale the mode does not offer brings the dialog back, and a
 * dialog restored after a new process still lists the countries.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Locale;

/** The country choice and the saved configuration it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartAsksForCountryAndTheFlagChangesIt() throws Exception {
        AppHost.startApi();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // On a first start the dialog must be answered, so it is not cancelable; pickCountry
        // returns the dialog it answered.
        assertFalse(AppHost.pickCountry(main, "Romania").isCancelable());
        AppHost.waitForLanding(main);
        assertEquals("ro", prefs().getString("locale", ""));
        assertFlag(main, R.drawable.icon_flag_ro);
        // Romania lists Bucuresti at position 1, where Serbia lists Beograd.
        assertEquals("Bucuresti", ((Spinner) main.findViewById(R.id.city)).getItemAtPosition(1));

        // addFirstMenuItem leaves exactly one item in the cart, which later steps use to tell a
        // kept cart from an emptied one.
        addFirstMenuItem(controller);
        assertEquals("1", ((TextView) main.findViewById(R.id.numberof_items)).getText().toString());

        // The same country again keeps the cart.
        main.findViewById(R.id.country_choice).performClick();
        AppHost.pickCountry(main, "Romania");
        // The check waits for LoadViewTask's progress dialog to close after the pick before
        // reading the count.
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 30);
        assertEquals("1", ((TextView) main.findViewById(R.id.numberof_items)).getText().toString());

        main.findViewById(R.id.country_choice).performClick();
        // Opened from the flag, the dialog can be cancelled.
        assertTrue(AppHost.pickCountry(main, "Srbija").isCancelable());
        AppHost.waitFor(() -> "Beograd".equals(((Spinner) main.findViewById(R.id.city)).getItemAtPosition(1)), 30);
        assertEquals("sr", prefs().getString("locale", ""));
        assertFlag(main, R.drawable.icon_flag_rs);
        // Changing to Srbija empties the cart: the count drops from 1 to 0 and the cart footer is
        // hidden.
        assertEquals("0", ((TextView) main.findViewById(R.id.numberof_items)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.cart_container).getVisibility());
    }

    @Test
    public void savedCountrySurvivesRestartAndPricesFollowTheDeviceLocale() throws Exception {
        AppHost.startApi();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        AppHost.pickCountry(controller.get(), "Romania");
        AppHost.waitForLanding(controller.get());
        addFirstMenuItem(controller);
        // One Romanian item formats as "35.00 RON" under the test's default locale.
        assertEquals("35.00 RON", ((TextView) controller.get().findViewById(R.id.cart_total)).getText().toString());
        controller.pause().stop().destroy();

        Locale device = Locale.getDefault();
        try {
            // Danish uses a decimal comma, so the same total must read "35,00 RON". The finally
            // block restores the device locale for the other tests.
            Locale.setDefault(new Locale("da", "DK"));
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            AppHost.waitForLanding(main);
            // No dialog on the restart shows the saved "ro" was accepted.
            assertNull(main.getSupportFragmentManager().findFragmentByTag("DisplayCountriesDialog"));
            assertFlag(main, R.drawable.icon_flag_ro);
            assertEquals("Bucuresti", ((Spinner) main.findViewById(R.id.city)).getItemAtPosition(1));
            assertEquals("35,00 RON", ((TextView) main.findViewById(R.id.cart_total)).getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void savedCountryTheModeDoesNotOfferBringsTheDialogBack() throws Exception {
        AppHost.startApi();
        SkyFoodConfiguration conf = new SkyFoodConfiguration();
        // A locale that no country of live mode has, as an older version may have saved.
        conf.save(mApp, "en", "skyfood");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        DialogFragment dialog = AppHost.pickCountry(main, "Romania");
        assertFalse(dialog.isCancelable());
        assertEquals(3, ((ListView) dialog.getDialog().findViewById(R.id.dialog_countries_list)).getCount());
        AppHost.waitForLanding(main);
        assertEquals("ro", prefs().getString("locale", ""));
    }

    @Test
    public void countryDialogRestoredInANewProcessListsTheCountries() throws Exception {
        AppHost.startApi();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // The dialog must exist before the state is saved, so the Bundle carries it into the new
        // activity.
        AppHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("DisplayCountriesDialog") != null, 30);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // A new process starts with the dialog's static fields empty.
        Field context = DisplayCountriesDialog.class.getDeclaredField("sContext");
        context.setAccessible(true);
        // Field.set with a null target writes the static field; clearing it stands for the empty
        // state of a fresh process.
        context.set(null, null);

        // Building with the saved Bundle lets the fragment manager restore the dialog, which must
        // still fill its list after sContext was cleared.
        Main main = Robolectric.buildActivity(Main.class).setup(state).get();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DisplayCountriesDialog");
        assertEquals(3, ((ListView) dialog.getDialog().findViewById(R.id.dialog_countries_list)).getCount());
    }

    private android.content.SharedPreferences prefs() {
        return mApp.getSharedPreferences(mApp.getString(R.string.conf_file_key), Context.MODE_PRIVATE);
    }

    private static void assertFlag(Main main, int flag) {
        ImageView view = (ImageView) main.findViewById(R.id.country_choice);
        // The flag is checked by the resource it was created from, read through Robolectric's
        // shadow of the drawable.
        assertEquals(flag, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** Searches the first city, opens the first restaurant and taps its first item, then returns to Main. */
    private static void addFirstMenuItem(ActivityController<Main> controller) throws Exception {
        Main main = controller.get();
        ((Spinner) main.findViewById(R.id.city)).setSelection(1);
        AppHost.waitFor(() -> true, 0);
        main.findViewById(R.id.find_restaurants).performClick();
        // Main is paused and stopped while the restaurant list and menu are in front, and
        // restarted and resumed at the end, as a real return would do.
        controller.pause().stop();
        DisplayRestaurants restaurants = AppHost.next(DisplayRestaurants.class);
        ListView list = (ListView) restaurants.findViewById(R.id.restaurant_list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30);
        // The wait above asks for more than one row, so row 1 exists when it is tapped.
        shadowOf(list).performItemClick(0);
        DisplayMenu menu = AppHost.next(DisplayMenu.class);
        ListView items = (ListView) menu.findViewById(R.id.restaurant_menu);
        AppHost.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 1, 30);
        shadowOf(items).performItemClick(1);
        // Both screens are finished so that restarting the controller brings Main back to the
        // front.
        menu.finish();
        restaurants.finish();
        controller.restart().resume();
    }
}
