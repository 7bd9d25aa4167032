/*
 * Walks the user's way from the landing form to a restaurant menu and the cart, checking what each
 * step shows and stores. Static helpers start Main with "sr" saved, open a restaurant's menu in a
 * city, tap rows, build off-screen rows and gather views; HelpAboutModeTest reuses them. The tests
 * cover menu rows and prices, adding items with and without options, one item under two
 * categories, the details dialog and removing cart lines. They also cover a closed restaurant and
 * the rules that empty the cart: an item from another restaurant, or a cart older than an hour.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The menu, adding to the cart, the restaurant details and the cart rules, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MenuCartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    // ------------------------------------------------------------ the user's way to the menu

    /** Starts the app with the country "sr" already chosen and waits for the search form. */
    static Main startMain() throws Exception {
        // The saved country keeps the country dialog away, so the landing form comes straight up.
        new SkyFoodConfiguration().save(RuntimeEnvironment.getApplication(), "sr", "skyfood");
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The wait ends once the city spinner exists and holds more than one entry.
        AppHost.waitFor(() -> main.findViewById(R.id.city) != null
                && ((Spinner) main.findViewById(R.id.city)).getCount() > 1, 20);
        return main;
    }

    /** Picks the city on the form, searches, and taps the restaurant at that row of the list. */
    static DisplayMenu openMenu(Main main, String city, int row) throws Exception {
        // OrderPath.pick selects the city on the form by its name.
        OrderPath.pick(main, R.id.city, city);
        main.findViewById(R.id.find_restaurants).performClick();
        final ListView list = AppHost.next(DisplayRestaurants.class).findViewById(R.id.restaurant_list);
        // The wait needs more rows than the index to tap, or tap would find no row.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row, 20);
        tap(list, row);
        return waitForMenu(AppHost.next(DisplayMenu.class));
    }

    static DisplayMenu waitForMenu(final DisplayMenu menu) throws Exception {
        final ListView items = menu.findViewById(R.id.restaurant_menu);
        // The menu counts as ready when its adapter is set and LoadViewTask's shared progress
        // dialog has closed.
        AppHost.waitFor(() -> items.getAdapter() != null && !LoadViewTask.sProgressDialog.isShowing(), 20);
        return menu;
    }

    /** Scrolls the row into view and taps it. */
    static View tap(ListView list, int position) throws Exception {
        // setSelection scrolls the row into view; getChildAt then takes its index among the
        // visible rows, e.g. position 5 with first visible 2 is child 3.
        list.setSelection(position);
        AppHost.waitFor(() -> true, 0);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // performItemClick goes through the list's click listener as a tap would, passing the row
        // view and its id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.waitFor(() -> true, 0);
        return row;
    }

    static View row(ListView list, int position) {
        // The row is built with no view to reuse, so any position can be read whether it is shown
        // or not.
        return list.getAdapter().getView(position, null, list);
    }

    static DisplayCart waitForCart(final DisplayCart cart) throws Exception {
        // The cart screen is treated as ready once the progress dialog has closed.
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        return cart;
    }

    /** The views of that type in the tree, in order. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The walk is depth-first with each view before its children, so the result follows the
        // layout order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // A view that is not a ViewGroup stops the loop at once and adds only itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static String footer(DisplayMenu menu) {
        // The footer's texts in layout order, e.g. "[Cart, 1, items, 450.00 RSD]".
        return AppHost.texts(menu.findViewById(R.id.cart_container)).toString();
    }

    // ------------------------------------------------------------ tests

    @Test
    public void menuShowsCategoriesPricesStruckOldPriceAndMinimumAdditionPrice() throws Exception {
        // The cheapest size now costs 50, so the pizza starts at 600 + 50.
        AppHost.editData("restaurants/0/menu/0/products/2/additions/0/options/0/price", "50.00");
        // Product 2 is the Pizza; with its cheapest size at 50 its row starts at 600 + 50 =
        // 650.00.
        DisplayMenu menu = openMenu(startMain(), "Beograd", 0);
        ListView items = menu.findViewById(R.id.restaurant_menu);

        // Row 0 is the category with its name and description; items follow from row 1.
        assertEquals("[Glavna jela, Sa rostilja]", AppHost.texts(row(items, 0)).toString());
        assertEquals("[Pljeskavica, 250 g, 450.00 RSD]", AppHost.texts(row(items, 1)).toString());
        View cevapi = row(items, 2);
        // A reduced item lists the current price and then the original one, 400 then 500.
        assertEquals("[Cevapi, 10 komada, 400.00 RSD, 500.00 RSD]", AppHost.texts(cevapi).toString());
        TextView old = cevapi.findViewById(R.id.item_price_orig);
        // The original price is struck through by the paint flag, not by its text.
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("[Pizza, Paradajz sos i sir, 650.00 RSD]", AppHost.texts(row(items, 3)).toString());
        assertNotNull(((ImageView) row(items, 1).findViewById(R.id.food_image)).getDrawable());
        assertEquals("Restoran Sunce", ((TextView) menu.findViewById(R.id.rest_name)).getText().toString());

        // The language switch keeps the alternative language, in which the menu is then asked for.
        TextView language = menu.findViewById(R.id.menu_locale_selection_text);
        // The switch shows "en"; tapping it reloads the menu and saves "en" as the menu locale.
        assertEquals("en", language.getText().toString());
        language.performClick();
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        assertEquals("en", new SkyFoodConfiguration().getMenuLocale(menu));
    }

    @Test
    public void addToCartWithoutAndWithOptions() throws Exception {
        DisplayMenu menu = openMenu(startMain(), "Beograd", 0);
        ListView items = menu.findViewById(R.id.restaurant_menu);

        // A plain item goes straight to the cart with a toast, a footer update and the shake
        // animation.
        tap(items, 1);
        assertEquals("Pljeskavica was added to your cart.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Cart, 1, items, 450.00 RSD]", footer(menu));
        // The first animation on the footer is the menu's shake field.
        assertEquals(menu.shake, shadowOf((View) menu.findViewById(R.id.cart_container)).getAnimations().get(0));

        // The pizza has additions, so this tap opens the options dialog instead of adding it.
        tap(items, 3);
        DialogFragment options = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("AddItemWithAdditionalOptions");
        AlertDialog dialog = (AlertDialog) options.getDialog();
        View form = dialog.findViewById(R.id.additions_list);
        // The single-choice group Velicina becomes one Spinner and the multi-choice group Dodaci
        // becomes two check boxes.
        assertEquals("[Base price:, 600.00 RSD, Velicina, Mala 0.00 RSD, Dodaci, Sir + 50.00 RSD, Sunka + 80.00 RSD]",
                AppHost.texts(form).toString());
        List<Spinner> single = views(form, Spinner.class);
        List<CheckBox> boxes = views(form, CheckBox.class);
        assertEquals(1, single.size());
        assertEquals(2, boxes.size());
        // The size at position 2 raises the price from 600 to 900, so that size adds 300.
        single.get(0).setSelection(2);
        AppHost.waitFor(() -> true, 0);
        TextView price = dialog.findViewById(R.id.additions_price);
        assertEquals("900.00 RSD", price.getText().toString());
        // The second box, Sunka, adds 80: 900 + 80 = 980.
        boxes.get(1).performClick();
        assertEquals("980.00 RSD", price.getText().toString());
        // Checking and then unchecking Sir leaves 980, so unchecking takes off what checking
        // added.
        boxes.get(0).performClick();
        boxes.get(0).performClick();
        assertEquals("980.00 RSD", price.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);

        assertEquals("Pizza was added to your cart.", ShadowToast.getTextOfLatestToast());
        // 450 for the Pljeskavica plus 980 for the pizza gives 1430 for 2 items.
        assertEquals("[Cart, 2, items, 1430.00 RSD]", footer(menu));

        menu.findViewById(R.id.cart_container).performClick();
        DisplayCart cart = waitForCart(AppHost.next(DisplayCart.class));
        ListView lines = cart.findViewById(R.id.shopping_cart);
        // The cart line lists the chosen options after the description, with groups split by "; ".
        assertEquals("[Pizza, Paradajz sos i sir\r\nVelicina: Velika; Dodaci: Sunka, 980.00 RSD]",
                AppHost.texts(row(lines, 1)).toString());
    }

    @Test
    public void anItemUnderTwoCategoriesIsCountedApartInEach() throws Exception {
        JSONObject data = AppHost.readData();
        // A second category holding the same Pljeskavica object is appended to the first
        // restaurant's menu, and the data is written back before the menu opens.
        JSONArray categories = data.getJSONArray("restaurants").getJSONObject(0).getJSONArray("menu");
        JSONObject pljeskavica = categories.getJSONObject(0).getJSONArray("products").getJSONObject(0);
        categories.put(new JSONObject().put("id", "13").put("name", "Ponuda dana").put("description", "")
                .put("delivery", true).put("products", new JSONArray().put(pljeskavica)));
        AppHost.writeData(data);
        DisplayMenu menu = openMenu(startMain(), "Beograd", 0);
        ListView items = menu.findViewById(R.id.restaurant_menu);

        tap(items, 1);
        // Row 5 is the copy under "Ponuda dana": rows 0 to 3 are the first category and its three
        // items, and row 4 is the new category.
        tap(items, 5);
        tap(items, 1);
        assertEquals("Pljeskavica was added to your cart.", ShadowToast.getTextOfLatestToast());
        // The footer counts 3 items, 3 × 450 = 1350, whichever category row each tap came from.
        assertEquals("[Cart, 3, items, 1350.00 RSD]", footer(menu));
    }

    @Test
    public void restaurantDetailsDialogShowsHoursPromotionsAndDeliveryCodes() throws Exception {
        DisplayMenu menu = openMenu(startMain(), "Beograd", 0);
        menu.findViewById(R.id.rest_details_button).performClick();
        AppHost.waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag("DisplayRestaurantDetails") != null, 20);
        AppHost.waitFor(() -> true, 0);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) menu.getSupportFragmentManager()
                .findFragmentByTag("DisplayRestaurantDetails")).getDialog();
        // The progress dialog is already closed when the details are shown.
        assertFalse(LoadViewTask.sProgressDialog.isShowing());
        String shown = AppHost.texts(dialog.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.startsWith("[Restoran Sunce, Knez Mihailova 10, Beograd 11000, "
                + "Dezert gratis uz svaku porudzbinu preko 1500 RSD\r\n\r\nSvaka deseta porudzbina gratis, "));
        assertTrue(shown, shown.contains("Today, 00:00 - 23:59, 00:00 - 23:59, 00:00 - 23:59, Tomorrow, "));
        // Each delivery row holds the postcode and city and then two amounts, e.g. 100.00 and
        // 500.00 for 11000.
        assertTrue(shown, shown.contains("11000 Beograd, 100.00, 500.00, 11070 Beograd, 200.00, 800.00"));

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(() -> true, 0);
        // The neutral button closes the dialog and leaves no progress dialog open.
        assertFalse(dialog.isShowing());
        assertFalse(LoadViewTask.sProgressDialog.isShowing());

        // The back button leaves the menu without the result that closes the app.
        menu.findViewById(R.id.back_button).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
    }

    @Test
    public void cartListsLinesAndTotalAndRemovesOneAtATime() throws Exception {
        Main main = startMain();
        DisplayMenu menu = openMenu(main, "Beograd", 0);
        menu.findViewById(R.id.cart_container).performClick();
        // With nothing added yet, the cart does not open; a toast says it is empty.
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        assertEquals("Your cart is empty.", ShadowToast.getTextOfLatestToast());

        ListView items = menu.findViewById(R.id.restaurant_menu);
        tap(items, 1);
        tap(items, 1);
        // Two Pljeskavica and one Cevapi: 2 × 450 + 400 = 1300.
        tap(items, 2);
        // Back on the landing form, its cart preview opens the cart.
        menu.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
        // onResume is called by hand so that the landing form refreshes its cart preview.
        main.onResume();
        assertEquals("[Cart, 3, items, 1300.00 RSD]", AppHost.texts(main.findViewById(R.id.cart_container)).toString());
        main.findViewById(R.id.cart_container).performClick();
        DisplayCart cart = waitForCart(AppHost.next(DisplayCart.class));
        ListView lines = cart.findViewById(R.id.shopping_cart);
        // Equal items share one line, with a "2 x" count and the summed price 900.
        assertEquals("[2 x Pljeskavica, 250 g, 900.00 RSD]", AppHost.texts(row(lines, 0)).toString());
        assertEquals("[Cevapi, 10 komada, 400.00 RSD]", AppHost.texts(row(lines, 1)).toString());
        assertEquals("Total: 1300.00 RSD", ((TextView) cart.findViewById(R.id.cartfoot_total)).getText().toString());

        // Tapping a line removes one unit: the line drops from 900 to 450 and the total from 1300
        // to 850.
        tap(lines, 0);
        assertEquals("[Pljeskavica, 250 g, 450.00 RSD]", AppHost.texts(row(lines, 0)).toString());
        assertEquals("Total: 850.00 RSD", ((TextView) cart.findViewById(R.id.cartfoot_total)).getText().toString());
        // Removing the Cevapi line leaves one line, so the cart stays open.
        tap(lines, 1);
        assertFalse(cart.isFinishing());
        tap(lines, 0);
        // Removing the last item finishes the cart screen.
        assertTrue(cart.isFinishing());
    }

    @Test
    public void closedRestaurantShowsNoticeAndRefusesTheCart() throws Exception {
        // An empty everyDay schedule leaves the restaurant closed.
        AppHost.editData("restaurants/0/hours/everyDay", new JSONObject());
        DisplayMenu menu = openMenu(startMain(), "Beograd", 0);
        assertEquals(menu.getString(R.string.error_rest_closed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Menu rows are disabled while the restaurant is closed, and the cart refuses to open with
        // the same message.
        assertFalse(((ListView) menu.findViewById(R.id.restaurant_menu)).getAdapter().isEnabled(1));

        menu.findViewById(R.id.cart_container).performClick();
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        assertEquals(menu.getString(R.string.error_rest_closed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherRestaurantsItemEmptiesTheCartAndSoDoesAnHourOldCart() throws Exception {
        Main main = startMain();
        DisplayMenu menu = openMenu(main, "Beograd", 0);
        tap((ListView) menu.findViewById(R.id.restaurant_menu), 1);
        assertEquals("[Cart, 1, items, 450.00 RSD]", footer(menu));

        // Restoran Dunav is the first row in Novi Sad; opening its menu keeps the Sunce cart until
        // an item is added.
        menu = openMenu(main, "Novi Sad", 0);
        assertEquals("Restoran Dunav", ((TextView) menu.findViewById(R.id.rest_name)).getText().toString());
        assertEquals("[Cart, 1, items, 450.00 RSD]", footer(menu));
        tap((ListView) menu.findViewById(R.id.restaurant_menu), 1);
        // Adding Dunav's item replaces the cart: it holds 1 item at 700 and the 450 is gone.
        assertEquals("[Cart, 1, items, 700.00 RSD]", footer(menu));

        // An hour and a minute later the cart is gone when a menu opens again.
        RuntimeEnvironment.getApplication().getSharedPreferences(menu.getString(R.string.cart_file_key), Context.MODE_PRIVATE).edit()
                .putLong("timestamp", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        // A cart timestamp 61 minutes in the past is more than an hour old, so reopening a menu
        // empties the cart.
        menu = openMenu(main, "Novi Sad", 0);
        assertEquals("[Cart, 0, items, 0.00 RSD]", footer(menu));
    }

    @Test
    public void menuPhotosAreCachedAndAFailedPhotoKeepsTheLayoutsImage() throws Exception {
        // Product 1 gets a photo that does not load, so its row keeps the layout's image, which
        // here is null.
        AppHost.editData("restaurants/0/menu/0/products/1/photo", "photo102");
        Main main = startMain();
        ListView items = openMenu(main, "Beograd", 0).findViewById(R.id.restaurant_menu);
        assertNotNull(((ImageView) row(items, 1).findViewById(R.id.food_image)).getDrawable());
        assertNull(((ImageView) row(items, 2).findViewById(R.id.food_image)).getDrawable());

        // The second load finds the photo in the cache although the server no longer has it.
        AppHost.editData("images/photo101", null);
        items = openMenu(main, "Beograd", 0).findViewById(R.id.restaurant_menu);
        assertNotNull(((ImageView) row(items, 1).findViewById(R.id.food_image)).getDrawable());
    }
}
