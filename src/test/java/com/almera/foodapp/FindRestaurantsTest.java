/*
 * Checks the path from the landing form to the restaurant list. A search with no city gives a
 * toast; a search for a city opens DisplayRestaurants with a header and one row per restaurant
 * with its state, promotion sign and logo. A filter box matches the start of names regardless of
 * case. A closed restaurant's menu shows a notice with every item disabled. Each test starts the
 * API and saves the "sr" country first, so Main opens on the landing form without the country
 * dialog.
 */
package com.almera.foodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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

/** findByPost and the restaurant list. */
@RunWith(RobolectricTestRunner.class)
public class FindRestaurantsTest {

    private Main mMain;

    @Before
    public void setUp() throws Exception {
        AppHost.startApi();
        // Saving "sr" before Main is built keeps the country dialog from showing.
        new SkyFoodConfiguration().save(RuntimeEnvironment.getApplication(), "sr", "skyfood");
    }

    @Test
    public void noCityGivesToastElseListWithStateStickerAndLogo() throws Exception {
        // Restoran Dunav (pre-order) moves to Beograd, beside Sunce (open) and Mesec (closed).
        AppHost.editData("restaurants/2/cityId", "1");
        // Both the city and the postcode of restaurant 2 are set to 1, so it is listed under
        // Beograd with the other two.
        AppHost.editData("restaurants/2/postcodeId", "1");
        startLanding();
        // No city has been chosen yet, so this first search only shows the no_location_selected
        // toast.
        mMain.findViewById(R.id.find_restaurants).performClick();
        assertEquals(mMain.getString(R.string.no_location_selected), ShadowToast.getTextOfLatestToast());

        ListView list = collectionIn(1);
        assertEquals("Restaurants in Beograd", ((TextView) list.getRootView().findViewById(R.id.rest_list_header)).getText().toString());
        // The list is not in alphabetical order, where Dunav would come first.
        assertEquals("[Restoran Sunce, Restoran Mesec, Restoran Dunav]", names(list).toString());
        View sunce = row(list, 0);
        assertEquals("Open", text(sunce, R.id.rest_open));
        // The open restaurant shows "%" in its promo field; the closed one shows nothing there.
        assertEquals("%", text(sunce, R.id.promo));
        assertNotNull(((ImageView) sunce.findViewById(R.id.rest_logo)).getDrawable());
        assertEquals("Closed", text(row(list, 1), R.id.rest_open));
        assertEquals("", text(row(list, 1), R.id.promo));
        assertEquals("Pre-order", text(row(list, 2), R.id.rest_open));
    }

    @Test
    public void typingFiltersByNamePrefix() throws Exception {
        startLanding();
        ListView list = collectionIn(1);
        EditText filter = (EditText) list.getRootView().findViewById(R.id.rest_filter);
        // Upper-case input still matches "Restoran Mesec", so the filter ignores case.
        filter.setText("RESTORAN M");
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 10);
        assertEquals("[Restoran Mesec]", names(list).toString());
        filter.setText("Sunce");
        // "Sunce" matches nothing: it is inside "Restoran Sunce", not at its start.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 0, 10);
        filter.setText("");
        // An empty query lists both Beograd restaurants again; Dunav stays in its own city in this
        // test.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 10);
        // A null query clears the filter too.
        filter.setText("Sunce");
        AppHost.waitFor(() -> list.getAdapter().getCount() == 0, 10);
        ((Filterable) list.getAdapter()).getFilter().filter(null);
        // Android filters run asynchronously, so each change is awaited through the adapter count.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 10);
    }

    @Test
    public void closedRestaurantMenuHasNoticeAndDisabledItems() throws Exception {
        startLanding();
        ListView list = collectionIn(1);
        // Row 1 is Restoran Mesec, the closed one.
        shadowOf(list).performItemClick(1);
        DisplayMenu menu = AppHost.next(DisplayMenu.class);
        ListView items = (ListView) menu.findViewById(R.id.restaurant_menu);
        AppHost.waitFor(() -> items.getAdapter() != null, 30);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(menu.getString(R.string.error_rest_closed), shadowOf(notice).getMessage().toString());
        assertEquals(3, items.getAdapter().getCount());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Every one of the three rows is disabled.
            assertFalse(items.getAdapter().isEnabled(i));
        }
    }

    private void startLanding() throws Exception {
        mMain = Robolectric.buildActivity(Main.class).setup().get();
        AppHost.waitForLanding(mMain);
        // No toast may be left over from startup, so later toast checks see only what the test
        // caused.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Picks collection and the city at the given position, taps find and waits for the list. */
    private ListView collectionIn(int city) throws Exception {
        ((Spinner) mMain.findViewById(R.id.dorc)).setSelection(0);
        // The always-true waitFor with zero time comes between each selection and the next step.
        AppHost.waitFor(() -> true, 0);
        ((Spinner) mMain.findViewById(R.id.city)).setSelection(city);
        AppHost.waitFor(() -> true, 0);
        mMain.findViewById(R.id.find_restaurants).performClick();
        DisplayRestaurants restaurants = AppHost.next(DisplayRestaurants.class);
        ListView list = (ListView) restaurants.findViewById(R.id.restaurant_list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are Restaurant objects, read for their name.
            names.add(((Restaurant) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static View row(ListView list, int position) {
        // The row is built with no view to reuse, so rows that are off screen can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
