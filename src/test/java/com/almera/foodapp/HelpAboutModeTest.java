/*
 * Covers the actions around the main screens. These are the help button's customer-service link
 * and the update dialog that follows apiVersion 3.0.0 from the server. They also include the about
 * dialog's links with its analytics screen view and the mode switch opened by eight taps on the
 * app font. A last test checks that screen views and cart changes go through a single analytics
 * tracker. Most tests start from MenuCartTest.startMain, so "sr" is saved before Main opens, and
 * dialogs are found by fragment tag through the dialog helper.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Help and update, the about dialog, the mode switch and analytics. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutModeTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
    }

    /**
     * Waits for the fragment with that tag, makes one more zero-time pass, then returns the
     * AlertDialog that the DialogFragment holds.
     */
    private static AlertDialog dialog(FragmentActivity activity, final String tag) throws Exception {
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 20);
        AppHost.waitFor(() -> true, 0);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void tapSecretKey(Main main) throws Exception {
        // Eight taps on app_font open the mode switcher in live mode; outside live mode they
        // switch back to live, as the last steps of the mode test show.
        for (int i = 0; i < 8; i++) {
            main.findViewById(R.id.app_font).performClick();
        }
        AppHost.waitFor(() -> true, 0);
    }

    @Test
    public void helpOpensCustomerServiceAndUpdateOpensTheStoreOrCloses() throws Exception {
        // With apiVersion 3.0.0 from the server, Main shows the update dialog read below.
        AppHost.editData("apiVersion", "3.0.0");
        Main main = MenuCartTest.startMain();
        Locale device = Locale.getDefault();
        // The device language is "ro" only around the click, so the help link ends in "/ro"; the
        // finally block restores it.
        Locale.setDefault(new Locale("ro"));
        try {
            main.findViewById(R.id.help).performClick();
        } finally {
            Locale.setDefault(device);
        }
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        int port = new URL(new SkyFoodConfiguration().getApiURL(mApp)).getPort();
        assertEquals("http://127.0.0.1:" + port + "/web/rs/customer-service/ro", browser.getDataString());

        // The store app is a program of the device; here it is registered by hand.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // The store package is made known to the package manager, with a launcher filter, before
        // the update button is pressed.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(store, launcher);

        AlertDialog update = dialog(main, "DisplayCustomDialog");
        assertEquals("[Update available, A new version of this app is available. Please update it to keep ordering., Later, Update now]",
                AppHost.texts(update.getWindow().getDecorView()).toString());
        // "Update now" is the positive button: it starts the store's details page for the app's
        // package and finishes Main.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent names its own target class, not the AssetBrowserActivity component
        // registered above.
        assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", intent.getComponent().getClassName());
        assertEquals("market://details?id=com.almera.foodorder", intent.getDataString());
        assertTrue(main.isFinishing());

        // The server still reports 3.0.0, so a new Main shows the dialog again, and "Later", the
        // neutral button, also finishes Main.
        main = MenuCartTest.startMain();
        dialog(main, "DisplayCustomDialog").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(() -> true, 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void headerLogoOpensAboutWithTwoLinksAndAScreenView() throws Exception {
        // About is reached from the logo on the menu screen of the first Beograd restaurant.
        DisplayMenu menu = MenuCartTest.openMenu(MenuCartTest.startMain(), "Beograd", 0);
        menu.findViewById(R.id.skyfood_logo).performClick();
        AlertDialog about = dialog(menu, "DisplayAboutDialog");

        List<String> links = new ArrayList<String>();
        for (int id : new int[] {R.id.terms, R.id.more}) {
            CharSequence text = ((TextView) about.findViewById(id)).getText();
            // Every URLSpan of each text is listed together with that text, so both the label and
            // the target are checked.
            for (URLSpan span : ((Spanned) text).getSpans(0, text.length(), URLSpan.class)) {
                links.add(text + " " + span.getURL());
            }
        }
        // These links use the fixed port 18089, while the help test reads its port from the
        // configuration.
        assertEquals("[Terms and conditions http://127.0.0.1:18089/web/terms, More information http://127.0.0.1:18089/web/about]",
                links.toString());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(mApp).hits;
        // The last hit is the About screen view; "&cd" carries the screen name.
        assertEquals("About", hits.get(hits.size() - 1).get("&cd"));
    }

    @Test
    public void secretKeySwitchesModeWithTheRightPasswordOnly() throws Exception {
        Main main = MenuCartTest.startMain();
        DisplayMenu menu = MenuCartTest.openMenu(main, "Beograd", 0);
        // An item is put in the cart first so that the mode change can be seen to empty it.
        MenuCartTest.tap((ListView) menu.findViewById(R.id.restaurant_menu), 1);

        tapSecretKey(main);
        AlertDialog switcher = dialog(main, "ModeSwitcher");
        ((EditText) switcher.findViewById(R.id.mode_password)).setText("dev-pass");
        switcher.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        assertEquals("Wrong password. The mode was not changed.", ShadowToast.getTextOfLatestToast());
        // The wrong password leaves the mode at 2, the value the last steps show as live.
        assertEquals(2, new SkyFoodConfiguration().getMode(mApp));

        tapSecretKey(main);
        switcher = dialog(main, "ModeSwitcher");
        ((Spinner) switcher.findViewById(R.id.mode_selector)).setSelection(0);
        ((EditText) switcher.findViewById(R.id.mode_password)).setText("demo-pass");
        // With the right password the mode becomes 0 and the country is reset to the first of the
        // new list, whose locale is "da". The wait also covers the progress dialog of the reload.
        switcher.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The country is set again: the first of the list, with its cities.
        AppHost.waitFor(() -> "da".equals(mApp.getSharedPreferences(mApp.getString(R.string.conf_file_key), Context.MODE_PRIVATE).getString("locale", ""))
                && !LoadViewTask.sProgressDialog.isShowing(), 30);
        TextView environment = main.findViewById(R.id.app_environment);
        assertEquals(0, new SkyFoodConfiguration().getMode(mApp));
        assertEquals("Demo", environment.getText().toString());
        // checkCart with null arguments gives 0 once the switch has emptied the cart.
        assertEquals(0, new SkyFoodDbHelper(mApp).checkCart(null, null));
        // Kobenhavn at position 1 shows that the city list was reloaded for the new country.
        assertEquals("Kobenhavn", ((Spinner) main.findViewById(R.id.city)).getItemAtPosition(1));

        // Outside live mode the secret key goes back to live.
        tapSecretKey(main);
        // Going back to live needs no password: the taps alone switch modes, reload and show a
        // toast.
        AppHost.waitFor(() -> !LoadViewTask.sProgressDialog.isShowing(), 20);
        assertEquals(2, new SkyFoodConfiguration().getMode(mApp));
        // Live mode shows an empty environment label.
        assertEquals("", environment.getText().toString());
        assertEquals("Switched to Live mode.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screensAndCartChangesReachAnalyticsThroughOneTracker() throws Exception {
        DisplayMenu menu = MenuCartTest.openMenu(MenuCartTest.startMain(), "Beograd", 0);
        MenuCartTest.tap((ListView) menu.findViewById(R.id.restaurant_menu), 1);
        menu.findViewById(R.id.cart_container).performClick();
        DisplayCart cart = MenuCartTest.waitForCart(AppHost.next(DisplayCart.class));
        // Tapping the only cart line removes the Pljeskavica and gives the remove hit.
        MenuCartTest.tap((ListView) cart.findViewById(R.id.shopping_cart), 0);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(mApp);
        // All the screens and cart events share one tracker instance.
        assertEquals(1, analytics.trackers.size());
        List<String> screens = new ArrayList<String>();
        Map<String, String> add = null;
        Map<String, String> remove = null;
        for (Map<String, String> hit : analytics.hits) {
            // A hit without a product action ("&pa") is a screen view; the other two are the add
            // and the remove, kept by their action.
            if (hit.get("&pa") == null) {
                screens.add(hit.get("&cd"));
            } else if (hit.get("&pa").equals("add")) {
                add = hit;
            } else {
                remove = hit;
            }
        }
        // The screens appear in the order they were visited.
        assertEquals("[Landing, Restaurants, Menu, Cart]", screens.toString());
        // The add and the remove carry the same product fields: id, name, price, category, brand
        // (the restaurant) and currency.
        assertEquals("101 Pljeskavica 450.0 Glavna jela Restoran Sunce RSD", add.get("&pr1id") + " " + add.get("&pr1nm")
                + " " + add.get("&pr1pr") + " " + add.get("&pr1ca") + " " + add.get("&pr1br") + " " + add.get("&cu"));
        assertEquals("101 Pljeskavica 450.0 Glavna jela Restoran Sunce RSD", remove.get("&pr1id") + " " + remove.get("&pr1nm")
                + " " + remove.get("&pr1pr") + " " + remove.get("&pr1ca") + " " + remove.get("&pr1br") + " " + remove.get("&cu"));
    }
}
