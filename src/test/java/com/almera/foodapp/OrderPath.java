package com.almera.foodapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * The order path as a user walks it: the cart is filled by tapping menu items, then the cart's
 * Continue opens the order details. The first walk starts at Main (country "sr", a collection
 * search in Beograd, so the whole menu shows); later walks open the restaurant list Main started
 * then, and the menu of Restoran Sunce from it.
 */
final class OrderPath {

    private static Intent sSearch;

    private OrderPath() {
    }

    /** Fills the cart by tapping the named menu items and opens the order details form. */
    static ActivityController<OrderDetails> details(String... items) throws Exception {
        return toDetails(cart(items));
    }

    /** Taps the named menu items (options as offered) and opens the cart. */
    static DisplayCart cart(String... items) throws Exception {
        final DisplayMenu menu = menu();
        ListView list = (ListView) menu.findViewById(R.id.restaurant_menu);
        for (String item : items) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                RestMenu row = (RestMenu) list.getAdapter().getItem(i);
                if (row.item && row.name.equals(item)) {
                    shadowOf(list).performItemClick(i);
                    AppHost.waitFor(() -> true, 0);
                    DialogFragment options = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("AddItemWithAdditionalOptions");
                    if (options != null) {
                        ((AlertDialog) options.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                    break;
                }
            }
        }
        menu.displayCart(null);
        return AppHost.next(DisplayCart.class);
    }

    /** Continue in the cart. */
    static ActivityController<OrderDetails> toDetails(DisplayCart cart) throws Exception {
        cart.moveToDetails(null);
        ActivityController<OrderDetails> details = next(OrderDetails.class);
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        return details;
    }

    private static DisplayMenu menu() throws Exception {
        if (sSearch == null) {
            Main main = MenuCartTest.startMain();
            pick(main, R.id.dorc, "Collection");
            pick(main, R.id.city, "Beograd");
            main.findViewById(R.id.find_restaurants).performClick();
            sSearch = shadowOf(main).peekNextStartedActivity();
        } else {
            new SkyFoodConfiguration().save(RuntimeEnvironment.getApplication(), "sr", "skyfood");
            RuntimeEnvironment.getApplication().startActivity(new Intent(sSearch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        final DisplayRestaurants restaurants = AppHost.next(DisplayRestaurants.class);
        final ListView list = (ListView) restaurants.findViewById(R.id.restaurant_list);
        AppHost.waitFor(() -> list.getCount() > 0, 20);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Restaurant) list.getItemAtPosition(i)).name.equals("Restoran Sunce")) {
                shadowOf(list).performItemClick(i);
                break;
            }
        }
        final DisplayMenu menu = AppHost.next(DisplayMenu.class);
        AppHost.waitFor(() -> ((ListView) menu.findViewById(R.id.restaurant_menu)).getCount() > 0, 20);
        return menu;
    }

    /** As AppHost.next, keeping the controller so the screen can be paused and resumed. */
    static <T extends Activity> ActivityController<T> next(Class<T> activityClass) throws Exception {
        return Robolectric.buildActivity(activityClass, AppHost.started(activityClass)).setup();
    }

    /** As next, with the screen's tasks held in the executor until the test runs them. */
    static <T extends Activity> ActivityController<T> held(Class<T> activityClass, PausedExecutorService tasks) throws Exception {
        Intent intent = AppHost.started(activityClass);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Runs the held tasks, then what they hand back to the main thread. */
    static void run(PausedExecutorService tasks) throws Exception {
        tasks.runAll();
        AppHost.waitFor(() -> true, 0);
    }

    /** Turns the screen, as the device does; the screens handle it themselves. */
    static void rotate(ActivityController<?> controller) throws Exception {
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        AppHost.waitFor(() -> true, 0);
    }

    /** Fills the form's text fields: phone, name, password, then the address if given. */
    static void fill(Activity form, String phone, String name, String password, String address) {
        ((EditText) form.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) form.findViewById(R.id.cust_name)).setText(name);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        if (address != null) {
            ((EditText) form.findViewById(R.id.cust_address)).setText(address);
        }
    }

    /** Picks the spinner entry with this text. */
    static void pick(Activity activity, int spinnerId, String text) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError(text + " not in " + spinner.getAdapter());
    }

    /** The last custom dialog the screen shows. */
    static AlertDialog dialog(FragmentActivity activity) throws Exception {
        AppHost.waitFor(() -> true, 0);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DisplayCustomDialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static List<String> texts(AlertDialog dialog) {
        return AppHost.texts(dialog.getWindow().getDecorView());
    }
}
